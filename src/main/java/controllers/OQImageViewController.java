/*
 * Shows one image across the full screen width in a WebView on a black page. onCreateView builds a
 * LinearLayout that holds a WebView with id mainViewId, sets its zoom, JavaScript and no-cache
 * options, and posts loadContent to the main looper before returning the view wrapped by
 * standardContentView. loadContent finds that WebView again and picks the image source from
 * imageUrl, resolved as a macro against the focus item, or else from the focus item's value at
 * imageKeyPath. It then wraps the source in an HTML page sized to the display width and loads it
 * as base64 data.
 */
package controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQLog;
import platform.OQPoint;
import platform.OQSortManager;
import platform.OQUtil;

public class OQImageViewController extends OQViewController {

	/**
	 * Id given to the WebView so loadContent can find it again under mainView(); it is static, so
	 * every instance shares the one value.
	 */
	public static int mainViewId = 230;

	public String imageUrl = null;
	public String imageKeyPath = null;
	public String styleId = null;

	public ArrayList<OQConfiguredAction> imageActions = new ArrayList<OQConfiguredAction>();
	public ArrayList<ArrayList<OQPoint>> imagePathArrays = new ArrayList<ArrayList<OQPoint>>();
	public boolean imageActionShowNames = false;
	public boolean imageActionShowImages = false;
	public boolean imageActionShowPaths = false;
	public String imageActionStyleId = null;

	public OQConfiguredAction imageSingleTapAction = null;
	public OQConfiguredAction imageDoubleTapAction = null;
	public OQConfiguredAction imageTwoFingerTapAction = null;
	public int autoZoom = 0;
	public float minZoom = 0.0f;
	public float maxZoom = 0.0f;
	public static float ZOOM_FULL = 1.5f;
	public static float ZOOM_STEP = 2.0f;
	/**
	 * These start from the static defaults (1.5 and 2.0) when the instance is built, so a later
	 * change to ZOOM_FULL or ZOOM_STEP affects only instances created after it.
	 */
	public float zoomFull = ZOOM_FULL;
	public float zoomStep = ZOOM_STEP;

	public int lastKnownIndex;

	/**
	 * The resolved data source itself serves as the item that imageUrl macros and imageKeyPath are
	 * read against.
	 */
	public Object focusItem() {
		return focusDataSource();
	}

	public OQSortManager sortManager = null;

	public int filterType = 0;

	public boolean manageTitle = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.willLoadView();

		LinearLayout ll = new LinearLayout(getActivity());
		LinearLayout.LayoutParams linp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(linp);

		WebView webView = new WebView(getActivity());
		webView.setId(mainViewId);
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT , ViewGroup.MarginLayoutParams.MATCH_PARENT);
		webView.setLayoutParams(mlp);
		ll.addView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				OQLog.logWarning("Error load image controller web view: %d - %s", errorCode, description);
			};
		});
		WebSettings webSettings = webView.getSettings();

		webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);

		// The content is loaded once the view hierarchy exists.
		final Handler mainHandler = new Handler(OQApp.context().getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loadContent();
			}
		});


		return super.standardContentView(ll);
	}

	private void loadContent() {

		// Relies on onCreateView having given the WebView mainViewId inside the layout that
		// mainView() returns.
		WebView webView = (WebView)mainView().findViewById(mainViewId);
		// setInitialScale takes a percentage, so 1 asks for the smallest scale and leaves the
		// fitting to the viewport meta tag and overview mode.
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);

		String imageSrc = null;

		Object item = focusItem();

		// imageUrl takes precedence. imageKeyPath is used only when imageUrl is null, an item
		// exists and the key path is non-empty. Otherwise imageSrc stays null and nothing is loaded.
		if(imageUrl != null) {
			imageSrc = OQApp.macroManager().resolveMacro(imageUrl, item);
		}
		else if(item != null) {
			if( ! OQUtil.stringIsEmpty(imageKeyPath)) {
				// The value at the key path is cast to String, so a non-String value there throws
				// ClassCastException, while a null value leaves imageSrc null and nothing loads.
				imageSrc = (String)OQUtil.valueForKeyPath(item, imageKeyPath);
			}
		}

		WindowManager wm = (WindowManager) OQApp.mainActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Width in pixels, used both as the viewport width and as the img width, so on a
		// 1080-pixel display the page is 1080 wide and the image is stretched to 1080.
		int width = wm.getDefaultDisplay().getWidth();

		// Wrap the image in a page sized to the screen width.
		if( ! OQUtil.stringIsEmpty(imageSrc)) {
			String imghtml = "<html><head><title>Example</title><meta name='viewport' content='width=" + width + ", initial-scale=0.65 ' /></head>";
			imghtml += "<body style='background-color:#000000' MARGINHEIGHT=0 MARGINWIDTH=0>";
			// htmlEncode escapes quotes, ampersands and angle brackets in the source, so a ' in
			// the URL cannot end the src attribute early.
			imghtml += "<center><img width='" + width + "' src='" + TextUtils.htmlEncode(imageSrc) + "' /></center></body></html>";
			// Base64, since a plain data URL would end at the '#' of the background colour.
			webView.loadData(Base64.encodeToString(imghtml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
		}
	}

}
