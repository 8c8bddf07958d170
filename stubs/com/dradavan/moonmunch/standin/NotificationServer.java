// Stand-in for the game's notification server (a game server, see README): JDK HttpServer on 127.0.0.1
// serving GET /moon-munch/api/notifications?page=1 to Bearer tokens it has been given an account for:
// {items, preferences, serverNow} from that account's state; an unknown token gets 401.
package com.dradavan.moonmunch.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private volatile int outage;

    private NotificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/moon-munch/api/notifications", this::handle);
        server.start();
    }

    public static NotificationServer start() throws IOException {
        return new NotificationServer();
    }

    /** The API base the app is pointed at. */
    public String api() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/moon-munch/api";
    }

    /** What the server holds for the account behind this token. */
    public void account(String token, JSONArray items, JSONObject preferences) throws JSONException {
        accounts.put(token, new JSONObject().put("items", items).put("preferences", preferences));
    }

    /** While non-zero, every request is answered with this status, as by a failing or busy server. */
    public void outage(int status) {
        outage = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject account = authorization.startsWith("Bearer ")
                ? accounts.get(authorization.substring("Bearer ".length())) : null;
            if (outage != 0) {
                respond(exchange, outage, "{\"error\":\"unavailable\"}");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "{\"error\":\"method\"}");
            } else if (account == null) {
                respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else {
                boolean first = "page=1".equals(exchange.getRequestURI().getQuery());
                respond(exchange, 200, new JSONObject()
                    .put("items", first ? account.getJSONArray("items") : new JSONArray())
                    .put("preferences", account.getJSONObject("preferences"))
                    .put("serverNow", System.currentTimeMillis()).toString());
            }
        } catch (JSONException e) {
            respond(exchange, 500, "{\"error\":\"server\"}");
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
