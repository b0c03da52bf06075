// Plain stand-in for Google Play services (map renderer), not the real library: names a marker image,
// either a drawable resource (resourceId) or the default pin in a hue (resourceId 0).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
