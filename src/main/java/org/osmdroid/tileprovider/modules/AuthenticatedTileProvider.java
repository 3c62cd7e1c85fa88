package org.osmdroid.tileprovider.modules;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile provider of the app's own tile sources: a tile is read from the disk cache, else
 * downloaded by AuthenticatedTileDownloader with the given access token and written to that cache.
 */
public class AuthenticatedTileProvider extends MapTileProviderArray {

    public AuthenticatedTileProvider(ITileSource tileSource, IRegisterReceiver receiver, Context context, String accessToken) {
        super(tileSource, receiver);
        setUpProviders(tileSource, receiver, context, accessToken);
    }

    /** Sets up the cache and download stages again (after detach), for tileSource and accessToken. */
    public void setUpProviders(ITileSource tileSource, IRegisterReceiver receiver, Context context, String accessToken) {
        mTileProviderList.clear();
        mTileProviderList.add(new MapTileFilesystemProvider(receiver, tileSource));
        mTileProviderList.add(new AuthenticatedTileDownloader(tileSource, new TileWriter(), new NetworkAvailabliltyCheck(context), accessToken, context));
        setTileSource(tileSource);
    }
}
