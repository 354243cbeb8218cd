/*
 * Registry of forum modules keyed by id, through which screens reach each server. The paged topic
 * methods turn a page number and size into the start and end indexes the XML-RPC call wants, and
 * through topics they turn a refusal into an exception with the server's message. The per-user
 * lists and the action methods return the result object instead. loadForums reads the forum tree
 * from two JSON urls, which initialize must set first. The module's config, subscribed forums and
 * userId are kept on the ForumModule itself.
 */
package core.app.manager;

import core.app.api.ForumApi;
import core.app.data.forum.ForumInfo;
import core.app.data.forum.ForumModule;
import core.app.data.forum.ForumTopic;
import core.shared.data.forum.ConversationList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps each forum module and answers the screens' requests through the module's ForumApi.
 * Pages are numbered from 0; page p of size n asks the server for indexes p*n to p*n+n-1.
 */
public class ForumManager {
    private final HashMap<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
    private String categoriesUrl;
    /**
     * Set by initialize and read by loadForums, so isInitialized must hold before forums are
     * loaded.
     */
    private String forumsUrl;

    public void addModule(ForumModule module) {
        // A module whose id is already present replaces the earlier one.
        modules.put(module.id, module);
    }

    public ForumModule getModule(long moduleId) {
        // Gives null for an unregistered id, and the methods below use the returned module
        // directly, so callers must pass a registered id.
        return modules.get(moduleId);
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        module.config = module.api.getConfig();
    }

    public boolean isInitialized() {
        return categoriesUrl != null && forumsUrl != null;
    }

    public void initialize(String categoriesUrl, String forumsUrl) {
        this.categoriesUrl = categoriesUrl;
        this.forumsUrl = forumsUrl;
    }

    /**
     * Reads the categories and the forums, two flat JSON lists, into the module. forumTree holds
     * the top-level entries, forums every entry.
     */
    public void loadForums(long moduleId) throws Exception {
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        // Categories are read first, then forums, so the combined list holds categories ahead of
        // forums, each in server order.
        readForums(categoriesUrl, true, forums);
        readForums(forumsUrl, false, forums);

        List<ForumInfo> tree = new ArrayList<ForumInfo>();
        for (ForumInfo forum : forums) {
            // readForums sets parentId to "-1" when parent_id is absent, so those entries land in
            // the tree.
            if (forum.parentId.equals("-1"))
                tree.add(forum);
        }

        ForumModule module = getModule(moduleId);
        // Both lists are replaced together, only after both downloads have succeeded, so a failure
        // leaves the earlier lists in place.
        module.forums = forums;
        module.forumTree = tree;
    }

    private static void readForums(String url, boolean isCategory, List<ForumInfo> forums) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
        }

        // The whole body is decoded as UTF-8 and must be a JSON array. getString throws when id or
        // name is missing, so one bad entry fails the whole load.
        JSONArray list = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            ForumInfo forum = new ForumInfo();
            forum.forumId = entry.getString("id");
            forum.name = entry.getString("name");
            forum.parentId = entry.optString("parent_id", "-1");
            forum.isCategory = isCategory;
            forums.add(forum);
        }
    }

    public ForumInfo getForum(long moduleId, String forumId) {
        ForumModule module = getModule(moduleId);
        if (module.forums != null) {
            for (ForumInfo forum : module.forums) {
                // A linear search over every entry. It returns null when forums is not loaded yet
                // or nothing matches.
                if (forum.forumId.equals(forumId))
                    return forum;
            }
        }
        return null;
    }

    public ForumApi.ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        ForumModule module = getModule(moduleId);
        // The user name and password are sent as byte arrays, so they travel base64-encoded.
        ForumApi.ActionResult result = module.api.action("login", ForumApi.bytes(userName), ForumApi.bytes(password));
        if (result.success)
            module.userId = result.data;
        return result;
    }

    /**
     * The topics of a page, or an exception carrying the server's message when it refuses.
     */
    private List<ForumTopic> topics(long moduleId, String method, Object... params) throws Exception {
        ForumApi.TopicListResult result = getModule(moduleId).api.getTopicList(method, params);
        // A refusal becomes an exception carrying result_text, which may be null.
        if (!result.success)
            throw new Exception(result.message);
        return result.data;
    }

    /**
     * mode is "TOP" for stickies, "ANN" for announcements and "" for the other topics.
     */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Page 2 with size 20 asks for indexes 40 to 59, and both bounds are inclusive.
        return topics(moduleId, "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode);
    }

    public List<ForumTopic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    /**
     * Caches the subscribed forums until clearSubscribed.
     */
    public void loadSubscribedForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // The server is asked only while the cache is null, and an empty list from the server is
        // cached too.
        if (module.subscribedForums == null)
            module.subscribedForums = module.api.getSubscribedForums();
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // null until loadSubscribedForums has run since the last clearSubscribed.
        return getModule(moduleId).subscribedForums;
    }

    public void clearSubscribed(long moduleId) {
        getModule(moduleId).subscribedForums = null;
    }

    /**
     * The topics userName (or userId) has posted in; the signed-in user's when both are null.
     */
    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // A null name or id is sent as an empty string, and the name travels as bytes while the id
        // goes as a plain string.
        return topics(moduleId, "get_participated_topic", ForumApi.bytes(userName == null ? "" : userName), page * pageSize, page * pageSize + pageSize - 1, userId == null ? "" : userId);
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(moduleId, "search_topic", ForumApi.bytes(query), page * pageSize, page * pageSize + pageSize - 1);
    }

    /**
     * Every topic the user started, in one call. A refusal comes back with success false and the
     * server's message.
     */
    public ForumApi.TopicListResult getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // No paging here: the call carries no index range.
        return getModule(moduleId).api.getTopicList("get_user_topic", ForumApi.bytes(userName == null ? "" : userName), userId == null ? "" : userId);
    }

    /**
     * Every topic the user replied in, in one call, answered as getTopicsStartedBy is.
     */
    public ForumApi.TopicListResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return getModule(moduleId).api.getTopicList("get_user_reply_post", ForumApi.bytes(userName == null ? "" : userName), userId == null ? "" : userId);
    }

    public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // The topic id is sent as a plain string, not as bytes.
        return getModule(moduleId).api.action("subscribe_topic", topicId);
    }

    public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return getModule(moduleId).api.action("unsubscribe_topic", topicId);
    }

    public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        // The forum id goes as a plain string, while subject and body go as bytes.
        return getModule(moduleId).api.action("new_topic", forumId, ForumApi.bytes(subject), ForumApi.bytes(body));
    }

    public ForumApi.Result<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Page 0 with size 10 asks for conversations 0 to 9.
        return getModule(moduleId).api.getConversations(page * pageSize, page * pageSize + pageSize - 1);
    }

    public ForumApi.Result<List<String>> getConversation(long moduleId, String conversationId) throws Exception {
        return getModule(moduleId).api.getConversation(conversationId);
    }

    public ForumApi.ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        // Each name becomes its own byte array, and the whole array is sent as one XML-RPC array
        // parameter.
        Object[] names = new Object[recipients.length];
        for (int i = 0; i < recipients.length; i++)
            names[i] = ForumApi.bytes(recipients[i]);
        return getModule(moduleId).api.action("new_conversation", names, ForumApi.bytes(subject), ForumApi.bytes(body));
    }
}
