// Plain stand-in for Google Play services (map renderer), not the real library: a latitude/longitude box.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude && lngIn(southwest.longitude, northeast.longitude, point.longitude);
	}

	// a box whose west edge lies east of its east edge crosses the 180th meridian
	static boolean lngIn(double west, double east, double lng) {
		return west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!lngIn(west, east, lng)) {
				// the box grows toward the side that needs the shorter step, as the library's does
				if ((west - lng + 360.0) % 360.0 < (lng - east + 360.0) % 360.0) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
