// Plain stand-in for Google Play services (map renderer), not the real library: the box a map of
// the given size shows around the camera, by plain Web-Mercator maths on 256-pixel tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion visibleRegion;

	// A map not yet laid out (size 0) shows the box the camera was last fitted to, or else a tiny
	// box around the camera's target.
	Projection(CameraPosition camera, int width, int height, LatLngBounds fitted) {
		LatLngBounds b;
		if (width > 0 && height > 0) {
			double world = 256.0 * Math.pow(2, camera.zoom);
			double cy = y(camera.target.latitude);
			double north = latitude(Math.max(0, cy - height / 2.0 / world));
			double south = latitude(Math.min(1, cy + height / 2.0 / world));
			double half = width / 2.0 / world * 360.0;
			double west = -180.0, east = 180.0;
			if (half < 180.0) {
				west = wrap(camera.target.longitude - half);
				east = wrap(camera.target.longitude + half);
			}
			b = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		} else if (fitted != null) {
			b = fitted;
		} else {
			LatLng t = camera.target;
			b = new LatLngBounds(new LatLng(t.latitude - 0.0001, t.longitude - 0.0001), new LatLng(t.latitude + 0.0001, t.longitude + 0.0001));
		}
		visibleRegion = new VisibleRegion(b);
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}

	// Mercator y as a fraction of the world's height: 0 at the top (about 85.05 N), 1 at the bottom
	static double y(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
		return Math.max(0, Math.min(1, y));
	}

	static double latitude(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
	}

	private static double wrap(double longitude) {
		return longitude < -180.0 ? longitude + 360.0 : (longitude > 180.0 ? longitude - 360.0 : longitude);
	}
}
