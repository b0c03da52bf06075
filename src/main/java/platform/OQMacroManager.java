/*
 * Expands dollar-prefixed macros such as $ITEM(name) or $VAR(count,fmt) in strings and in nested
 * ArrayLists, Hashtables and self-resolving objects. Values come from the item, device and app
 * info, shared preferences, the current config, a view controller, the location, variables or the
 * last data-store response. resolveMacro first replaces $KEY_NAME and $KEY_VALUE from the item and
 * key, then hands off to resolveMacroCommandInString, which rewrites each $NAME(arg,fmt) and
 * recurses into values that hold macros. $PROMPT and $LOOKUP are collected by the getMacros
 * methods and filled later by the ...WithValues methods, and lastResolveSecure links the settings
 * read to log masking.
 */
package platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import controllers.OQViewController;

import dataType.OQDataType;
import dataType.OQDataTypeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class OQMacroManager {
    /**
     * Implemented by objects that resolve their own macros; resolveMacrosInObject and the
     * ...WithValues methods call it on a copy, and objectHasMacro and
     * getMacrosForCommandFromObjectIntoArray query it instead of walking the object's fields.
     */
    public interface OQMacroResolve {
        /**
         * Receives the same item, key, lookup flag and excluded class simple names that
         * resolveMacrosInObject was given, so the object can recurse under identical rules.
         */
        void resolveMacrosWithItemAndKey(Object item, String key, boolean includeLookups, ArrayList<String> excludeClasses);

        boolean hasMacro();

        boolean hasItemMacro();

        boolean hasLocationMacro();
        
        boolean hasPromptMacro();

        /**
         * Queried by getMacrosForCommandFromObjectIntoArray only when collecting PROMPT macros; a
         * null return adds nothing to the list.
         */
        ArrayList<OQMacro> getPromptMacros();

        ArrayList<OQMacro> getLookupMacros();

        boolean hasLookupMacro();

        boolean hasOscrMacro();

        /**
         * Called on a copy with the values table, matching what
         * resolvePromptMacrosInObjectWithValues does for plain strings.
         */
        void resolvePromptMacrosWithValues(Hashtable<String, Object> values);

        void resolveLookupMacrosWithValues(Hashtable<String, Object> values);
    }

    /**
     * Lets resolveMacrosInObject and the ...WithValues methods work on a duplicate so the source
     * stays unresolved; objects without it are handed back as the same instance.
     */
    public interface OQCopyable {
        Object copy();
    }

    public interface OQPromptContext {
        Hashtable<String, Object> promptContext();
    }

    /**
     * The uppercase word after the dollar sign is converted with valueOf, so a name matches only
     * when spelled exactly like a constant; any other word makes valueOf throw, and callers log
     * and skip it.
     */
    public enum MacroName {
        ITEM,           // $ITEM(INAME)
        DEVICE,         // $DEVICE(DNAME)
        APP,            // $APP(ANAME)
        OSTR,           // $OSTR(sid)
        SETTINGS,       // $SETTINGS(sname)
        CONFIG,         // $CONFIG(cname)
        VIEW,           // $VIEW(vname)
        STATUS,         // $STATUS(STNAME)
        LOCATION,       // $LOCATION(latlng)
        USER,           // $USER(uname)
        VAR,            // $VAR(varname)
        OSCR,           // $OSCR(scriptname)
        RESPONSE,       // $RESPONSE(keypath)
        RESULTS,        // $RESULTS(keypath)
        PROMPT,         // $PROMPT(varname)
        LOOKUP          // $LOOKUP(lookupitem)
    }

    /**
     * Matches only the dollar sign, the uppercase name and the opening parenthesis, enough to
     * detect a macro without parsing its argument.
     */
    public static final String kOQRegexMacroPresent = "\\$([A-Z]+)\\(";
    /**
     * Group 1 is the name and group 2 everything up to the first closing parenthesis, so an
     * argument cannot contain one; for "$VAR(count, int)" group 2 is "count, int".
     */
    public static final String kOQRegexMacroParser = "\\$([A-Z]+)\\(([^\\)]+)\\)";
    public static final String kOQRegexKeyNameParser = "\\$KEY_NAME";
    public static final String kOQRegexKeyValueParser = "\\$KEY_VALUE";
    /**
     * Group 1 holds the format; this form is replaced before the bare $KEY_VALUE pattern, which
     * would otherwise match its prefix and leave "(fmt)" behind.
     */
    public static final String kOQRegexKeyValueFormattedParser = "\\$KEY_VALUE\\(([^\\)]+)\\)";

    /**
     * Plain strings used with indexOf as cheap presence tests before any regex runs.
     */
    public static final String kOQMacroKeyName = "$KEY_NAME";
    public static final String kOQMacroKeyValue = "$KEY_VALUE";
    public static final String kOQMacroKeyValueFormatted = "$KEY_VALUE(";

    /**
     * Returns the instance held by OQApp, so every caller shares its compiled patterns and its
     * secure-log flag.
     */
    public static OQMacroManager sharedInstance() {
        return OQApp.macroManager();
    }

    /**
     * Compiled once in the constructor from the constants above and reused for every matcher.
     */
    private Pattern pMacroPresent;              // \\$([A-Z]+)\\(
    private Pattern pMacroParser;               // \$([A-Z]+)\(([^\)]+)\)
    private Pattern pKeyNameParser;             // \\$KEY_NAME
    private Pattern pKeyValueParser;            // \\$KEY_VALUE
    private Pattern pKeyValueFormattedParser;   // \\$KEY_VALUE\\(([^\\)]+)\\)

    /**
     * Set true by resolveSettingsValueForKeyPath when it reads from secure preferences, and
     * cleared in resolveMacroCommandInString before each macro and after logging, so only the
     * macro that read the secure value has its logged value masked.
     */
    private boolean lastResolveSecure;

    public OQMacroManager() {
        pMacroPresent = Pattern.compile(kOQRegexMacroPresent);
        pMacroParser = Pattern.compile(kOQRegexMacroParser);
        pKeyNameParser = Pattern.compile(kOQRegexKeyNameParser);
        pKeyValueParser = Pattern.compile(kOQRegexKeyValueParser);
        pKeyValueFormattedParser = Pattern.compile(kOQRegexKeyValueFormattedParser);
    }

    /**
     * True for any $KEY_NAME or $KEY_VALUE, or for the first recognised $NAME( other than PROMPT
     * and LOOKUP, which are filled later from values and so do not count; "$PROMPT(age)" alone
     * gives false, "$PROMPT(age) $VAR(x)" gives true. Empty or null text gives false.
     */
    public boolean hasMacro(String text) {
        boolean bResult = false;

        if (!OQUtil.stringIsEmpty(text)) {
            // Quick exit tests: saves having to run relatively slow regex
            if (text.indexOf(kOQMacroKeyName) >= 0 || text.indexOf(kOQMacroKeyValue) >= 0) {
                bResult = true;
            }
            else {
                Matcher m = pMacroPresent.matcher(text);
                while (m.find()) {
                    try {
                        // valueOf throws for a word that is not a constant, such as "$FOO(", so
                        // the catch logs it and the loop keeps searching later matches.
                        MacroName mn = MacroName.valueOf(m.group(1));
                        if (mn != MacroName.PROMPT && mn != MacroName.LOOKUP) {
                            bResult = true;
                            break;
                        }
                    } catch (Exception e) {
                        OQLog.logCritical("Unknown macro found: %s", m.group(1));
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Same scan as hasMacro without the $KEY_ shortcut, stopping at the first match of the
     * requested kind.
     */
    private boolean hasNamedMacro(String text, MacroName macroName) {
        boolean bResult = false;

        if (!OQUtil.stringIsEmpty(text)) {
            Matcher m = pMacroPresent.matcher(text);
            while (m.find()) {
                try {
                    MacroName mn = MacroName.valueOf(m.group(1));
                    if (mn == macroName) {
                        bResult = true;
                        break;
                    }
                } catch (Exception e) {
                    OQLog.logCritical("Unknown macro found: %s", m.group(1));
                }
            }
        }

        return bResult;
    }

    public boolean hasItemMacro(String text) {
        return hasNamedMacro(text, MacroName.ITEM);
    }

    public boolean hasLocationMacro(String text) {
        return hasNamedMacro(text, MacroName.LOCATION);
    }

    public boolean hasPromptMacro(String text) {
        return hasNamedMacro(text, MacroName.PROMPT);
    }

    public boolean hasLookupMacro(String text) {
        return hasNamedMacro(text, MacroName.LOOKUP);
    }

    public boolean hasOscrMacro(String text) {
        return hasNamedMacro(text, MacroName.OSCR);
    }

    /**
     * Walks strings, ArrayList elements, Hashtable values, self-resolving objects and serialisable
     * properties depth first and stops at the first hit. A null type means any macro in the sense
     * of hasMacro; null objects and unsupported types give false, the latter with a warning.
     */
    public boolean objectHasMacro(Object object, MacroName type) {
        boolean bResult = false;

        if (object != null) {
            if (object instanceof String) {
                if (type == null) {
                    bResult = hasMacro((String)object);
                }
                else {
                    bResult = hasNamedMacro((String)object, type);
                }
            }
            else if (object instanceof ArrayList) {
                ArrayList<Object> arr = (ArrayList)object;
                for (int i=0; i<arr.size(); i++) {
                    bResult = objectHasMacro(arr.get(i), type);
                    if (bResult) {
                        break;
                    }
                }
            }
            else if (object instanceof Hashtable) {
                Hashtable<String,Object> dict = (Hashtable)object;
                for (Map.Entry<String,Object> entry : dict.entrySet()) {
                    bResult = objectHasMacro(entry.getValue(), type);
                    if (bResult) {
                        break;
                    }
                }
            }
            else if (object instanceof OQMacroResolve) {
                OQMacroResolve o = (OQMacroResolve)object;
                if (type == null) {
                    bResult = o.hasMacro();
                }
                else {
                    // Only the five kinds the interface can answer are supported; asking a
                    // self-resolving object about, say, DEVICE logs a warning and yields false.
                    switch (type) {
                        case ITEM:
                            bResult = o.hasItemMacro();
                            break;
                        case LOCATION:
                            bResult = o.hasLocationMacro();
                            break;
                        case PROMPT:
                            bResult = o.hasPromptMacro();
                            break;
                        case LOOKUP:
                            bResult = o.hasLookupMacro();
                            break;
                        case OSCR:
                            bResult = o.hasOscrMacro();
                            break;
                        default:
                            OQLog.logWarning("Attempt to test for %s macro in OQMacroResolve object not supported", type);
                            break;
                    }
                }
            }
            else if (object instanceof OQSerialize.OQSerializeInfo) {
                // Each property named by serializableProperties is read by key path and checked
                // recursively; properties whose value is null are skipped.
                ArrayList<String> keys = ((OQSerialize.OQSerializeInfo)object).serializableProperties();
                for (int i=0; i<keys.size(); i++) {
                    Object val = OQUtil.valueForKeyPath(object, keys.get(i), "Checking OQSerializeInfo object properties for macros");
                    if (val != null) {
                        bResult = objectHasMacro(val, type);
                        if (bResult) {
                            break;
                        }
                    }
                }
            }
            else {
                OQLog.logWarning("Attempt to check unsupported object type for macros: %s", object.getClass().getName());
            }
        }

        return bResult;
    }

    /**
     * A null type here means any macro counted by hasMacro, so PROMPT and LOOKUP alone do not
     * count.
     */
    public boolean objectHasMacro(Object object) {
        return objectHasMacro(object, null);
    }

    public boolean objectHasItemMacro(Object object) {
        return objectHasMacro(object, MacroName.ITEM);
    }

    public boolean objectHasLocationMacro(Object object) {
        return objectHasMacro(object, MacroName.LOCATION);
    }
    
    public boolean objectHasPromptMacro(Object object) {
        return objectHasMacro(object, MacroName.PROMPT);
    }

    public boolean objectHasLookupMacro(Object object) {
        return objectHasMacro(object, MacroName.LOOKUP);
    }

    public boolean objectHasOscrMacro(Object object) {
        return objectHasMacro(object, MacroName.OSCR);
    }

    /**
     * Every variable method reads or writes the table returned here, the "variables" entry of the
     * config manager's current data dictionary.
     */
    public Hashtable<String,Object> activeVariables() {
        return OQApp.configManager().getCurrentDataDict("variables");
    }

    /**
     * The name is used as a key path, so a dotted name can reach into nested tables.
     */
    public void setValueForVar(Object value, String var) {
        Hashtable<String,Object> vars = activeVariables();
        OQUtil.setValueForKeyPath(vars, var, value, "Setting variable value");
    }

    public void setValuesForVarsWithDictionary(Hashtable<String,Object> keyedValues) {
        if (keyedValues != null) {
            Hashtable<String,Object> vars = activeVariables();
            for (String var : keyedValues.keySet()) {
                Object value = keyedValues.get(var);
                OQUtil.setValueForKeyPath(vars, var, value, "Setting variable value from dictionary");
            }
        }
        else {
            OQLog.logWarning("Attempt to set variable dictionary with null pointer");
        }
    }

    /**
     * Looks the name up as a single key rather than a key path; a missing variable logs a warning
     * and returns null.
     */
    public Object getValueForVar(String var) {
        Hashtable<String,Object> vars = activeVariables();
        Object val = vars.get(var);
        if (val == null) {
            OQLog.logWarning("Requested var not found: %s", var);
        }
        return val;
    }

    /**
     * Coerces the value to a Number, adds one to its int part and coerces the sum back to the
     * value's original data type; 2.7 becomes 3 because intValue drops the fraction first. A
     * missing variable is left alone.
     */
    public void incrementVar(String var) {
        Object val = getValueForVar(var);
        if (val != null) {
            OQDataTypeHelper dth = OQApp.dataTypeHelper();
            OQDataType t = dth.getDataTypeForObject(val);
            Number num = (Number)dth.coerceObjectToType(val, OQDataType.Number);
            num = num.intValue() + 1;
            val = dth.coerceObjectToType(num, t);
            setValueForVar(val, var);
        }
    }

    /**
     * Mirror of incrementVar subtracting one; 2.7 becomes 1 for the same reason.
     */
    public void decrementVar(String var) {
        Object val = getValueForVar(var);
        if (val != null) {
            OQDataTypeHelper dth = OQApp.dataTypeHelper();
            OQDataType t = dth.getDataTypeForObject(val);
            Number num = (Number)dth.coerceObjectToType(val, OQDataType.Number);
            num = num.intValue() - 1;
            val = dth.coerceObjectToType(num, t);
            setValueForVar(val, var);
        }
    }

    /**
     * Turns the two-character escape sequences backslash-r and backslash-n into real
     * carriage-return and line-feed characters; each general resolve pass ends with this.
     */
    public String replaceReturnsAndNewlines(String text) {
        return text.replace("\\r", "\r")
                   .replace("\\n", "\n");
    }

    /**
     * Delegates to the data type helper with the item, the key path and the format.
     */
    public String resolveItemValueForKeyPath(String keyPath, Object item, String format) {
        return OQApp.dataTypeHelper().getDisplayStringForObjectAtKeyPath(item, keyPath, format);
    }

    /**
     * "uniqueIdentifier" is an alias for the key named by OQApp.kOQUniqueOQIdentifier. "datetime"
     * always uses the standard GMT type and ignores format, while "localDatetime" applies the
     * caller's format; any other key is read from the device table and may be null.
     */
    public String resolveDeviceValueForKeyPath(String keyPath, String format) {
        String result;

        Hashtable<String,String> device = OQApp.Device();
        String kp = keyPath;

        if (OQUtil.OQEqual(kp, "uniqueIdentifier")) {
            kp = OQApp.kOQUniqueOQIdentifier;
        }

        if (OQUtil.OQEqual(kp, "datetime")) {
            Date now = OQUtil.now();
            result = OQApp.dataTypeHelper().getDisplayStringForPathObject(now, OQDataType.DateTime_StandardGMT);
        }
        else if (OQUtil.OQEqual(kp, "localDatetime")) {
            Date now = OQUtil.now();
            result = OQApp.dataTypeHelper().getDisplayStringForPathObject(now, format);
        }
        else {
            result = device.get(kp);
        }

        return result;
    }

    /**
     * Three names map to oq_ prefixed preference keys, which resolveSettingsValueForKeyPath reads
     * without config scoping; any other name is read from the app info dictionary and gives null
     * when absent.
     */
    public String resolveAppValueForKeyPath(String keyPath, String format) {
        String result;

        if (keyPath.equals("appStarts")) {    // app starts
            result = resolveSettingsValueForKeyPath("oq_appstarts", format);
        }
        else if (keyPath.equals("firstRunDatetime")) {    // first run datetime
            result = resolveSettingsValueForKeyPath("oq_first_run_datetime", format);
        }
        else if (keyPath.equals("lastResetDatetime")) {    // last reset datetime
            result = resolveSettingsValueForKeyPath("oq_last_reset_datetime", format);
        }
        else {
            Object pathObject = OQApp.infoDictionary().get(keyPath);
            result = (pathObject == null ? null : OQApp.dataTypeHelper().getDisplayStringForPathObject(pathObject, format));
        }

        return result;
    }

    public String resolveOstrValueForKeyPath(String keyPath, String format) {
        OQLog.logNotYetImplemented(keyPath);
        return "";
    }

    /**
     * Keys starting with oq_ are read as given; others are scoped to the current config, so key
     * "volume" in a config with uid "c1" reads "oq_setting_c1_volume". With no current config the
     * result is null.
     */
    public String resolveSettingsValueForKeyPath(String keyPath, String format) {
        String result = null;

        Context context = OQApp.context();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String k;
        if (keyPath.startsWith("oq_")) {
            k = keyPath;
        }
        else {
            OQConfigManager cm = OQApp.configManager();
            OQConfig cfg = cm.currentConfig;
            if (cfg == null) {
                return result;
            }

            k = String.format("oq_setting_%s_%s", cfg.uid, keyPath);
        }

        Object pathObject;

        // A missing key leaves the result null, which the resolve loop replaces with an empty
        // string.
        if (sp.contains(k)) {
            OQConfigManager cm = OQApp.configManager();
            pathObject = cm.getUnknownSharedPreference(sp, k, keyPath);
            if (pathObject != null) {
                // A plain entry holding this marker points to the real value, stored under the
                // same key prefixed with oqkc_ in the SecureSharedPreferences wrapper, for example
                // "oqkc_oq_setting_c1_volume"; the flag tells the resolve loop to mask the logged
                // value.
                if (pathObject instanceof String && OQUtil.OQEqual(pathObject, "[SECURED]")) {
                    SharedPreferences sp1 = new SecureSharedPreferences(context, sp);
                    k = "oqkc_" + k;
                    pathObject = cm.getUnknownSharedPreference(sp1, k, keyPath);
                    lastResolveSecure = true;
                }

                result = OQApp.dataTypeHelper().getDisplayStringForPathObject(pathObject, format);
            }
        }

        return result;
    }

    /**
     * Tries the key path on the current config object first and, only when that yields null, on
     * the info table the config manager holds for the config's uid.
     */
    public String resolveConfigValueForKeyPath(String keyPath, String format) {
        String result = null;

        OQConfigManager cm = OQApp.configManager();
        OQConfig cfg = cm.currentConfig;
        if (cfg != null) {
            OQDataTypeHelper dth = OQApp.dataTypeHelper();
            Object pathObject = dth.getTypedPathObjectFromObject(OQDataType.Unknown, format, cfg, keyPath);
            if (pathObject == null) {
                // Check the current config's original info dictionary
                Hashtable<String,Object> ci = cm.getConfigInfo(cfg.uid);
                if (ci != null) {
                    pathObject = dth.getTypedPathObjectFromObject(OQDataType.Unknown, format, ci, keyPath);
                }
            }

            if (pathObject != null) {
                result = dth.getDisplayStringForPathObject(pathObject, format);
            }
        }

        return result;
    }

    /**
     * Asks the controller from OQApp.viewMacroViewController for the property; with no format the
     * default format for the value's data type is used, and the value itself is formatted by
     * passing a null key path.
     */
    public String resolveViewValueForKeyPath(String keyPath, String format) {
        String result = null;

        OQViewController vc = OQApp.viewMacroViewController();
        if (vc != null) {
            Object pathObject = vc.processViewProperty(keyPath);
            if (pathObject != null) {
                String f;
                OQDataTypeHelper dth = OQApp.dataTypeHelper();
                if (OQUtil.stringIsEmpty(format)) {
                    OQDataType dt = dth.getDataTypeForObject(pathObject);
                    f = dth.getDefaultFormatForType(dt);
                }
                else {
                    f = format;
                }

                result = dth.getDisplayStringForObjectAtKeyPath(pathObject, null, f);
            }
        }

        return result;
    }

    public String resolveStatusValueForKeyPath(String keyPath, String format) {
        OQLog.logNotYetImplemented(keyPath);
        return "";
    }

    /**
     * Format is ignored. At latitude 51.5 and longitude -0.1, "latlng", "location" or "coordinate"
     * give "51.5,-0.1" and "lnglat" gives "-0.1,51.5". Returns null when location is unavailable
     * or the key is unknown, and the resolve loop does not swap a null LOCATION value for an empty
     * string.
     */
    public String resolveLocationValueForKeyPath(String keyPath, String format) {
        String  result = null;

        OQApp ad = OQApp.appDelegate();
        if (ad.locationAvailable && keyPath != null) {
            boolean    bLoc = keyPath.equals("coordinate") || keyPath.equals("location") || keyPath.equals("latlng");
            boolean    bRev = keyPath.equals("lnglat");
            boolean    bLat = keyPath.equals("latitude");
            boolean    bLong = keyPath.equals("longitude");

            if (bLoc || bLat || bLong || bRev) {
                LatLng ll = ad.getCurrentLocation();
                if (bLat) {
                    result = String.valueOf(ll.latitude);
                }
                else if (bLong) {
                    result = String.valueOf(ll.longitude);
                }
                else if (bRev) {
                    result = String.valueOf(ll.longitude) + "," + String.valueOf(ll.latitude);
                }
                else {
                    result = String.valueOf(ll.latitude) + "," + String.valueOf(ll.longitude);
                }
            }
            else {
                OQLog.logNotYetImplemented(keyPath);
            }
        }

        return result;
    }

    public String resolveUserValueForKeyPath(String keyPath, String format) {
        OQLog.logNotYetImplemented(keyPath);
        return "";
    }

    /**
     * Reads the key path from the variables table and formats it; null when there is no variables
     * table.
     */
    public String resolveVarValueForKeyPath(String keyPath, String format) {
        String result = null;

        Hashtable<String,Object> vars = activeVariables();
        if (vars != null) {
            OQDataTypeHelper dth = OQApp.dataTypeHelper();
            result = dth.getDisplayStringForObjectAtKeyPath(vars, keyPath, format);
        }

        return result;
    }

    /**
     * Reads the last response stored under "oq_lastresponse". The stored "oq_lastresponsekeypath",
     * or failing that the response's own root key path, narrows it to a sub-object, and keyPath is
     * read inside that; with stored path "data" and keyPath "name", the value comes from the
     * response's data.name.
     */
    public String resolveResponseValueForKeyPath(String keyPath, String format) {
        String result = null;

        OQDataStore ds = OQApp.dataStore();
        Object response = ds.getSource("oq_lastresponse", null);
        String kp = (String)ds.getSource("oq_lastresponsekeypath", null);
        String k = null;
        if (!OQUtil.stringIsEmpty(kp)) {
            k = kp;
        }
        else if (response instanceof OQDataStore.OQDataSource) {
            k = ((OQDataStore.OQDataSource)response).getRootKeyPath();
        }

        Object src;
        if (k != null) {
            src = OQUtil.valueForKeyPath(response, k, "Getting response subobject value");
        }
        else {
            src = response;
        }

        Object pathObject = OQApp.dataTypeHelper().getTypedPathObjectFromObject(OQDataType.Unknown, format, src, keyPath);

        if (pathObject == null) {
            result = null;
        }
        else {
            String f;
            // Without a format, the default for the value's detected data type is used, so the
            // value is still formatted by its type.
            if (OQUtil.stringIsEmpty(format)) {
                OQDataType dt = OQApp.dataTypeHelper().getDataTypeForObject(pathObject);
                f = OQApp.dataTypeHelper().getDefaultFormatForType(dt);
            }
            else {
                f = format;
            }
            result = OQApp.dataTypeHelper().getDisplayStringForObjectAtKeyPath(pathObject, null, f);
        }

        return result;
    }

    public String resolveResultsValueForKeyPath(String keyPath, String format) {
        OQLog.logNotYetImplemented(keyPath);
        return "";
    }

    public String resolveLookupValueForId(String lid, Object item, String format) {
        OQLog.logNotYetImplemented(lid);
        return "";
    }

    /**
     * Resolves with lookups included; see the four-argument form.
     */
    public String resolveMacro(String macro, Object item, String key) {
        return resolveMacro(macro, item, key, true);
    }

    /**
     * Empty or null input returns "". $KEY_NAME is replaced by key, then $KEY_VALUE(fmt) and bare
     * $KEY_VALUE by the item's value at key, then all other $NAME() macros; with key "title" and
     * an item whose title is "Home", "$KEY_NAME: $KEY_VALUE" becomes "title: Home".
     */
    public String resolveMacro(String macro, Object item, String key, boolean includeLookups) {
        String result;

        if (OQUtil.stringIsEmpty(macro)) {
            result = "";
        }
        else {
            result = macro;

            if (result.indexOf(kOQMacroKeyName) >= 0) {
                String replace;
                if (OQUtil.stringIsEmpty(key)) {
                    // A missing key still removes the macro, replacing it with an empty string
                    // after logging.
                    OQLog.logCritical("$KEY_NAME macro specified but no context provided: %s", macro);
                    replace = "";
                }
                else {
                    replace = key;
                }
                Matcher m = pKeyNameParser.matcher(result);
                // quoteReplacement stops a dollar sign or backslash in the key from being read as
                // a group reference by replaceAll.
                result = m.replaceAll(Matcher.quoteReplacement(replace));
            }

            if (result.indexOf(kOQMacroKeyValue) >= 0) {
                // A value needs both item and key; without them each $KEY_VALUE form is removed
                // rather than left in place.
                boolean ctx = (item != null && !OQUtil.stringIsEmpty(key));
                if (!ctx) {
                    OQLog.logCritical("$KEY_VALUE macro specified but no context provided: %s", macro);
                }

                // The formatted form is handled first; running the bare pattern first would
                // replace "$KEY_VALUE" inside "$KEY_VALUE(fmt)" and leave "(fmt)" in the text.
                if (result.indexOf(kOQMacroKeyValueFormatted) >= 0) {
                    Matcher m = pKeyValueFormattedParser.matcher(result);

                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String replace;

                        if (ctx) {
                            replace = resolveItemValueForKeyPath(key, item, m.group(1));
                        }
                        else {
                            replace = "";
                        }

                        // appendReplacement copies the text between matches into sb, and
                        // appendTail adds whatever follows the last match.
                        m.appendReplacement(sb, Matcher.quoteReplacement(replace));
                    }
                    m.appendTail(sb);
                    result = sb.toString();
                }

                Matcher m = pKeyValueParser.matcher(result);
                if (ctx) {
                    result = m.replaceAll(Matcher.quoteReplacement(resolveItemValueForKeyPath(key, item, null)));
                }
                else {
                    result = m.replaceAll("");
                }
            }

            // General macros are resolved without the key, once the key macros are gone.
            result = resolveMacro(result, item, includeLookups);
        }

        return result;
    }

    /**
     * Passes a null item and includes lookups.
     */
    public String resolveMacro(String macro) {
        return resolveMacro(macro, null, true);
    }

    public String resolveMacro(String macro, Object item) {
        return resolveMacro(macro, item, true);
    }

    /**
     * Finds the script in the current config's oscrs by id, reads its text through the app
     * delegate by the script's string id, and starts the inputs from its defaults; an unknown id
     * is used directly as the string id. Caller inputs are added after the defaults, so a caller
     * value replaces a default of the same name.
     */
    public String invokeOscr(String oscrId, Hashtable<String,Object> inputs, Object item, String key, boolean includeLookups) {
        OQApp ad = OQApp.appDelegate();
        OQConfigManager cm = OQApp.configManager();
        OQConfig cfg = cm.currentConfig;
        Hashtable<String,Object> processed = new Hashtable<>();

        String result;
        OQOScr oscr = cfg.oscrs.get(oscrId);
        if (oscr != null) {
            result = ad.obfuscatedString(oscr.ostringId);
            if (oscr.inputs != null) {
                processed.putAll(oscr.inputs);
            }
        }
        else {
            result = ad.obfuscatedString(oscrId);
        }

        if (inputs != null) {
            processed.putAll(inputs);
        }

        // Make sure that no inputs contain $OSCR macros
        boolean proceed = true;
        // Any input holding $OSCR, or script text holding $OSCR, makes the call return null;
        // otherwise resolving it could re-enter invokeOscr through the OSCR case of
        // resolveMacroCommandInString.
        for (String k : processed.keySet()) {
            Object v = processed.get(k);
            if (objectHasOscrMacro(v)) {
                OQLog.logCritical("Input '%s' of OQOScr '%s' contains another $OSCR macro. $OSCR macros are not allowed as inputs to other scripts", k, oscrId);
                proceed = false;
            }
        }

        // Also make sure the script does not contain an $OSCR macro
        if (hasOscrMacro(result)) {
            OQLog.logCritical("Script '%s' contains another $OSCR macro. $OSCR nesting is not allowed", oscrId);
            proceed = false;
        }

        if (proceed) {
            // Inputs are resolved against the same item, key and lookup flag, then passed with the
            // item to OQUtil.oqHardwireInvokeOscr, whose return value becomes the result.
            Hashtable<String,String> ri = (Hashtable<String,String>)resolveMacrosInObject(processed, item, key, includeLookups);
            result = resolveMacro(result, item, key, includeLookups);

            OQLog.logNotYetImplemented("OQConfig.invokeScriptEngineScript");
            result = OQUtil.oqHardwireInvokeOscr(oscrId, item, ri);
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * With macroCommand null, each recognised $NAME(cmd,fmt) is resolved from its source. With
     * macroCommand set, only that kind is replaced, from values by the cmd key when values is
     * given, and other kinds are rebuilt as "$" plus name and arguments. Matches skipped with
     * continue get no appendReplacement, so the next appendReplacement or appendTail copies their
     * original text unchanged.
     */
    private String resolveMacroCommandInString(MacroName macroCommand, String macro, Object item, Hashtable<String,Object> values, boolean includeLookups) {
        String result;

        if (OQUtil.stringIsEmpty(macro)) {
            result = "";
        }
        else {
            result = macro;

            // Search for individual command macros with arguments
            Matcher m = pMacroParser.matcher(result);

            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                MacroName macroName;
                String replace = null;

                try {
                    macroName = MacroName.valueOf(m.group(1));
                } catch (Exception e) {
                    OQLog.logCritical("Unknown macro (%s) encountered in string: %s", m.group(1), macro);
                    continue;
                }

                // Splits on commas: "$ITEM(price, currency)" gives cmd "price" and fmt "currency";
                // any parts after the second are ignored.
                String[] args = m.group(2).split(",");
                String cmd = args[0].trim();
                if (OQUtil.stringIsEmpty(cmd)) {
                    OQLog.logInfo("Missing macro command argument: %s(%s)", macroName, m.group(2));
                    continue;
                }

                String fmt;
                if (args.length > 1) {
                    fmt = args[1].trim();
                }
                else {
                    fmt = null;
                }

                // Apply hardwired format fixups for known commands
                fmt = OQUtil.oqHardwireMacroFormatFixup(cmd, fmt);

                // Cleared per macro so a secure read by an earlier macro cannot mask this macro's
                // log line.
                lastResolveSecure = false;

                if (macroCommand == null || macroCommand == macroName) {
                    if (macroCommand != null && values != null) {
                        Object v = values.get(cmd);
                        replace = OQApp.dataTypeHelper().getDisplayStringForPathObject(v, fmt);
                    }
                    else {
                        switch (macroName) {
                            case ITEM:
                                replace = resolveItemValueForKeyPath(cmd, item, fmt);
                                break;

                            case DEVICE:
                                replace = resolveDeviceValueForKeyPath(cmd, fmt);
                                break;

                            case APP:
                                replace = resolveAppValueForKeyPath(cmd, fmt);
                                break;

                            case OSTR:
                                replace = resolveOstrValueForKeyPath(cmd, fmt);
                                break;

                            case SETTINGS:
                                replace = resolveSettingsValueForKeyPath(cmd, fmt);
                                break;

                            case CONFIG:
                                replace = resolveConfigValueForKeyPath(cmd, fmt);
                                break;
                                
                            case VIEW:
                                replace = resolveViewValueForKeyPath(cmd, fmt);
                                break;

                            case STATUS:
                                replace = resolveStatusValueForKeyPath(cmd, fmt);
                                break;

                            case LOCATION:
                                replace = resolveLocationValueForKeyPath(cmd, fmt);
                                break;

                            case USER:
                                replace = resolveUserValueForKeyPath(cmd, fmt);
                                break;

                            case VAR:
                                replace = resolveVarValueForKeyPath(cmd, fmt);
                                break;

                            // Scripts run from a string macro get no key and no inputs, only the
                            // item and the lookup flag.
                            case OSCR:
                                replace = invokeOscr(cmd, null, item, null, includeLookups);
                                break;

                            case RESPONSE:
                                replace = resolveResponseValueForKeyPath(cmd, fmt);
                                break;

                            case RESULTS:
                                replace = resolveResultsValueForKeyPath(cmd, fmt);
                                break;

                            // With lookups excluded, continue moves the while loop on to the next
                            // match, so "$LOOKUP(id)" stays verbatim for a later values pass;
                            // PROMPT is always left in place this way.
                            case LOOKUP:
                                if (includeLookups) {
                                    replace = resolveLookupValueForId(cmd, item, fmt);
                                    break;
                                }
                                // Leave the macro in place
                                continue;

                            case PROMPT:
                                // Leave the macro in place
                                continue;

                            default:
                                replace = "";
                        }
                    }
                }

                // ms rebuilds the macro from the trimmed command and the fixed-up format, so
                // "$ITEM( a , b )" becomes "ITEM(a,b)" when the fixup keeps b; it feeds the log
                // lines and, prefixed with "$", the text kept for other kinds in single-kind mode.
                String ms;
                if (OQUtil.stringIsEmpty(fmt)) {
                    ms = String.format("%s(%s)", macroName, cmd);
                }
                else {
                    ms = String.format("%s(%s,%s)", macroName, cmd, fmt);
                }

                // A null value becomes an empty string except for LOCATION, which stays null; a
                // null r below skips appendReplacement, leaving the original macro text in place.
                if (replace == null && macroName != MacroName.LOCATION) {
                    OQLog.logWarning("Macro did not resolve: %s. Replacing with empty string.", ms);
                    replace = "";
                }

                if (lastResolveSecure) {
                    OQLog.logInfo("Parsed macro: %s. Resolved value: [SECURED]", ms);
                    lastResolveSecure = false;
                }
                else {
                    OQLog.logInfo("Parsed macro: %s. Resolved value: %s", ms, replace);
                }

                String r;
                if (macroCommand != null && macroCommand != macroName) {
                    r = "$" + ms;
                }
                else if (hasPromptMacro(replace) || (includeLookups && hasLookupMacro(replace))) {
                    OQLog.logWarning("Unable to resolve nested $PROMPT or $LOOKUP macros\n Original: %s\n Replacement: %s", macro, replace);
                    r = replace;
                }
                else if (hasMacro(replace)) {
                    r = resolveMacro(replace, item, includeLookups);
                }
                else {
                    r = replace;
                }

                if (r != null) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(r));
                }
            }
            m.appendTail(sb);
            result = sb.toString();

            // Escapes are converted after all substitutions of this pass.
            result = replaceReturnsAndNewlines(result);
        }

        return result;
    }

    /**
     * Entry point for general resolution; $KEY_NAME and $KEY_VALUE are handled only by the
     * four-argument resolveMacro.
     */
    public String resolveMacro(String macro, Object item, boolean includeLookups) {
        return resolveMacroCommandInString(null, macro, item, null, includeLookups);
    }

    /**
     * Strings are resolved, and ArrayLists and Hashtables are rebuilt as new containers.
     * Self-resolving copyable objects resolve their own copy, and serialisable copyable objects
     * have only properties whose names end in "Template" resolved. Other copyable objects are
     * copied unresolved, and non-copyable ones come back as the same instance with a warning.
     */
    public Object resolveMacrosInObject(Object object, Object item, String key, boolean includeLookups, ArrayList<String> excludeClasses) {
        Object result;

        if (object == null) {
            result = null;
        }
        else {
            // An object whose simple class name is in excludeClasses is copied, when it can be,
            // without resolving anything inside it; the list is passed down so the rule applies at
            // every depth.
            if (excludeClasses != null && excludeClasses.size() > 0) {
                String c = object.getClass().getSimpleName();
                int size = excludeClasses.size();
                for (int i=0; i<size; i++) {
                    String ec = excludeClasses.get(i);
                    if (OQUtil.OQEqual(c, ec)) {
                        if (object instanceof OQCopyable) {
                            result = ((OQCopyable)object).copy();
                        }
                        else {
                            OQLog.logWarning("Unable to copy object: %s", object.getClass().getSimpleName());
                            result = object;
                        }
                        return result;
                    }
                }
            }

            if (object instanceof String) {
                result = resolveMacro((String)object, item, key, includeLookups);
            }
            else if (object instanceof ArrayList) {
                ArrayList<?> arr = (ArrayList)object;
                ArrayList<Object> newArr = new ArrayList<>();
                int size = arr.size();
                if (size > 0) {
                    for (int i=0; i<size; i++) {
                        Object o = arr.get(i);
                        Object o1 = resolveMacrosInObject(o, item, key, includeLookups, excludeClasses);
                        // A null result keeps the original element, so the new list has the same
                        // size and order as the source.
                        if (o1 == null) {
                            newArr.add(o);
                        }
                        else {
                            newArr.add(o1);
                        }
                    }
                }
                result = newArr;
            }
            else if (object instanceof Hashtable) {
                Hashtable dict = (Hashtable)object;
                Hashtable<Object,Object> newDict = new Hashtable<>();
                Set es = dict.entrySet();
                Iterator i = es.iterator();
                while (i.hasNext()) {
                    Map.Entry entry = (Map.Entry)i.next();
                    Object o = entry.getValue();
                    Object o1 = resolveMacrosInObject(o, item, key, includeLookups, excludeClasses);
                    // Hashtable cannot hold null values, so the original value is kept when
                    // resolution returns null.
                    if (o1 == null) {
                        newDict.put(entry.getKey(), o);
                    }
                    else {
                        newDict.put(entry.getKey(), o1);
                    }
                }
                result = newDict;
            }
            else if (object instanceof OQMacroResolve && object instanceof OQCopyable) {
                Object copy = ((OQCopyable)object).copy();
                ((OQMacroResolve)copy).resolveMacrosWithItemAndKey(item, key, includeLookups, excludeClasses);
                result = copy;
            }
            else if (object instanceof OQSerialize.OQSerializeInfo && object instanceof OQCopyable) {
                ArrayList<String> keys = ((OQSerialize.OQSerializeInfo)object).serializableProperties();
                Object copy = ((OQCopyable)object).copy();
                int size = keys.size();
                for (int i=0; i<size; i++) {
                    String k = keys.get(i);
                    // Only "...Template" properties are resolved, read from and written back into
                    // the copy by key path.
                    if (k.endsWith("Template")) {
                        Object o = OQUtil.valueForKeyPath(copy, k);
                        Object o1 = resolveMacrosInObject(o, item, key, includeLookups, excludeClasses);
                        if (o1 == null) {
                            OQUtil.setValueForKeyPath(copy, k, o);
                        }
                        else {
                            OQUtil.setValueForKeyPath(copy, k, o1);
                        }
                    }
                }
                result = copy;
            }
            else if (object instanceof OQCopyable) {
                result = ((OQCopyable)object).copy();
            }
            else {
                OQLog.logWarning("Unable to copy object: %s", object.getClass().getSimpleName());
                result = object;
            }
        }

        return result;
    }

    public Object resolveMacrosInObject(Object object, Object item, String key, boolean includeLookups) {
        return resolveMacrosInObject(object, item, key, includeLookups, null);
    }

    public Object resolveMacrosInObject(Object object, Object item, String key) {
        return resolveMacrosInObject(object, item, key, true, null);
    }

    public Object resolveMacrosInObject(Object object, Object item) {
        return resolveMacrosInObject(object, item, null, true, null);
    }

    /**
     * Inner non-static class, so instances are created through an OQMacroManager; holds one parsed
     * occurrence with its kind, argument and optional format.
     */
    public class OQMacro {
        public MacroName type;
        public String    uid;
        public String    format;

        /**
         * Renders the macro without the dollar sign, for example "PROMPT(age)" or, with a format,
         * "PROMPT(age,fmt)"; a null type shows as [NULL].
         */
        public String description() {
            String t = (type == null ? "[NULL]" : type.toString());
            String result;
            if (!OQUtil.stringIsEmpty(format)) {
                result = String.format("%s(%s,%s)", t, uid, format);
            }
            else {
                result = String.format("%s(%s)", t, uid);
            }

            return result;
        }
    }

    /**
     * Collects every occurrence of one kind in text order, duplicates included; other kinds and
     * unknown names are skipped, and null text gives an empty list.
     */
    public ArrayList<OQMacro> getMacrosForCommandFromString(MacroName macroCommand, String text) {
        ArrayList<OQMacro> result = new ArrayList<>();

        if (text != null) {
            Matcher m = pMacroParser.matcher(text);
            while (m.find()) {
                MacroName macroName;

                try {
                    macroName = MacroName.valueOf(m.group(1));
                } catch (Exception e) {
                    OQLog.logCritical("Unknown macro (%s) encountered in string: %s", m.group(1), text);
                    continue;
                }

                if (macroName != macroCommand) {
                    continue;
                }

                OQMacro oqm = new OQMacro();
                oqm.type = macroCommand;
                String arg = m.group(2);
                if (OQUtil.stringIsEmpty(arg)) {
                    OQLog.logCritical("Missing macro argument in string: %s", text);
                    continue;
                }
                arg = arg.trim();
                // A format is split off only when there are exactly two parts and the second is a
                // format the data type helper recognises: with such a format f, "age, f" gives uid
                // "age" and format "f", while "a,b,c" or an unrecognised second part keeps the
                // whole trimmed text, commas included, as the uid.
                if (arg.contains(",")) {
                    String[] args = arg.split(",");
                    if (args.length == 2) {
                        String sarg = args[1];
                        sarg = sarg.trim();
                        OQDataType dt = OQApp.dataTypeHelper().getDataTypeForFormat(sarg);
                        if (dt != OQDataType.Unknown) {
                            oqm.format = sarg;
                            arg = args[0].trim();
                            oqm.uid = arg;
                        }
                        else {
                            oqm.uid = arg;
                        }
                    }
                    else {
                        oqm.uid = arg;
                    }
                }
                else {
                    oqm.uid = arg;
                }

                result.add(oqm);
            }
        }

        return result;
    }

    /**
     * Appends to array instead of returning a list, so one list can gather macros from a whole
     * tree: strings are parsed, containers walked and self-resolving copyable objects asked for
     * their own macros. Self-resolving objects only report PROMPT and LOOKUP; other kinds add
     * nothing from them.
     */
    public void getMacrosForCommandFromObjectIntoArray(MacroName macroCommand, Object object, ArrayList<OQMacro> array) {
        if (object != null) {
            if (object instanceof String) {
                ArrayList<OQMacro> ms = getMacrosForCommandFromString(macroCommand, (String)object);
                array.addAll(ms);
            }
            else if (object instanceof ArrayList) {
                ArrayList<Object> arr = (ArrayList)object;
                if (arr.size() > 0) {
                    for (Object o : arr) {
                        getMacrosForCommandFromObjectIntoArray(macroCommand, o, array);
                    }
                }
            }
            else if (object instanceof Hashtable) {
                Hashtable<String,Object> dict = (Hashtable)object;
                for (String k : dict.keySet()) {
                    Object o = dict.get(k);
                    getMacrosForCommandFromObjectIntoArray(macroCommand, o, array);
                }
            }
            else if (object instanceof OQMacroResolve && object instanceof OQCopyable) {
                OQMacroResolve o = (OQMacroResolve)object;
                ArrayList<OQMacro> ms = null;

                if (macroCommand == MacroName.PROMPT) {
                    ms = o.getPromptMacros();
                }
                else if (macroCommand == MacroName.LOOKUP) {
                    ms = o.getLookupMacros();
                }
                if (ms != null) {
                    array.addAll(ms);
                }
            }
            else if (object instanceof OQSerialize.OQSerializeInfo && object instanceof OQCopyable) {
                ArrayList<String> keys = ((OQSerialize.OQSerializeInfo)object).serializableProperties();
                for (String k : keys) {
                    // Each serialisable property is read from the object by key path and searched
                    // recursively.
                    Object o = OQUtil.valueForKeyPath(object, k);
                    getMacrosForCommandFromObjectIntoArray(macroCommand, o, array);
                }
            }
            else {
                OQLog.logWarning("Unable to retrieve macros from unknown object");
            }
        }
    }

    /**
     * Returns a new list of every $PROMPT occurrence found anywhere in the object tree.
     */
    public ArrayList<OQMacro> getPromptMacrosFromObject(Object object) {
        ArrayList<OQMacro> result = new ArrayList<>();
        getMacrosForCommandFromObjectIntoArray(MacroName.PROMPT, object, result);
        return result;
    }

    public ArrayList<OQMacro> getLookupMacrosFromObject(Object object) {
        ArrayList<OQMacro> result = new ArrayList<>();
        getMacrosForCommandFromObjectIntoArray(MacroName.LOOKUP, object, result);
        return result;
    }

    /**
     * Fills macros of one kind from values with no item and lookups excluded; with a null values
     * table, PROMPT and LOOKUP macros fall through to the switch and are left in place.
     */
    public String resolveMacroCommandsInStringWithValues(MacroName macroCommand, String macro, Hashtable<String,Object> values) {
        String result = new String(macro);
        result = resolveMacroCommandInString(macroCommand, macro, null, values, false);
        return result;
    }

    public ArrayList<OQMacro> getPromptMacrosFromString(String macro) {
        return getMacrosForCommandFromString(MacroName.PROMPT, macro);
    }

    public ArrayList<OQMacro> getLookupMacrosFromString(String macro) {
        return getMacrosForCommandFromString(MacroName.LOOKUP, macro);
    }

    /**
     * Like resolveMacrosInObject but fills one kind from values. Null results are dropped instead
     * of falling back to the original, so an unsupported element disappears from a rebuilt list or
     * table. Serialisable copyable objects have all listed properties filled, read from the
     * original and written into the copy.
     */
    public Object resolveMacroCommandsInObjectWithValues(MacroName macroCommand, Object object, Hashtable<String,Object> values) {
        Object result;

        if (object == null) {
            result = null;
        }
        else {
            result = null;
            if (object instanceof String) {
                result = resolveMacroCommandsInStringWithValues(macroCommand, (String) object, values);
            }
            else if (object instanceof ArrayList) {
                ArrayList<Object> arr = (ArrayList) object;
                ArrayList<Object> newArr = new ArrayList<>();
                if (arr.size() > 0) {
                    for (Object o : arr) {
                        Object o1 = resolveMacroCommandsInObjectWithValues(macroCommand, o, values);
                        if (o1 != null) {
                            newArr.add(o1);
                        }
                    }
                }
                result = newArr;
            }
            else if (object instanceof Hashtable) {
                Hashtable<String, Object> dict = (Hashtable) object;
                Hashtable<String, Object> newDict = new Hashtable<>();
                for (String k : dict.keySet()) {
                    Object o = dict.get(k);
                    Object o1 = resolveMacroCommandsInObjectWithValues(macroCommand, o, values);
                    if (o1 != null) {
                        newDict.put(k, o1);
                    }
                }
                result = newDict;
            }
            else if (object instanceof OQMacroResolve && object instanceof OQCopyable) {
                // The copy is filled, not the original; kinds other than PROMPT and LOOKUP leave
                // the copy unchanged.
                OQMacroResolve o = (OQMacroResolve)((OQCopyable)object).copy();

                if (macroCommand == MacroName.PROMPT) {
                    o.resolvePromptMacrosWithValues(values);
                }
                else if (macroCommand == MacroName.LOOKUP) {
                    o.resolveLookupMacrosWithValues(values);
                }
                result = o;
            }
            else if (object instanceof OQSerialize.OQSerializeInfo && object instanceof OQCopyable) {
                ArrayList<String> keys = ((OQSerialize.OQSerializeInfo)object).serializableProperties();
                result = ((OQCopyable) object).copy();
                for (String k : keys) {
                    Object o = OQUtil.valueForKeyPath(object, k);
                    Object o1 = resolveMacroCommandsInObjectWithValues(macroCommand, o, values);
                    if (o1 != null) {
                        OQUtil.setValueForKeyPath(result, k, o1);
                    }
                }
            }
            else {
                OQLog.logWarning("Unable to resolve macros from unknown object");
            }
        }

        return result;
    }

    public Object resolvePromptMacrosInObjectWithValues(Object object, Hashtable<String,Object> values) {
        return resolveMacroCommandsInObjectWithValues(MacroName.PROMPT, object, values);
    }

    public Object resolveLookupMacrosInObjectWithValues(Object object, Hashtable<String,Object> values) {
        return resolveMacroCommandsInObjectWithValues(MacroName.LOOKUP, object, values);
    }

    /**
     * Copies each entry onto anObject by key path, resolving string values first with item and
     * key, lookups included. An entry is skipped only when exceptions maps its key to the key
     * itself, for example {"title":"title"}.
     */
    public void applyValues(Hashtable<String,Object> values, Object anObject, Object item, String key, Hashtable<String, String> exceptions) {
        if (anObject == null || values == null) {
            OQLog.logWarning("Unable to apply values to object");
            return;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String k = entry.getKey();
            Object value = entry.getValue();

            // Logs each raw value before any resolution.
            OQLog.logInfo("dict(%s) = %s", k, value);

            String ex = null;
            if (exceptions != null) {
                ex = exceptions.get(k);
            }
            if (ex != null && OQUtil.OQEqual(k, ex)) {
                continue;
            }

            if (value != null && value instanceof String) {
                value = resolveMacro((String)value, item, key, true);
            }

            OQUtil.setValueForKeyPath(anObject, k, value);
        }
    }

    public void applyValues(Hashtable<String,Object> values, Object anObject, Object item, String key) {
        applyValues(values, anObject, item, key, null);
    }

    public void applyValues(Hashtable<String,Object> values, Object anObject) {
        applyValues(values, anObject, null, null, null);
    }

    /**
     * Same key-path copy without any macro resolution, so values keep their macro text.
     */
    public void applyUnresolvedValuesToObject(Hashtable<String,Object> values, Object anObject) {
        if (anObject == null || values == null) {
            OQLog.logWarning("Unable to apply values to object");
            return;
        }
        for (String k : values.keySet()) {
            Object value = values.get(k);
            OQUtil.setValueForKeyPath(anObject, k, value);
        }
    }
}
