package org.osmdroid.views.overlay;

import android.graphics.Paint;

/**
 * The app's line and fill style of a map path or area: lineColor is the line colour (styles are
 * told apart by it), paintColor the colour a plain paint takes.
 */
public class PathStyle {
	public int lineColor;
	public int paintColor;
	public boolean antiAlias = true;
	public float strokeWidth = 4f;
	public Paint.Cap strokeCap = Paint.Cap.ROUND;
	public Paint.Join strokeJoin = Paint.Join.ROUND;
	public Paint.Style paintStyle = Paint.Style.STROKE;
	public boolean dither = true;
	private final int fillColor;

	public PathStyle() {
		this(0xFF0000FF, 0x400000FF, false);
	}

	public PathStyle(int lineColor, int fillColor, boolean unused) {
		this.lineColor = lineColor;
		paintColor = lineColor;
		this.fillColor = fillColor;
	}

	/** The paint of the line, or with fillPass of the area inside it. */
	public Paint getPaint(boolean fillPass) {
		Paint paint = new Paint();
		paint.setAntiAlias(antiAlias);
		paint.setDither(dither);
		if (fillPass) {
			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setColor(paintColor);
			paint.setStyle(paintStyle);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
		}
		return paint;
	}
}
