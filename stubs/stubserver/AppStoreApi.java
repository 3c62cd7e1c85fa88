package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The more-apps list of the stub server, on the CDN's path: androidapps.json
 * ({apps: [{name, package, icon, description, appurl, storeurl, tmxstoreurl}], version, nextcheckurl})
 * from the stored "moreApps", and each app's icon (a relative path under the same folder) as a plain
 * placeholder image, one colour per icon.
 */
class AppStoreApi {

    private static final String PATH = "/v1/mobile/cfapps/v1/";

    @SuppressWarnings("unchecked")
    static void register(StubServer server) {
        server.handle(PATH, exchange -> {
            Map<String, Object> moreApps = (Map<String, Object>) server.data.get("moreApps");
            String file = exchange.getRequestURI().getPath().substring(PATH.length());
            if (file.equals("androidapps.json")) {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("apps", StubServer.list(moreApps, "apps"));
                body.put("version", String.valueOf(moreApps.get("version")));
                body.put("nextcheckurl", "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + file);
                StubServer.send(exchange, 200, body);
            } else if (StubServer.find(StubServer.list(moreApps, "apps"), "icon", file) != null) {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.getHSBColor((file.hashCode() & 0xFF) / 255f, 0.6f, 0.8f));
                graphics.fillRect(0, 0, 48, 48);
                graphics.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            } else {
                StubServer.send(exchange, 404, StubServer.status("NotFound", "No such file."));
            }
        });
    }
}
