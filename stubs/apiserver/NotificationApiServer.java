// Stand-in for the notification API server: answers the SDK client's requests from in-memory state.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Unknown routes get 404; a missing field or malformed JSON gets 400. */
public final class NotificationApiServer {
    private static final Logger LOG = Logger.getLogger(NotificationApiServer.class.getName());
    private static final String COMMON = "app_id os package_id ";
    /** Each route with the form (or, for GET, query) fields it requires. */
    private static final Map<String, String> ROUTES = Map.of(
            "PUT /users/{id}", COMMON + "notifications_id notifications_enabled",
            "PUT /users/{id}/tags", COMMON + "value",
            "POST /logs/{id}", COMMON + "json",
            "POST /users/{id}/message_logs", COMMON + "message_ids",
            "GET /users/{id}/messages", COMMON);

    public record LogEntry(String type, JSONObject json) { }

    private final int port;
    private HttpServer server;
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, JSONObject> tags = new HashMap<>();
    private final Map<String, Set<String>> readIds = new HashMap<>();
    private final List<LogEntry> logs = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    /** Port 0 picks a free one; see getPort() after start(). */
    public NotificationApiServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** Seeds a message: message_id, title, url, extra, delivered_at, updated_at[, expired_at]. */
    public synchronized void addMessage(JSONObject message) {
        for (String field : "message_id title url extra delivered_at updated_at".split(" ")) {
            if (!message.has(field)) {
                throw new IllegalArgumentException("message lacks " + field);
            }
        }
        messages.add(copy(message));
    }

    /** The fields of the user's latest PUT /users/{id}, or null if none. */
    public synchronized Map<String, String> getUser(String id) {
        return users.containsKey(id) ? new HashMap<>(users.get(id)) : null;
    }

    public synchronized JSONObject getTags(String id) {
        return tags.containsKey(id) ? copy(tags.get(id)) : new JSONObject();
    }

    public synchronized List<LogEntry> getLogs() {
        return new ArrayList<>(logs);
    }

    /** In first-sent order, without repeats. */
    public synchronized List<String> getReadMessageIds(String id) {
        return new ArrayList<>(readIds.getOrDefault(id, Set.of()));
    }

    /** Each request as "METHOD /path" (no query). */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            LOG.info(method + " " + path + (query != null ? "?" + query : "") + " body=" + body);
            int status = 200;
            String response;
            synchronized (this) {
                requests.add(method + " " + path);
                try {
                    response = route(method, path.substring(1).split("/", -1), parse(method.equals("GET") ? query : body));
                } catch (IllegalArgumentException | JSONException e) {
                    status = 400;
                    response = JSONObject.quote(String.valueOf(e.getMessage()));
                }
            }
            if (response == null) {
                status = 404;
                response = "\"not found\"";
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Returns the response body, or null for an unknown route. */
    private String route(String method, String[] s, Map<String, String> params) throws JSONException {
        String route = method + " /" + s[0] + (s.length > 1 && !s[1].isEmpty() ? "/{id}" : "")
                + (s.length == 3 ? "/" + s[2] : s.length > 3 ? "/?" : "");
        if (!ROUTES.containsKey(route)) {
            return null;
        }
        for (String name : ROUTES.get(route).split(" ")) {
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException("missing " + name);
            }
        }
        String id = s[1];
        switch (route) {
            case "PUT /users/{id}":
                users.put(id, params);
                break;
            case "PUT /users/{id}/tags":
                JSONObject value = new JSONObject(params.get("value"));
                JSONObject userTags = tags.computeIfAbsent(id, k -> new JSONObject());
                for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    userTags.put(key, value.get(key));
                }
                break;
            case "POST /logs/{id}":
                logs.add(new LogEntry(id, new JSONObject(params.get("json"))));
                break;
            case "POST /users/{id}/message_logs":
                Set<String> ids = readIds.computeIfAbsent(id, k -> new LinkedHashSet<>());
                for (String messageId : params.get("message_ids").split(",")) {
                    if (!messageId.isEmpty()) {
                        ids.add(messageId);
                    }
                }
                break;
            default:
                String since = params.get("last_updated_at");
                long lastUpdatedAt = since == null ? Long.MIN_VALUE : Long.parseLong(since);
                JSONArray result = new JSONArray();
                for (JSONObject message : messages) {
                    if (message.getLong("updated_at") >= lastUpdatedAt) {
                        result.put(message);
                    }
                }
                return result.toString();
        }
        return "{}";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
