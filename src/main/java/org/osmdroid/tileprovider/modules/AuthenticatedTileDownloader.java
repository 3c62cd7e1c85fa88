/*
 * Downloads map tiles over HTTP with a bearer token, stores the bytes through the filesystem
 * writer and decodes them into a drawable. The outer downloader holds the state that its loaders
 * share: tile source, writer, network gate and the current access token. Each loader fetches one
 * tile. A non-200 response makes it consult the shared Session under the downloader's monitor. It
 * may then adopt a newer ticket or refresh the session once, and retry recursively on the same
 * thread. Completion is reported without a drawable, and a reusable bitmap is returned to the
 * pool.
 */
package org.osmdroid.tileprovider.modules;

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

public class AuthenticatedTileDownloader extends MapTileDownloader {

    // ===========================================================
    // Constants
    // ===========================================================
    private static final String TAG = AuthenticatedTileDownloader.class.getSimpleName();
    /**
     * Shared by every loader of this downloader and sent with each request. It is replaced when
     * the session's ticket differs, so later requests on any loader carry the new value.
     */
    private String accessToken = null;
    /**
     * Used only to obtain the Session after a failed response.
     */
    private Context context = null;
    // ===========================================================
    // Fields
    // ===========================================================

    private org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase tileSource;
    /**
     * May be null, in which case tiles are decoded but never saved.
     */
    private final IFilesystemCache writer;
    /**
     * Null means no availability check, so requests always go out.
     */
    private final INetworkAvailablityCheck connectionGate;
    public final static boolean DEBUG = false;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AuthenticatedTileDownloader(final org.osmdroid.tileprovider.tilesource.ITileSource pTileSourceStrategy, final IFilesystemCache pWriter, final INetworkAvailablityCheck connectionGate, String accessToken, Context context) {
        // The cast means a strategy that is not an OnlineTileSourceBase throws ClassCastException here, while the
        // setter stores null instead.
        super(pTileSourceStrategy, pWriter, connectionGate, org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.getNumberOfTileDownloadThreads(), 40);
        this.writer = pWriter;
        this.connectionGate = connectionGate;
        this.tileSource = (org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) pTileSourceStrategy;
        this.accessToken = accessToken;
        this.context = context;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    public org.osmdroid.tileprovider.tilesource.ITileSource getTileSource() {
        // Returns null after a source that is not an OnlineTileSourceBase was set.
        return tileSource;
    }

    /**
     * A strategy that is not an OnlineTileSourceBase clears tileSource, after which every load returns null without a
     * request.
     */
    @Override
    public void setTileSource(final org.osmdroid.tileprovider.tilesource.ITileSource pTileSourceStrategy) {
        super.setTileSource(pTileSourceStrategy); // the base reports the source's zoom levels to the map
        if (pTileSourceStrategy instanceof org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) {
            tileSource = (org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) pTileSourceStrategy;
        } else {
            tileSource = null;
        }
    }

    /**
     * Each call creates a new loader with its own refreshing flag, while accessToken stays shared
     * through the outer instance.
     */
    @Override
    protected Runnable getTileLoader() {
        return new AuthenticatedTileLoader();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public class AuthenticatedTileLoader extends TileLoader {

        /**
         * True only while the retry after a successful refresh runs, so a second failure inside
         * that retry does not refresh again and ends with null.
         */
        private boolean refreshing = false;

        @Override
        public Drawable loadTile(final org.osmdroid.tileprovider.MapTileRequestState pTile) throws CantContinueException {
            // A cleared source returns before the network gate is checked or any connection is
            // opened.
            if (tileSource == null)
                return null;

            final org.osmdroid.tileprovider.MapTile tile = pTile.getMapTile();
            OutputStream outputStream = null;
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            try {
                if (connectionGate != null && !connectionGate.getNetworkAvailable())
                    return null;
                final String url = tileSource.getTileURLString(tile);
                if (TextUtils.isEmpty(url)) {
                    return null;
                }
                URL serverUrl = new URL(url);
                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setConnectTimeout(30000);  // Set a connection timeout (e.g., 30 seconds)
                connection.setReadTimeout(30000);  // Set a read timeout (e.g., 30 seconds)
                // The token is read when the request is built, so a retry after accessToken was
                // replaced sends the new value.
                connection.addRequestProperty("Authorization", "Bearer:" + accessToken);
                connection.setDoInput(true);
                connection.connect();
                // Only 200 counts as success; every other status, including other 2xx codes, goes
                // to the token handling below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                    // The buffer must be flushed before toByteArray, or up to 8192 trailing bytes
                    // would still sit in it.
                    outputStream = new BufferedOutputStream(dataStream, 8192);
                    org.osmdroid.tileprovider.util.StreamUtils.copy(inputStream, outputStream);
                    outputStream.flush();
                    // The whole tile is held in memory so the same bytes can be saved and then
                    // decoded.
                    byte[] data = dataStream.toByteArray();
                    final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    if (writer != null) {
                        writer.saveFile(tileSource, tile, byteStream);
                        // The writer has consumed the stream; reset rewinds it to position 0 so
                        // getDrawable reads the full tile and not an empty stream.
                        byteStream.reset();
                    }
                    return tileSource.getDrawable(byteStream);
                } else {
                    DbLog.error(TAG, "Problem downloading MapTile: " + tile + " HTTP response: " + connection.getResponseCode());
                    // check if access token is valid or not and refresh if needed.
                    Session session = Session.getInstance(context);
                    // This locks the provider shared by all loaders, and nested retries re-enter
                    // the same monitor. Retries run recursively on this thread, and the outer finally
                    // closes this connection only after they return.
                    synchronized (AuthenticatedTileDownloader.this) {
                        String token = session.getTicket();
                        // If the session holds a different token, it is adopted and the request
                        // retried, also when this loader had none.
                        if (token != null && !token.equals(accessToken)) {
                            accessToken = token;
                            return loadTile(pTile);
                        }
                        // Worked case: a 401 arrives, the ticket equals accessToken and the
                        // refresh succeeds. The retry runs with refreshing true, and if the
                        // session now holds a new ticket, that ticket is adopted and the request
                        // retried once more. A further failure finds equal tokens with refreshing
                        // true and returns null.
                        if (!refreshing) {
                            RefreshResult rs = session.refreshSession(false);
                            if (rs != null && rs.success) {
                                refreshing = true;
                                try {
                                    return loadTile(pTile);
                                } finally {
                                    refreshing = false;
                                }
                            }
                        }
                        // Reached when the ticket is unchanged and either a refresh is already
                        // running on this loader or the refresh failed or returned null.
                        return null;
                    }
                }
            } catch (UnknownHostException e) {
                DbLog.error(TAG, "UnknownHostException downloading MapTile: " + tile + " : " + e);
                // These two cases propagate to the base loader as CantContinueException instead of
                // yielding null.
                throw new CantContinueException(e);
            } catch (final org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException e) {
                DbLog.error(TAG, "LowMemoryException downloading MapTile: " + tile + " : " + e);
                throw new CantContinueException(e);
            } catch (final FileNotFoundException e) {
                DbLog.error(TAG, "Tile not found: " + tile + " : " + e);
            } catch (final IOException e) {
                DbLog.error(TAG, "IOException downloading MapTile: " + tile + " : " + e);
            } catch (final Throwable t) {
                DbLog.error(TAG, "Error downloading MapTile: " + tile + "error:" + t.getMessage());
            } finally {
                // Runs at every recursion level as it returns, so each retry closes its own
                // streams and connection.
                org.osmdroid.tileprovider.util.StreamUtils.closeStream(inputStream);
                org.osmdroid.tileprovider.util.StreamUtils.closeStream(outputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void tileLoaded(final org.osmdroid.tileprovider.MapTileRequestState aTile, final Drawable aDrawable) {
            AuthenticatedTileDownloader.this.removeTileFromQueues(aTile.getMapTile());
            // As in osmdroid's MapTileDownloader, no drawable is handed on: the filesystem provider
            // ahead of this one (AuthenticatedTileProvider) reads the tile the writer saved.
            aTile.getCallback().mapTileRequestCompleted(aTile, null);
            // The drawable is not handed on, so a reusable one goes back to the shared BitmapPool
            // for its bitmap to be reused.
            if (aDrawable instanceof org.osmdroid.tileprovider.ReusableBitmapDrawable)
                org.osmdroid.tileprovider.BitmapPool.getInstance().returnDrawableToPool((org.osmdroid.tileprovider.ReusableBitmapDrawable) aDrawable);
        }
    }
}
