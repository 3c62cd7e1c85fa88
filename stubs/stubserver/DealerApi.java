package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dealer data of the stub server, on the CDN's paths: the version JSON (agresellers.json, one entry
 * per stored reseller, its "fullpath" on this server) and each reseller's dealer list file.
 */
class DealerApi {

    private static final String PATH = "/v1/mobile/dealers/data/";

    @SuppressWarnings("unchecked")
    static void register(StubServer server) {
        server.handle(PATH, exchange -> {
            Map<String, Object> dealers = (Map<String, Object>) server.data.get("dealers");
            String file = exchange.getRequestURI().getPath().substring(PATH.length());
            if (file.equals("agresellers.json")) {
                List<Object> resellers = new ArrayList<>();
                for (Map<String, Object> stored : StubServer.list(dealers, "resellers")) {
                    Map<String, Object> reseller = new LinkedHashMap<>(stored);
                    reseller.put("version", String.valueOf(stored.get("version")));
                    reseller.put("fullpath", "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + stored.get("fileName"));
                    resellers.add(reseller);
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("resellers", resellers);
                StubServer.send(exchange, 200, body);
            } else {
                Object list = ((Map<String, Object>) dealers.get("files")).get(file);
                StubServer.send(exchange, list == null ? 404 : 200, list);
            }
        });
    }
}
