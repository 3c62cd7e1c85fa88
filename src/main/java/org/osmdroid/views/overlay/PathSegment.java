package org.osmdroid.views.overlay;

/**
 * A segment of an item's points, from a start index up to an end index (exclusive), drawn in its
 * own style.
 */
public class PathSegment {
	private int start;
	private int end;
	private PathStyle style;

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void setStyle(PathStyle style) {
		this.style = style;
	}

	public PathStyle getStyle() {
		return style;
	}
}
