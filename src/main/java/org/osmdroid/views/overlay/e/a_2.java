package org.osmdroid.views.overlay.e;

import android.graphics.Paint;

/**
 * The app's line and fill style of a map path or area: a is the line colour (styles are told
 * apart by it), b the colour a plain paint takes, c antialias, d the stroke width, e the cap, f
 * the join, g the paint style and h dither.
 */
public class a_2 {
	public int a;
	public int b;
	public boolean c = true;
	public float d = 4f;
	public Paint.Cap e = Paint.Cap.ROUND;
	public Paint.Join f = Paint.Join.ROUND;
	public Paint.Style g = Paint.Style.STROKE;
	public boolean h = true;
	private final int fillColor;

	public a_2() {
		this(0xFF0000FF, 0x400000FF, false);
	}

	public a_2(int lineColor, int fillColor, boolean unused) {
		a = lineColor;
		b = lineColor;
		this.fillColor = fillColor;
	}

	/** The paint of the line, or with fillPass of the area inside it. */
	public Paint a(boolean fillPass) {
		Paint paint = new Paint();
		paint.setAntiAlias(c);
		paint.setDither(h);
		if (fillPass) {
			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setColor(b);
			paint.setStyle(g);
			paint.setStrokeWidth(d);
			paint.setStrokeCap(e);
			paint.setStrokeJoin(f);
		}
		return paint;
	}
}
