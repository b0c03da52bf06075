/*
 * Runs configured actions through a staged pipeline: invokeActionWithInputDict copies the action
 * and its input into retained fields, then processAction advances currentStep from 1 to 5,
 * building macro-resolved parameters, resolving lookups and prompts, checking approval and calling
 * performAction, each later step posted to the main looper. The per-action parameter tables and
 * retained fields are shared by all steps and cleared when the run ends. Work that finishes later
 * (URL and data source loads, scans, chooser dialogs, action lists) keeps actionRunning,
 * actionChooserVisible or listRunning set until its callback clears them. List stepping and
 * completion callbacks poll those flags every 250 ms.
 */
package platform;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.webkit.URLUtil;

import controllers.OQFormViewController;
import controllers.OQItemListViewController;
import controllers.OQItemViewController;
import controllers.OQMainActivity;
import controllers.OQTabBarController;
import controllers.OQViewController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Acts as the listener for finished resource loads and for data source updates. The handlers these
 * callbacks lead to read their pending context from retainedObject, so they assume the URL or data
 * source action that started the load is still the one recorded there.
 */
public class OQActionManager implements OQResourceManager.OQResourceNotification, OQDataStore.OQOnDataSourceUpdatedListener {

    /**
     * Returns the instance held by OQApp. All pipeline state lives in instance fields, so an
     * instance built separately with the public constructor would not see an action started
     * through this one.
     */
    public static OQActionManager sharedInstance() {
        return OQApp.actionManager();
    }

    /**
     * Completion callback used by invokeConfiguredAction and by action lists. It is delivered
     * through a Handler post, and only after the running action, any chooser dialog and any list
     * have finished.
     */
    public interface OQOnActionCompleted {
        void onActionCompleted();
    }

    /**
     * Creates the per-action tables empty and registers the built-in actions. The tables must
     * exist before any invocation, because resetActionProcessing clears them rather than
     * recreating them.
     */
    public OQActionManager() {
        _actionParameterNames = new ArrayList<String>();
        _actionParameterRequired = new Hashtable<String, Boolean>();
        _actionParameters = new Hashtable<String, Object>();
        _actionParameterPrompts = new Hashtable<String, OQMacroManager.OQMacro>();
        _actionParameterLookups = new Hashtable<String, OQMacroManager.OQMacro>();
        _defaultActions = new Hashtable<String, OQAction>();
        setDefaults();
    }

    /**
     * Registers eight built-in actions by uid. getAction falls back to them only when the active
     * configuration has no action with that uid. The "method" property fills the required method
     * parameter of invokeMethod actions. For example, nextItem runs invokeMethod with method
     * "next". callMethod carries no method, so a caller must supply one through the input
     * properties; otherwise the empty default string fails parametersAreComplete.
     */
    private void setDefaults() {
        String mp = "method";
        OQAction a0 = new OQAction();
        a0.uid = "prevItem";
        a0.type = OQAction.ActionType.invokeMethod.name();
        a0.properties.put(mp, "prev");
        _defaultActions.put(a0.uid, a0);

        OQAction a1 = new OQAction();
        a1.uid = "nextItem";
        a1.type = OQAction.ActionType.invokeMethod.name();
        a1.properties.put(mp, "next");
        _defaultActions.put(a1.uid, a1);

        OQAction a2 = new OQAction();
        a2.uid = "editProperty";
        a2.type = OQAction.ActionType.editItemProperty.name();
        _defaultActions.put(a2.uid, a2);

        OQAction a3 = new OQAction();
        a3.uid = "setProperties";
        a3.type = OQAction.ActionType.invokeMethod.name();
        // The trailing colon stays part of the method name handed to processInvokeMethodAction; no
        // parsing is done here.
        a3.properties.put(mp, "applyProperties:");
        _defaultActions.put(a3.uid, a3);

        OQAction a4 = new OQAction();
        a4.uid = "callMethod";
        a4.type = OQAction.ActionType.invokeMethod.name();
        _defaultActions.put(a4.uid, a4);

        OQAction a5 = new OQAction();
        a5.uid = "callRootMethod";
        a5.type = OQAction.ActionType.invokeRootMethod.name();
        _defaultActions.put(a5.uid, a5);

        OQAction a6 = new OQAction();
        a6.uid = "callAppMethod";
        a6.type = OQAction.ActionType.invokeAppMethod.name();
        _defaultActions.put(a6.uid, a6);

        OQAction a7 = new OQAction();
        a7.uid = "popupMessage";
        a7.type = OQAction.ActionType.showPopupMessage.name();
        _defaultActions.put(a7.uid, a7);

        retainedObject = null;
    }

    /**
     * True from invokeActionWithInputDict until step 5, or until the asynchronous completion
     * handler when actionContinues was set.
     */
    public boolean actionRunning() { return actionRunning; }

    /**
     * True while invokeNextWhenReady is stepping through an action list.
     */
    public boolean listRunning() { return listRunning; }

    // Active actions
    public Hashtable<String, Object> activeActions() {
        // The action table belongs to the current configuration's data, not to this manager.
        // addAction writes into that same table, and removeAllObjects clears it.
        OQConfigManager cm = OQApp.configManager();
        return cm.getCurrentDataDict("actions");
    }

    public void addAction(OQAction action) {
        activeActions().put(action.uid, action);
    }

    private String specificActionId(String uid) {
        // Asks the app delegate to pick the platform- or orientation-specific id for uid, using
        // the same two lookup tables that getAction passes.
        OQConfigManager cm = OQApp.configManager();
        return OQApp.appDelegate().specificIdForIdInDictionary(uid, activeActions(), cm.getCurrentDataDict("actionHasPlatform"), cm.getCurrentDataDict("actionHasOrientation"));
    }

    /**
     * Resolves an action in four stages. First the configured action, replaced by its platform or
     * orientation variant when one exists. Then a built-in from _defaultActions. Then, if uid is
     * itself an ActionType name, a bare action of that type is built and cached. Otherwise null is
     * returned and a warning is logged. The variant lookup runs only when the base uid is
     * configured.
     */
    public OQAction getAction(String uid) {
        OQConfigManager cm = OQApp.configManager();
        OQAction a = (OQAction)activeActions().get(uid);
        if (a != null) {
            // Get platform specific action, if available
            OQAction aa = (OQAction)OQApp.appDelegate().specificObjectForIdInDictionary(uid, activeActions(), cm.getCurrentDataDict("actionHasPlatform"), cm.getCurrentDataDict("actionHasOrientation"));
            if (aa != null) {
                a = aa;
            }
        }
        if (a == null) {
            a = (OQAction)_defaultActions.get(uid);
        }
        if (a == null) {
            try {
                // valueOf throws for any string that is not an enum constant name (and for null),
                // so it serves as a membership test; the exception is swallowed below.
                OQAction.ActionType.valueOf(uid);
                a = new OQAction();
                a.uid = uid;
                a.type = uid;
                // Caching the synthesized action means a uid such as "dialPhone" later also
                // satisfies isDefaultAction.
                _defaultActions.put(uid, a);
            } catch (Exception e) {
                // Don't care - means uid is not an available action type
            }
        }
        if (a == null) {
            OQLog.logWarning("Undefined action: %s", uid);
        }
        return a;
    }

    public boolean isDefaultAction(String uid) {
        // True for the eight built-ins and for any action-type uid that getAction has already
        // synthesized and cached.
        OQAction a = (OQAction)_defaultActions.get(uid);
        return (a != null);
    }

    // Active prompts
    public Hashtable<String, Object> activePrompts() {
        // Like actions, prompts live in the current configuration's data, so switching
        // configuration changes what getGlobalPrompt finds.
        OQConfigManager cm = OQApp.configManager();
        return cm.getCurrentDataDict("prompts");
    }

    public void addGlobalPrompt(OQPrompt prompt) {
        activePrompts().put(prompt.uid, prompt);
    }

    public OQPrompt getGlobalPrompt(String uid) {
        // A null result is expected here. resolvePrompts relies on it to build an implicit prompt
        // from the macro when no global prompt exists.
        OQPrompt p = (OQPrompt)activePrompts().get(uid);
        if (p == null) {
            OQLog.logWarning("Undefined prompt: %s", uid);
        }
        return p;
    }

    // Active lookups
    public Hashtable<String, Object> activeLookups() {
        // Lookups are stored in the same way as prompts, in the current configuration's "lookups"
        // table.
        OQConfigManager cm = OQApp.configManager();
        return cm.getCurrentDataDict("lookups");
    }

    public void addGlobalLookup(OQLookup lookup) {
        activeLookups().put(lookup.uid, lookup);
    }

    public OQLookup getGlobalLookup(String uid) {
        OQLookup l = (OQLookup)activeLookups().get(uid);
        if (l == null) {
            OQLog.logWarning("Undefined lookup: %s", uid);
        }
        return l;
    }

    /**
     * Only records the failure; it does not stop work already in progress. processAction checks
     * actionResult on entry and aborts at the next step, and action lists read actionResult to
     * decide whether to continue. errorReason keeps the text until the next invocation resets it.
     */
    public void setActionError(String reason) {
        OQLog.logCritical(reason);
        actionResult = OQActionResult.Error;
        errorReason = reason;
    }

    /**
     * Clears the current configuration's action, prompt and lookup tables and drops every retained
     * field. It does not touch actionRunning, currentStep or the per-action parameter tables, so
     * it does not by itself end a running action.
     */
    public void removeAllObjects() {
        activeActions().clear();
        activePrompts().clear();
        activeLookups().clear();
        retainedAction = null;
        retainedItem = null;
        retainedKey = null;
        retainedIdKey = null;
        retainedProperties = null;
        retainedPrompts = null;
        retainedLookups = null;
        retainedApproveActionTitle = null;
        retainedApproveAction = null;
        retainedCompleteKey = null;
        retainedCompleteValue = null;
        retainedSender = null;
        retainedRect = null;
        retainedObject = null;
    }

    /**
     * Override values win over the action's own properties. For example, props {"number":
     * "5550100"} beats an action number of "5550199". The action is consulted only when the
     * override is null, so an empty-string override still wins.
     */
    public Object getActionValueForKeyPathFromPropertiesOrAction(String keyPath, Object props, OQAction action) {
        Object value = null;
        if (props != null) {
            value = OQUtil.valueForKeyPath(props, keyPath, "Reading override value");
        }
        if (value == null && action != null) {
            value = OQUtil.valueForKeyPath(action.properties, keyPath, "Reading action value");
        }
        return value;
    }

    public OQAction.ActionType actionCodeForAction(OQAction action, boolean log) {
        // A null action counts as undefined without logging. A non-null action whose type is
        // unknown is logged only when log is true; the pipeline passes false everywhere.
        OQAction.ActionType at = OQAction.ActionType.undefined;
        if (action != null) {
            at = action.actionType();
            if (at == OQAction.ActionType.undefined && log) {
                OQLog.logCritical("Attempt to invoke unknown action (%s).", action.type);
            }
        }
        return at;
    }

    /**
     * Clears only the five per-action parameter tables; the retained fields are cleared separately
     * by the callers.
     */
    public void resetActionProcessing() {
        // Reset ready for next action
        OQLog.logInfo("Reset action processing");
        _actionParameterNames.clear();
        _actionParameterRequired.clear();
        _actionParameters.clear();
        _actionParameterPrompts.clear();
        _actionParameterLookups.clear();
    }

    /**
     * Resolves macros in one parameter value against retainedItem and retainedKey, records every
     * prompt and lookup macro found (keyed by uid, so repeats collapse), and stores the result
     * under name. Strings are resolved directly. Lists and dictionaries are rebuilt element by
     * element. Copyable macro-aware objects and copyable serializable objects are resolved on a
     * copy, so the configured object is left unchanged across invocations. Any other type is
     * stored as given.
     */
    public void addParameterValue(Object value, String name, boolean required) {
        OQMacroManager mm = OQApp.macroManager();
        // Passed as the exclude argument to every object-resolving call below, naming the two
        // action classes.
        ArrayList<String> exclude = new ArrayList<String>(Arrays.asList("OQAction", "OQConfiguredAction"));
        if (value instanceof String) {
            String strVal = mm.resolveMacro((String)value, retainedItem, retainedKey, false);
            if (mm.hasPromptMacro(strVal)) {
                ArrayList<OQMacroManager.OQMacro> prompts = mm.getPromptMacrosFromString(strVal);
                for (OQMacroManager.OQMacro pmc : prompts) {
                    _actionParameterPrompts.put(pmc.uid, pmc);
                }
            }
            if (mm.hasLookupMacro(strVal)) {
                ArrayList<OQMacroManager.OQMacro> lookups = mm.getLookupMacrosFromString(strVal);
                for (OQMacroManager.OQMacro lmc : lookups) {
                    _actionParameterLookups.put(lmc.uid, lmc);
                }
            }
            // The stored value is the resolved string, so later steps never see the unresolved
            // macro text.
            value = strVal;
        }
        else if (value instanceof ArrayList) {
            ArrayList<Object> arrVal = (ArrayList<Object>)value;
            ArrayList<Object> newArr = new ArrayList<Object>(arrVal.size());
            for (Object element : arrVal) {
                Object resolved = mm.resolveMacrosInObject(element, retainedItem, retainedKey, false, exclude);
                // Elements that resolve to null are dropped, so the new list can be shorter than
                // the original. For example, [a, b, c] with b resolving to null becomes [a, c].
                // Parallel lists such as browserUrl's parameterKeys and parameterValues then no
                // longer line up by index.
                if (resolved != null) {
                    if (mm.objectHasPromptMacro(resolved)) {
                        ArrayList<OQMacroManager.OQMacro> prompts = mm.getPromptMacrosFromObject(resolved);
                        for (OQMacroManager.OQMacro pmc : prompts) {
                            _actionParameterPrompts.put(pmc.uid, pmc);
                        }
                    }
                    if (mm.objectHasLookupMacro(resolved)) {
                        ArrayList<OQMacroManager.OQMacro> lookups = mm.getLookupMacrosFromObject(resolved);
                        for (OQMacroManager.OQMacro lmc : lookups) {
                            _actionParameterLookups.put(lmc.uid, lmc);
                        }
                    }
                    newArr.add(resolved);
                }
            }
            value = newArr;
        }
        else if (value instanceof Hashtable) {
            Hashtable<String, Object> dictVal = (Hashtable<String, Object>)value;
            // The null check below is required for dictionaries as well, because Hashtable.put
            // throws on a null value.
            Hashtable<String, Object> newDict = new Hashtable<String, Object>();
            for (String k : dictVal.keySet()) {
                Object element = dictVal.get(k);
                Object resolved = mm.resolveMacrosInObject(element, retainedItem, retainedKey, false, exclude);
                if (resolved != null) {
                    if (mm.objectHasPromptMacro(resolved)) {
                        ArrayList<OQMacroManager.OQMacro> prompts = mm.getPromptMacrosFromObject(resolved);
                        for (OQMacroManager.OQMacro pmc : prompts) {
                            _actionParameterPrompts.put(pmc.uid, pmc);
                        }
                    }
                    if (mm.objectHasLookupMacro(resolved)) {
                        ArrayList<OQMacroManager.OQMacro> lookups = mm.getLookupMacrosFromObject(resolved);
                        for (OQMacroManager.OQMacro lmc : lookups) {
                            _actionParameterLookups.put(lmc.uid, lmc);
                        }
                    }
                    newDict.put(k, resolved);
                }
            }
            value = newDict;
        }
        else if (value instanceof OQMacroManager.OQMacroResolve && value instanceof OQMacroManager.OQCopyable) {
            // Works on a copy so that resolving macros does not overwrite the macros in the
            // configured object for later runs.
            OQMacroManager.OQMacroResolve copy = (OQMacroManager.OQMacroResolve)((OQMacroManager.OQCopyable)value).copy();
            copy.resolveMacrosWithItemAndKey(retainedItem, retainedKey, false, exclude);
            ArrayList<OQMacroManager.OQMacro> prompts = copy.getPromptMacros();
            for (OQMacroManager.OQMacro pmc : prompts) {
                _actionParameterPrompts.put(pmc.uid, pmc);
            }
            ArrayList<OQMacroManager.OQMacro> lookups = copy.getLookupMacros();
            for (OQMacroManager.OQMacro lmc : lookups) {
                _actionParameterLookups.put(lmc.uid, lmc);
            }
            value = copy;
        }
        else if (value instanceof OQSerialize.OQSerializeInfo && value instanceof OQMacroManager.OQCopyable) {
            // The property list is read from the original, then each property is read from the
            // copy, resolved and written back. A property that resolves to null keeps its
            // unresolved value in the copy.
            ArrayList<String> keys = ((OQSerialize.OQSerializeInfo)value).serializableProperties();
            OQSerialize.OQSerializeInfo copy = (OQSerialize.OQSerializeInfo)((OQMacroManager.OQCopyable)value).copy();
            for (String k : keys) {
                Object element = OQUtil.valueForKeyPath(copy, k);
                Object resolved = mm.resolveMacrosInObject(element, retainedItem, retainedKey, false, exclude);
                if (resolved != null) {
                    if (mm.objectHasPromptMacro(resolved)) {
                        ArrayList<OQMacroManager.OQMacro> prompts = mm.getPromptMacrosFromObject(resolved);
                        for (OQMacroManager.OQMacro pmc : prompts) {
                            _actionParameterPrompts.put(pmc.uid, pmc);
                        }
                    }
                    if (mm.objectHasLookupMacro(resolved)) {
                        ArrayList<OQMacroManager.OQMacro> lookups = mm.getLookupMacrosFromObject(resolved);
                        for (OQMacroManager.OQMacro lmc : lookups) {
                            _actionParameterLookups.put(lmc.uid, lmc);
                        }
                    }
                    OQUtil.setValueForKeyPath(copy, k, resolved);
                }
            }
            value = copy;
        }
        // Appends without checking for duplicates. A name added twice appears twice in
        // _actionParameterNames, while the required and value tables keep only the last entry.
        _actionParameterNames.add(name);
        _actionParameterRequired.put(name, required);
        // Stored through a key-path setter. Every name that prepareAction passes is a single key,
        // so the plain get in parameterValueForName finds it.
        OQUtil.setValueForKeyPath(_actionParameters, name, value);
    }

    public void addStringParameter(String name, boolean required) {
        // A missing value becomes "", so a required string parameter that is absent fails the
        // empty-string test in parametersAreComplete. The value is not type-checked, so a
        // configured list would also pass through here.
        Object value = getActionValueForKeyPathFromPropertiesOrAction(name, retainedProperties, retainedAction);
        if (value == null) {
            value = "";
        }
        addParameterValue(value, name, required);
    }

    public void addArrayParameter(String name, boolean required) {
        // A missing value becomes the placeholder "[arr]", which keeps a non-null entry in the
        // Hashtable. parameterValueForName turns it back into null. The placeholder goes through
        // macro resolution as an ordinary string.
        Object value = getActionValueForKeyPathFromPropertiesOrAction(name, retainedProperties, retainedAction);
        if (value == null) {
            value = "[arr]";
        }
        addParameterValue(value, name, required);
    }

    public void addDictParameter(String name, boolean required) {
        // Same scheme as addArrayParameter, using the "[dict]" placeholder for a missing
        // dictionary.
        Object value = getActionValueForKeyPathFromPropertiesOrAction(name, retainedProperties, retainedAction);
        if (value == null) {
            value = "[dict]";
        }
        addParameterValue(value, name, required);
    }

    public void addUnknownParameter(String name, boolean required) {
        // Same scheme, using "[nil]" for a parameter of any type. This lets objects such as OQURL
        // or Boolean pass through unchanged when present.
        Object value = getActionValueForKeyPathFromPropertiesOrAction(name, retainedProperties, retainedAction);
        if (value == null) {
            value = "[nil]";
        }
        addParameterValue(value, name, required);
    }

    /**
     * Only dialPhone is checked, against the telephony system feature. On a device without it, the
     * error is recorded and false is returned. Step 1 then skips parameter setup, and the next
     * processAction call stops on the error. retainedAction must be set, since its uid is logged.
     */
    public boolean shouldProcessAction() {
        // Don't process action if device cannot perform the task
        boolean shouldProceed = false;
        OQAction.ActionType at = actionCodeForAction(retainedAction, false);
        switch (at) {
            case dialPhone:
                boolean canDial = OQApp.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                if (canDial) {
                    OQLog.logInfo("Action will proceed: %s", retainedAction.uid);
                    shouldProceed = true;
                }
                else {
                    OQLog.logInfo("Attempt to dial on device without phone. Action will not proceed: %s", retainedAction.uid);
                    setActionError("Attempt to dial on device without phone.");
                }
                break;
            default:
                OQLog.logInfo("Action will proceed: %s", retainedAction.uid);
                shouldProceed = true;
                break;
        }
        return shouldProceed;
    }

    /**
     * The only type with a hook here is twitterUpdate, and it only logs that it is not
     * implemented.
     */
    public void preprocessAction() {
        // Give a chance to preprocess selected actions
        OQAction.ActionType at = actionCodeForAction(retainedAction, false);
        OQLog.logInfo("Pre-processing action: %s", retainedAction.uid);
        switch (at) {
            case twitterUpdate:
                OQLog.logNotYetImplemented("twitterUpdate");
                break;
            default:
                break;
        }
    }

    /**
     * Declares, for each action type, which parameters step 5 reads and which are required. Each
     * add reads the value from the overrides or the action, resolves macros, and collects prompt
     * and lookup macros for steps 2 and 3. The required flag is what parametersAreComplete
     * enforces. logData and suppressAnalytic are appended for every type, including types that
     * declare nothing.
     */
    public void prepareAction() {
        // Set up parameter array as input to action processing
        OQLog.logInfo("Preparing action: %s", retainedAction.uid);
        OQAction.ActionType at = actionCodeForAction(retainedAction, false);
        switch (at) {
            case dialPhone:
                // The number is required, so an empty or absent number stops the action in
                // parametersAreComplete before any dial attempt.
                addStringParameter("number", true);
                break;
            case twitterUpdate:
                addStringParameter("tweet", true);
                addStringParameter("waitMessage", false);
                addStringParameter("persistKey", false);
                break;
            case none:
            case restoreConfig:
            case restartCurrentConfig:
            case displayMasterConfig:
            case displayWorkingConfig:
            case activateMasterConfig:
            case deleteAllConfigs:
            case getEventAccess:
            case getReminderAccess:
            case facebookLogout:
                break;
            case safariUrl:
                // safariUrl falls through to browserUrl, and performAction handles both in the
                // same case.
                OQLog.logWarning("DEPRECATED ACTION: 'safariUrl'. Use 'browserUrl'");
                // Fall through to browserUrl
            case browserUrl:
                addStringParameter("baseUrl", true);
                // Keys and values are paired by index in buildUrlStringWithBaseAndKeysAndValues,
                // so both lists need the same length and order.
                addArrayParameter("parameterKeys", false);
                addArrayParameter("parameterValues", false);
                break;
            case customUrl:
                addStringParameter("customUrl", true);
                break;
            case sendMail:
                addArrayParameter("toAddresses", false);
                addArrayParameter("ccAddresses", false);
                addArrayParameter("bccAddresses", false);
                addStringParameter("toAddress", false);
                addStringParameter("ccAddress", false);
                addStringParameter("bccAddress", false);
                addStringParameter("subject", false);
                addStringParameter("body", false);
                // attach may hold any type, so it uses the "[nil]" placeholder rather than a
                // string default.
                addUnknownParameter("attach", false);
                addStringParameter("fileName", false);
                addStringParameter("mimeType", false);
                break;
            case mapQuery:
                addStringParameter("query", true);
                addStringParameter("near", false);
                break;
            case mapDirections:
                addStringParameter("start", true);
                addStringParameter("destination", true);
                break;
            case mapLocation:
                addStringParameter("location", true);
                addStringParameter("label", false);
                break;
            case mapPin:
                addStringParameter("label", true);
                addStringParameter("position", true);
                break;
            case playMovie:
                addStringParameter("contentUrl", true);
                break;
            case saveSetting:
                addStringParameter("key", true);
                addStringParameter("value", true);
                addUnknownParameter("keychain", false);
                break;
            case clearSetting:
                addStringParameter("key", true);
                break;
            case saveSettings:
                addDictParameter("settings", true);
                addArrayParameter("keychainKeys", false);
                break;
            case clearSettings:
                addArrayParameter("keys", true);
                break;
            case setVar:
                addStringParameter("var", true);
                // value is read as an object in performAction, so any resolved type can be
                // assigned to the variable.
                addUnknownParameter("value", true);
                break;
            case setVars:
                addDictParameter("vars", true);
                break;
            case incrementVar:
                addStringParameter("var", true);
                break;
            case decrementVar:
                addStringParameter("var", true);
                break;
            case setViewTag:
                addStringParameter("tag", true);
                addUnknownParameter("value", true);
                break;
            case setViewTags:
                addDictParameter("tags", true);
                break;
            case incrementViewTag:
                addStringParameter("tag", true);
                break;
            case decrementViewTag:
                addStringParameter("tag", true);
                break;
            case editItemProperty:
                addStringParameter("title", false);
                addStringParameter("format", false);
                addStringParameter("pickerMode", false);
                addStringParameter("autoPick", false);
                addStringParameter("grouped", false);
                addArrayParameter("legalValues", false);
                addArrayParameter("legalDisplayValues", false);
                addArrayParameter("legalValueSourceId", false);
                addArrayParameter("legalValueShareKey", false);
                addArrayParameter("legalValueKeyPath", false);
                addArrayParameter("legalDisplayValueKeyPath", false);
                addDictParameter("legalValueSourceContext", false);
                addStringParameter("newValuesAllowed", false);
                addStringParameter("includeCurrentValue", false);
                addUnknownParameter("startValue", false);
                addArrayParameter("suggestedValues", false);
                addArrayParameter("suggestedDisplayValues", false);
                addArrayParameter("suggestedValueSourceId", false);
                addArrayParameter("suggestedValueShareKey", false);
                addArrayParameter("suggestedValueKeyPath", false);
                addArrayParameter("suggestedDisplayValueKeyPath", false);
                addDictParameter("suggestedValueSourceContext", false);
                addStringParameter("displayActualValues", false);
                break;
            case drilldown:
                addStringParameter("sourceId", false);
                addStringParameter("shareKey", false);
                addStringParameter("keyPath", false);
                addDictParameter("controllerContext", false);
                addDictParameter("sourceContext", false);
                break;
            case displayConfig:
            case callConfig:
            case activateConfig:
                addStringParameter("uid", false);
                addStringParameter("url", false);
                break;
            case downloadConfig:
                addStringParameter("url", true);
                addStringParameter("uid", false);
                break;
            case deleteConfig:
                addStringParameter("uid", true);
                break;
            case pushController:
            case modalController:
            case showController:
                addStringParameter("controllerId", true);
                addStringParameter("sourceId", false);
                addStringParameter("shareKey", false);
                addStringParameter("keyPath", false);
                addDictParameter("controllerContext", false);
                addDictParameter("sourceContext", false);
                addStringParameter("transition", false);
                break;
            case showActionSheet:
                addStringParameter("title", false);
                // The array holds OQConfiguredAction objects. performAction filters it by
                // visibility, enabled state and the hardwire check before building the chooser.
                addArrayParameter("actions", false); // array of OQConfiguredAction objects
                break;
            case showPopoverMenu:
                addArrayParameter("actions", true); // array of OQConfiguredAction objects
                break;
            case showPopupMessage:
                addStringParameter("title", false);
                addStringParameter("message", false);
                addStringParameter("dismissText", false);
                addArrayParameter("actions", false); // array of OQConfiguredAction objects
                break;
            case invokeMethod:
            case invokeRootMethod:
                // When parameter is present, performAction passes it alone. Otherwise parameter1
                // and parameter2 are passed as a pair.
                addStringParameter("method", true);
                addUnknownParameter("parameter", false);
                addUnknownParameter("parameter1", false);
                addUnknownParameter("parameter2", false);
                break;
            case invokeAppMethod:
                addStringParameter("method", true);
                addUnknownParameter("parameter", false);
                addUnknownParameter("parameter1", false);
                addUnknownParameter("parameter2", false);
                break;
            case invokeScript:
                addStringParameter("oscrId", true);
                addDictParameter("inputs", false);
                break;
            case invokeUrl:
            case fetchData:
                // Declared as unknown so that an OQURL object is kept. performAction accepts
                // either an OQURL or a non-empty string.
                addUnknownParameter("url", true); // String or OQURL
                addStringParameter("failMessage", false);
                addStringParameter("succeedMessage", false);
                addStringParameter("waitMessage", false);
                break;
            case loadDataSource:
                // uid must resolve to a string naming a defined data source; performAction rejects
                // anything else.
                addUnknownParameter("uid", true);
		addStringParameter("keyPath", false);
		addStringParameter("shareKey", false);
		addDictParameter("sourceContext", false);
		addStringParameter("reload", false);
                addStringParameter("failMessage", false);
                addStringParameter("succeedMessage", false);
                addStringParameter("waitMessage", false);
                break;
            case fetchDataSource:
                addStringParameter("sourceType", true);
                addDictParameter("sourceContext", true);
                addStringParameter("keyPath", false);
                addStringParameter("failMessage", false);
                addStringParameter("succeedMessage", false);
                addStringParameter("waitMessage", false);
                break;
            case addPass:
                addUnknownParameter("pass", true);
                addStringParameter("failMessage", false);
                addStringParameter("succeedMessage", false);
                addStringParameter("waitMessage", false);
                break;
            case removePass:
                addUnknownParameter("pass", false);
                addStringParameter("typeId", false);
                addStringParameter("serialNumber", false);
                break;
            case replacePass:
                addUnknownParameter("pass", true);
                break;
            case fetchPass:
                addStringParameter("passTypeId", true);
                addStringParameter("serialNumber", true);
                break;
            case fetchPasses:
                addStringParameter("passTypeId", false);
                break;
            case createEvent:
            case createEditEvent:
                addStringParameter("title", true);
                // Either a date or a string may be configured, so the unknown-type placeholder is
                // used.
                addUnknownParameter("start", true); // Date or String
                addUnknownParameter("duration", false); // Number or String
		addStringParameter("allDay", false);
		addStringParameter("floating", false);
		addStringParameter("floatingOffset", false);
                addStringParameter("location", false);
                addStringParameter("notes", false);
                addStringParameter("url", false);
                break;
            case viewEvent:
                addStringParameter("id", true);
                addStringParameter("editable", false);
                break;
            case createReminder:
                addStringParameter("title", true);
		addUnknownParameter("alarm", false); // Date or String
		addStringParameter("coords", false);
		addStringParameter("proximity", false);
		addUnknownParameter("radius", false); // Number or String
		addStringParameter("location", false);
		addStringParameter("notes", false);
		addStringParameter("url", false);
                break;
            case scanCode:
                addStringParameter("type", false);
                break;
            case facebookLogin:
                addStringParameter("waitMessage", false);
                break;
            case facebookPublishMessage:
                addStringParameter("message", true);
                addStringParameter("targetId", false);
                addStringParameter("waitMessage", false);
                break;
            case facebookAddComment:
                addStringParameter("comment", true);
                addStringParameter("postId", true);
                addStringParameter("waitMessage", false);
                break;
            case facebookAddLike:
                addStringParameter("postId", true);
                addStringParameter("waitMessage", false);
                break;
            case saveItem:
                addStringParameter("category", true);
                addDictParameter("item", true);
                addStringParameter("shared", false);
                addStringParameter("oqmi_uid", false);
                break;
            case saveCurrentItem:
                addStringParameter("category", true);
                addArrayParameter("properties", false);
                addStringParameter("shared", false);
                addStringParameter("oqmi_uid", false);
                break;
            case removeItem:
                addStringParameter("oqmi_uid", true);
                break;
            case markCurrentItemViewed:
                addStringParameter("sourceId", true);
                addStringParameter("shareKey", false);
                addUnknownParameter("datetime", false);
                break;
            case actionList:
                addArrayParameter("actions", true);
                addStringParameter("continueOnError", false);
                addStringParameter("continueOnCancel", false);
                break;
            case undefined:
            default:
                // An undefined type still runs the remaining steps. performAction only logs a
                // warning for it, so the action ends without an error result.
                OQLog.logWarning("Undefined action");
                break;
        }
        // Appended for every action type, after the type-specific parameters.
        addDictParameter("logData", false);
        addStringParameter("suppressAnalytic", false);
    }

    public Object parameterValueForName(String name) {
        // The three placeholder strings read back as null. Any parameter whose resolved value
        // equals one of them reads as null too, whether it came from a default or from
        // configuration.
        Object value = _actionParameters.get(name);
        if (OQUtil.OQEqual(value, "[arr]") || OQUtil.OQEqual(value, "[dict]") || OQUtil.OQEqual(value, "[nil]")) {
            value = null;
        }
        return value;
    }

    public boolean parameterRequiredForName(String name) {
        // A name that was never added counts as optional.
        Boolean b = _actionParameterRequired.get(name);
        return (b != null) ? b : false;
    }

    /**
     * Checks every declared parameter and logs each missing required one rather than stopping at
     * the first. Only null values and empty strings count as missing, so an empty list or
     * dictionary passes. For example, dialPhone with no number stores "", which is empty and
     * required, so the result is false and the action error is set.
     */
    public boolean parametersAreComplete() {
        boolean result = true;
        for (String name : _actionParameterNames) {
            Object value = parameterValueForName(name);
            if ((value == null || (value instanceof String && OQUtil.stringIsEmpty((String)value))) && parameterRequiredForName(name)) {
                OQLog.logCritical("Required parameter missing: %s. Action (%s) canceled", name, retainedAction.uid);
                result = false;
            }
        }
        if (!result) {
            // Error should be logged by now
            setActionError("One or more missing action parameters");
        }
        return result;
    }

    /**
     * Logs an analytics record, then carries out the action by type. Most cases finish
     * synchronously. invokeUrl, fetchData, loadDataSource and addPass set actionContinues so that
     * step 5 leaves actionRunning set. The chooser case sets actionChooserVisible, and scanCode
     * both starts an external activity and sets actionContinues. Failures go through
     * setActionError, and step 5 cleans up either way.
     */
    public void performAction() {
        // Replace parameter values and perform the action
        OQAction.ActionType at = actionCodeForAction(retainedAction, false);

        // Log action info for analytics
        OQMacroManager mm = OQApp.macroManager();
        // Only non-empty parameter values are logged, so placeholders, nulls and empty values are
        // left out of the analytics record.
        Hashtable<String, Object> log = new Hashtable<String, Object>();
        for (String n : _actionParameterNames) {
            Object val = parameterValueForName(n);
            if (!OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(val, null)) {
                log.put(n, val);
            }
        }
        // Join array of configured actions into array of action UIDs
        if (at == OQAction.ActionType.actionList) {
            // The list holds OQConfiguredAction objects; only their actionId values go into the
            // log.
            ArrayList<OQConfiguredAction> list = (ArrayList<OQConfiguredAction>)parameterValueForName("actions");
            if (list != null) {
                ArrayList<Object> al = new ArrayList<Object>();
                for (OQConfiguredAction ca : list) {
                    al.add(ca.actionId);
                }
                log.put("actions", al);
            }
        }
        // Item context for the analytics record: "[none]" with no item, "[unknown]" with an item
        // but no id key path, otherwise "idKey = id". For example, id key path "id" on an item
        // whose id is 42 gives "id = 42", after descriptiveString.
        if (retainedItem == null) {
            OQLog.logAnalytic(OQLog.LogType.AnalyticActionInvoke, retainedAction.uid, retainedAction.type, "[none]", log);
        } else if (OQUtil.stringIsEmpty(retainedIdKey)) {
            OQLog.logAnalytic(OQLog.LogType.AnalyticActionInvoke, retainedAction.uid, retainedAction.type, "[unknown]", log);
        } else {
            String itemId = OQApp.dataTypeHelper().getDisplayStringForObjectAtKeyPath(retainedItem, retainedIdKey, null);
            itemId = OQUtil.descriptiveString(itemId);
            String itmCtx = retainedIdKey + " = " + itemId;
            OQLog.logAnalytic(OQLog.LogType.AnalyticActionInvoke, retainedAction.uid, retainedAction.type, itmCtx, log);
        }

        OQLog.logInfo("Performing action: %s", retainedAction.uid);
        String work;
        String work2;
        String message;
        switch (at) {
            case dialPhone:
                // Builds a tel: URI from a number that may contain letters. For example,
                // "TEL:1-800-FLOWERS" is lowercased to "tel:1-800-flowers", the prefix is
                // stripped, the letters map to keypad digits to give "1-800-3569377", and all
                // non-digits are removed, giving "tel:18003569377". An empty number does nothing
                // and sets no error.
                work = (String)parameterValueForName("number");
                if (!OQUtil.stringIsEmpty(work)) {
                    work = work.toLowerCase();
                    // The prefix must go before the letter mapping; otherwise its t, e and l would
                    // turn into digits.
                    if (work.startsWith("tel:")) {
                        work = work.replace("tel:", "");
                    }
                    // Convert non-numeric chars based on dial pad
                    work = work.replace("a", "2");
                    work = work.replace("b", "2");
                    work = work.replace("c", "2");
                    work = work.replace("d", "3");
                    work = work.replace("e", "3");
                    work = work.replace("f", "3");
                    work = work.replace("g", "4");
                    work = work.replace("h", "4");
                    work = work.replace("i", "4");
                    work = work.replace("j", "5");
                    work = work.replace("k", "5");
                    work = work.replace("l", "5");
                    work = work.replace("m", "6");
                    work = work.replace("n", "6");
                    work = work.replace("o", "6");
                    work = work.replace("p", "7");
                    work = work.replace("q", "7");
                    work = work.replace("r", "7");
                    work = work.replace("s", "7");
                    work = work.replace("t", "8");
                    work = work.replace("u", "8");
                    work = work.replace("v", "8");
                    work = work.replace("w", "9");
                    work = work.replace("x", "9");
                    work = work.replace("y", "9");
                    work = work.replace("z", "9");
                    // Strip out any non-numeric chars and build final URL string
                    String result = "tel:" + work.replaceAll("[^0-9]", "");
                    // Make the call
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The regex strip above also removes '+', spaces and brackets. ACTION_DIAL
                    // opens the dialer with the number filled in rather than placing the call.
                    intent.setData(Uri.parse(result));
                    OQApp.activity().startActivity(intent);
                }
                break;
            case none:
                OQLog.logInfo("Null action invoked");
                break;
            case safariUrl:
            case browserUrl:
                // Builds the URL from baseUrl and the key and value lists, applies the hardwired
                // adjustment, and opens the result. An empty baseUrl does nothing and sets no
                // error.
                work = (String)parameterValueForName("baseUrl");
                ArrayList<String> keys = (ArrayList<String>)parameterValueForName("parameterKeys");
                ArrayList<Object> values = (ArrayList<Object>)parameterValueForName("parameterValues");
                if (!OQUtil.stringIsEmpty(work)) {
                    work = buildUrlStringWithBaseAndKeysAndValues(work, keys, values, true);
                    String ww = OQUtil.oqHardwireAdjustBrowserUrl(work);
                    // Rewrites maps URLs of the ?q= or ?ll= form into a directions URL, using the
                    // rest of the string as the destination. For example, "…/?q=Paris" gives
                    // "…maps?f=d&daddr=Paris". This rewrite starts from work, so it replaces
                    // whatever the hardwired adjustment returned.
                    if (work.startsWith("http://maps.apple.com/")) {
                        String ll = work.replace("http://maps.apple.com/?q=", "");
                        ll = ll.replace("http://maps.apple.com/?ll=", "");
                        ww = "https://maps.google.com/maps?f=d&daddr=" + ll;
                    }
                    if (ww != null) {
                        work = ww;
                    }
                    // URLUtil.isValidUrl accepts only known scheme prefixes. Anything else is
                    // reported as a failure to open the URL.
                    if (URLUtil.isValidUrl(work)) {
                        if (work.contains("play.google.com")) {
                            try {
                                // Open url in Play store app
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(work));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setPackage("com.android.vending");
                                OQApp.activity().startActivity(intent);
                                // Each break leaves the whole switch after a successful start, so
                                // the general launch below is skipped. The nested catches try the
                                // store app, then the market: scheme, then any browser.
                                break;
                            } catch (ActivityNotFoundException e) {
                                try {
                                    // Only an https store prefix is rewritten to the market:
                                    // scheme; other forms are retried unchanged.
                                    ww = work.replace("https://play.google.com/", "market://");
                                    // Open url in Market app
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ww));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setPackage("com.android.vending");
                                    OQApp.activity().startActivity(intent);
                                    break;
                                } catch (ActivityNotFoundException e2) {
                                    try {
                                        // Open url in Browser
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(work));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        OQApp.activity().startActivity(intent);
                                        break;
                                    } catch (Exception e3) {
                                        OQLog.logException(e3);
                                        setActionError("Failed to open browser URL: " + work);
                                        break;
                                    }
                                }
                            }
                        }
                        // Reached for every valid URL that is not a store link.
                        try {
                            // Open url in Browser or other app
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(work));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            OQApp.activity().startActivity(intent);
                        } catch (Exception e) {
                            OQLog.logException(e);
                            setActionError("Failed to open browser URL: " + work);
                        }
                    } else {
                        setActionError("Failed to open browser URL: " + work);
                    }
                }
                break;
            case sendMail:
                ArrayList<String> toAddresses = (ArrayList<String>)parameterValueForName("toAddresses");
                ArrayList<String> ccAddresses = (ArrayList<String>)parameterValueForName("ccAddresses");
                ArrayList<String> bccAddresses = (ArrayList<String>)parameterValueForName("bccAddresses");
                String toAddress = (String)parameterValueForName("toAddress");
                String ccAddress = (String)parameterValueForName("ccAddress");
                String bccAddress = (String)parameterValueForName("bccAddress");
                String subject = (String)parameterValueForName("subject");
                String body = (String)parameterValueForName("body");
                Object attach = parameterValueForName("attach");
                String fileName = (String)parameterValueForName("fileName");
                String mimeType = (String)parameterValueForName("mimeType");
                // Build and send intent here
                Hashtable<String, Object> mparams = new Hashtable<String, Object>();
                // Only non-null values are copied, because Hashtable rejects null. Placeholders
                // have already been turned into null by parameterValueForName.
                if (toAddresses != null) { mparams.put("toAddresses", toAddresses); }
                if (ccAddresses != null) { mparams.put("ccAddresses", ccAddresses); }
                if (bccAddresses != null) { mparams.put("bccAddresses", bccAddresses); }
                if (toAddress != null) { mparams.put("toAddress", toAddress); }
                if (ccAddress != null) { mparams.put("ccAddress", ccAddress); }
                if (bccAddress != null) { mparams.put("bccAddress", bccAddress); }
                if (subject != null) { mparams.put("subject", subject); }
                if (body != null) { mparams.put("body", body); }
                if (attach != null) { mparams.put("attach", attach); }
                if (fileName != null) { mparams.put("fileName", fileName); }
                if (mimeType != null) { mparams.put("mimeType", mimeType); }
                body = mm.replaceReturnsAndNewlines(body);
                launchMail(mparams);
                break;
            case mapDirections:
                // Both ends are required. For example, start "A B" and destination "C" give the
                // map base URL followed by "?saddr=A+B&daddr=C", because URLEncoder turns spaces
                // into '+'.
                work = (String)parameterValueForName("start");
                work2 = (String)parameterValueForName("destination");
                if (!OQUtil.stringIsEmpty(work) && !OQUtil.stringIsEmpty(work2)) {
                    // Build directions URL
                    ArrayList<String> mkeys = new ArrayList<String>();
                    ArrayList<Object> mvalues = new ArrayList<Object>();
                    mkeys.add("saddr");
                    mvalues.add(work);
                    mkeys.add("daddr");
                    mvalues.add(work2);
                    work = buildUrlStringWithBaseAndKeysAndValues(kOQMapUrl, mkeys, mvalues, true);
                    // Launch Google Maps
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(work));
                    OQApp.activity().startActivity(intent);
                } else {
                    setActionError("Both start and destination values required for mapDirections action");
                }
                break;
            case saveSetting:
                work = (String)parameterValueForName("key");
                work2 = (String)parameterValueForName("value");
                boolean ukc = false;
                // keychain comes through as an unknown-type parameter and is cast to Boolean, so
                // when present it must already be a Boolean. A missing value reads as null and
                // keeps ukc false.
                Boolean useKeychain = (Boolean)parameterValueForName("keychain");
                if (useKeychain != null) {
                    ukc = useKeychain;
                }
                if (!OQUtil.stringIsEmpty(work) && work2 != null) {
                    // The argument order is value, then key.
                    OQApp.configManager().saveSettingValue(work2, work, false, ukc);
                } else {
                    setActionError("Invalid saveSetting parameters");
                }
                break;
            case clearSetting:
                work = (String)parameterValueForName("key");
                if (!OQUtil.stringIsEmpty(work)) {
                    OQApp.configManager().clearSettingValueForKey(work, false);
                } else {
                    setActionError("Invalid clearSetting parameters");
                }
                break;
            case saveSettings:
                // An empty or missing dictionary is treated as invalid. keychainKeys may be null,
                // and it is passed through as is.
                Hashtable<String, Object> dict = (Hashtable<String, Object>)parameterValueForName("settings"); 
                ArrayList<String> keys2 = (ArrayList<String>)parameterValueForName("keychainKeys");
                if (dict != null && dict.size() > 0) {
                    OQApp.configManager().saveSettings(dict, false, keys2);
                } else {
                    setActionError("Invalid saveSettings parameters");
                }
                break;
            case clearSettings:
                // A missing key list reads as null because of the "[arr]" placeholder, and is
                // reported the same way as an empty list.
                ArrayList<String> keys3 = (ArrayList<String>)parameterValueForName("keys");
                if (keys3 != null && keys3.size() > 0) {
                    OQApp.configManager().clearSettingsForKeys(keys3, false);
                } else {
                    setActionError("Invalid clearSettings parameters");
                }
                break;
            case setVar:
                work = (String)parameterValueForName("var");
                // Any non-null type may be assigned. Only the variable name has to be a non-empty
                // string.
                Object v = parameterValueForName("value");
                if (!OQUtil.stringIsEmpty(work) && v != null) {
                    OQApp.macroManager().setValueForVar(v, work);
                } else {
                    setActionError("Invalid setVar parameters");
                }
                break;
            case setVars:
                dict = (Hashtable<String, Object>)parameterValueForName("vars"); 
                if (dict != null && dict.size() > 0) {
                    OQApp.macroManager().setValuesForVarsWithDictionary(dict);
                } else {
                    setActionError("Invalid setVars parameters");
                }
                break;
            case incrementVar:
                work = (String)parameterValueForName("var");
                if (!OQUtil.stringIsEmpty(work)) {
                    OQApp.macroManager().incrementVar(work);
                } else {
                    setActionError("Invalid incrementVar parameters");
                }
                break;
            case decrementVar:
                work = (String)parameterValueForName("var");
                if (!OQUtil.stringIsEmpty(work)) {
                    OQApp.macroManager().decrementVar(work);
                } else {
                    setActionError("Invalid decrementVar parameters");
                }
                break;
            case pushController:
            case modalController:
            case showController:
                // Builds the controller named by controllerId, applies controllerContext to it,
                // picks its data source, and then pushes it or presents it modally. With sourceId
                // "useItemContext" the retained item, or the value at keyPath inside it, becomes
                // the source. Another sourceId is fetched from the data store. With no sourceId, a
                // non-empty sourceContext is applied to the controller's existing dataSource.
                String controllerId = (String)parameterValueForName("controllerId");
                String sourceId = (String)parameterValueForName("sourceId");
                String shrkey = (String)parameterValueForName("shareKey");
                String keyPath = (String)parameterValueForName("keyPath");
                Hashtable<String, Object> controllerContext = (Hashtable<String, Object>)parameterValueForName("controllerContext");
                Hashtable<String, Object> sourceContext = (Hashtable<String, Object>)parameterValueForName("sourceContext");
                String transition = (String)parameterValueForName("transition");
                OQApp.appDelegate();
                // The cast requires the current activity to be an OQMainActivity.
                OQMainActivity ma = (OQMainActivity)OQApp.activity();
                if (OQUtil.stringIsEmpty(controllerId)) {
                    setActionError("Controller id is required for controller display actions");
                } else {
                    Fragment pvcf = OQApp.controllerManager().controllerFromDefinition(controllerId);
                    if (pvcf != null && pvcf instanceof OQViewController) {
                        OQViewController pvc = (OQViewController) pvcf;
                        OQApp.setViewMacroViewController(pvc);
                        // The will and did calls bracket applyValues, so the controller sees the
                        // full context before and after its values are set.
                        if (controllerContext != null && controllerContext.size() > 0) {
                            pvc.controllerWillReceiveProperties(controllerContext);
                            mm.applyValues(controllerContext, pvc);
                            pvc.controllerDidReceiveProperties(controllerContext);
                        }
                        OQDataStore ds = OQApp.dataStore();
                        Object src = null;
                        if(!OQUtil.stringIsEmpty(sourceId)) {
                            if (sourceId.equals("useItemContext")) {
                                if(OQUtil.stringIsEmpty(keyPath)) {
                                    src = retainedItem;
                                } else {
                                    src = OQUtil.valueForKeyPath(retainedItem, keyPath);
                                }
                                // When the key path yields null, nothing is set on the controller;
                                // the branches below only log why.
                                if(src != null) {
                                    ds.applyContextToSource(sourceContext, src, retainedItem, retainedKey);
                                    pvc.setDataSource(src);
                                    if (!OQUtil.stringIsEmpty(retainedIdKey)) {
                                        pvc.setItemIdKeyPath(retainedIdKey);
                                    }
                                } else if(retainedItem == null) {
                                    OQLog.logWarning("Action specifies useItemContext, but item context is missing.");
                                } else {
                                    if (!OQUtil.stringIsEmpty(keyPath)) {
                                        OQLog.logWarning("Invalid keyPath specified for item context: %s", keyPath);
                                    }
                                }
                            } else {
                                // The source is looked up with the share key, the context, and the
                                // retained item and key. The result is set even when it is null.
                                src = ds.getSource(sourceId, shrkey, sourceContext, retainedItem, retainedKey);
                                pvc.setDataSource(src);
                                if (src instanceof OQDataStore.OQDataSource && OQUtil.stringIsEmpty(retainedIdKey)) {
                                    pvc.setItemIdKeyPath(((OQDataStore.OQDataSource) src).getItemIdKeyPath());
                                }
                            }
                        } else {
                            if(sourceContext != null && sourceContext.size() > 0) {
                                src = pvc.dataSource;
                                ds.applyContextToSource(sourceContext, src, retainedItem, retainedKey);
                                pvc.setDataSource(src);
                                if (!OQUtil.stringIsEmpty(retainedIdKey)) {
                                    pvc.setItemIdKeyPath(retainedIdKey);
                                }
                            }
                        }
                        // A retained id key path takes precedence. Otherwise a data source's own
                        // id key path is used. This repeats the earlier assignments so that every
                        // branch ends with the same rule.
                        if (!OQUtil.stringIsEmpty(retainedIdKey)) {
                            // Take precedence (where applicable) if we have a valid value
                            pvc.setItemIdKeyPath(retainedIdKey);
                        } else if (src != null && src instanceof OQDataStore.OQDataSource) {
                            pvc.setItemIdKeyPath(((OQDataStore.OQDataSource) src).getItemIdKeyPath());
                        }
                        // Handle special case where using retainedItem for item values
                        if (pvc instanceof OQItemViewController && src == retainedItem) {
                            // Only for an item controller showing the retained item opened from an
                            // item list: the list's sortManager object is shared with the new
                            // controller.
                            OQViewController tvc = OQApp.activeViewController();
                            if (tvc instanceof OQItemListViewController) {
                                OQItemViewController controller = (OQItemViewController)pvc;
                                controller.sortManager = ((OQItemListViewController)tvc).sortManager;
                            }
                        }
                        // Only push and modal present the controller here; the other display type
                        // is built and configured by this case but not presented.
                        if (at == OQAction.ActionType.pushController) {
                            ma.pushController(pvc);
                        } else if (at == OQAction.ActionType.modalController) {
                            // A transition value is only logged as not implemented; the modal is
                            // presented the same way.
                            if (!OQUtil.stringIsEmpty(transition)) {
                                OQLog.logNotYetImplemented("pushController modal transitions");
                            }
                            pvc.addModalButtons(true, false);
                            ma.presentModalController(pvc);
                        }
                    } else {
                        setActionError("Unable to create target controller");
                    }
                }
                break;
            case showActionSheet:
            case showPopupMessage:
                // showActionSheet replaces any configured title, message and dismiss text with
                // fixed strings. For both types, an empty title becomes the localized "strAlert"
                // string and empty dismiss text becomes "strOK".
                message = (String)parameterValueForName("message");
                work = (String)parameterValueForName("title");
                work2 = (String)parameterValueForName("dismissText");
                ArrayList<OQConfiguredAction> arr = (ArrayList<OQConfiguredAction>)parameterValueForName("actions");
                if (at == OQAction.ActionType.showActionSheet) {
                    message = " ";
                    work = "Choose an option:";
                    work2 = "Cancel";
                }
                message = mm.replaceReturnsAndNewlines(message);
                if (OQUtil.stringIsEmpty(work)) {
                    work = OQUtil.localizedString("strAlert");
                }
                if (OQUtil.stringIsEmpty(work2)) {
                    work2 = OQUtil.localizedString("strOK");
                }
                ArrayList<OQConfiguredAction> visibleActions = null;
                // Keeps only the actions that are visible, enabled for the retained item and key,
                // and allowed by the hardwired check. The chooser indexes into this filtered list.
                if (arr != null) {
                    visibleActions = new ArrayList<OQConfiguredAction>();
                    for (OQConfiguredAction ca : arr) {
                        if (ca.actionVisibleForItemAndKey(retainedItem, retainedKey) && ca.actionEnabledForItemAndKey(retainedItem, retainedKey) && OQUtil.oqHardwireActionAllowed(ca)) {
                            visibleActions.add(ca);
                        }
                    }
                }
                // The click callback needs this context after step 5 has cleared the retained
                // fields, which happens right after performAction returns. retainedObject is the
                // one field step 5 leaves alone. Keys with null values are left out because
                // Hashtable rejects them.
                Hashtable<String, Object> a = new Hashtable<String, Object>();
                if (visibleActions != null) { a.put("actions", visibleActions); }
                if (retainedItem != null) { a.put("item", retainedItem); }
                if (retainedKey != null) { a.put("key", retainedKey); }
                if (retainedIdKey != null) { a.put("idKey", retainedIdKey); }
                if (retainedSender != null) { a.put("sender", retainedSender); }
                if (retainedRect != null) {a.put("rect", retainedRect); }
                retainedObject = a;
                AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
                // The choice of layout tests the configured list, not the filtered one. When
                // actions are configured but none pass the filter, the list shows only the dismiss
                // entry.
                if (arr == null || arr.size() == 0) {
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setTitle(work)
                            .setPositiveButton(work2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    alertViewClickedButtonAtIndex(2222,id);
                                }
                            });
                }
                else {
                    // One slot more than the visible actions; the last slot is the dismiss text.
                    // With visible [A, B], the items are [A, B, Cancel]. Tapping Cancel gives
                    // index 2, which is not below 2, so alertViewClickedButtonAtIndex invokes
                    // nothing.
                    String[] strs = new String[visibleActions.size() + 1];
                    int si = 0;
                    for (OQConfiguredAction ca : visibleActions) {
                        strs[si] = ca.resolvedNameWithItemAndKeyPath(retainedItem, retainedKey);
                        si++;
                    }
                    strs[si] = work2;
                    // The message is folded into the title rather than passed to setMessage
                    // alongside the item list.
                    builder.setTitle(work + "\n" + message);
                    builder.setItems(strs, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                            alertViewClickedButtonAtIndex(2222, id);
                        }
                    });
                    // Cancelling the chooser (Back or a touch outside) counts as the dismiss entry.
                    final int dismissEntry = si;
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            alertViewClickedButtonAtIndex(2222, dismissEntry);
                        }
                    });
                }
                // The flag holds off notifyDelegateWhenDone and invokeNextWhenReady until a button
                // is chosen or the chooser is cancelled.
                actionChooserVisible = true;
                // In the single-button form, setCancelable(false) leaves the button as the only
                // way to clear actionChooserVisible.
                final AlertDialog alert = builder.create();
                alert.show();
                break;

            case invokeMethod:
            case invokeRootMethod:
                // invokeMethod targets the active view controller. invokeRootMethod targets the
                // root, which must be either an OQViewController or an OQTabBarController, because
                // any other root fails the cast. A non-null parameter is passed alone; otherwise
                // parameter1 and parameter2 are passed. A missing target does nothing and sets no
                // error.
                work = (String)parameterValueForName("method");
                Object param = parameterValueForName("parameter");
                Object param1 = parameterValueForName("parameter1");
                Object param2 = parameterValueForName("parameter2");
                if (OQUtil.stringIsEmpty(work)) {
                    setActionError("Method name required for invoke method actions");
                } else {
                    OQViewController vc;
                    if (at == OQAction.ActionType.invokeMethod) {
                        // invoke on view controller
                        vc = OQApp.activeViewController();
                        if (vc != null) {
                            if (param != null) {
                                vc.processInvokeMethodAction(work, param, null);
                            } else {
                                vc.processInvokeMethodAction(work, param1, param2);
                            }
                        }
                    } else {
                        Object rootVc = OQApp.rootViewController();
                        if (rootVc instanceof OQViewController) {
                            vc = (OQViewController) rootVc;
                            if (vc != null) {
                                if (param != null) {
                                    vc.processInvokeMethodAction(work, param, null);
                                } else {
                                    vc.processInvokeMethodAction(work, param1, param2);
                                }
                            }
                        } else {
                            OQTabBarController tbc = (OQTabBarController) rootVc;
                            if (tbc != null) {
                                if (param != null) {
                                    tbc.processInvokeMethodAction(work, param, null);
                                } else {
                                    tbc.processInvokeMethodAction(work, param1, param2);
                                }
                            }
                        }
                    }
                }
                break;
            case invokeAppMethod:
                // Only five method names are handled here, and they must match exactly, colons
                // included. "popToViewController:" takes parameter as the controller uid,
                // "markDataSourceForReload:" takes parameter as the source id, and the
                // withShareKey form takes parameter1 and parameter2. Any other name sets an error.
                work = (String)parameterValueForName("method");
                param = parameterValueForName("parameter");
                param1 = parameterValueForName("parameter1");
                param2 = parameterValueForName("parameter2");
                if (OQUtil.stringIsEmpty(work)) {
                    setActionError("Method name required for invoke method actions");
                } else {
                    if(work.equals("popViewController")) {
                        popViewController();
                    }  else if(work.equals("popToViewController:")) {
                        work = (String)param;
                        popToViewController(work);
                    } else if(work.equals("popToRootViewController")) {
                        popToRootViewController();
                    } else if(work.equals("markDataSourceForReload:")) {
                        markDataSourceForReload((String) param);
                    } else if(work.equals("markDataSourceForReload:withShareKey:")) {
                        markDataSourceForReload((String) param1, (String) param2);
                    } else {
                        OQLog.logCritical("Invalid selector for invokeAppMethod: %s", work);
                        OQLog.logNotYetImplemented("Note - may not be implemented yet for Android: " + work);
                        setActionError("Invalid selector for invoke method action");
                    }
                }
                break;
            case invokeUrl:
            case fetchData:
                // The URL must be an OQURL or a non-empty string. The request context is stored in
                // retainedObject, the wait message is shown as app-modal, and the asynchronous
                // load starts. processUrlDataFinished or processUrlDataFailed later reads that
                // context back.
                Object url = parameterValueForName("url");
                if (url == null || !((url instanceof OQURL) || (url instanceof String && !OQUtil.stringIsEmpty((String)url)))) {
                    if (at == OQAction.ActionType.fetchData) {
                        setActionError("Invalid URL for fetchData action");
                    } else {
                        setActionError("Invalid URL for invokeUrl action");
                    }
                } else {
                    if (url instanceof String) {
                        String u = (String)url;
                        // \s also matches tabs and newlines. For example, "a b\tc" becomes
                        // "a+b+c".
                        url = u.replaceAll("\\s", "+");
                    }
                    // For this one action uid, the URL is resolved through the resource manager
                    // and its macros are resolved against the retained item before loading.
                    if (retainedAction.uid.equals("recordaddpass_1")) {
                        // Resolve the URL and its macros for this specific action
                        String u = OQApp.resourceManager().resolveUrlString(url);
                        u = OQApp.macroManager().resolveMacro(u, retainedItem);
                        url = u;
                    }
                    String f = (String)parameterValueForName("failMessage");
                    String s = (String)parameterValueForName("succeedMessage");
                    String message2 = (String)parameterValueForName("waitMessage");
                    // Empty defaults are used because the Hashtable below cannot hold null. A null
                    // wait message is passed on to setAppModal as it is.
                    if (f == null) { f = ""; }
                    if (s == null) { s = ""; }
                    Hashtable<String, Object> dict2 = new Hashtable<String, Object>();
                    dict2.put("url", url);
                    dict2.put("failMessage", f);
                    dict2.put("succeedMessage", s);
                    dict2.put("actionType", at);
                    retainedObject = dict2;
                    OQApp.appDelegate().setAppModal(message2);
                    processUrlData(dict2);
                    // Step 5 runs from a main-looper post, and the completion handlers are posted
                    // to the same looper. They therefore run after step 5 has read this flag and
                    // left actionRunning set.
                    actionContinues = true;
                }
                break;
            case loadDataSource:
                Object uid = parameterValueForName("uid");
                // The uid must be a string naming a source the data store defines. Other types,
                // including OQURL, are rejected.
                if (uid == null || !(uid instanceof String) || !OQApp.dataStore().sourceDefined((String)uid)) {
                        setActionError("Invalid uid for loadDataSource action");
                } else {
                    String kp = (String)parameterValueForName("keyPath");
                    String sk = (String)parameterValueForName("shareKey");
                    Hashtable<String, Object> sc = (Hashtable<String, Object>)parameterValueForName("sourceContext");
                    String rf = (String)parameterValueForName("reload");
                    String f = (String)parameterValueForName("failMessage");
                    String s = (String)parameterValueForName("succeedMessage");
                    String message2 = (String)parameterValueForName("waitMessage");
                    if (kp == null) { kp = ""; }
                    if (sk == null) { sk = ""; }
                    // The "" default matters because loadDataSource calls reload.toLowerCase(),
                    // which would throw on null.
                    if (rf == null) { rf = ""; }
                    if (f == null) { f = ""; }
                    if (s == null) { s = ""; }
                    Hashtable<String, Object> dict2 = new Hashtable<String, Object>();
                    dict2.put("uid", uid);
                    dict2.put("keyPath", kp);
                    dict2.put("shareKey", sk);
                    dict2.put("reload", rf);
                    dict2.put("failMessage", f);
                    dict2.put("succeedMessage", s);
                    // sourceContext is added only when present, because Hashtable rejects null
                    // values.
                    if (sc != null) { dict2.put("sourceContext", sc); }
                    retainedObject = dict2;
                    OQApp.appDelegate().setAppModal(message2);
                    loadDataSource(dict2);
                    // Set for the same reason as in the URL case: step 5 must leave actionRunning
                    // set until the load ends.
                    actionContinues = true;
                }
                break;
            case addPass:
                // Takes the same asynchronous route as invokeUrl, tagged with the addPass type, so
                // that processUrlDataFinished saves the downloaded data as a pass file and opens
                // it.
                if (OQUtil.isPassLibraryAvailable()) {
                    Object pass = parameterValueForName("pass");
                    if (pass == null) {
                        setActionError("Parameter 'pass' is required");
                    } else {
                        url = pass;
                        if (url == null || !((url instanceof OQURL) || (url instanceof String && !OQUtil.stringIsEmpty((String)url)))) {
                            setActionError("Invalid URL for addPass action");
                        } else {
                            String f = (String)parameterValueForName("failMessage");
                            String s = (String)parameterValueForName("succeedMessage");
                            String message2 = (String)parameterValueForName("waitMessage");
                            if (f == null) { f = ""; }
                            if (s == null) { s = ""; }
                            Hashtable<String, Object> dict2 = new Hashtable<String, Object>();
                            dict2.put("url", url);
                            dict2.put("failMessage", f);
                            dict2.put("succeedMessage", s);
                            dict2.put("actionType", at);
                            retainedObject = dict2;
                            OQApp.appDelegate().setAppModal(message2);
                            processUrlData(dict2);
                            actionContinues = true;
                        }                        
                    }
                } else {
                    setActionError("Pass Library not available");
                }
                break;
            case scanCode:
                work = (String)parameterValueForName("type");
                OQApp ad = OQApp.appDelegate();
                // Both status values are cleared before scanning, so that a cancelled or failed
                // scan leaves no earlier result to be read.
                ad.setStatusValue("", "last_scan_code_result");
                ad.setStatusValue("", "last_scan_code_type");
                ArrayList<String> codes = null;
                if (!OQUtil.stringIsEmpty(work)) {
                    work = work.trim();
                    // Splits the comma-separated types and trims each one. For example, " qr ,
                    // ean13 " becomes ["qr", "ean13"].
                    String[] types = work.split(",");
                    codes = new ArrayList<String>();
                    for (String s : types) {
                        codes.add(s.trim());
                    }
                }
                // Set before launching so that scanCodeDidCancel, which runs synchronously when no
                // scanner app answers the intent, leaves both flags cleared.
                actionContinues = true;
                launchScanCode(codes);
                break;
            case actionList:
                // The continue flags are case-insensitive: "yes" and "Yes" both count. Any other
                // value, or none, counts as false. The list does not run inside this step.
                // invokeActionList posts its first round, which waits until this action's step 5
                // clears actionRunning.
                ArrayList<Object> arr3 = (ArrayList<Object>)parameterValueForName("actions");
                work = (String)parameterValueForName("continueOnError");
                work2 = (String)parameterValueForName("continueOnCancel");
                if (arr3 != null && arr3.size() > 0) {
                    if (!OQUtil.stringIsEmpty(work)) {
                        work = work.toUpperCase();
                    }
                    if (!OQUtil.stringIsEmpty(work2)) {
                        work2 = work2.toUpperCase();
                    }
                    boolean contError = OQUtil.OQEqual(work, "YES");
                    boolean contCancel = OQUtil.OQEqual(work2, "YES");
                    invokeActionList(arr3, contError, contCancel);
                } else {
                    setActionError("Action array required for actionList action");
                }
                break;
            // Undefined and unimplemented types set no error, so actionResult stays Success and an
            // action list carries on.
            case undefined:
                OQLog.logWarning("Undefined action type: %s", retainedAction.uid);
                break;
            default:
                OQLog.logNotYetImplemented(at.toString());
                break;
        }
    }

    /**
     * Builds a replacement action that carries only a suffixed uid and the original type; for
     * example "dial_1" becomes "dial_1_promptsReplaced". The resolved values are written straight
     * into _actionParameters, not into the returned action, so the parameter tables must survive
     * until step 5. Step 4 then reads approveAction from this new action rather than from the
     * original.
     */
    public OQAction actionByReplacingPromptsOrLookups(boolean replacePrompts, Hashtable<String, Object> values) {
        // Creates a new action using current prompt and lookup context
        OQAction action = new OQAction();
        if (replacePrompts) {
            action.uid = retainedAction.uid + "_promptsReplaced";
        } else {
            action.uid = retainedAction.uid + "_lookupsReplaced";
        }
        action.type = retainedAction.type;
        OQMacroManager mm = OQApp.macroManager();
        for (String name : _actionParameterNames) {
            Object value = parameterValueForName(name);
            if (value != null) {
                if (replacePrompts) {
                    if (mm.objectHasPromptMacro(value)) {
                        value = mm.resolvePromptMacrosInObjectWithValues(value, values);
                    }
                } else {
                    if (mm.objectHasLookupMacro(value)) {
                        value = mm.resolveLookupMacrosInObjectWithValues(value, values);
                    }
                }
                // Only non-null values are rewritten, so placeholders that read as null stay in
                // the table unchanged.
                _actionParameters.put(name, value);
            }
        }
        return action;
    }

    /**
     * Shows the prompts as a modal form bound to the retained item. Step 3 returns without
     * continuing after this, so the pipeline waits at step 3 until userDidSaveForm or
     * userDidCancelForm is called.
     */
    public void presentFormWithPrompts(ArrayList<OQPrompt> prompts) {
        OQApp.appDelegate();
        OQMainActivity ma = (OQMainActivity)OQApp.activity();
        OQFormViewController fvc = new OQFormViewController();
        for (OQPrompt prompt : prompts) {
            fvc.prompts.add(prompt);
        }
        fvc.addModalButtons(false, true);
        // The cast requires the current activity to be an OQMainActivity.
        fvc.dataSource = retainedItem;
        ma.presentModalController(fvc);
    }

    /**
     * Gathers the prompts for the collected prompt macros in priority order: prompts from the
     * input dictionary, then the action's own prompts, then global prompts, then an implicit
     * prompt built from the macro. The first prompt seen for each uid wins. Prompts that cannot
     * hide are shown in a form, and null is returned. If every prompt can hide, their persisted
     * values, overlaid by any controller prompt context, are returned.
     */
    public Hashtable<String, Object> resolvePrompts() {
        // Return resolved values or null if more info needed
        Hashtable<String, Object> pcontext = null;
        // Get prompt values from active view controller
        OQViewController vc = OQApp.activeViewController();
        // The prompt context is taken only from a controller that implements OQPromptContext; its
        // values override persisted values further down.
        if (vc != null && vc instanceof OQMacroManager.OQPromptContext) {
            pcontext = ((OQMacroManager.OQPromptContext)vc).promptContext();
            OQLog.logNotYetImplemented("Prompt Context from active view controller");
        }
        // Get all prompts from controller and action
        ArrayList<OQPrompt> prompts = new ArrayList<OQPrompt>();
        Hashtable<String, OQPrompt> idsFound = new Hashtable<String, OQPrompt>();
        if(retainedPrompts != null && retainedPrompts.size() > 0) {
            for (OQPrompt prmpt : retainedPrompts) {
                String pid = null;
                OQMacroManager.OQMacro pmc = _actionParameterPrompts.get(prmpt.uid);
                // A prompt qualifies when a parameter macro names its uid. Read-only prompts
                // qualify even when no macro names them, so their values are still returned.
                if(pmc != null || prmpt.readonly) {
                    pid = prmpt.uid;
                }
                if(!OQUtil.stringIsEmpty(pid)) {
                    // The first occurrence of a uid is kept, so an input-dictionary prompt beats
                    // an action prompt with the same uid.
                    if (idsFound.get(pid) == null) {
                        prompts.add(prmpt);
                        idsFound.put(pid, prmpt);
                    }
                }
            }
        }
        if(retainedAction.prompts != null && retainedAction.prompts.size() > 0) {
            for (OQPrompt prmpt : retainedAction.prompts) {
                String pid = null;
                OQMacroManager.OQMacro pmc = _actionParameterPrompts.get(prmpt.uid);
                if( pmc != null || prmpt.readonly) {
                    pid = prmpt.uid;                                            
                }
                if(!OQUtil.stringIsEmpty(pid)) {
                    if (idsFound.get(pid) == null) {
                        prompts.add(prmpt);
                        idsFound.put(pid, prmpt);
                    }
                }
            }
        }
        // Add global prompts for remaining parameter prompts from the action
        for (String uid : _actionParameterPrompts.keySet()) {
            // Covers macros that neither prompt list supplied: a global prompt if one is defined,
            // otherwise an implicit required prompt labelled with the uid.
            OQPrompt prompt = idsFound.get(uid);
            if (prompt == null) {
                prompt = getGlobalPrompt(uid);
                if (prompt != null) {
                    prompts.add(prompt);
                    idsFound.put(uid, prompt);
                }
                else {
                    // Define implicit prompt based on macro spec
                    if (idsFound.get(uid) == null) {
                        OQMacroManager.OQMacro pmc = _actionParameterPrompts.get(uid);
                        prompt = new OQPrompt();
                        prompt.uid = uid;
                        prompt.prompt = uid;
                        prompt.required = true;
                        // Uses the macro's own format when it has one, otherwise a fixed default
                        // format.
                        if (OQUtil.stringIsEmpty(pmc.format)) {
                            // Use plain text format for single line
                            prompt.format = "t[A9@]";
                        } else {
                            prompt.format = pmc.format;
                        }
                        prompts.add(prompt);
                        idsFound.put(uid, prompt);
                    }
                }
            }
        }

        // Resolve remaining prompts as needed
        ArrayList<OQPrompt> outputPrompts = new ArrayList<OQPrompt>();
        for (OQPrompt prmpt : prompts) {
            boolean inContext = false;
            if (inContext) continue;
            // Prompts that can hide never reach the form; their persisted values are used instead.
            if (!prmpt.canHide()) {
                outputPrompts.add(prmpt);
            }
        }
        Hashtable<String, Object> hashtable;
        if (outputPrompts.size() == 0) {
            // No additional prompts needed. Return a hashtable with the prompt context
            hashtable = new Hashtable<String, Object>();
            // Add retained prompt values
            for (OQPrompt prmpt : prompts) {
                // The persisted value must be non-null, because Hashtable rejects null values.
                hashtable.put(prmpt.uid, prmpt.getPersistedValue());
            }
            // Add context values (may override persisted prompt values)
            if (pcontext != null) {
                hashtable.putAll(pcontext);
            }
        }
        else {
            // Returning null tells step 3 to wait for the form's callback instead of continuing.
            presentFormWithPrompts(outputPrompts);
            hashtable = null;
        }
        return hashtable;
    }

    public Hashtable<String, Object> lookupsNeeded() {
        // Lookup resolution is not supported yet; always returns an empty table
        OQLog.logNotYetImplemented();
        return new Hashtable<String, Object>();
    }

    /**
     * Reached from step 2 through a main-looper post. It swaps in the rebuilt action and posts the
     * next step, which is step 3.
     */
    public void lookupResolutionDidComplete(Hashtable<String, Object> values) {
        // Replace retained action with an action configured using resolved lookup values
        retainedAction = actionByReplacingPromptsOrLookups(false, values);
        continueAction();
    }

    /**
     * Each call advances currentStep by one. A step that breaks falls through to continueAction,
     * which posts the next step. A step that returns waits for a callback to call continueAction.
     * With no lookups, prompts or approval, the run is one direct call for step 1 followed by four
     * posted calls for steps 2 to 5.
     */
    public void processAction() {
        /*
         * Manage invoked actions through multiple steps as needed to handle errors, resolve prompts or lookups,
         * provide the ability to get approval before invoking an action, and invoke it.
         */
        if (actionResult == OQActionResult.Error) {
            // Stop processing if in error condition
            OQLog.logCritical("Stopping action processing due to error condition");
            // Every retained field, retainedObject included, is cleared here. currentStep is left
            // as it is, because invokeActionWithInputDict resets it to 0 before the next run.
            resetActionProcessing();
            actionRunning = false;
            actionContinues = false;
            retainedAction = null;
            retainedItem = null;
            retainedKey = null;
            retainedIdKey = null;
            retainedProperties = null;
            retainedPrompts = null;
            retainedLookups = null;
            retainedApproveActionTitle = null;
            retainedApproveAction = null;
            retainedCompleteKey = null;
            retainedCompleteValue = null;
            retainedSender = null;
            retainedRect = null;
            retainedObject = null;
            return;
        }
        // Step 1 is reached from 0, which invokeActionWithInputDict sets.
        currentStep++;
        switch (currentStep) {
            case 1:
                // Reset parameters
                resetActionProcessing();

                // Perform any needed setup
                if (shouldProcessAction()) {

                    // Perform as much preprocessing as possible before continuing
                    preprocessAction();

                    // Set up parameter array as input to action processing
                    // Collects any prompt and lookup macros used by the parameters
                    prepareAction();
                }
                // If shouldProcessAction refused, the error is already set. The break still posts
                // the next step, and that call stops at the error check.
                break;

            case 2:
                // Resolve any lookups, if defined
                if (_actionParameterLookups.size() > 0) {
                    // lookupsNeeded returns an empty table, so any collected lookup reaches the
                    // critical log below.
                    Hashtable<String, Object> lookups = lookupsNeeded();
                    if (lookups.size() != _actionParameterLookups.size()) {
                        // May not be able to resolve all lookups (e.g. current item data not available)
                        OQLog.logCritical("Unable to resolve one or more lookups.");
                    }
                    OQLog.logInfo("Resolving action lookups: %s", retainedAction.uid);
                    // The return skips the continueAction at the bottom, so
                    // lookupResolutionDidComplete posts the only continuation and the step is not
                    // advanced twice.
                    Handler mainHandler = new Handler(OQApp.context().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lookupResolutionDidComplete(null);
                        }
                    });
                    return;
                }
                break;

            case 3:
                // Gather any prompts needed and add to parameters. Callback to this method when values are defined
                if (_actionParameterPrompts.size() > 0) {
                    OQLog.logInfo("Resolving action prompts: %s", retainedAction.uid);
                    // A non-null result means no form is needed, and userDidSaveForm is posted
                    // with the values. A null result means a form is showing. The return leaves
                    // the continuation to userDidSaveForm in both cases.
                    Hashtable<String, Object> vals = resolvePrompts();
                    if (vals != null) {
                        // Continue processing if no further values needed.
                        final Hashtable<String, Object> values = vals;
                        Handler mainHandler = new Handler(OQApp.context().getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                userDidSaveForm(values);
                            }
                        });
                    }
                    return;
                }
                break;

            case 4:
                // Action may be approved by user interaction after resolving prompt and lookup macros
                if (!OQUtil.stringIsEmpty(retainedAction.approveAction) || !OQUtil.stringIsEmpty(retainedApproveAction)) {
                    // Approval can come from the action or from the input dictionary's "approve"
                    // value. Here it is only logged, and processing continues without asking the
                    // user.
                    OQLog.logInfo("Action approval required: %s", retainedAction.uid);
                    OQLog.logNotYetImplemented("Action approval");
                    continueAction();
                    return;
                }
                break;

            case 5:
                // Invoke the fully configured action if all required parameters are defined
                if (parametersAreComplete()) {
                    // Missing required parameters skip performAction but set the error; the
                    // cleanup below runs either way.
                    performAction();
                }
                // Clean up action processing and exit as needed
                OQLog.logInfo("Finished processing action: %s", retainedAction.uid);
                // Clearing the parameter tables is safe here because asynchronous completions read
                // only retainedObject.
                resetActionProcessing();
                // Actions that continue asynchronously stay running until they finish
                if (!actionContinues) {
                    // Actions that set actionContinues stay running until their completion handler
                    // clears the flag.
                    actionRunning = false;
                }
                // retainedObject is deliberately left set, because chooser clicks and asynchronous
                // completions read it after this point. currentStep stays at 5.
                retainedAction = null;
                retainedItem = null;
                retainedKey = null;
                retainedIdKey = null;
                retainedProperties = null;
                retainedPrompts = null;
                retainedLookups = null;
                retainedApproveActionTitle = null;
                retainedApproveAction = null;
                retainedCompleteKey = null;
                retainedCompleteValue = null;
                retainedSender = null;
                retainedRect = null;
                return;

            // Reached if processAction is called again after step 5 without a new invocation
            // resetting currentStep.
            default:
                OQLog.logCritical("Invalid state detected for processAction");
                return;
        }
        // Posts the next step rather than recursing, so each step runs as a separate main-looper
        // message.
        continueAction();
    }

    public void continueAction() {
        // The main looper is used explicitly, so steps run on the main thread even when the caller
        // is on another thread.
        final Handler mainHandler = new Handler(OQApp.context().getMainLooper());
        OQLog.logInfo("Posting processAction msg");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processAction();
            }
        });
    }

    /**
     * Starts a new run unless one is active. The input dictionary may carry item, key, idKey,
     * properties, prompts, lookups, title, approve, completeKey, completeValue, sender and rect;
     * each is cast to its expected type. title and approve override the action's own approval
     * settings only when non-empty.
     */
    public void invokeActionWithInputDict(OQAction action, Hashtable<String, Object> inputDict) {
        if (actionRunning) {
            // Don't invoke another action until current action is done processing.
            String ra;
            if (retainedAction == null) {
                ra = "[unknown]";
            } else {
                ra = retainedAction.uid;
            }
            // The refused action is dropped, not queued, and no result or callback is produced for
            // it.
            OQLog.logCritical("Attempt to invoke a new action while an action is already running.\nNew action: %s\nRunning action: %s", action.uid, ra);
        }
        else {
            // Use action definition and input dictionary to initiate a series of steps required to invoke the action
            OQLog.logInfo("Invoking action: %s", action.uid);

            // Hard-wire invoke custom universal actions, if applicable
            if (OQUtil.oqHardwireInvokeCustomAction(action, inputDict)) {
                // Reset and return
                resetActionProcessing();
                // A hardwired custom action handles everything itself. This path clears all state
                // and reports Success without running the pipeline.
                actionRunning = false;
                actionContinues = false;
                retainedAction = null;
                retainedItem = null;
                retainedKey = null;
                retainedIdKey = null;
                retainedProperties = null;
                retainedPrompts = null;
                retainedLookups = null;
                retainedApproveActionTitle = null;
                retainedApproveAction = null;
                retainedCompleteKey = null;
                retainedCompleteValue = null;
                retainedSender = null;
                retainedRect = null;
                retainedObject = null;
                actionResult = OQActionResult.Success;
                return;
            }

            // Retain data for action processing
            actionResult = OQActionResult.Success;
            // Resetting the result before the new run keeps an earlier Error from stopping this
            // action at the first step.
            errorReason = null;
            retainedAction = action;
            // inputDict must be non-null. A missing key simply leaves its retained field null.
            retainedItem = inputDict.get("item");
            retainedKey = (String)inputDict.get("key");
            retainedIdKey = (String)inputDict.get("idKey");
            retainedProperties = (Hashtable<String, Object>)inputDict.get("properties");
            retainedPrompts = (ArrayList<OQPrompt>)inputDict.get("prompts");
            retainedLookups = (ArrayList<OQLookup>)inputDict.get("lookups");
            String title = (String)inputDict.get("title");
            if (!OQUtil.stringIsEmpty(title)) {
                retainedApproveActionTitle = title;
            } else {
                retainedApproveActionTitle = action.approveActionTitle;
            }
            String approve = (String)inputDict.get("approve");
            if (!OQUtil.stringIsEmpty(approve)) {
                retainedApproveAction = approve;
            } else {
                retainedApproveAction = action.approveAction;
            }
            retainedCompleteKey = (String)inputDict.get("completeKey");
            retainedCompleteValue = inputDict.get("completeValue");
            retainedSender = inputDict.get("sender");
            retainedRect = (OQRect)inputDict.get("rect");

            // Start processing the action
            currentStep = 0;
            // processAction is called directly, so step 1 runs on the caller's thread; later steps
            // run on the main looper.
            actionRunning = true;
            actionContinues = false;
            // The first call increments currentStep to 1.
            processAction();
        }
    }

    public void invokeActionIdWithInputDict(String uid, Hashtable<String, Object> inputDict) {
        // Uses the full resolution order of getAction, so an action-type name such as "dialPhone"
        // also works as a uid.
        OQAction a = getAction(uid);
        if (a == null) {
            OQLog.logCritical("Attempt to invoke unknown action: %s", uid);
        } else {
            invokeActionWithInputDict(a, inputDict);
        }
    }

    /**
     * Re-checks every 250 ms while an action, a chooser dialog or an action list is busy, then
     * posts the callback. The Handler uses the calling thread's looper, so this must run on a
     * thread that has one, as the posted callers do.
     */
    private void notifyDelegateWhenDone(final Hashtable<String, Object> state) {
        if (actionRunning || actionChooserVisible || listRunning) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDelegateWhenDone(state);
                }
            }, 250);
            return;
        }
        // The state table holds the delegate only when invokeConfiguredAction was given one.
        final OQOnActionCompleted notify = (OQOnActionCompleted)state.get("notify");
        if (notify != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notify.onActionCompleted();
                }
            });
        }
    }

    /**
     * Invokes the configured action when it is enabled for the item and key. A delegate then waits
     * for notifyDelegateWhenDone, so a chooser or action list started by the action counts as part
     * of this invocation. A disabled action still notifies its delegate, right away through a
     * post.
     */
    public void invokeConfiguredAction(OQConfiguredAction action, Object item, String key, String idKey, Object sender, OQRect rect, OQOnActionCompleted delegate) {
        if (action.actionEnabledForItemAndKey(item, key)) {
            action.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, key, idKey, sender, rect);
            // The delegate is carried in a small table so that the polling method can read it on
            // each retry.
            final Hashtable<String, Object> state = new Hashtable<String, Object>();
            if (delegate != null) {
                state.put("notify", delegate);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDelegateWhenDone(state);
                    }
                });
            }
        } else {
            // Always notify delegate
            final OQOnActionCompleted del = delegate;
            if (delegate != null) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        del.onActionCompleted();
                    }
                });
            }
        }
    }

    /**
     * Appends URL-encoded key and value pairs to the base, pairing the lists by index. For
     * example, keys ["q", "n"] and values ["a b", "1"] on base B give "B?q=a+b&n=1". The base must
     * not already contain a query, because "?" is appended whenever there are keys. Every value
     * must be a String, and there must be at least as many values as keys.
     */
    private String buildUrlStringWithBaseAndKeysAndValues(String base, ArrayList<String> keys, ArrayList<Object> values, boolean replaceCRLFs) {
        // Handle special characters in keys and values
        String work = base;
        String key;
        String value = null;
        // Either list being null, or keys being empty, leaves the base unchanged with no "?"
        // added.
        if (keys != null && values != null) {
            int n = keys.size();
            if (n == 0) {
                // No parameters - just return base string
            } else {
                work += "?";
                for (int i = 0; i < n; i++) {
                    try {
                        key = URLEncoder.encode(keys.get(i), "UTF-8");
                        value = URLEncoder.encode((String)values.get(i), "UTF-8");
                        if (replaceCRLFs) {
                            OQMacroManager mm = OQApp.macroManager();
                            value = mm.replaceReturnsAndNewlines(value);
                        }
                        work += String.format("%s=%s&", key, value);
                    } catch (UnsupportedEncodingException e) {
                        OQLog.logWarning("Unable to process URL string: %s", work);
                    }
                }
                // Each pair ends with "&", so the final one is trimmed.
                if (work.endsWith("&")) {
                    // Trim trailing '&'
                    work = work.substring(0, work.length() - 1);
                }
            }
        }
        return work;
    }

    /**
     * Merges each recipient list with its single-address counterpart. For example, toAddresses
     * [first] plus toAddress second gives [first, second]. Empty groups, subject and body are left
     * out of the intent. A failure to start the mail app sets the action error.
     */
    public void launchMail(Hashtable<String, Object> params) {
        ArrayList<String> toAddresses = (ArrayList<String>)params.get("toAddresses");
        ArrayList<String> ccAddresses = (ArrayList<String>)params.get("ccAddresses");
        ArrayList<String> bccAddresses = (ArrayList<String>)params.get("bccAddresses");
        String toAddress = (String)params.get("toAddress");
        String ccAddress = (String)params.get("ccAddress");
        String bccAddress = (String)params.get("bccAddress");
        String subject = (String)params.get("subject");
        String body = (String)params.get("body");
        ArrayList<String> toAddrs = new ArrayList<String>();
        ArrayList<String> ccAddrs = new ArrayList<String>();
        ArrayList<String> bccAddrs = new ArrayList<String>();
        String[] to = null, cc = null, bcc = null;
        if (toAddresses != null && toAddresses.size() > 0) { toAddrs.addAll(toAddresses); }
        if (!OQUtil.stringIsEmpty(toAddress)) { toAddrs.add(toAddress); }
        if (toAddrs.size() > 0) { to = new String[toAddrs.size()]; to = toAddrs.toArray(to); }
        if (ccAddresses != null && ccAddresses.size() > 0) { ccAddrs.addAll(ccAddresses); }
        if (!OQUtil.stringIsEmpty(ccAddress)) { ccAddrs.add(ccAddress); }
        if (ccAddrs.size() > 0) { cc = new String[ccAddrs.size()]; cc = ccAddrs.toArray(cc); }
        if (bccAddresses != null && bccAddresses.size() > 0) { bccAddrs.addAll(bccAddresses); }
        if (!OQUtil.stringIsEmpty(bccAddress)) { bccAddrs.add(bccAddress); }
        if (bccAddrs.size() > 0) { bcc = new String[bccAddrs.size()]; bcc = bccAddrs.toArray(bcc); }

        try {
            // An empty mailto: URI with ACTION_SENDTO restricts the choice to mail apps; the
            // recipients travel in the extras instead.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto","", null));
            if (to != null) { emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to); }
            if (cc != null) { emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc); }
            if (bcc != null) { emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc); }
            if (!OQUtil.stringIsEmpty(subject)) { emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); }
            if (!OQUtil.stringIsEmpty(body)) { emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body); }
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            OQApp.activity().startActivity(emailIntent);
        } catch(Exception e) {
            OQLog.logException(e);
            setActionError("Failed to start email intent");
        }
    }

    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
    // Form callbacks
    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//

    public void userDidSaveForm(Hashtable<String, Object> values) {
        // Retain a copy of the values to avoid conflicts
        Hashtable<String, Object> v = new Hashtable<String, Object>(values);
        // Copying the values first means the caller's table can change later without affecting the
        // rebuilt parameters; a null table would throw in the copy.
        OQApp.activeViewController();

        // Replace retained action with an action configured using resolved prompt values
        retainedAction = actionByReplacingPromptsOrLookups(true, v);

        // Posts the step after the one that showed the form, normally step 4.
        continueAction();
    }

    /**
     * Ends the pipeline without posting another step, so currentStep stays where the form left it.
     * The Cancel result lets an action list carry on when continueOnCancel is set. The values are
     * ignored. retainedAction must still be set, because its uid is logged first.
     */
    public void userDidCancelForm(Hashtable<String, Object> values) {
        // Cancel prompt process
        OQLog.logAnalytic(OQLog.LogType.AnalyticActionCancel, retainedAction.uid);
        actionResult = OQActionResult.Cancel;
        actionRunning = false;
        actionContinues = false;
        retainedAction = null;
        retainedItem = null;
        retainedKey = null;
        retainedIdKey = null;
        retainedProperties = null;
        retainedPrompts = null;
        retainedLookups = null;
        retainedApproveActionTitle = null;
        retainedApproveAction = null;
        retainedCompleteKey = null;
        retainedCompleteValue = null;
        retainedSender = null;
        retainedRect = null;
        retainedObject = null;

        resetActionProcessing();
    }

    public void alertViewClickedButtonAtIndex(int alertTag, int buttonIndex) {
        // Tag 1111 continues a paused run. Tag 2222 is the chooser built by performAction.
        if (alertTag == 1111) {
            OQLog.logNotYetImplemented("Action approval");
            continueAction();
        }
        else if (alertTag == 2222) {
            // Action chooser popup
            Hashtable<String, Object> dict = (Hashtable<String, Object>)retainedObject;
            // retainedObject must still hold the table stored by the chooser case. It is cleared
            // next, so a second click cannot reuse it.
            ArrayList<OQConfiguredAction> arr = (ArrayList<OQConfiguredAction>)dict.get("actions");
            Object item = dict.get("item");
            String key = (String)dict.get("key");
            String idKey = (String)dict.get("idKey");
            Object sender = dict.get("sender");
            OQRect rect = (OQRect)dict.get("rect");
            retainedObject = null;

            if (arr != null && arr.size() > 0) {
                // Only indexes inside the filtered action list invoke anything; the dismiss entry
                // and dialog button ids fall outside it.
                if (buttonIndex < arr.size()) {
                    OQConfiguredAction ca = arr.get(buttonIndex);
                    // Step 5 of the action that opened the chooser has already cleared
                    // actionRunning, so this new invocation is not refused.
                    ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, key, idKey, sender, rect);
                }
            }
            dict.clear();
            // Cleared only after the chosen action has been handed off, so code polling this flag
            // resumes after that point.
            actionChooserVisible = false;
        }
    }

    public void markDataSourceForReload(String sourceId) {
        OQLog.logInfo("Deprecated: markDataSourceForReload: via invokeAppMethod.\n Use markDataSourceForReload:withShareKey: instead.");
        // The single-argument form marks the source without a share key.
        OQApp.dataStore().markReloadForSource(sourceId, null);
    }

    public void markDataSourceForReload(String sourceId, String shareKey) {
        OQApp.dataStore().markReloadForSource(sourceId, shareKey);
    }

    public void popViewController() {
        // The cast requires the current activity to be an OQMainActivity, as in the other pop
        // helpers.
        OQMainActivity ma = (OQMainActivity)OQApp.activity();
        ma.popController();
    }
    
    public void popToRootViewController() {
        OQMainActivity ma = (OQMainActivity)OQApp.activity();
        ma.popToRootViewController();
    }

    public void popToViewController(String uid) {
        OQMainActivity ma = (OQMainActivity)OQApp.activity();
        boolean poppable = ma.popToViewController(uid);
        // An unknown uid makes the invoking action fail, so a list without continueOnError stops
        // there.
        if (!poppable) {
            setActionError("Attempt to pop to unknown controller: " + uid);
        }
    }

    @Override
    public void onResourceLoaded(Hashtable<String, Object> loadedResource) {

        // The resource manager may call back off the main thread; completion is posted to the main
        // looper because the handlers touch UI and shared state. A load that delivers nothing failed.
        if (loadedResource == null) {
            // A null result is turned into an error result, so the failure path runs.
            loadedResource = new Hashtable<String, Object>();
            loadedResource.put("error", new Exception("Resource data not loaded"));
        }
        if (loadedResource != null) {
            // Data may be null even without an error. processUrlDataFinished reports missing data
            // as a failure only for the pass types.
            final byte[] data = (byte[]) loadedResource.get("data");
            final Exception error = (Exception) loadedResource.get("error");
            Handler mainHandler = new Handler(OQApp.context().getMainLooper());
            if (error == null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processUrlDataFinished(data);
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processUrlDataFailed(error);
                    }
                });
            }
        }
    }

    private void processUrlData(Hashtable<String, Object> invokeData) {
        Object url = invokeData.get("url");
        // Registers this manager as the listener, so the result comes back through
        // onResourceLoaded.
        OQApp.resourceManager().loadResourceDataAsynchronous(this, url, true);
    }

    /**
     * Reads the pending request from retainedObject. For the pass types, it writes the downloaded
     * bytes to a pass file and opens it with a viewer app; removePass and replacePass are routed
     * to the failure path. For every other type, only the success message and the flag reset
     * happen here. Both endings clear actionRunning and actionContinues, which releases waiting
     * lists and delegates.
     */
    private void processUrlDataFinished(byte[] result) {
        OQApp.appDelegate().clearAppModal();
        Hashtable<String, Object> d = (Hashtable<String, Object>)retainedObject;
        OQAction.ActionType atn = (OQAction.ActionType)d.get("actionType");
        switch (atn) {
            case addPass:
            case removePass:
            case replacePass:
                if (OQUtil.isPassLibraryAvailable()) {
                    Exception error = null;
                    byte[] passData = result;
                    Object url = d.get("url");
                    // Missing data is turned into a failure, so the action ends with an error
                    // result.
                    if (passData == null) {
                        String f = "Unable to load PKPass data from: " + url;
                        OQLog.logWarning(f);
                        Exception ex = new Exception(f);
                        processUrlDataFailed(ex);
                        return;
                    } else {
                        OQLog.logInfo("Loaded PKPass: url = %s", url);
                        if (error != null) {
                            OQLog.logCritical("Unable to load PKPass data.\nURL: %s\nError: %s\nReason: %s", url, error, error.getMessage());
                            processUrlDataFailed(error);
                        } else {

                            if (atn == OQAction.ActionType.replacePass) {
                                // Replace pass
                                OQLog.logNotYetImplemented("replacePass action");
                                Exception ex = new Exception("Failed to replace pass");
                                processUrlDataFailed(ex);
                                return;
                            } 
                            else if (atn == OQAction.ActionType.removePass) {
                                // Remove pass
                                OQLog.logNotYetImplemented("removePass action");
                                Exception ex = new Exception("Failed to remove pass");
                                processUrlDataFailed(ex);
                                return;
                            }

                            // Save pkPass file to cache dir
                            try {
                                // A single fixed file in the cache "passes" folder, so each new
                                // pass replaces the previous one.
                                File path = new File(OQApp.context().getCacheDir(), "passes");
                                if (!path.exists()) { path.mkdirs();}
                                File file = new File(path, "pass.pkpass");
                                // Remove old file, if available
                                if (file.exists()) { file.delete(); }
                                file.createNewFile();
                                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                                    bos.write(passData);
                                    bos.flush();
                                }

                                // Hand the downloaded pass file to a pass viewer app
                                String pkg = OQApp.context().getPackageName();
                                // FileProvider.getUriForFile needs a provider with this authority
                                // whose paths cover the cache "passes" folder; otherwise it
                                // throws, and the catch below handles it.
                                Uri uri = FileProvider.getUriForFile(OQApp.context(), pkg + ".fileprovider", file);
                                Intent intent = new Intent();
                                // Grants the viewer app read access to the content URI.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/vnd.apple.pkpass");
                                OQApp.activity().startActivity(intent);

                            } catch(Exception ex) {
                                OQLog.logException(ex);
                                // Any failure while saving or opening the file, including no app
                                // handling the pass MIME type, shows this install prompt and fails
                                // the action.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OQApp.activity());
                                alertDialogBuilder.setTitle("Passbook app required")
                                        .setMessage("You must install a Passbook compatible app to proceed.")
                                        .setCancelable(true)
                                        .setPositiveButton("Search on store", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // The same store fallback as browserUrl: the store
                                                // app, then the market: scheme, then a browser.
                                                try {
                                                    // Open url in Play store app
                                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pkpass"));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.setPackage("com.android.vending");
                                                    OQApp.activity().startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    try {
                                                        // Open url in Market app
                                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pkpass"));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.setPackage("com.android.vending");
                                                        OQApp.activity().startActivity(intent);
                                                    } catch (ActivityNotFoundException e2) {
                                                        // Open url in Browser
                                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pkpass"));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        OQApp.activity().startActivity(intent);
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert11 = alertDialogBuilder.create();
                                alert11.show();
                                // The failure is reported at once, without waiting for the user's
                                // choice in the dialog.
                                processUrlDataFailed(ex);
                                return;
                            }
                        }
                    }
                    OQLog.logInfo("Continue");
                } else {
                    String f = "Pass Library not available on this device.";
                    OQLog.logCritical(f);
                    Exception ex = new Exception(f);
                    processUrlDataFailed(ex);
                    return;
                }
                break;
            default:
                // Do nothing
                break;
        }

        // Shown for any action type that reaches this point. An empty success message shows
        // nothing.
        String s = (String)d.get("succeedMessage");
        if (!OQUtil.stringIsEmpty(s)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
            builder.setMessage(s)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Step 5 has already cleared the other retained fields, so only the request context and
        // the running flags remain to reset.
        retainedObject = null;
        actionRunning = false;
        actionContinues = false;
    }

    private void processUrlDataFailed(Exception error) {
        OQApp.appDelegate().clearAppModal();
        // The request context must still be in retainedObject, and it must carry an actionType for
        // the switch below.
        Hashtable<String,Object> d = (Hashtable<String, Object>)retainedObject;
        OQAction.ActionType at = (OQAction.ActionType)d.get("actionType");
        // Setting an error result lets an action list stop or carry on according to its
        // continueOnError setting.
        switch (at) {
            case invokeUrl:
                setActionError("invokeUrl failed");
                break;
            case fetchData:
                setActionError("fetchData failed");
                break;
            case addPass:
                setActionError("addPass failed");
                break;
            case removePass:
                setActionError("removePass failed");
                break;
            case replacePass:
                setActionError("replacePass failed");
                break;
            default:
                break;

        }

        String s = (String)d.get("failMessage");
        if (!OQUtil.stringIsEmpty(s)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
            builder.setMessage(s)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Clears the same state as the success path, so waiting lists and delegates move on either
        // way.
        retainedObject = null;
        actionRunning = false;
        actionContinues = false;
    }
    
    private void loadDataSourceFinished(Hashtable<String, Object> invokeData) {
        Object src = invokeData.get("src");
        String kp = (String)invokeData.get("keyPath");
        OQDataStore ds = OQApp.dataStore();
        // Publishes the loaded source and its key path under two fixed source ids, replacing
        // whatever the previous load stored there.
        ds.addSource(src, "oq_lastresponse", null);
        ds.addSource(kp, "oq_lastresponsekeypath", null);
        // The modal wait message is cleared before the success dialog is shown.
        OQApp.appDelegate().clearAppModal();
        String s = (String)invokeData.get("succeedMessage");
        if (!OQUtil.stringIsEmpty(s)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
            builder.setMessage(s)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Clears the pending context and the running flags, as the URL handlers do.
        retainedObject = null;
        actionRunning = false;
        actionContinues = false;
    }
    
    private void loadDataSourceFailed(Exception error) {
        OQApp.appDelegate().clearAppModal();
        OQDataStore ds = OQApp.dataStore();
        // Both entries are removed so that a failed load leaves no earlier result behind.
        ds.removeSource("oq_lastresponse", null);
        ds.removeSource("oq_lastresponsekeypath", null);
        // Reads the fail message from retainedObject, which holds the same table loadDataSource
        // was given.
        String s = (String)((Hashtable)retainedObject).get("failMessage");
        if (!OQUtil.stringIsEmpty(s)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
            builder.setMessage(s)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // The error is recorded after the dialog is set up, so an action list can stop or carry
        // on.
        setActionError("loadDataSource failed");
        retainedObject = null;
        actionRunning = false;
        actionContinues = false;
    }

    /**
     * Clears the last-response entries, optionally marks the source for reload, and fetches it. A
     * data source that is still loading is waited for through onDataSourceUpdated. Anything else
     * found finishes at once, and a missing source fails the load.
     */
    private void loadDataSource(Hashtable<String, Object> invokeData) {
        OQDataStore ds = OQApp.dataStore();
        ds.removeSource("oq_lastresponse", null);
        ds.removeSource("oq_lastresponsekeypath", null);

        String srckey = (String)invokeData.get("uid");
        String shrkey = (String)invokeData.get("shareKey");
        Hashtable<String, Object> sc = (Hashtable<String, Object>)invokeData.get("sourceContext");
        String reload = (String)invokeData.get("reload");
        // Matches "yes" in any letter case; the empty default becomes no reload.
        if (OQUtil.OQEqual(reload.toLowerCase(), "yes")) {
            ds.markReloadForSource(srckey, shrkey);
        }
        // The result is stored in invokeData, which is the same table as retainedObject, so
        // onDataSourceUpdated can find it later.
        Object src = ds.getSource(srckey, shrkey, sc, retainedItem, retainedKey);
        if (src != null) {
            invokeData.put("src", src);
            // Wait for a data source that is still loading
            if(src instanceof OQDataStore.OQDataSource) {
                // Registers before checking isLoading. If the source is not loading, the
                // registration is removed again before the load ends.
                ds.notifyWhenDataSourceUpdated(this, srckey, shrkey);
                if(((OQDataStore.OQDataSource)src).isLoading()) {
                    return;
                }
                ds.stopNotifyingObserverByAnyDataSource(this);
            }
            loadDataSourceEnded(invokeData);
        }
        else {
            // No source was found, so the load fails and the last-response entries stay removed.
            loadDataSourceFailed(null);
        }
    }
    
    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
    // OQOnDataSourceUpdatedListener Methods
    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
    
    @Override
    public void onDataSourceUpdated(String dataSourceId, String shareKey) {
        // The source id and share key are ignored; the pending context comes from retainedObject.
        Hashtable<String, Object> d = (Hashtable<String, Object>)retainedObject;
        // Stops all notifications to this manager, so a later update cannot end the same load
        // twice.
        OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
        loadDataSourceEnded(d);
    }

    // A data source that has no data fails the load; anything else finishes it.
    private void loadDataSourceEnded(Hashtable<String, Object> invokeData) {
        // Reads back the source stored by loadDataSource and decides between the failure and
        // success handlers.
        Object src = invokeData.get("src");
        if (src instanceof OQDataStore.OQDataSource && !((OQDataStore.OQDataSource)src).dataAvailable())
            loadDataSourceFailed(null);
        else
            loadDataSourceFinished(invokeData);
    }

    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
    // List processing
    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//

    private void invokeNextWhenReady() {
        // Continue with next action if current is done. Clean up when list is done.
        if (actionRunning || actionChooserVisible) {
            // Wait for current action to complete
            Handler handler = new Handler();
            // Polls every 250 ms while an action or chooser is busy, so each list entry starts
            // only after the previous one has fully ended.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invokeNextWhenReady();
                }
            }, 250);
            return;
        }
        // A null listState means there is no list to step through, so polling stops here.
        if (listState == null) {
            // Chained list was replaced. Ignore this action and warn
            OQLog.logWarning("No lsitState available for invokeNext. Action list should be done");
            return;
        }

        // Decides whether to go on from the result of the last action. For example, with actions
        // [A, B, C] and no continueOnError, an error in B ends the list after B, and C never runs.
        boolean proceed = false;
        boolean contError = OQUtil.OQEqual((String)listState.get("continueOnError"), "YES");
        boolean contCancel = OQUtil.OQEqual((String)listState.get("continueOnCancel"), "YES");

        if (actionResult == OQActionResult.Success) {
            // Continue with list
            proceed = true;
        } else if (contError && actionResult == OQActionResult.Error) {
            // Process errors
            proceed = true;
        } else if (contCancel && actionResult == OQActionResult.Cancel) {
            // Process cancels
            proceed = true;
        }
        if (proceed) {
            // Set here rather than in invokeActionList, so it becomes true only once a list entry
            // actually proceeds.
            listRunning = true;
            ArrayList<OQConfiguredAction> actions = (ArrayList<OQConfiguredAction>) listState.get("actions");
            // A missing index starts the list at 0; the stored index always points at the next
            // entry to run.
            Integer index = (Integer) listState.get("index");
            Object item = listState.get("item");
            String keyPath = (String) listState.get("keyPath");
            String idKeyPath = (String) listState.get("idKeyPath");
            Object sender = listState.get("sender");
            OQRect rect = (OQRect) listState.get("rect");
            if (index == null) {
                index = Integer.valueOf(0);
            }
            int n = index;
            if (n < actions.size()) {
                OQConfiguredAction ca = actions.get(n);
                // A disabled entry is skipped but still counts, so the index moves past it and
                // actionResult stays as the previous entry left it.
                if (ca.actionEnabledForItemAndKey(item, keyPath)) {
                    ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, keyPath, idKeyPath, sender, rect);
                }
                n++;
                listState.put("index", n);
                // Posting rather than recursing gives the entry just invoked time to set
                // actionRunning before the next poll.
                Handler mainHandler = new Handler(OQApp.context().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invokeNextWhenReady();
                    }
                });
                return;
            }
        }
        // Clean up and notify
        listRunning = false;
        // Reached when the list runs out or an entry's result stops it. The delegate is notified
        // only when the list state carries a "notify" entry.
        final OQOnActionCompleted notify = (OQOnActionCompleted)listState.get("notify");
        if (notify != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notify.onActionCompleted();
                }
            });
        }

        // Clearing the state ends any polling still pending for this list.
        listState = null;
    }

    /**
     * Captures the retained context into listState, because step 5 clears the retained fields
     * right after this action's performAction returns. completeKey and completeValue move into the
     * list state and are cleared from the retained fields.
     */
    private void invokeActionList(ArrayList<Object> actions, boolean continueError, boolean continueCancel) {
        // A list started while another is running replaces it.
        if (listRunning) {
            // Ignore current list and start a new one
            OQLog.logInfo("Chaining to new actionList.");
            listState = null;
            listRunning = false;
        }
        OQLog.logInfo("Starting actionList");
        // Keys with null values are left out, because Hashtable rejects null.
        Hashtable<String, Object> state = new Hashtable<String, Object>();
        state.put("actions", actions);
        if (retainedItem != null) { state.put("item", retainedItem);}
        if (retainedKey != null) { state.put("keyPath", retainedKey);}
        if (retainedIdKey != null) { state.put("idKeyPath", retainedIdKey);}
        if (continueError) { state.put("continueOnError", "YES");}
        if (continueCancel) { state.put("continueOnCancel", "YES");}
        if (retainedSender != null) { state.put("sender", retainedSender);}
        if (retainedRect != null) { state.put("rect", retainedRect);}
        if (retainedCompleteKey != null) { state.put("completeKey", retainedCompleteKey); retainedCompleteKey = null; }
        if (retainedCompleteValue != null) {state.put("completeValue", retainedCompleteValue); retainedCompleteValue = null;}
        listState = state;
        // The first round is posted, and it polls until this actionList action's own step 5 clears
        // actionRunning.
        final Handler mainHandler = new Handler(OQApp.context().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeNextWhenReady();
            }
        });
    }

    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
    // Codes
    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//

    // The scanner is another app, asked through the common scanner intent; its answer comes back
    // through OQMainActivity.onActivityResult to scanCodeDidSucceed or scanCodeDidCancel.
    public static final int kOQScanCodeRequest = 0xc0de;

    public void launchScanCode(ArrayList<String> types) {
        // The result comes back to the activity under kOQScanCodeRequest.
        try {
            OQApp.activity().startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), kOQScanCodeRequest);
        } catch (ActivityNotFoundException e) {
            // No scanner app answered the intent, so the scan ends at once as a failure with an
            // error result.
            scanCodeDidCancel(e);
        }
    }

    public void scanCodeDidSucceed(String type, String result) {
        OQApp ad = OQApp.appDelegate();
        // The result is stored only when non-empty. Otherwise the "" that performAction set before
        // scanning remains.
        ad.setStatusValue(type, "last_scan_code_type");
        if (!OQUtil.stringIsEmpty(result)) {
            ad.setStatusValue(result, "last_scan_code_result");
        }
        // Clearing both flags here ends the running action, releasing any list or delegate waiting
        // on it.
        actionResult = OQActionResult.Success;
        actionRunning = false;
        actionContinues = false;
    }

    public void scanCodeDidCancel(Exception error) {
        // A null error means the user cancelled, which gives a Cancel result; an exception gives
        // an Error result.
        if (error == null) {
            actionResult = OQActionResult.Cancel;
        } else {
            OQLog.logException(error);
            setActionError("scanCode failed");
        }
        actionRunning = false;
        actionContinues = false;
    }

    /**
     * Success is set at the start of every invocation. Cancel comes from a cancelled form or scan,
     * and Error from setActionError. invokeNextWhenReady reads the result to decide whether a list
     * goes on.
     */
    public enum OQActionResult {
        Success,
        Cancel,
        Error
    }

    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//
    // Member Variables
    //\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//\\//

    final private String kOQMapUrl = "http://maps.google.com/maps";

    /**
     * Parameter names in the order they were added. Duplicates are possible, and all five tables
     * are cleared together by resetActionProcessing.
     */
    private ArrayList<String> _actionParameterNames;
    private Hashtable<String, Boolean> _actionParameterRequired;
    /**
     * Macro-resolved values by name. Missing values are stored as placeholder strings that
     * parameterValueForName reads back as null.
     */
    private Hashtable<String, Object> _actionParameters;
    /**
     * Prompt macros found while adding parameters, keyed by macro uid. Step 3 runs only when this
     * table is non-empty.
     */
    private Hashtable<String, OQMacroManager.OQMacro> _actionParameterPrompts;
    /**
     * Lookup macros found while adding parameters. Step 2 runs only when this table is non-empty.
     */
    private Hashtable<String, OQMacroManager.OQMacro> _actionParameterLookups;

    /**
     * Built-in actions plus any action-type uids that getAction has synthesized.
     */
    private Hashtable<String, OQAction> _defaultActions;

    /**
     * Blocks new invocations. It is cleared by step 5 unless actionContinues is set, in which case
     * the asynchronous completion handler clears it.
     */
    private boolean actionRunning;
    /**
     * True while the chooser dialog is open. Action-list stepping and delegate notification wait
     * on it.
     */
    private boolean actionChooserVisible;
    /**
     * Set by actions that finish after step 5, so that step 5 leaves actionRunning set.
     */
    private boolean actionContinues;
    OQActionResult actionResult;
    private boolean blocked;
    /**
     * The reason text from the last setActionError call, reset to null at each new invocation.
     */
    private String errorReason;
    /**
     * Runs from 0 to 5 during a run and is reset to 0 by invokeActionWithInputDict.
     */
    int currentStep;

    /**
     * Copied from the input dictionary at invocation. Cleared at step 5, on error, on cancel, and
     * by removeAllObjects.
     */
    private OQAction retainedAction;
    private Object retainedItem;
    private String retainedKey;
    private String retainedIdKey;
    private Hashtable<String, Object> retainedProperties;
    private ArrayList<OQPrompt> retainedPrompts;
    private ArrayList<OQLookup> retainedLookups;
    private String retainedApproveActionTitle;
    private String retainedApproveAction;
    private String retainedCompleteKey;
    private Object retainedCompleteValue;
    private Object retainedSender;
    private OQRect retainedRect;

    /**
     * Hand-off table for the chooser and for pending URL and data source loads. Step 5 does not
     * clear it; the handler that reads it does.
     */
    private Object retainedObject;

    private boolean listRunning;
    /**
     * Holds the actions, the next index, the item context and the continue flags for the running
     * action list; null when no list is active.
     */
    private Hashtable<String, Object> listState;
}
