package core.app.manager;

import core.app.data.forum.ForumModule;

/**
 * Where a forum's server lists its categories and its forums.
 */
public class UrlProvider {
    public String getCategoriesUrl(ForumModule forum) {
        return forum.url + "categories";
    }

    public String getForumsUrl(ForumModule forum) {
        return forum.url + "forums";
    }
}
