/*
 * Builds in-memory forum data from an XML file through load, then answers HTTP requests in handle
 * by path. For /xmlrpc, xmlrpc parses the methodCall body into a method name and Java values,
 * looks up the caller's User by session cookie, and passes both to call. Any method call does not
 * match goes to signedInCall, which refuses callers without a session. Replies are written by
 * value, and struct omits pairs whose value is null. Any exception while parsing or running a call
 * becomes a fault with code 1. Both load and handle's body-building step lock the instance.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A replacement of the forum's server, for development and tests; not the real server. One HTTP
 * server on 127.0.0.1 answers the forum app's XML-RPC calls at /xmlrpc and lists the categories
 * and forums as JSON at /categories and /forums. Users, forums, topics, posts, subscriptions,
 * read state and conversations are kept in memory, seeded from a data file (stubs/seed.xml) and
 * changed by the calls.
 *
 * Rules: text travels as base64. Lists are paged by start and last index, both inclusive, newest
 * activity first. login sets a session cookie; the calls about "my" topics, subscriptions and
 * conversations need it. A topic counts as read by a user who has posted in it or whom the data
 * marks as having been shown it (a read element); new_post is true for a signed-in user's
 * unread topics, and get_unread_topic lists those.
 *
 * Start: java stubs/ForumServer.java [port] [data file]   (defaults: 8080, stubs/seed.xml)
 */
public class ForumServer {
    static class User {
        String id, name, display, password, icon;
    }

    static class Forum {
        String id, name, parent;
        boolean category;
    }

    static class Post {
        User author;
        Date time;
        String text;
    }

    static class Topic {
        String id, forumId, title, type;
        boolean closed, deleted;
        int views, likes;
        List<Post> posts = new ArrayList<>();

        Date lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static class Conversation {
        String id, subject;
        List<User> members = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, User> sessions = new HashMap<>();
    private List<User> users;
    private List<Forum> forums;
    private List<Topic> topics;
    private List<Conversation> conversations;
    private Set<String> subscriptions;
    private Set<String> readMarks;
    private boolean guestSearch, canUnread;

    private ForumServer(int port, String dataFile) throws Exception {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ForumServer start(int port, String dataFile) throws Exception {
        return new ForumServer(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        ForumServer forumServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/seed.xml");
        System.out.println("Forum server replacement on http://127.0.0.1:" + forumServer.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Replaces all state with the data file's.
     */
    public synchronized void load(String dataFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(dataFile)).getDocumentElement();
        users = new ArrayList<>();
        forums = new ArrayList<>();
        topics = new ArrayList<>();
        conversations = new ArrayList<>();
        subscriptions = new HashSet<>();
        readMarks = new HashSet<>();
        sessions.clear();
        guestSearch = Boolean.parseBoolean(root.getAttribute("guest_search"));
        canUnread = Boolean.parseBoolean(root.getAttribute("can_unread"));
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "user" -> {
                    User u = new User();
                    u.id = e.getAttribute("id");
                    u.name = e.getAttribute("name");
                    u.display = e.getAttribute("display");
                    u.password = e.getAttribute("password");
                    u.icon = e.getAttribute("icon");
                    users.add(u);
                }
                case "category", "forum" -> {
                    Forum f = new Forum();
                    f.id = e.getAttribute("id");
                    f.name = e.getAttribute("name");
                    f.parent = e.hasAttribute("parent") ? e.getAttribute("parent") : "-1";
                    f.category = e.getTagName().equals("category");
                    forums.add(f);
                }
                case "topic" -> {
                    Topic t = new Topic();
                    t.id = e.getAttribute("id");
                    t.forumId = e.getAttribute("forum");
                    t.title = e.getAttribute("title");
                    t.type = e.getAttribute("type");
                    t.closed = Boolean.parseBoolean(e.getAttribute("closed"));
                    t.deleted = Boolean.parseBoolean(e.getAttribute("deleted"));
                    t.views = e.hasAttribute("views") ? Integer.parseInt(e.getAttribute("views")) : 0;
                    t.likes = e.hasAttribute("likes") ? Integer.parseInt(e.getAttribute("likes")) : 0;
                    for (Element p : children(e))
                        t.posts.add(post(p));
                    topics.add(t);
                }
                case "conversation" -> {
                    Conversation c = new Conversation();
                    c.id = e.getAttribute("id");
                    c.subject = e.getAttribute("subject");
                    for (String name : e.getAttribute("members").split(","))
                        c.members.add(user(name, null));
                    for (Element m : children(e))
                        c.messages.add(post(m));
                    conversations.add(c);
                }
                case "subscription" -> subscriptions.add(e.getAttribute("user") + (e.hasAttribute("forum") ? ":forum:" + e.getAttribute("forum") : ":" + e.getAttribute("topic")));
                case "read" -> readMarks.add(e.getAttribute("user") + ":" + e.getAttribute("topic"));
                default -> throw new IllegalArgumentException("unknown element " + e.getTagName());
            }
        }
    }

    private Post post(Element e) {
        Post p = new Post();
        p.author = user(e.getAttribute("user"), null);
        p.time = Date.from(LocalDateTime.parse(e.getAttribute("time")).atZone(ZoneId.systemDefault()).toInstant());
        p.text = e.getTextContent().trim();
        return p;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                list.add((Element) n);
        }
        return list;
    }

    private User user(String name, String id) {
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name == null ? "" : name) || u.id.equals(id))
                return u;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        synchronized (this) {
            if (path.equals("/categories") || path.equals("/forums")) {
                StringBuilder json = new StringBuilder("[");
                for (Forum f : forums) {
                    if (f.category == path.equals("/categories"))
                        json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(f.id).append("\",\"name\":\"")
                                .append(f.name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"parent_id\":\"").append(f.parent).append("\"}");
                }
                body = json.append("]").toString();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (path.equals("/xmlrpc")) {
                body = xmlrpc(exchange);
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String xmlrpc(HttpExchange exchange) throws IOException {
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
            String method = null;
            List<Object> params = new ArrayList<>();
            for (Element e : children(call)) {
                if (e.getTagName().equals("methodName"))
                    method = e.getTextContent().trim();
                else
                    for (Element param : children(e))
                        params.add(parse(children(param).get(0)));
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            User me = cookie == null ? null : sessions.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
            Object result = call(method, params, me, exchange);
            return "<?xml version=\"1.0\"?><methodResponse><params><param>" + value(result) + "</param></params></methodResponse>";
        } catch (Exception ex) {
            return "<?xml version=\"1.0\"?><methodResponse><fault>" + value(struct("faultCode", 1, "faultString", String.valueOf(ex.getMessage())))
                    + "</fault></methodResponse>";
        }
    }

    /**
     * A value element as Java: base64 becomes its text, arrays lists, structs maps.
     */
    private static Object parse(Element value) {
        List<Element> typed = children(value);
        if (typed.isEmpty())
            return value.getTextContent();
        Element e = typed.get(0);
        String text = e.getTextContent().trim();
        switch (e.getTagName()) {
            case "int", "i4":
                return Integer.parseInt(text);
            case "boolean":
                return text.equals("1");
            case "base64":
                return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
            case "array":
                List<Object> list = new ArrayList<>();
                for (Element v : children(children(e).get(0)))
                    list.add(parse(v));
                return list;
            case "struct":
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element member : children(e))
                    map.put(children(member).get(0).getTextContent(), parse(children(member).get(1)));
                return map;
            default:
                return e.getTextContent();
        }
    }

    private static String value(Object o) {
        StringBuilder s = new StringBuilder("<value>");
        if (o instanceof byte[])
            s.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) o)).append("</base64>");
        else if (o instanceof Integer)
            s.append("<int>").append(o).append("</int>");
        else if (o instanceof Boolean)
            s.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        else if (o instanceof Date)
            s.append("<dateTime.iso8601>").append(new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) o)).append("</dateTime.iso8601>");
        else if (o instanceof List) {
            s.append("<array><data>");
            for (Object item : (List<?>) o)
                s.append(value(item));
            s.append("</data></array>");
        } else if (o instanceof Map) {
            s.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) o).entrySet())
                s.append("<member><name>").append(member.getKey()).append("</name>").append(value(member.getValue())).append("</member>");
            s.append("</struct>");
        } else
            s.append("<string>").append(String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        return s.append("</value>").toString();
    }

    private static Map<String, Object> struct(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null)
                map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static byte[] text(String s) {
        return s == null || s.isEmpty() ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> refusal(String message) {
        return struct("result", false, "result_text", text(message));
    }

    private static <T> List<T> page(List<T> list, Object start, Object last) {
        int from = Math.min((Integer) start, list.size());
        return list.subList(from, Math.max(from, Math.min((Integer) last + 1, list.size())));
    }

    private boolean isRead(User user, Topic topic) {
        return readMarks.contains(user.name + ":" + topic.id) || topic.posts.stream().anyMatch(p -> p.author == user);
    }

    /**
     * The topics that pass the filter, latest activity first, as the app's topic list answer.
     */
    private Map<String, Object> topicList(User me, Predicate<Topic> filter, Object start, Object last) {
        List<Topic> matching = new ArrayList<>(topics.stream().filter(filter).toList());
        matching.sort(Comparator.comparing(Topic::lastTime).reversed());
        List<Object> list = new ArrayList<>();
        for (Topic t : start == null ? matching : page(matching, start, last)) {
            Post first = t.posts.get(0);
            list.add(struct("forum_id", t.forumId, "topic_id", t.id, "topic_title", text(t.title),
                    "topic_author_display_name", text(first.author.display), "topic_author_login", text(first.author.name),
                    "reply_number", t.posts.size() - 1, "view_number", t.views, "like_count", t.likes,
                    "post_time", first.time, "last_reply_time", t.lastTime(),
                    "short_content", text(first.text.length() > 100 ? first.text.substring(0, 100) : first.text),
                    "icon_url", first.author.icon.isEmpty() ? null : first.author.icon,
                    "new_post", me != null && !isRead(me, t), "is_closed", t.closed, "is_deleted", t.deleted,
                    "is_subscribed", me != null && subscriptions.contains(me.name + ":" + t.id), "can_subscribe", me != null));
        }
        return struct("result", true, "total_topic_num", matching.size(), "topics", list);
    }

    private Topic topic(Object id) {
        return topics.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    private Object call(String method, List<Object> p, User me, HttpExchange exchange) {
        switch (method) {
            case "get_config":
                return struct("guest_search", guestSearch, "can_unread", canUnread);
            case "login": {
                User u = user((String) p.get(0), null);
                if (u == null || !u.password.equals(p.get(1)))
                    return refusal("Wrong user name or password.");
                String session = UUID.randomUUID().toString();
                sessions.put(session, u);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                return struct("result", true, "id", u.id);
            }
            case "get_topic": {
                String type = p.get(3).equals("TOP") ? "sticky" : p.get(3).equals("ANN") ? "announcement" : "";
                return topicList(me, t -> t.forumId.equals(p.get(0)) && t.type.equals(type), p.get(1), p.get(2));
            }
            case "get_latest_topic":
                return topicList(me, t -> !t.deleted, p.get(0), p.get(1));
            case "search_topic": {
                if (me == null && !guestSearch)
                    return refusal("Please sign in to search.");
                String query = ((String) p.get(0)).toLowerCase();
                return topicList(me, t -> !t.deleted && (t.title.toLowerCase().contains(query)
                        || t.posts.stream().anyMatch(post -> post.text.toLowerCase().contains(query))), p.get(1), p.get(2));
            }
            case "get_participated_topic", "get_user_topic", "get_user_reply_post": {
                boolean named = !((String) p.get(0)).isEmpty() || !p.get(p.size() - 1).equals("");
                User u = named ? user((String) p.get(0), (String) p.get(p.size() - 1)) : me;
                if (u == null)
                    return refusal(named ? "No such user." : "Please sign in first.");
                Predicate<Topic> filter = method.equals("get_user_topic") ? t -> t.posts.get(0).author == u
                        : method.equals("get_user_reply_post") ? t -> t.posts.stream().skip(1).anyMatch(post -> post.author == u)
                        : t -> t.posts.stream().anyMatch(post -> post.author == u);
                return method.equals("get_participated_topic") ? topicList(me, filter, p.get(1), p.get(2)) : topicList(me, filter, null, null);
            }
            default:
                return signedInCall(method, p, me);
        }
    }

    private Object signedInCall(String method, List<Object> p, User me) {
        if (me == null)
            return refusal("Please sign in first.");
        switch (method) {
            case "get_subscribed_topic":
                return topicList(me, t -> subscriptions.contains(me.name + ":" + t.id), p.get(0), p.get(1));
            case "get_unread_topic":
                return topicList(me, t -> !t.deleted && !isRead(me, t), p.get(0), p.get(1));
            case "get_subscribed_forum": {
                List<Object> list = new ArrayList<>();
                for (Forum f : forums) {
                    if (subscriptions.contains(me.name + ":forum:" + f.id))
                        list.add(struct("forum_id", f.id, "forum_name", text(f.name),
                                "new_post", topics.stream().anyMatch(t -> t.forumId.equals(f.id) && !isRead(me, t))));
                }
                return struct("result", true, "forums", list);
            }
            case "subscribe_topic", "unsubscribe_topic": {
                if (topic(p.get(0)) == null)
                    return refusal("No such topic.");
                if (method.equals("subscribe_topic"))
                    subscriptions.add(me.name + ":" + p.get(0));
                else
                    subscriptions.remove(me.name + ":" + p.get(0));
                return struct("result", true);
            }
            case "new_topic": {
                if (forums.stream().noneMatch(f -> f.id.equals(p.get(0)) && !f.category))
                    return refusal("No such forum.");
                Topic t = new Topic();
                t.id = String.valueOf(topics.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
                t.forumId = (String) p.get(0);
                t.title = (String) p.get(1);
                t.type = "";
                t.posts.add(newPost(me, (String) p.get(2)));
                topics.add(t);
                return struct("result", true, "id", t.id);
            }
            case "get_conversations": {
                List<Conversation> mine = new ArrayList<>(conversations.stream().filter(c -> c.members.contains(me)).toList());
                mine.sort(Comparator.comparing((Conversation c) -> c.messages.get(c.messages.size() - 1).time).reversed());
                List<Object> list = new ArrayList<>();
                for (Conversation c : page(mine, p.get(0), p.get(1))) {
                    Map<String, Object> participants = new LinkedHashMap<>();
                    for (User u : c.members)
                        participants.put(u.id, struct("username", text(u.name), "icon_url", u.icon));
                    list.add(struct("conv_id", c.id, "conv_subject", text(c.subject), "start_user_id", c.messages.get(0).author.id,
                            "last_conv_time", c.messages.get(c.messages.size() - 1).time, "participants", participants));
                }
                return struct("result", true, "conversation_count", mine.size(), "list", list);
            }
            case "new_conversation": {
                Conversation c = new Conversation();
                c.members.add(me);
                for (Object name : (List<?>) p.get(0)) {
                    User u = user((String) name, null);
                    if (u == null)
                        return refusal("No such user: " + name);
                    c.members.add(u);
                }
                c.id = String.valueOf(conversations.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
                c.subject = (String) p.get(1);
                c.messages.add(newPost(me, (String) p.get(2)));
                conversations.add(c);
                return struct("result", true, "id", c.id);
            }
            case "get_conversation": {
                Conversation c = conversations.stream().filter(x -> x.id.equals(p.get(0)) && x.members.contains(me)).findFirst().orElse(null);
                if (c == null)
                    return refusal("No such conversation.");
                List<Object> list = new ArrayList<>();
                for (Post m : c.messages)
                    list.add(struct("msg_author", text(m.author.name), "msg_content", text(m.text), "post_time", m.time));
                return struct("result", true, "conv_title", text(c.subject), "list", list);
            }
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private static Post newPost(User author, String text) {
        Post post = new Post();
        post.author = author;
        post.time = new Date();
        post.text = text;
        return post;
    }
}
