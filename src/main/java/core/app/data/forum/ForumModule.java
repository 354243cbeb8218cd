/*
 * Holds one forum server's identity, its ForumApi, and what ForumManager caches for it. The three
 * queries read userId and the get_config map.
 */
package core.app.data.forum;

import core.app.api.ForumApi;

import java.util.HashMap;
import java.util.List;

/**
 * One forum server the app shows. config, forumTree and forums stay null until they are loaded.
 */
public class ForumModule {
    public final long id;
    public final String name;
    public final String url;
    public final ForumApi api;
    public HashMap<String, Object> config;
    public List<ForumInfo> forumTree;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;
    /**
     * Set by ForumManager.signIn from the login reply, and null means signed out.
     */
    public String userId;

    public ForumModule(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.api = new ForumApi(url);
    }

    public boolean isSignedIn() {
        return userId != null;
    }

    public boolean canSearch() {
        // Only a Boolean true under guest_search counts, and before loadConfig runs both checks
        // answer false.
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsReadStatus() {
        return config != null && Boolean.TRUE.equals(config.get("can_unread"));
    }
}
