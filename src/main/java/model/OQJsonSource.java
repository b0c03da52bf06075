/*
 * Decodes response bytes as text and parses them as JSON, choosing the array or object parser by
 * the first non-blank character. It then converts the result with OQJsonHelper for the
 * OQPlistSource base. Decoding or parse failures are logged and yield null.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.OQJsonHelper;
import platform.OQLog;

//Just OQPlistSource that converts the JSON string to a property list
public class OQJsonSource extends OQPlistSource {
	
	@Override
	public Object processData(byte[] data) {
		String s = null;
		Object result;
		try {
			s = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		if (s == null) {
			try {
				s = new String(data, "ASCII");
			} catch (Exception e) {
			}
		}
		if (s == null) {
			OQLog.logCritical("Unable to interpret response as JSON string");
			result = null;
		}
		else {
			s = s.trim();
			JSONObject jsonObject;
			JSONArray ja;
			result = null;
			try {
				// The text was trimmed first, so whitespace before "[" still selects the array
				// parser.
				if (s.startsWith("[")) {
					ja = new JSONArray(s);
					result = OQJsonHelper.fromJson(ja);
				}
				else {
					jsonObject = new JSONObject(s);
					result = OQJsonHelper.fromJson(jsonObject);
				}

			} catch (Exception e) {
				OQLog.logException(e);
			}
			if (result == null) {
				OQLog.logCritical("Invalid JSONValue");
			}
		}
    	return result;
	}
}
