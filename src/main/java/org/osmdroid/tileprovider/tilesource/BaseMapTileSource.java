/*
 * Builds base-map tile URLs and disk cache folder names from one style index that picks hybrid,
 * satellite or road. getTileURLString reads the scheme and host from the session on each call, and
 * pathBase gives each style its own folder, such as TpaasMap_road for the default style 3.
 */
package org.osmdroid.tileprovider.tilesource;

import android.content.Context;

import com.welvavex.agmantra.api.Session;

import org.osmdroid.tileprovider.MapTile;

/**
 * The base-map tile source "TpaasMap": road, hybrid or satellite tiles by z/x/y from the app's
 * server (the session's server). Each style keeps its own disk cache folder.
 */
public class BaseMapTileSource extends OnlineTileSourceBase implements IStyledTileSource<Integer> {

    public static final String NAME = "TpaasMap";
    public static final int STYLE_HYBRID = 1;
    public static final int STYLE_SATELLITE = 2;
    public static final int STYLE_ROAD = 3;
    private static final String URL_FORMAT = "%s://%s/tpaas/%s/%d/%d/%d.png";
    /**
     * This order must match STYLE_HYBRID 1, STYLE_SATELLITE 2 and STYLE_ROAD 3, because lookups
     * use style - 1.
     */
    private static final String[] STYLE_NAMES = { "hybrid", "satellite", "road" };

    private final Context context;
    private Integer style = STYLE_ROAD;

    public BaseMapTileSource(String[] baseUrl, Context context) {
        super(NAME, 1, 20, 256, ".png", baseUrl);
        this.context = context.getApplicationContext();
    }

    @Override
    public String getTileURLString(MapTile tile) {
        Session session = Session.getInstance(context);
        // Zoom comes before x and y: style 3 with zoom 5, x 10 and y 12 gives the path
        // tpaas/road/5/10/12.png.
        return String.format(URL_FORMAT, session.getScheme(), session.getHost(), STYLE_NAMES[style - 1],
                tile.getZoomLevel(), tile.getX(), tile.getY());
    }

    @Override
    public String pathBase() {
        return mName + "_" + STYLE_NAMES[style - 1];
    }

    @Override
    public void setStyle(Integer style) {
        // There is no range check: a null style, or one outside 1 to 3, fails only later, when a
        // URL or path is built.
        this.style = style;
    }

    @Override
    public void setStyle(String style) {
        setStyle(Integer.valueOf(style));
    }

    @Override
    public Integer getStyle() {
        return style;
    }
}
