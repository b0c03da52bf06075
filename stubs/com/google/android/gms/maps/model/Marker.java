// Plain stand-in for Google Play services (map renderer), not the real library: a pin kept in its
// GoogleMap's list of markers until remove() or clear().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> shownOn;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String title;
	private String snippet;

	// called by GoogleMap.addMarker with the map's own list
	public Marker(List<Marker> shownOn, MarkerOptions options) {
		this.shownOn = shownOn;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getSnippet() { return snippet; }
	public void setSnippet(String snippet) { this.snippet = snippet; }
	public LatLng getPosition() { return position; }
	// null means the default pin
	public BitmapDescriptor getIcon() { return icon; }

	public void remove() {
		shownOn.remove(this);
	}
}
