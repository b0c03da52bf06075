/*
 * Builds an HTML form in a WebView from a list of prompts. Each prompt's starting value comes from
 * a persisted setting, its default (resolved as a macro), a data-source key path or the type
 * default. The page's Done button runs JavaScript that gathers every input of class "prompt" into
 * a JSON string and sends it through the bridge object named OQBridge. processDone takes such a
 * string, merges it over the starting values into outputValues and posts done() to the main
 * thread. done checks required prompts, persists values and dismisses the controller, and
 * onDestroyView then reports either a save or a cancel depending on doneTapped.
 */
package controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import dataType.OQDataType;
import dataType.OQDataTypeHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import platform.OQApp;
import platform.OQConfigManager;
import platform.OQJsonHelper;
import platform.OQLog;
import platform.OQMacroManager;
import platform.OQPrompt;
import platform.OQStyle;
import platform.OQUtil;
import platform.OQWebBridge;

public class OQFormViewController extends OQViewController implements OQMacroManager.OQPromptContext {

    /**
     * Static and public, so every form shares it; it becomes the WebView's view id.
     */
    public static int mainViewId = 61555;

    public boolean autoDisplay; // define controls from those in data source found at key paths
    /**
     * Maps a prompt uid to a key path that is read from the focus data source when the prompt's
     * default value is empty.
     */
    public Hashtable<String, String> keyPaths = new Hashtable<String, String>();
    /**
     * Prompts shown in list order; setupForm gives any prompt with an empty uid the id oqprompt
     * followed by its index in this list.
     */
    public ArrayList<OQPrompt> prompts = new ArrayList<OQPrompt>();
    public String styleId = null;
    public String promptStyleId = "prompt";
    public String inputStyleId = "edit";
    public String valueStyleId = "value";
    public String backgroundStyleId = null;
    public String requiredGlyph = "*";

    /**
     * Uids of the prompts that got an HTML element, in list order; formComplete and processForm
     * walk only these.
     */
    public ArrayList<String> inputPromptIds = new ArrayList<String>();
    public Hashtable<String, OQPrompt> inputPrompts = new Hashtable<String, OQPrompt>();
    /**
     * Filled by processDone and handed to the action manager when the view is destroyed.
     */
    public Hashtable<String, Object> outputValues = new Hashtable<String, Object>();
    /**
     * Starting value per prompt uid; it also serves as the macro prompt context.
     */
    public Hashtable<String, Object> inputValues = new Hashtable<String, Object>();

    public OQStyle promptStyle;
    public Hashtable<String, OQStyle> promptStyles;
    public OQStyle inputStyle;
    public OQStyle valueStyle;
    public OQStyle glyphStyle;

    Object delegate;

    public boolean doneTapped; // if true send userDidSaveForm else send userDidCancelForm

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.willLoadView();

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final WebView webView = new WebView(getActivity());
        webView.setId(mainViewId);
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(mlp);
        ll.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // The page script calls OQBridge.sendString, so this interface name must match the script
        // built in setupForm.
        webView.addJavascriptInterface(new OQWebBridge(OQApp.mainActivity().getApplicationContext()), "OQBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts fall through to the default WebChromeClient handling.
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                OQLog.logInfo("shouldOverride");
                return true;
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                OQLog.logWarning("Error load form controller web view: %d - %s", errorCode, description);
            }
        });

        View c = super.standardContentView(ll);
        // Runs on every view creation, so state is reset and the page is rebuilt each time.
        setupForm(webView);

        return c;
    }

    public void onDestroyView() {
        // Only done() sets doneTapped to true, and only after the required check passes, so any
        // other way of closing, cancel() included, reports a cancel with whatever outputValues
        // hold.
        if (doneTapped)
            OQApp.actionManager().userDidSaveForm(outputValues);
        else
            OQApp.actionManager().userDidCancelForm(outputValues);

        super.onDestroyView();
    }

    private void setupForm(WebView webView) {

        ArrayList<String> inputElements = new ArrayList<String>();

        // assign uids to prompts lacking them:
        int n = 0;
        for (OQPrompt prompt : prompts) {
            // n grows for every prompt, so the number is the list index: a third prompt with an
            // empty uid becomes oqprompt2 even when the earlier prompts had their own uids.
            if (OQUtil.stringIsEmpty(prompt.uid))
                prompt.uid = "oqprompt" + n;
            n++;
        }

        Object src = focusDataSource();
        if (autoDisplay && (src != null) && (keyPaths.size() > 0)) {
            OQLog.logNotYetImplemented("OQFormView autoDisplay");
        }

        // Reset so that a re-created view reports a cancel unless Done completes again.
        doneTapped = false;

        // start out with control values as in prompts:
        inputPromptIds.clear();
        inputValues.clear();
        outputValues.clear();

        OQMacroManager mm = OQApp.macroManager();
        OQConfigManager cm = OQApp.configManager();
        for (OQPrompt prompt : prompts) {
            Object o = null;
            // The persisted value is looked up only when a persistKey is set; persistShared is
            // passed through to the config manager.
            if (!OQUtil.stringIsEmpty(prompt.persistKey)) {
                o = cm.getSettingValueForKey(prompt.persistKey, prompt.persistShared);
            }
            // With PromptOnEmpty a stored answer skips the prompt: it goes only into inputValues,
            // gets no element and stays out of inputPromptIds, so formComplete and processForm
            // ignore it while processDone still copies it to outputValues.
            if ((o != null) && (prompt.persistMode == OQPrompt.PromptPersistMode.PromptOnEmpty)) {
                inputValues.put(prompt.uid, o);
                continue; // no need to ask, it's been answered before
            }

            // The data type for the prompt's format drives string parsing and the final default.
            OQDataType t = OQDataTypeHelper.sharedInstance().getDataTypeForFormat(prompt.format);
            // Fallback order: persisted setting, then the prompt default, then the data source at
            // the prompt's key path, then the type default.
            if (o == null) {
                o = prompt.defaultValue;
                if (!OQDataTypeHelper.sharedInstance().objectIsEmptyAtKeyPath(o, null)) {
                    if (o instanceof String) {
                        // A string default may be a macro and is resolved against the data source;
                        // for any format other than Text the resolved string is then parsed into
                        // that type.
                        o = mm.resolveMacro((String) o, src, null); // potential macro
                        if ((o != null) && (t != OQDataType.Text))
                            o = OQDataTypeHelper.sharedInstance().objectFromString((String) o, t);
                    }
                } else if (src != null) {
                    // keyPaths is looked up by uid, so auto-assigned uids such as oqprompt0 must
                    // match its keys.
                    String k = (String) OQUtil.valueForKeyPath(keyPaths, prompt.uid);
                    if (!OQUtil.stringIsEmpty(k)) {
                        Object o1 = OQDataTypeHelper.sharedInstance().getTypedPathObjectFromObject(OQDataType.Unknown, null, src, k);
                        if (o1 != null) o = o1;
                    }
                }
            }
            if (o == null)
                o = OQDataTypeHelper.sharedInstance().getDefaultValueForType(t, prompt.format);

            // A prompt whose value is still null after every fallback gets no element and no entry
            // in any map.
            if (o != null) {
                inputPromptIds.add(prompt.uid);
                inputPrompts.put(prompt.uid, prompt);

                // The hardwire helper may supply ready-made markup; an empty result falls back to
                // the generic text input built below.
                String ie = OQUtil.oqHardwirePromptHTML(prompt, o);
                if (!ie.isEmpty()) {
                    inputElements.add(ie);
                    // continue also skips the inputValues update at the end of the loop, so a
                    // hardwired prompt has no starting value for processDone to fall back on.
                    continue;
                }
                else {
                    // ie is empty here, so the label line is optional.
                    if (!OQUtil.stringIsEmpty(prompt.prompt))
                        ie = prompt.prompt + "<br />";
                    // Prompts with legal or suggested values get only a marker and no input of
                    // class prompt, so their output value is the starting value copied in
                    // processDone.
                    if ((prompt.legalValues != null) && (prompt.legalValues.size() > 0)) {
                        ie += "<small><b>NOT SUPPORTED</b></small>";
                    } else if ((prompt.suggestedValues != null) && (prompt.suggestedValues.size() > 0)) {
                        ie += "<small><b>NOT SUPPORTED</b></small>";
                    } else {
                        {
                            // The class "prompt" is what the page script selects on, and the id
                            // becomes the JSON key that processDone stores by uid.
                            ie += "<input class=\"prompt\" id=\"" + prompt.uid + "\" type=\"text\"";
                            // The display string is HTML-encoded, so quotes in the value cannot
                            // end the value attribute early.
                            ie += " value=\"" + TextUtils.htmlEncode(OQDataTypeHelper.sharedInstance().getDisplayStringForPathObject(o, prompt.format)) + "\"";
                            if (prompt.readonly) {
                                ie += " readonly";
                            }
                            if (prompt.required) {
                                ie += " required";
                            }
                            ie += "><br/>\n";
                            if (!OQUtil.stringIsEmpty(prompt.placeholder))
                                ie += "<small><span style=\"color: gray;\">" + prompt.placeholder + "</span></small><br />";
                            ie += "<br/>\n";
                        }
                    }
                    inputElements.add(ie);
                }
            }
            // Reached only for prompts built by the generic branch, or with no element at all when
            // o is null.
            if (o != null)
                inputValues.put(prompt.uid, o);
        }
        String html = "<html><head>";
        html += "<meta name='viewport' content='width=device-width, height=device-height, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />";
        html += "<style type='text/css'>";
        html += "form{ margin: 6% 10%; }";
        html += "input[type=number],input[type=text]{margin-bottom: 20px;margin-top: 10px;width:100%;padding: 15px;border-radius:5px;border:1px solid #7ac9b7;}";
        html += "select {margin-bottom: 20px;margin-top: 10px;width:100%;padding: 15px;border-radius:2px;border:1px solid #7ac9b7;}";
        html += "input[type=button]{height: 36px; color: #fff; text-decoration: none; margin-top: 20px; width:100%; padding: 0 2rem; letter-spacing: .5px border-radius:2px; border: none; background-color: #3F51B5; font-size:15px; box-shadow: 0 2px 5px 0 rgba(0,0,0,0.16),0 2px 10px 0 rgba(0,0,0,0.12);";
        html += "</style>";
        html += "</head>";
        html += "<body style='background-color:#ffffff'>";
        html += "<form id=\"myForm\" name=\"formExample1\" method=\"get\">\n";
        for (String ie : inputElements) {
            html += ie;
        }
        // submitForm walks all form elements and keeps those whose class is exactly "prompt",
        // building text such as { "a": "1", "b": "x" } for inputs a and b after trimming the
        // trailing comma, and sends it as one string.
        html += " <input type=\"button\" value=\"Done\" onClick=\"submitForm()\" /><script type=\"text/javascript\"> function submitForm()\n {\nvar x = document.getElementById(\"myForm\");\nvar txt = \"\";\nvar typ;\nvar eid;\nvar prompts = '';\nvar i;\nfor (i = 0; i < x.length; i++) {\n    eid = \"foo\";\n    typ = x.elements[i].className;\n    if (typ.localeCompare(\"prompt\") == 0){\n       prompts = prompts + ' ' + JSON.stringify(x.elements[i].id) + ': ' + JSON.stringify(x.elements[i].value) + \",\";    }\n}\n    if (prompts.length > 0)        prompts = prompts.substring(0, prompts.length - 1);prompts = \"{\" + prompts + \" }\";\nOQBridge.sendString(prompts);\n}\n</script></form>";
        html += "</body></html>";

        // Base64, since a plain data URL would end at the first '#' of the style rules.
        webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }

    // background task get called back on ui thread
    public void processDone(String jsonForm)
    {
        // Cleared first, so an empty jsonForm leaves outputValues empty and any required editable
        // prompt then fails formComplete.
        outputValues.clear();
        if (!OQUtil.stringIsEmpty(jsonForm)) try {
            // Starting values go in first and submitted values overwrite them by uid, so prompts
            // without an input keep their initial value.
            outputValues.putAll(inputValues); // provide defaults for all
            JSONObject jsonObject = new JSONObject(jsonForm);
            // Values from the page arrive keyed by element id, which is the prompt uid.
            Hashtable<String, String> form = (Hashtable<String, String>)OQJsonHelper.fromJson(jsonObject);
            if (form != null) {
                for (String k : form.keySet())
                    outputValues.put(k, form.get(k));
            }
            // now output values are set
        }
        catch(Exception e) {
            // A parse failure is only logged; done still runs with whatever was merged before the
            // failure.
            OQLog.logException(e);
        }

        // done shows a dialog and dismisses the controller, so it is posted to the main looper
        // instead of running on the calling thread.
        Handler mainHandler = new Handler(OQApp.context().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
            done(); // back on ui thread
            }
        };
        mainHandler.post(myRunnable);
    }

    public void done() {
        // An incomplete form shows a localized alert and stays open, and doneTapped stays false.
        if (!formComplete())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(OQApp.activity());
            builder.setMessage(OQUtil.localizedString("errValuesRequired"))
                    .setCancelable(false)
                    .setTitle(OQUtil.localizedString("strAlert"))
                    .setPositiveButton(OQUtil.localizedString("strOK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        // Values are persisted and doneTapped is set before dismissal, because onDestroyView reads
        // doneTapped to choose between save and cancel.
        processForm();
        doneTapped = true;

        ((OQMainActivity)OQApp.activity()).dismissModalController(); // dismiss self
    }

    /**
     * Leaves doneTapped unchanged, so destruction reports a cancel unless done had already
     * succeeded.
     */
    public void cancel() {

        ((OQMainActivity)OQApp.activity()).dismissModalController(); // dismiss self
    }

    /**
     * Only required, non-readonly prompts are checked; the first missing or empty output value (as
     * judged by objectIsEmptyAtKeyPath) ends the scan with false.
     */
    private boolean formComplete() {
        boolean rval = true;

        for (String pid : inputPromptIds) {
            OQPrompt prompt = inputPrompts.get(pid);
            if (prompt.readonly)
                continue;
            if (!prompt.required)
                continue;
            OQDataType dataType;
            Object item = outputValues.get(pid);
            if (item == null) {
                rval = false;
                break;
            }
            dataType = OQApp.dataTypeHelper().getDataTypeForFormat(prompt.format);
            if (OQApp.dataTypeHelper().objectIsEmptyAtKeyPath(item, null)) {
                rval = false;
                break;
            }
        }

        return rval;
    }

    /**
     * Writes each shown prompt's output value under its persistKey; prompts without a key are not
     * saved.
     */
    private void processForm() {
        OQConfigManager cm = OQApp.configManager();
        for (String pid : inputPromptIds) {
            OQPrompt prompt = inputPrompts.get(pid);
            Object item = outputValues.get(pid);
            if (!OQUtil.stringIsEmpty(prompt.persistKey))
                cm.saveSettingValue(item, prompt.persistKey, prompt.persistShared, false);
        }
    }

    @Override
    public Hashtable<String, Object> promptContext() {

        return inputValues;
    }
}
