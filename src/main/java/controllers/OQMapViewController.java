/*
 * Shows configured data items and KML layers as markers and shapes on a Google map, and answers
 * named property queries and method actions from the app's configuration. processDataAndKml reads
 * the focused data and starts ProcessTask, which builds a placemark per item from a resolved
 * location query and parses each KML layer off the UI thread. The results are stored on the UI
 * thread, and layersDidFinishProcessing then draws visible layers, zooms and adds the data pins.
 * Visibility is kept per layer id in layerVisibility, with kOQDataLayer standing for the data
 * placemarks. The map object is fetched in setUpMapIfNeeded on resume, and most map operations do
 * nothing until it exists.
 */
package controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQKMLParser;
import platform.OQLog;
import platform.OQMacroManager;
import platform.OQPlacemark;
import platform.OQResourceManager;
import platform.OQUtil;

import views.OQImageView;

/**
 * Registers itself for marker clicks, info window clicks, the my-location button, data source
 * update notices and image taps, so all of these events arrive at this controller.
 */
public class OQMapViewController extends OQViewController implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMyLocationButtonClickListener, OQDataStore.OQOnDataSourceUpdatedListener, OQImageView.OQTapImageViewDelegate {
    /**
     * Layer id for the data placemarks, stored in layerVisibility next to KML layer ids; a KML
     * layer given this id would be handled as the data layer by every visibility method.
     */
    public static final String kOQDataLayer = "dataLayer";

    /**
     * Template resolved per item by the macro manager into a location string. It is trimmed before
     * resolving, so it must be non-null whenever placemarks are built.
     */
    public String locationQuery;
    /**
     * Icon template for data pins; when empty or null, pinColorTemplate is used in its place, and
     * either one is macro-resolved against the item.
     */
    public String pinIconTemplate;
    public String pinColorTemplate;
    /**
     * Key path read from each item; the value found is looked up in pinIconValueMap, and a hit is
     * used as the pin image name without macro resolution.
     */
    public String pinIconMapField;
    /**
     * Resolved against a placemark's item when its marker is clicked and written into the marker
     * title, which MapInfoWindowAdapter then shows.
     */
    public String calloutTitleDisplayTemplate;
    public String calloutSubtitleDisplayTemplate;
    public Hashtable<String, String> pinIconValueMap = new Hashtable<String, String>();
    /**
     * Only the right action is invoked, from onInfoWindowClick, with the tapped placemark's item.
     */
    public OQConfiguredAction leftCalloutAccessoryAction;
    public OQConfiguredAction rightCalloutAccessoryAction;
    /**
     * Passed to setMyLocationEnabled, and also makes getBoundingRegion include the current
     * position in zoomToFit.
     */
    public boolean showsUserLocation = false;
    /**
     * Starting visibility given to every KML layer when the map is obtained or the KML settings
     * change.
     */
    public boolean showsKmlLayers = false;
    /**
     * Starting visibility of the data layer when the map is first obtained.
     */
    public boolean showsDataLayer = true;
    public boolean animatesDrop = true;
    /**
     * Set to true by every processDataAndKml call; while true, visibility changes and reloads zoom
     * to fit afterwards.
     */
    public boolean autoZoom = true;
    /**
     * Forces a zoom after the first completed processing and is cleared in
     * layersDidFinishProcessing.
     */
    public boolean firstZoom = true;
    /**
     * Set while processDataAndKml waits for its source to finish loading.
     */
    public boolean mapLoading;
    /**
     * Set by layersDidFinishProcessing and cleared by dropPins after one pass, so the data pins
     * are added at most once per processing run.
     */
    public boolean needsDrop;
    /**
     * Built on the background thread in ProcessTask and put in place on the UI thread. It is
     * rebuilt only when empty, so callers clear it to force a rebuild.
     */
    public ArrayList<OQPlacemark> locations = new ArrayList<>();
    /**
     * Maps a Marker's hashCode to its placemark. Entries are added in addPlacemarkToMap and
     * dropped in removePlacemarkFromMap, so only data pins currently on the map can be looked up.
     */
    public Hashtable<Integer, OQPlacemark> locationsByMarkerCode = new Hashtable<>();
    /**
     * Layer id to resource descriptor for the resource manager; its key set is the list of KML
     * layer ids that every layer loop walks.
     */
    public Hashtable<String, Object> kmlLayers = new Hashtable<>();
    /**
     * Layer id to the image given to each point placemark of that layer whenever the layer is
     * shown or redrawn.
     */
    public Hashtable<String, Object> kmlLayerPlacemarkIcons = new Hashtable<>();
    /**
     * A layer with no entry counts as hidden in layerIsVisible and changeLayerVisibility.
     */
    public Hashtable<String, Boolean> layerVisibility = new Hashtable<>();
    /**
     * Layer id to parsed layer. When empty, processDataAndKml tells ProcessTask to parse every
     * layer again.
     */
    public Hashtable<String, OQKMLParser> kmlParsers = new Hashtable<>();

    /**
     * Null when Google Play Services are unavailable; the lifecycle methods check it before
     * forwarding calls to the map view.
     */
    private MapView mapView;
    /**
     * Assigned only in setUpMapIfNeeded; while null, drawing, zooming and map type calls do
     * nothing.
     */
    private GoogleMap googleMap;
    /**
     * Set by MapInfoWindowAdapter.render to either an OQPlacemark or a KML placemark, hence the
     * Object type.
     */
    private Object selectedPlacemark;
    /**
     * Custom state from onRestoreCustomState, kept until the map exists and then applied once in
     * setUpMapIfNeeded.
     */
    private Bundle mapBundle;
    /**
     * The last ProcessTask started. processDataAndKml cancels it before it starts another.
     */
    private ProcessTask processTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a full-size frame holding either a notice about missing Play Services or the map
     * view, and returns it wrapped by standardContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View c;

        // without Google Play Services show a notice and offer to install them
        if (!OQApp.appDelegate().googlePlayServicesAvailable) {
            TextView tv = new TextView(getActivity());
            tv.setText("Google Play Services required for Map View");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            fl.addView(tv);

            // The dialog is shown once per view creation while Play Services are missing; Cancel
            // just closes it.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Google Play Services")
                    .setMessage("The map requires Google Play Services to be installed.")
                    .setCancelable(true)
                    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        // Three attempts, each used when the one before finds no activity: the
                        // store app with a web details page, the store app with the market scheme,
                        // and any app able to open the web page.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                // This flag clears the store activity from this task when the task
                                // is reset.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException e) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    intent.setPackage("com.android.vending");
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException e1) {
                                    // The last attempt sets no package, so any browser can handle
                                    // it; if none can, the exception is not caught.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    startActivity(intent);
                                }
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            c = super.standardContentView(fl);
        } else {
            // otherwise create the map view
            mapView = new MapView(getActivity());
            // The MapView needs each lifecycle call forwarded; this onCreate pairs with the
            // onResume, onPause, onDestroy, onSaveInstanceState and onLowMemory forwarding below.
            mapView.onCreate(savedInstanceState);
            mapView.setClickable(true);

            fl.addView(mapView);

            // initialize the map
            MapsInitializer.initialize(getActivity());
            getActivity().getSupportFragmentManager();

            // Runs after MapsInitializer so that camera updates can be built. A null map skips the
            // state restore, and setUpMapIfNeeded asks again on resume.
            GoogleMap gm = mapView.getMap();
            if (gm == null) {
                c = super.standardContentView(fl);
            } else {
                // restore map type and camera position if activity was recreated by system
                if (savedInstanceState != null) {
                    // Type and camera go to gm directly, since the googleMap field is assigned
                    // only in setUpMapIfNeeded.
                    restoreMapState(savedInstanceState, gm);
                }

                // Clearing the field makes the next setUpMapIfNeeded fetch the map again, register
                // the listeners and start processing.
                googleMap = null;
                c = super.standardContentView(fl);
            }
        }

        return c;
    }

    /*
	Adds a menu option for displaying the Google legal notices.
	 */
    @Override
    public void deployActions(Menu menu, LinearLayout toolbar) {
        // Read before super.deployActions runs, so the check below uses the value from before this
        // deploy.
        boolean needsDeploy = navBarNeedsDeploy;

        super.deployActions(menu, toolbar);

        if (needsDeploy) {
            if (OQApp.appDelegate().googlePlayServicesAvailable) {
                // The fixed id kLegalNoticesMenuId keeps the Legal Notices item from being added
                // twice when actions are deployed again.
                MenuItem item = menu.findItem(kLegalNoticesMenuId);
                if (item == null) {
                    menu.add(Menu.NONE, kLegalNoticesMenuId, kLegalNoticesMenuOrder, "Legal Notices").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }
    }

    /**
     * Sets the callout texts just before the map opens the info window; returning false keeps the
     * map's default handling, which opens the window that MapInfoWindowAdapter fills from these
     * texts.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        OQPlacemark pm = findPlacemarkForMarker(marker);
        if (pm != null) {
            OQMacroManager mm = OQApp.macroManager();
            marker.setTitle(mm.resolveMacro(calloutTitleDisplayTemplate, pm.item));
            marker.setSnippet(mm.resolveMacro(calloutSubtitleDisplayTemplate, pm.item));
        }

        return false;
    }

    /**
     * KML markers have no entry in locationsByMarkerCode, so only data pins reach the configured
     * action.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (leftCalloutAccessoryAction != null && rightCalloutAccessoryAction != null) {
        }

        if (rightCalloutAccessoryAction != null) {
            OQPlacemark pm = findPlacemarkForMarker(marker);
            if (pm != null) {
                // The item is passed together with itemIdKeyPath from the base controller; there
                // is no key path or rect.
                rightCalloutAccessoryAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(pm.item, null, itemIdKeyPath, null, null);
            }
        }
    }

    @Override
    public boolean didTapImageView(OQImageView tapImageView) {
        if (tapImageView.getId() == OQUtil.resourceIdFromName("leftAccessory", "id")) {
            if (leftCalloutAccessoryAction != null) {
                OQLog.logInfo("Tapped left accessory");
            }
        }

        // Whether the tap counts as handled is always decided by the base controller.
        return super.didTapImageView(tapImageView);
    }

    // PROPERTIES SUPPORT

    @Override
    public Object processViewProperty(String property) {
        // Answers the map-specific property names with a Boolean or a String and hands any other
        // name to the base controller.
        Object result = null;

        if (property.equals("userLocationVisible")) {
            result = userLocationVisible();
        } else if (property.equals("mapType")) {
            result = mapType();
        } else if (property.equals("isMapTypeStandard")) {
            result = isMapTypeStandard();
        } else if (property.equals("isMapTypeSatellite")) {
            result = isMapTypeSatellite();
        } else if (property.equals("isMapTypeHybrid")) {
            result = isMapTypeHybrid();
        } else {
            result = super.processViewProperty(property);
        }

        return result;
    }

    /**
     * Each known method name runs its action and returns true; unknown names go to the base
     * controller. Names ending in a colon take param1, which must be a String or an ArrayList as
     * cast, and the two toState forms unbox param2, so a null there throws.
     */
    @Override
    public boolean processInvokeMethodAction(String method, Object param1, Object param2) {
        boolean result = false;

        if (method.equals("hideUserLocation")) {
            hideUserLocation();
        } else if (method.equals("showUserLocation")) {
            showUserLocation();
        } else if (method.equals("toggleUserLocationVisibility")) {
            toggleUserLocationVisibility();
        } else if (method.equals("setUserLocationVisibility:")) {
            setUserLocationVisibility((String) param1);
        } else if (method.equals("mapTypeStandard")) {
            mapTypeStandard();
        } else if (method.equals("mapTypeSatellite")) {
            mapTypeSatellite();
        } else if (method.equals("mapTypeHybrid")) {
            mapTypeHybrid();
        } else if (method.equals("setMapType:")) {
            setMapType((String) param1);
        } else if (method.equals("setMapTypeToCurrent")) {
            setMapTypeToCurrent();
        } else if (method.equals("zoomToUser")) {
            zoomToUser();
        } else if (method.equals("zoomToFit")) {
            zoomToFit();
        } else if (method.equals("zoomToLayer:")) {
            zoomToLayer((String) param1);
        } else if (method.equals("removeLayer:")) {
            removeLayer((String) param1);
        } else if (method.equals("removeLayers:")) {
            removeLayers((ArrayList) param1);
        } else if (method.equals("removeAllLayers")) {
            removeAllLayers();
        } else if (method.equals("setLayerVisibility:toState:")) {
            setLayerVisibility((String) param1, (Boolean) param2);
        } else if (method.equals("changeLayerVisibility:toState:")) {
            changeLayerVisibility((String) param1, (Boolean) param2);
        } else if (method.equals("showLayer:")) {
            showLayer((String) param1);
        } else if (method.equals("hideLayer:")) {
            hideLayer((String) param1);
        } else if (method.equals("toggleLayerVisibility:")) {
            toggleLayerVisibility((String) param1);
        } else if (method.equals("reloadLayer:")) {
            reloadLayer((String) param1);
        } else if (method.equals("showLayers:")) {
            showLayers((ArrayList) param1);
        } else if (method.equals("hideLayers:")) {
            hideLayers((ArrayList) param1);
        } else if (method.equals("toggleLayersVisibility:")) {
            toggleLayersVisibility((ArrayList) param1);
        } else if (method.equals("reloadLayers:")) {
            reloadLayers((ArrayList) param1);
        } else if (method.equals("showAllKmlLayers")) {
            showAllKmlLayers();
        } else if (method.equals("hideAllKmlLayers")) {
            hideAllKmlLayers();
        } else if (method.equals("toggleAllKmlLayersVisibility")) {
            toggleAllKmlLayersVisibility();
        } else if (method.equals("reloadAllKmlLayers")) {
            reloadAllKmlLayers();
        } else if (method.equals("showAllLayers")) {
            showAllLayers();
        } else if (method.equals("hideAllLayers")) {
            hideAllLayers();
        } else if (method.equals("toggleAllLayersVisibility")) {
            toggleAllLayersVisibility();
        } else if (method.equals("reloadAllLayers")) {
            reloadAllLayers();
        } else {
            return super.processInvokeMethodAction(method, param1, param2);
        }

        result = true;
        return result;
    }

    // MAP LIFECYCLE

    @Override
    public void onPause() {
        // Without a map view only the base class is paused. Otherwise the map view is paused
        // first.
        if (mapView == null) {
            super.onPause();
        } else {
            mapView.onPause();

            super.onPause();

            OQDataStore ds = OQApp.dataStore();
            // Update notices are dropped while paused. processDataAndKml registers the observer
            // again, in onResume when the map still waits for its source.
            ds.stopNotifyingObserverByAnyDataSource(this);
            // A load still running cannot report back while the observer is unregistered, so its
            // indicator is hidden here.
            hideActivityIndicator();
        }
    }

    @Override
    public void onResume() {
        if (mapView == null) {
            super.onResume();
        } else {
            // The map view resumes before the base controller does.
            mapView.onResume();

            super.onResume();

            // Only when the map already exists; on the first resume setUpMapIfNeeded starts
            // processing itself.
            if (googleMap != null && mapLoading) {
                processDataAndKml();
            }
            setUpMapIfNeeded();
        }
    }

    @Override
    public void onDestroy() {
        // Clears shapes, turns off the location layer and drops the info window adapter before the
        // map view is destroyed below.
        if (googleMap != null) {
            googleMap.clear();
            googleMap.setMyLocationEnabled(false);
            googleMap.setInfoWindowAdapter(null);
        }

        if (mapView == null) {
            super.onDestroy();
        } else {
            super.onDestroy();

            mapView.onDestroy();

            // The parsers and the locations list stay in fields after the map view is destroyed,
            // so every placemark in them is told to forget the map.
            for (String layerId : kmlParsers.keySet()) {
                OQKMLParser p = kmlParsers.get(layerId);
                p.forgetMapPlacemarks();
            }

            for (OQPlacemark pm : locations) {
                pm.forgetMap();
            }
        }
    }

    // MAP STATE HANDLING

    private void saveState(Bundle outCustomState) {
        // Writes nothing when the map does not exist yet, so a later restore falls back to
        // defaults: normal type, latitude 0, longitude 0 and zoom 10.
        if (googleMap != null) {
            LatLng cameraLatLng = googleMap.getCameraPosition().target;
            float cameraZoom = googleMap.getCameraPosition().zoom;

            // save map type
            outCustomState.putInt("map_type", googleMap.getMapType());
            // save camera position
            outCustomState.putDouble("lat", cameraLatLng.latitude);
            outCustomState.putDouble("lng", cameraLatLng.longitude);
            outCustomState.putFloat("zoom", cameraZoom);
        }
    }

    /**
     * Applies the saved map type and camera to gm, then redraws every layer, which has effect only
     * once googleMap is set.
     */
    private void restoreMapState(Bundle savedInstanceState, GoogleMap gm) {
        // restore map type
        gm.setMapType(savedInstanceState.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
        // restore camera position
        double savedLat = savedInstanceState.getDouble("lat");
        // Bundle.getDouble returns 0.0 for a missing key, so a bundle without camera keys centers
        // on 0, 0.
        double savedLng = savedInstanceState.getDouble("lng");
        LatLng ll = new LatLng(savedLat, savedLng);
        float cameraZoom = savedInstanceState.getFloat("zoom", 10);
        gm.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, cameraZoom));

        // KML layers are redrawn first and the data layer last, each following its recorded
        // visibility.
        redrawAllLayers();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (googleMap != null) {
            restoreMapState(savedInstanceState, googleMap);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map view's own state and this controller's camera keys go into the same bundle.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
            saveState(outState);
        }
    }

    @Override
    public void onSaveCustomState(Bundle outState) {
        super.onSaveCustomState(outState);
        // Saves the same keys as onSaveInstanceState into the custom-state bundle.
        saveState(outState);
    }

    @Override
    public void onRestoreCustomState(Bundle savedInstanceState) {
        super.onRestoreCustomState(savedInstanceState);
        // Only kept here, because the map usually does not exist yet; setUpMapIfNeeded applies it.
        mapBundle = savedInstanceState;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // The toast is only a notice; the return value decides whether the default camera move
        // still happens.
        Toast.makeText(getActivity(), "My Location", Toast.LENGTH_SHORT).show();
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    // MAP SETUP

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null && mapView != null) {
            getActivity().getSupportFragmentManager();

            // Reaches here only once per map view: googleMap must be null and mapView present.
            googleMap = mapView.getMap();

            // Check if we were successful in obtaining the map.
            if (googleMap != null) {
                // establish default layer visibility
                layerVisibility.put(kOQDataLayer, showsDataLayer);

                // Visibility is reset to the configured defaults each time the map is obtained.
                // setLayerVisibility records nothing before this point, as it needs the map.
                for (String s : kmlLayers.keySet()) {
                    layerVisibility.put(s, showsKmlLayers);
                }

                // Listeners and the info window adapter are registered before processing starts,
                // so markers added later report their clicks here.
                googleMap.setMyLocationEnabled(showsUserLocation);
                googleMap.setOnMyLocationButtonClickListener(this);
                googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
                googleMap.setOnMarkerClickListener(this);
                googleMap.setOnInfoWindowClickListener(this);

                // Rotation is turned off, so the map stays north-up.
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                processDataAndKml();

                // Applied once and then dropped, so a later map fetch does not jump back to this
                // camera.
                if (mapBundle != null) {
                    restoreState(mapBundle);
                    mapBundle = null;
                }
            }
        }
    }

    // PLACEMARKS

    // hardwired to named drawable
    private void selectImageForPlacemark(OQPlacemark pm, String pid) {
        // The name is handed to the placemark unchanged; it can be null when no mapped icon or
        // template produced one.
        OQLog.logNotYetImplemented("Hardwired to named drawable");
        OQLog.logInfo("Hardwired drawable: %s",pid);
        pm.setImage(pid);
    }

    /**
     * Looks up the hash code recorded in addPlacemarkToMap; a KML marker, or a marker no longer
     * indexed, gives null.
     */
    private OQPlacemark findPlacemarkForMarker(Marker marker) {
        OQPlacemark pm = null;

        Integer hc = marker.hashCode();
        if (hc != null) {
            pm = locationsByMarkerCode.get(hc);
        }

        return pm;
    }

    /**
     * Resolves the location query against one item and builds a placemark with a chosen pin image,
     * or returns null when the query is empty or gives latitude 0 and longitude 0. It runs on the
     * ProcessTask background thread.
     */
    private OQPlacemark getPlacemarkForItem(Object item) {
        OQPlacemark pm = null;

        OQMacroManager mm = OQApp.macroManager();
        // Trimmed before resolving, so spaces around the template do not reach the location
        // parser.
        String lq = locationQuery.trim();
        lq = mm.resolveMacro(lq, item, null);
        if (OQUtil.stringIsEmpty(lq)) {
            OQLog.logWarning("Location query must not be empty.");
        } else {
            OQApp ad = OQApp.appDelegate();
            LatLng cd = ad.locationFromString(lq);

            // Only a location of exactly 0, 0 is rejected; a location such as 0, 5 still gets a
            // placemark.
            if (cd.latitude != 0 || cd.longitude != 0) {
                pm = new OQPlacemark(cd);
                pm.item = item;

                String pi = null;

                // Icon order: mapped value first, then pinIconTemplate, then pinColorTemplate. For
                // example, with pinIconMapField "type", pinIconValueMap {"bus": "pin_blue"} and an
                // item whose type is "bus", the name is "pin_blue"; a type of "car" falls through
                // to the resolved template.
                if (!OQUtil.stringIsEmpty(pinIconMapField)) {
                    Object val = OQUtil.valueForKeyPath(item, pinIconMapField);
                    if (val != null) {
                        pi = pinIconValueMap.get(val);
                    }
                }

                // Only template values are macro-resolved; a value from pinIconValueMap is used as
                // it stands.
                if (OQUtil.stringIsEmpty(pi)) {
                    pi = pinIconTemplate;
                    if (OQUtil.stringIsEmpty(pi)) {
                        pi = pinColorTemplate;
                    }
                    if (!OQUtil.stringIsEmpty(pi)) {
                        pi = mm.resolveMacro(pi, item);
                    }
                }

                selectImageForPlacemark(pm, pi);
            }
        }

        return pm;
    }

    /**
     * Starts a fresh processing run, unless the data source is still loading, in which case it
     * registers for the update notice and returns early. Rebuilding is driven by empty
     * collections: callers clear locations or kmlParsers beforehand to have them built again.
     */
    public void processDataAndKml() {
        // Both flags are reset on every run, so each run zooms to fit when it completes and counts
        // as not waiting.
        autoZoom = true;
        mapLoading = false;
        // A task still running may have started from lists or settings that have changed since,
        // so its results are dropped; the next task builds whatever is still empty.
        if (processTask != null) {
            processTask.cancel(false);
        }

        // The resolved source may be a plain object or list; only a data store source is watched
        // for updates.
        Object src = resolvedDataSource();

        if (src != null && src instanceof OQDataStore.OQDataSource) {
            OQDataStore ds = OQApp.dataStore();

            String srckey = ds.getSourceIdForSource(src);
            String shrkey = ds.getShareKeyForSource(src);
            // The observer is registered even when the source has finished loading;
            // onDataSourceUpdated unregisters it and reloads the data layer.
            ds.notifyWhenDataSourceUpdated(this, srckey, shrkey);
            // While loading, the map zooms to what it already has and no task starts, so nothing
            // is built from partial data.
            if (((OQDataStore.OQDataSource) src).isLoading()) {
                mapLoading = true;
                showActivityIndicator();
                if (firstZoom || autoZoom) {
                    zoomToFit();
                }
                // layers will be processed when onDataSourceUpdated is called.
                return;
            }
        }

        // The indicator is hidden in layersDidFinishProcessing, after the task has completed.
        showActivityIndicator();
        // add placemarks and process kml on a thread
        processTask = new ProcessTask();
        // The arguments are this controller, the focused data, whether placemarks must be built
        // and whether KML must be parsed. For example, after reloadData locations is empty but
        // kmlParsers is not, so only placemarks are rebuilt.
        processTask.execute(this, focusDataSource(), locations.size() == 0, kmlParsers.size() == 0);
    }

    @Override
    public void reloadAndRefreshDataSource() {
        // The base refreshes the source; then every shape leaves the map before the lists are
        // cleared, because removeAllLayers finds the shapes through locations and kmlParsers.
        super.reloadAndRefreshDataSource();
        removeAllLayers();
        locations.clear();
        locationsByMarkerCode.clear();
        kmlParsers.clear();
        selectedPlacemark = null;
        processDataAndKml();
    }

    /**
     * Rebuilds only the data placemarks: the KML parsers are kept, so ProcessTask parses nothing.
     */
    public void reloadData() {
        removeLayer(kOQDataLayer);
        locations.clear();
        locationsByMarkerCode.clear();
        selectedPlacemark = null;
        processDataAndKml();
    }

    /**
     * Same reset as reloadAndRefreshDataSource, without asking the base controller to refresh the
     * source.
     */
    public void reload() {
        removeAllLayers();
        locations.clear();
        locationsByMarkerCode.clear();
        kmlParsers.clear();
        selectedPlacemark = null;
        processDataAndKml();
    }

    // load and parse the KML resource of a layer; the caller puts the parser into kmlParsers on
    // the UI thread
    public OQKMLParser parseKmlLayer(String layerId) {
        // Returns a parsed layer, or null for an id not in kmlLayers or when the resource yields
        // no data.
        OQResourceManager rm = OQApp.resourceManager();

        byte[] kmlData = null;
        Object layer = kmlLayers.get(layerId);
        if (layer != null) {
            // Loaded synchronously, so this must run off the UI thread, as it does in ProcessTask
            // and KmlLayerTask. A layer whose data cannot be loaded gets no parser.
            Hashtable<String, Object> lr = rm.loadResourceDataSynchronous(layer, false);
            if (lr != null) {
                kmlData = (byte[]) lr.get("data");
            }
            if (kmlData != null) {
                OQKMLParser kmlParser = new OQKMLParser();
                // The parser is returned without being stored; storing it is left to the caller on
                // the UI thread.
                kmlParser.parseKML(kmlData);

                return kmlParser;
            }
        }
        return null;
    }

    /**
     * Builds placemarks and parses KML away from the UI thread, puts them in place on the UI
     * thread, then hands the finished work to layersDidFinishProcessing on the main looper.
     */
    private class ProcessTask extends AsyncTask<Object, Void, Hashtable<String, Object>> {
        OQMapViewController controller;

        @Override
        protected Hashtable<String, Object> doInBackground(Object... params) {
            OQLog.logInfo("Starting thread: " + "OQMapViewController processLayers thread");

            // Kept as given, though the work below calls the enclosing controller's methods
            // directly.
            controller = (OQMapViewController) params[0];

            Object fds = params[1];
            // The kmlParsers entry is always present, possibly empty, while locations is present
            // only when built; onPostExecute relies on both rules.
            Hashtable<String, Object> result = new Hashtable<>();
            Hashtable<String, OQKMLParser> parsers = new Hashtable<>();
            result.put("kmlParsers", parsers);

            // Placemarks are built only when none existed when the task started. Focused data that
            // is an ArrayList gives one placemark per element; any other object is treated as a
            // single item.
            if ((Boolean) params[2] && fds != null) {
                // A fresh list is filled here and swapped in later, so the list the UI thread is
                // drawing is not changed during the build.
                ArrayList<OQPlacemark> locs = new ArrayList<OQPlacemark>();
                if (fds instanceof ArrayList) {
                    ArrayList<Object> arr = (ArrayList<Object>) fds;
                    for (Object item : arr) {
                        OQPlacemark pm = getPlacemarkForItem(item);
                        if (pm != null) {
                            locs.add(pm);
                        }
                    }
                } else {
                    OQPlacemark pm = getPlacemarkForItem(fds);
                    if (pm != null) {
                        locs.add(pm);
                    }
                }

                result.put("locations", locs);
            }

            // Every id in kmlLayers is parsed; a layer that fails to load is left out and gets no
            // parser.
            if ((Boolean) params[3]) {
                for (String layerId : kmlLayers.keySet()) {
                    OQKMLParser p = parseKmlLayer(layerId);
                    if (p != null) {
                        parsers.put(layerId, p);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Hashtable<String, Object> result) {
            super.onPostExecute(result);

            // The UI thread clears and iterates these lists, so the results are put in place
            // here. The locations field is replaced, not filled in place. A layer that a
            // KmlLayerTask has reparsed in the meantime keeps that parser.
            if (result.containsKey("locations")) {
                // Placemarks left in the old list are not removed from the map here; the callers
                // that clear locations remove them first.
                locations = (ArrayList<OQPlacemark>) result.get("locations");
            }
            Hashtable<String, OQKMLParser> parsers = (Hashtable<String, OQKMLParser>) result.get("kmlParsers");
            for (String layerId : parsers.keySet()) {
                if (!kmlParsers.containsKey(layerId)) {
                    kmlParsers.put(layerId, parsers.get(layerId));
                }
            }

            // refresh
            Handler mainHandler = new Handler(OQApp.context().getMainLooper());
            final Runnable notifyData = new Runnable() {
                @Override
                public void run() {
                    layersDidFinishProcessing();
                }
            };
            mainHandler.post(notifyData);
        }
    } // ProcessTask

    /**
     * Loads and parses one layer away from the UI thread. Then, on the UI thread, a visible layer
     * is hidden, so the old parser's shapes leave the map before the new parser replaces it, and
     * it is shown again with the new shapes; the map then zooms again to fit them.
     */
    private class KmlLayerTask extends AsyncTask<String, Void, OQKMLParser> {
        /**
         * Stored in the background step so onPostExecute knows which layer it finished.
         */
        String layerId;

        @Override
        protected OQKMLParser doInBackground(String... params) {
            layerId = params[0];
            return parseKmlLayer(layerId);
        }

        @Override
        protected void onPostExecute(OQKMLParser kmlParser) {
            // Visibility is read before the swap, so only a layer that was showing is shown again.
            boolean current = layerIsVisible(layerId);
            if (current) {
                setLayerVisibility(layerId, false);
            }
            // A layer whose data could not be loaded keeps its earlier parser.
            if (kmlParser != null) {
                kmlParsers.put(layerId, kmlParser);
            }
            if (current) {
                setLayerVisibility(layerId, true);
            }
            if (autoZoom) {
                zoomToFit();
            }
        }
    } // KmlLayerTask

    /**
     * Runs on the UI thread after a processing run, in this order: mark the pins for dropping,
     * draw the visible KML layers, zoom, reapply the saved map type, refresh controls and the
     * error view, hide the indicator, and add the data pins.
     */
    public void layersDidFinishProcessing() {
        needsDrop = true;
        // redraw visible layers
        for (String layerId : kmlLayers.keySet()) {
            // Layers were parsed with nothing drawn, so setting a visible layer to true puts its
            // shapes on the map.
            if (layerIsVisible(layerId)) {
                setLayerVisibility(layerId, true);
            }
        }
        if (firstZoom || autoZoom) {
            zoomToFit();
        }
        firstZoom = false;
        // Map type comes back from the app status value written by the mapTypeX methods, so the
        // user's choice holds across reloads.
        setMapTypeToCurrent();
        resolveControls(true);
        resolveErrorView();
        hideActivityIndicator();
        dropPins();
    }

    // Calculates the region that contains all placemarks. If there are none, the visible region is returned.
    private LatLngBounds getBoundingRegion() {
        // Starts as the visible region, or a zero-size box at 0, 0 without a map, and is kept when
        // no point is gathered below.
        LatLngBounds result;

        if (googleMap != null) {
            result = googleMap.getProjection().getVisibleRegion().latLngBounds;
        } else {
            result = new LatLngBounds(
                    new LatLng(0, 0),
                    new LatLng(0, 0));
        }

        int count = locations.size();
        int pcount = kmlParsers.size();

        OQApp ad = OQApp.appDelegate();
        // Data placemarks are always counted, whether or not the data layer is visible; KML points
        // count only for visible layers.
        if (count != 0 || pcount != 0 || ad.locationAvailable) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            LatLng lastPoint = null;
            int pointCount = 0;

            if (ad.locationAvailable) {
                // The user's position is included when it is shown, or as the only point when
                // there are neither placemarks nor parsers.
                if (showsUserLocation || (count == 0 && pcount == 0)) {
                    LatLng point = ad.getCurrentLocation();

                    lastPoint = point;
                    ++pointCount;
                    builder.include(point);
                }
            }

            if(count > 0) {
                for (OQPlacemark pm : locations) {
                    builder.include(pm.location);
                    lastPoint = pm.location;
                    ++pointCount;
                }
            }

            // pcount counts parsers, including hidden ones, so with only hidden layers pointCount
            // can stay 0 and the visible region is returned.
            if (pcount > 0) {
                for (String layerId : kmlParsers.keySet()) {
                    OQKMLParser kmlParser = kmlParsers.get(layerId);

                    // Both point and overlay placemarks add every coordinate they hold, so a
                    // polygon's outline is fully inside the bounds.
                    if (layerIsVisible(layerId)) {
                        for (OQKMLParser.KMLPlacemark kpm : kmlParser.points()) {
                            for (LatLng ll : kpm.locations()) {
                                builder.include(ll);
                                lastPoint = ll;
                                ++pointCount;
                            }
                        }

                        for (OQKMLParser.KMLPlacemark kpm : kmlParser.overlays()) {
                            for (LatLng ll : kpm.locations()) {
                                builder.include(ll);
                                lastPoint = ll;
                                ++pointCount;
                            }
                        }
                    }
                }
            }

            // One point gives a zero-size box. For example, a point at 52.0, 4.0 becomes the box
            // from 51.99, 3.99 to 52.01, 4.01.
            if (pointCount == 1) {
                // widen a single point into a small area around it
                LatLng point = new LatLng(lastPoint.latitude + 0.01, lastPoint.longitude + 0.01);
                builder.include(point);
                LatLng lowerPoint = new LatLng(lastPoint.latitude - 0.01, lastPoint.longitude - 0.01);
                builder.include(lowerPoint);
            }

            // LatLngBounds.Builder.build throws when nothing was included, hence the guard.
            if(pointCount > 0) {
                result = builder.build();
            }
        }

        return result;
    }

    private void addPlacemarkToMap(OQPlacemark pm) {
        // A placemark that gets no marker on the map is not indexed, so marker clicks cannot find
        // it.
        pm.addToMap(googleMap);

        if (pm.marker != null) {
            int hc = pm.marker.hashCode();
            locationsByMarkerCode.put(hc, pm);
        }
    }

    private void removePlacemarkFromMap(OQPlacemark pm) {
        if (pm.marker != null) {
            // The key is the hash code of the marker the placemark holds, the same key
            // addPlacemarkToMap stored.
            locationsByMarkerCode.remove((pm.marker).hashCode());
        }

        pm.removeFromMap();
    }

    // pins are added without an animated drop
    private void dropPins() {
        // Adds all data placemarks to the map once after a processing run, if the data layer is
        // visible.
        if (googleMap != null) {
            if (locations.size() == 0) {
                return;
            }

            if (needsDrop) {
                // view requires data layer visible
                if (layerIsVisible(kOQDataLayer)) {
                    // The indicator appears only for more than 100 placemarks; exactly 100 shows
                    // none.
                    if (locations.size() > 100) {
                        showActivityIndicator();
                    }

                    for (OQPlacemark pm : locations) {
                        addPlacemarkToMap(pm);
                    }

                    if (locations.size() > 100) {
                        hideActivityIndicator();
                    }
                }
                // Cleared even when the data layer is hidden; showing the layer later adds the
                // pins through setLayerVisibility.
                needsDrop = false;
            }
        }
    }


    // DATA SOURCE UPDATE LISTENER

    @Override
    public void onDataSourceUpdated(String dataSourceId, String shareKey) {
        // One notice per registration: the observer leaves every source, and processDataAndKml
        // registers it again if it waits for loading.
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);

        if(isActivityIndicatorShowing()) {
            hideActivityIndicator();
        }

        // reload the data on the UI thread
        Handler mainHandler = new Handler(OQApp.context().getMainLooper());
        final Runnable notifyData = new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        };
        mainHandler.post(notifyData);

        // Runs at once, before the posted reloadData.
        resolveErrorView();
    }

    /**
     * Reapplies configuration: changes that affect placemarks drop the built placemarks, changes
     * that affect KML drop the parsers and reset visibility, and one processing run rebuilds
     * whatever was dropped.
     */
    @Override
    public void applyProperties(Hashtable<String, Object> properties) {
        super.applyProperties(properties);

        boolean bProcess = false;
        // Any of these keys means placemarks must be rebuilt: the old ones leave the map and the
        // lists are emptied, since ProcessTask builds placemarks only when locations is empty.
        if (properties.containsKey("dataSource") ||
                properties.containsKey("dataSourceId") ||
                properties.containsKey("dataSourceKeyPath") ||
                properties.containsKey("locationQuery") ||
                properties.containsKey("calloutTitleDisplayTemplate") ||
                properties.containsKey("calloutSubtitleDisplayTemplate") ||
                properties.containsKey("pinColorTemplate") ||
                properties.containsKey("pinIconTemplate") ||
                properties.containsKey("pinIconMapField") ||
                properties.containsKey("pinIconValueMap") ||
                properties.containsKey("leftCalloutAccessoryAction") ||
                properties.containsKey("rightCalloutAccessoryAction") ||
                properties.containsKey("animatesDrop") ||
                properties.containsKey("showsUserLocation")) {

            if(locations.size() > 0) {
                removePlacemarks(locations);
                locations.clear();
                locationsByMarkerCode.clear();
            }

            bProcess = true;
        }
        // The pin template keys appear in both lists, so a change to them rebuilds placemarks and
        // KML parsers alike.
        if (properties.containsKey("kmlLayers") ||
                properties.containsKey("kmlLayerPlacemarkIcons") ||
                properties.containsKey("pinColorTemplate") ||
                properties.containsKey("pinIconTemplate") ||
                properties.containsKey("showsKmlLayers")) {
            // discard KML caches
            for (String s : kmlParsers.keySet()) {
                // Shapes leave the map before the parsers are dropped; afterwards they could not
                // be reached.
                OQKMLParser kmlParser = kmlParsers.get(s);
                removePlacemarks(kmlParser.overlays());
                removePlacemarks(kmlParser.points());
            }
            kmlParsers.clear();

            // reset layer visibilities
            boolean currentDataVisibility = false;
            // The data layer keeps its visibility across the reset, defaulting to hidden when it
            // had no entry.
            if (layerVisibility.containsKey(kOQDataLayer)) {
                currentDataVisibility = layerVisibility.get(kOQDataLayer);
            }
            layerVisibility.clear();

            // KML layers go back to showsKmlLayers; any visibility set by hand before is lost.
            layerVisibility.put(kOQDataLayer, currentDataVisibility);
            for (String s : kmlLayers.keySet()) {
                layerVisibility.put(s, showsKmlLayers);
            }

            bProcess = true;
        }
        // One processing run at most, even when both groups of keys match.
        if (bProcess) {
            processDataAndKml();
        }
    }

    // INSTANCE METHODS

    public void hideUserLocation() {
        // The flag changes even without a map, so the next setUpMapIfNeeded applies it.
        showsUserLocation = false;
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }
    }

    public void showUserLocation() {
        showsUserLocation = true;
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);

            // The zoom now includes the user's position, because getBoundingRegion checks
            // showsUserLocation.
            if (autoZoom) {
                zoomToFit();
            }
        }
    }

    public void toggleUserLocationVisibility() {
        if (googleMap != null) {
            // Follows the map's own setting rather than the flag, and does nothing before the map
            // exists.
            if (googleMap.isMyLocationEnabled()) {
                hideUserLocation();
            } else {
                showUserLocation();
            }
        }
    }

    public void setUserLocationVisibility(String visible) {
        // Case-insensitive: "ON" and "Off" work; any other value is ignored.
        if (!OQUtil.stringIsEmpty(visible)) {
            visible = visible.toLowerCase();
            if (OQUtil.OQEqual(visible, "on")) {
                showUserLocation();
            } else if (OQUtil.OQEqual(visible, "off")) {
                hideUserLocation();
            }
        }
    }

    /**
     * True only when the location is shown and the current position lies within the visible
     * bounds.
     */
    public boolean userLocationVisible() {
        boolean result = false;

        if (googleMap != null) {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (showsUserLocation) {
                if (bounds.contains(OQApp.appDelegate().getCurrentLocation())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Each map type setter also records its name in the app status, which setMapTypeToCurrent
     * reads back; without a map nothing is recorded.
     */
    public void mapTypeStandard() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // save current map type in app status
            OQApp.appDelegate().setStatusValue("standard", "map_display_type");
        }
    }

    public void mapTypeSatellite() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            // save current map type in app status
            OQApp.appDelegate().setStatusValue("satellite", "map_display_type");
        }
    }

    public void mapTypeHybrid() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // save current map type in app status
            OQApp.appDelegate().setStatusValue("hybrid", "map_display_type");
        }
    }

    /**
     * Case-insensitive; values other than standard, hybrid and satellite change nothing.
     */
    public void setMapType(String type) {
        if (!OQUtil.stringIsEmpty(type)) {
            type = type.toLowerCase();
            if (OQUtil.OQEqual(type, "standard")) {
                mapTypeStandard();
            } else if (OQUtil.OQEqual(type, "hybrid")) {
                mapTypeHybrid();
            } else if (OQUtil.OQEqual(type, "satellite")) {
                mapTypeSatellite();
            }
        }
    }

    public String mapType() {
        String result = "standard";

        // Any other type, such as terrain or normal, and the case with no map, report "standard".
        if (googleMap != null) {
            int type = googleMap.getMapType();
            if (type == GoogleMap.MAP_TYPE_HYBRID) {
                result = "hybrid";
            } else if (type == GoogleMap.MAP_TYPE_SATELLITE) {
                result = "satellite";
            }
        }

        return result;
    }

    /**
     * Consistent with mapType: no map counts as standard.
     */
    public boolean isMapTypeStandard() {
        return googleMap == null || googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL;
    }

    public boolean isMapTypeSatellite() {
        return googleMap != null && googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
    }

    public boolean isMapTypeHybrid() {
        return googleMap != null && googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID;
    }

    public void setMapTypeToCurrent() {
        // returns the previously saved type, or "standard"
        String c = OQApp.appDelegate().statusValueForKey("map_display_type");

        // An empty or missing status gives "standard", which setMapType then applies.
        if (OQUtil.stringIsEmpty(c)) {
            c = "standard";
        }

        setMapType(c);
    }

    public void zoomToUser() {
        if (showsUserLocation && googleMap != null) {
            // Zoom level 15 centered on the current position, only while the location is shown.
            CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(OQApp.appDelegate().getCurrentLocation(), 15);

            googleMap.animateCamera(cam);
        }
    }

    /**
     * Animates the camera to the bounds from getBoundingRegion, with 40 dp of padding on every
     * side.
     */
    public void zoomToFit() {
        if (googleMap != null) {
            LatLngBounds llb = getBoundingRegion();
            int padding = OQUtil.dpToPx(40);

            int w = mapView.getWidth();
            int h = mapView.getHeight();
            // before layout the view has no size; fall back to the screen size
            if (w == 0) {
                // The screen size stands in before layout, when the view reports a width of 0.
                final DisplayMetrics displayMetrics = OQApp.resources().getDisplayMetrics();
                w = displayMetrics.widthPixels;
                h = displayMetrics.heightPixels;
            }

            // The form with explicit width and height works even before the map view has been laid
            // out.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(llb, w, h, padding);
            googleMap.animateCamera(cu);
        }
    }

    public void zoomToLayer(String layerId) {
        OQLog.logNotYetImplemented();
    }

    // visibility check
    private boolean layerIsVisible(String layerId) {
        // An unknown id counts as hidden.
        boolean result = false;

        if (layerVisibility.containsKey(layerId)) {
            result = layerVisibility.get(layerId);
        }

        return result;
    }

    /**
     * Every element that is not an OQPlacemark is cast to a KML placemark, so the list may hold
     * only these two types; data placemarks also leave the marker index.
     */
    private void removePlacemarks(ArrayList<?> placemarks) {
        for (Object pm : placemarks) {
            if (pm instanceof OQPlacemark) {
                removePlacemarkFromMap((OQPlacemark) pm);
            } else {
                ((OQKMLParser.KMLPlacemark) pm).removeFromMap();
            }
        }
    }

    /**
     * Takes the shapes off the map but keeps the placemarks, parsers and visibility entries, so
     * the layer can be drawn again from them. An id with no parser changes nothing.
     */
    public void removeLayer(String layerId) {
        if (OQUtil.OQEqual(layerId, kOQDataLayer)) {
            removePlacemarks(locations);
        } else {
            OQKMLParser kmlParser = kmlParsers.get(layerId);
            if (kmlParser != null) {
                removePlacemarks(kmlParser.overlays());
                removePlacemarks(kmlParser.points());
            }
        }
    }

    public void removeLayers(ArrayList<String> layers) {
        for (String layerId : layers) {
            removeLayer(layerId);
        }
    }

    /**
     * Covers the data layer and every id in kmlLayers.
     */
    public void removeAllLayers() {
        removeLayer(kOQDataLayer);
        for (String layerId : kmlLayers.keySet()) {
            removeLayer(layerId);
        }
    }

    /**
     * Removes each shape of the layer and adds it back only if the layer's recorded visibility is
     * true; this does nothing without a map.
     */
    private void redrawLayer(String layerId) {
        if (googleMap != null) {
            boolean state = false;

            if (OQUtil.OQEqual(layerId, kOQDataLayer)) {
                if (layerVisibility.containsKey(layerId)) {
                    state = layerVisibility.get(layerId);
                }
                for (OQPlacemark pm : locations) {
                    removePlacemarkFromMap(pm);
                    if (state) {
                        addPlacemarkToMap(pm);
                    }
                }
            } else {
                OQKMLParser kmlParser = kmlParsers.get(layerId);
                Object img = kmlLayerPlacemarkIcons.get(layerId);
                if (kmlParser != null) {
                    ArrayList<OQKMLParser.KMLPlacemark> overlays = kmlParser.overlays();
                    ArrayList<OQKMLParser.KMLPlacemark> annotations = kmlParser.points();
                    state = false;
                    if (layerVisibility.containsKey(layerId)) {
                        state = layerVisibility.get(layerId);
                    }

                    for (OQKMLParser.KMLPlacemark kpm : overlays) {
                        kpm.removeFromMap();
                        if (state) {
                            kpm.addToMap(googleMap);
                        }
                    }

                    for (OQKMLParser.KMLPlacemark kpm : annotations) {
                        kpm.removeFromMap();
                        if (state) {
                            OQLog.logNotYetImplemented("Custom pin offset");
                            // The layer's icon is applied again each time points are added, so a
                            // changed icon entry takes effect on the next redraw.
                            kpm.setCustomImageWithCenterOffset(img, null);
                            kpm.addToMap(googleMap);
                        }
                    }
                }
            }
        }
    }

    private void redrawAllLayers() {
        for (String layerId : kmlLayers.keySet()) {
            redrawLayer(layerId);
        }
        // The data layer is redrawn last, after every KML layer.
        redrawLayer(kOQDataLayer);
    }

    // visibility settings
    public void setLayerVisibility(String layerId, boolean state) {
        // Records the new state only when it can be applied: nothing happens without a map, and a
        // KML layer with no parser keeps its old entry.
        if (googleMap != null) {
            if (OQUtil.OQEqual(layerId, kOQDataLayer)) {
                for (OQPlacemark pm : locations) {
                    if (state) {
                        addPlacemarkToMap(pm);
                    } else {
                        removePlacemarkFromMap(pm);
                    }
                }
                // The data layer's state is recorded even when locations is empty.
                layerVisibility.put(layerId, state);
            } else {
                OQKMLParser kmlParser = kmlParsers.get(layerId);
                Object img = kmlLayerPlacemarkIcons.get(layerId);
                if (kmlParser != null) {
                    ArrayList<OQKMLParser.KMLPlacemark> overlays = kmlParser.overlays();
                    ArrayList<OQKMLParser.KMLPlacemark> annotations = kmlParser.points();

                    for (OQKMLParser.KMLPlacemark kpm : overlays) {
                        if (state) {
                            kpm.addToMap(googleMap);
                        } else {
                            kpm.removeFromMap();
                        }
                    }
                    for (OQKMLParser.KMLPlacemark kpm : annotations) {
                        if (state) {
                            OQLog.logNotYetImplemented("Custom pin offset");
                            kpm.setCustomImageWithCenterOffset(img, null);
                            kpm.addToMap(googleMap);
                        } else {
                            kpm.removeFromMap();
                        }
                    }
                    layerVisibility.put(layerId, state);
                }
            }
        }
    }

    /**
     * Returns true when the requested state differs from the recorded one, with a missing entry
     * read as false, whether or not setLayerVisibility could apply it. For example, showing a
     * layer with no entry returns true, while hiding it returns false and does nothing.
     */
    public boolean changeLayerVisibility(String layerId, boolean state) {
        boolean result = false;

        Boolean b = false;
        if (layerVisibility.containsKey(layerId)) {
            b = layerVisibility.get(layerId);
        }

        if (b != null) {
            // The Boolean is unboxed here, so values are compared, not objects.
            if (b != state) {
                setLayerVisibility(layerId, state);
                result = true;
            }
        }

        return result;
    }

    /**
     * The show, hide and toggle methods zoom only when the visibility changed.
     */
    public void showLayer(String layerId) {
        if (changeLayerVisibility(layerId, true)) {
            if (autoZoom) {
                zoomToFit();
            }
        }
    }

    public void hideLayer(String layerId) {
        if (changeLayerVisibility(layerId, false)) {
            if (autoZoom) {
                zoomToFit();
            }
        }
    }

    public void toggleLayerVisibility(String layerId) {
        boolean current = layerIsVisible(layerId);
        if (changeLayerVisibility(layerId, !current)) {
            if (autoZoom) {
                zoomToFit();
            }
        }
    }

    public void reloadLayer(String layerId) {
        // For the data layer, the source is refreshed and the placemarks are rebuilt. Execution
        // then continues below, where parseKmlLayer finds nothing for an id not in kmlLayers.
        if (OQUtil.OQEqual(layerId, kOQDataLayer)) {
            // The data source is refreshed through the base controller only, which keeps KML
            // parsers and the other layers intact.
            super.reloadAndRefreshDataSource();
            if(locations.size() > 0) {
                removeLayer(kOQDataLayer);
            }
            locations.clear();
            locationsByMarkerCode.clear();
            processDataAndKml();
        }

        // The layer is loaded and parsed on a background task, which then puts its new shapes in
        // place of the old ones.
        new KmlLayerTask().execute(layerId);
        // This zoom uses what is already drawn; KmlLayerTask zooms again when its parse completes.
        if (autoZoom) {
            zoomToFit();
        }
    }

    /**
     * Ids are matched against the list through OQUtil.indexForStringInArrayList; listed ids that
     * are neither in kmlLayers nor the data layer are ignored. At most one zoom follows, and only
     * if a layer changed.
     */
    public void showLayers(ArrayList<String> layerIds) {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (OQUtil.indexForStringInArrayList(layerIds, layerId) >= 0) {
                if (changeLayerVisibility(layerId, true)) {
                    zoom = true;
                }
            }
        }

        if (OQUtil.indexForStringInArrayList(layerIds, kOQDataLayer) >= 0) {
            if (changeLayerVisibility(kOQDataLayer, true)) {
                zoom = true;
            }
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    /**
     * Same matching and single zoom as showLayers, hiding instead.
     */
    public void hideLayers(ArrayList<String> layerIds) {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (OQUtil.indexForStringInArrayList(layerIds, layerId) >= 0) {
                if (changeLayerVisibility(layerId, false)) {
                    zoom = true;
                }
            }
        }

        if (OQUtil.indexForStringInArrayList(layerIds, kOQDataLayer) >= 0) {
            if (changeLayerVisibility(kOQDataLayer, false)) {
                zoom = true;
            }
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    /**
     * Each listed layer flips from its own current state, so a list mixing shown and hidden layers
     * swaps them both.
     */
    public void toggleLayersVisibility(ArrayList<String> layerIds) {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (OQUtil.indexForStringInArrayList(layerIds, layerId) >= 0) {
                boolean current = layerIsVisible(layerId);
                if (changeLayerVisibility(layerId, !current)) {
                    zoom = true;
                }
            }
        }

        if (OQUtil.indexForStringInArrayList(layerIds, kOQDataLayer) >= 0) {
            if (changeLayerVisibility(kOQDataLayer, !layerIsVisible(kOQDataLayer))) {
                zoom = true;
            }
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    /**
     * Each listed KML layer is reparsed on its own task; a listed data layer goes through
     * reloadLayer, which refreshes the source and rebuilds the placemarks.
     */
    public void reloadLayers(ArrayList<String> layerIds) {
        for (String layerId : kmlLayers.keySet()) {
            if (OQUtil.indexForStringInArrayList(layerIds, layerId) >= 0) {
                new KmlLayerTask().execute(layerId);
            }
            if (autoZoom) {
                zoomToFit();
            }
        }

        if (OQUtil.indexForStringInArrayList(layerIds, kOQDataLayer) >= 0) {
            reloadLayer(kOQDataLayer);
        }
    }

    public void showAllKmlLayers() {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (changeLayerVisibility(layerId, true)) {
                zoom = true;
            }
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    public void hideAllKmlLayers() {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (changeLayerVisibility(layerId, false)) {
                zoom = true;
            }
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    public void toggleAllKmlLayersVisibility() {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            boolean current = layerIsVisible(layerId);
            if (changeLayerVisibility(layerId, !current)) {
                zoom = true;
            }
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    /**
     * One task per layer; AsyncTask's default executor runs them one after another, and each task
     * zooms again when done.
     */
    public void reloadAllKmlLayers() {
        for (String layerId : kmlLayers.keySet()) {
            new KmlLayerTask().execute(layerId);
        }
        if (autoZoom) {
            zoomToFit();
        }
    }

    /**
     * Shows every KML layer and then the data layer, with one zoom if any of them changed.
     */
    public void showAllLayers() {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (changeLayerVisibility(layerId, true)) {
                zoom = true;
            }
        }

        if (changeLayerVisibility(kOQDataLayer, true)) {
            zoom = true;
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    /**
     * Hides every KML layer and then the data layer, with one zoom if any of them changed.
     */
    public void hideAllLayers() {
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            if (changeLayerVisibility(layerId, false)) {
                zoom = true;
            }
        }

        if (changeLayerVisibility(kOQDataLayer, false)) {
            zoom = true;
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    // convenience for mixed layer :)
    public void toggleAllLayersVisibility() {
        // Each layer flips from its own current state, the data layer included.
        boolean zoom = false;

        for (String layerId : kmlLayers.keySet()) {
            boolean current = layerIsVisible(layerId);
            if (changeLayerVisibility(layerId, !current)) {
                zoom = true;
            }
        }

        if (changeLayerVisibility(kOQDataLayer, !layerIsVisible(kOQDataLayer))) {
            zoom = true;
        }

        if (autoZoom && zoom) {
            zoomToFit();
        }
    }

    // convenience for mixed layer :)
    public void reloadAllLayers() {
        // Empties the map and the lists, then reloadAndRefreshDataSource refreshes the source and
        // starts processing from scratch.
        removeAllLayers();
        locations.clear();
        locationsByMarkerCode.clear();
        kmlParsers.clear();
        reloadAndRefreshDataSource();
    }

    /**
     * Supplies the whole info window for every marker from one view inflated once and refilled on
     * each call; the map draws the returned view as an image.
     */
    class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final OQMapViewController controller;
        private final View mWindow;

        MapInfoWindowAdapter(OQMapViewController ctrlr) {
            controller = ctrlr;
            // Inflated with no parent, since the map only draws the view and never attaches it.
            mWindow = getActivity().getLayoutInflater().inflate(OQUtil.resourceIdFromName("map_info_window", "layout"), null);
        }

        /**
         * Returning a view here means getInfoContents is never consulted.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // only used if above returns null
            return null;
        }

        private void render(Marker marker, View view) {
            // Finds the placemark behind the marker by identity, data placemarks first and KML
            // points after; a later match in locations replaces an earlier one.
            selectedPlacemark = null;

            for (OQPlacemark pm : locations) {
                if (marker == pm.marker) {
                    selectedPlacemark = pm;
                }
            }

            if (selectedPlacemark == null) {
                for (String pid : kmlParsers.keySet()) {
                    OQKMLParser p = kmlParsers.get(pid);
                    ArrayList<OQKMLParser.KMLPlacemark> points = p.points();
                    // only the first point of each layer is compared
                    for (OQKMLParser.KMLPlacemark pm : points) {
                        if (marker == pm.getShape()) {
                            selectedPlacemark = pm;
                        }
                        break;
                    }

                    if (selectedPlacemark != null) {
                        break;
                    }
                }
            }

            OQConfiguredAction leftCalloutAccessoryAction = controller.leftCalloutAccessoryAction;
            OQConfiguredAction rightCalloutAccessoryAction = controller.rightCalloutAccessoryAction;

            // Resource id 0 leaves the left accessory without an image; the right accessory always
            // shows the disclosure indicator.
            int left = 0;
            int right = OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator", "drawable");

            ImageView iv;
            int ar = OQUtil.resourceIdFromName("leftAccessory", "id");
            // A name that resolves to id 0, or a layout without that view, is skipped.
            if (ar != 0) {
                iv = (ImageView) view.findViewById(ar);
                if (iv != null) {
                    iv.setImageResource(left);
                }
            }
            ar = OQUtil.resourceIdFromName("rightAccessory", "id");
            if (ar != 0) {
                iv = (ImageView) view.findViewById(ar);
                if (iv != null) {
                    iv.setImageResource(right);
                }
            }

            // Data pins carry texts set in onMarkerClick; other markers show whatever title and
            // snippet they have, or empty text when none.
            String title = marker.getTitle();
            TextView titleUi = ((TextView) view.findViewById(OQUtil.resourceIdFromName("title", "id")));
            if (title != null) {
                SpannableString titleText = new SpannableString(title);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }

            // The subtitle view is filled the same way, with empty text when the marker has no
            // snippet.
            String subtitle = marker.getSnippet();
            TextView subtitleUi = ((TextView) view.findViewById(OQUtil.resourceIdFromName("subtitle", "id")));
            if (subtitle != null) {
                SpannableString subtitleText = new SpannableString(subtitle);
                subtitleUi.setText(subtitleText);
            } else {
                subtitleUi.setText("");
            }
        }
    }
}
