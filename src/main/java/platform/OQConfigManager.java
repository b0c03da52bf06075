/*
 * Keeps track of the master, working and currently shown configs, switches between them, holds
 * per-config scratch data and stores user settings in the default SharedPreferences.
 * loadConfigInfos reads the master config from the app's assets and makes it the working config
 * when no other is set. showConfig, showConfigId and the display methods start a config operation:
 * a table of string keys that nextConfigStep moves step by step on the main looper until a config
 * is applied and OQMainActivity is started. When an operation ends on a config with a different
 * uid than before, a configDidShow action is posted and retried while other actions are still
 * running. Scratch data lives in tables keyed "master", "working" or "sub", chosen from the
 * current config's uid. Settings are stored under keys built from the "oq_setting_" prefix and,
 * unless shared, the current config's uid, with secured values kept in a separate
 * SecureSharedPreferences store.
 */
package platform;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import controllers.OQMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

public class OQConfigManager {
  /**
   * Maps a config uid to the time of its last update request that was not suppressed. It is
   * static, so it is shared by every instance, and it is created lazily by
   * updateConfigIfChangedSince.
   */
  static Hashtable<String,Date> _lastRequestById = null;
  
  /**
   * The instance comes from OQApp; the constructor is package-private, so other code outside this
   * package cannot create its own manager.
   */
  public static OQConfigManager sharedInstance() {
    return OQApp.configManager();
  }
  
  /**
   * Set to true at the end of loadConfigInfos, but only when folderName is non-empty.
   */
  public boolean configInfosLoaded = false;
  /**
   * Read from the masterConfig.plist asset in loadConfigInfos. Its uid is forced to "oqmaster"
   * when it is empty or equal to "masterConfig".
   */
  public OQConfig masterConfig;

  /**
   * When nothing else sets it, loadConfigInfos makes this the same object as masterConfig. Lookups
   * by uid check master before working.
   */
  public OQConfig workingConfig;

  // Prefix for setting keys.
  private final static String oq_setting_pfx = "oq_setting_";
  
  /**
   * Acts only as a gate in loadConfigInfos: an empty value skips the whole load.
   */
  private String folderName = "Definitions";
  
  private Hashtable<String,Object> configInfos = new Hashtable<>();
  private Hashtable<String,Object> masterConfigInfo;
  private Hashtable<String,Object> inspectorConfigInfo;

  public  OQConfig      currentConfig;      // The config currently displayed.
  /**
   * The only use in this class is restartCurrentConfig, which clears it when its uid matches the
   * config being restarted.
   */
  private OQConfig      savedConfig;
  private Hashtable<String,Object> configOperationHold;

  // Working data hashtables, created on demand.
  //  The normal ones are 'master', 'working', and 'sub' (depending on which config is current).
  private Hashtable<String,Hashtable<String,Object>> configData = new Hashtable<>();

  /**
   * Package-private so that instances come only from this package; callers elsewhere use
   * sharedInstance.
   */
  OQConfigManager() {
  
  }
  
  public byte[] downloadConfigDataIfChangedSince(String url, Date date) {
  
    byte[] result = null;
  
    // An empty url is logged and no connection is opened.
    if (OQUtil.stringIsEmpty(url)) {
      OQLog.logWarning("Empty Config URL specified. No data retrieval attempted.");
    }
    else {
      HttpURLConnection con = null;
      URL obj;
      long lm = 0;
      
      try {
        obj = new URL(url);
        con = (HttpURLConnection) obj.openConnection();
        // Sets a connect timeout of ten seconds; a failed connect lands in the catch below.
        con.setConnectTimeout(10000);
        // HttpURLConnection.getLastModified returns 0 when the response has no Last-Modified
        // header, which is the case the check after the try reports.
        lm = con.getLastModified();
      }
      catch ( Exception e ) {
        OQLog.logCritical("Unable to download config data");
        OQLog.logException(e);
      } finally {
        // Runs whether or not the header read threw. It reads the response code for the log, then
        // disconnects so the connection is released.
        if (con != null) {
          try {
            int rc = con.getResponseCode();
            OQLog.logCritical("Error reading updateUrl: %s", Integer.toString(rc));
          }
          catch(IOException e1) {
            OQLog.logException(e1);
          }
          
          con.disconnect();
        }
      }
      
      if (lm == 0) {
          OQLog.logWarning("No modification status determined");
      }
    }

    return result;
  }
  
  /**
   * Builds the update URL from the "OQConfigurationUrl" entry of the app info dictionary. The
   * steps run in this order: placeholders are first rewritten, for example "(version)" becomes
   * "(version,n[int])"; then "$CONFIG(" references are turned into "$ITEM("; and only after that
   * the macro manager resolves the URL against the config. Because resolution runs last, it sees
   * the rewritten forms.
   */
  private byte[] downloadUpdatedConfigDataIfChangedSince(OQConfig config, Date date) {
  
    String url = (String)OQApp.infoDictionary().get("OQConfigurationUrl");
    url = url.replace("(version)", "(version,n[int])");
    url = url.replace("(installVersion)", "(installVersion,n[int])");

    // Used only in the log lines; "[unknown]" stands in when no config is given.
    String cid = config == null ? "[unknown]" : config.uid;

    OQLog.logInfo("Unresolved updateUrl for Config: %s\nURL: %s", cid, url);
    
    // Make any $CONFIG -> $ITEM translations...
    //
    url = url.replace("$CONFIG(", "$ITEM(");

    // Resolve references to config macros...
    //
    url = OQApp.macroManager().resolveMacro(url, config);
    
    OQLog.logInfo("Resolved updateUrl for Config: %s\nURL: %s", cid, url);
    
    // perform download of config...
    //
    return downloadConfigDataIfChangedSince(url, date);
  }
  
  /**
   * new Handler() binds to the looper of the calling thread, so this must run on a thread that has
   * a Looper. Passing -1 marks the first attempt.
   */
  public void postConfigDidShowAction() {

    // Post the configDidShow action to be performed after other pending actions are done...
    final Handler handler = new Handler();
    handler.post(new Runnable() {
      public void run() {
        OQConfigManager.this.invokeConfigDidShowAction(-1);
      }
    });
  }

  /**
   * Retries in 0.2 s steps while an action or action list is running. For example, the first call
   * gets -1 and reposts with 0, the call with 0 reposts with 1, and so on. The call with 20 still
   * reposts with 21, and the call with 21 gives up. That makes at most 22 reposts, about 4.4 s of
   * waiting.
   */
  private void invokeConfigDidShowAction(int retries) {
  
    // currentConfig is read when the message runs, not when it was posted. If the config changed
    // in between, the newer config's action is the one used.
    OQConfig cfg = currentConfig;
    
    // Nothing happens, and nothing is retried, when there is no current config or it has no
    // configDidShow action.
    if (cfg != null && cfg.configDidShowAction != null) {
      if (OQApp.actionManager().actionRunning() || OQApp.actionManager().listRunning()) {
      
        int count = -1;
        
        if (retries >= 0) {
          count = retries;
        }
        
        if (count > 20) {
          OQLog.logCritical("Unable to run configDidShow action after multiple retries.");
        }
        else {
          // An action is still running. Wait a bit and try again. Record # of retries...
          //
          OQLog.logInfo("Not safe to run configDidShow action. Will retry in 0.2s");

          final Handler handler = new Handler();
          final int cnt = count;
          
          handler.postDelayed(
            new Runnable() {
              public void run() {
                OQConfigManager.this.invokeConfigDidShowAction(cnt + 1);
              }
            },
            200
          );
        }
      }
      else {
        // Run the action...
        //
        cfg.configDidShowAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(null, null, null, null, null);
      }
    }
  }
  
  /**
   * Drives one config operation as a state machine held in the configOperation table. Each call
   * handles the current "step", writes the following step back into the table and reposts itself
   * on the main looper. Only the "end" step, and an "error" step with no config to go back to,
   * return without reposting, so those are what end the chain.
   */
  private void nextConfigStep(Hashtable<String,Object> configOperation) {
  
    OQApp appDelegate = OQApp.appDelegate();
    // Each call reads every field from the table again; absent keys give null, and the defaults
    // below fill in. The stored values must have these types or the casts throw.
    String step = (String)configOperation.get("step");
    String type = (String)configOperation.get("type");
    String animation = (String)configOperation.get("animation");
    String uid = (String)configOperation.get("uid");
    String url = (String)configOperation.get("url");
    OQConfig config = (OQConfig)configOperation.get("config");

    if (OQUtil.stringIsEmpty(step)) {
      step = "start";
    }

    if (OQUtil.stringIsEmpty(animation)) {
      animation = "none";
    }

    // With no uid given, the uid is taken from the config object; with neither, it becomes "".
    if (OQUtil.stringIsEmpty(uid)) {
      uid = config == null ? "" : config.uid;
    }

    if (url == null) {
      url = "";
    }

    // A mismatch is only logged. The display step uses the config object when one is present, so
    // the uid is then ignored.
    if (config != null && !OQUtil.stringIsEmpty(uid) && !OQUtil.OQEqual(uid, config.uid)) {
      OQLog.logWarning("Specified uid (%s) and uid of specified Config (%s) should match.",
        uid,config.uid
      );
    }
    
    OQLog.logInfo("configOperation: step = %s, type = %s, animation = %s, uid = %s, url = %s",
      step,type,animation,uid,url
    );
    
    // Download types go to "download"; every other type, including "display" and null, goes to
    // "update". For example, showConfig gives start, then update, then display, then done, then
    // end.
    if (OQUtil.OQEqual(step, "start")) {
      // Start new config operation.
      //
      if (OQUtil.OQEqual(type,"download_activate") || OQUtil.OQEqual(type,"download_display")) {
        step = "download";
      }
      else if (OQUtil.OQEqual(type,"download")) {
        step = "download";
      }
      else {
        step = "update";
      }

      configOperation.put("step", step);

      // Remembers the config shown before this operation. The error step falls back to it, and the
      // end step compares against it to decide whether to raise configDidShow.
      if (currentConfig != null) {
        configOperation.put("current", currentConfig);
      }

      // TODO: handle the animation...
      //
      if (!OQUtil.OQEqual(animation, "none")) {
        OQLog.logNotYetImplemented("Config animation");
      }
    }   

    else if (OQUtil.OQEqual(step, "download")) {
      // Logged as not implemented; the operation moves on to display.
      OQLog.logNotYetImplemented("Config download");
      
      // For now, fall through to display...
      //
      configOperation.put("step", "display");
    }
    
    // Handle the download outcome.
    //
    else if (OQUtil.OQEqual(step, "download_succeed")) {
      // TODO
    }
    else if (OQUtil.OQEqual(step, "download_fail")) {
      // TODO
    }
    
    else if (OQUtil.OQEqual(step, "update")) {
      // Logged as not implemented; the operation moves on to display.
      OQLog.logNotYetImplemented("Config update");
      //
      // For now, fall through to display...
      //
      configOperation.put("step", "display");
    }

    else if (OQUtil.OQEqual(step, "update_done")) {
      // TODO
    }

    else if (OQUtil.OQEqual(step, "resources")) {
      OQLog.logNotYetImplemented("Config resources");
      //
      // For now, fall through to display...
      //
      configOperation.put("step", "display");
    }
    
    // Handle the resource outcome.
    //
    else if (OQUtil.OQEqual(step, "resources_succeed")) {
      // TODO
    }
    else if (OQUtil.OQEqual(step, "resources_fail")) {
      // TODO
    }
    
    else if (OQUtil.OQEqual(step, "activate")) {
      OQLog.logNotYetImplemented("Config activate");
      //
      // For now, fall through to display...
      //
      configOperation.put("step", "display");
    }

    else if (OQUtil.OQEqual(step, "display")) {
      // With no config object given, the uid is matched against master first, then working.
      if (config == null) {
        // With no config object, the uid is matched against master first, so a working config that
        // is the master object resolves to masterConfig.
        if (masterConfig != null && OQUtil.OQEqual(uid, masterConfig.uid)) {
          config = masterConfig;
        }
        else if (workingConfig != null && OQUtil.OQEqual(uid, workingConfig.uid)) {
          config = workingConfig;
        }
        else {
          config = loadConfig(uid);
        }            
      }
      
      // An unresolved uid turns into the error step with code "errCantDisplayConfig". The error
      // step then tries to re-display an earlier config.
      if (config == null) {
        OQLog.logWarning("Can't display Config: %s", uid);
        configOperation.put("error", "errCantDisplayConfig");
        configOperation.put("step", "error");
      }
      else {
        OQLog.logNotYetImplemented("General config display (currently hardwired)");
        // currentConfig is set and applied before the activity starts, so the new activity already
        // sees the new config.
        currentConfig = config;
        OQConfig.apply(config);
        
        // Hardwired: always launch the main activity.
        
        Activity ca = OQApp.activity();
        
        // Starts OQMainActivity from the activity OQApp reports, then finishes that activity so it
        // does not stay on the back stack.
        Intent i = new Intent(ca, OQMainActivity.class);
        ca.startActivity(i);
        ca.finish();
        
        // Moving to "done" leads to "end" on the next posted step.
        configOperation.put("step", "done");
        OQLog.logInfo("Set currentConfig: %s", currentConfig.uid);
        OQLog.logAnalytic(OQLog.LogType.AnalyticConfigStart, currentConfig.uid);
      } 
    }
    
    else if (OQUtil.OQEqual(step, "error")) {
      // Fallback order is the config shown before the operation, then working, then master. If one
      // is found, the operation goes back to "display" with that config; if none, it ends.
      OQConfig config1 = (OQConfig)configOperation.get("current");

      // Check if we have a current config that we can use over again...
      //
      if (config1 == null) {
        // Working is preferred over master when there was no config shown before the operation.
        if (workingConfig != null) {
          config1 = workingConfig;
        }
        else if (masterConfig != null) {
          config1 = masterConfig;
        }
      }
      
      // Re-display for previous config...
      //
      if (config1 != null) {
        // Storing the config object, not only its uid, lets the display step skip the uid lookup,
        // so the retried display has a non-null config to apply.
        configOperation.put("config", config1);
        configOperation.put("uid", config1.uid);
        configOperation.put("step", "display");
      }
      else {
        // No config to go back to: the operation ends here.
        return;
      }
    }
    
    else if (OQUtil.OQEqual(step, "done")) {
      // TODO:
      //
      // For now, fall through to end...
      //
      configOperation.put("step", "end");
    }
    
    else if (OQUtil.OQEqual(step, "end")) {
      // Should always be false at the end of a config operation (just in case)
      //
      appDelegate.blockShake = false;
      
      // Should always be false at the end of a config operation (just in case)
      //
      appDelegate.forceUpdate = false;
      
      // For operations started by showConfig or showConfigId, "end" is only reached after a
      // successful display, so currentConfig is set by this point.
      OQConfig old = (OQConfig)configOperation.get("current");
      
      // Same uid as before the operation means configDidShow is not raised. restartCurrentConfig,
      // for example, ends here.
      if (old != null && OQUtil.OQEqual(currentConfig.uid, old.uid)) {
        // Nothing to do for same config.
        return;
      }
      
      // Report event/raise 'configDidShow'.
      //
      OQLog.logInfo("Raise event: configDidShow - config = '%s'",currentConfig.uid);
      
      // The configDidShow action is posted rather than run, so it runs after the messages already
      // queued.
      postConfigDidShowAction();
      return;
    }
      
    else {
      // Handle unknown step...
      configOperation.put("error", "errUnknown");
      // An unknown step is handled by the error step's fallback to an earlier config.
      configOperation.put("step", "error");
    }
    
    // Run the next step on the main thread.
    //
    Handler mainHandler = new Handler( OQApp.context().getMainLooper() );
    
    // A final copy is needed so the anonymous Runnable can capture the table.
    final Hashtable<String,Object> co = configOperation;
    
    // Each step runs as its own main-looper message instead of through recursion. Other queued
    // work, such as the activity start above, can run between steps, and the call stack does not
    // grow with the number of steps.
    mainHandler.post(
      new Runnable() {
        public void run() {
          OQApp.configManager().nextConfigStep(co);
        }
      }
    );
  }

  public Hashtable<String,Object> getConfigInfo(String uid) {
    OQLog.logNotYetImplemented();
    return null;
  }

  /**
   * Creates and stores an empty table the first time a key is asked for, so later calls with the
   * same key return the same table.
   */
  public Hashtable<String,Object> getConfigData(String key) {
    Hashtable<String,Object> d = configData.get(key);
    
    if (d == null) {  
      d = new Hashtable<String,Object>();
      configData.put(key, d);
    }
    
    return d;
  }

  /**
   * Chooses the data table by the current config's uid, with master checked first. When
   * workingConfig is the master object, as loadConfigInfos sets it by default, the "master" table
   * is used. Any other uid gets "sub". Without a current config there is no table at all.
   */
  public Hashtable<String,Object> getCurrentData() {
    if (currentConfig == null) {
      return null;
    }
    
    String uid = currentConfig.uid;
    
    String which = "sub";
    
    if (masterConfig != null && OQUtil.OQEqual(uid, masterConfig.uid)) {
      which = "master";
    }
    else if (workingConfig != null && OQUtil.OQEqual(uid, workingConfig.uid)) {
      which = "working";
    }
    
    return getConfigData(which);
  }

  /**
   * Returns the nested table stored under key, creating and storing an empty one on first access.
   * It returns null when there is no current config. A key that already holds another type makes
   * the cast throw.
   */
  public Hashtable<String,Object> getCurrentDataDict(String key) {
    Hashtable<String,Object> d = getCurrentData();
    Hashtable<String,Object> dd;
    
    if (d == null) {
      dd = null;
    }
    else {
      dd = (Hashtable<String,Object>)d.get(key);

      if (dd == null) {
        dd = new Hashtable<String,Object>();
        d.put(key, dd);
      }
    }
    
    return dd;
  }

  /**
   * Works the same way as getCurrentDataDict, but for a list: an empty list is created and stored
   * on first access, and null is returned without a current config.
   */
  public ArrayList<Object> getCurrentDataArray(String key) {
    Hashtable<String,Object> d = getCurrentData();
    ArrayList<Object> da;
    
    if (d == null) {
      da = null;
    }
    else {
      da = (ArrayList<Object>)d.get(key);

      if (da == null) {
        da = new ArrayList<Object>();
        d.put(key, da);
      }
    }
    
    return da;
  }

  /**
   * A missing key is stored as false, so it reads false from then on. Without a current config the
   * result is false and nothing is stored.
   */
  public boolean getCurrentDataBool(String key) {
    Hashtable<String,Object> d = getCurrentData();
    boolean result = false;
    
    if (d != null) {
      Boolean db = (Boolean)d.get(key);

      if (db == null) {
        db = new Boolean(false);
        d.put(key, db);
      }

      result = db.booleanValue();
    }
    
    return result;
  }

  /**
   * Does nothing when there is no current config.
   */
  public void setCurrentDataBoolValue(boolean value, String key) {
    Hashtable<String,Object> d = getCurrentData();

    if (d != null) {
      d.put(key, Boolean.valueOf(value));
    }
  }

  /**
   * Returns "" without a current config. A missing key is stored as "" so later reads find it.
   */
  public String getCurrentDataString(String key) {
    Hashtable<String,Object> d = getCurrentData();
    String ds;
    
    if (d == null) {
      ds = "";
    }
    else {
      ds = (String)d.get(key);
      if (ds == null) {
        ds = "";
        d.put(key, ds);
      }
    }
    
    return ds;
  }

  /**
   * Does nothing when there is no current config; a null value is passed to Hashtable.put, which
   * rejects it.
   */
  public void setCurrentDataStringValue(String value, String key) {
    Hashtable<String,Object> d = getCurrentData();

    if (d != null) {
      d.put(key, value);
    }
  }

  public void refreshConfigInfos() {
      OQLog.logNotYetImplemented();
  }
  
  public void loadConfigInfos() {
    // Cleared first so a repeated load does not keep entries from before.
    configInfos.clear();
  
    OQApp.infoDictionary();

    if (!OQUtil.stringIsEmpty(folderName)) {
  
      masterConfigInfo = null;
      inspectorConfigInfo = null;
      masterConfig = null;
      String wid = null;

      workingConfig = null;
      
      try {
        AssetManager mgr = OQApp.context().getAssets();
        // Reads masterConfig.plist from the app's assets, parses it as a property list and
        // converts it with OQSerialize. A missing asset, a parse failure or a result that is not
        // an OQConfig all leave masterConfig null, and only a critical log is written.
        InputStream is = mgr.open("masterConfig.plist");
        
        NSObject root = PropertyListParser.parse(is);
        is.close();
        
        masterConfig = (OQConfig)OQSerialize.objectFromPropertyList(root);
      }
      catch (Exception e) {
        OQLog.logCritical("Unable to load masterConfig");
      }

      if (masterConfig != null) {
        // Empty uids and the reserved uid "masterConfig" are both replaced by "oqmaster" before
        // the hardwired fixup runs.
        if (OQUtil.stringIsEmpty(masterConfig.uid)) {
          OQLog.logWarning("Missing uid in masterConfig. Using 'oqmaster'.");
          masterConfig.uid = "oqmaster";
        }
        else if (masterConfig.uid.equals("masterConfig")) {
          OQLog.logWarning("The uid 'masterConfig' is never allowed. Using 'oqmaster'");
          masterConfig.uid = "oqmaster";
        }

        // Set up elements of the master that can be handled automatically via hard wiring.
      
        OQUtil.oqHardwireMasterConfigFixup(masterConfig);
      }
      
      OQConfig newConfig = null;
      
      boolean inspectorLoaded = false;

      if (masterConfig != null) {
        if (!inspectorLoaded) {
          // Goes through the twenty-second throttle in updateConfigIfChangedSince, so reloading
          // within that interval sends no new request.
          newConfig = updateConfigIfChangedSince(masterConfig, OQUtil.now());
        }
      
        // Falls back to the master itself when the update gives no new config.
        if (newConfig == null) {
          newConfig = masterConfig;
        }
        
        OQLog.logInfo("Final masterConfig: %s",masterConfig.uid);
      }
      
      if (workingConfig != null) {
        // If an updated config has been received, update the working config reference.
        //
        newConfig = updateConfigIfModified(workingConfig);
        
        if (newConfig != null) {
          if (newConfig == workingConfig) {
            newConfig = null;
          }
          else {
            if (!OQUtil.OQEqual(newConfig.uid, workingConfig.uid)) {
              OQLog.logWarning("Received new workingConfig with changed uid (%s). Setting uid back to: %s",
                newConfig.uid, workingConfig.uid
              );
              
              newConfig.uid = workingConfig.uid;
            }
            
            OQLog.logInfo("Data received, saving workingConfig: %s.", workingConfig.uid);
    
            workingConfig = newConfig;
          }
        }
      }
      
      // With no working config, the master is used as the working config; when there is no master,
      // workingConfig stays null. The log level says which of these cases applied.
      if (workingConfig == null) {
        if (OQUtil.stringIsEmpty(wid) && masterConfig != null) {
          OQLog.logInfo("No working Config specified.\nUsing master Config (%s).", masterConfig.uid);
        }
        else if (masterConfig == null) {
          OQLog.logCritical("Specified working Config (%s) not found.\nNo config available, will check for download URL later.", wid);
        }
        else {
          OQLog.logCritical("Specified working Config (%s) not found.\nUsing master Config (%s).", wid, masterConfig.uid);
        }
        
        // After this line workingConfig and masterConfig refer to the same object, which is why
        // getCurrentData then picks the "master" table.
        workingConfig = masterConfig;
      }
    
      configInfosLoaded = true;
  
    }
  }

  public OQConfig loadConfig(String uid) {
    OQLog.logInfo("Load Config: %@",uid);
    
    OQLog.logNotYetImplemented();
    
    return currentConfig;

  } // end loadConfig

  /**
   * Throttles requests per uid. The time is recorded only when a request goes through, and the
   * difference is truncated to whole seconds. For example, 19.9 s after the last request gives 19,
   * which is suppressed; 20.9 s gives 20, which proceeds. A null config is only logged.
   */
  private OQConfig updateConfigIfChangedSince(OQConfig config, Date date) {
    // Requests for the same config within twenty seconds of the last one are suppressed.
    //

    if (config == null) {
      OQLog.logInfo("Request to update null Config ignored");
    }
    else {
      if (_lastRequestById == null) {
        _lastRequestById = new Hashtable<String,Date>();
      }
    
      Date lastRequest = _lastRequestById.get(config.uid);
    
      if (lastRequest != null) {
        // No reason to perform a new update if the config was recently requested.
      
        long diffInMs = OQUtil.now().getTime() - lastRequest.getTime();
        
        if (TimeUnit.MILLISECONDS.toSeconds(diffInMs) < 20) {
          OQLog.logInfo("Suppressing update request for Config (%s) within twenty second interval.",config.uid);
          return null;
        }
     }
   
        // Recorded before the download, so a request made during a slow download is also
        // suppressed.
        _lastRequestById.put(config.uid, OQUtil.now());

      downloadUpdatedConfigDataIfChangedSince(config, date);

      return null;
    }

    return null;
  }

  /**
   * Uses the current time as the date the config must have changed since.
   */
  private OQConfig updateConfigIfModified(OQConfig config) {
    return updateConfigIfChangedSince(config, OQUtil.now());
  }
  
  /**
   * Reports an analytic event with the switch type and the old and new ids. "[none]" stands for a
   * missing current config, and both ids are passed through OQUtil.descriptiveString first.
   */
  private void logConfigSwitch(String switchType, String newId) {
    String oldId;

    if (currentConfig == null) {
      oldId = "[none]";
    }
    else {
      oldId = currentConfig.uid;
    }
    
    oldId = OQUtil.descriptiveString(oldId);
    String s = OQUtil.descriptiveString(newId);
    
    OQLog.logAnalytic(
      OQLog.LogType.AnalyticConfigSwitch, switchType, oldId, s
    );
  }
  
  /**
   * Builds a "display" operation for the given object. Its first step runs synchronously on the
   * calling thread; the steps after it are posted to the main looper. A null config is logged and
   * no operation starts.
   */
  public void showConfig(OQConfig config, boolean animated) {
    if (config == null) {
      OQLog.logWarning("Attempt to display nil Config.");
    }
    else {
      Hashtable<String,Object> configOperation = new Hashtable<String,Object>();
    
      configOperation.put("type", "display");
      configOperation.put("config", config);
    
      if (animated) {
        configOperation.put("animation","animation");
      }
      else {
        configOperation.put("animation","none");
      }
    
      nextConfigStep(configOperation);
    }
  }
  
  /**
   * Identifies the config only by uid; the display step resolves it against master, then working,
   * then loadConfig.
   */
  private void showConfigId(String uid, boolean animated) {
    Hashtable<String,Object> configOperation = new Hashtable<String,Object>();
    
    configOperation.put("type", "display");
    configOperation.put("uid", uid);
  
    if (animated) {
      configOperation.put("animation", "animation");
    }
    else {
      configOperation.put("animation", "none");
    }
  
    nextConfigStep(configOperation);
  }
  
  /**
   * The comparison is by object identity, so an equal but distinct config object is shown again. A
   * null config goes to showConfig, which refuses it.
   */
  public void makeConfigCurrent(OQConfig config, boolean animated) {
    if (config != null && config == currentConfig) {
      OQLog.logInfo("Requested Config (%s) is already current",config.uid);
    }
    else {
      showConfig(config, animated);
    }
  }
  
  /**
   * The switch is logged even when workingConfig is already current and no operation starts.
   */
  public void displayWorkingConfig(boolean animated) {
    OQLog.logInfo("Display working Config");
    logConfigSwitch("display", workingConfig == null ? null : workingConfig.uid);
    makeConfigCurrent(workingConfig, animated);
  }

  /**
   * Unlike makeConfigCurrent, this starts an operation even when uid is the current config's uid.
   */
  public void displayConfig(String uid, boolean animated) {
    OQLog.logInfo("Display Config: %s",uid);
    logConfigSwitch("display", uid);

    showConfigId(uid, animated);
  }

  /**
   * Calls showConfig directly, skipping the identity check in makeConfigCurrent, so the current
   * config is shown again. Because the uid does not change, the end step raises no configDidShow.
   */
  public void restartCurrentConfig(boolean animated) {
    OQLog.logInfo("Restart current Config");

    if (currentConfig != null) {
      // Drop the saved config if it is the one being restarted.
      //
      if (savedConfig != null && OQUtil.OQEqual(currentConfig.uid, savedConfig.uid)) {
        savedConfig = null;
      }

      showConfig(currentConfig,animated);
    }
  }

  // Reads a preference of unknown type, trying each supported type in turn.
  public Object getUnknownSharedPreference(SharedPreferences sp, String rawKey, String reportKey) {
    Object o = null;
    
    try {
      // SharedPreferences getters throw ClassCastException when the stored value has another type,
      // which moves the read on to the next type. The order is string, boolean, int, long, float.
      // A missing key makes getString return its null default without throwing, so absent keys
      // yield null.
      o = sp.getString(rawKey, null);
    }
    catch (Exception e1) {
      try {
        o = sp.getBoolean(rawKey, false);
      }
      catch (Exception e2) {
        try {
          o = sp.getInt(rawKey, 0);
        }
        catch (Exception e3) {
          try {
            o = sp.getLong(rawKey, 0L);
          }
          catch (Exception e4) {
            try {
              o = sp.getFloat(rawKey, 0.0f);
            }
            catch (Exception e5) {
              OQLog.logWarning("Unable to process setting value: %s",reportKey);
            }
          }
        }
      }
    }
    
    return o;
  }
  
  /**
   * Builds the preference key and stores one value. Keys starting with "oq_" are rejected. Shared
   * keys become "oq_setting_" + key; other keys include the current config's uid, for example key
   * "volume" with uid "main" gives "oq_setting_main_volume". That form requires currentConfig to
   * be set.
   */
  public void saveSettingValue(Object value, String key, boolean shared, boolean keychain) {
    String k = key;
  
    if (key != null) {
      if (key.startsWith("oq_")) {
        OQLog.logWarning("Attempt to set a system key rejected: %@", key);
        k = null;
      }
      else if (shared) {
        k = oq_setting_pfx + key;
      }
      else {
        k = String.format("%s%s_%s", oq_setting_pfx, OQApp.configManager().currentConfig.uid, key);
      }
    }
  
    // Nothing is written for an empty or null key, or for a null value.
    if (!OQUtil.stringIsEmpty(k) && value != null) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OQApp.context());
      SharedPreferences.Editor edit = sp.edit();
      
      // Store secured values in the secure preferences under a separate key prefix,
      //  leaving a marker value in the plain preferences.
      //
      if (keychain) {
        // A secured value goes into SecureSharedPreferences under "oqkc_" plus the built key. The
        // plain preference then gets the marker "[SECURED]", which the read and clear methods look
        // for.
        SharedPreferences ssp = new SecureSharedPreferences(OQApp.context(), sp);
        SharedPreferences.Editor sedit = ssp.edit();
        
        if (value instanceof String) {
          sedit.putString("oqkc_" + k, (String)value);
        }
        else if (value instanceof Integer) {
          sedit.putInt("oqkc_" + k, ((Integer)value).intValue());
        }
        else if (value instanceof Long) {
          sedit.putLong("oqkc_" + k, ((Long)value).longValue());
        }
        else if (value instanceof Float) {
          sedit.putFloat("oqkc_" + k, ((Float)value).floatValue());
        }
        else if (value instanceof Boolean) {
          sedit.putBoolean("oqkc_" + k, ((Boolean)value).booleanValue());
        }
        else {
          sedit.putString("oqkc_" + k, value.toString());
        }
        
        // commit writes synchronously before the plain entry is written.
        sedit.commit();

        value = "[SECURED]";
      }
      
      // Types other than the five SharedPreferences types are stored as their toString, so they
      // read back as a String.
      if (value instanceof String) {
        edit.putString(k, (String)value);
      }
      else if (value instanceof Integer) {
        edit.putInt(k, ((Integer)value).intValue());
      }
      else if (value instanceof Long) {
        edit.putLong(k, ((Long)value).longValue());
      }
      else if (value instanceof Float) {
        edit.putFloat(k, ((Float)value).floatValue());
      }
      else if (value instanceof Boolean) {
        edit.putBoolean(k, ((Boolean)value).booleanValue());
      }
      else {
        edit.putString(k, value.toString());
      }
      
      edit.commit();
    }
  }
  
  /**
   * Uses the same key scheme as saveSettingValue, except that an "oq_" key is not rejected; it is
   * read under its own name with no prefix. Non-shared keys require currentConfig to be set.
   */
  public Object getSettingValueForKey(String key, boolean shared) {
    String k = key;
    Object result = null;
    
    if (!OQUtil.stringIsEmpty(key) && !key.startsWith("oq_")) {
      if (shared) {
        k = oq_setting_pfx + key;
      }
      else {
        k = String.format("%s%s_%s", oq_setting_pfx, OQApp.configManager().currentConfig.uid, key);
      }
    }
  
    if (!OQUtil.stringIsEmpty(k)) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OQApp.context());
      
      result = getUnknownSharedPreference(sp, k, key);
      
      // Any plain string equal to the marker is treated as secured, and the real value is read
      // from the "oqkc_" entry.
      if (result instanceof String && OQUtil.OQEqual(result, "[SECURED]")) {
        // Retrieve the actual value from the secure preferences.
        //
        SharedPreferences sp1 = new SecureSharedPreferences(OQApp.context(), sp);
        result = getUnknownSharedPreference(sp1, "oqkc_" + k, key);
      }
    }
    
    return result;
  }
  
  /**
   * Uses the same key rules as saveSettingValue. When the plain entry holds the secured marker,
   * the secure "oqkc_" entry is removed first. Nothing is removed when the plain entry does not
   * exist.
   */
  public void clearSettingValueForKey(String key, boolean shared) {
    String k = key;
    
    if (key != null) {
      if (key.startsWith("oq_")) {
        OQLog.logWarning("Attempt to clear a system key rejected: %s", key);
        k = null;
      }
      else if (shared) {
        k = oq_setting_pfx + key; 
      }
      else {
        k = String.format("%s%s_%s", oq_setting_pfx, OQApp.configManager().currentConfig.uid, key);
      }
    }
  
    if (!OQUtil.stringIsEmpty(k)) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OQApp.context());

      if (sp.contains(k)) {
        Object value = getUnknownSharedPreference(sp, k, key);
  
        if (value instanceof String && OQUtil.OQEqual(value, "[SECURED]")) {
          SharedPreferences ssp = new SecureSharedPreferences(OQApp.context(), sp);
          SharedPreferences.Editor sedit = ssp.edit();
          sedit.remove("oqkc_" + k);
          sedit.commit();
        }
        
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(k);
        edit.commit();
      }
    }
  }
  
  /**
   * keychainKeys is turned into a lookup table so each setting can be checked in constant time.
   * Each setting is saved through saveSettingValue, so each commits on its own.
   */
  public void saveSettings(Hashtable<String,Object> settings, boolean shared, ArrayList<String> keychainKeys) {
    Hashtable<String,String> keys = new Hashtable<>();
    
    if (keychainKeys != null && keychainKeys.size() > 0) {
      for (String k : keychainKeys) {
        keys.put(k,"1");
      }
    }
    
    if (settings != null && settings.size() > 0) {
      for (String k : settings.keySet()) {
        saveSettingValue(settings.get(k), k, shared, keys.get(k) != null);
      }
    }
  }
  
  /**
   * Keys with no stored value are left out of the result rather than mapped to null, which
   * Hashtable would not accept.
   */
  public Hashtable<String,Object> getSettingsForKeys(ArrayList<String> keys, boolean shared) {
    Hashtable<String,Object> result = new Hashtable<>();
    
    if (keys != null && keys.size() > 0) {
      for (String k : keys) {
        Object value = getSettingValueForKey(k, shared);
        
        if (value != null) {
          result.put(k, value);
        }
      }
    }
    
    return result;
  }
  
  /**
   * Each key is cleared separately, with the same "oq_" rejection and secured-entry handling as
   * clearSettingValueForKey.
   */
  public void clearSettingsForKeys(ArrayList<String> keys,  boolean shared) {
    if (keys != null && keys.size() > 0) {
      for (String k : keys) {
        clearSettingValueForKey(k, shared);
      }
    }
  }
}
