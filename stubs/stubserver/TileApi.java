package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Map tile endpoints of the stub server, for a signed-in app (the downloader's "Bearer:" ticket):
 * base-map tiles /tpaas/{road|hybrid|satellite}/z/x/y.png, field-boundary tiles
 * /boundary/google.png?x&y&z (in the colour of the organization the ticket is for) and imagery tiles
 * /{ndvi|cir|vigor|chlorophyll}/google.png?x&y&z&a=... Tiles are plain placeholder images, one
 * colour each; a tile is not rendered from map data.
 */
class TileApi {

    private static final String[] IMAGERY = { "ndvi", "cir", "vigor", "chlorophyll" };

    static void register(StubServer server) {
        server.handle("/tpaas/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            int style = path.length == 6 && path[5].endsWith(".png") ? java.util.Arrays.asList("road", "hybrid", "satellite").indexOf(path[2]) : -1;
            if (style < 0) {
                StubServer.send(exchange, 404, StubServer.status("NotFound", "No such tile."));
            } else if (server.user(exchange) != null) {
                sendTile(exchange, new Color[] { new Color(0xEEEEE0), new Color(0x7A8F5A), new Color(0x4E6B3A) }[style]);
            }
        });
        server.handle("/boundary/google.png", exchange -> {
            Map<String, Object> user = server.user(exchange);
            if (user != null && hasTile(exchange)) {
                sendTile(exchange, new Color(Color.HSBtoRGB((String.valueOf(CffApi.org(user)).hashCode() % 360) / 360f, 0.8f, 0.9f)));
            }
        });
        for (int i = 0; i < IMAGERY.length; i++) {
            final Color color = Color.getHSBColor(i / 4f, 0.7f, 0.8f);
            server.handle("/" + IMAGERY[i] + "/google.png", exchange -> {
                if (server.user(exchange) != null && hasTile(exchange)) {
                    sendTile(exchange, color);
                }
            });
        }
    }

    /** Whether the request names a tile (x, y and z); else answers 404. */
    private static boolean hasTile(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        if (params.containsKey("x") && params.containsKey("y") && params.containsKey("z")) {
            return true;
        }
        StubServer.send(exchange, 404, StubServer.status("NotFound", "No such tile."));
        return false;
    }

    static void sendTile(HttpExchange exchange, Color color) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.getResponseBody().close();
    }
}
