/*
 * Opens the Web tab, or pushes web_page from an item, and checks what its WebView was asked to
 * load, the canGoBack and canGoForward view properties, prev, next and reload, and the rewriting
 * of PDF links. setUp launches the app and finish tears it down around every test.
 */
package controllers;

import static controllers.AppDriver.action;
import static controllers.AppDriver.invoke;
import static controllers.AppDriver.invokeOnScreen;
import static controllers.AppDriver.tapTab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;

/**
 * The Web tab's page (OQWebViewController) as the sample config builds it. Robolectric's WebView loads
 * nothing: the tests read what the page asked it to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	private OQMainActivity main;

	@Before
	public void setUp() {
		main = AppLaunch.launch(true);
	}

	@After
	public void finish() {
		AppLaunch.finish();
	}

	@Test
	public void webTabLoadsItsContentTemplate() {
		// With a contentTemplate the page loads it from the assets.
		assertEquals("file:///android_asset/page.html", shadowOf(openWebTab()).getLastLoadedUrl());
	}

	// The News tab's row action pushes a controller the same way: pushController with the row's item.
	@Test
	public void withoutAContentTemplateTheFocusDataUrlIsLoaded() {
		Hashtable<String, Object> item = new Hashtable<String, Object>();
		item.put("link", "http://127.0.0.1/story.html");
		// Removing contentTemplate makes the page fall back to the item's URL.
		OQApp.controllerManager().getDefinition("web_page").properties.remove("contentTemplate");
		// useItemContext passes the item in as context, and keyPath "link" picks its URL.
		invoke(action("pushController", "controllerId", "web_page", "sourceId", "useItemContext", "keyPath", "link"), item, null);
		assertEquals("http://127.0.0.1/story.html", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void prevNextReloadAndHistoryProperties() {
		WebView wv = openWebTab();
		// After two pushes the current entry is the last, so it can go back but not forward: "Yes
		// No".
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1/b");
		assertEquals("Yes No", viewProperties());
		// prevItem calls goBack, and both flags then flip.
		invokeOnScreen(main, "prevItem");
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals("No Yes", viewProperties());
		invokeOnScreen(main, "nextItem");
		assertEquals(1, shadowOf(wv).getGoForwardInvocations());
		// reload is reached through the generic callMethod action.
		invokeOnScreen(main, "callMethod", "method", "reload");
		assertEquals(1, shadowOf(wv).getReloadInvocations());
	}

	@Test
	public void pdfLinksGoThroughTheDocumentViewer() {
		WebView wv = openWebTab();
		// A link ending in .PDF, case ignored, is wrapped in the viewer URL with embedded=true and
		// the whole link percent-encoded, the space included.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/a b/doc.PDF");
		assertEquals("https://docs.google.com/viewer?embedded=true&url=http%3A%2F%2F127.0.0.1%2Fa%20b%2Fdoc.PDF", shadowOf(wv).getLastLoadedUrl());
		// A link already pointing at the viewer is not wrapped again and gains no embedded flag;
		// only its url value is re-encoded.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://docs.google.com/viewer?url=http://127.0.0.1/doc.pdf");
		assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2F127.0.0.1%2Fdoc.pdf", shadowOf(wv).getLastLoadedUrl());
		// Everything after url= is encoded as one value, including its own ? and =.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://docs.google.com/viewer?url=http://127.0.0.1/get?url=doc.pdf");
		assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2F127.0.0.1%2Fget%3Furl%3Ddoc.pdf", shadowOf(wv).getLastLoadedUrl());
	}

	private WebView openWebTab() {
		tapTab(main, 2);
		return webView();
	}

	private WebView webView() {
		return (WebView) main.viewController().getView().findViewById(54);
	}

	private String viewProperties() {
		// Both properties in one macro, giving strings such as "Yes No".
		return OQApp.macroManager().resolveMacro("$VIEW(canGoBack) $VIEW(canGoForward)", null);
	}
}
