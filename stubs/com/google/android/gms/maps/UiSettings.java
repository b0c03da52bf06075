// Plain stand-in for Google Play services (map renderer), not the real library: the map's gesture settings.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean rotateGesturesEnabled = true;

	UiSettings() {}

	public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
	public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
}
