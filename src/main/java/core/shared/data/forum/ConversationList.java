/*
 * Carries a list of conversations as a single value.
 */
package core.shared.data.forum;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
