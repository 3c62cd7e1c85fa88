package org.osmdroid.views.overlay;

/**
 * A segment of an item's points, from a start index up to an end index (exclusive), drawn in its
 * own style.
 */
public class m {
	private int start;
	private int end;
	private PathStyle style;

	public void a(int start) {
		this.start = start;
	}

	public void b(int end) {
		this.end = end;
	}

	public int a() {
		return start;
	}

	public int b() {
		return end;
	}

	public void a(PathStyle style) {
		this.style = style;
	}

	public PathStyle c() {
		return style;
	}
}
