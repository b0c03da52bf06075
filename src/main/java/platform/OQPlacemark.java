package platform;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A data item's pin on the map. The marker's title and snippet are filled in by the map
 * controller when the pin is tapped.
 */
public class OQPlacemark {

	public Object item;
	public LatLng location;
	public Marker marker;
	String image;

	public OQPlacemark(LatLng location) {
		this.location = location;
	}

	// Names the drawable used as the pin's icon.
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Does nothing while the pin is on a map. An image naming no drawable gives the red default
	 * marker.
	 */
	public void addToMap(GoogleMap map) {
		if (marker == null) {
			BitmapDescriptor bd = null;
			if (!OQUtil.stringIsEmpty(image)) {
				int id = OQUtil.resourceIdFromName(image, "drawable");
				if (id != 0) {
					bd = BitmapDescriptorFactory.fromResource(id);
				}
			}
			if (bd == null) {
				bd = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
			}
			marker = map.addMarker(new MarkerOptions().position(location).icon(bd));
		}
	}

	public void removeFromMap() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	// Like removeFromMap, but leaves the map as it is
	public void forgetMap() {
		marker = null;
	}
}
