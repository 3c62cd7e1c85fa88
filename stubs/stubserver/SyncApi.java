package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Background sync endpoints of the stub server, answering from the stored data that CffApi keeps:
 * the last-modified date of each kind of data (set by StubServer.modified), the organization's
 * clients and farms, its fields page by page, their boundaries page by page (by bookmark), and the
 * field features (tasks' flags, lines and areas) that a query selects.
 */
class SyncApi {

    private static final int BOUNDARY_PAGE = 50;

    static void register(StubServer server) {
        server.handle("/Entities/v1/LastModified", exchange -> {
            if (server.user(exchange) != null) {
                StubServer.send(exchange, 200, server.data.get("lastModified"));
            }
        });
        server.handle("/FarmResources/v2/Fields", exchange -> {
            Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
            List<Map<String, Object>> fields = items(server, exchange, "fields");
            if (fields != null) {
                int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
                int take = Integer.parseInt(params.getOrDefault("take", "500"));
                StubServer.send(exchange, 200, fields.subList(Math.min(skip, fields.size()), Math.min(skip + take, fields.size())));
            }
        });
        server.handle("/FarmResources/v2/FieldBoundaries", exchange -> {
            Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
            List<Map<String, Object>> fields = items(server, exchange, "fields");
            if (fields == null) {
                return;
            }
            List<Object> boundaries = new ArrayList<>();
            for (Map<String, Object> field : fields) {
                if (field.get("boundary") instanceof Map) {
                    Map<String, Object> boundary = new LinkedHashMap<>();
                    boundary.put("fieldID", field.get("iD"));
                    boundary.put("boundaryUTC", field.get("boundaryUTC"));
                    boundary.put("boundary", field.get("boundary"));
                    boundaries.add(boundary);
                }
            }
            int from = Math.min(Integer.parseInt(params.getOrDefault("bookmark", "0")), boundaries.size());
            int to = Math.min(from + BOUNDARY_PAGE, boundaries.size());
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("fieldBoundaries", boundaries.subList(from, to));
            page.put("bookmark", to < boundaries.size() ? String.valueOf(to) : null);
            StubServer.send(exchange, 200, page);
        });
        server.handle("/FarmResources/v1/FieldFeatures", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                features(server, exchange);
            } else {
                TaskApi.upload(server, exchange);
            }
        });
    }

    /** Answers the organization's items of the store as {listKey: [...]}. */
    static void list(StubServer server, HttpExchange exchange, String store, String listKey) throws IOException {
        List<Map<String, Object>> items = items(server, exchange, store);
        if (items != null) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put(listKey, items);
            StubServer.send(exchange, 200, answer);
        }
    }

    /** The items of the organization of the request's ticket of the store as the app sees them, or null (answered 400). */
    private static List<Map<String, Object>> items(StubServer server, HttpExchange exchange, String store) throws IOException {
        Map<String, Object> user = server.user(exchange);
        if (user == null) {
            return null;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : StubServer.list(server.data, store)) {
            if (String.valueOf(CffApi.org(user)).equals(String.valueOf(item.get("org")))) {
                items.add(CffApi.view(item));
            }
        }
        return items;
    }

    /**
     * Answers {featuresList} with the organization's features collected between the query's
     * startUTC and endUTC, on its fields and crop seasons, of its geometry and template types
     * (each only when given), skipping skip and taking take.
     */
    @SuppressWarnings("unchecked")
    private static void features(StubServer server, HttpExchange exchange) throws IOException {
        Map<String, Object> query = (Map<String, Object>) StubServer.parse(StubServer.body(exchange));
        List<Map<String, Object>> features = items(server, exchange, "fieldFeatures");
        if (features == null) {
            return;
        }
        Instant start = Instant.parse((String) query.get("startUTC"));
        Instant end = Instant.parse((String) query.get("endUTC"));
        List<Object> selected = new ArrayList<>();
        for (Map<String, Object> feature : features) {
            Instant collected = Instant.parse((String) feature.get("collectedUTC"));
            if (!collected.isBefore(start) && !collected.isAfter(end) && in(query, "fieldIDs", feature.get("fieldID"))
                    && in(query, "cropSeasonIDs", feature.get("cropSeasonID")) && in(query, "templateTypes", feature.get("templateType"))
                    && in(query, "geometryTypes", ((Map<String, Object>) feature.get("geometry")).get("type"))) {
                selected.add(feature);
            }
        }
        int skip = Math.min(((Number) query.get("skip")).intValue(), selected.size());
        int take = ((Number) query.get("take")).intValue();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("featuresList", selected.subList(skip, Math.min(skip + take, selected.size())));
        StubServer.send(exchange, 200, answer);
    }

    /** True when the query has no list under key, or its list holds value (compared as text). */
    private static boolean in(Map<String, Object> query, String key, Object value) {
        List<?> list = (List<?>) query.get(key);
        if (list == null) {
            return true;
        }
        for (Object item : list) {
            if (String.valueOf(item).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }
}
