package stubserver;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welvavex.agmantra.api.Session;

import java.io.IOException;

/**
 * Starts the stub server once for the tests and the start, and points the app's server setting
 * (the "other" server) and the CDN setting at it.
 */
public final class TestServer {
    private static StubServer server;

    public static synchronized StubServer use(Context context) throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        Session session = Session.getInstance(context);
        session.setOtherServerUrl("http://127.0.0.1:" + server.port() + "/");
        session.setServerType(Session.SERVER_OTHER);
        // DealerManager.PREF_CDN_URL: the fixed hosts (CDN, dealer, update and upgrade data) are this server too
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cdn_url", "http://127.0.0.1:" + server.port()).commit();
        return server;
    }
}
