package controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.OQApp;
import platform.OQConfiguredAction;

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

	@Test
	public void webTabLoadsItsContentTemplate() {
		assertEquals("file:///android_asset/page.html", shadowOf(openWebTab()).getLastLoadedUrl());
	}

	@Test
	public void focusDataUrlIsLoadedUnlessAContentTemplateIsGiven() {
		Hashtable<String, Object> item = new Hashtable<String, Object>();
		item.put("id", "7");
		item.put("link", "http://127.0.0.1/story.html");
		Hashtable<String, Object> props = OQApp.controllerManager().getDefinition("web_page").properties;
		props.put("contentTemplate", "http://127.0.0.1/page?id=$ITEM(id)");
		pushWebPage(item, null);
		assertEquals("http://127.0.0.1/page?id=7", shadowOf(webView()).getLastLoadedUrl());
		props.remove("contentTemplate");
		pushWebPage(item, "link");
		assertEquals("http://127.0.0.1/story.html", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void prevNextReloadAndHistoryProperties() {
		WebView wv = openWebTab();
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(wv).pushEntryToHistory("http://127.0.0.1/b");
		assertEquals("Yes No", viewProperties());
		invoke("prevItem", null);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals("No Yes", viewProperties());
		invoke("nextItem", null);
		assertEquals(1, shadowOf(wv).getGoForwardInvocations());
		Hashtable<String, Object> reload = new Hashtable<String, Object>();
		reload.put("method", "reload");
		invoke("callMethod", reload);
		assertEquals(1, shadowOf(wv).getReloadInvocations());
	}

	@Test
	public void pdfLinksGoThroughTheDocumentViewer() {
		WebView wv = openWebTab();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/a b/doc.PDF");
		assertEquals("https://docs.google.com/viewer?embedded=true&url=http%3A%2F%2F127.0.0.1%2Fa%20b%2Fdoc.PDF", shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://docs.google.com/viewer?url=http://127.0.0.1/doc.pdf");
		assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2F127.0.0.1%2Fdoc.pdf", shadowOf(wv).getLastLoadedUrl());
	}

	private WebView openWebTab() {
		main.tabHost.getTabWidget().getChildAt(2).performClick();
		AppLaunch.idle();
		return webView();
	}

	private WebView webView() {
		return (WebView) main.viewController().getView().findViewById(54);
	}

	private String viewProperties() {
		return OQApp.macroManager().resolveMacro("$VIEW(canGoBack) $VIEW(canGoForward)", null);
	}

	// The News tab's row action pushes a controller the same way: pushController with the row's item.
	private void pushWebPage(Hashtable<String, Object> item, String keyPath) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("controllerId", "web_page");
		props.put("sourceId", "useItemContext");
		if (keyPath != null)
			props.put("keyPath", keyPath);
		invoke("pushController", props, item);
	}

	private void invoke(String actionId, Hashtable<String, Object> props) {
		invoke(actionId, props, null);
	}

	private void invoke(String actionId, Hashtable<String, Object> props, Object item) {
		OQConfiguredAction ca = new OQConfiguredAction();
		ca.actionId = actionId;
		if (props != null)
			ca.propertyOverrides = props;
		ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, null, null, null, null);
		AppLaunch.idle();
	}
}
