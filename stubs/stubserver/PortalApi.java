package stubserver;

/**
 * The web portal's list of safe domains (/api/safedomains, a JSON array of domain names) that the
 * app's web pages may open, from the stored "safeDomains".
 */
class PortalApi {

    static void register(StubServer server) {
        server.handle("/api/safedomains", exchange -> StubServer.send(exchange, 200, server.data.get("safeDomains")));
    }
}
