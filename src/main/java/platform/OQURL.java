package platform;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

public class OQURL implements OQSerialize.OQSerializeInfo, OQMacroManager.OQMacroResolve, OQMacroManager.OQCopyable {
    /**
     * Source from which getURL derives _url; callers may assign it directly because getURL notices
     * the mismatch and reparses.
     */
    public String urlString;
    public Hashtable<String, String> queryParameters;
    public Hashtable<String, String> headers;
    public Hashtable<String, String> postParameters;
    public String postString;
    public String method;
    public Object requestStylesheet; // String or OQURL
    public Object responseStylesheet; // String or OQURL
    /**
     * Set to 10 by both building constructors; the copy constructor shares the same Double object.
     */
    public Double timeout;
    /**
     * Cached parse of urlString; read it through getURL rather than directly, since it can be
     * stale or null.
     */
    URL _url;

    // -------------------------------------------------------------------------

    public static OQURL OQURLWithURL(URL url) {
        return new OQURL(url.toExternalForm());
    }

    public static OQURL OQUrlWithString(String string) {
        URL u = URLWithString(string);
        return (u == null) ? null : OQURLWithURL(u);
    }

    /**
     * Returns null instead of throwing when the text can't be parsed. A string registered with the
     * resource manager is first swapped for its resolved URL string, so a resource name can be
     * passed wherever a URL is expected.
     */
    public static URL URLWithString(String string) {
        URL u = null;
        String s;
        OQResourceManager rm = OQApp.resourceManager();
        if (rm.getResourceDefinition(string) != null) {
            s = rm.resolveUrlString(string);
        } else {
            s = string;
        }
        try {
            // File URLs are rebuilt from their local path so the ~ form is expanded before
            // parsing, and they skip the whitespace rewrite.
            if (s.startsWith("file://")) {
                s = "file://" + pathForFileUrlString(s);
                u = new URL(s);
            } else {
                s = s.replaceAll("\\s", "+");
                u = new URL(s);
            }
        } catch (MalformedURLException e) {
            // The logged value is the rewritten string, which can differ from the caller's input.
            OQLog.logCritical("Unable to create URL with provided string: %s", s);
        }
        return u;
    }

    /**
     * Returns an open stream that the caller must close, or null after logging a warning; every
     * open failure is swallowed so that the next source can be tried.
     */
    public static InputStream openFileUrlString(String urlString) {
        InputStream is = null;
        Context ctx = OQApp.context();
        if (urlString.startsWith("file://^")) {
            String path = urlString.replaceAll("file://\\^/?", "");
            try {
                String p = OQUtil.getFolderPathString(path);
                is = new FileInputStream(p);
            } catch (Exception e) {
                // ignore
            }
            // Only when the folder file can't be opened does the same relative path fall back to
            // the app's bundled assets.
            if (is == null) {
                try {
                    is = ctx.getAssets().open(path);
                } catch (IOException e) {
                    // ignore
                }
            }
        } else if (urlString.startsWith("file://#")) {
            String path = urlString.replaceAll("file://#/?", "");
            try {
                is = ctx.getAssets().open(path);
            } catch (IOException e) {
                // ignore
            }
        } else {
            // Any other file URL is read straight from the local file system.
            String path = pathForFileUrlString(urlString);
            try {
                is = new FileInputStream(path);
            } catch (Exception e) {
                // ignore
            }
        }
        if (is == null) {
            OQLog.logWarning("File not found: %s", urlString);
        }
        return is;
    }

    /**
     * Maps a file URL to a local path; unsupported forms give "" rather than null, so callers
     * always receive a string.
     */
    public static String pathForFileUrlString(String urlString) {
        String path;
        if (urlString.startsWith("file://^")) {
            // The ^ and # forms name app folders or assets that have no single absolute path, so
            // only openFileUrlString can read them.
            OQLog.logCritical("file://^ not supported as an absolute path on Android");
            path = "";
        } else if (urlString.startsWith("file://#")) {
            OQLog.logCritical("file://# not supported as an absolute path on Android");
            path = "";
        } else if (urlString.startsWith("file://~")) {
            path = urlString.replaceAll("file://~", "~");
            path = OQUtil.getFolderPathString(path);
        } else if (urlString.startsWith("file://localhost")) {
            try {
                URL u = new URL(urlString);
                path = u.getPath();
            } catch (MalformedURLException e) {
                OQLog.logCritical("Invalid localhost path: %s", urlString);
                path = "";
            }
        } else {
            path = urlString.replaceAll("file://", "");
        }
        return path;
    }

    /**
     * Leaves urlString, _url and the other fields null; only the three tables and the timeout are
     * set.
     */
    public OQURL() {
        queryParameters = new Hashtable<>();
        headers = new Hashtable<>();
        postParameters = new Hashtable<>();
        timeout = 10d;
    }

    /**
     * urlString is replaced by the normalized URL's external form (a file URL keeps its own form),
     * or by "" when the string could not be parsed.
     */
    public OQURL(String string) {
        urlString = string;
        queryParameters = new Hashtable<>();
        headers = new Hashtable<>();
        postParameters = new Hashtable<>();
        timeout = 10d;
        // The raw string is stored first so that urlString is never null while the URL is being
        // parsed.
        setURL(URLWithString(string));
        if (_url != null) {
            // A file URL keeps the caller's spelling, which can differ from _url's external form;
            // getURL then reparses on each call, which is harmless.
            urlString = string.startsWith("file://") ? string : _url.toExternalForm();
        } else {
            urlString = "";
        }
    }

    /**
     * Deep copy: strings and table values are copied, and an OQURL stylesheet is copied
     * recursively. _url is not copied, so the new object parses urlString the first time getURL is
     * called. The original's three tables must be non-null.
     */
    public OQURL(OQURL original) {
        if (original.urlString != null) {
            urlString = new String(original.urlString);
        }
        if (original.postString != null) {
            postString = new String(original.postString);
        }
        if (original.method != null) {
            method = new String(original.method);
        }
        timeout = original.timeout;
        queryParameters = new Hashtable<>();
        for (Map.Entry<String, String> entry : original.queryParameters.entrySet()) {
            queryParameters.put(entry.getKey(), new String(entry.getValue()));
        }
        headers = new Hashtable<>();
        for (Map.Entry<String, String> entry : original.headers.entrySet()) {
            headers.put(entry.getKey(), new String(entry.getValue()));
        }
        postParameters = new Hashtable<>();
        for (Map.Entry<String, String> entry : original.postParameters.entrySet()) {
            postParameters.put(entry.getKey(), new String(entry.getValue()));
        }
        if (original.requestStylesheet != null) {
            // An exact String class check decides the branch; every other stylesheet value is cast
            // to OQURL.
            if (original.requestStylesheet.getClass().equals(String.class)) {
                requestStylesheet = new String((String) original.requestStylesheet);
            } else {
                requestStylesheet = new OQURL((OQURL) original.requestStylesheet);
            }
        }
        if (original.responseStylesheet != null) {
            if (original.responseStylesheet.getClass().equals(String.class)) {
                responseStylesheet = new String((String) original.responseStylesheet);
            } else {
                responseStylesheet = new OQURL((OQURL) original.responseStylesheet);
            }
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public ArrayList<String> serializableProperties() {
        // The names match the public fields; _url is left out, so a restored object derives it
        // again from urlString.
        ArrayList<String> result = new ArrayList<>(Arrays.asList("urlString", "queryParameters", "headers", "postParameters", "postString", "method", "requestStylesheet", "responseStylesheet", "timeout"));
        return result;
    }


    // -------------------------------------------------------------------------

    // OQCopyable interface
    @Override
    public Object copy() {
        OQURL copy = new OQURL(this);
        return copy;
    }

    // -------------------------------------------------------------------------

    public String description() {
        return OQSerialize.oqDescription(this);
    }

    // -------------------------------------------------------------------------

    public void addQueryParameter(String param, String value) {
        queryParameters.put(param, value);
    }

    public void addHeader(String param, String value) {
        headers.put(param, value);
    }

    public void addPostParameter(String param, String value) {
        postParameters.put(param, value);
    }

    // -------------------------------------------------------------------------

    @Override
    public void resolveMacrosWithItemAndKey(Object item, String key, boolean includeLookups, ArrayList<String> excludeClasses) {
        OQMacroManager mm = OQApp.macroManager();
        // Only urlString, the three tables and postString are resolved; method, stylesheets and
        // timeout are left as they are.
        urlString = (String) mm.resolveMacrosInObject(urlString, item, key, includeLookups, excludeClasses);
        Hashtable<String, String> d = (Hashtable<String, String>) mm.resolveMacrosInObject(queryParameters, item, key, includeLookups, excludeClasses);
        // The resolved table is merged into the existing one, so keys it lacks keep their old
        // values and a null result leaves the table untouched.
        if (d != null) queryParameters.putAll(d);
        Hashtable<String, String> d1 = (Hashtable<String, String>) mm.resolveMacrosInObject(headers, item, key, includeLookups, excludeClasses);
        if (d1 != null) headers.putAll(d1);
        Hashtable<String, String> d2 = (Hashtable<String, String>) mm.resolveMacrosInObject(postParameters, item, key, includeLookups, excludeClasses);
        if (d2 != null) postParameters.putAll(d2);
        postString = (String) mm.resolveMacrosInObject(postString, item, key, includeLookups, excludeClasses);
    }

    // macro resolve

    @Override
    public void resolvePromptMacrosWithValues(Hashtable<String, Object> values) {
        OQLog.logNotYetImplemented();
    }

    @Override
    public void resolveLookupMacrosWithValues(Hashtable<String, Object> values) {
        OQLog.logNotYetImplemented();
    }

    @Override
    public boolean hasMacro() {
        OQLog.logNotYetImplemented();
        return false;
    }

    @Override
    public boolean hasPromptMacro() {
        OQLog.logNotYetImplemented();
        return false;
    }

    @Override
    public boolean hasLookupMacro() {
        OQLog.logNotYetImplemented();
        return false;
    }

    @Override
    public boolean hasItemMacro() {
        OQLog.logNotYetImplemented();
        return false;
    }

    @Override
    public boolean hasLocationMacro() {
        OQLog.logNotYetImplemented();
        return false;
    }

    @Override
    public boolean hasOscrMacro() {
        OQLog.logNotYetImplemented();
        return false;
    }

    @Override
    public ArrayList<OQMacroManager.OQMacro> getPromptMacros() {
        OQMacroManager mm = OQApp.macroManager();
        // Collects prompt macros from urlString, then from every value of the query, header and
        // post tables, then from postString; within a table the order follows Hashtable iteration.
        ArrayList<OQMacroManager.OQMacro> result = mm.getPromptMacrosFromString(urlString);
        for (String k : queryParameters.keySet()) {
            result.addAll(mm.getPromptMacrosFromString(queryParameters.get(k)));
        }
        for (String k : headers.keySet()) {
            result.addAll(mm.getPromptMacrosFromString(headers.get(k)));
        }
        for (String k : postParameters.keySet()) {
            result.addAll(mm.getPromptMacrosFromString(postParameters.get(k)));
        }
        result.addAll(mm.getPromptMacrosFromString(postString));
        return result;
    }

    @Override
    public ArrayList<OQMacroManager.OQMacro> getLookupMacros() {
        OQMacroManager mm = OQApp.macroManager();
        // Same walk as getPromptMacros, but it collects lookup macros.
        ArrayList<OQMacroManager.OQMacro> result = mm.getLookupMacrosFromString(urlString);
        for (String k : queryParameters.keySet()) {
            result.addAll(mm.getLookupMacrosFromString(queryParameters.get(k)));
        }
        for (String k : headers.keySet()) {
            result.addAll(mm.getLookupMacrosFromString(headers.get(k)));
        }
        for (String k : postParameters.keySet()) {
            result.addAll(mm.getLookupMacrosFromString(postParameters.get(k)));
        }
        result.addAll(mm.getLookupMacrosFromString(postString));
        return result;
    }

    // -------------------------------------------------------------------------

    public String fullUrlString() {
        String result = null;
        URL url = getURL();
        if (url != null) {
            result = url.toExternalForm();
            if (queryParameters.size() > 0) {
                String qry = url.getQuery();
                String firstSep;
                if (OQUtil.stringIsEmpty(qry)) {
                    firstSep = "?";
                } else {
                    firstSep = "&";
                }
                // Parameter order in the output follows Hashtable iteration, not insertion order;
                // only the values are encoded, not the keys.
                for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                    result = String.format("%s%s%s=%s", result, firstSep, entry.getKey(), OQUtil.stringByURLEncoding(entry.getValue()));
                    firstSep = "&";
                }
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------

    public void setURL(URL url) {
        // A null argument clears the cache; otherwise a fresh URL is parsed from the argument's
        // external form.
        if (url == null) {
            _url = null;
        } else {
            try {
                _url = new URL(url.toExternalForm());
            } catch (MalformedURLException e) {
                // On failure _url keeps whatever value it held before, and only a warning is
                // logged.
                OQLog.logWarning("Unable to set OQURL.url from string: %s", url.toExternalForm());
            }
        }
    }

    public URL getURL() {
        // urlString may have changed since _url was built
        if ((_url == null) || (!OQUtil.OQEqual(urlString, _url.toExternalForm()))) {
            setURL(URLWithString(urlString));
        }
        // An empty urlString gives null without this second log; a non-empty one that still won't
        // parse is reported as critical.
        if ((_url == null) && (!OQUtil.stringIsEmpty(urlString))) {
            OQLog.logCritical("Can't create URL object from invalid urlString: %s", urlString);
        }
        return _url;
    }
}
