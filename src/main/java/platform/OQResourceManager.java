/*
 * Keeps the app's resource definitions and turns a resource id or URL into bytes, reading from a
 * local file, an app asset, a cache folder or an HTTP server. The definitions and two startup
 * flags live in the config manager's current data, so every accessor reads through
 * OQApp.configManager() and this class holds no copy of them. A load runs
 * loadResourceDataSynchronous, which calls resolveUrlString (and through it cacheFileIsExpired and
 * cachePathForPolicy) to pick a cached file, a local file or the original URL, resolves macros,
 * and then reads a file or makes an HTTP request. The result is a Hashtable that may hold the keys
 * "urlString", "data", "error", "status" and "statusMessage". The asynchronous methods run that
 * same load in an AsyncTask started on the main thread and pass the result to an
 * OQResourceNotification.
 */
package platform;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import platform.OQResourceDefinition.OQCachePolicy;
import platform.OQResourceDefinition.OQConnectivityRequired;
import platform.OQResourceDefinition.OQLoadPolicy;
import platform.OQUtil.Reachability;

public class OQResourceManager {
	/**
	 * Folder names for cached data; cachePathForPolicy uses the permanent folder for
	 * OQCachePolicy.Permanent and the plain folder for every other policy.
	 */
	public static final String kOQCacheDir 			= "oqcache";
	public static final String kOQCachePermanent 	= "oqcache_perm";
	public static final String kOQImageFolder		= "%s/Images/%s";
	
	private long 					cacheSize;
	private long 					cacheLimit;
	private long 					deferCacheSize;
	private boolean					checking;
	private Hashtable<String, String> _standardResources = new Hashtable<String, String>();
	
	/**
	 * The single instance is held by OQApp, which is why the constructor is package-private.
	 */
	public static OQResourceManager sharedInstance() {
		return OQApp.resourceManager();
	}
	
	/**
	 * Creates both cache folders up front so the paths built by cachePathForPolicy point into
	 * folders that exist; cacheLimit works out to 52,428,800 bytes.
	 */
	OQResourceManager() {
		OQUtil.createFolderPath(kOQCacheDir);
		OQUtil.createFolderPath(kOQCachePermanent);
		cacheSize = -1;						// nil
		cacheLimit = 1024 * 1024 * 50;		// 50 MB		
		deferCacheSize = 0;
		checking = false;
	}
	
	/**
	 * Clears both startup flags; removeAllObjects calls this after it empties the definitions.
	 */
	private void setDefaults() {
		setNeedsStartupResources(false);
        setStartupRequestFailed(false);
	}
	
	/**
	 * Definitions are stored under the "resources" key of the config manager's current data, so
	 * put and clear calls on the returned table change the stored definitions.
	 */
	private Hashtable<String, Object> activeResources() {
		return OQApp.configManager().getCurrentDataDict("resources");
    }
	
	private boolean needsStartupResources() {
        return OQApp.configManager().getCurrentDataBool("needsStartupRes");
    }
    
	/**
	 * The flag is kept under "needsStartupRes"; addResourceDefinition sets it and setDefaults
	 * clears it.
	 */
	private void setNeedsStartupResources(boolean needs) {
		OQApp.configManager().setCurrentDataBoolValue(needs, "needsStartupRes");
    }
    
	private boolean startupRequestFailed() {
        return OQApp.configManager().getCurrentDataBool("startupReqFailed");
    }
    
	private void setStartupRequestFailed(boolean failed) {
		OQApp.configManager().setCurrentDataBoolValue(failed, "startupReqFailed");
    }

	/**
	 * Builds "<base>/<cacheName>" and normalizes it; if the path is a macro, it is resolved and
	 * normalized again. For example, policy Normal with name "abc" starts as "oqcache/abc", and
	 * Permanent starts as "oqcache_perm/abc".
	 */
	public String cachePathForPolicy(OQCachePolicy policy, String cacheName) {
		String path;
		String base = policy == OQCachePolicy.Permanent ? kOQCachePermanent : kOQCacheDir;
	
        path = base + "/" + cacheName;
		
		path = OQUtil.getFolderPathString(path);
		
		OQMacroManager macros = OQMacroManager.sharedInstance();
		
        if (macros.hasMacro(path)) {
            path = macros.resolveMacro(path);
		}
        
        return OQUtil.getFolderPathString(path);
	}
	
	/**
	 * A definition with a null dataUrl or an empty urlString is logged and dropped. A second
	 * definition with the same uid replaces the first one. A Startup definition that is neither
	 * cached nor local raises the needs-startup-resources flag.
	 */
	public void addResourceDefinition(OQResourceDefinition resourceDefinition) {
		String uid = resourceDefinition.uid;
		
		if (resourceDefinition.dataUrl == null || OQUtil.stringIsEmpty(resourceDefinition.dataUrl.urlString)) {
			OQLog.logCritical("Attempt to add an incomplete resource definition: %s", uid);
		} else {
			OQLog.logNotYetImplemented("Platform- and orientation-specificity");			

			activeResources().put(resourceDefinition.uid, resourceDefinition);
						
			if (resourceDefinition.loadPolicy == OQLoadPolicy.Startup && !resourceDefinition.isCached() && !resourceDefinition.isLocal()) {
				setNeedsStartupResources(true);					
			}
		}
	}
	
	public boolean isResourceId(String resourceId) {
		Object found = activeResources().get(resourceId);
		return found != null;
	}
	
    public String specificResourceId(String resourceId)
    {
    	OQLog.logNotYetImplemented();
    	return resourceId;
    }

	/**
	 * Returns null when no definition is stored under uid.
	 */
	public OQResourceDefinition getResourceDefinition(String uid) {
		OQApp.configManager();
        OQResourceDefinition r = (OQResourceDefinition) activeResources().get(uid);

		OQLog.logNotYetImplemented("specificObjectForId");
		OQLog.logNotYetImplemented("standardResources");

		return r;
	}
	
	public void removeAllObjects() {
		OQLog.logNotYetImplemented("startupQueue cancelAllOperations");
        activeResources().clear();
		setDefaults();
	}
	
	public boolean urlHasChangedSince(String url, Date date) {
		OQLog.logNotYetImplemented();
		return true;
	}
	
	/**
	 * Resolves macros on a new OQURL built from the definition's URL, opens a connection and
	 * returns its input stream, which the caller must close. Returns null if building the URL,
	 * opening the connection or getting the stream throws.
	 */
	InputStream openRemoteURL(OQResourceDefinition rd)
	{
		HttpURLConnection conn = null;
		InputStream stream = null;

		// Allow for the URL to contain macros, if the caller needs it...
		OQURL oqu = new OQURL(rd.dataUrl);
		oqu.resolveMacrosWithItemAndKey(null, null, true, null);
		
		Object rss = oqu.requestStylesheet;
		if (rss != null || rss instanceof String && !OQUtil.stringIsEmpty((String)rss)) {
			OQLog.logNotYetImplemented("requestStylesheet transform");
		}

		try {
			URL u = new URL(oqu.fullUrlString());
			conn = (HttpURLConnection) u.openConnection();
		} catch (Exception e) {
			OQLog.logException(e);
			return stream;
		}
		
		// The URL timeout is in seconds, so 2.5 becomes 2500 ms; a fractional millisecond is cut
		// off by the int cast.
		conn.setConnectTimeout((int)(oqu.timeout * 1000));	// Timeout is in seconds, connection timeout is in milliseconds
		
		// Add headers
		Hashtable<String, String> dict = oqu.headers;
		if (dict.size() > 0) {
			OQLog.logNotYetImplemented("OQURL headers");
		}		
	
		if (	OQUtil.OQEqual(oqu.method, "POST") ||
				OQUtil.OQEqual(oqu.method, "PUT") ||
				oqu.postParameters.size() > 0 ||
				!OQUtil.stringIsEmpty(oqu.postString) ) {
			OQLog.logNotYetImplemented("OQURL method (POST/PUT, etc.)");
		}
		
		// Send request
		try {
			stream = conn.getInputStream();
		} catch (IOException e) {
			OQLog.logException(e);
		}
		
		return stream;
	}
	
	/**
	 * Accepts an OQURL, a resource id String or a URL String; any other type returns null. It also
	 * returns null when the id or URL is empty, when it resolves to "" (a resource marked cached
	 * with no path), or when a connectivity rule fails. Otherwise it returns the result table.
	 */
	public Hashtable<String, Object> loadResourceDataSynchronous(
			Object resourceIdOrUrl, 
			OQCachePolicy policy, 
			double expiry,
			boolean forceReload)
	{
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		final int BUFFERSIZE = 4096;
		byte[] data = null;
		String urlString;
		Class<?> cls;
		int initialPass = 0;
		OQResourceDefinition rd = null;
		OQURL oqu = null;
		OQUtil.Reachability reach = null;

		// Turning null into "" lets getClass() work, and the empty-string check below then rejects
		// the request.
		if (resourceIdOrUrl == null) {
			resourceIdOrUrl = "";
		}
		
		cls = resourceIdOrUrl.getClass();
		if (cls.equals(OQURL.class)) {
			oqu = (OQURL)resourceIdOrUrl;
			urlString = oqu.urlString;
		} else if (cls.equals(String.class)) {
			urlString = (String) resourceIdOrUrl;
		
			// See if this is a known Resource Id
			if (!OQUtil.stringIsEmpty(urlString)) {
				// For a known id, the connectivity rule is checked first, and then the
				// definition's URL, cache policy and expiry replace the arguments.
				rd = getResourceDefinition(urlString);			
				if (rd != null) {
					switch (rd.connectivityRequired) {
						case Network:
						case WiFi:
							if (initialPass == 0) {
								reach = OQUtil.reachability();
							}

							// Network only needs some connection, while WiFi rejects cellular too;
							// every other connectivity value leaves the switch without a check.
							if (rd.connectivityRequired == OQConnectivityRequired.Network && 
								reach == Reachability.NotReachable) {
								OQLog.logInfo("OQConnectivityRequired resource data (%s) not loaded, network not currently reachable.", resourceIdOrUrl);
								return null;
							}
			
							if (rd.connectivityRequired == OQConnectivityRequired.WiFi && 
								reach != Reachability.ReachableViaWiFi) {
								OQLog.logInfo("OQConnectivityWiFi resource data (%s) not loaded, network not currently reachable via WiFi.", resourceIdOrUrl);
								return null;					
							}
							break;
					}
					
					oqu = rd.dataUrl;
					policy = rd.cachePolicy;
					expiry = rd.expiry;
				} 			
			}

		} else {
			OQLog.logWarning("Request to load resource data with unknown object");
			return null;
		}

		// Begin normal processing
		if (OQUtil.stringIsEmpty(urlString)) {
			OQLog.logWarning("Request to load resource data with empty Id or URL");
			result = null;
		} else {
			OQLog.logInfo("Request to load resource data with policy %s and expiry %s.\n URL/ID = %s", policy, expiry, urlString);
			
			// Resolves to a cache file, a local file or the original URL. If that result is a
			// macro, the expansion may itself be an id or URL, so it is resolved a second time.
			urlString = resolveUrlString(urlString, policy, expiry, forceReload);
	
	       	OQMacroManager macros = OQApp.macroManager();
	        if (macros.hasMacro(urlString)) {
	        	urlString = macros.resolveMacro(urlString);
	        	urlString = resolveUrlString(urlString, policy, expiry, forceReload);
	        }
			
			if (OQUtil.stringIsEmpty(urlString)) {
				result = null;
			} else {
				// A plain URL with no definition is wrapped in an OQURL, and its urlString form is
				// used from here on.
				if (oqu == null && rd == null) {
					oqu = new OQURL(urlString);
					urlString = oqu.urlString;
				}
		
				// Process resolved URL/file
				if (urlString.startsWith("file://")) {
					// local file...
					try {
						InputStream stream;
						
						if (urlString.startsWith("file://#/Custom/xxxx/")) {
							String fn = urlString.replace("file://#/Custom/xxxx/", "");
							stream = OQApp.context().getAssets().open(fn);
						} else {
							stream = OQURL.openFileUrlString(urlString);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] byteChunk = new byte[BUFFERSIZE];
						int n;
						// read returns -1 at end of stream and never 0 for this non-empty buffer,
						// so the loop stops at end of data.
						while ( (n = stream.read(byteChunk)) > 0) {
							baos.write(byteChunk, 0, n);
						}						
				        data = baos.toByteArray();					
				        stream.close();
					} catch (Exception e) {
						// On a failure the exception is kept under "error" and data stays null, so
						// no "data" key is added.
						result.put("error", e);
					}

					result.put("urlString", urlString);
					if (data != null) {
						result.put("data", data);
					}
						
					if (data != null && urlString.indexOf(kOQCacheDir) >= 0) {
						OQLog.logNotYetImplemented("Cache touch");
						// TODO Touch the cached file.
					}
				} else if (urlString.indexOf("://") > 0){
					if (oqu == null) {
						oqu = new OQURL(urlString);
					}
					
					// An unmanaged URL needs some network connection. It gets a temporary OnDemand
					// definition that is not stored in the active resources. Policy None makes the
					// network mandatory, and any other policy marks the cache as acceptable.
					if (rd == null) {
						if (reach == null) {
							reach = OQUtil.reachability();
						}
						
						if (reach == Reachability.NotReachable) {
							OQLog.logInfo("No resource data loaded (requested resource is unmanaged and not cached, network not currently reachable).");
							return null;
						}

						rd = new OQResourceDefinition();
						rd.uid = urlString;
						rd.dataUrl = oqu;
						rd.loadPolicy = OQLoadPolicy.OnDemand;
						rd.cachePolicy = policy;
						rd.expiry = expiry;
						if (policy == OQCachePolicy.None) {
							rd.connectivityRequired = OQConnectivityRequired.Network;
						} else {
							rd.connectivityRequired = OQConnectivityRequired.NetworkCacheOK;
						}
					}
					
					// Still need to resolve, as oqu has no macros resolved, creating its full URL string early on.
					OQURL requestUrl = new OQURL(rd.dataUrl);
					// Macros are resolved on a new OQURL built from the definition's URL, and
					// fullUrlString() is read from it.
					requestUrl.resolveMacrosWithItemAndKey(null, null, true, null);

					Object rss = requestUrl.requestStylesheet;
					if (rss != null || rss instanceof String && !OQUtil.stringIsEmpty((String)rss)) {
						OQLog.logNotYetImplemented("requestStylesheet transform");
					}
					
					// Send to remote server - SYNCHRONOUS...
					Exception e = null;
					HttpURLConnection con = null;
					URL u = null;
					InputStream stream = null;
					int status = 0;
					String statusMessage = "";
					try {
						u = new URL(requestUrl.fullUrlString());
						con = (HttpURLConnection) u.openConnection();
						con.setConnectTimeout((int)(requestUrl.timeout * 1000));	// Timeout is in seconds, connection timeout is in milliseconds
						
						// Each header in the URL object is sent as a request property.
						Hashtable<String, String> headers = requestUrl.headers;
						if (headers.size() > 0) {
							Enumeration<String>  e2;  // Create an enumeration object
						    String key;               // Hold the key
					
						    e2 = headers.keys();      // Initialize the enumeration
					
						    while (e2.hasMoreElements()) {
						        key = e2.nextElement();
								String value = headers.get(key);			
								con.setRequestProperty(key, value);
						    }
						}		
					
						Hashtable<String, String> postParams = requestUrl.postParameters;
						if (postParams.size() > 0) {
							Enumeration<String>  e3;  // Create an enumeration object
						    String key;               // Hold the key
					
						    e3 = postParams.keys();      // Initialize the enumeration
					
						    while (e3.hasMoreElements()) {
						        key = e3.nextElement();
								String value = postParams.get(key);			
								con.setRequestProperty(key, value);
						    }
						}		

						// getResponseCode sends the request. Only 200 is read; any other status
						// becomes an error such as "HttpURLConnection error: 404 - Not Found".
						status = con.getResponseCode();
						statusMessage = con.getResponseMessage();
						
						if (status == HttpURLConnection.HTTP_OK) {
							stream = con.getInputStream();

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] byteChunk = new byte[BUFFERSIZE];
							int n;
							while ( (n = stream.read(byteChunk)) > 0) {
								baos.write(byteChunk, 0, n);
							}						
					        data = baos.toByteArray();					
					        stream.close();
						} else {
							e = new Exception(String.format("HttpURLConnection error: %s - %s", status, statusMessage));
							result.put("error", e);
						}
					} catch (Exception ex) {
						e = ex;
						result.put("error", e);
					} finally {
						// status stays 0 when an exception came before a response, so disconnect
						// runs only after a response code was received.
						if (status > 0) {
							OQLog.logInfo("Closing connection");
							con.disconnect();
						} else {
							OQLog.logInfo("Connection is not open.");
						}
					}
					
					result.put("urlString", urlString);
					
					// Data is returned only when there was no error, the status was 200 and at
					// least one byte arrived; an empty body gives no "data" key.
					if (e != null || status != HttpURLConnection.HTTP_OK || data == null || data.length <= 0) {
						data = null;
					} else {
						if (requestUrl.responseStylesheet != null) {
							OQLog.logNotYetImplemented("responseStylesheet transform");
						}

						result.put("data", data);
					}
					
					if (status != HttpURLConnection.HTTP_OK) {
						OQLog.logWarning("Received http status code: %s - %s", status, statusMessage);
					}
					
					// Remote results always carry status and statusMessage, which are 0 and "" if
					// the request failed before any response.
					result.put("status", status);
					result.put("statusMessage", statusMessage);
				} else if (resourceIdOrUrl.getClass().equals(String.class)){
					OQLog.logNotYetImplemented("Direct resource load");
				}
		
				// Logs a summary: an error first, then a missing-data case, then the byte count.
				Exception e = (Exception)result.get("error");
				if (e != null) {
					String us = (String)result.get("urlString");
					OQLog.logWarning("Resource data not loaded: %s\nURL: %s\nError: %s\nMessage: %s", 
						resourceIdOrUrl, us, e.toString(), e.getMessage());
				
				} else if (data == null) {
					OQLog.logInfo("No resource data loaded.");
				} else {
					OQLog.logInfo("Resource data loaded (%s bytes): %s", data.length, resourceIdOrUrl);	
				}
			}
		}

		// We did it (in theory)
		return result;
	}

	// Always synchronous; uses the normal cache policy and no expiry.
	public Hashtable<String, Object> loadResourceDataSynchronous(Object resourceIdOrUrl, boolean forceReload)
	{
		// Uses cache policy Normal with expiry 0.
		return loadResourceDataSynchronous(resourceIdOrUrl, OQCachePolicy.Normal, 0, forceReload);
	}
	
	/**
	 * Receives the result of an asynchronous load on the main thread, through onPostExecute; the
	 * result may be null for the same reasons as the synchronous load.
	 */
	public interface OQResourceNotification {
		public void onResourceLoaded(Hashtable<String, Object> result);
	};

	/**
	 * The parameters must arrive in this order: delegate, id or URL, OQCachePolicy, Double expiry
	 * and Boolean forceReload, because doInBackground casts them by position. The delegate is
	 * saved to a field in the background step so that onPostExecute can call it.
	 */
	private class LoadTask extends AsyncTask<Object, Void, Hashtable<String, Object>>
	{
		OQResourceNotification delegate;
		
		protected Hashtable<String, Object> doInBackground(Object... params) {			
			delegate =  (OQResourceNotification)params[0];
			Object resourceIdOrUrl =  params[1];
			OQCachePolicy cachePolicy = (OQCachePolicy)params[2];
			double expiry = (Double)params[3];
			boolean forceReload = (Boolean)params[4];
			
			Hashtable<String, Object> result = loadResourceDataSynchronous(resourceIdOrUrl, cachePolicy, expiry, forceReload);
	        return result;
		}
		
		protected void onPreExecute(){
		    super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Hashtable<String, Object> result) {
		    super.onPostExecute(result);
		    delegate.onResourceLoaded(result);
		}
	}

	public void startLoadTask(final OQResourceNotification del, Object resourceIdOrUrl, OQCachePolicy policy, double expiry, boolean forceReload) {
		// AsyncTask must be started on the main thread, so a call from any other thread posts the
		// start to the main looper instead.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			new LoadTask().execute(del, resourceIdOrUrl, policy, expiry, forceReload);
		} else {
			Handler mainHandler = new Handler(OQApp.context().getMainLooper());
			// Final copies let the anonymous Runnable capture the arguments.
			final OQResourceNotification delegateCopy = del;
			final Object idOrUrlCopy = resourceIdOrUrl;
			final OQCachePolicy policyCopy = policy; 
			final double expiryCopy = expiry;
			final boolean forceCopy = forceReload;
			
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					new LoadTask().execute(delegateCopy, idOrUrlCopy, policyCopy, expiryCopy, forceCopy);
				}
			});
		}
	}
	
    // Asynchronous; review expiration, connectivity issues, etc. 
    // *** Uses the OQResourceNotification
	public void loadResourceDataAsynchronous(
			final OQResourceNotification del,
			Object resourceIdOrUrl, 
			boolean forceReload)
	{
		// A null delegate starts no load, since nothing would receive the result.
		if (del != null) {
			startLoadTask(del, resourceIdOrUrl, OQCachePolicy.Normal, 0, forceReload);
		}	
	}

    // Asynchronous; review expiration, connectivity issues, etc. 
    // *** Uses the OQResourceNotification
	public void loadResourceDataAsynchronous(
			final OQResourceNotification del,
			Object resourceIdOrUrl, 
			OQCachePolicy policy, 
			double expiry,
			boolean forceReload)
	{
		if (del != null) {
			startLoadTask(del, resourceIdOrUrl, policy, expiry, forceReload);
		}	
	}
	
    public boolean dataIsCachedForName(
    		String name, 
    		OQCachePolicy policy)
    {
    	OQLog.logNotYetImplemented();
    	return false;
    }

    /**
     * A stored definition's cache policy and connectivity rule override the arguments. Any rule
     * not listed below counts as available. The CacheOK rules fail only when the connection is
     * missing and no cached copy is reported.
     */
    public boolean dataIsAvailableForName(
    		String name, 
    		OQCachePolicy policy, 
    		OQConnectivityRequired requirement)
    {
        OQCachePolicy cachePol = policy;
        OQConnectivityRequired connReq = requirement;
        OQResourceDefinition rd = getResourceDefinition(name);

        if (rd != null) {
            cachePol = rd.cachePolicy;
            connReq = rd.connectivityRequired;
        }
        
        OQUtil.Reachability r = OQUtil.reachability();
        
        // Now check cache/connectivity
        switch (connReq) {
            default:
                return true;
                
            case Network:
                if (r == Reachability.NotReachable) return false;
                break;
                
            case WiFi:
                if (r != Reachability.ReachableViaWiFi) return false;
                break;                
                
            case WiFiCacheOK:
			    if (r != Reachability.ReachableViaWiFi && 
                    !dataIsCachedForName(name, cachePol)) return false;
                break;
                
            case NetworkCacheOK:
			    if (r == Reachability.NotReachable && 
                    !dataIsCachedForName(name, cachePol)) return false;
		}

        return true;
    }

    /**
     * Checks only the rule passed in and never looks up a definition. It returns a localized
     * message for the first failing rule, or the generic text when no rule fails.
     */
    public String unavailableReasonForDataNamed(
    		String name, 
    		OQCachePolicy policy, 
    		OQConnectivityRequired requirement)
    {
        OQUtil.Reachability r = OQUtil.reachability();
        
        // Now check cache/connectivity
        switch (requirement) {
            case Network:
                if (r == Reachability.NotReachable) return OQUtil.localizedString("strNetworkRequired");
                break;
                
            case WiFi:
                if (r != Reachability.ReachableViaWiFi) return OQUtil.localizedString("strWiFiRequired");
                break;                
                
            case WiFiCacheOK:
			    if (r != Reachability.ReachableViaWiFi && 
                    !dataIsCachedForName(name, policy)) return OQUtil.localizedString("strWiFiRequired");
                break;
                
            case NetworkCacheOK:
			    if (r == Reachability.NotReachable && 
                    !dataIsCachedForName(name, policy)) return OQUtil.localizedString("strNetworkRequired");
		}

        return "Data cannot be accessed";        
    }

	/**
	 * A missing cache file counts as expired. Expiry is in seconds and age is in milliseconds;
	 * with expiry 3600, a file 4,000,000 ms old is expired because that is more than 3,600,000.
	 * Policies without a case here never expire while the file exists.
	 */
	boolean cacheFileIsExpired(String name, OQCachePolicy policy, double expiry, boolean isUrl) {
		boolean expired = true;
		String cacheName = OQUtil.safeFileName(name);
		String path = cachePathForPolicy(policy, cacheName);
		File test = new File(path);
		
		if (test.exists()) {
			Date cacheDate = new Date(test.lastModified());
			Date now;
			
			switch (policy) {
				case None:
					expired = true;
					break;

				case Expiry:
					now = new Date();
					long diff = now.getTime() - cacheDate.getTime();
					expired = diff > expiry * 1000;
					break;

				case Change:
					expired = isUrl ? urlHasChangedSince(name, cacheDate) : true;
					break;

				case ChangeOrExpiry:
					if (isUrl) {
						expired = urlHasChangedSince(name, cacheDate);
						if (!expired) {
							now = new Date();
							diff = now.getTime() - cacheDate.getTime();
							expired = diff > expiry * 1000;
						}
					} else {
						now = new Date();
						diff = now.getTime() - cacheDate.getTime();
						expired = diff > expiry * 1000;
					}
					break;

				default:
					expired = false;
					break;
			}
		}
		
		return expired;
	}
		
	// Always synchronous; review expiration, connectivity issues, etc.
	String resolveUrlString(
			Object resourceIdOrUrl,
			OQCachePolicy policy,
			double expiry,
			boolean ignoreCache)
	{
		// Order of checks: a hardwired override comes first, then an unknown type returns null,
		// and then the path splits on whether a definition exists for the string.
		String result;
		
		String hardwired = OQUtil.oqHardwireResolveUrl(resourceIdOrUrl, policy, expiry, ignoreCache);
		if (hardwired != null) {
			return hardwired;
		}
		
		OQUtil.Reachability reach = OQUtil.reachability();
        boolean reachable = reach != Reachability.NotReachable;

        Class<?> cls = resourceIdOrUrl.getClass();
		String urlString;
		if (cls.equals(OQURL.class)) {
			OQURL oqu = (OQURL)resourceIdOrUrl;
			urlString = oqu.urlString;
		} else if (cls.equals(String.class)) {
			urlString = (String) resourceIdOrUrl;
		} else {
			OQLog.logCritical("Attempt to resolve URL from unknown object type");
			return null;
		}
		
		
        OQLog.logInfo("Resolving resource: %s", urlString);
        
        OQResourceDefinition rd = getResourceDefinition(urlString);
        
        if (rd == null) {
            if (urlString.startsWith("file://")) {
                // See if the file exists...
            	String path = OQURL.pathForFileUrlString(urlString);
            	File file = new File(path);
                if (file.exists()) {
                	// Rebuilds the URL from the normalized path that was found on disk.
                	urlString = "file://" + path;
                    OQLog.logInfo("Resolved locally: %s", urlString);
                    return urlString;
                }
            } else {      
                // ignoreCache is obeyed only while the network is reachable; offline, a cached
                // copy that has not expired is always tried.
                if (!reachable || !ignoreCache) {                	
    				boolean expired = cacheFileIsExpired(urlString, policy, expiry, true);
    				String path = cachePathForPolicy(policy, OQUtil.safeFileName(urlString));
    				if (!OQUtil.stringIsEmpty(path)) {
        				File test = new File(path);
        				if (!expired && test.exists()) {
        					urlString = "file://" + path;
        					OQLog.logInfo("Resolved from cache: %s", urlString);
        					result = urlString;
        					return result;
        				}
    				}            		
                }
            }
            
            OQLog.logInfo("Requested resource is neither managed Resource Id nor local URL string. Returning unmodified: %s", urlString);
            result = urlString;
        } else {
			// An expired resource returns its remote URL only when the network can be reached;
			// offline, it falls through to the cached copy.
			if (rd.isExpired() && reachable) {	// If expired, only return if the network is OK
				result = rd.dataUrl.urlString;
				OQLog.logInfo("Resource is expired, returning original URL: %s", result);
			} else if (rd.isCached() && (!reachable || !ignoreCache)) {		// Either not reachable or ignore is false
                // A definition's own cachePath is used before the path computed from its cache
                // policy and name.
                if (!OQUtil.stringIsEmpty(rd.cachePath)) {
                    result = "file://" + rd.cachePath;
                    OQLog.logInfo("Resource is cached/bundled: %s", result);
                } else {
                	String path = cachePathForPolicy(rd.cachePolicy, rd.cacheName);
                    if (!OQUtil.stringIsEmpty(path)) {
                        result = "file://" + path;
                        OQLog.logInfo("Resource is cached/bundled: %s", result);
                    } else {
                        OQLog.logInfo("Resource marked as cached but not found.");
                        result = "";
                    }
                }
            } else {
            	result = rd.dataUrl.urlString;
                OQLog.logInfo("Resource definition found but resource not yet cached. Returning original URL: %s", result);
            }
        }
        
        return result;
	}
	
    public boolean isStandardResource(String resourceIdOrUrlString)
    {
        return _standardResources.get(resourceIdOrUrlString) != null;
    }
    
    public String resolveStandardResourceUrlString(String standardId)
    {
    	String path = _standardResources.get(standardId);
    	if (!OQUtil.stringIsEmpty(path)) {
    		path = "file://#/" + path;
    	} 
        return path;
    }

    // Uses the normal cache policy, no expiry, and allows the cache.
    public String resolveUrlString(
			Object resourceIdOrUrl)
    {
    	// Uses cache policy Normal with expiry 0 and allows the cache.
    	return resolveUrlString(resourceIdOrUrl, OQCachePolicy.Normal, 0, false);
    }

	public Drawable imageNamed(String name)
	{
		Drawable drawable = null;
		
		if (!OQUtil.stringIsEmpty(name)) {
			Resources res = OQApp.context().getResources();
			// getIdentifier returns 0 when no drawable has that name in the app package, and the
			// method then returns null.
			int imageResource = res.getIdentifier("drawable/" + name, null, OQApp.context().getPackageName());
		
			if (imageResource != 0) {
				drawable = res.getDrawable(imageResource);
			}
		}
		
		return drawable;
	}
	
	public Drawable loadImage(String resourceIdOrUrlString)
	{
        Drawable img = null;
        int initialPass = 0;
        
        if (OQUtil.stringIsEmpty(resourceIdOrUrlString)) {
            return null;
        } else {      
            // Only names without a "/" are tried, after conversion by OQUtil.AndroidifyId; any
            // other string ends with the warning and a null result.
            if (initialPass == 0 && !resourceIdOrUrlString.contains("/")) {
                // Perhaps it's token that got accidentally munged...
                String resId = OQUtil.AndroidifyId(resourceIdOrUrlString);
                img = imageNamed(resId);
            }
            
            if (img == null) {  
                OQLog.logWarning("Unable to load resource: %s", resourceIdOrUrlString);
            }
        }
        
        return img;
	}    
}
