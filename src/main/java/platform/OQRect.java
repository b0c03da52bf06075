package platform;

import android.graphics.Rect;

public class OQRect {

	public float x;
	public float y;
	public float width;
	public float height;

	public OQRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// Takes over the other rect's origin and size.
	public void copyOQRect(OQRect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}

	// The same area in whole pixels, edges rounded.
	public Rect getRect() {
		return new Rect(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + height));
	}
}
