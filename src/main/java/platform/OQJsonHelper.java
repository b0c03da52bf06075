package platform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Converts parsed JSON to Hashtables and ArrayLists, recursively. JSON nulls are left out, in
 * arrays too.
 */
public class OQJsonHelper {

	// Raw, so that a caller may cast the result to the value type it expects.
	@SuppressWarnings("rawtypes")
	public static Hashtable fromJson(JSONObject json) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			Object o = fromJsonValue(json.opt(k));
			if (o != null) {
				result.put(k, o);
			}
		}
		return result;
	}

	public static ArrayList<Object> fromJson(JSONArray json) {
		ArrayList<Object> result = new ArrayList<Object>();
		for (int i = 0; i < json.length(); i++) {
			Object o = fromJsonValue(json.opt(i));
			if (o != null) {
				result.add(o);
			}
		}
		return result;
	}

	// Whole numbers become Integer or Long, other numbers Double.
	private static Object fromJsonValue(Object o) {
		if (o == null || o == JSONObject.NULL) {
			return null;
		}
		if (o instanceof JSONObject) {
			return fromJson((JSONObject) o);
		}
		if (o instanceof JSONArray) {
			return fromJson((JSONArray) o);
		}
		if (o instanceof Integer || o instanceof Long || o instanceof Double || o instanceof Boolean || o instanceof String) {
			return o;
		}
		if (o instanceof Number) {
			Number n = (Number) o;
			if (n.doubleValue() == Math.rint(n.doubleValue()) && !Double.isInfinite(n.doubleValue())) {
				long l = n.longValue();
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
					return (int) l;
				}
				return l;
			}
			return n.doubleValue();
		}
		return o.toString();
	}
}
