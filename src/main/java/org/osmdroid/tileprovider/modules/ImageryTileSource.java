/*
 * Builds request URLs and cache keys for imagery tiles chosen by work item, order item, boundary,
 * crop season, imagery type and an absolute or percentage flag. The URL uses the type's name as
 * its path segment, followed by the tile's coordinates and an argument list built from the ids and
 * the flag. The cache key joins the ids, the source name and a style name from seven named styles.
 * setParameters can swap the selection on an existing instance. Style changes only trigger
 * logging.
 */
package org.osmdroid.tileprovider.modules;

import android.content.Context;
import android.util.Log;

/**
 * Tile source for imagery tiles, selected by imagery type and ids.
 */
public class ImageryTileSource extends org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase implements org.osmdroid.tileprovider.tilesource.IStyledTileSource<Integer> {

    public static final String NAME = "ImageryMap";
    public static final int STYLE_VEGETATION_CLUSTERED = 1;
    public static final int STYLE_CHLOROPHYLL_CLUSTERED = 2;
    public static final int STYLE_VEGETATION_NATURAL = 3;
    public static final int STYLE_CHLOROPHYLL_NATURAL = 4;
    public static final int STYLE_NDVI_CLUSTERED = 5;
    public static final int STYLE_NDVI_NATURAL = 6;
    public static final int STYLE_COLOR_INFRARED = 7;
    /**
     * Has the same value as TYPE_CHLOROPHYLL, so the default type maps to the "chlorophyll" path
     * segment.
     */
    public static final int TYPE_DEFAULT = 3;
    public static final int TYPE_NDVI = 0;
    public static final int TYPE_CIR = 1;
    public static final int TYPE_VIGOR = 2;
    public static final int TYPE_CHLOROPHYLL = 3;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 20;
    private static final int TILE_SIZE = 256;
    private static final String FILE_EXTENSION = ".png";
    /**
     * Placeholders in order: protocol, host, type path, x, y, zoom, then the five values of the
     * argument list.
     */
    private static final String URL_FORMAT = "%s://%s/%s/google.png?x=%s&y=%s&z=%s&a=id:%s,it:%s,t:%s,f:%s,cs:%s";

    private static final String SOURCE_NAME = NAME;
    private static final String CHLOROPHYLL_NAME = "chlorophyll";
    private static final String VIGOR_NAME = "vigor";
    private static final String NDVI_NAME = "ndvi";
    private static final String CIR_NAME = "cir";
    private static final String ABS_NAME = "abs";
    private static final String PER_NAME = "per";
    private static final String TAG = ImageryTileSource.class.getSimpleName();

    private String baseUrl;
    private String protocol;
    private String host;

    private long workItemId = -1;
    private long orderItemId = -1;
    private long boundaryId = -1;
    /**
     * Chooses the URL path segment through typeName.
     */
    private int typeIndex = TYPE_NDVI;
    private long cropSeasonYear = -1;
    private boolean absolute = false;

    private static final String[] STYLE_NAMES = new String[]{
            "VegetationClustered",
            "ChlorophyllClustered",
            "Vegetation Natural",
            "Chlorophyll Natural",
            "NDVIClustered",
            "NDVINatural",
            "Color Infrared",
    };

    /**
     * Starts at 1, so a constructor call with style 1 leaves the style unchanged and logs nothing.
     */
    private Integer style = STYLE_VEGETATION_CLUSTERED;

    public ImageryTileSource(String[] baseUrl, Context ctx, long workItemId, long orderItemId, long boundaryId, int typeIndex, long cropSeasonYear, boolean absolute, String protocol, String host, int style) {
        super(SOURCE_NAME, 1, 20, TILE_SIZE, FILE_EXTENSION, baseUrl);
        this.protocol = protocol;
        this.host = host;
        setParameters(workItemId, orderItemId, boundaryId, typeIndex, cropSeasonYear, absolute);
        setStyle(style);
    }

    /**
     * Changes both the URLs and the cache key for later requests, and triggers no logging.
     */
    public void setParameters(long workItemId, long orderItemId, long boundaryId, int typeIndex, long cropSeasonYear, boolean absolute) {
        this.workItemId = workItemId;
        this.orderItemId = orderItemId;
        this.boundaryId = boundaryId;
        this.typeIndex = typeIndex;
        this.absolute = absolute;
        this.cropSeasonYear = cropSeasonYear;
    }

    protected void updateBaseUrl() {
        Log.i(TAG, "updateBaseUrl");
        Log.i(TAG, "updated url = " + baseUrl);
        Log.i(TAG, "end updateBaseUrl");
    }

    @Override
    public String pathBase() {
        return buildKey(style);
    }

    private String buildKey(int styleIndex) {
        StringBuilder sb = new StringBuilder();
        // typeIndex and absolute are not part of the key, and the style name runs straight into
        // boundaryId. Example: ids 5, 7, 9, 11 with style 1 give "5_7_" + E +
        // "VegetationClustered9_11_".
        sb.append(workItemId).append("_").append(orderItemId).append("_").append(mName).append(styleName(styleIndex)).append(boundaryId).append("_").append(cropSeasonYear).append("_");
        return sb.toString();
    }

    public String getKey(int styleIndex) {
        return buildKey(styleIndex);
    }

    public void setStyle(Integer style) {
        // Unboxing makes a null style throw NullPointerException before anything is assigned.
        boolean changed = this.style.intValue() != style.intValue();
        this.style = style;
        if (changed)
            updateBaseUrl();
    }

    @Override
    public void setStyle(String s) {
        Integer prev = this.style;
        // A non-numeric string throws NumberFormatException and keeps the previous style.
        this.style = Integer.valueOf(s);
        if (prev.intValue() != this.style.intValue())
            updateBaseUrl();
    }

    /**
     * The style is an int from 1 to n
     *
     * @return a nice name for the style
     */
    private String styleName(Integer style) {
        // Valid styles run from 1 to 7; any other value adds an empty name to the key.
        if (style == null || style < 1 || style > STYLE_NAMES.length) {
            return "";
        }
        return STYLE_NAMES[style - 1];
    }

    public Integer getStyle() {
        return style;
    }

    /**
     * Arguments do not follow constructor order: id takes workItemId, it takes orderItemId, t takes abs
     * or per, f takes boundaryId and cs takes cropSeasonYear. The path segment comes from typeIndex.
     */
    @Override
    public String getTileURLString(org.osmdroid.tileprovider.MapTile aTile) {
        return String.format(
                URL_FORMAT,
                protocol,
                host,
                typeName(typeIndex),
                aTile.getX(),
                aTile.getY(),
                aTile.getZoomLevel(),
                workItemId,
                orderItemId,
                absolute ? ABS_NAME : PER_NAME,
                boundaryId,
                cropSeasonYear
        );
    }

    private String typeName(int type) {
        String typeName = null;
        switch (type) {
            case TYPE_CIR:
                typeName = CIR_NAME;
                break;
            case TYPE_CHLOROPHYLL:
                typeName = CHLOROPHYLL_NAME;
                break;
            case TYPE_VIGOR:
                typeName = VIGOR_NAME;
                break;
            case TYPE_NDVI:
                typeName = NDVI_NAME;
                break;
        }
        // Any index outside 0 to 3 returns null, which String.format writes into the URL path as
        // "null".
        return typeName;
    }
}
