/*
 * Plain data for one topic row as ForumApi.getTopicList fills it. Fields missing from the reply
 * stay null, 0 or false. The sticky, announcement, moderation and approval flags are not set by
 * that mapping.
 */
package core.app.data.forum;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLogin;
    public int likeCount;
    public Date postDate;
    public Date lastReplyDate;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean isApproved;
}
