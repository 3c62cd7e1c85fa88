package org.osmdroid.d.b;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.login.RefreshResult;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class c_2 extends n {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = c_2.class.getSimpleName();
    private String accessToken = null;
    private Context context = null;
    // ===========================================================
    // Fields
    // ===========================================================

    private org.osmdroid.d.c.g tileSource;
    private final j writer;
    private final k connectionGate;
    public final static boolean DEBUG = false;

    // ===========================================================
    // Constructors
    // ===========================================================

    public c_2(final org.osmdroid.d.c.e pTileSourceStrategy, final j pWriter, final k connectionGate, String accessToken, Context context) {
        // The cast means a strategy that is not a g throws ClassCastException here, while the
        // setter stores null instead.
        super(pTileSourceStrategy, pWriter, connectionGate, org.osmdroid.d.a.a_2.c(), 40);
        this.writer = pWriter;
        this.connectionGate = connectionGate;
        this.tileSource = (org.osmdroid.d.c.g) pTileSourceStrategy;
        this.accessToken = accessToken;
        this.context = context;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public org.osmdroid.d.c.e a() {
        return tileSource;
    }

    /**
     * A strategy that is not a g clears tileSource, after which every load returns null without a
     * request.
     */
    @Override
    public void a(final org.osmdroid.d.c.e pTileSourceStrategy) {
        if (pTileSourceStrategy instanceof org.osmdroid.d.c.g) {
            tileSource = (org.osmdroid.d.c.g) pTileSourceStrategy;
        } else {
            tileSource = null;
        }
    }

    /**
     * Each call builds a new loader instance.
     */
    @Override
    protected Runnable b() {
        return new a_2();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public class a_2 extends r.b_2 {

        @Override
        public Drawable a(final org.osmdroid.d.k pTile) throws r.a_2 {
            if (tileSource == null)
                return null;

            final org.osmdroid.d.f tile = pTile.a();
            OutputStream outputStream = null;
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                // A null gate means no check. A closed gate skips the request and returns null.
                if (connectionGate != null && !connectionGate.a())
                    return null;
                final String url = tileSource.a(tile);
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                URL serverUrl = new URL(url);
                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setConnectTimeout(30000);  // Set a connection timeout (e.g., 30 seconds)
                connection.setReadTimeout(30000);  // Set a read timeout (e.g., 30 seconds)
                // accessToken is read at request time, so a token adopted below is used by the
                // retry.
                connection.addRequestProperty("Authorization", "Bearer:" + accessToken);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    // The whole body is held in memory so the same bytes can go to the writer and
                    // then be decoded.
                    outputStream = new BufferedOutputStream(dataStream, 8192);
                    org.osmdroid.d.d.e.a(inputStream, outputStream);
                    // Flushing pushes bytes still held in the 8192-byte buffer into dataStream.
                    // Without it the tile data can be cut short.
                    outputStream.flush();
                    byte[] data = dataStream.toByteArray();
                    final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    if (writer != null) {
                        writer.a(tileSource, tile, byteStream);
                        // Rewinds to the start after the writer has read the stream, so decoding
                        // sees the full data.
                        byteStream.reset();
                    }
                    return tileSource.a(byteStream);
                } else {
                    DbLog.error(TAG, "Problem downloading MapTile: " + tile + " HTTP response: " + connection.getResponseCode());
                    // check if access token is valid or not and refresh if needed.
                    Session session = Session.getInstance(context);
                    // This locks the loader instance, and nested retries re-enter the same
                    // monitor. Retries run recursively on this thread, and the outer finally
                    // closes this connection only after they return.
                    synchronized (this) {
                        String token = session.getTicket();
                        // If the session holds a different token, it is adopted and the request
                        // retried. A null stored token never takes this path.
                        if (accessToken != null && !accessToken.equals(token)) {
                            accessToken = token;
                            return a(pTile);
                        }
                        // Otherwise the session is asked to refresh, and the request is retried
                        // only if it reports a refresh.
                        RefreshResult rs = session.refreshSession(false);
                        if (rs != null && rs.success) {
                            return a(pTile);
                        }
                        return null;
                    }
                }
            } catch (UnknownHostException e) {
                // Unknown host and low memory are rethrown wrapped. The other failures below are
                // only logged and end in null.
                DbLog.error(TAG, "UnknownHostException downloading MapTile: " + tile + " : " + e);
                throw new r.a_2(e);
            } catch (final org.osmdroid.d.c.a_2.a_3 e) {
                DbLog.error(TAG, "LowMemoryException downloading MapTile: " + tile + " : " + e);
                throw new r.a_2(e);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException has to be caught before IOException, its superclass.
                DbLog.error(TAG, "Tile not found: " + tile + " : " + e);
            } catch (final IOException e) {
                DbLog.error(TAG, "IOException downloading MapTile: " + tile + " : " + e);
            } catch (final Throwable t) {
                DbLog.error(TAG, "Error downloading MapTile: " + tile + "error:" + t.getMessage());
            } finally {
                org.osmdroid.d.d.e.a(inputStream);
                org.osmdroid.d.d.e.a(outputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void a(final org.osmdroid.d.k aTile, final Drawable aDrawable) {
            c_2.this.a(aTile.a());
            aTile.b().a(aTile, null);
            // instanceof is false for null, so a null drawable skips this step.
            if (aDrawable instanceof org.osmdroid.d.l)
                org.osmdroid.d.a_2.a().a((org.osmdroid.d.l) aDrawable);
        }
    }
}
