package core.app.data.forum;

/**
 * A category or a forum. Top-level entries have parentId "-1", so parentId is never null.
 */
public class ForumInfo {
    public String forumId;
    public String name;
    public String parentId;
    public boolean isCategory;
    public boolean hasNewPost;
}
