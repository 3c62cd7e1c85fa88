package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Client, farm, field and crop endpoints of the stub server (FarmResources). It creates clients,
 * farms, fields and crop seasons from what the app posts, each with the next free id; lists the
 * seed's crops, the organization's crop seasons and its crops (org crops, with the crop's colour);
 * and keeps the org crop ids the app puts; gives field thumbnails. Each item belongs to the
 * organization that the request's ticket is for.
 */
class CffApi {

    static void register(StubServer server) {
        server.handle("/FarmResources/v1/Clients", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                SyncApi.list(server, exchange, "clients", "clientList");
            } else {
                create(server, exchange, "clients");
            }
        });
        server.handle("/FarmResources/v1/Farms", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                SyncApi.list(server, exchange, "farms", "farmList");
            } else {
                create(server, exchange, "farms", "clientID");
            }
        });
        server.handle("/FarmResources/v1/Fields", exchange -> create(server, exchange, "fields", "clientID", "farmID"));
        server.handle("/field/thumbnail.png", exchange -> thumbnail(server, exchange));
        server.handle("/FarmResources/v1/CropSeasons", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                create(server, exchange, "cropSeasons");
            } else {
                list(server, exchange, "cropSeasons");
            }
        });
        server.handle("/FarmResources/v1/Crops", exchange -> {
            if (server.user(exchange) != null) {
                StubServer.send(exchange, 200, StubServer.list(server.data, "crops"));
            }
        });
        server.handle("/FarmResources/v1/orgcrops", exchange -> {
            Map<String, Object> user = server.user(exchange);
            if (user == null) {
                return;
            }
            Object org = org(user);
            List<Map<String, Object>> orgCrops = StubServer.list(server.data, "orgCrops");
            if ("PUT".equals(exchange.getRequestMethod())) {
                for (Object cropId : (List<?>) StubServer.parse(StubServer.body(exchange))) {
                    if (find(orgCrops, org, "cropID", cropId) == null) {
                        Map<String, Object> orgCrop = new LinkedHashMap<>();
                        orgCrop.put("org", org);
                        orgCrop.put("cropID", cropId);
                        orgCrops.add(orgCrop);
                    }
                }
                server.modified("orgCrops");
                StubServer.send(exchange, 204, null);
            } else {
                List<Object> answer = new ArrayList<>();
                for (Map<String, Object> crop : StubServer.list(server.data, "crops")) {
                    if (find(orgCrops, org, "cropID", crop.get("iD")) != null) {
                        answer.add(crop);
                    }
                }
                StubServer.send(exchange, 200, answer);
            }
        });
    }

    /**
     * A field's thumbnail (field/thumbnail.png?a=id:{field},fc:{fill ARGB},oc:{outline ARGB}&s={size}):
     * a plain placeholder square of the field's fill colour, as a tile; no field is drawn.
     */
    private static void thumbnail(StubServer server, HttpExchange exchange) throws IOException {
        if (server.user(exchange) == null) {
            return;
        }
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        Map<String, String> args = new LinkedHashMap<>();
        for (String arg : String.valueOf(params.get("a")).split(",")) {
            args.put(arg.split(":")[0], arg.substring(arg.indexOf(':') + 1));
        }
        Map<String, Object> field = StubServer.find(StubServer.list(server.data, "fields"), "iD", args.get("id"));
        if (field == null || args.get("fc") == null) {
            StubServer.send(exchange, 404, StubServer.status("NotFound", "No such field."));
            return;
        }
        int size = Integer.parseInt(params.getOrDefault("s", "48"));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((int) Long.parseLong(args.get("fc"), 16), true));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    /** The organization whose data the user works on: the one his ticket is for (StubServer.user). */
    static Object org(Map<String, Object> user) {
        return user.get("org");
    }

    /** The item of list in org whose key equals value (compared as text), or null. */
    private static Map<String, Object> find(List<Map<String, Object>> list, Object org, String key, Object value) {
        for (Map<String, Object> item : list) {
            if (String.valueOf(org).equals(String.valueOf(item.get("org"))) && String.valueOf(value).equals(String.valueOf(item.get(key)))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Stores the posted item under the next id of the store (answering 201 with it), with 0 for
     * each of the parents it leaves out, and as a client, farm or field not retired.
     */
    @SuppressWarnings("unchecked")
    private static void create(StubServer server, HttpExchange exchange, String store, String... parents) throws IOException {
        Map<String, Object> user = server.user(exchange);
        if (user == null) {
            return;
        }
        List<Map<String, Object>> items = StubServer.list(server.data, store);
        long id = 1;
        for (Map<String, Object> item : items) {
            id = Math.max(id, ((Number) item.get("iD")).longValue() + 1);
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("iD", id);
        for (String parent : parents) {
            item.put(parent, 0L);
        }
        item.putAll((Map<String, Object>) StubServer.parse(StubServer.body(exchange)));
        if (!"cropSeasons".equals(store)) {
            item.put("isRetired", false);
        }
        if ("fields".equals(store)) {
            item.putIfAbsent("area", -1L);
            item.put("boundaryUTC", "");
            item.put("boundary", "");
        }
        item.put("org", org(user));
        items.add(item);
        server.modified(store);
        StubServer.send(exchange, 201, view(item));
    }

    /** Answers the organization's items of the store. */
    private static void list(StubServer server, HttpExchange exchange, String store) throws IOException {
        Map<String, Object> user = server.user(exchange);
        if (user == null) {
            return;
        }
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> item : StubServer.list(server.data, store)) {
            if (String.valueOf(org(user)).equals(String.valueOf(item.get("org")))) {
                answer.add(view(item));
            }
        }
        StubServer.send(exchange, 200, answer);
    }

    /** The item as the app sees it: without the organization it belongs to. */
    static Map<String, Object> view(Map<String, Object> item) {
        Map<String, Object> view = new LinkedHashMap<>(item);
        view.remove("org");
        return view;
    }
}
