/*
 * An Android Application subclass that acts as the process-wide hub for the app: onCreate stores
 * the single instance and the application context in statics, and static accessors create and
 * cache the managers, device facts and the parsed Info.plist the first time each is asked for.
 * applicationDidFinishLaunchingWithOptions sets the logging levels, sends an app-start analytic,
 * records version and start-count preferences and starts the Google Play location client.
 * loadConfigurationIfNeeded reads the pending command fields to load or refresh configs and then
 * clears them. Other helpers derive device identifiers, keep a status table, show or hide the
 * activity indicator through the current main activity, and turn addresses or coordinates into
 * positions.
 */
package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;

import controllers.OQMainActivity;
import controllers.OQViewController;

import dataType.OQDataTypeHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Implements the Google Play client callbacks so that the LocationClient built during launch can
 * take this instance as both its connection and its failure listener.
 */
public class OQApp extends Application
	implements
		GooglePlayServicesClient.ConnectionCallbacks,
    	GooglePlayServicesClient.OnConnectionFailedListener
{
	/**
	 * Set true by initInstance and reset, and cleared by loadConfigurationIfNeeded. Together with
	 * reloadNeeded it decides whether that method displays a config or only loads it.
	 */
	public boolean launching;
	/**
	 * Read by loadConfigurationIfNeeded, which acts on "reset", "download", "inspector" and
	 * "restart". That method then sets this field, commandParams, commandApprove and
	 * commandApproveText back to their empty values.
	 */
	public String command;
	public Hashtable<String, Object> commandParams;
	public boolean placemarkUpdating;
	public Hashtable<String, Object> placemark;
	public boolean commandApprove;
	public String commandApproveText;
	/**
	 * The stored start count plus one, computed during launch and written back to preferences in
	 * the same step.
	 */
	public int appStarts;
	public String currentOrientationModifier;
	public boolean iPadIdiom;
	public Hashtable<String, Object> userData;
	public boolean logAnalyticsToConsole;
	public int logConsoleLevel;
	public int logReportLevel;
	/**
	 * Created in initInstance, so it is null until onCreate has run. Written through
	 * setStatusValue, which never stores null because Hashtable rejects null values.
	 */
	public Hashtable<String, String> status;
	public boolean reloadNeeded;
	public boolean forceUpdate;
	public String currentPlatformModifier;
	public boolean startupActionInvoked;
	public boolean googlePlayServicesAvailable;
    /**
     * Created at most once, in applicationDidFinishLaunchingWithOptions. connect() is
     * asynchronous, so isConnected() can still be false right after it.
     */
    public LocationClient locationManager;
    /**
     * Passed as the request code both when starting a Play services resolution and when building
     * the Play services error dialog.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public boolean locationAvailable;
    public boolean reportLoggingEnabled;
    public boolean blockShake;
    public Date enteredForeground;
    public Date foregroundStateChanged;
    public boolean optedIn;
    public boolean optInAnswered;


	/**
	 * These three are filled from Info.plist and the derived identifiers during launch, and stay
	 * null until then.
	 */
	String appId;
    String uniqueOQIdentifier;
    String uniqueOQMAIdentifier;
	public boolean userAvailable;
	/**
	 * Accepts only whitespace, digits, commas, dots and hyphens. "40.7, -74.0" matches, while
	 * "Main St" goes to geocoding. The empty string also matches.
	 */
	private static Pattern latLngPattern = Pattern.compile("^[\\s\\d,.-]*$");
	
    public static final String kOQUniqueOQIdentifier = "uniqueOQIdentifier";
    public static final String kOQUniqueOQMAIdentifier = "uniqueOQMAIdentifier";

	public static final String kOQModClass_Base = "base";
	public static final String kOQModClass_Error = "error";
	public static final String kOQModClass_Platform = "platform";
	public static final String kOQModClass_Orientation = "orientation";
	
	public static final String kOQModifier_LandscapeLeft = "-LandscapeLeft";
	public static final String kOQModifier_LandscapeRight = "-LandscapeRight";
	public static final String kOQModifier_Landscape = "-Landscape";
	public static final String kOQModifier_PortraitUpsideDown = "-PortraitUpsideDown";
	public static final String kOQModifier_iPad = "~ipad";

	public static final String kOQMapsApiKey = "YOUR_MAPS_API_KEY";
	
	// static
	private static OQApp _sharedInstance;
	/**
	 * Returns null before onCreate and after reset(). The accessors below that call methods on it
	 * will throw in that window.
	 */
	public static OQApp sharedInstance() { return _sharedInstance; }
	public static OQApp appDelegate() { return _sharedInstance; }
	
	private static Context _context;
	public static Context context() { return _context; }
	
	private static Activity _activity;
	public static Activity activity() { return _activity; }
	/**
	 * Null when no activity has been set or the current one is not an OQMainActivity.
	 */
	public static OQMainActivity mainActivity() { return (_activity != null && _activity instanceof OQMainActivity) ? (OQMainActivity) _activity : null; }
	/**
	 * Only this setter and reset() change the current activity. Everything here that needs an
	 * Activity reads whatever was last passed in.
	 */
	public static void setAppActivity(Activity act) { _activity = act; }
	public static OQViewController activeViewController() { return (_activity != null && _activity instanceof OQMainActivity) ? ((OQMainActivity) _activity).viewController() : null; }
	/**
	 * Returns the main activity's view controller for both tabbed and untabbed layouts, or null
	 * when there is no OQMainActivity.
	 */
	public static Object rootViewController() {
		Object rvc = null;
		if ((_activity != null) && (_activity instanceof OQMainActivity)) {
			if (((OQMainActivity) _activity).isTabbed()) {
				rvc = ((OQMainActivity) _activity).viewController();
			}
			else {
				rvc = ((OQMainActivity) _activity).viewController();
			}
		}
		return rvc;
	}
	private static OQViewController _viewMacroViewController;
	/**
	 * An explicitly set controller wins. With none set, this falls back to the active view
	 * controller, which can itself be null.
	 */
	public static OQViewController viewMacroViewController() { return (_viewMacroViewController != null) ? _viewMacroViewController : activeViewController(); }
	public static void setViewMacroViewController(OQViewController vc) { _viewMacroViewController = vc; }
	
	private static Hashtable<String, Object> _infoDictionary;		// The contents of Info.plist
	/**
	 * Parses the Info.plist asset on first use and caches the result. A missing or unparseable
	 * file is logged, and an empty table is cached instead, so callers get a non-null map and
	 * later calls do not retry the parse.
	 */
	public static Hashtable<String, Object> infoDictionary() {
		if (_infoDictionary == null) {
			NSObject root = null;
			try (InputStream is = _sharedInstance.getAssets().open("Info.plist")) {
				root = PropertyListParser.parse(is);
			}
			catch (Exception e) {
				OQLog.logException(e);
			}
			if (root != null) {
				_infoDictionary = (Hashtable<String, Object>) OQSerialize.objectFromPropertyList(root);
			}
			if (_infoDictionary == null) {
				OQLog.logCritical("Unable to load Info.plist");
				_infoDictionary = new Hashtable<String, Object>();
			}
		}
		return _infoDictionary;
	}
	public static Resources resources() { return _sharedInstance.getResources(); }

	private static OQDataTypeHelper _dataTypeHelper;
	/**
	 * Same lazy pattern as the managers below: each is built on the first call and kept until
	 * reset() nulls its field, after which the next call builds a fresh instance.
	 */
	public static OQDataTypeHelper dataTypeHelper() {
		if (_dataTypeHelper == null) {
			_dataTypeHelper = new OQDataTypeHelper();
		}
		return _dataTypeHelper;
	}

	private static OQControllerManager _controllerManager;
	public static OQControllerManager controllerManager() { 
		if (_controllerManager == null) {
			_controllerManager = new OQControllerManager();
		}
		return _controllerManager;
	}

	private static OQStyleManager _styleManager;
	public static OQStyleManager styleManager() {
		if (_styleManager == null)
			_styleManager = new OQStyleManager();
		return _styleManager;
	}	

	private static OQMacroManager _macroManager;
	public static OQMacroManager  macroManager() {
		if (_macroManager == null) {
			_macroManager = new OQMacroManager();
		}	
		return _macroManager;
	}

	private static OQConfigManager _configManager;
	public static OQConfigManager  configManager() {
		if (_configManager == null) {
			_configManager = new OQConfigManager();
		}
		return _configManager;
	}

	private static OQResourceManager _resourceManager;
	public static OQResourceManager resourceManager() {
		if (_resourceManager == null) {
			_resourceManager = new OQResourceManager();
		}
		return _resourceManager;
	}
	
	private static OQDataStore _dataStore;
	public static OQDataStore dataStore() {
		if (_dataStore == null) {
			_dataStore = new OQDataStore();
		}
		return _dataStore;		
	}

	private static OQActionManager _actionManager;
	public static OQActionManager actionManager() {
		if (_actionManager == null) { 
			_actionManager = new OQActionManager();
		}
		return _actionManager;
	}
	
	private static Hashtable<String, String> _device;
	/**
	 * Built once and cached, with every value as a string. The two identifier entries call the
	 * instance methods, so this needs onCreate to have run.
	 */
	public static Hashtable<String, String> Device() {
		if (_device == null) {
			_device = new Hashtable<String, String>();
			_device.put("localizedModel", Build.MODEL);
			_device.put("model", Build.MODEL);
			_device.put("manufacturer", Build.MANUFACTURER);
			_device.put("brand", Build.BRAND);
			_device.put("platform", Build.DEVICE + ", " + Build.PRODUCT);
			_device.put("platformRaw", Build.DEVICE + ", " + Build.PRODUCT);
			// The device name comes from the Bluetooth adapter. A missing adapter, an exception or
			// a null name falls back to the localized "strUnknown" string.
			String name = null;
			try {
				BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
				if (ba != null) {
					name = ba.getName();
				}
			}
			catch (Exception e) {
				OQLog.logWarning("Unable to obtain Bluetooth adapter");
			}
			if (name == null) {
				name = OQUtil.localizedString("strUnknown");
			}
			_device.put("name", name);
			_device.put("systemName", "Android");
			_device.put("systemVersion", Build.VERSION.RELEASE);
			_device.put(kOQUniqueOQIdentifier, _sharedInstance.getOQID());
			_device.put(kOQUniqueOQMAIdentifier, _sharedInstance.getOQMAID());
			_device.put("localeIdentifier", Locale.getDefault().toString());
			_device.put("isPassLibraryAvailable", "YES");
			_device.put("isEventStoreAvailable", "NO");
			_device.put("isReminderStoreAvailable", "NO");
		}
		return _device;
	}
	
	private static Hashtable<String, Object> _handoff;
	/**
	 * A simple key-value drop box for passing objects between callers. A later put replaces the
	 * earlier value, and null keys or values throw because the store is a Hashtable.
	 */
	public static void passHandoff(String key, Object value) {
		if (_handoff == null) {
			_handoff = new Hashtable<String, Object>();
		}
		_handoff.put(key, value);
	}
	/**
	 * Reads without removing, so the value stays for later takers. Returns null before anything
	 * has been passed.
	 */
	public static Object takeHandoff(String key) {
		return _handoff == null ? null : _handoff.get(key);
	}
	
	// instance

	protected void initInstance() {
		// There's only a single instance for the whole application, 
		// so be sure to reset its state if you define any instance data!
		//
		launching = true;
		// The three logging fields start from OQLog's defaults. Launch may override them later
		// from Info.plist and preferences.
		currentOrientationModifier = "";
		logAnalyticsToConsole = OQLog.LOG_ANALYTICS_TO_CONSOLE();
		logConsoleLevel = OQLog.LOG_CONSOLE_LEVEL();
		logReportLevel = OQLog.LOG_REPORT_LEVEL();
		status = new Hashtable<String, String>();
		enteredForeground = Calendar.getInstance().getTime();
		currentPlatformModifier = "";
	}
	@Override
	public void onCreate() {
		if (OQLog.waitForDebugger) {
			// Blocks until a debugger attaches, before any state is set up.
			Debug.waitForDebugger();
		}
		super.onCreate();
		// The instance and context must be stored before initInstance and before any static
		// accessor runs, because infoDictionary(), Device() and resources() all go through
		// _sharedInstance.
		_sharedInstance = this;
		_context = getApplicationContext();
		initInstance();
		OQLog.logInfo("OQApp.onCreate");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		OQLog.logInfo("OQApp.onConfigurationChanged");
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		OQLog.logInfo("OQApp.onLowMemory");		
	}

	/**
	 * Nulls the static instance, context, activity and cached managers so the next accessor calls
	 * rebuild them. Until onCreate runs again, accessors that use _sharedInstance will throw
	 * NullPointerException.
	 */
	public void reset() {
		launching = true;
		_sharedInstance = null;
		_context = null;
		_activity = null;
		_viewMacroViewController = null;
		_infoDictionary = null;
		_dataTypeHelper = null;
		_styleManager = null;
		_controllerManager = null;
		_macroManager = null;
		_configManager = null;
		_resourceManager = null;
		_dataStore = null;
		_actionManager = null;
	}
	
	@Override
	public void onTerminate() {
		reset();
		super.onTerminate();
	}

	public String getMacAddress() {
	    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    return wm.getConnectionInfo().getMacAddress();
	}
	
	/**
	 * Hashes the Wi-Fi MAC address with SHA1 and then hashes that digest with md5, so the same MAC
	 * always gives the same string.
	 */
	public String getOQMAID() { // quasi-persistent ID derived from the device MAC address
		String oqmacid = getMacAddress();
		return OQUtil.md5(OQUtil.SHA1(oqmacid));
	}

	/**
	 * Tries three sources in turn: ANDROID_ID, then the MAC-derived ID, then the telephony device
	 * ID. The first non-empty one is turned into a name-based UUID, so a given source value always
	 * maps to the same UUID string. Returns "" if none is available or hashing fails.
	 */
	public String getOQID() {	// device version of the uuid or uniqueOQIdentifier
		String oqid = Settings.Secure.getString(  this.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ((oqid != null) && "9774d56d682e549c".equals(oqid)) { // this is a known bad android_id, so pretend it's null and move on
            oqid = null;
		}
		// The listed ANDROID_ID value was cleared to null above, so it falls through to the
		// MAC-derived ID here like a missing ID would.
		if (OQUtil.stringIsEmpty(oqid)) {
			oqid = getOQMAID();
		}
		if (OQUtil.stringIsEmpty(oqid)) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    oqid = tm.getDeviceId();
		}
		if (OQUtil.stringIsEmpty(oqid)) {
			OQLog.logCritical("Unable to get OQID");
			return "";
		}
		UUID uuid = null;
		try {
			uuid = UUID.nameUUIDFromBytes(oqid.getBytes("utf8"));
		}
		catch (Exception e) {
			OQLog.logCritical("Error processing OQID");
			return "";
		}
		return uuid.toString();
	}
	
	// Modifier Support
	
	public String specificIdForIdInDictionary(String uid, Hashtable<?, ?> dict, Hashtable<?, ?> platformFlags, Hashtable<?, ?> orientationFlags) {
		// Returns uid unchanged and logs the notice on every call, so the platform and orientation
		// tables are not consulted.
		OQLog.logNotYetImplemented("Platform- and orientation-specificity");
		return uid;
	}
	
	public Object specificObjectForIdInDictionary(String uid, Hashtable<?, ?> dict, Hashtable<?, ?> platformFlags, Hashtable<?, ?> orientationFlags) {
		// This amounts to dict.get(uid). Both uid and dict must be non-null, since Hashtable.get
		// throws on a null key.
		String specificId = specificIdForIdInDictionary(uid, dict, platformFlags, orientationFlags);
		return dict.get(specificId);
	}
	
	// Initialization Helpers

	public void applicationDidFinishLaunchingWithOptions(Hashtable<String, Object> launchOptions) {

		// Precedence runs from low to high: OQLog defaults, then Info.plist values (read only when
		// OQLog.debug is false), then any saved preferences. Negative levels are ignored at each
		// stage. For example, a plist console level of 3 and a stored -1 leave the level at 3.
		logAnalyticsToConsole = OQLog.LOG_ANALYTICS_TO_CONSOLE();
		logConsoleLevel = OQLog.LOG_CONSOLE_LEVEL();
		logReportLevel = OQLog.LOG_REPORT_LEVEL();
		
		Hashtable<String, Object> id = infoDictionary(); 
		if (!OQLog.debug) {
			// A plist entry of the wrong type throws ClassCastException here, because the casts
			// are unchecked.
			Boolean b = (Boolean) id.get("OQLogAnalyticsToConsole");
			if (b != null) {
				logAnalyticsToConsole = b.booleanValue();
			}
			Number n = (Number) id.get("OQLogConsoleLevel");
			if (n != null) {
				int i = n.intValue();
				if (i >= 0) {
					logConsoleLevel = i;
				}
			}
			Number reportLevelNumber = (Number) id.get("OQLogReportLevel");
			if (reportLevelNumber != null) {
				int i = reportLevelNumber.intValue();
				if (i >= 0) {
					logReportLevel = i;
				}
			}
		}
		
		// Check whether Google Play services are installed

		try {
			// getApplicationInfo throws when the package is not installed, so the flag records
			// only whether the package is present. googlePlayServicesConnected() checks if the
			// services are actually usable.
			appDelegate().getPackageManager().getApplicationInfo("com.google.android.gms",0);
			googlePlayServicesAvailable = true;
		} catch (Exception e) {
			googlePlayServicesAvailable = false;
		}

		// Settings bundle defaults

		SharedPreferences sd = PreferenceManager.getDefaultSharedPreferences(this);
		// This editor collects the version update below and the start count, and they are
		// committed together at the end of the method.
		SharedPreferences.Editor editor = sd.edit();
		
		if (sd.contains("oq_log_analytics_to_console")) {
			logAnalyticsToConsole = sd.getBoolean("oq_log_analytics_to_console", logAnalyticsToConsole);
		}
		if (sd.contains("oq_log_console_level")) {
			int i = sd.getInt("oq_log_console_level", logConsoleLevel);
			if (i >= 0) {
				logConsoleLevel = i;
			}
		}
		if (sd.contains("oq_log_report_level")) {
			int i = sd.getInt("oq_log_report_level", logReportLevel);
			if (i >= 0) {
				logReportLevel = i;
			}
		}
		
		OQLog.logInfo("App did finish launching with options:\n %s.", launchOptions);
		
		// Anonymous Analytics

		String oqmacid = getOQMAID();
		String oquid = getOQID();
		
        // Only keys whose values are non-null are copied, because a Hashtable put with a null
        // value would throw.
        Hashtable<String, String> info = new Hashtable<String, String>();
        if (id.get("OQAppId") != null) info.put("OQAppId", (String) id.get("OQAppId"));
        {
        	String publisherId = (String) id.get("OQPublisherId");
        	if (publisherId != null) {
        		info.put("OQPublisherId", publisherId);
        	}
        }
        {
        	String groupId = (String) id.get("OQGroupId");
        	if (groupId != null) {
        		info.put("OQGroupId", groupId);
        	}
        }
        {
        	String accountId = (String) id.get("OQAccountId");
        	if (accountId != null) {
        		info.put("OQAccountId", accountId);	
        	}
        }
        if (id.get("CFBundleIdentifier") != null) info.put("CFBundleIdentifier", (String) id.get("CFBundleIdentifier"));
        if (id.get("CFBundleVersion") != null) info.put("CFBundleVersion", (String) id.get("CFBundleVersion"));
        if (id.get("CFBundleShortVersionString") != null) info.put("CFBundleShortVersionString", (String) id.get("CFBundleShortVersionString"));
        info.put("NSLocaleIdentifier", Locale.getDefault().toString());
        
        Hashtable<String, String> dev = Device();
        info.put("model", dev.get("model"));
        info.put("manufacturer", dev.get("manufacturer"));
        info.put("platform", dev.get("platform"));
        info.put("platformRaw", dev.get("platformRaw"));
        info.put("systemName", dev.get("systemName"));
        info.put("systemVersion", dev.get("systemVersion"));
        info.put(kOQUniqueOQIdentifier, dev.get(kOQUniqueOQIdentifier));
        
        // Reads the previous count, defaulting to 0. For example, a stored 4 gives appStarts 5,
        // which is reported here and written back later in this method.
        int n = sd.getInt("oq_appstarts", 0);
        appStarts = n + 1;
        info.put("appStarts", String.valueOf(appStarts));
        {
        	// The first-run and last-reset times are reported only when the preference exists.
        	// Nothing in this method writes either key.
        	if (sd.contains("oq_first_run_datetime")) {
            	info.put("firstRunDatetime", new Date(sd.getLong("oq_first_run_datetime", 0)).toString());
        	}
        }
        {
        	if (sd.contains("oq_last_reset_datetime")) {
            	info.put("lastResetDatetime", new Date(sd.getLong("oq_last_reset_datetime", 0)).toString());
        	}
        }
        
        OQLog.logAnalytic(OQLog.LogType.AnalyticAppStart, info);
        
		// Report Checking
        OQLog.checkIfCrashed();
		
		// Push Status
		setStatusValue("NO", "push_enabled");
		
		// Defaults Preferences
		{
			String bundleVersion = (String) id.get("CFBundleVersion");
			appId = (String) id.get("OQAppId");
			uniqueOQIdentifier = oquid;
			uniqueOQMAIdentifier = oqmacid;
			// A missing or empty stored bundle version counts as a first launch. The version and
			// app id are then written through a separate editor that commits at once.
			String t = sd.getString("oq_preference_bundle_version", ""); 
        	if (OQUtil.stringIsEmpty(t)) { 
        		// First launch. Let's record some prefs for next time.
        		OQLog.logNotYetImplemented("Retrieve default prefs from app settings");
                SharedPreferences.Editor e = sd.edit();
                e.putString("oq_preference_bundle_version", bundleVersion);
                e.putString("oq_preference_app_id", appId);
                e.commit();
        	}
        	else if (!OQUtil.OQEqual(bundleVersion, t)) {
        		OQLog.logNotYetImplemented("Update modified prefs on version change");
                editor.putString("oq_preference_bundle_version", bundleVersion);
                editor.putString("oq_preference_app_id", appId);
                editor.commit();
                OQLog.logNotYetImplemented("Force configManager to reprocess all configs");
        	}
        }

        // Update AppStarts in preferences
        editor.putInt("oq_appstarts", appStarts);
		// Commits the start count together with any version change queued above.
		editor.commit();

		// Start Location Manager Early
		blockShake = true;
		locationAvailable = true;
		// Created only once per instance, with this object as context and as both callbacks. The
		// outcome arrives later in onConnected or onConnectionFailed.
		if (locationManager == null) {
       		locationManager = new LocationClient(this, this, this);
       		locationManager.connect();
		}
	}
	
	// Optinalize the user
	public void promptForOptIn(Activity act){
		// The dialog appears only until one of its buttons has been pressed. Each button stores
		// the choice and sets the answered flag, and setCancelable(false) means it cannot be
		// dismissed without a choice.
		if (!PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("oq_preference_optin_answered", false)) {
			// The title is built from the localized format and the app's CFBundleDisplayName from
			// Info.plist.
			String t = OQUtil.localizedString("fmtOptIn", (String) infoDictionary().get("CFBundleDisplayName"));
			String m = OQUtil.localizedString("strOptIn");
			String ok = OQUtil.localizedString("strOK");
			String no = OQUtil.localizedString("strDontAllow");
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage(m).setTitle(t).setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // Optin Positive Action
			        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OQApp.context());
			        		SharedPreferences.Editor editor = preferences.edit();
			        		editor.putBoolean("oq_preference_optin", true);
			        		editor.putBoolean("oq_preference_optin_answered", true);
			        		editor.commit();
			        		
			                dialog.cancel();
			           }
			       }).setNegativeButton(no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // Optin Negative Action
			        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(OQApp.context());
			        		SharedPreferences.Editor editor = preferences.edit();
			        		editor.putBoolean("oq_preference_optin", false);
			        		editor.putBoolean("oq_preference_optin_answered", true);
			        		editor.commit();
			        		
			        		dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();			
		}
	}
	
	// Configuration Loading
	
	public void loadConfigurationIfNeeded() {
		OQLog.logNotYetImplemented("General config load (all hardwired for now)");

		// So far we only support config load, not platform or UI refresh.
		OQConfigManager cm = configManager();

		// Captured before the flags are cleared below, so it reflects whether this call came at
		// launch or after a reload request.
		boolean load = launching || reloadNeeded;
		
		// A pending "reset" command, or config infos not yet loaded, loads every config info from
		// scratch, while any other command only refreshes what is already loaded.
		if(OQUtil.OQEqual(command, "reset") || !cm.configInfosLoaded) {
			cm.loadConfigInfos();
		}
		else {
			cm.refreshConfigInfos();
		}

		OQConfig masterConfig = cm.masterConfig;
		
		// With both flags cleared, later calls only load or refresh configs and do not display
		// them until reloadNeeded or launching is set again.
		launching = false;
		reloadNeeded = false;
		boolean animated = !launching;
		clearAppModal();
		// A "download" command loads without displaying. For example, at first launch with command
		// "inspector", the config infos are loaded and then the "inspector" config is displayed.
		if (load && !OQUtil.OQEqual(command, "download")) {
			if (OQUtil.OQEqual(command, "inspector")) {
				cm.displayConfig("inspector", animated);	
			}
			else if (OQUtil.OQEqual(command, "restart")) {
				cm.restartCurrentConfig(animated);
			}
			else {
				cm.displayWorkingConfig(animated);
			}
		}
		// The command fields are cleared whether or not anything was displayed, so each command is
		// acted on once.
		command = null;
		commandParams = null;
		commandApprove = false;
		commandApproveText = null;
	}

	// Properties
	
	public void setStatusValue(String _status, String key) {
		// A null or empty status is stored as "", since Hashtable cannot hold null.
		if (OQUtil.stringIsEmpty(_status)) {
			status.put(key, "");
		}
		else {
			status.put(key, _status);		
		}
	}
	public String statusValueForKey(String key) {
		// Returns null for a key that was never set.
		return (status.get(key));
	}
	/**
	 * The app counts as modal exactly when the main view controller's activity indicator is
	 * showing. setAppModal and clearAppModal show and hide that indicator.
	 */
	public boolean isAppModal() {
		Activity act = activity();
		if (act != null && act instanceof OQMainActivity) {
			OQViewController vc =  ((OQMainActivity) act).viewController();
			if (vc != null) {
				return vc.isActivityIndicatorShowing();
			}
		}
		return false;
	}
	public void setAppModal(String message) {
		Activity act = activity();
		if (act != null && act instanceof OQMainActivity) {
			OQViewController vc =  ((OQMainActivity) act).viewController();
			if (vc != null) {
				vc.showActivityIndicator(message);
			}
		}
	}
	public void clearAppModal() {
		Activity act = activity();
		if (act != null && act instanceof OQMainActivity) {
			OQViewController vc =  ((OQMainActivity) act).viewController();
			if (vc != null) {
				vc.hideActivityIndicator();
			}
		}
	}

	// Helpers
	
	public String obfuscatedStringForConfig(String key, OQConfig config) {
		String result = null;
		if (config != null) {
			result = (String) config.ostrings.get(key);
		}
		OQConfigManager cm = configManager();
		if (result == null) {
			OQConfig cfg = cm.masterConfig;
			if (cfg != null) {
				result = (String) cfg.ostrings.get(key);
			}
		}
		if (result == null) {
			result = (String) infoDictionary().get(key);
		}
		if (OQUtil.stringIsEmpty(result)) {
			result = null;	// as opposed to an actual empty string
		}	
		else {
			result = OQUtil.scramble(OQUtil.rotateBy(result, 18));
		}
		return result;		
	}

	/**
	 * Uses the config manager's current config, which may be null. In that case the lookup starts
	 * at the master config.
	 */
	public String obfuscatedString(String key) { 
		OQConfig cfg = configManager().currentConfig;
		return obfuscatedStringForConfig(key, cfg);
	}

	// Get Current Location
	public static LatLng getLatLongFromAddress(String locationString) { // Only works over the Internet
		LatLng cd = new LatLng(0,0); // default to null island
		String uri = "http://maps.google.com/maps/api/geocode/json?address=" + OQUtil.stringByURLEncoding(locationString) + "&sensor=false";
		HttpGet httpGet = new HttpGet(uri);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			// Reads one byte at a time and appends each byte as a single char.
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
			stream.close();
		} catch (Exception e) {
			OQLog.logException(e);
			OQLog.logWarning("Unable to process locationString: %s.", locationString);
		}
		// The connection manager is shut down whether or not the read succeeded.
		client.getConnectionManager().shutdown();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());

			double lng = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");

			double lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
			cd = new LatLng(lat, lng);
		} 
		catch (Exception e) {
			OQLog.logException(e);
			OQLog.logWarning("Unable to process locationString: %s.", locationString);
		}
		return cd;
	}
	
	/**
	 * Text made only of coordinate characters is parsed directly. Anything else is geocoded over
	 * HTTP. Every failure path leaves the default 0,0.
	 */
	public LatLng locationFromString(String locationString) { // Only works over the Internet
        LatLng cd = new LatLng(0,0); // default to null island
        
        if (latLngPattern.matcher(locationString).matches()) { // you can pass a lat, lon directly without geocoding, if needed
        	String ls = locationString.replace(" ","");
        	// String.split drops trailing empty strings, so "1,2," still splits into two parts and
        	// parses as 1,2. "1.2.3,4" passes the pattern but fails parseDouble, so it logs a
        	// warning and returns 0,0.
        	String[] coords = ls.split(",");
            // Anything that does not split into exactly two numbers, such as "1,2,3" or "-,1..2",
            // leaves the default of 0,0.
            if (coords != null && coords.length == 2) {
            	try {
            		cd = new LatLng((Double.parseDouble(coords[0])), (Double.parseDouble(coords[1])));
            	}
            	catch (NumberFormatException e) {
            		OQLog.logWarning("Unable to process locationString: %s", locationString);
            	}
            }
        }
        else { // ask google for a correctly encoded lat, lng when provided an address, US or International 
        	InputStream is = null;
        	try {
				// Encoded as UTF-8 form data, so spaces become "+".
				String ls = URLEncoder.encode(locationString, "UTF-8");
				String url = "http://maps.google.com/maps/api/geocode/json?address=" + ls + "&sensor=false";
				URL u = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				int status = conn.getResponseCode();
				String statusMessage = conn.getResponseMessage();
				// A non-200 status only logs the server's status message, and the default position
				// is kept.
				if (status == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					StringBuilder sb = new StringBuilder();

					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}

					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject = new JSONObject(sb.toString());

						double lng = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");

						double lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
						cd = new LatLng(lat, lng);
					} 
					catch (Exception e) {
						OQLog.logException(e);
						OQLog.logWarning("Unable to process locationString: %s.", locationString);
					}
				}
				else {
					OQLog.logWarning("Unable to process locationString: %s./nMessage: %s", locationString, statusMessage);
				}
			}
			catch (Exception e) {
				OQLog.logException(e);
				OQLog.logWarning("Unable to process locationString: %s", locationString);
			}

        	// The stream is closed after both success and failure. Errors from close are ignored.
        	if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
        } // determine lat/lng for address str
	    return cd;
	}
	
    /**
     * Wraps a prebuilt Play services error dialog so it can be shown as a fragment. setDialog must
     * be called before show, because onCreateDialog returns whatever was stored.
     */
    public static class GooglePlayErrorDialogFragment extends DialogFragment {
	    private Dialog mDialog = null;

	    public void setDialog(Dialog dialog) {
	        mDialog = dialog;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        return mDialog;
	    }
    }
	    
	/**
	 * Only sets the flag. Fixes are read later through getCurrentLocation.
	 */
	public void onConnected(Bundle dataBundle) {
		locationAvailable = true;
	}
	
	public void onDisconnected() {
	}

	/**
	 * Does nothing when no activity is set. If a resolution exists, its activity is started with
	 * the request code. Otherwise location is marked unavailable.
	 */
	public void onConnectionFailed(ConnectionResult connectionResult) {
	    /*
	     * Google Play services can resolve some errors it detects. If the error
	     * has a resolution, try sending an Intent to start a Google Play
	     * services activity that can resolve error.
	     */
		if (_activity != null) {
		    if (connectionResult.hasResolution()) {
		        try {
		            connectionResult.startResolutionForResult( _activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
		        } catch (IntentSender.SendIntentException e) {
		            OQLog.logException(e);
		        }
		    } else {
		        OQLog.logWarning("Could not connect location services");
		        locationAvailable = false;
		    }
		}
	}
	
	/**
	 * The connected check makes these calls do nothing when the client is already in the requested
	 * state or has not been created.
	 */
	public void connectLocationManager() {
		if ((locationManager != null) && (!locationManager.isConnected())) {
			locationManager.connect();
		}
	}
	public void disconnectLocationManager() {
		if ((locationManager != null) && (locationManager.isConnected())) {
			locationManager.disconnect();
		}
	}
	/**
	 * Returns true only when Play services reports SUCCESS. On any other result, if the current
	 * activity is an OQMainActivity and an error dialog exists, it shows that dialog as a
	 * fragment, so each failing call can show a dialog.
	 */
	private boolean googlePlayServicesConnected() {
	    // Check that Google Play services is available
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // If Google Play services is available
	    if (ConnectionResult.SUCCESS == resultCode) {
	        return true;
	    } else { // Google Play services was not available for some reason
	    	if (_activity == null) return false;
    	    // If the result code is returned, try to fix the error here
        	if (_activity instanceof OQMainActivity) {
           		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,_activity,CONNECTION_FAILURE_RESOLUTION_REQUEST);
        		if (errorDialog != null) {
        			GooglePlayErrorDialogFragment errorFragment = new GooglePlayErrorDialogFragment();
                    errorFragment.setDialog(errorDialog);
                    errorFragment.show(((OQMainActivity)_activity).getSupportFragmentManager(), "playConnection");	
        		}
        	}
        	return false;
	    }
	}
	
	/**
	 * Returns 0,0 when no activity is set or no fix is found, so callers cannot tell a missing fix
	 * from a real position at 0,0.
	 */
	public LatLng getCurrentLocation() {
		LatLng latLng = null;
		if (_activity == null) {
			latLng = new LatLng(0,0);
		}
		else {
			// Asks the client to connect before checking it. Because connecting completes later,
			// an early call usually takes the platform LocationManager branch.
			connectLocationManager();
			Location location = null;
			// Google Play location is used only when services report success and the client has
			// connected (connect() may complete later); otherwise the platform LocationManager's best
			// provider, enabled or not, supplies its last known fix.
			if (googlePlayServicesConnected() && (locationManager != null) && locationManager.isConnected()) {
   				location = locationManager.getLastLocation();
			}
			else {
				LocationManager lm = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// An empty Criteria with enabledOnly false lets the platform pick from all
				// providers, including disabled ones.
				String bestProvider = lm.getBestProvider(criteria, false);
				location = lm.getLastKnownLocation(bestProvider);
			}
			if (location != null) {
			    latLng = new LatLng(location.getLatitude(), location.getLongitude());
			}
			else {
			    latLng = new LatLng(0,0); // null island
			}
		}
		return latLng;
	}
}
