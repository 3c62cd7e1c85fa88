/*
 * Builds request URLs for boundary overlay tiles and the cache key under which they are stored. A
 * URL combines protocol, host, the fixed boundary path, the tile's x, y and zoom, a label flag and
 * the global tile size. The key joins cacheId, the source name and a style name, and style 1 is
 * the only style with a name. Style changes only trigger logging.
 */
package org.osmdroid.tileprovider.modules;

import android.content.Context;
import android.util.Log;

/**
 * Tile source for the boundary overlay tiles.
 */
public class BoundaryTileSource extends org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase implements org.osmdroid.tileprovider.tilesource.IStyledTileSource<Integer> {

    public static final String SOURCE_NAME = "boundary";
    public static final int DEFAULT_STYLE = 1;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 20;
    private static final int TILE_SIZE = 256;
    private static final String FILE_EXTENSION = ".png";

    /**
     * Placeholders in order: protocol, host, path segment, x, y, zoom, label flag, tile size.
     */
    private static final String URL_FORMAT = "%s://%s/%s/google.png?x=%s&y=%s&z=%s&a=l:%s&size=%s";

    private static final String TAG = BoundaryTileSource.class.getSimpleName();
    private String baseUrl;
    private String protocol;
    private String host;
    /**
     * Prefixes the cache key, so after setCacheId tiles saved under the old id are no longer found
     * under pathBase.
     */
    private long cacheId = -1;
    private Integer style = 1;
    /**
     * Zoom levels at or above this value request labels.
     */
    private final transient int minLabelZoom;

    public BoundaryTileSource(String[] baseUrl, Context ctx, long cacheId, String protocol, String host, int style, int minLabelZoom) {
        super(SOURCE_NAME, 1, 20, TILE_SIZE, FILE_EXTENSION, baseUrl);
        this.protocol = protocol;
        this.host = host;
        this.cacheId = cacheId;
        this.minLabelZoom = minLabelZoom;
        setStyle(style);
    }

    public void setCacheId(long cacheId) {
        this.cacheId = cacheId;
    }

    protected void updateBaseUrl() {
        Log.i(TAG, "updateBaseUrl");
        Log.d(TAG, "updated url = " + baseUrl);
        Log.i(TAG, "end updateBaseUrl");
    }

    @Override
    public String pathBase() {
        return buildKey(style);
    }

    private String buildKey(int styleIndex) {
        StringBuilder sb = new StringBuilder();
        // With cacheId 42 and style 1 the key is "42_boundaryboundary", since mName and the style
        // name are both "boundary"; an out-of-range style gives "42_boundary".
        sb.append(cacheId).append("_").append(mName).append(styleName(styleIndex));
        return sb.toString();
    }

    public String getKey(int styleIndex) {
        return buildKey(styleIndex);
    }

    public void setStyle(Integer style) {
        Integer old = this.style;
        boolean changed = old.intValue() != style.intValue();
        this.style = style;
        if (changed)
            updateBaseUrl();
    }

    @Override
    public void setStyle(String value) {
        Integer old = this.style;
        // A non-numeric value throws NumberFormatException before the assignment, leaving the old
        // style in place.
        this.style = Integer.valueOf(value);
        if (old.intValue() != this.style.intValue())
            updateBaseUrl();
    }

    /**
     * The style is an int from 1 to n
     *
     * @return a nice name for the style
     */
    private String styleName(Integer style) {
        // Only style 1 is valid here, because STYLE_NAMES has a single entry.
        if (style == null || style < 1 || style > STYLE_NAMES.length) {
            return "";
        }
        return STYLE_NAMES[style - 1];
    }


    public Integer getStyle() {
        return style;
    }

    public static final String NAME = "boundary";
    private static final String[] STYLE_NAMES = new String[]{SOURCE_NAME};

    @Override
    public String getTileURLString(org.osmdroid.tileprovider.MapTile aTile) {
        return String.format(
                URL_FORMAT,
                protocol,
                host,
                SOURCE_NAME,
                aTile.getX(),
                aTile.getY(),
                aTile.getZoomLevel(),
                Boolean.toString(isLabelZoom(aTile.getZoomLevel())),
                org.osmdroid.util.TileSystem.getTileSize()
        );
    }

    private boolean isLabelZoom(int zoom) {
        return zoom >= minLabelZoom;
    }
}
