package stubserver;

import java.util.Map;

/**
 * Application log endpoint of the stub server: keeps each report a signed-in app posts.
 */
class LogApi {

    static void register(StubServer server) {
        server.handle("/DataCollection/v1/ApplicationLogReport", exchange -> {
            if (server.user(exchange) != null) {
                StubServer.list(server.data, "logReports").add((Map<String, Object>) StubServer.parse(StubServer.body(exchange)));
                StubServer.send(exchange, 204, null);
            }
        });
    }
}
