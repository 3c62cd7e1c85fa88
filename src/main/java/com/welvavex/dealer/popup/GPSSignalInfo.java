package com.welvavex.dealer.popup;

import android.content.Context;
import android.graphics.EmbossMaskFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.dealer.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionListener;
import com.welvavex.mobile.view.FontLoader;
import com.welvavex.units.UnitFormatter;

/**
 * The Class GPSSignalInfo.
 */
public class GPSSignalInfo extends LinearLayout implements PositionListener {
    
    /** The Constant LEVEL_NONE. */
    public static final int LEVEL_NONE = 0;
    
    /** The Constant LEVEL_POOR. */
    public static final int LEVEL_POOR = 1;
    
    /** The Constant LEVEL_FAIR. */
    public static final int LEVEL_FAIR = 2;
    
    /** The Constant LEVEL_GOOD. */
    public static final int LEVEL_GOOD = 3;
    
    /** The Constant LEVEL_GREAT. */
    public static final int LEVEL_GREAT = 4;
    
    /** The Constant LEVEL_EXCELLENT. */
    public static final int LEVEL_EXCELLENT = 5;
    // The colours of the strength text by map mode and signal strength level.
    /** The Constant STRENGTH_COLORS. */
    private static final int[][] STRENGTH_COLORS = {
	    {0xFF762B2B, 0xFFFF0000, 0xFFE68A00, 0xFFFFAD33, 0xFF009933, 0xFF00ff00},
	    {0xFF003F87, 0xFFFF0000, 0xFFE68A00, 0xFFFFAD33, 0xFF009933, 0xFF00ff00},
	    {0xFF003F87, 0xFFFF0000, 0xFFE68A00, 0xFFFFAD33, 0xFF009933, 0xFF00ff00},
    };
    /** The context. */
    private transient Context context = null;

    // Elements of the view itself.
    /** The strength text. */
    private TextView strengthText = null;
    /** The accuracy text. */
    private TextView accuracyText = null;
   
    // Non-UI states, just to remember our current state here.
    /** The accuracy. */
    private transient int accuracy = 0; // The current accuracy
    /** The fix state. */
    private int fixState = 0; // Current fix state
    /** The map mode. */
    private int mapMode = 0; // Current map mode
    /** The strength level. */
    private int strengthLevel = 0; // Current strength level: none through excellent

    /**
     * Instantiates a new gPS signal info.
     *
     * @param context the context
     */
    public GPSSignalInfo(Context context) {
	super(context);
	initView(context);
    }
    
    /**
     * Instantiates a new gPS signal info.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public GPSSignalInfo(Context context, AttributeSet attrs) {
	super(context, attrs);
	initView(context);
    }
    
    /**
     * Instantiates a new gPS signal info.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public GPSSignalInfo(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initView(context);
    }

    /**
     * Inits the view.
     *
     * @param context the context
     */
    protected void initView(Context context) {
	this.context = context;
	//Inflating view from layout file
	LayoutInflater inflater = (LayoutInflater) context.getSystemService
		(Context.LAYOUT_INFLATER_SERVICE);
	View view = inflater.inflate(R.layout.gps_info_view, this);
	// setting text to the view elements
	accuracyText = (TextView)view.findViewById(R.id.txt_accuracy);
	// Emboss light comes from above (y = -1) and toward the viewer; applyEmboss also switches the
	// view to a software layer, because hardware acceleration does not draw mask filters.
	applyEmboss(accuracyText, new float[]{0,-1,0.5f}, 0.8f, 15f, 1);
	strengthText = (TextView) view.findViewById(R.id.txt_gps_strength);
	Typeface typeface = FontLoader.getTypeface(
		WelvavexBaseApplication.RESELLER_FONT_FILE, context);
	strengthText.setTypeface(typeface);
	// Start with -1: the level stays LEVEL_POOR (-1 matches no branch) and the accuracy text is
	// blank until the first fix arrives.
	setAccuracyValues(-1);
    }

    /**
     * On state changed.
     *
     * @param state the state
     * @param startTimeMillis the start time millis
     */
    @Override
    public void onStateChanged(int state, long startTimeMillis) {
	// Any state other than 1 clears the accuracy display; state 1 shows
	// a great strength level unless the fix state is already 1.
	if (state != 1) {
	    // Passing 0 rather than -1 below sets LEVEL_NONE, so the no-GPS text shows and the
	    // accuracy text is cleared.
	    accuracy = -1;
	    fixState = 0;
	    // State -7: the signal was lost, tell the user.
	    if (state == -7) {
		((WelvavexBaseActivity) context)
		.showToast(context
			.getString(R.string.Gps_Signal_Lost));
	    }
	    setAccuracyValues(0);
	} else if (fixState != 1) {
	    // State 1 shows LEVEL_GREAT until a position fix sets a level from its accuracy.
	    updateStrength(LEVEL_GREAT);
	}
    }

    /**
     * Called whenever position is changed.
     *
     * @param position the position
     */
    @Override
    public void onPositionChanged(PositionFix position) {
	// Ignore missing or empty fixes
	if (position != null && position != PositionFix.NO_FIX) {
	    accuracy = position.getLatLonAccuracy();
	    // Integer division truncates, e.g. 23999 gives 23 (LEVEL_GOOD); any raw value under 1000
	    // gives 0 and so LEVEL_NONE.
	    accuracy = accuracy/1000;
	    setAccuracyValues(accuracy);
	    fixState = 1;
	}
    }
    
    /**
     * Update the accuracy strengthText text and colour according to values.
     *
     * @param accuracyValue the accuracy value
     */
    public void setAccuracyValues(int accuracyValue) {

	// Levels: 100 and above POOR, 50-99 FAIR, 15-49 GOOD, 5-14 GREAT, 1-4 EXCELLENT; -1 stays
	// POOR, while 0 and other negatives are NONE.
	int level = LEVEL_POOR;
	if (accuracyValue < 100) {
	    if (accuracyValue >= 50) {
		level = LEVEL_FAIR;
	    } else if (accuracyValue >= 15) {
		level = LEVEL_GOOD;
	    } else if (accuracyValue >= 5) {
		level = LEVEL_GREAT;
	    } else if (accuracyValue >= 1) {
		level = LEVEL_EXCELLENT;
	    } else if (accuracyValue != -1) {
		level = LEVEL_NONE;
	    }
	}
	
	// Only positive values are shown; 0 and negatives leave the accuracy text empty.
	if (accuracyValue > 0) {
	    String accuracy = UnitFormatter.formatDistance(context, accuracyValue);  
	    accuracyText.setText(accuracy);
	} else {
	    accuracyText.setText(null);
	}
	updateStrength(level);
    }
    
    /**
     * Sets the map mode.
     *
     * @param mode the new map mode
     */
    public void setMapMode(int mode) {
	// mode also picks the row of STRENGTH_COLORS, so it must be 0-2 or updateStrength throws
	// ArrayIndexOutOfBoundsException.
	mapMode = mode;
	if (mode == 0) {
	    accuracyText.setTextColor(0xFF000000);
	} else {
	    accuracyText.setTextColor(0xFFFFFFFF);
	}
	// Make the view take on this mode.
	updateStrength(strengthLevel);
    }

    /**
     * Display strengthText by a particular level.
     *
     * @param level the level
     */
    private void updateStrength(int level) {
	// level must be 0-5 to index STRENGTH_COLORS; every level above 0 shows the same text and
	// differs only in colour.
	strengthLevel = level;
	strengthText.setText(context
		.getString((level == 0) ? R.string.dealer_nogps
			: R.string.dealer_satellite));
	strengthText.setTextColor(STRENGTH_COLORS[mapMode][level]);
    }

    /**
     * Apply emboss to the text.
     *
     * @param text the text
     * @param direction the direction
     * @param ambient the ambient
     * @param specular the specular
     * @param blurRadius the blur radius
     */
    @SuppressWarnings("deprecation")
    private void applyEmboss(TextView text, float[] direction,
	    float ambient, float specular, float blurRadius) {
	// setLayerType and LAYER_TYPE_SOFTWARE exist only from Honeycomb on; earlier versions draw in
	// software anyway.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    // Use a software layer for the mask filter
	    text.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	EmbossMaskFilter filter = new EmbossMaskFilter(direction, ambient,
		specular, blurRadius);
	text.getPaint().setMaskFilter(filter);
    }
  
}
