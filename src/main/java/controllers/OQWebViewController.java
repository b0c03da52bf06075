/*
 * Hosts one WebView in a full-size LinearLayout and loads a string as a URL. The string comes from
 * the controller's data source, or from contentTemplate resolved as a macro. onCreateView builds
 * and configures the view, then posts loadContent to the main looper. applyProperties reloads when
 * content-related properties change, and prev, next, reload and refreshDataSource act on the same
 * WebView, which they find by id. The isLoading and redirect flags are shared between the
 * WebViewClient callbacks and these methods: they decide whether an in-flight load is stopped
 * first and when the activity indicator is hidden.
 */
package controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQMacroManager;
import platform.OQUtil;

public class OQWebViewController extends OQViewController {
    /**
     * Id given to the WebView in onCreateView; webView() finds the view again by this id, so both
     * places rely on the same value.
     */
    private final int mainViewId = 54;

    public String contentTemplate;
    /**
     * When this is false, loadContent loads nothing, because only the URL branch calls loadUrl.
     */
    public boolean contentIsUrl = true;
    public boolean docViewer;
    public String styleId;
    public boolean installBridge;
    public String installJavaScriptFromResource;
    public String lastEval;

    public boolean sourceViewer;

    /**
     * Set by onPageStarted and shouldOverrideUrlLoading, and cleared in onPageFinished unless a
     * redirect is pending; prev, next, reload and loadContent stop the current load first while it
     * is true.
     */
    public boolean isLoading;
    /**
     * Marks that a new URL was requested while a page was still loading, so the first page's
     * finish neither clears isLoading nor hides the indicator.
     */
    public boolean redirect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.willLoadView();

        //######### THE MAIN VIEW #########
        LinearLayout ll = new LinearLayout(getActivity());
        LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(rllp);

        WebView webView = new WebView(this.getActivity());
        webView.setId(mainViewId);
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(mlp);
        ll.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport zooms pages out to fit their width; pinch zoom stays
        // available while the on-screen zoom buttons are hidden.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        //twitter.com pages get a desktop user agent
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

                // A URL request that arrives before onPageFinished has cleared isLoading counts as
                // a redirect. Example: page A starts, its script navigates to B, redirect becomes
                // true, and the indicator stays up until B finishes.
                if (isLoading) { //this indicates immediate redirect.
                    redirect = true;
                }

                isLoading = true;
                if (urlNewString.contains("twitter.com")) {
                    view.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
                }

                // PDF links go through the docs.google.com viewer. A link that already targets a
                // Google viewer path is kept, and only the text after its first "url=" is passed
                // through stringByURLEncodingIfNeeded; a link without "url=" loads unchanged.
                if (urlNewString.toLowerCase().endsWith(".pdf")) { //we handle internally...
                    boolean googleViewer = urlNewString.contains("google.com") && urlNewString.contains("/viewer");
                    String viewerUrl;
                    if (googleViewer) {
                        String[] parts =urlNewString.split("url=", 2); //assumes that the first occurrence of "url=" isn't accidental!
                        if (parts != null && parts.length > 1) {
                            viewerUrl = parts[0] + "url=" + OQUtil.stringByURLEncodingIfNeeded(parts[1]);
                        } else {
                            viewerUrl = urlNewString;
                        }
                    } else {
                        viewerUrl = "https://docs.google.com/viewer?embedded=true&url=" + OQUtil.stringByURLEncodingIfNeeded(urlNewString);
                    }
                    view.loadUrl(viewerUrl);
                } else {
                    view.loadUrl(urlNewString);
                }
                // Returning true tells WebView not to load the URL itself; each branch above has
                // already called loadUrl, so the request is not dropped.
                return true; //if this is called, we want to handle it...
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                showActivityIndicator();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // With no redirect pending, the load is over: isLoading becomes false and the
                // indicator is hidden. With one pending, isLoading stays true and the flag is
                // reset for the next page.
                if (!redirect) {
                    isLoading = false;
                }
                if (isLoading || redirect) {
                    redirect = false;
                } else {
                    hideActivityIndicator();
                }
                resolveControls(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                OQLog.logWarning("Error load web view: %d - %s", errorCode, description);
                hideActivityIndicator();
            }

        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // With no attached activity no dialog can be built, so the request is denied at
                // once.
                if (getActivity() == null) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // Each way the dialog can end (OK, Cancel, or dismissal) invokes the callback
                // once. The last argument, false, means the answer is not retained, so the page
                // asks again next time.
                new AlertDialog.Builder(getActivity())
                        .setTitle(origin)
                        .setMessage("Allow this page to use your location?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(OQUtil.getFolderPathString("geo"));

        Handler mainHandler = new Handler(OQApp.context().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                loadContent();
            }
        };
        // loadContent is posted rather than called, so it runs on a later main-thread pass after
        // this method has returned the layout that webView() searches by id.
        mainHandler.post(myRunnable);

        return super.standardContentView(ll);
    }

    private WebView webView() {
        return (WebView)this.mainView().findViewById(mainViewId);
    }

    /**
     * The focused data source value is used unless contentTemplate is non-empty, in which case the
     * macro result for the item context replaces it. Only a non-empty String leads to a load;
     * null, other types and empty strings leave the current page as it is.
     */
    private void loadContent() {
        WebView webView = webView();
        Object src = focusDataSource();
        if (!OQUtil.stringIsEmpty(this.contentTemplate)) {
            OQMacroManager mm = OQApp.macroManager();
            src = mm.resolveMacro(this.contentTemplate, itemContext());
        }

        if (src != null && src instanceof String) {
            String cs = (String)src;
            if (!OQUtil.stringIsEmpty(cs)) {
                if (isLoading) {
                    webView.stopLoading();
                }
                if (this.contentIsUrl) {
                    if (this.docViewer) {
                        OQLog.logNotYetImplemented("Doc Viewer");
                    } else if (sourceViewer) {
                        OQLog.logNotYetImplemented("Source Viewer");
                    } else {
                        // Same PDF wrapping as in shouldOverrideUrlLoading, but without the check
                        // for an existing Google viewer link.
                        if (cs.toLowerCase().endsWith(".pdf")) {
                            cs = OQUtil.stringByURLEncodingIfNeeded(cs);
                            cs = "https://docs.google.com/viewer?embedded=true&url=" + cs;
                        }
                        // The user agent set here stays on the WebView's settings for later pages
                        // as well.
                        if (cs.contains("twitter.com")) {
                            webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
                        }
                        webView.loadUrl(cs);
                    }
                }
            } //not empty
        } //is string
    }
    @Override
    public void applyProperties(Hashtable<String, Object> properties) {
        super.applyProperties(properties);
        // Only keys that can change the shown content trigger a reload; the current load is
        // stopped unconditionally before loadContent resolves the new source.
        if (properties.containsKey("dataSource") ||
                properties.containsKey("dataSourceId") ||
                properties.containsKey("dataSourceKeyPath") ||
                properties.containsKey("contentTemplate") ||
                properties.containsKey("contentIsUrl") ||
                properties.containsKey("styleId")) {
            WebView wv = webView();
            wv.stopLoading();
            loadContent();
        }
    }

    @Override
    public Object processViewProperty(String property) {
        // hasPrev and hasNext give the same answers as canGoBack and canGoForward; any other name
        // falls through to the superclass, and a null name throws NullPointerException at the
        // first equals.
        return property.equals("canGoBack") ? canGoBack() :
                property.equals("canGoForward") ? canGoForward() :
                        property.equals("hasNext") ? hasNext() :
                                property.equals("hasPrev") ? hasPrev() :
                                        super.processViewProperty(property);
    }

    @Override
    public boolean processInvokeMethodAction(String method, Object param1, Object param2) {
        // Returns true for the three names handled here, ignoring both params; for any other name
        // it returns the superclass's result.
        if (method.equals("prev")) {
            prev();
        } else if (method.equals("next")) {
            next();
        } else if (method.equals("reload")) {
            reload();
        } else {
            return super.processInvokeMethodAction(method, param1, param2);
        }
        return true;
    }

    public void prev() {
        WebView wv = webView();
        if (isLoading) {
            wv.stopLoading();
        }
        wv.goBack();
    }

    public void next() {
        WebView wv = webView();
        if (isLoading) {
            wv.stopLoading();
        }
        wv.goForward();
    }

    public void reload() {
        WebView wv = webView();
        if (isLoading) {
            wv.stopLoading();
        }
        wv.reload();
    }

    public boolean canGoBack() {
        return webView().canGoBack();
    }
    public boolean canGoForward() {
        return webView().canGoForward();
    }

    /* ---------- Macro Helpers ---------- */
    public boolean hasPrev() {
        return canGoBack();
    }
    public boolean hasNext() {
        return canGoForward();
    }

    @Override
    public void refreshDataSource() {
        this.reload();
    }
}
