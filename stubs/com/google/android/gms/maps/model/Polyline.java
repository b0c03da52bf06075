// Plain stand-in for Google Play services (map renderer), not the real library: a line kept in its
// GoogleMap's list of polylines until remove() or clear().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> shownOn;
	private final ArrayList<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;

	// called by GoogleMap.addPolyline with the map's own list
	public Polyline(List<Polyline> shownOn, PolylineOptions options) {
		this.shownOn = shownOn;
		points = new ArrayList<>(options.getPoints());
		color = options.getColor();
		width = options.getWidth();
	}

	public List<LatLng> getPoints() { return new ArrayList<>(points); }
	public int getColor() { return color; }
	public float getWidth() { return width; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }

	public void remove() {
		shownOn.remove(this);
	}
}
