/*
 * Loads an XML document through the app's resource manager, selects item nodes with an XPath
 * expression and turns each one into a string table built from its attributes, its child-element
 * text and the configured synthesized properties. A load starts in
 * initializeDataSourceWithProperties, applyDataSourceContextProperties or reload, which set
 * isLoading and call parseXMLAtURL. parseXMLAtURL resolves macros in the URL, picks the cache
 * policy and expiry, and requests the data. onResourceLoaded parses the bytes into workItems, then
 * done publishes them as items, clears isLoading and notifies the data store, posted to the main
 * looper when processAsynchronous is set.
 */
package model;

import android.os.Handler;

import dataType.OQDataType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQNamespaceContextMap;
import platform.OQResourceDefinition;
import platform.OQResourceManager;
import platform.OQURL;
import platform.OQUtil;

//feed from RSS or else...
public class OQFeed implements OQResourceManager.OQResourceNotification, OQDataStore.OQDataSource {
	/**
	 * Published result list. done replaces it with a new list on each load, so an older list is
	 * not cleared when a load finishes.
	 */
	public ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Maps each synthesized property name to a table holding elementSelector, valueSelector and
	 * dataType. PerformXPathQuery receives it as its synthesize argument and reads only the first
	 * two keys.
	 */
	public Hashtable<String, Object> propertyDefinitions;
    public Hashtable<String, Object> item;
	/**
	 * XPath expression evaluated against the whole document to find the item nodes. The default
	 * selects every item element at any depth.
	 */
	public String itemSelector;
	public Date lastUpdate;
	public OQResourceDefinition.OQConnectivityRequired connectivityRequired;
	/**
	 * Default cache policy and expiry for a load. A String URL that names a resource definition
	 * overrides both with that definition's values.
	 */
	public OQResourceDefinition.OQCachePolicy policy;
	public String managedItemCategory;
    public String elementPath;
    public ArrayList<String> elementStack;
    public String sourceId;
    public String shareKey;
    public boolean processAsynchronous; // indicates whether to process the data asynchronously
    /**
     * Must be non-null before any load starts; the constructor creates it, and parseXMLAtURL
     * starts a new one for each load, so a done task still queued keeps the list it was given.
     */
    public ArrayList<Object> workItems; //items accumulated asynchronously and assigned when complete
    public boolean isLoading; // TRUE while a request for this data source is in progress
    public String itemIdKeyPath;
    /**
     * Either a String, which may name a resource definition, or an OQURL. dataAvailable and
     * unavailableReason cast any non-String value to OQURL, so it must be set before they are
     * called.
     */
    public Object dataUrl;
    public double expiry;
	/**
	 * Passed to the resource manager by parseXMLAtURL; reload sets it. onResourceLoaded clears it
	 * so that later loads use normal cache rules again.
	 */
	public boolean forceReload;
	public boolean parseHtml;
	/**
	 * The prefix and URI are installed as the XPath namespace context only when both are
	 * non-empty.
	 */
	public String contextNamespacePrefix;
	public String contextNamespaceUri;
	
    /**
     * Receives the live workItems list after each successful parse, so any in-place change is what
     * done publishes. It is empty here.
     */
    public void postProcessItems(ArrayList<Object> arr) { //called to do filtering, trimming, etc.

    }
    
    /**
     * Recursively appends the trimmed text of text and CDATA nodes under currentNode to validText.
     * Text pieces directly inside one element are joined with no separator, while an element's
     * collected text is added after a space when validText is non-empty. Example: <a>x<b> y
     * </b></a> with "" gives "x" from the first text node; then b, called with "x", collects "y"
     * and returns "x y". Other node types, such as comments, return validText unchanged.
     */
    private String TextForNode(org.w3c.dom.Node currentNode, String validText) {
    	String result = validText;

		if (currentNode.getNodeType() == Node.TEXT_NODE || currentNode.getNodeType() == Node.CDATA_SECTION_NODE) {
			String s = currentNode.getTextContent();
			if (s == null) {
				s = "";
			}
			result = validText + s.trim();
		} else if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
			String newValidText = "";
			NodeList childNodes = currentNode.getChildNodes();
			int len = childNodes.getLength();
			for (int i = 0; i < len; i++) {
				org.w3c.dom.Node childNode = childNodes.item(i);
    			newValidText = TextForNode(childNode, newValidText);
			}
			if (!OQUtil.stringIsEmpty(validText)) {
				result = validText + " " + newValidText; //insert spaces between element contents
			} else {
				result = newValidText;
			}
		}
		return result;

    }
    
	/**
	 * Flattens one item node into a table, never null. Each attribute becomes a trimmed entry,
	 * then each child element adds its name mapped to its collected text. A repeated child name,
	 * or a child named like an attribute, overwrites the earlier entry, so the last one wins. The
	 * node must be an element, since DOM gives no attribute map for other node kinds.
	 */
	private Hashtable<String, String> ItemDictionaryForItemNode(org.w3c.dom.Node itemNode) {
    	Hashtable<String, String> result = new Hashtable<String, String>();
    	
    	//copy attributes
		NamedNodeMap attsMap = itemNode.getAttributes();
		int len = attsMap.getLength();
		for (int i = 0; i < len; i++) {
			Attr attribute = (Attr)attsMap.item(i);
	    	String key = attribute.getName();
	    	String val = attribute.getTextContent();
	    	if (val == null) {
	    		val = "";
	    	}
	    	val = val.trim();
	    	result.put(key, val);
		}
		
		//copy child nodes
		NodeList childNodes = itemNode.getChildNodes();
		len = childNodes.getLength();
		for (int i = 0; i < len; i++) {
			org.w3c.dom.Node node = childNodes.item(i);
        	if (node.getNodeType() == Node.ELEMENT_NODE) {
        		String key = node.getNodeName();
        		String value = "";
        		
    			value = TextForNode(node, value);
    				
        		result.put(key, value);
        	}
		}

		return result;
    }

    /**
     * Parses data while evaluating query as a node set. It builds one table per matched node,
     * then, for each synthesize entry, evaluates that entry's elementSelector relative to the node
     * and stores the chosen value under the entry's key. It returns null when evaluation fails or
     * nothing matches, and otherwise a non-empty list.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Hashtable<String, String>> PerformXPathQuery(byte[] data, String query, Hashtable<String, Object> synthesize, String contextNamespacePrefix, String contextNamespaceUri) {
    	OQLog.logInfo("OQFeed - Performing XPath query: %s", query);
    	ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
    	InputSource source = new InputSource(bais);
		ArrayList<Hashtable<String, String>> resultNodes = null;
    	NodeList nodes = null;
    	XPathFactory factory = javax.xml.xpath.XPathFactory.newInstance();
    	XPath xpath = factory.newXPath();
    	
    	 if (!OQUtil.stringIsEmpty(contextNamespacePrefix) && !OQUtil.stringIsEmpty(contextNamespaceUri)) {
    	    NamespaceContext nsctx = new OQNamespaceContextMap(contextNamespacePrefix, contextNamespaceUri);
    	    xpath.setNamespaceContext(nsctx);
    	 }
	  
    	try {
			// The input stream is consumed by this single evaluation. The later per-item selectors
			// run against the returned DOM nodes instead of re-reading data.
			nodes = (NodeList)xpath.evaluate(query, source, javax.xml.xpath.XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			OQLog.logException(e);
			OQLog.logWarning("Unable to evaluate XPath query: %s", query);
			return null;
		}
		if ((nodes == null) || (nodes.getLength() == 0)) {
	    	OQLog.logInfo("No results found for XPath query: %s", query);
			return null;
		}
		resultNodes = new ArrayList<Hashtable<String, String>>();
		int len = nodes.getLength();
		for (int i = 0; i < len; i++) {
			Hashtable<String, String> resultNode = ItemDictionaryForItemNode(nodes.item(i));
			if (resultNode == null) {
				continue;
			}
			
			if (synthesize != null) {
				org.w3c.dom.Node node = nodes.item(i);
				// Synthesized values are stored after the child copies, so they replace a child
				// element or attribute of the same name. With the defaults, "title" replaces the
				// copied title text with the same element's text.
				for (String pkey : synthesize.keySet()) {
					org.w3c.dom.Node synthObj = null;
					Hashtable<String, String> pdef = (Hashtable<String,String>)synthesize.get(pkey);
					String elementSelector = pdef.get("elementSelector");
					try {
						// NODE returns only the first match relative to the item, for example the
						// first title child. Exceptions are logged and treated as no match, which
						// keeps any value already copied from the children.
						synthObj = (Node)xpath.evaluate(elementSelector, node,  javax.xml.xpath.XPathConstants.NODE);
					} catch (Exception e) {
						OQLog.logException(e);
					}
					if (synthObj == null) {
						OQLog.logWarning("No results for elementSelector: %s", elementSelector);
						continue;
					}
					String value = "";
					String valueSelector = pdef.get("valueSelector");
					// A valueSelector of "." means the element's own text; any other value is an
					// attribute name. If no attribute has that name, the empty string is still
					// stored under pkey.
					if (!OQUtil.OQEqual(valueSelector, ".")) {

						//look for attribute
						NamedNodeMap attsMap = synthObj.getAttributes();
						int attsSize = attsMap.getLength();
						for (int j = 0; j < attsSize; j++) {
							Attr attribute = (Attr) attsMap.item(j);
							String attrKey = attribute.getName();
							if (OQUtil.OQEqual(attrKey, valueSelector)) {
								value = attribute.getTextContent();
								if (value == null) {
									value = "";
								}
								value = value.trim();
								break;
							}
						}
					}
					else { 
						value = TextForNode(synthObj, "");
					}
					if ((pkey.startsWith("routedirection")) && !OQUtil.stringIsEmpty(value)) {
            			OQLog.logInfo("TEST");
            		}
					
					resultNode.put(pkey, value);
				} 
			}
			resultNodes.add(resultNode);
		}
		return resultNodes;
    }

	private ArrayList<Hashtable<String, String>> PerformHTMLXPathQuery(byte[] data, String query, Hashtable<String, Object> synthesize, String contextNamespacePrefix, String contextNamespaceUri) {
		OQLog.logNotYetImplemented();
		return null;
    }

    private ArrayList<Hashtable<String, String>> PerformXMLXPathQuery(byte[] data, String query, Hashtable<String, Object> synthesize, String contextNamespacePrefix, String contextNamespaceUri) {
        return PerformXPathQuery(data, query, synthesize, contextNamespacePrefix, contextNamespaceUri);
    }

    /**
     * Starts one load. It resolves macros in the URL, stores the result as dataUrl and gives this
     * load a fresh workItems list before the request. The caller sets isLoading first. When
     * processAsynchronous is false, or the resolved URL is null, no request is made and no
     * callback follows.
     */
    private void parseXMLAtURL(Object urlObj) {
		if (!this.processAsynchronous) {
        	OQLog.logNotYetImplemented("Synchronous datasource processing");
        }
        else {
        	urlObj = OQApp.macroManager().resolveMacrosInObject(urlObj, null);
			this.dataUrl = urlObj;
			this.workItems = new ArrayList<Object>();
        	OQLog.logInfo("OQFeed processing URL: %s", OQUtil.descriptiveString(String.valueOf(urlObj)));
        	if (urlObj != null) {
        		OQResourceManager rm = OQApp.resourceManager();
				OQResourceDefinition.OQCachePolicy p = this.policy;
				double e = this.expiry;
				// Only a String URL can name a resource definition. An OQURL always uses the
				// feed's own policy and expiry.
				if (urlObj instanceof String) {
					OQResourceDefinition rd = rm.getResourceDefinition((String) urlObj);
					if (rd != null) {
						p = rd.cachePolicy;
						e = rd.expiry;
					}
				}
				rm.loadResourceDataAsynchronous(this, urlObj, p, e, this.forceReload);
			}
			else {
				OQLog.logWarning("Can't load data source");
        	}
        }
    }
    
    /**
     * Called by the resource manager when a load finishes, with the raw bytes under "data". Parsed
     * tables are appended to workItems and post-processed. A null payload or missing data empties
     * workItems, so an empty items list is published. Either way, done runs once for this load.
     */
    @Override
    public void onResourceLoaded(Hashtable<String, Object> loadedPayload) {
    	ArrayList<Hashtable<String, String>> parsedItems;
    	byte[] data = null;
    	
    	if (loadedPayload != null) {
    		data = (byte[])loadedPayload.get("data");
    	}
    	forceReload = false; //we don't need to force again if subsequent/depth load occurs...
    	if (data != null) {
            parsedItems = null;
            if (parseHtml) {
            	parsedItems = PerformHTMLXPathQuery(data, this.itemSelector, this.propertyDefinitions, this.contextNamespacePrefix, this.contextNamespaceUri);
            }
            else {
            	parsedItems = PerformXMLXPathQuery(data, this.itemSelector, this.propertyDefinitions, this.contextNamespacePrefix, this.contextNamespaceUri);
            }
            if (parsedItems != null) {
            	this.workItems.addAll(parsedItems); //append in case datum consists of multiple records also fetched asynchronously
        	}
            postProcessItems(this.workItems);
    	}
    	else {
    		this.workItems.clear(); //clear in case datum consists of multiple records also fetched asynchronously
    	}
		
		if ((this.workItems.size() > 0) && !OQUtil.stringIsEmpty(this.itemIdKeyPath)) {
			OQLog.logNotYetImplemented("Managed items (e.g. oqmi_viewDate setting)");
		}

		final OQFeed feed = this;
		final ArrayList<Object> loaded = this.workItems;
		
		if (this.processAsynchronous) {
			// The main-looper Handler makes done, which swaps items and notifies observers, run on
			// the UI thread instead of the loading thread.
			Handler mainHandler = new Handler(OQApp.context().getMainLooper());
			Runnable doneTask = new Runnable() {
				@Override
				public void run() {
			        feed.done(loaded);
				}
			};
			mainHandler.post(doneTask);
		}
		else {
			done(loaded);
		}
		
    }

	/**
	 * Publishes the load's work items as a new items list, stamps lastUpdate, ends loading and
	 * notifies the data store. This must run after every load, or isLoading stays true.
	 */
	private void done(ArrayList<Object> loaded) {
		OQLog.logInfo("OQFeed assigning retrieved items, %s items found", loaded.size());
		// items is copied before loaded is cleared, so the published list keeps the entries.
		// Clearing empties only the list that belonged to this load.
		this.items = new ArrayList<Object>(loaded);
		loaded.clear();
		this.lastUpdate = OQUtil.now();
		isLoading = false;
		OQApp.dataStore().notifyObserversOfDataSourceUpdate(sourceId, shareKey);

	}

    /**
     * Creates an asynchronous feed with its first workItems list and RSS-style defaults. sourceId,
     * shareKey and dataUrl stay null until they are set.
     */
    public OQFeed() {
    	processAsynchronous = true;
    	workItems = new ArrayList<Object>();
    	setDefaults();
    }
    
    /**
     * Describes RSS items: each item element yields title, link and description as text and
     * pubDate as a date-time, all taken from the named child's own text.
     */
    private void setDefaults() {
    	connectivityRequired = OQResourceDefinition.OQConnectivityRequired.NetworkCacheOK;
    	policy = OQResourceDefinition.OQCachePolicy.ChangeOrExpiry;
    	expiry = 600; //default: 10 minutes

    	itemSelector = "//item";
        Hashtable<String, Object> titleDef = new Hashtable<String, Object>();
        titleDef.put("elementSelector", "title");
        titleDef.put("valueSelector", ".");
        titleDef.put("dataType", OQDataType.Text);
        Hashtable<String, Object> linkDef = new Hashtable<String, Object>();
        linkDef.put("elementSelector", "link");
        linkDef.put("valueSelector", ".");
        linkDef.put("dataType", OQDataType.Text);
        Hashtable<String, Object> descriptionDef = new Hashtable<String, Object>();
        descriptionDef.put("elementSelector", "description");
        descriptionDef.put("valueSelector", ".");
        descriptionDef.put("dataType", OQDataType.Text);
        Hashtable<String, Object> pubDateDef = new Hashtable<String, Object>();
        pubDateDef.put("elementSelector", "pubDate");
        pubDateDef.put("valueSelector", ".");
        pubDateDef.put("dataType", OQDataType.DateTime);

    	propertyDefinitions = new Hashtable<String, Object>();
    	propertyDefinitions.put("title", titleDef);
    	propertyDefinitions.put("link", linkDef);
    	propertyDefinitions.put("description", descriptionDef);
    	propertyDefinitions.put("pubDate", pubDateDef);
    }
	
	//OQDataSource interface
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
	 * Uses the same cache name and policy that a load would use. A String URL is its own name and
	 * may take its policy from a resource definition; an OQURL uses its full URL string.
	 */
	@Override
	public boolean dataAvailable() {
		OQResourceManager rm = OQApp.resourceManager();
		OQResourceDefinition.OQCachePolicy p = policy;
		String cacheName;
		
		if (dataUrl instanceof String) {
			cacheName = (String)dataUrl;
			OQResourceDefinition rd = rm.getResourceDefinition(cacheName);
			if (rd != null) {
				p = rd.cachePolicy;
			}
		}
		else {
			cacheName = ((OQURL)dataUrl).fullUrlString();
		}
		return rm.dataIsAvailableForName(cacheName, p, this.connectivityRequired);		
	}

	/**
	 * Selects the name and policy the same way as dataAvailable, and returns the manager's
	 * explanation instead of a yes-or-no answer.
	 */
	@Override
	public String unavailableReason() {
		OQResourceDefinition.OQCachePolicy p = policy;
		String cacheName;
		
		if (dataUrl instanceof String) {
			cacheName = (String)dataUrl;
			OQResourceDefinition rd = OQApp.resourceManager().getResourceDefinition(cacheName);
			if (rd != null) {
				p = rd.cachePolicy;
			}
		}
		else {
			cacheName = ((OQURL)dataUrl).fullUrlString();
		}
		return OQApp.resourceManager().unavailableReasonForDataNamed(cacheName, p, this.connectivityRequired);		
	}

	// Reload with current properties...
	@Override
	public void initializeDataSourceWithProperties(Hashtable<String, Object> props) {
		// Reloads after applying props, first waiting for any asynchronous load already running.
		if (props == null) {
			OQLog.logInfo("Initializing OQFeed with original properties.");
		} 
		else {
			OQLog.logInfo("Initializing OQFeed with new properties:\n%s", props);
		}
		
		int count = 0;
		// Polls every 100 ms and gives up after 101 polls, about ten seconds, by forcing isLoading
		// to false. An interrupted sleep also ends the wait.
		while (this.processAsynchronous && this.isLoading) {
			try { Thread.sleep(100); } 
	    	catch ( Exception e ) { 
	    		OQLog.logException(e);
	    		this.isLoading = false; 
	    	} 
			if (++count > 100) {
				OQLog.logWarning("Timed out waiting for loading to complete");
				this.isLoading = false;
			}
		}
    	// isLoading is set before the request so that reload refuses to start a second load
    	// meanwhile.
    	isLoading = true;
    	
    	// dataUrl is read only after applyValues, so a value it assigns from props takes effect in
    	// this load.
    	OQApp.macroManager().applyValues(props, this);
		
		Object url = dataUrl;
		
		parseXMLAtURL(url);
    	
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
		this.isLoading = loading;
	}

	@Override
	public boolean getProcessAsynchronous() {
		return this.processAsynchronous;
	}

	@Override
	public void setProcessAsynchronous(boolean async) {
		this.processAsynchronous = async;
	}

	/**
	 * Unlike the two property methods, this does not wait: a call during a load is ignored.
	 */
	@Override
	public void reload() {
		//reloads datasource bypassing last update and cache status, unless a load is already in progress
		if (!isLoading) {
			OQLog.logInfo("Reloading OQFeed");
	    	isLoading = true;
	    	Object u = this.dataUrl;
				forceReload = true;
			parseXMLAtURL(u);
		}
	}

	// (acts as category node for "items")
	@Override
	public String getRootKeyPath() {
        return "items";
	}

	@Override
	public String getItemIdKeyPath() {
        return this.itemIdKeyPath;
	}

	/**
	 * Reloads only when props can change the parsed result. When no reload is needed, props are
	 * not applied at all, and the method returns after clearing isLoading.
	 */
	@Override
	public void applyDataSourceContextProperties(Hashtable<String, Object> props) {
		if ((props == null) || (props.size() == 0)) {
			OQLog.logInfo("Attempt to apply empty context properties to OQFeed.");
			return;
		}
		
		int count = 0;
		// Same bounded wait as in initializeDataSourceWithProperties: 100 ms polls, forced clear
		// after 101 polls.
		while (this.processAsynchronous && this.isLoading) {
			try { Thread.sleep(100); } 
	    	catch ( Exception e ) { 
	    		OQLog.logException(e);
	    		this.isLoading = false; 
	    	} 
			if (++count > 100) {
				OQLog.logWarning("Timed out waiting for loading to complete");
				this.isLoading = false;
			}
		}
    	isLoading = true;
    	
    	//determine prior vs. new properties (for performance)
		boolean reloadRequired = props.containsKey("dataUrl");
		if (!reloadRequired && props.containsKey("itemSelector")) {
			Object value = props.get("itemSelector");
			if (!OQUtil.OQEqual(value, this.itemSelector)) {
				reloadRequired = true;
			}
		} 
		if (!reloadRequired && props.containsKey("propertyDefinitions")) {
			Object value = props.get("propertyDefinitions");
			if (!OQUtil.OQEqual(value, this.propertyDefinitions)) {
				reloadRequired = true;
			}
		}

		if (reloadRequired) {
			OQLog.logInfo("Applying new properties to OQFeed:\n%s", props);
		} 
		else {
			OQLog.logInfo("New properties for OQFeed do not require reload");
			isLoading = false; //not waiting on load in this case
			return; //no reason to reconstitute identical data
		}

    	OQApp.macroManager().applyValues(props, this);
		// Emptied before the new load, so no rows from the previous query stay visible until done
		// publishes the new ones.
		this.items = new ArrayList<Object>(); //reset data

		Object url = this.dataUrl;
		parseXMLAtURL(url);
    	
	}

	@Override
	public boolean isApplyDataSourceContextPropertiesSupported() {
		return true;
	}

	@Override
	public String getManagedItemCategory() {
		return null;
	}

	@Override
	public boolean isGetManagedItemCategorySupported() {
		return false;
	}

}
