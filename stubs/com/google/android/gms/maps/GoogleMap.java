// Plain stand-in for Google Play services (map renderer), not the real library. Nothing is drawn:
// the map keeps the markers and polylines put on it, its type, camera, settings and listeners, so
// the app's code runs and a test can read them (getMarkers, getPolylines and the listener getters).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private final View view;
	private final ArrayList<Marker> markers = new ArrayList<>();
	private final ArrayList<Polyline> polylines = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	// the box of the last newLatLngBounds, while the camera still stands where it put it
	private LatLngBounds fittedBounds;
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public int getMapType() { return mapType; }
	public void setMapType(int type) { mapType = type; }

	public CameraPosition getCameraPosition() { return cameraPosition; }

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
		fittedBounds = update.bounds;
	}

	// no animation is drawn: the camera lands at once
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public boolean isMyLocationEnabled() { return myLocationEnabled; }
	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) { onMyLocationButtonClickListener = listener; }
	public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }

	public UiSettings getUiSettings() { return uiSettings; }

	public Projection getProjection() {
		return new Projection(cameraPosition, view.getWidth(), view.getHeight(), fittedBounds);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	// read accessors for tests: what is on the map now, and the listeners a tap would reach
	public List<Marker> getMarkers() { return new ArrayList<>(markers); }
	public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
	public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
	public OnMarkerClickListener getOnMarkerClickListener() { return onMarkerClickListener; }
	public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
	public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() { return onMyLocationButtonClickListener; }
}
