// Plain stand-in for Google Play services (map renderer), not the real library.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	// The stand-in's factories need no set-up, so there is nothing to initialize.
	public static void initialize(Context context) {}
}
