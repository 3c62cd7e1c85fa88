package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the map's history and imagery panels. The history panel's task download is the
 * field features query that SyncApi answers from the stored features (TaskApi keeps the uploaded
 * ones). Here: the imagery order items of the organization of the request's ticket (GET
 * PurePixel/v1/OrderItems, the store orderItems, seeded), and for one of its order items
 * (a=id:{orderItemID},...) the layer thumbnails and legends
 * /{ndvi|cir|vigor|chlorophyll}/{thumbnail|legend}.png, plain placeholder images in the layer's
 * colour.
 */
class HistoryApi {

    private static final String[] LAYERS = { "ndvi", "cir", "vigor", "chlorophyll" };

    static void register(StubServer server) {
        server.handle("/PurePixel/v1/OrderItems", exchange -> {
            List<Map<String, Object>> items = orderItems(server, exchange);
            if (items != null) {
                StubServer.send(exchange, 200, items);
            }
        });
        for (int i = 0; i < LAYERS.length; i++) {
            final Color color = Color.getHSBColor(i / 4f, 0.7f, 0.8f);
            for (String image : new String[] { "/thumbnail.png", "/legend.png" }) {
                server.handle("/" + LAYERS[i] + image, exchange -> {
                    List<Map<String, Object>> items = orderItems(server, exchange);
                    String a = StubServer.params(exchange.getRequestURI().getRawQuery()).getOrDefault("a", "");
                    String id = a.replaceFirst("^id:([^,]*).*", "$1");
                    if (items != null && StubServer.find(items, "orderItemID", id) == null) {
                        StubServer.send(exchange, 404, StubServer.status("NotFound", "No order item " + id));
                    } else if (items != null) {
                        TileApi.sendTile(exchange, color);
                    }
                });
            }
        }
    }

    /** The order items of the organization of the request's ticket, or null (answered 400). */
    private static List<Map<String, Object>> orderItems(StubServer server, HttpExchange exchange) throws IOException {
        Map<String, Object> user = server.user(exchange);
        if (user == null) {
            return null;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : StubServer.list(server.data, "orderItems")) {
            if (String.valueOf(CffApi.org(user)).equals(String.valueOf(item.get("org")))) {
                items.add(CffApi.view(item));
            }
        }
        return items;
    }
}
