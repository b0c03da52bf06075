/*
 * Shows one item of a data source as a scrolling list of labelled rows, and can step to the
 * previous or next item in sorted order. The sort manager holds the sorted items and the focus
 * item, which focusItem() reads. setupView() flattens groups of display definitions into rows,
 * adding separator rows between groups. reloadData() then hands the focus item to the row adapter,
 * which builds each row through OQUtil. Any change to data, focus or properties runs the same
 * chain: setupSortManager, setupView, reload, resolveTitle. The controller observes the data store
 * while a source may update, and stops observing on pause and on each update.
 */
package controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQDataStore;
import platform.OQDisplayDefinition;
import platform.OQLayout;
import platform.OQLog;
import platform.OQSortManager;
import platform.OQUtil;

/**
 * Serves both as the list's click listener and as a data store observer; the observer role is
 * started by showActivityIndicatorIfNeeded() and ended by onPause() and onDataSourceUpdated().
 */
public class OQItemViewController extends OQViewController
   implements AdapterView.OnItemClickListener, 
   OQDataStore.OQOnDataSourceUpdatedListener {

   public int filterType;
   public String alternatingItemStyleId;
   public boolean editingValues;
   public boolean attachGroups;
   public Object sourceObject;
   public boolean enterEdit;
   public boolean autoDrilldown;
   public boolean autoDisplay;
   /**
    * Holds one list per group of display definitions, rebuilt by setupView(); created in
    * onCreateView, so setupView() and the section helpers need the view to exist first.
    */
   public ArrayList<Object> sections;
   /**
    * Cached per-section metrics, emptied on every change to sections and on each reloadData().
    */
   public ArrayList<Object> metricArrays;
   public String layoutId;
   public OQLayout layout;
   public float labelWidth;
   public boolean zoomImageHolders;
   
   /**
    * Sort index of the focus item the last time resolveTitle() found it; left unchanged when the
    * item is not in the sort manager.
    */
   public int lastKnownIndex;
   /**
    * Blank item returned by focusItem() when a list source has no sorted items; created once and
    * then reused.
    */
   public Hashtable<String,Object> emptyItem;
   
   public OQSortManager sortManager;
   
   /**
    * Id given to the list view in onCreateView.
    */
   private final int mainViewId = 0x00010101;
   public float layoutHeight = -1f;
   
   /**
    * Display definitions as they should be grouped on screen; setupView() reads it only when
    * layoutId is empty.
    */
   public ArrayList<ArrayList<OQDisplayDefinition>> groups = new ArrayList<ArrayList<OQDisplayDefinition>>();
   /**
    * Flat list shown by the adapter, which holds this same list, so setupView() refilling it in
    * place changes what appears after notifyDataSetChanged().
    */
   public ArrayList<OQDisplayDefinition> rows = new ArrayList<OQDisplayDefinition>();
   
   public Hashtable<String, Object> webViews = new Hashtable<String, Object>();

   /**
    * Key path of the last clicked row; reset at the start of each click and preferred by
    * fieldContext().
    */
   public String lastFieldContext;
   
   public String itemStyleId;
   public String labelStyleId = "label";
   public String alternatingLabelStyleId = "label";
   public String valueStyleId = "value";
   public String badgeStyleId;
   public String backgroundStyleId;
   public String styleId;

   /**
    * Set to false on first start when a title or title template is already set, after which
    * resolveTitle() only refreshes the existing title.
    */
   public boolean manageTitle = true;
   public boolean viewedOnce;
   
   public int minLabelWidth = 40;
   /**
    * Passed to the row builder for every row in RowAdapter.
    */
   public int maxLabelWidth = 100;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup theContainer, Bundle savedInstanceState) {
      super.willLoadView();
   
      ListView list = new ListView(getActivity());
      list.setAdapter(new RowAdapter(getActivity(), rows));
      list.setId(mainViewId);
      OQUtil.oqHardwireItemViewControllerAdjustActions();
      list.setOnItemClickListener(this);
      list.setDivider(null);
      list.setDividerHeight(0);

      // sections and metricArrays only exist after this point, so setupView(), reload() and the
      // section helpers must not run before the view is created.
      sections = new ArrayList<Object>();
      metricArrays = new ArrayList<Object>();
      editingValues = false;
      
      return super.standardContentView(list);
   }

   
   ////////////////////////////////////////////////////////////////////////////
   // RowAdapter class
   ////////////////////////////////////////////////////////////////////////////
   
   private class RowAdapter extends ArrayAdapter<OQDisplayDefinition> {

      /**
       * Item whose values every row shows; null until reloadData() first sets it from focusItem().
       */
      private Object item;

      public void setItem(Object itm) {
         item = itm;
      }
      /**
       * The -1 resource ids are never used, because getView() is overridden and builds each row
       * itself.
       */
      public RowAdapter(Context context, ArrayList<OQDisplayDefinition> rows) {
         super(context, -1, -1, rows);
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         OQMainActivity ma = (OQMainActivity)getContext();
         OQViewController vc = ma.viewController();
         String uid = vc.uid;
         OQDisplayDefinition dd = super.getItem(position);
         return OQUtil.oqHardwireItemViewControllerGetView(
            item, dd, position, convertView, parent, maxLabelWidth
         );
      }
   }
      
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      lastFieldContext = null;
      Object rowObject = rows.get(position);
      if (rowObject instanceof OQDisplayDefinition) {
         OQDisplayDefinition dd = (OQDisplayDefinition)rowObject;
         lastFieldContext = dd.dataSourceKeyPath;
         // The tap action receives the focus item, the row's key path, itemIdKeyPath and the
         // clicked view, and runs only if it reports itself enabled for that item and key.
         Object ds = itemContext();
         if (dd.tapAction != null) {
            if (dd.tapAction.actionEnabledForItemAndKey(ds, dd.dataSourceKeyPath)) {
               // invoke the action
               dd.tapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(ds, dd.dataSourceKeyPath, itemIdKeyPath, view, null);
            }
         }
      }
   }
   
   /**
    * Needs sortManager, so setupSortManager() must have run first. When the sort manager holds
    * items, its focus item is returned. When it holds none, an ArrayList source yields the reused
    * blank item, and any other source is returned as is. For example, an empty ArrayList gives
    * emptyItem, while a Hashtable source gives that Hashtable.
    */
   public Object focusItem() {
      Object fds = focusDataSource();
      Object answer;
      if (sortManager.itemCount == 0) {
         if (fds instanceof ArrayList) {
            if (emptyItem == null) {
               emptyItem = new Hashtable<String, Object>();
            }
            answer = emptyItem;
         }
         else {
            answer = fds;
         }
      }
      else {
         answer = sortManager.focusItem;
      }
      return answer;
   }

   public int itemCount() {
      return sortManager.itemCount;
   }
      
   /**
    * Gives -1 when there are no items.
    */
   public int lastIndex() {
      return sortManager.itemCount-1;
   }
   
   /**
    * Gives -1 when there is no focus item or the sort manager does not hold it.
    */
   public int selectedIndex() {
      int i = -1;
   	Object fi = focusItem();
      if (fi != null) {
         i = sortManager.sortIndexForItem(fi);
      }
      return i;
   }
   
   public Object itemContext() {
      return focusItem();
   }
   
   /**
    * The last clicked row's key path wins; a null or empty one falls back to the inherited field
    * context.
    */
   public String fieldContext() {
      String answer = lastFieldContext;
      if (OQUtil.stringIsEmpty(answer)) {
         answer = super.fieldContext();
      }
      return answer;
   }
   
   /**
    * When the title is managed and autoDisplay is off, builds an "item n of m" title from the
    * focus item's sort index. Example: index 2 among 10 items, none filtered out, passes 3 and 10
    * to fmtItemOfCount. If a filter leaves 4 of 10 items, fmtItemOfCountWithTotal gets 3, 4 and
    * 10. An item missing from the sort manager gets the not-in-filter text while filtering, and
    * the plain item text otherwise.
    */
   private void resolveTitle() {
   	if (manageTitle) {
           Object item = focusItem();
           if (!autoDisplay) {
               int n = sortManager.sortIndexForItem(item);
               if (n == -1) {
                  if (sortManager.isFiltering()) {
                     title = OQUtil.localizedString("plcNotInFilter");
                  }
                  else {
                     title = OQUtil.localizedString("strItem");
                  }
               }
               else {
                  int m = sortManager.itemCount;
                  int t = sortManager.unfilteredCount;
                  if (m == 0) {
                     title = OQUtil.localizedString("fmtItemOfCount", 0, m);    
                  }
                  else if (m == t) {
                     title = OQUtil.localizedString("fmtItemOfCount", n+1, m);
                  }
                  else {
                     title = OQUtil.localizedString("fmtItemOfCountWithTotal", n+1, m, t);
                  }
                  lastKnownIndex = n;                
               }
            }
            // Runs with autoDisplay on as well, pushing whatever title is currently set.
            setTopTitle();   		
      }
      else {
      	refreshTitle();
      }
      
   }
   
   /**
    * Keeps one sort manager for the controller's life. A non-empty list source is sorted only
    * while unfilteredCount is 0, and focus then moves to the first item; later calls leave order
    * and focus alone. A single-object source becomes the focus only if the sort manager already
    * holds it, otherwise focus is cleared. A null source changes nothing.
    */
   private void setupSortManager() {
   	if (sortManager == null) {
         sortManager = new OQSortManager();
      }
      Object fds = focusDataSource();
      if (fds != null) {
      	if (fds instanceof ArrayList) {
      	  ArrayList<Object> arr = (ArrayList<Object>)fds;
            if (arr.size() > 0) {
               if (sortManager.unfilteredCount == 0) {
                  sortManager.compareNonTextAsText = true;
                  sortManager.sortAndDistributeItemsAmongSections(arr);
                  sortManager.focusItem = sortManager.firstItem;
               }
            }
      	}
      	else {
            // one item
         	if (fds != sortManager.focusItem) {
               if (sortManager.sortIndexForItem(fds) == -1) {
                  sortManager.focusItem = null;
               }
               else {
                  sortManager.focusItem = fds;
               }
         	}
      	}
      }
   }
   
   /**
    * Clears sections. When no layoutId is set and groups exist, it makes one section per group and
    * refills rows in group order. Without attachGroups, a separator follows each group and the
    * last separator is removed: groups [a,b] and [c] give a, b, separator, c. With a layoutId,
    * with no groups, or with autoDisplay and an item, rows is left as it was.
    */
   private void setupView() {
      reset();
      Object item = focusItem();
      if (autoDisplay && item != null) {
         OQLog.logNotYetImplemented("autoDisplay");
      }
      else if (OQUtil.stringIsEmpty(layoutId)) {
         if (groups.size() == 0) {
            OQLog.logNotYetImplemented("Default item group");
         }
         else {
            int size = groups.size();
            for (int i = 0; i < size; i++) {
               ArrayList<OQDisplayDefinition> grp = groups.get(i);
               ArrayList<Object> sec = createSection();
               int ssize = grp.size();
               for (int j = 0; j < ssize; j++) {
                  OQDisplayDefinition dd = grp.get(j);
                  addObjectToSection(dd, sec);
               }
            }        		
            // Cleared before refilling because the adapter shows this list directly.
            rows.clear();
            size = groups.size();
            for (int i = 0; i < size; i++) {
               ArrayList<OQDisplayDefinition> grp = groups.get(i);
               int gsize = grp.size();
               for (int n = 0; n < gsize; n++) {
                  OQDisplayDefinition dd = grp.get(n);
                  rows.add(dd);
               }
               if (!attachGroups) {
                  // add separator row
                  OQDisplayDefinition dd = new OQDisplayDefinition();
                  dd.uid = "separator";
                  rows.add(dd);
               }
            }
            // The size check keeps a lone row, so a single empty group leaves just its separator.
            if (!attachGroups && rows.size() > 1) {
               // drop the trailing separator
               rows.remove(rows.size()-1);
            }
         }
      }
   }
   
/**
 * Empties sections and cached metrics but leaves rows untouched.
 */
private void reset() {
    sections.clear();
    metricArrays.clear();
}
   
/**
 * Pushes the current focus item into the adapter, then updates the controls.
 */
private void reload() {
   reloadData();
   resolveControls(true);
}
   
   /**
    * Clears layout and cached metrics, gives the adapter the current focus item, and calls
    * notifyDataSetChanged() so visible rows are rebuilt for it. mainView() must return the
    * ListView created in onCreateView.
    */
   private void reloadData() {
   layout = null;
   metricArrays.clear();
   // update the data item and reload the list
   ListView list = (ListView) mainView();
   RowAdapter ma = (RowAdapter)list.getAdapter();
   ma.setItem(focusItem());  
   ma.notifyDataSetChanged();
}

private void setSections(ArrayList<Object> newList) {
   if (sections != newList) {
      sections = newList;
      metricArrays.clear();
   }
}

/**
 * Each change to sections also clears metricArrays, so cached metrics never outlive the sections
 * they were built for.
 */
private ArrayList<Object> createSection() {
   ArrayList<Object> ns = new ArrayList<Object>();
   sections.add(ns);
   metricArrays.clear();
   return ns;
}

private void addSection(ArrayList<Object> aSection) {
   sections.add(aSection);
   metricArrays.clear();
}

/**
 * Returns null when the entry is not an ArrayList; an index out of range throws from
 * ArrayList.get.
 */
private ArrayList<Object> sectionAtIndex(int index) {
   Object s = sections.get(index);
   if (s instanceof ArrayList<?>) {
      s = (ArrayList<Object>)s;
   }
   else {
      s = null;
   }
   return (ArrayList<Object>)s;
}

/**
 * Does nothing when the entry at the index is not a list.
 */
private void addObjectToSectionAtIndex(Object anObject, int index) {
   ArrayList<Object> section = sectionAtIndex(index);
   if (section != null) {
      section.add(anObject);
      metricArrays.clear();
   }
}

private void addObjectToSection(Object anObject, ArrayList<Object> section) {
   // Matches by identity, not equals(), so an equal earlier section (an empty one) is not taken
   // for it; a section is found only if it is in sections, as those made by createSection() are.
   int n = OQUtil.indexForItemInArrayList(sections, section);
   if (n >= 0) {
      addObjectToSectionAtIndex(anObject, n);
  }
}

/**
 * Returns the disclosure-indicator drawable id for a row whose tap action navigates, and 0
 * otherwise or whenever a layoutId is set. The index counts separator rows, so it matches adapter
 * positions.
 */
public int accessoryTypeForRowWithIndexPath(int indexPath) {
   int answer = 0;
   if ((OQUtil.stringIsEmpty(layoutId))) {
      OQDisplayDefinition dd = rows.get(indexPath);
      if (dd.tapAction != null) {
         if (dd.tapAction.navigates()) {
               answer = OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator", "drawable");
         }
      }
   }
   return answer;
}

	/**
	 * Handles data store sources only. It registers for updates to the source's id and share key
	 * whether or not the source is loading, and shows the indicator, once, while it loads.
	 */
	private void showActivityIndicatorIfNeeded() {
		Object src = resolvedDataSource();
		if (src != null && src instanceof OQDataStore.OQDataSource) {
      	OQDataStore ds = OQApp.dataStore();
      	String srckey = ds.getSourceIdForSource(src);
      	String shrkey = ds.getShareKeyForSource(src);
         // set the peer to get called when the source we are observing gets touched
         ds.notifyWhenDataSourceUpdated(this, srckey, shrkey);
         if ( 
      		((OQDataStore.OQDataSource)src).isLoading()) {
         	if (!isActivityIndicatorShowing()) {
         		showActivityIndicator();   
         	}   
      	}
      } 
	}
	
   @Override
   public void onDataSourceUpdated(String dataSourceId, String shareKey) {
   	// Stops observing before rebuilding; showActivityIndicatorIfNeeded() registers again on
   	// resume, refresh or a data property change.
   	OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
		if (isActivityIndicatorShowing()) {
			hideActivityIndicator();
		}
		// Order matters: focusItem() needs the sort manager, rows must be rebuilt before the
		// adapter is notified, and the title reads the new focus index.
		setupSortManager();
	   setupView();
		reload();
	   resolveTitle();
	   resolveControls(true);
		resolveErrorView();
   }  
   
	@Override
	public void refreshDataSource() {
		// Registers for updates before rebuilding, so a source that is still loading reaches
		// onDataSourceUpdated when it changes.
		super.refreshDataSource();
		showActivityIndicatorIfNeeded();
		setupSortManager();
	   setupView();
		reload();
	   resolveTitle();
	}

	@Override
	public void controllerDidReceiveProperties(Hashtable<String, Object> props) {
		super.controllerDidReceiveProperties(props);
	}

	@Override
	public void onStart() {
      // The first start decides title ownership and builds the view once; later starts only call
      // through to super.
      if (!viewedOnce) {
            if (!OQUtil.stringIsEmpty(title) || !OQUtil.stringIsEmpty(titleTemplate)) {
              manageTitle = false;
            }
            if (!viewedOnce) {
      			showActivityIndicatorIfNeeded();
            	setupSortManager();
	            setupView();
   	         resolveTitle();
      	      resolveControls(true);
            }
        }
      viewedOnce = true;
      super.onStart();
	}

	@Override
	public void onResume() {
      // Registers again after onPause stopped observing, and reloads the rows for the current
      // focus item.
      showActivityIndicatorIfNeeded();
		reload();
		super.onResume();
	}

	@Override
	public void onPause() {
      OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
      super.onPause();
	}

	@Override
	public Object processViewProperty(String property) {
	   Object answer;
	   // hasNext and hasPrev are answered as Boolean values; every other property goes to super.
	   if (property.equals("hasNext")) {
	      answer = hasNext();
	   }
	   else if (property.equals("hasPrev")) {
	      answer = hasPrev();
	   }
	   else {
	      answer = super.processViewProperty(property);
	   }
	   return answer;
	}

	@Override
	public boolean processInvokeMethodAction(String method, Object param1, Object param2) {
	    boolean answer = false;
	    // next and prev are reported as handled even when they do nothing at either end of the
	    // list.
	    if (method.equals("next")) {
	       next();
	       answer = true;
	    }
	    else if (method.equals("prev")) {
	       prev();
	       answer = true;
	    }
	    else {
	         answer = super.processInvokeMethodAction(method, param1, param2);
	    }
	    return answer;
	}

	/**
	 * Calls super first, then decides what to redo from which keys are present, not from their
	 * values. Style or label-width keys reload only the rows and title. Data, layout, group,
	 * filter or autoDisplay keys also rerun setupSortManager and setupView first. For example, a
	 * map holding only labelStyleId reloads without re-sorting.
	 */
	@Override
	public void applyProperties(Hashtable<String, Object> properties) {
		super.applyProperties(properties);
	
		String propertyName;
		boolean needsReload = false;
		boolean needsRefresh = false;

		propertyName = "minLabelWidth";
		if (properties.containsKey(propertyName)) {      
         needsReload = true;
      }
		propertyName = "maxLabelWidth";
		if (properties.containsKey(propertyName)) {      
         needsReload = true;
      }
      
   	 // any property that affects styles
      propertyName = "styleId";
  		// Every key in this chain sets the same flag, so the checks stop at the first key present.
  		if (properties.containsKey(propertyName)) {      
         needsReload = true;
      }
      else {
         propertyName = "itemStyleId";
     		if (properties.containsKey(propertyName)) {      
            needsReload = true;
         }
         else {
            propertyName = "alternatingItemStyleId";
         	if (properties.containsKey(propertyName)) {      
               needsReload = true;
            }
            else {
               propertyName = "labelStyleId";
            	if (properties.containsKey(propertyName)) {      
                  needsReload = true;
               }
               else {
                  propertyName = "valueStyleId";
                	if (properties.containsKey(propertyName)) {      
                     needsReload = true;
                  }
                  else {
                     propertyName = "badgeStyleId";
                   	if (properties.containsKey(propertyName)) {      
                        needsReload = true;
                     }
                     else {
                        propertyName = "backgroundStyleId";
                      	if (properties.containsKey(propertyName)) {      
                           needsReload = true;
                        }
                     }
                  }
               }
            }
         }
      }   

      propertyName = "dataSource";
      if (properties.containsKey(propertyName)) {
         needsRefresh = true;
      }
      else {
        propertyName = "dataSourceId";
           if (properties.containsKey(propertyName)) {
              needsRefresh = true;
        }
        else {
          propertyName = "dataSourceKeyPath";
           if (properties.containsKey(propertyName)) {
              needsRefresh = true;
           }
           else {
              propertyName = "layoutId";
              if (properties.containsKey(propertyName)) {
                 needsRefresh = true;
              }
              else {
                propertyName = "layoutHeight";
                 if (properties.containsKey(propertyName)) {
                    needsRefresh = true;
                 }
                 else {
                       propertyName = "groups";
                       if (properties.containsKey(propertyName)) {
                          needsRefresh = true;
                       }
                       else {
                          propertyName = "attachGroups";
                          if (properties.containsKey(propertyName)) {
                             needsRefresh = true;
                          }
                          else {
                             propertyName = "filterType";
                             if (properties.containsKey(propertyName)) {
                                needsRefresh = true;
                             }
                             else {
                                propertyName = "autoDisplay";
                                if (properties.containsKey(propertyName)) {
                                   needsRefresh = true;
                                }
                             }                    
                          }
                       }
                 }
              }
           }
        }
     }
      if (needsRefresh) {
      	showActivityIndicatorIfNeeded();
      	setupSortManager();
      	setupView();
         // A refresh always ends in a reload, so the adapter shows the rebuilt rows.
         needsReload = true;
      }
      if (needsReload) {
         reload();
         resolveTitle();
      }
   }



  /**
   * Does nothing with no items, or when the focus item is already the first, compared by identity.
   * Otherwise it moves focus back one item, rebuilds rows, title and controls, then posts
   * viewDidAppear as though the item had just appeared.
   */
  public void prev() {
	   if (sortManager.itemCount == 0) {
	   	return;
	   }
	   
      Object currItem = sortManager.focusItem;
      if (currItem == sortManager.firstItem) {
         return;
      }
      sortManager.prevItemFromFocusItem();
   	setupView();
      reload();
      resolveTitle();
      super.resolveControls(true);
      OQLog.logInfo("Raise event: viewDidAppear - uid = \'%s\'", uid);
      postViewDidAppearAction();
   }
   
   /**
    * Works like prev(), moving toward lastItem instead.
    */
   public void next() {
      if (sortManager.itemCount == 0) {
         return;
      }
      Object currItem = sortManager.focusItem;
      if (currItem == sortManager.lastItem) {
         return;
      }
      sortManager.nextItemFromFocusItem();
	   setupView();
	   reload();
      resolveTitle();
      super.resolveControls(true);
      OQLog.logInfo("Raise event: viewDidAppear - uid = \'%s\'", uid);
      postViewDidAppearAction();
   }
   
   /**
    * False with no items or at the first item; processViewProperty answers hasPrev with this.
    */
   public boolean hasPrev() {
   	return sortManager.itemCount != 0 && sortManager.focusItem != sortManager.firstItem;
   }
   
   public boolean hasNext() {
   	return sortManager.itemCount != 0 && sortManager.focusItem != sortManager.lastItem;
   }

}
