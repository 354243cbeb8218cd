/*
 * Wraps one forum server's XML-RPC endpoint. The constructor points an axmlrpc client, with
 * cookies enabled, at the base url plus xmlrpc. Each public method makes one call and maps the
 * reply struct into Result objects or plain data classes. The private helpers text, number and
 * flag turn loosely typed reply values into Strings, ints and booleans, giving null, 0 or false
 * when a field is missing. status copies the common result and result_text fields. Because the
 * client holds the login cookie, calls after a successful login run as that user.
 */
package core.app.api;

import core.app.data.forum.ForumInfo;
import core.app.data.forum.ForumModule;
import core.app.data.forum.ForumTopic;
import core.shared.data.forum.Conversation;
import core.shared.data.forum.ConversationList;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks XML-RPC to one forum server at its address plus "xmlrpc". Text travels as base64 in both
 * directions. The client keeps the session cookie that login sets.
 */
public class ForumApi {
    /**
     * The common reply shape: success comes from the result field, message from result_text, and
     * data is filled separately by each call.
     */
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public static class TopicListResult extends Result<List<ForumTopic>> {
    }

    public static class ActionResult extends Result<String> {
    }

    /**
     * One client per module, shared by every call, so the cookie that login sets carries over.
     */
    private final XMLRPCClient client;

    public ForumApi(String url) {
        try {
            // The url is joined as it is, so it must end in a slash: a base ending in /forum/
            // gives /forum/xmlrpc.
            client = new XMLRPCClient(new URL(url + "xmlrpc"), XMLRPCClient.FLAGS_ENABLE_COOKIES);
        } catch (MalformedURLException ex) {
            // Rethrown unchecked, so ForumModule's constructor, which builds the api, needs no
            // throws clause.
            throw new IllegalArgumentException(url, ex);
        }
    }

    /**
     * The topic's page on the forum's web site.
     */
    public static String getTopicUrl(ForumModule forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        return forum.url + "viewtopic?f=" + forumId + "&t=" + topicId;
    }

    public static byte[] bytes(String text) {
        // Byte arrays are sent as XML-RPC base64 values, which is how names and text travel to the
        // server.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object value) {
        // Byte arrays come from base64 fields and are decoded as UTF-8, while other values, such
        // as numeric ids, go through toString.
        if (value instanceof byte[])
            return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    private static int number(Object value) {
        // Anything but an Integer, including null or a numeric string, reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static boolean flag(Object value) {
        // Only an actual Boolean true counts, so null, a string or the number 1 all give false.
        return Boolean.TRUE.equals(value);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> call(String method, Object... params) throws XMLRPCException {
        // Every reply is cast to a struct, so a reply of another type throws ClassCastException
        // here.
        return (HashMap<String, Object>) client.call(method, params);
    }

    private static Object[] list(HashMap<String, Object> response, String name) {
        Object[] list = (Object[]) response.get(name);
        // A missing list yields an empty array, so the callers' loops run zero times.
        return list == null ? new Object[0] : list;
    }

    private static <T extends Result<?>> T status(HashMap<String, Object> response, T result) {
        // A reply without a result field counts as a failure.
        result.success = flag(response.get("result"));
        result.message = text(response.get("result_text"));
        return result;
    }

    public HashMap<String, Object> getConfig() throws XMLRPCException {
        return call("get_config");
    }

    /**
     * A call that answers with result, result_text and an optional id in data.
     */
    public ActionResult action(String method, Object... params) throws XMLRPCException {
        HashMap<String, Object> response = call(method, params);
        ActionResult result = status(response, new ActionResult());
        // For login, this id is what ForumManager.signIn stores as the module's userId.
        result.data = text(response.get("id"));
        return result;
    }

    /**
     * A call that answers with result, result_text and the topics.
     */
    public TopicListResult getTopicList(String method, Object... params) throws XMLRPCException {
        HashMap<String, Object> response = call(method, params);
        TopicListResult result = status(response, new TopicListResult());
        // data is set even on failure, so callers get an empty list rather than null.
        result.data = new ArrayList<ForumTopic>();
        for (Object entry : list(response, "topics")) {
            Map<String, Object> t = (Map<String, Object>) entry;
            ForumTopic topic = new ForumTopic();
            topic.forumId = text(t.get("forum_id"));
            topic.topicId = text(t.get("topic_id"));
            topic.title = text(t.get("topic_title"));
            topic.authorName = text(t.get("topic_author_name"));
            topic.authorDisplayName = text(t.get("topic_author_display_name"));
            topic.authorLogin = text(t.get("topic_author_login"));
            topic.replyCount = number(t.get("reply_number"));
            topic.viewCount = number(t.get("view_number"));
            topic.likeCount = number(t.get("like_count"));
            // Dates come back as java.util.Date from the XML-RPC dateTime type, and a missing one
            // stays null.
            topic.postDate = (Date) t.get("post_time");
            topic.lastReplyDate = (Date) t.get("last_reply_time");
            topic.shortContent = text(t.get("short_content"));
            topic.iconUrl = text(t.get("icon_url"));
            topic.hasNewPost = flag(t.get("new_post"));
            topic.isClosed = flag(t.get("is_closed"));
            topic.isDeleted = flag(t.get("is_deleted"));
            topic.isSubscribed = flag(t.get("is_subscribed"));
            topic.canSubscribe = flag(t.get("can_subscribe"));
            result.data.add(topic);
        }
        return result;
    }

    public List<ForumInfo> getSubscribedForums() throws XMLRPCException {
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        // result is not checked here, and a reply with no forums list gives an empty list.
        for (Object entry : list(call("get_subscribed_forum"), "forums")) {
            Map<String, Object> f = (Map<String, Object>) entry;
            ForumInfo forum = new ForumInfo();
            forum.forumId = text(f.get("forum_id"));
            forum.name = text(f.get("forum_name"));
            forum.hasNewPost = flag(f.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    public Result<ConversationList> getConversations(int start, int last) throws XMLRPCException {
        HashMap<String, Object> response = call("get_conversations", start, last);
        Result<ConversationList> result = status(response, new Result<ConversationList>());
        // On a refusal data stays null, unlike in getTopicList and getConversation, so callers
        // must check success first.
        if (!result.success)
            return result;

        result.data = new ConversationList();
        result.data.conversations = new ArrayList<Conversation>();
        // Conversations sit under the key list, as the messages do in getConversation.
        for (Object entry : list(response, "list")) {
            Map<String, Object> c = (Map<String, Object>) entry;
            Conversation conversation = new Conversation();
            conversation.id = text(c.get("conv_id"));
            conversation.title = text(c.get("conv_subject"));
            conversation.authorId = text(c.get("start_user_id"));
            conversation.time = (Date) c.get("last_conv_time");
            conversation.participants = (HashMap) c.get("participants");
            result.data.conversations.add(conversation);
        }
        return result;
    }

    /**
     * The conversation's messages, oldest first, each as "author: text".
     */
    public Result<List<String>> getConversation(String conversationId) throws XMLRPCException {
        HashMap<String, Object> response = call("get_conversation", conversationId);
        Result<List<String>> result = status(response, new Result<List<String>>());
        result.data = new ArrayList<String>();
        for (Object entry : list(response, "list")) {
            Map<String, Object> m = (Map<String, Object>) entry;
            // A missing author or content appears as the word null, since text returns null and
            // string concatenation prints it.
            result.data.add(text(m.get("msg_author")) + ": " + text(m.get("msg_content")));
        }
        return result;
    }
}
