/*
 * Keeps data source definitions, lazily created source instances and observer registrations, all
 * held in tables and lists fetched from the config manager's current data rather than in this
 * object. Instances are found under a synthetic key "sourceId_-_shareKey"; getSource looks one up,
 * applies a context or a pending reload mark, and otherwise builds one by reflection from its
 * definition and initializes it with macro-resolved properties. Observers live in two parallel
 * lists, activeObservers and activeObservedIds, where index n pairs an observer with the synthetic
 * key it watches, so every add or remove must touch both lists at the same index. An instance must
 * be registered before anything can observe it.
 */
package platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

// Maintains the active data source definitions and instances, and the
// observers registered for updates from those instances.  Instances are
// created on demand from their definitions and indexed by a synthetic key
// built from the source id and the share key.
public class OQDataStore {
	/**
	 * Maps a requested source id to another source id whose default-share instance getSource
	 * returns instead; it is created empty on the first getSource call.
	 */
	private static Hashtable<String, String> _preDefinedAliases;

	/**
	 * Contract the store drives: on creation it calls setSourceId, setShareKey,
	 * setProcessAsynchronous and then initializeDataSourceWithProperties; later getSource calls
	 * reload for a marked instance or applyDataSourceContextProperties when a context is given.
	 * Implementations are created with Class.newInstance, so they need an accessible no-argument
	 * constructor.
	 */
	public interface OQDataSource {
		void setSourceId(String sourceId);
		void setShareKey(String shareKey);
		String getSourceId();
		String getShareKey();
		void setProcessAsynchronous(boolean processAsynchronous);
		boolean getProcessAsynchronous();
		void reload();
		OQResourceDefinition.OQConnectivityRequired getConnectivityRequired();
		// Properties from the definition, resolved by OQDataStore.
		void initializeDataSourceWithProperties(Hashtable<String, Object> dataSourceProperties);
		boolean dataAvailable();
		void setLastUpdate(Date lastUpdate);
		Date getLastUpdate();
		void setIsLoading(boolean isLoading);
		boolean isLoading();
		String unavailableReason();
	    String getManagedItemCategory();
	    boolean isGetManagedItemCategorySupported();
	    String getRootKeyPath();
	    String getItemIdKeyPath();
		boolean isApplyDataSourceContextPropertiesSupported();
		// Context-dependent properties supplied by a binding.
		void applyDataSourceContextProperties(Hashtable<String, Object> dataSourceContextProperties);
	}
	public static final int kIsLoadingTimeout = 100;
	// Share key used when none is given.
	public static final String kDefaultShareKey = "shared";
	/**
	 * Also passed to split and replaceFirst as a regular expression, where these three characters
	 * match literally.
	 */
	public static final String kSynKeySeparator = "_-_";
	public static OQDataStore sharedInstance() {
		return OQApp.dataStore();
	}
	/**
	 * Returns null for an empty source id, so such lookups miss every table; an empty share key
	 * becomes the default, e.g. ("news", null) gives "news_-_shared" and ("news", "a") gives
	 * "news_-_a".
	 */
	public static String syntheticKeyForSourceKey(String srckey, String shrkey) {
		String s;
		if (OQUtil.stringIsEmpty(srckey)) {
			s = null;
		} else {
			String shr = shrkey;
			if (OQUtil.stringIsEmpty(shr))
				shr = kDefaultShareKey;
			s = srckey + kSynKeySeparator + shr;
		}
		return s;
	}
	/**
	 * Turns the first separator into an opening parenthesis and appends a closing one for log
	 * messages, e.g. "news_-_shared" becomes "news(shared)".
	 */
	public static String readableSyntheticKey(String synkey) {
		String readable = synkey.replaceFirst(kSynKeySeparator, "(") + ")";
		return readable;
	}
	public OQDataStore() {
		setDefaults();
	}
	private void setDefaults() {
	}
	public Hashtable<String, Object> activeDefinitions() {
		return OQApp.configManager().getCurrentDataDict("srcDefs");
	}
	public Hashtable<String, Object> activeSources() {
		return OQApp.configManager().getCurrentDataDict("sources");
	}
	public ArrayList<Object> activeObservers() {
		return OQApp.configManager().getCurrentDataArray("observers");
	}
	public ArrayList<Object> activeObservedIds() {
		return OQApp.configManager().getCurrentDataArray("observedIds");
	}
	public Hashtable<String, Object> reloadList() {
		return OQApp.configManager().getCurrentDataDict("reloadList");
	}
	public Object sourceForSourceKey(String srckey, String shrkey) {
		return activeSources().get(syntheticKeyForSourceKey(srckey, shrkey));
	}
	public Object sourceForSyntheticKey(String synkey) {
		return activeSources().get(synkey);
	}
	public void addDefinition(OQDataSourceDefinition definition) {
		activeDefinitions().put(definition.uid, definition);
		// Drop all instances of this data source that have been
		// instantiated already, so they are recreated from the new
		// definition.
		String test = definition.uid + kSynKeySeparator;
		Hashtable<String ,Object> dict = activeSources();
		Iterator<Map.Entry<String, Object>> it = dict.entrySet().iterator();
		while (it.hasNext()) {
			String synkey = it.next().getKey();
			// Matching on uid plus separator means a uid of "news" removes "news_-_a" but not
			// "newsfeed_-_a"; removal goes through the iterator so the scan over the table stays
			// valid.
			if (synkey.startsWith(test)) {
				it.remove();
			}
		}
	}
	public OQDataSourceDefinition getDefinition(String sourceId) {
		return (OQDataSourceDefinition)
		activeDefinitions().get(sourceId);
	}
	/**
	 * A null source is ignored; an instance already stored under the same synthetic key is
	 * replaced.
	 */
	public void addSource(Object source, String srckey, String shrkey) {
		if (source != null) {
			String synkey = syntheticKeyForSourceKey(srckey, shrkey);
			activeSources().put(synkey, source);
		}
	}
	/**
	 * Resolves a source id and share key to an instance. Aliases go straight to the aliased
	 * default-share instance and never create one. Otherwise an existing instance gets the
	 * synchronous flag and then either the context or a pending reload mark; with no instance, or
	 * one dropped for recreation, a new one is built from the definition and stored. Returns null
	 * when no definition exists or creation fails.
	 */
	public Object getSource(String srckey,
			boolean synchronous,
			String sharedkey,
			Hashtable<String, Object> context,
			Object item,
			String itemkey) {
		Object previousSource = null;
		Object src = null;
		if (_preDefinedAliases == null) {
			_preDefinedAliases = new Hashtable<String, String>();
		}
		// An empty source id yields null without touching any table.
		if (OQUtil.stringIsEmpty(srckey)) {
		} else {
		 	String pda = _preDefinedAliases.get(srckey);
		 	if (pda != null) {
		 		// Alias targets are looked up only under the default share key; sharedkey is not
		 		// used here.
		 		String synkey = syntheticKeyForSourceKey(pda, null);
		 		src = activeSources().get(synkey);
		 		if (src == null) {
		 			OQLog.logCritical("Pre-defined source not yet created: %s", srckey);
		 		}
		 	} else {
				String shrkey;
				if (OQUtil.stringIsEmpty(sharedkey))
					shrkey = kDefaultShareKey;
				else
					shrkey = sharedkey;
				String synkey = syntheticKeyForSourceKey(srckey, shrkey);
				src = activeSources().get(synkey);
				OQDataSourceDefinition def = (OQDataSourceDefinition)
				activeDefinitions().get(srckey);
				OQMacroManager mm = OQApp.macroManager();
				// Cached objects that are not OQDataSource are returned unchanged, with no reload
				// or context handling.
				if (src != null
						&& src instanceof OQDataSource) {
					((OQDataSource)src).setProcessAsynchronous(! synchronous);
					// When a context is given, a pending reload mark is left in place and is only
					// consumed by a later call without a context.
					if (context != null) {
						Hashtable<String, Object> resolved = new Hashtable<String, Object>();
						mm.applyValues(context, resolved, item, itemkey);
						((OQDataSource)src).applyDataSourceContextProperties(resolved);
					} else {
						// Marks come from markReloadForSource; the entry is removed whether the
						// instance is reloaded in place or dropped, so each mark acts once.
						if (reloadList().get(synkey) != null) {
							if (def != null && def.recreateOnReload) {
								// Drop the instance so it is recreated below;
								// its observers are moved to the new instance.
								previousSource = src;
								src = null;
							} else {
								((OQDataSource)src).reload();
							}
							reloadList().remove(synkey);
						}
					}
				}
				// Without a definition nothing is created, so an unknown id logs below and returns
				// null.
				if (src == null && def != null) {
					try {
						String cls = OQUtil.qualifiedClassName(def.className);
						Class<?> clazz = Class.forName(cls);
						// Any failure here, including a missing class or constructor, returns null
						// at once and stores nothing.
						src = clazz.newInstance();
					} catch (Exception e) {
						OQLog.logCritical("Can't create class: %s", def.className);
						return null;
					}
					// Move the observers of a replaced instance over to the
					// new instance.
					if (previousSource != null) {
						// Observers of the key are copied first because the removal that follows
						// shrinks the lists being scanned.
						ArrayList<Object> movedObservers = new ArrayList<Object>();
						ArrayList<Object> aoi = activeObservedIds();
						ArrayList<Object> ao = activeObservers();
						int size = aoi.size();
						for(int n=0; n<size; n++) {
							String id = (String) aoi.get(n);
							if (OQUtil.OQEqual(id, synkey)) {
								Object o1 = ao.get(n);
								movedObservers.add(o1);
							}
						}
						// Must run while the old instance is still registered, because
						// stopNotifyingAllObserversOfSyntheticKey only removes entries when a
						// source is found under the key; the new instance replaces the old one in
						// activeSources further down.
						stopNotifyingAllObserversOfDataSourceId(srckey, shrkey);
						int size1 = movedObservers.size();
						for(int n=0; n<size1; n++) {
							Object o1 = movedObservers.get(n);
							// Adding to both lists together re-pairs each observer with the same
							// synthetic key and keeps the indexes aligned.
							ao.add(o1);
							aoi.add(synkey);
							notifyWhenDataSourceUpdated
							((OQOnDataSourceUpdatedListener)o1, srckey, shrkey);
						}
					}
					if (src != null
							&& src instanceof OQDataSource) {
						((OQDataSource)src).setSourceId(srckey);
						((OQDataSource)src).setShareKey(shrkey);
						((OQDataSource)src).setProcessAsynchronous(! synchronous);
						// Definition properties go into the resolved table first and the context
						// after them, and macros are then resolved across the combined table.
						Hashtable<String, Object> resolved = new Hashtable<String, Object>();
						Hashtable<String, Object> props
						= def.properties;
						// Resolve the data source definition values.
						mm.applyValues
						(props, resolved, item, itemkey);
						if (context != null) {
							mm.applyValues
							(context, resolved, item, itemkey);
						}
						// And resolve macros in them.
						Hashtable<String, Object> resolved1 = (Hashtable<String, Object>)
						mm.resolveMacrosInObject
						(resolved, item, itemkey);
						((OQDataSource)src
								).initializeDataSourceWithProperties
						(resolved1);
						
					}
					// Stored even when the class does not implement OQDataSource; such an instance
					// is later returned as-is.
					activeSources().put(synkey, src);
				}
				if (src == null) {
					OQLog.logCritical("Unable to get requested "
							+ "source: %s(%s)", srckey, shrkey);
				}
		 	} // Pre-defined alias.
		}
		return src;
	}
	public boolean sourceDefined(String srckey) {
		OQDataSourceDefinition def = (OQDataSourceDefinition)
		activeDefinitions().get(srckey);
		return def != null;
	}
	/**
	 * Shorthand forms: the plain getSource overloads process asynchronously, the
	 * getSynchronousSource overloads pass true, and the forms without a context apply none.
	 */
	public Object getSource(String srckey, String shrkey) {
		return getSource(srckey, false, shrkey, null, null, null);
	}
	public Object getSynchronousSource(String srckey, String shrkey) {
		return getSource(srckey, true, shrkey, null, null, null);
	}
	public Object getSource(String srckey, String shrkey,
			Hashtable<String, Object> context,
			Object item, String itemkey) {
		return getSource(srckey, false, shrkey, context, item, itemkey);
	}
	public Object getSynchronousSource(String srckey, String shrkey,
			Hashtable<String, Object> context,
			Object item, String itemkey) {
		return getSource(srckey, true, shrkey, context, item, itemkey);
	}
	/**
	 * Finds the instance's synthetic key by identity in a linear scan and returns the part before
	 * the separator, e.g. "news_-_a" gives "news"; an unregistered instance gives null.
	 */
	public String getSourceIdForSource(Object source) {
		String s = null;
		boolean found = false;
		String synkey = null;
		for (Map.Entry<String, Object> e
				: activeSources().entrySet()) {
			synkey = e.getKey();
			Object value = e.getValue();
			if (value == source) {
				found = true;
				break;
			}
		}
		if (found) {
			String[] keys = synkey.split(kSynKeySeparator);
			if (keys.length != 0)
				s = keys[0];
		}
		return s;
	}
	/**
	 * Same identity scan; returns the part after the separator, or the default share key when the
	 * instance is not registered or the key has no second part.
	 */
	public String getShareKeyForSource(Object source) {
		String s;
		boolean found = false;
		String synkey = null;
		for (Map.Entry<String, Object> e
				: activeSources().entrySet()) {
			synkey = e.getKey();
			Object value = e.getValue();
			if (value == source) {
				found = true;
				break;
			}
		}
		if (! found) {
			s = kDefaultShareKey;
		} else {
			String[] keys = synkey.split(kSynKeySeparator);
			if (keys.length < 2)
				s = kDefaultShareKey;
			else
				s = keys[1];
		}
		return s;
	}
	/**
	 * Returns the instance's synthetic key, or the default share key string when the instance is
	 * not registered.
	 */
	public String getSyntheticKeyForSource(Object source) {
		boolean found = false;
		String synkey = null;
		for (Map.Entry<String, Object> e
				: activeSources().entrySet()) {
			synkey = e.getKey();
			Object value = e.getValue();
			if (value == source) {
				found = true;
				break;
			}
		}
		if (! found)
			synkey = kDefaultShareKey;
		return synkey;
	}
	/**
	 * Marks instances for reload on their next getSource call without a context. An existing exact
	 * instance is marked alone; with no instance and an empty share key, every instance of the
	 * source id is marked, e.g. "news" with "news_-_a" and "news_-_b" registered marks both.
	 * Nothing matched only logs a warning.
	 */
	public void markReloadForSource(String sourceId, String shrkey) {
		String synkey = syntheticKeyForSourceKey(sourceId, shrkey);
		ArrayList<String> list = new ArrayList<String>();
		Object src = activeSources().get(synkey);
		if (src == null) {
			if (OQUtil.stringIsEmpty(shrkey)) {
				String test = sourceId + kSynKeySeparator;
				for(String sk : activeSources().keySet()) {
					if (sk.startsWith(test)) {
						list.add(sk);
					}
				}
			}
		} else {
			list.add(synkey);
		}
		if (list.size() == 0) {
			String readable = readableSyntheticKey(synkey);
			OQLog.logWarning(
					"Request to reload source(s) not yet loaded: %s",
					readable);
		} else {
			for (String s : list) {
				String readable = readableSyntheticKey(s);
				OQLog.logInfo("Marking data source for reload: %s",
						readable);
				reloadList().put(s, true);
			}
		}
	}
	/**
	 * Observers are cleared first, while instances are still registered, since removal by key
	 * needs a source present; definitions and sources are cleared after.
	 */
	public void removeAllObjects() {
		OQLog.logNotYetImplemented("Observer removal");
		stopNotifyingAllObserversOfAllDataSources();
		activeDefinitions().clear();
		activeSources().clear();
		setDefaults();
	}
	/**
	 * Observers are dropped before the instance for the same reason: removal by key only happens
	 * while the key still has a source.
	 */
	public void removeSource(String srckey, String shrkey) {
		OQLog.logNotYetImplemented("Observer removal");
		stopNotifyingAllObserversOfDataSourceId(srckey, shrkey);
		String synkey = syntheticKeyForSourceKey(srckey, shrkey);
		activeSources().remove(synkey);
	}
	/**
	 * Applies a context to an already created instance: an OQDataSource receives the context after
	 * macro resolution, any other object has the context values applied onto it by the macro
	 * manager. Exceptions are logged, not thrown.
	 */
	public void applyContextToSource(Hashtable<String, Object> context,
			Object source,
			Object item, String key) {
		if (source == null) {
		} else {
			try {
				OQDataSourceDefinition def = null;
				String sid = getSourceIdForSource(source);
				if (OQUtil.stringIsEmpty(sid)) {
				} else {
					def = (OQDataSourceDefinition) activeDefinitions().get(sid);
				}
				Hashtable<String, Object> combined;
				if (def == null || def.properties == null) {
					combined = new Hashtable<String, Object>();
				} else {
					combined = new Hashtable<String, Object>(def.properties);
				}
				if (context != null) {
					for (String k : context.keySet()) {
						combined.put(k, context.get(k));
					}
				}
				OQMacroManager mm = OQApp.macroManager();
				if (source instanceof OQDataSource) {
					Hashtable<String, Object> resolved
					= (Hashtable<String, Object>)
					mm.resolveMacrosInObject
					(context, item, key);
					((OQDataSource)source
							).applyDataSourceContextProperties(resolved);
				} else {
					mm.applyValues(context, source, item, key);
				}
			} catch (Exception e) {
				OQLog.logCritical(
						"Exception applying context to source: %s\n%s",
						e.toString(), e.getMessage());
			}
		}
	}
	// Iterates over copies, so observers may unregister while being
	// notified.
	public void notifyObserversOfDataSourceUpdate(String sourceId,
			String shrkey) {
		ArrayList<Object> ao = (ArrayList<Object>) activeObservers().clone();
		ArrayList<Object> aoi = (ArrayList<Object>) activeObservedIds().clone();
		int size = aoi.size();
		for(int i=0; i<size; i++) {
			String id = (String)aoi.get(i);
			String synkey = syntheticKeyForSourceKey(sourceId, shrkey);
			// Only exact synthetic key matches fire, so notifying "news" with share "a" reaches
			// observers of "news_-_a" only, and a null or empty share key reaches those of
			// "news_-_shared".
			if (id.equals(synkey)) {
				OQOnDataSourceUpdatedListener obj
				= (OQOnDataSourceUpdatedListener)ao.get(i);
				obj.onDataSourceUpdated(sourceId, shrkey);
			}
		}
	}
	/**
	 * Returns the first index where this exact object, compared by identity, is paired with
	 * synkey, or -1.
	 */
	private int indexOfObjectWithSyntheticKey
	(OQOnDataSourceUpdatedListener object,
			String synkey) {
		ArrayList<Object> ao = activeObservers();
		ArrayList<Object> aoi = activeObservedIds();
		int size = ao.size();
		for(int i=0; i<size; i++) {
			Object o = ao.get(i);
			if (o == object) {
				String s = (String) aoi.get(i);
				if (s.equals(synkey)) {
					return i;
				}
			}
		}
		return -1;
	}
	public boolean objectIsAlreadyObservingSource
	(OQOnDataSourceUpdatedListener object,
			String sourceId, String shrkey) {
		String synkey = syntheticKeyForSourceKey(sourceId, shrkey);
		int n = indexOfObjectWithSyntheticKey(object, synkey);
		return n >= 0;
	}
	/**
	 * Registers only when the object is non-null, the id is non-empty, the pair is not yet
	 * registered and an instance exists under the key; otherwise nothing is added, so sources must
	 * be created with getSource before being observed.
	 */
	public void notifyWhenDataSourceUpdated
	(OQOnDataSourceUpdatedListener object,
			String sourceId, String shrkey) {
		if (object == null || OQUtil.stringIsEmpty(sourceId)
				|| objectIsAlreadyObservingSource(object, sourceId, shrkey)) {
		} else {
			String synkey = syntheticKeyForSourceKey(sourceId, shrkey);
			Object src = sourceForSyntheticKey(synkey);
			if (src == null) {
				OQLog.logWarning(
						"Request to observe unregistered source: %s",
						readableSyntheticKey(synkey));
			} else {
				activeObservers().add(object);
				activeObservedIds().add(synkey);
			}
		}
	}
	/**
	 * Removes only the first matching pair, and nothing at all when no instance is registered
	 * under the key.
	 */
	public void stopNotifyingWhenDataSourceUpdated
	(OQOnDataSourceUpdatedListener object,
			String sourceId, String shrkey) {
		String synkey = syntheticKeyForSourceKey(sourceId, shrkey);
		Object src = sourceForSyntheticKey(synkey);
		if (src == null) {
			String readable = readableSyntheticKey(synkey);
			OQLog.logWarning(
					"Request to stop notifying observer for non active source: %s",
					readable);
		} else {
			int n = indexOfObjectWithSyntheticKey(object, synkey);
			if (n >= 0) {
				activeObservers().remove(n);
				activeObservedIds().remove(n);
			}
		}
	}
	/**
	 * Only warns when no instance is registered under synkey, so observer entries for keys without
	 * a source are not removed here.
	 */
	public void stopNotifyingAllObserversOfSyntheticKey(String synkey) {
		Object src = sourceForSyntheticKey(synkey);
		String readable = readableSyntheticKey(synkey);
		if (src == null) {
			OQLog.logWarning(
					"Request to stop notifying all observers for non active source: %s",
					readable);
		} else {
			OQLog.logInfo("Stopping notifications for active source: %s",
					readable);
			// Iterate backwards so removals don't shift unvisited entries.
			ArrayList<Object> ao = activeObservers();
			ArrayList<Object> aoi = activeObservedIds();
			int size = aoi.size();
			for(int n=size-1; n>=0; n--) {
				String s = (String) aoi.get(n);
				if (s.equals(synkey)) {
					ao.remove(n);
					aoi.remove(n);
				}
			}
		}
	}
	private void stopNotifyingAllObserversOfDataSourceId
	(String sourceId, String shrkey) {
		String synkey = syntheticKeyForSourceKey(sourceId, shrkey);
		stopNotifyingAllObserversOfSyntheticKey(synkey);
	}
	/**
	 * Keys are gathered before any removal because stopNotifyingAllObserversOfSyntheticKey shrinks
	 * the list being scanned; a key gathered more than once is processed again and finds nothing
	 * left.
	 */
	public void stopNotifyingAllObserversOfDataSource
	(Object source) {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Object> aoi = activeObservedIds();
		int i, size;
		size = aoi.size();
		for(i=0; i<size; i++) {
			String synkey = (String) aoi.get(i);
			Object src = sourceForSyntheticKey(synkey);
			if (source == src) {
				keys.add(synkey);
			}
		}
		size = keys.size();
		for(i=0; i<size; i++) {
			String synkey = keys.get(i);
			stopNotifyingAllObserversOfSyntheticKey(synkey);
		}
	}
	/**
	 * Removes every pair for this observer across all keys, whether or not their sources still
	 * exist.
	 */
	public void stopNotifyingObserverByAnyDataSource
	(OQOnDataSourceUpdatedListener object) {
		// Iterate backwards so removals don't shift unvisited entries.
		ArrayList<Object> ao = activeObservers();
		ArrayList<Object> aoi = activeObservedIds();
		int size = ao.size();
		for(int n=size-1; n>=0; n--) {
		 	Object o = ao.get(n);
			if (o == object) {
				ao.remove(n);
				aoi.remove(n);
			}
		}
	}
	/**
	 * Works on a copy since each call shrinks the live list; entries whose key has no registered
	 * instance survive that loop and are removed by the final clears.
	 */
	public void stopNotifyingAllObserversOfAllDataSources() {
		ArrayList<Object> ids = new ArrayList<Object>(activeObservedIds());
		int size = ids.size();
		for(int i=0; i<size; i++) {
			stopNotifyingAllObserversOfSyntheticKey((String) ids.get(i));
		}
		// Just in case.
		activeObservers().clear();
		activeObservedIds().clear();
	}
	public interface OQDataBind {
		Object getDataSource();
		String getDataSourceId();
		String getDataSourceShareKey();
		String getDataSourceKeyPath();
		Object getFocusDataSource();
		Object getItemContext();
		Object getListContext();
		String getItemIdKeyPath();
		Object getResolvedDataSource();
		String getFieldContext();
		void setDataSource(Object dataSource);
		void setDataSourceId(String dataSourceId);
		void setDataSourceShareKey(String dataSourceShareKey);
		void setDataSourceKeyPath(String dataSourceKeyPath);
		void setItemIdKeyPath(String itemIdKeyPath);
	}
	/**
	 * Receives the same source id and share key that were passed to
	 * notifyObserversOfDataSourceUpdate.
	 */
	public interface OQOnDataSourceUpdatedListener {
		void onDataSourceUpdated(String sourceId, String shrkey);
	}
}
