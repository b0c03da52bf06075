package controllers;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowWebView;

import platform.OQConfiguredAction;

/**
 * Drives the launched app the way a user and the config do: finds what the screen shows, taps tabs
 * and rows, invokes configured actions; and serves http on 127.0.0.1 for the app to load from.
 * Each tap and invoke settles the app (AppLaunch.settle) before it returns.
 */
public final class AppDriver {
	/** The first view of the type under the view (itself included) that is not hidden, depth first. */
	public static <T> T find(View view, Class<T> type) {
		return type.cast(first(view, type::isInstance));
	}

	/** The first text view under the view that is not hidden and shows the text. */
	public static TextView findText(View view, String text) {
		return (TextView) first(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	// The first view under the view (itself included) that is not hidden and matches, depth first.
	private static View first(View view, Predicate<View> matches) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (matches.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i), matches);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The text of each row that the screen's list hands out. */
	public static List<String> rows(OQViewController screen) {
		ListView list = find(screen.getView(), ListView.class);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return texts;
	}

	/** The page a WebView shows from its last loadData, a data URL: a plain one ends at its first '#'. */
	public static String loadedPage(WebView wv) {
		ShadowWebView.LoadData d = shadowOf(wv).getLastLoadData();
		if ("base64".equals(d.encoding))
			return new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8);
		return d.data.split("#", 2)[0];
	}

	/** Taps the tab bar's tab at the index. */
	public static void tapTab(OQMainActivity main, int index) {
		main.tabHost.getTabWidget().getChildAt(index).performClick();
		AppLaunch.settle();
	}

	/** Taps the row at the position of the top screen's list, which hands the row's view to its listener. */
	public static void tapRow(OQMainActivity main, int position) {
		ListView list = find(main.viewController().getView(), ListView.class);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppLaunch.settle();
	}

	/** Taps the button, title-bar item or row that shows the text. */
	public static void tap(OQMainActivity main, String text) {
		TextView view = findText(main.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("nothing shows " + text);
		view.performClick();
		AppLaunch.settle();
	}

	/** A configured action with property overrides given as name, value pairs, as the config writes one. */
	public static OQConfiguredAction action(String actionId, Object... overrides) {
		OQConfiguredAction ca = new OQConfiguredAction();
		ca.actionId = actionId;
		for (int i = 0; i < overrides.length; i += 2)
			ca.propertyOverrides.put((String) overrides[i], overrides[i + 1]);
		return ca;
	}

	/** Invokes the configured action on the item (and its id key path), as a button or row of a screen does. */
	public static void invoke(OQConfiguredAction action, Object item, String itemIdKeyPath) {
		action.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(item, null, itemIdKeyPath, null, null);
		AppLaunch.settle();
	}

	/** Invokes the action on the top screen's item, as the screen's buttons do. */
	public static void invokeOnScreen(OQMainActivity main, String actionId, Object... overrides) {
		OQViewController vc = main.viewController();
		invoke(action(actionId, overrides), vc.itemContext(), vc.itemIdKeyPath);
	}

	/** Starts a server on 127.0.0.1 at a port the OS picks, answering every path through the handler. */
	public static HttpServer serve(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers the request with the status and the body (none when null). */
	public static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = (body == null) ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, (body == null) ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
