package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the app's backend: one small server on 127.0.0.1 (the JDK's com.sun.net.httpserver,
 * no other dependency) that answers the app's endpoints from the data it stores, seeded from
 * stubs/stubserver/seed.json, and from what it is sent. Each area's endpoints are in their own
 * class, registered in start(). Its tickets expire after the seed's ticketLifetimeSeconds, on a
 * clock that a test may move on (advanceClock).
 * By hand, after mvn -q compile: java -cp target/classes stubserver.StubServer [port] [seed file]
 */
public class StubServer {

    public static final String SEED = "stubs/stubserver/seed.json";

    /** What the server stores: the seed's data, changed by what it is sent. */
    public final Map<String, Object> data;
    private final HttpServer http;
    private final Map<String, Object[]> tickets = new HashMap<>();
    private long clockOffset = 0;

    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    @SuppressWarnings("unchecked")
    private StubServer(int port, String seed) throws IOException {
        data = (Map<String, Object>) parse(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /** Starts the server on 127.0.0.1:port (0 for any free port) with the data of SEED. */
    public static StubServer start(int port) throws IOException {
        return start(port, SEED);
    }

    public static StubServer start(int port, String seed) throws IOException {
        StubServer server = new StubServer(port, seed);
        LoginApi.register(server);
        LogApi.register(server);
        AccountApi.register(server);
        UpgradeApi.register(server);
        TileApi.register(server);
        CffApi.register(server);
        DealerApi.register(server);
        SyncApi.register(server);
        AppStoreApi.register(server);
        PortalApi.register(server);
        TaskApi.register(server);
        HistoryApi.register(server);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : SEED);
        System.out.println("Stub server on http://127.0.0.1:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock on, so that tickets expire. */
    public void advanceClock(long ms) {
        clockOffset += ms;
    }

    /** Answers requests whose path starts with path; an error in handler answers 500. */
    public void handle(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, status("ServerError", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
    }

    /** A new ticket for user in the organization org, valid for the seed's ticketLifetimeSeconds. */
    public synchronized String issueTicket(Map<String, Object> user, Object org) {
        String ticket = UUID.randomUUID().toString();
        long lifetime = ((Number) data.get("ticketLifetimeSeconds")).longValue() * 1000;
        tickets.put(ticket, new Object[] { user, now() + lifetime, org });
        return ticket;
    }

    /**
     * The user whose unexpired ticket the request carries ("Authorization: Bearer:ticket"), with
     * the organization the ticket is for under "org"; else answers 400 InvalidTicket and gives null.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> user(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] entry = auth == null ? null : tickets.get(auth.replaceFirst("^Bearer:\\s*", ""));
        if (entry != null && (Long) entry[1] > now()) {
            Map<String, Object> user = new LinkedHashMap<>((Map<String, Object>) entry[0]);
            user.put("org", entry[2]);
            return user;
        }
        send(exchange, 400, status("InvalidTicket", "The ticket is expired or unknown."));
        return null;
    }

    /** Records that the items of store changed now: Entities/v1/LastModified reports the date. */
    @SuppressWarnings("unchecked")
    public synchronized void modified(String store) {
        ((Map<String, Object>) data.get("lastModified")).put(store, java.time.Instant.ofEpochMilli(now()).toString());
    }

    /** The server's status body: {Success: false, ErrorCode, Meaning}. */
    public static Map<String, Object> status(String errorCode, String meaning) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("Success", false);
        status.put("ErrorCode", errorCode);
        status.put("Meaning", meaning);
        return status;
    }

    /** The stored list under key in map (a new empty one if there is none). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        Object list = map.get(key);
        if (list == null) {
            map.put(key, list = new ArrayList<>());
        }
        return (List<Map<String, Object>>) list;
    }

    /** The item of list whose key equals value (compared as text), or null. */
    public static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> item : list) {
            if (String.valueOf(item.get(key)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The query's parameters, or those of a form body. */
    public static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Answers status with value written as JSON (no body for null). */
    public static void send(HttpExchange exchange, int status, Object value) throws IOException {
        byte[] bytes = value == null ? new byte[0] : json(value).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length != 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    // ---- JSON: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double ----

    public static Object parse(String text) {
        int[] at = { 0 };
        Object value = parseValue(text, at);
        skip(text, at);
        if (at[0] != text.length()) {
            throw new IllegalArgumentException("JSON ends at " + at[0]);
        }
        return value;
    }

    private static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }

    private static Object parseValue(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> array = new ArrayList<>();
            at[0]++;
            skip(s, at);
            while (s.charAt(at[0]) != (object ? '}' : ']')) {
                if (object) {
                    String key = (String) parseValue(s, at);
                    skip(s, at);
                    at[0]++; // ':'
                    map.put(key, parseValue(s, at));
                } else {
                    array.add(parseValue(s, at));
                }
                skip(s, at);
                if (s.charAt(at[0]) == ',') {
                    at[0]++;
                    skip(s, at);
                }
            }
            at[0]++;
            return object ? map : array;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (at[0]++; (c = s.charAt(at[0]++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16);
                    } else {
                        c = "bfnrt".indexOf(c) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(c)) : c;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        switch (word) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default: return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }
    }

    public static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            sb.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> e = it.next();
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue())).append(it.hasNext() ? "," : "");
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            sb.append('[');
            for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext(); ) {
                sb.append(json(it.next())).append(it.hasNext() ? "," : "");
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }
}
