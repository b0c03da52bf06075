// Plain stand-in for Google Play services (map renderer), not the real library: an empty frame that
// owns one GoogleMap. It draws no tiles; the map keeps what was put on it for code and tests to read.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final GoogleMap map;

	public MapView(Context context) {
		super(context);
		map = new GoogleMap(this);
	}

	// Without a renderer there is nothing to start, stop or save: the lifecycle calls do nothing.
	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onLowMemory() {}
	public void onSaveInstanceState(Bundle outState) {}

	public GoogleMap getMap() {
		return map;
	}
}
