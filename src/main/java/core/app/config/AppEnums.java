/*
 * Shared enums, where DisplayMode names the kind of topic list requested through ARG_DISPLAY_MODE.
 */
package core.app.config;

public class AppEnums {
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum ScreenType {
        FeedArticleView
    }
}
