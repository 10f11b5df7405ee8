// Stand-in for the trip server that service/SyncService talks to, which can't be had here. It keeps
// users and their uploaded KML trips in memory and checks every AUTH header, the SHA-256 of
// user + key + path [+ body] + user + key.
//   PUT    /trip/<user>       body: key   registers the user (AUTH with an empty key)   201
//   GET    /trip/<user>                   lists <entry trip_id=".." modified=".."/>      200
//   PUT    /trip/<user>/<id>  body: KML   stores it, header Content-LastModified        201
//   DELETE /trip/<user>/<id>              removes it                                     201
// Run: java -cp target/classes tripsync.TripSyncServer [port]
package tripsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class TripSyncServer {
    final Map<String, String> keys = new ConcurrentHashMap<String, String>();
    final Map<String, Map<Integer, Long>> modified = new ConcurrentHashMap<String, Map<Integer, Long>>();
    final Map<String, String> trips = new ConcurrentHashMap<String, String>();
    private final HttpServer server;
    private long lastStamp;

    public TripSyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/trip/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The trips the server holds for a user, by id, with their modified stamps. */
    public Map<Integer, Long> tripsOf(String user) {
        Map<Integer, Long> held = modified.get(user);
        return held == null ? new TreeMap<Integer, Long>() : new TreeMap<Integer, Long>(held);
    }

    public String trip(String user, int id) {
        return trips.get(user + "/" + id);
    }

    static String authHash(String user, String key, String header) throws NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        for (String part : new String[] { user, key, header, user, key }) {
            d.update(part.getBytes(StandardCharsets.UTF_8));
        }
        return String.format("%064x", new BigInteger(1, d.digest()));
    }

    private synchronized long nextStamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return lastStamp;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("AUTH");
            String[] parts = path.substring("/trip/".length()).split("/");
            String user = parts[0];
            if (parts.length == 1 && "PUT".equals(method)) {
                if (!authHash(user, "", path).equals(auth)) {
                    reply(exchange, 401, "bad auth");
                } else if (keys.containsKey(user) && !keys.get(user).equals(body)) {
                    reply(exchange, 409, "user taken");
                } else {
                    keys.put(user, body);
                    modified.putIfAbsent(user, new ConcurrentHashMap<Integer, Long>());
                    reply(exchange, 201, "");
                }
                return;
            }
            String key = keys.get(user);
            if (key == null) {
                reply(exchange, 404, "unknown user");
            } else if (parts.length == 1 && "GET".equals(method)) {
                if (!authHash(user, key, path).equals(auth)) {
                    reply(exchange, 401, "bad auth");
                    return;
                }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><trips>");
                for (Map.Entry<Integer, Long> e : tripsOf(user).entrySet()) {
                    xml.append("<entry trip_id=\"").append(e.getKey()).append("\" modified=\"").append(e.getValue()).append("\"/>");
                }
                reply(exchange, 200, xml.append("</trips>").toString());
            } else if (parts.length == 2 && "PUT".equals(method)) {
                if (!authHash(user, key, path + body).equals(auth)) {
                    reply(exchange, 401, "bad auth");
                    return;
                }
                int id = Integer.parseInt(parts[1]);
                long stamp = nextStamp();
                trips.put(user + "/" + id, body);
                modified.get(user).put(id, stamp);
                exchange.getResponseHeaders().add("Content-LastModified", Long.toString(stamp));
                reply(exchange, 201, "");
            } else if (parts.length == 2 && "DELETE".equals(method)) {
                if (!authHash(user, key, path).equals(auth)) {
                    reply(exchange, 401, "bad auth");
                    return;
                }
                int id = Integer.parseInt(parts[1]);
                trips.remove(user + "/" + id);
                reply(exchange, modified.get(user).remove(id) != null ? 201 : 404, "");
            } else {
                reply(exchange, 405, "not allowed");
            }
        } catch (NoSuchAlgorithmException | RuntimeException e) {
            reply(exchange, 400, e.toString());
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TripSyncServer server = new TripSyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Trip server stand-in at " + server.url() + " (run the app with -Dtripsync.url=" + server.url() + ")");
    }
}
