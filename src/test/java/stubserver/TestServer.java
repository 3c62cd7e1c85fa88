package stubserver;

import android.content.Context;

import com.welvavex.agmantra.api.Session;

import java.io.IOException;

/**
 * Starts the stub server once for the tests and the start, and points the app's server setting
 * (the "other" server) at it.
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
        session.setFixedHostUrl("http://127.0.0.1:" + server.port() + "/");
        return server;
    }
}
