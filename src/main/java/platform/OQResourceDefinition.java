/*
 * Describes one loadable resource by its URL, type and load, cache and connectivity policies, and
 * answers whether a usable copy exists and whether it is stale. isCached finds the copy (a bundled
 * asset, a local file, or the resource manager's cache path for the cache policy) and records the
 * outcome in the cache fields. originalHasChangedSince and isExpired call isCached first, so each
 * call re-reads storage and refreshes those fields.
 */
package platform;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

public class OQResourceDefinition implements OQSerialize.OQSerializeInfo {

	public static final String		kOQCacheDir				= "oqcache";
	public static final String		kOQCachePermanent		= "oqcache_perm";
	public static final String		kOQImageFolder			= "%s/Images/%s";

	
	public static enum OQResourceType {
		Normal,
		Image
	}
	
	public static enum OQLoadPolicy {
		OnDemand,
		Background,
		Startup
	}
	
	public static enum OQCachePolicy {
		None,
		Normal,
		Change,
		Expiry,
		ChangeOrExpiry,
		Permanent
	}
	public static enum OQConnectivityRequired {
		None,
		NetworkCacheOK,
		Network,
		WiFiCacheOK,
		WiFi
	}
	
	public static final OQLoadPolicy		DEFAULT_LOAD_POLICY					= OQLoadPolicy.OnDemand;
	public static final OQCachePolicy		DEFAULT_CACHE_POLICY				= OQCachePolicy.Normal;
	public static final OQConnectivityRequired		DEFAULT_CONNECTIVITY_REQUIRED		= OQConnectivityRequired.NetworkCacheOK;
	public static final OQResourceType	DEFAULT_RESOURCE_TYPE				= OQResourceType.Normal;
	

	public String								uid;
	public OQURL								dataUrl;
	public OQResourceType						resourceType			= DEFAULT_RESOURCE_TYPE;
	public Hashtable<String, Object>			properties				= new Hashtable<String, Object>();
	public OQLoadPolicy							loadPolicy				= DEFAULT_LOAD_POLICY;
	public OQCachePolicy						cachePolicy				= DEFAULT_CACHE_POLICY;
	public OQConnectivityRequired				connectivityRequired	= DEFAULT_CONNECTIVITY_REQUIRED;
	public Date									lastModified;
	/**
	 * Lifetime in seconds: isExpired multiplies it by 1000 to compare with a millisecond age, so
	 * 60 expires a copy older than one minute.
	 */
	public Double								expiry					= 0d;


	// used internally to check for cache integrity, see "isCached" function
	public String								cacheName;
	public Boolean								cacheChecked;
	public Boolean								cached;
	/**
	 * Stays null for bundled assets even when they are found, and is cleared when the copy is
	 * missing.
	 */
	public String								cachePath;
	public Date									cacheDate;
	public Long									cacheSize;

	
		
	
	
	OQResourceDefinition() {
	}

	@Override
	public ArrayList<String> serializableProperties() {
		// The cache fields are not listed, so only the definition itself takes part.
		String[] strs = {"uid", "dataUrl", "resourceType", "properties", "loadPolicy", "cachePolicy", "connectivityRequired", "lastModified", "expiry"};
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(strs));
		return result;
	}
	
	public String description() {
		return OQSerialize.oqDescription(this);
	}

	
	
	public boolean isLocal() {
		return dataUrl.urlString.startsWith("file://");
	}
	
	@SuppressWarnings("resource")
	public boolean isCached() {
		String 					cp = null;
		long 					cs = 0;
		Date 					cd = null;
		OQMacroManager			mm;
		boolean					result;


		result = false;
		// The cache name is the URL after macro resolution, made safe as a file name.
		cacheName = dataUrl.urlString;
		mm = OQMacroManager.sharedInstance();
		if (mm.hasMacro(cacheName)) {
			cacheName = mm.resolveMacro(cacheName);
		}
		cacheName = OQUtil.safeFileName(cacheName);
		if (isLocal()) {
			if (dataUrl.urlString.startsWith("file://#")) {
				// asset
				String path = dataUrl.urlString.replace("file://#/", "");
				try {
					if (Arrays.asList(OQApp.resources().getAssets().list("")).contains(path)) {
						PackageManager	pm;
						PackageInfo		pi;
						long			installed;
						AssetFileDescriptor fd;
						
						pm = OQApp.context().getPackageManager();
						// Assets have no modification time, so the package's first install time is
						// used as the cache date.
						pi = pm.getPackageInfo("package.name", 0);
						installed = pi.firstInstallTime;
						cd = new Date(installed);
						fd = OQApp.context().getAssets().openFd(path);
						cs = fd.getLength();
						result = true;
						fd.close();
					}
				} catch (Exception e) {
					OQLog.logException(e);
				}
				cacheChecked = true;
				cacheDate = cd;
				cacheSize = cs;
				cachePath = cp;
				cached = result;
				return result;
			}
			// Plain local files are checked where they are; remote URLs are checked at the
			// location chosen by cachePolicy.
			cp = OQURL.pathForFileUrlString(dataUrl.urlString);
		} else {
			cp = OQApp.resourceManager().cachePathForPolicy(cachePolicy, cacheName);
		}
		cacheChecked = true;
		File f = new File(cp);
		// A missing file clears the date, size and path so values from an earlier check do not
		// linger.
		if (!f.exists()) {
			cacheDate = null;
			cacheSize = null;
			cachePath = null;
			cached = false;
			result = false;
		} else {
			cacheDate = new Date(f.lastModified());
			cacheSize = f.length();
			cachePath = cp;
			cached = true;
			result = true;
		}
		return result;
	}
	
	public void resetCacheCheck() {
		cacheChecked = false;
	}
	
	public boolean originalHasChangedSince(Date date) {
		boolean							result;

		result = true;
		if (isLocal()) {
			// A local file that cannot be found is logged and reported as changed.
			if (!isCached()) {
				OQLog.logCritical("Unable to locate local file: %s", dataUrl.urlString);
			} else {
				if (cacheDate.after(date)) {
					result = true;
				} else {
					result = false;
				}
			}
		} else {
			result = OQApp.resourceManager().urlHasChangedSince(dataUrl.urlString, date);
		}
		return result;
	}
	
	public boolean isExpired() {
		boolean							result;

		result = true;
		if (isCached()) {
			// Expiry example: expiry 60 and a copy written 90 s ago give diff 90000 > 60000, so it
			// is expired. None leaves the result true; Normal and Permanent reach default and
			// never expire while cached.
			switch (cachePolicy) {
				case None: {
					break;
				}
				case Expiry: {
					Date now;
					long diff;
	
					now = new Date();
					diff = now.getTime() - cacheDate.getTime();
					if (diff > expiry * 1000.0) {
						result = true;
					} else {
						result = false;
					}
					break;
				}
				case Change: {
					result = originalHasChangedSince(cacheDate);
					break;
				}
				case ChangeOrExpiry: {
					if (!originalHasChangedSince(cacheDate)) {
						Date now;
						long diff;
			
						now = new Date();
						diff = now.getTime() - cacheDate.getTime();
						if (diff > expiry * 1000.0) {
							result = true;
						} else {
							result = false;
						}
					} else {
						result = true;
					}
					break;
				}
				default: {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
}
