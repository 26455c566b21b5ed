// Stand-in for the app's backend API (the maker's server can't be had here): a small working server
// on 127.0.0.1 that answers the four paths of data/Api.kt from a data file of proxies
// (country,ip,port,username,password,type), with the JDK alone.
// Start: java stubs/api/ApiServer.java [port, default 8080] [data file, default stubs/api/proxies.csv]
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ApiServer {
    /** A client counts as active on a server for this long after its last heartbeat. */
    static final long ACTIVE_MILLIS = 5 * 60_000;

    record Proxy(String country, String ip, int port, String username, String password, String type) {
        String json() {
            return "{\"ip\":" + str(ip) + ",\"port\":" + port + ",\"username\":" + str(username)
                + ",\"password\":" + str(password) + ",\"type\":" + str(type) + "}";
        }
    }

    private final List<Proxy> proxies;
    /** server ip -> client id -> time of that client's last heartbeat */
    private final Map<String, Map<String, Long>> heard = new ConcurrentHashMap<>();

    ApiServer(List<Proxy> proxies) { this.proxies = proxies; }

    static List<Proxy> load(Path data) throws IOException {
        return Files.readAllLines(data).stream().skip(1).filter(l -> !l.isBlank()).map(l -> {
            String[] f = l.split(",", -1);
            return new Proxy(f[0].trim().toUpperCase(), f[1].trim(), Integer.parseInt(f[2].trim()),
                f[3].isEmpty() ? null : f[3], f[4].isEmpty() ? null : f[4], f[5].trim());
        }).collect(Collectors.toList());
    }

    /** The countries in the order of the data file, each with how many proxies it has. */
    String locations() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        proxies.forEach(p -> counts.merge(p.country(), 1, Integer::sum));
        return "{\"success\":true,\"locations\":[" + counts.entrySet().stream()
            .map(e -> "{\"code\":" + str(e.getKey()) + ",\"count\":" + e.getValue() + "}")
            .collect(Collectors.joining(",")) + "],\"is_premium\":false,\"error\":null}";
    }

    /** The proxy of the country with the fewest active clients, the first of them on a tie. */
    String connection(String country) {
        return proxies.stream().filter(p -> p.country().equalsIgnoreCase(country))
            .min(Comparator.comparingLong(p -> activeUsers(p.ip())))
            .map(p -> "{\"success\":true,\"proxy\":" + p.json() + ",\"error\":null}")
            .orElse(error("No proxy for country " + country));
    }

    String heartbeat(String body) {
        String client = field(body, "client_id");
        String server = field(body, "server_ip");
        if (client == null || server == null) return error("client_id and server_ip are required");
        heard.computeIfAbsent(server, s -> new ConcurrentHashMap<>()).put(client, System.currentTimeMillis());
        return "{\"success\":true,\"active_users\":" + activeUsers(server) + ",\"error\":null}";
    }

    String allProxies() {
        return "{\"success\":true,\"proxies\":[" + proxies.stream().map(Proxy::json).collect(Collectors.joining(","))
            + "],\"error\":null}";
    }

    long activeUsers(String serverIp) {
        long since = System.currentTimeMillis() - ACTIVE_MILLIS;
        return heard.getOrDefault(serverIp, Map.of()).values().stream().filter(t -> t > since).count();
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String error(String message) {
        return "{\"success\":false,\"error\":" + str(message) + "}";
    }

    private static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        ApiServer api = new ApiServer(load(data));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/get_locations.php", ex -> reply(ex, api.locations()));
        server.createContext("/api/get_connection.php", ex -> reply(ex, api.connection(query(ex, "country"))));
        server.createContext("/api/heartbeat.php",
            ex -> reply(ex, api.heartbeat(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.createContext("/api/get_proxies.php", ex -> reply(ex, api.allProxies()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, Path.of(args.length > 1 ? args[1] : "stubs/api/proxies.csv"));
        System.out.println("Stub API on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
