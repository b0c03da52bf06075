package platform;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import controllers.OQImageTabController;
import controllers.OQMainActivity;
import controllers.OQViewController;

/**
 * Static helpers used throughout the app: strings, key paths, classes and resources, device state,
 * value tests, and the app's hardwired hook points.
 */
public class OQUtil {

	// ------------------------------------
	// region --------------- Strings -----------------
	// ------------------------------------

	public static boolean stringIsEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// Two nulls are equal.
	public static boolean OQEqual(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * The string resource named by key, formatted with args when any are given. A missing resource
	 * gives the key itself, and a format that does not fit the args gives the unformatted string.
	 */
	public static String localizedString(String key, Object... args) {
		int id = resourceIdFromName(key, "string");
		String s = (id == 0) ? key : OQApp.context().getString(id);
		if (args.length > 0) {
			try {
				s = String.format(s, args);
			} catch (Exception e) {
				// keep the unformatted string
			}
		}
		return s;
	}

	// For logs: null and empty strings are shown as a marker.
	public static String descriptiveString(String s) {
		if (s == null)
			return "[null]";
		if (s.length() == 0)
			return "[empty]";
		return s;
	}

	// Sentence case: the first letter of each sentence upper case, all other letters lower case.
	public static String prettifyString(String s) {
		return recase(s, false);
	}

	// Title case: the first letter of each word upper case, all other letters lower case.
	public static String prettifyTitleCase(String s) {
		return recase(s, true);
	}

	// A letter after the start or a boundary is upper case, every other letter lower case. A
	// sentence ends at . ! or ?; a word starts after whitespace or '-'.
	private static String recase(String s, boolean words) {
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.toCharArray()) {
			if (Character.isLetter(c)) {
				sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
				start = false;
			}
			else {
				sb.append(c);
				if (words)
					start = Character.isWhitespace(c) || c == '-';
				else if (c == '.' || c == '!' || c == '?')
					start = true;
			}
		}
		return sb.toString();
	}

	// UTF-8 percent encoding of every character outside A-Z a-z 0-9 . - * _ (a space becomes %20).
	public static String stringByURLEncoding(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return s;
		}
	}

	// A string counts as already encoded when decoding and encoding it again gives it back.
	public static String stringByURLEncodingIfNeeded(String s) {
		try {
			if (stringByURLEncoding(URLDecoder.decode(s, "UTF-8")).equals(s))
				return s;
		} catch (Exception e) {
			// not a valid encoding, so encode it
		}
		return stringByURLEncoding(s);
	}

	// Numeric entities and &amp; &lt; &gt; &quot; &apos; become characters; others stay as they are.
	public static String stringByConvertingEntities(String s) {
		Matcher m = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else if (e.equals("amp"))
				r = "&";
			else if (e.equals("lt"))
				r = "<";
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("quot"))
				r = "\"";
			else
				r = "'";
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// Removes all markup tags except those named (lower case) in preserveTags, which may be null.
	public static String stringByStrippingTagsWhilePreserving(String s, ArrayList<String> preserveTags) {
		Matcher m = Pattern.compile("</?([A-Za-z][A-Za-z0-9]*)?[^>]*>").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String tag = m.group(1);
			boolean keep = tag != null && preserveTags != null && preserveTags.contains(tag.toLowerCase(Locale.US));
			m.appendReplacement(sb, keep ? Matcher.quoteReplacement(m.group()) : "");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A file name for a URL or name: characters outside A-Z a-z 0-9 . _ - become '_'; a long
	 * result is shortened to the MD5 of the name plus its last 60 characters (keeping the ending).
	 */
	public static String safeFileName(String name) {
		String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (s.length() > 100)
			s = md5(name) + "_" + s.substring(s.length() - 60);
		return s;
	}

	// A valid resource name: lower case, characters outside a-z 0-9 _ become '_', a leading digit gets '_' before it.
	public static String AndroidifyId(String name) {
		String id = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
		if (id.length() > 0 && Character.isDigit(id.charAt(0)))
			id = "_" + id;
		return id;
	}

	// Lower case hex digests of the UTF-8 bytes; null is taken as "".
	public static String md5(String s) {
		return digest("MD5", s);
	}

	public static String SHA1(String s) {
		return digest("SHA-1", s);
	}

	private static String digest(String algorithm, String s) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest((s == null ? "" : s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			OQLog.logException(e);
			return "";
		}
	}

	private static final Random _random = new Random();

	// A random int from 0 to n - 1.
	public static int random(int n) {
		return _random.nextInt(n);
	}

	public static Date now() {
		return new Date();
	}

	// ------------------------------------
	// region --------------- Hidden strings -----------------
	// ------------------------------------

	// By the project's rule nothing is decoded: the argument is handed back unchanged.
	public static String rotateBy(String s, int n) {
		return s;
	}

	// By the project's rule nothing is decoded: the argument is handed back unchanged.
	public static String scramble(String s) {
		return s;
	}

	// ------------------------------------
	// region --------------- Key paths -----------------
	// ------------------------------------

	// Marks a key path that does not exist, as opposed to one whose value is null.
	private static final Object kMissing = new Object();

	/**
	 * Follows a dotted key path through Map keys, public fields and (by number) List elements and
	 * returns the object found there, not a copy; null when any step is missing or null.
	 */
	public static Object valueForKeyPath(Object object, String keyPath, String context) {
		Object o = resolveKeyPath(object, keyPath, context);
		return (o == kMissing) ? null : o;
	}

	public static Object valueForKeyPath(Object object, String keyPath) {
		return valueForKeyPath(object, keyPath, null);
	}

	// True when every step of the key path exists, even if the final value is null.
	public static boolean hasValueForKeyPath(Object object, String keyPath) {
		return resolveKeyPath(object, keyPath, null) != kMissing;
	}

	private static Object resolveKeyPath(Object object, String keyPath, String context) {
		if (keyPath == null)
			return kMissing;
		Object o = object;
		for (String key : keyPath.split("\\.")) {
			if (o == null)
				return kMissing;
			o = valueForKey(o, key, context);
			if (o == kMissing)
				return kMissing;
		}
		return o;
	}

	private static Object valueForKey(Object o, String key, String context) {
		if (o instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) o;
			return m.containsKey(key) ? m.get(key) : kMissing;
		}
		if (o instanceof List && key.matches("[0-9]+")) {
			int i = Integer.parseInt(key);
			List<?> l = (List<?>) o;
			return (i < l.size()) ? l.get(i) : kMissing;
		}
		try {
			return o.getClass().getField(key).get(o);
		} catch (NoSuchFieldException e) {
			return kMissing;
		} catch (Exception e) {
			OQLog.logWarning("%s: unable to read %s of %s", context, key, o.getClass().getSimpleName());
			return kMissing;
		}
	}

	/**
	 * Sets the value at a dotted key path. In a Map the value is put, or the key removed when the
	 * value is null (missing Map steps on the way are made as Hashtables); on another object the
	 * public field is set, converted by OQSerialize to the field's declared type.
	 */
	public static void setValueForKeyPath(Object object, String keyPath, Object value, String context) {
		String[] keys = keyPath.split("\\.");
		Object target = object;
		for (int i = 0; i < keys.length - 1 && target != null; i++) {
			Object next = valueForKey(target, keys[i], context);
			if ((next == kMissing || next == null) && target instanceof Map) {
				next = new Hashtable<String, Object>();
				((Map<String, Object>) target).put(keys[i], next);
			}
			target = (next == kMissing) ? null : next;
		}
		if (target == null) {
			OQLog.logWarning("%s: no object at key path %s", context, keyPath);
			return;
		}
		String key = keys[keys.length - 1];
		if (target instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) target;
			if (value == null)
				m.remove(key);
			else
				m.put(key, value);
			return;
		}
		try {
			Field f = target.getClass().getField(key);
			Object v = OQSerialize.convertToType(value, f.getGenericType());
			if (v == null && (value != null || f.getType().isPrimitive())) {
				OQLog.logWarning("%s: unable to set %s of %s from %s", context, keyPath, target.getClass().getSimpleName(), value);
				return;
			}
			f.set(target, v);
		} catch (NoSuchFieldException e) {
			OQLog.logWarning("%s: no property %s in %s", context, key, target.getClass().getSimpleName());
		} catch (Exception e) {
			OQLog.logException(e);
		}
	}

	public static void setValueForKeyPath(Object object, String keyPath, Object value) {
		setValueForKeyPath(object, keyPath, value, null);
	}

	// Index of the first equal string, or -1.
	public static int indexForStringInArrayList(ArrayList<String> list, String s) {
		return (list == null) ? -1 : list.indexOf(s);
	}

	// Index of this very object (identity, not equals), or -1.
	public static int indexForItemInArrayList(ArrayList<?> list, Object item) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) == item)
					return i;
			}
		}
		return -1;
	}

	// ------------------------------------
	// region --------------- Classes and resources -----------------
	// ------------------------------------

	private static final String[] kClassPackages = { "controllers", "model", "platform", "dataType", "views" };

	// "OQFeed" gives "model.OQFeed"; a name found in none of the app's packages is returned as it is.
	public static String qualifiedClassName(String name) {
		for (String pkg : kClassPackages) {
			try {
				return Class.forName(pkg + "." + name).getName();
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return name;
	}

	// 0 when there is no resource of that name and type.
	public static int resourceIdFromName(String name, String type) {
		Context ctx = OQApp.context();
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static int convertDpToPx(int dp) {
		return Math.round(dp * OQApp.context().getResources().getDisplayMetrics().density);
	}

	public static int dpToPx(int dp) {
		return convertDpToPx(dp);
	}

	public static Bitmap drawableToBitmap(Drawable d) {
		if (d instanceof BitmapDrawable)
			return ((BitmapDrawable) d).getBitmap();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		return bm;
	}

	/**
	 * The full path of a path in the app's files folder ("~" stands for that folder; a path
	 * starting with "/" is already full and is returned as it is). The folders holding it are
	 * created; the last part is not, as callers also pass file paths.
	 */
	public static String getFolderPathString(String path) {
		File f;
		if (path.startsWith("~"))
			f = new File(OQApp.context().getFilesDir(), path.substring(1));
		else if (path.startsWith("/"))
			f = new File(path);
		else
			f = new File(OQApp.context().getFilesDir(), path);
		File parent = f.getParentFile();
		if (parent != null)
			parent.mkdirs();
		return f.getPath();
	}

	// Creates the folder at the path in the app's files folder.
	public static void createFolderPath(String path) {
		new File(getFolderPathString(path)).mkdirs();
	}

	// ------------------------------------
	// region --------------- Device -----------------
	// ------------------------------------

	public enum Reachability {
		NotReachable,
		ReachableViaWiFi,
		ReachableViaWWAN
	}

	// From the active network: none or not connected, Wi-Fi (or Ethernet), or any other (mobile) network.
	public static Reachability reachability() {
		ConnectivityManager cm = (ConnectivityManager) OQApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
			return Reachability.NotReachable;
		int t = ni.getType();
		if (t == ConnectivityManager.TYPE_WIFI || t == ConnectivityManager.TYPE_ETHERNET)
			return Reachability.ReachableViaWiFi;
		return Reachability.ReachableViaWWAN;
	}

	// The pass actions hand the pass file to whatever viewer app is installed, and offer a store
	// search when none is, so they can always proceed.
	public static boolean isPassLibraryAvailable() {
		return true;
	}

	// ------------------------------------
	// region --------------- Value tests -----------------
	// ------------------------------------

	public enum ValueTestType {
		None,
		ItemContextRequired,
		FieldContextRequired,
		ValuesMustMatch,
		ValuesMustNotMatch,
		ValuesAscending,
		ValuesDescending,
		ValuesMatchOrAscending,
		ValuesMatchOrDescending,
		Value1ContainsValue2,
		Value1ExcludesValue2,
		ValueIsEmpty,
		ValueIsNotEmpty
	}

	/**
	 * The same rule as OQTabDefinition.isVisibleForItem, which it runs on a definition holding the
	 * test: both values are macro-resolved against the item and key and compared lower case; false
	 * when either does not resolve.
	 */
	public static boolean passesValueTest(ValueTestType type, String value1, String value2, Object item, String key) {
		OQTabDefinition test = new OQTabDefinition();
		test.visibleTest = type;
		test.visibleTestValue1 = value1;
		test.visibleTestValue2 = value2;
		return test.isVisibleForItem(item, key);
	}

	// ------------------------------------
	// region --------------- Hardwired hook points -----------------
	// The app's own adjustments go here; each default leaves the caller's behaviour as it is.
	// ------------------------------------

	// -- configuration, URLs, macros and actions

	public static void oqHardwireMasterConfigFixup(OQConfig masterConfig) {
	}

	// A non-null result replaces the resolved URL.
	public static String oqHardwireResolveUrl(Object resourceIdOrUrl, OQResourceDefinition.OQCachePolicy policy, double expiry, boolean ignoreCache) {
		return null;
	}

	// A non-null result replaces the browser URL.
	public static String oqHardwireAdjustBrowserUrl(String url) {
		return null;
	}

	public static String oqHardwireMacroFormatFixup(String cmd, String fmt) {
		return fmt;
	}

	// No script engine: a script gives no value.
	public static String oqHardwireInvokeOscr(String oscrId, Object item, Hashtable<String, String> inputs) {
		return null;
	}

	// True when the action was handled here.
	public static boolean oqHardwireInvokeCustomAction(OQAction action, Hashtable<String, Object> inputDict) {
		return false;
	}

	public static boolean oqHardwireActionAllowed(OQConfiguredAction ca) {
		return true;
	}

	// A non-empty result replaces the form's own markup for the prompt.
	public static String oqHardwirePromptHTML(OQPrompt prompt, Object value) {
		return "";
	}

	// Sorting and filtering are not configured here: the items keep their order.
	public static ArrayList<Object> oqHardwireSortAndFilter(ArrayList<Object> unsortedArray) {
		return new ArrayList<Object>(unsortedArray);
	}

	// -- views and colours

	public static void oqHardwireStandardContentView(ViewGroup contentLayout, View mainView) {
	}

	public static void oqHardwireStandardContentViewAdBanners(ViewGroup contentLayout) {
	}

	// True when the tapped image is an ad banner.
	public static boolean oqHardwireAdBannerTapped(View tapImageView) {
		return false;
	}

	public static void oqHardwireBarColor(View toolbar) {
	}

	public static void oqHardwireBarColor(ActionBar actionBar) {
	}

	public static void oqHardwireTabTextColor(TextView tv) {
	}

	public static void oqHardwireTabColor(FragmentTabHost tabHost, int tabNum) {
	}

	public static void oqHardwireListTabControllerOnCreateView(ListView list) {
	}

	// A row shows the tab's name.
	public static View oqHardwireListTabControllerGetView(OQTabDefinition td, int position, View convertView, ViewGroup parent) {
		return rowTextView(td.name, convertView, parent);
	}

	public static void oqHardwireItemListViewControllerOnCreateView(ListView list) {
	}

	// A row shows the item's "title", else its "name", else the item itself as text.
	public static View oqHardwireItemListViewControllerGetView(Object item, int position, View convertView, ViewGroup parent) {
		Object text = valueForKeyPath(item, "title");
		if (text == null)
			text = valueForKeyPath(item, "name");
		if (text == null)
			text = item;
		return rowTextView(String.valueOf(text), convertView, parent);
	}

	public static void oqHardwireItemViewControllerAdjustActions() {
	}

	// A row shows the definition's label and the item's value for it (its display template, else the value at its key path).
	public static View oqHardwireItemViewControllerGetView(Object item, OQDisplayDefinition dd, int position, View convertView, ViewGroup parent, int maxLabelWidth) {
		String value;
		if (!stringIsEmpty(dd.displayTemplate))
			value = OQApp.macroManager().resolveMacro(dd.displayTemplate, item, dd.dataSourceKeyPath);
		else
			value = OQApp.macroManager().replaceReturnsAndNewlines(OQApp.dataTypeHelper().getDisplayStringForObjectAtKeyPath(item, dd.dataSourceKeyPath, dd.dataTypeFormat));
		String text = stringIsEmpty(dd.label) ? value : dd.label + ": " + value;
		return rowTextView(text, convertView, parent);
	}

	// A tap path (region) for each visible tab: the tab's own path.
	public static void oqHardwireImageTabControllerSetupViewControllers(ArrayList<ArrayList<OQPoint>> tabPathArrays, OQTabDefinition td) {
		tabPathArrays.add(td.pathArray);
	}

	/**
	 * The image of the image tab controller on top: its imageUrl as a drawable resource, else a
	 * blank bitmap; it is always a BitmapDrawable.
	 */
	public static Drawable oqHardwireImageTabControllerSetupDisplay() {
		OQMainActivity ma = OQApp.mainActivity();
		OQViewController vc = (ma == null) ? null : ma.viewController();
		if (vc instanceof OQImageTabController) {
			Drawable d = OQApp.resourceManager().loadImage(((OQImageTabController) vc).imageUrl);
			if (d instanceof BitmapDrawable)
				return d;
		}
		return new BitmapDrawable(OQApp.context().getResources(), Bitmap.createBitmap(192, 242, Bitmap.Config.ARGB_8888));
	}

	// The row view: convertView when it is a TextView, else a new one.
	private static TextView rowTextView(String text, View convertView, ViewGroup parent) {
		TextView tv = (convertView instanceof TextView) ? (TextView) convertView : new TextView(parent.getContext());
		int p = convertDpToPx(10);
		tv.setPadding(p, p, p, p);
		tv.setText(text);
		return tv;
	}
}
