/*
 * Answers HTTP requests for the config host from files and for VK's API from a JSON file, doing
 * far less than the real services: it reads no access token or API version, checks no user, and
 * keeps group joins in static memory that nothing clears, so they last until the JVM exits.
 */
package standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the two servers the code calls by name, which can't be reached here: the game's
 * config server (https://config.example/..., files served from stubs/config-server) and VK's API
 * server (https://api.vk.com/method/NAME, answered from stubs/standin/vk-data.json, joins kept in
 * memory). The JVM reaches it through the standard http.proxyHost/http.proxyPort setting, and
 * https URLs are opened as plain http ones, so no URL in the code changes.
 */
public final class ServerStandIn {
    private static final Path CONFIG_FILES = Paths.get("stubs/config-server");
    static final Path VK_DATA = Paths.get("stubs/standin/vk-data.json");

    private static HttpServer server;
    private static final Set<Long> joinedGroups = new HashSet<>();
    private static int lastId;

    private ServerStandIn() {
    }

    /**
     * Starts the server, unless it runs already, and routes the JVM's http traffic to it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        openHttpsAsHttp();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ServerStandIn::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Stops the server: requests then fail as they would without a network.
     */
    public static void stop() {
        HttpServer stopping;
        synchronized (ServerStandIn.class) {
            stopping = server;
            server = null;
        }
        if (stopping != null) {
            stopping.stop(0);
        }
    }

    private static void openHttpsAsHttp() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Once per JVM: a later start finds it in place.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            if ("config.example".equals(host)) {
                Path file = CONFIG_FILES.resolve(path.substring(1)).normalize();
                if (file.startsWith(CONFIG_FILES) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            } else if ("api.vk.com".equals(host) && path.startsWith("/method/")) {
                body = answerVk(path.substring("/method/".length()), params(exchange)).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "Unknown host".getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static synchronized JSONObject answerVk(String method, Map<String, String> params) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(VK_DATA), StandardCharsets.UTF_8));
        JSONArray friends = data.getJSONArray("friends");
        Object response;
        switch (method) {
            case "groups.getById":
                JSONArray groups = new JSONArray();
                JSONArray known = data.getJSONArray("groups");
                // Only group_ids or group_id is read, and screen_name is always club followed by
                // the id, whatever the group's real short name is.
                for (String id : params.getOrDefault("group_ids", params.getOrDefault("group_id", "")).split(",")) {
                    for (int i = 0; i < known.length(); i++) {
                        JSONObject group = known.getJSONObject(i);
                        if (id.trim().equals(String.valueOf(group.getLong("id")))) {
                            groups.put(new JSONObject().put("id", group.getLong("id")).put("name", group.getString("name"))
                                    .put("screen_name", "club" + group.getLong("id"))
                                    .put("is_member", joinedGroups.contains(group.getLong("id")) ? 1 : 0));
                        }
                    }
                }
                response = groups;
                break;
            case "groups.join":
                joinedGroups.add(Long.parseLong(params.get("group_id")));
                response = 1;
                break;
            case "friends.get":
                JSONArray items = new JSONArray();
                // Every friend in the file is returned, with no offset or count paging, unlike
                // VK's API, which honours both.
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    items.put(new JSONObject().put("id", friend.getLong("id"))
                            .put("first_name", friend.getString("first_name")).put("last_name", friend.getString("last_name")));
                }
                response = new JSONObject().put("count", items.length()).put("items", items);
                break;
            case "friends.getAppUsers":
                JSONArray players = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    if (friends.getJSONObject(i).getBoolean("plays")) {
                        players.put(friends.getJSONObject(i).getLong("id"));
                    }
                }
                response = players;
                break;
            case "apps.sendRequest":
            case "stats.trackVisitor":
                // One counter serves these methods and wall.post, so ids start at 1 in each JVM
                // and rise across all of them.
                response = ++lastId;
                break;
            case "wall.post":
                response = new JSONObject().put("post_id", ++lastId);
                break;
            default:
                return new JSONObject().put("error", new JSONObject().put("error_code", 3).put("error_msg", "Unknown method passed"));
        }
        Log.i("ServerStandIn", method + " " + new TreeMap<>(params));
        return new JSONObject().put("response", response);
    }
}
