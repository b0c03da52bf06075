// Plain stand-in for Google Play services (map renderer), not the real library: camera moves worked
// out with plain Web-Mercator maths on 256-pixel tiles (the world is 256 * 2^zoom pixels wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	static final float MAX_ZOOM = 21.0f;

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom), null);
	}

	// Centres the box on a width x height map and takes the largest zoom that shows all of it
	// inside the padding.
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		double west = bounds.southwest.longitude;
		double east = bounds.northeast.longitude;
		// world fractions; a box crossing the 180th meridian has east < west
		double spanX = (east >= west ? east - west : east - west + 360.0) / 360.0;
		double top = Projection.y(bounds.northeast.latitude);
		double bottom = Projection.y(bounds.southwest.latitude);
		double spanY = bottom - top;

		double w = Math.max(1, width - 2 * padding);
		double h = Math.max(1, height - 2 * padding);
		// a span of 0 (one point) gives an infinite zoom, held at MAX_ZOOM
		double zoom = Math.log(Math.min(w / (256.0 * spanX), h / (256.0 * spanY))) / Math.log(2);
		zoom = Math.max(0, Math.min(MAX_ZOOM, zoom));

		double lng = west + spanX * 180.0;
		if (lng > 180.0) lng -= 360.0;
		LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2), lng);
		return new CameraUpdate(new CameraPosition(centre, (float) zoom), bounds);
	}
}
