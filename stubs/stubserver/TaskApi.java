package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Task upload endpoints of the stub server. A task's observations (PUT FarmResources/v1/FieldFeatures,
 * routed here from SyncApi, which answers the feature queries on that path) become the
 * organization's field features, once the device that sent them (DeviceSerialNumber) is registered
 * with the organization (POST FarmResources/v1/Devices), else 400 DeviceNotFound; the answer names
 * the photos to send, of which the features name none. A feature's photo (POST
 * FieldFeatures/{id}/FeatureImage) is kept under the feature's id. A boundary task's field (PUT
 * FarmResources/v2/Fields/{id}) keeps the boundary sent (204).
 */
class TaskApi {

    static void register(StubServer server) {
        server.handle("/FarmResources/v1/Devices", exchange -> {
            Map<String, Object> user = server.user(exchange);
            if (user != null) {
                Object serial = ((Map<?, ?>) StubServer.parse(StubServer.body(exchange))).get("DeviceSerialNumber");
                if (device(server, user, serial) == null) {
                    Map<String, Object> device = new LinkedHashMap<>();
                    device.put("org", CffApi.org(user));
                    device.put("serialNumber", serial);
                    StubServer.list(server.data, "devices").add(device);
                }
                StubServer.send(exchange, 200, null);
            }
        });
        server.handle("/FarmResources/v1/FieldFeatures/", exchange -> {
            Map<String, Object> user = server.user(exchange);
            if (user != null) {
                String id = exchange.getRequestURI().getPath().split("/")[4];
                Map<String, Object> feature = feature(server, user, id);
                if (feature == null) {
                    StubServer.send(exchange, 404, StubServer.status("NotFound", "No feature " + id));
                    return;
                }
                feature.put("image", read(exchange.getRequestBody()));
                feature.put("hasImageData", true);
                StubServer.send(exchange, 200, null);
            }
        });
        server.handle("/FarmResources/v2/Fields/", exchange -> {
            Map<String, Object> user = server.user(exchange);
            if (user != null) {
                String id = exchange.getRequestURI().getPath().split("/")[4];
                Map<String, Object> field = null;
                for (Map<String, Object> item : StubServer.list(server.data, "fields")) {
                    if (String.valueOf(CffApi.org(user)).equals(String.valueOf(item.get("org"))) && id.equals(String.valueOf(item.get("iD")))) {
                        field = item;
                    }
                }
                if (!"PUT".equals(exchange.getRequestMethod()) || field == null) {
                    StubServer.send(exchange, 404, StubServer.status("NotFound", "No field " + id));
                    return;
                }
                Map<?, ?> sent = (Map<?, ?>) StubServer.parse(StubServer.body(exchange));
                field.put("boundary", sent.get("boundary"));
                field.put("boundaryUTC", sent.get("boundaryUTC"));
                server.modified("fields");
                server.modified("fieldBoundaries");
                StubServer.send(exchange, 204, null);
            }
        });
    }

    /** Keeps the features of a task as the organization's field features. */
    @SuppressWarnings("unchecked")
    static void upload(StubServer server, HttpExchange exchange) throws IOException {
        Map<String, Object> user = server.user(exchange);
        if (user == null) {
            return;
        }
        List<Object> features = (List<Object>) StubServer.parse(StubServer.body(exchange));
        for (Object feature : features) {
            Object serial = ((Map<String, Object>) feature).get("DeviceSerialNumber");
            if (device(server, user, serial) == null) {
                StubServer.send(exchange, 400, StubServer.status("DeviceNotFound", "Device " + serial + " is not registered."));
                return;
            }
        }
        List<Map<String, Object>> stored = StubServer.list(server.data, "fieldFeatures");
        for (Object feature : features) {
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) feature);
            item.put("iD", String.valueOf(stored.size() + 1));
            item.put("orgID", CffApi.org(user));
            item.put("hasImageData", false);
            item.put("org", CffApi.org(user));
            stored.add(item);
        }
        server.modified("fieldFeatures");
        StubServer.send(exchange, 200, new LinkedHashMap<String, Object>());
    }

    private static Map<String, Object> device(StubServer server, Map<String, Object> user, Object serial) {
        for (Map<String, Object> device : StubServer.list(server.data, "devices")) {
            if (String.valueOf(CffApi.org(user)).equals(String.valueOf(device.get("org"))) && String.valueOf(serial).equals(String.valueOf(device.get("serialNumber")))) {
                return device;
            }
        }
        return null;
    }

    private static Map<String, Object> feature(StubServer server, Map<String, Object> user, String id) {
        for (Map<String, Object> feature : StubServer.list(server.data, "fieldFeatures")) {
            if (String.valueOf(CffApi.org(user)).equals(String.valueOf(feature.get("org"))) && id.equals(String.valueOf(feature.get("iD")))) {
                return feature;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
