/*
 * Loads a property-list data source through the resource manager and publishes the result as root.
 * A load starts from initializeDataSourceWithProperties, applyDataSourceContextProperties or
 * reload, which call loadDataAtURL. loadDataAtURL resolves macros into dataUrl and calls getData,
 * which asks the resource manager to load with this object as the callback. onResourceLoaded
 * builds workingRoot and passes it to done, on the main thread when processing is asynchronous;
 * done moves workingRoot into root, clears isLoading and notifies the data store's observers.
 * isLoading is the busy flag shared between callers and the loading path.
 */
package model;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQResourceDefinition;
import platform.OQResourceManager;
import platform.OQURL;
import platform.OQUtil;

/**
 * Serialized data source whose root object is in a property list format.
 */
public class OQPlistSource implements OQResourceManager.OQResourceNotification, OQDataStore.OQDataSource {

    public Object dataUrl = null;
    /**
     * Chooses the shape of the empty root made by emptyRootFromRootType when a load yields nothing
     * or the context changes.
     */
    public String rootType = "dict";
    /**
     * Published result that observers read; replaced only in done, or emptied in
     * applyDataSourceContextProperties.
     */
    public Object root = null;
    /**
     * Holds the result between the load callback and done, which may run later on the main thread;
     * done sets it back to null.
     */
    public Object workingRoot = null;
    public String sourceId;
    public Date lastUpdate = null;
    public String shareKey;
    public boolean isLoading = false;
    public boolean processAsynchronous = true;
    public String itemIdKeyPath = null;
    public String managedItemCategory = null;
    /**
     * Default connectivity passed to the availability checks; unlike the policy and expiry below,
     * no resource definition overrides it.
     */
    public OQResourceDefinition.OQConnectivityRequired connectivityRequired = OQResourceDefinition.OQConnectivityRequired.NetworkCacheOK;
    /**
     * Default cache policy; getData, dataAvailable and unavailableReason replace it with the
     * policy of a resource definition whose name matches a String dataUrl.
     */
    public OQResourceDefinition.OQCachePolicy policy = OQResourceDefinition.OQCachePolicy.ChangeOrExpiry;
    public double expiry = 0.0;
    /**
     * Set by reload so the next load skips the cache; cleared in onResourceLoaded so later loads
     * follow the cache policy again.
     */
    public boolean forceReload = false;

    public void setDataUrl(Object du)
    {
        dataUrl = du;
    }

    public Object getDataUrl()
    {
        return dataUrl;
    }

    /**
     * Get an empty root of the specified type.
     * @param type  Type of root - "dict", "array", "string", "data", "date", "int", "real", or "bool"
     * @return An empty root of the specified type; an empty dictionary for any other type.
     */
    public Object emptyRootFromRootType(String type)
    {
        // A null type becomes the empty string, so the equality chain falls through to the
        // dictionary default; for example "array" yields an empty ArrayList, while "dict" or an
        // unknown name such as "list" yields an empty Hashtable.
        String t = type == null ? "" : type;
        return t.equals("array") ? new ArrayList<>() :
                t.equals("data") ? new byte[0] :
                        t.equals("string") ? "" :
                                t.equals("date") ? OQUtil.now() :
                                        t.equals("int") ? Integer.valueOf(0) :
                                                t.equals("real") ? Float.valueOf(0.0f) :
                                                        t.equals("bool") ? Boolean.valueOf(false) : new Hashtable<>();
    }

    /**
     * Cache policy and expiry come from the fields unless the URL is a String that names a
     * registered resource definition, whose cachePolicy and expiry take precedence.
     */
    public void getData()
    {
        Object url = getDataUrl();
        if (url != null)
        {
            OQResourceManager rm = OQApp.resourceManager();
            OQResourceDefinition.OQCachePolicy p = policy;
            double e = expiry;
            if (url instanceof String)
            {
                OQResourceDefinition rd = rm.getResourceDefinition((String) url);
                if (rd != null)
                {
                    p = rd.cachePolicy;
                    e = rd.expiry;
                }
            }
            rm.loadResourceDataAsynchronous(this, url, p, e, forceReload);
        }
        else
        {
            OQLog.logWarning("Can't load data source");
            // With no URL the callback is invoked directly with null, so the load still finishes:
            // workingRoot becomes an empty root, isLoading is cleared and observers are notified.
            onResourceLoaded(null);
        }
    }

    public Object processData(byte[] data)
    {
        // TODO: implement
        Object result = null;
        if (data == null)
            result = null;
        else
            OQLog.logNotYetImplemented("PlistSource data processing");
        return result;
    }

    public void loadDataAtURL(Object url)
    {
        if (!processAsynchronous)
        {
            // Synchronous load
            OQLog.logNotYetImplemented("Synchronous datasource processing");
        }
        else
        {
            // Macros are resolved from the argument on every load; a null result is stored as an
            // empty string, so getData sees a non-null String and does not take its no-URL branch.
            Object uo = OQApp.macroManager().resolveMacrosInObject(url, null);
            if (uo == null)
                setDataUrl("");
            else
                setDataUrl(uo);
            getData();
        }
    }

	@Override
	@SuppressWarnings("unchecked")
	public void onResourceLoaded(Hashtable<String, Object> loadedResource)
	{
		byte[] data = null;
        if (loadedResource != null)
		{
			// The loaded bytes are read from the "data" key of the resource table; a null table
			// leaves data null.
			data = (byte[]) loadedResource.get("data");
		}
        // Cleared before processing, so a forced reload affects only the request that just
        // completed.
        forceReload = false;

		// Handle the reduced data - data source processing should have reduced
		// the data to a shared root object pointer.
		workingRoot = processData(data);		
		// Just in case
		if (workingRoot == null)
			workingRoot = emptyRootFromRootType(rootType);
		
		// Apply any needed data for managed items
		if (workingRoot instanceof ArrayList<?>) {
			// Managed-item handling is considered only for a non-empty list root that has an item
			// id key path.
			if (((ArrayList<Object>) workingRoot).size() > 0) {
				if (!OQUtil.stringIsEmpty(this.itemIdKeyPath)) 
				{
				    OQLog.logNotYetImplemented("Managed items (e.g. oqmi_viewDate setting)");
                }
			}
		}		

        // If load asynchronous, we come from a background thread, complete on the main thread
        if (processAsynchronous)
        {
            Handler mainHandler = new Handler(OQApp.context().getMainLooper());
            // The instance is captured in a final local so the anonymous Runnable can call done on
            // it.
            final OQPlistSource source = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    source.done();
                }
            });
        }
        else
            done();
    }

    /**
     * Order matters: root is published and isLoading cleared before observers are notified, so an
     * observer that reads root or starts a new load sees the finished state.
     */
    public void done()
    {
        OQLog.logInfo("OQPlistSource assigning retrieved object");
        root = workingRoot;
        workingRoot = null;
        lastUpdate = OQUtil.now();
        isLoading = false;
        OQApp.dataStore().notifyObserversOfDataSourceUpdate(sourceId, shareKey);
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public void setSourceId(String srckey) {
        sourceId = srckey;
    }

    @Override
    public String getShareKey() {
        return shareKey;
    }

    @Override
    public void setShareKey(String shrkey) {
        shareKey = shrkey;
    }

    @Override
    public OQResourceDefinition.OQConnectivityRequired getConnectivityRequired() {
        return connectivityRequired;
    }

    /**
     * The cache name is the String dataUrl itself or the full URL string of an OQURL; the policy
     * is overridden as in getData, while connectivityRequired always comes from the field.
     */
    @Override
    public boolean dataAvailable() {
        OQResourceManager rm = OQApp.resourceManager();
        OQResourceDefinition.OQCachePolicy p = policy;
        String cacheName;
        Object du = getDataUrl();
        if (du instanceof String)
        {
            cacheName = ((String) du);
            OQResourceDefinition rd = rm.getResourceDefinition(cacheName);
            if (rd != null)
                p = rd.cachePolicy;
        }
        else
            cacheName = ((OQURL) du).fullUrlString();
        return rm.dataIsAvailableForName(cacheName, p, connectivityRequired);
    }

    /**
     * Resolves the cache name and policy the same way as dataAvailable, so both report on the same
     * cache entry.
     */
    @Override
    public String unavailableReason() {
        OQResourceDefinition.OQCachePolicy p = policy;
        String cacheName;
        Object du = getDataUrl();
        if (du instanceof String)
        {
            cacheName = ((String) du);
            OQResourceDefinition rd = OQApp.resourceManager().getResourceDefinition(cacheName);
            if (rd != null)
                p = rd.cachePolicy;
        }
        else
            cacheName = ((OQURL) du).fullUrlString();
        return OQApp.resourceManager().unavailableReasonForDataNamed(cacheName, p, connectivityRequired);
    }

    @Override
    public void initializeDataSourceWithProperties(Hashtable<String, Object> properties) {
        // Wait for isLoading to be false before re-starting
        int count = 0;
        // Polls every 100 ms while an asynchronous load is in progress; after 101 polls (about 10
        // seconds), or if the sleep throws, isLoading is forced false so the loop ends.
        while (processAsynchronous && isLoading) {
            try {
                Thread.sleep(100);
            } catch (Exception exc) {
                OQLog.logException(exc);
                isLoading = false;
            }
            if (++count > 100) {
                OQLog.logWarning("Timed out waiting for loading to complete");
                isLoading = false;
            }
        }

        // Prepare to load, but don't reset root
        isLoading = true;

        // A null properties table logs that the current settings are kept; the source then reloads
        // from its current dataUrl without clearing root.
        if (properties == null)
            OQLog.logInfo("Initializing datasource with original properties.");
        else
            OQLog.logInfo("Initializing datasource with new properties:\n%s", properties);

        // Apply properties to this instance
        OQApp.macroManager().applyValues(properties, this);

        // dataUrl is read after applyValues, so the properties can replace the URL before the load
        // starts.
        Object u = getDataUrl();
        loadDataAtURL(u);
    }

    @Override
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public void setLastUpdate(Date update) {
        lastUpdate = update;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void setIsLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public boolean getProcessAsynchronous() {
        return processAsynchronous;
    }

    @Override
    public void setProcessAsynchronous(boolean async) {
        processAsynchronous = async;
    }

    /**
     * Sets isLoading before loading, so further reload calls are ignored until done or a wait
     * timeout clears it.
     */
    @Override
    public void reload() {
        // No effect if already loading
        if (!isLoading)
        {
            OQLog.logInfo("Reloading datasource");
            isLoading = true;
            Object u = getDataUrl();
            // Set force reload so that server data will always be requested
            forceReload = true;
            loadDataAtURL(u);
        }
    }

    @Override
    public String getRootKeyPath() {
        return "root";
    }

    @Override
    public String getItemIdKeyPath() {
        return itemIdKeyPath;
    }

    @Override
    public void applyDataSourceContextProperties(Hashtable<String, Object> properties) {
        // An empty or null properties table only logs a message; root, isLoading and dataUrl are
        // left as they are.
        if (properties == null || properties.size() == 0)
            OQLog.logInfo("Attempt to apply empty context properties to %s.", this.getClass().getSimpleName());
        else {

            // Wait for isLoading to be false before re-starting
            int count = 0;
            // Uses the same 100 ms polling and 101-poll limit as
            // initializeDataSourceWithProperties.
            while (processAsynchronous && isLoading) {
                try {
                    Thread.sleep(100);
                } catch (Exception exc) {
                    OQLog.logException(exc);
                    isLoading = false;
                }
                if (++count > 100) {
                    OQLog.logWarning("Timed out waiting for loading to complete");
                    isLoading = false;
                }
            }

            // Reset root and prepare to load
            isLoading = true;
            // Unlike initializeDataSourceWithProperties, this empties root before reloading, so
            // observers do not see data from the previous context.
            root = emptyRootFromRootType(rootType);

            OQLog.logInfo("Applying new properties to %s:\n%s", this.getClass().getSimpleName(), properties);

            // Apply properties to this instance
            OQApp.macroManager().applyValues(properties, this);

            Object u = getDataUrl();
            loadDataAtURL(u);
        }
    }

    @Override
    public boolean isApplyDataSourceContextPropertiesSupported() {
        return true;
    }

    /**
     * Returns null whatever managedItemCategory holds, matching isGetManagedItemCategorySupported
     * returning false.
     */
    @Override
    public String getManagedItemCategory() {
        return null;
    }

    @Override
    public boolean isGetManagedItemCategorySupported() {
        return false;
    }
}
