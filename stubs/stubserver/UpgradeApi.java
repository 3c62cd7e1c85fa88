package stubserver;

/**
 * The app's fixed-host documents, served by the stub server under their paths: the upgrade data
 * (phase-out and cut-off dates, store URL, messages by language; no dates unless a test stores
 * them in data "appUpgrade") and the version document of the daily update check.
 */
class UpgradeApi {

    static void register(StubServer server) {
        server.handle("/v1/mobile/upgrade/appUpgrade.json", exchange ->
                StubServer.send(exchange, 200, server.data.get("appUpgrade")));
        server.handle("/v1/mobile/versions/", exchange ->
                StubServer.send(exchange, 200, server.data.get("versionInfo")));
    }
}
