package core.app.manager;

import core.app.data.forum.ForumListItem;
import core.shared.data.forum.Conversation;

/**
 * What the user last opened, kept for the screen that shows it.
 */
public class ForumSession {
    public ForumListItem currentItem;
    public Conversation currentConversation;
}
