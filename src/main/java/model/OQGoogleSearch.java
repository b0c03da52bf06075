/*
 * Builds a search URL for the Google search API from a format template, the URL-encoded search
 * expression and extra query arguments. It fetches that URL through the inherited JSON source
 * loading and reshapes the response. getData checks the built URL and clamps pages before
 * delegating to the superclass. processData parses the JSON, copies each result's first phone
 * number to a top-level entry and returns the results as a list.
 */
package model;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

import platform.OQJsonHelper;
import platform.OQLog;
import platform.OQUtil;

//specialized OQJsonSource for the Google search API

public class OQGoogleSearch extends OQJsonSource {
    public String searchType; //local or web
    public String baseUrl;
    public String searchExpression;
    public String standardArguments;
    public Hashtable<String, String> typeSpecificArguments;
    public int pages;
    
	@Override
	public void setDataUrl(Object url) {
		//NO-OP, the URL is built by getDataUrl
	}

	@Override
	public Object getDataUrl() {
		// Example: searchType "local" and expression "pizza" give
		// .../search/local?q=pizza&v=1.0&rsz=large&sll=$LOCATION(coordinate).
		String url = String.format(baseUrl, searchType);
		String se = this.searchExpression;
		if (se == null) {
			se = "";
		}
		url += String.format(standardArguments, OQUtil.stringByURLEncoding(se));
		// Extra arguments are appended without URL encoding, in Hashtable iteration order.
		for (String k : typeSpecificArguments.keySet()) {
			url += String.format("&%s=%s", k, typeSpecificArguments.get(k));
		}
		return url;
	}

	@Override
	public void getData() {
		Object url = getDataUrl();
		if ((url != null) && (url instanceof String)) {
			// After clamping to 1..4 and then to 1, the loop below runs once with the URL as
			// built. A later page would add start=8 per page.
			if (this.pages < 1) {
				this.pages = 1;
			}
			if (this.pages > 4) {
				this.pages = 4;
			}
			if (this.pages > 1) {
				OQLog.logNotYetImplemented("Support for 'pages' greater than 1");
				this.pages = 1;
			}
			for (int i = 0; i < this.pages; i++) {
				String u;
				if (i > 0) {
					u = String.format("%s&start=%d", url, i*8);
				}
				else {
					u = (String)url;
				}
				this.setDataUrl(u);
				OQLog.logInfo("OQGoogleSearch page %s url: %s", i, u);
				super.getData();
			}
		}
		else {
			OQLog.logCritical("OQGoogleSearch can only be used with a string URL");
			// A non-String URL ends the load with a null payload instead of fetching.
			this.onResourceLoaded(null);
		}
	}

	/* (non-Javadoc)
	 * @see model.OQJsonSource#processData(byte[])
	 * parses the search response and copies the first phone number of each result to "phoneNumber"
	 */
	@Override
	public Object processData(byte[] data) {
		String s = null;
		ArrayList<Object> result;
		try {
			// If the UTF-8 decode throws, s stays null and ASCII is tried next.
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
			Object j = null;
			try {
				JSONObject jsonObject = new JSONObject(s);
				j = OQJsonHelper.fromJson(jsonObject);

			} catch (Exception e) {
				OQLog.logException(e);
			}
			if (j == null) {
				OQLog.logCritical("Invalid JSONValue");
			}
			
			//Transform phone numbers
        	@SuppressWarnings("unchecked")
			ArrayList<Hashtable<String, Object>> a = (ArrayList<Hashtable<String, Object>>) OQUtil.valueForKeyPath(j, "responseData.results");
			if ((a != null)) {
				for (Hashtable<String, Object> item : a) {
					@SuppressWarnings("unchecked")
					ArrayList<Object> phoneNumbers = (ArrayList<Object>) item.get("phoneNumbers");
					if ((phoneNumbers != null) && (phoneNumbers.size() > 0)) {
						@SuppressWarnings("unchecked")
						Hashtable<String, Object> phoneRecord = (Hashtable<String, Object>) phoneNumbers.get(0);
						// Example: phoneNumbers [{number: "555-0100"}, ...] sets phoneNumber to
						// "555-0100", and the phoneNumbers list stays in the item.
						item.put("phoneNumber", phoneRecord.get("number"));
					}
				}
			}
			
        	// The results are copied into a new list, one item each.
			ArrayList<Object> aa = new ArrayList<Object>();
			if ((aa != null) && (a != null)) {
				for (int i = 0, len = a.size(); i < len; i++) {
					Object item = a.get(i);
					aa.add(item);
				}
			}
			
			// When responseData.results yields nothing, an empty list is returned rather than
			// null.
			result = aa;
			
		}
    	return result;
	}

	@Override
	public String getRootKeyPath() {
		return "root";
	}
	
	public OQGoogleSearch() {
		super();
        this.searchType = "local"; //or web, etc.
        this.baseUrl = "http://ajax.googleapis.com/ajax/services/search/%s?";
        this.searchExpression = null;
        this.standardArguments = "q=%s&v=1.0&rsz=large";
        this.typeSpecificArguments = new Hashtable<String,String>();
        this.typeSpecificArguments.put("sll", "$LOCATION(coordinate)");
		this.pages = 1;
		// Calls the superclass setter directly, since this class's own setDataUrl ignores its
		// argument.
		super.setDataUrl("*"); //dummy URL
		this.rootType = "dict";
	}
	
}
