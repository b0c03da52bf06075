/*
 * Lists the items of the focus data source in a ListView and runs a configured action when a row
 * is tapped. items() yields the data source when it is an ArrayList, else an empty list.
 * sortAndFilterNow hands that list to sortManager, then reload copies sortManager.sortedItems into
 * the adapter and resolves controls, so row positions, tap positions and selectedIndex all index
 * sortedItems. onStart, onResume, both refresh methods and data-related properties re-sort.
 * showActivityIndicatorIfNeeded registers for data-store updates when the source is an
 * OQDataSource. onDataSourceUpdated and onPause unregister, so every update is received once per
 * registration.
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
import java.util.Iterator;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQLayout;
import platform.OQLog;
import platform.OQSortManager;
import platform.OQUtil;

public class OQItemListViewController extends OQViewController implements AdapterView.OnItemClickListener, OQDataStore.OQOnDataSourceUpdatedListener {

	private final int mainViewId = 4439;

	/**
	 * Holds either a single OQConfiguredAction or an ArrayList of them;
	 * enabledTappedItemActionForIndexPath handles both forms, and any other value gives no action.
	 */
	public Object tappedItemAction;

	public static final int kFilterBarTypeNone = 0;
	public static final int kFilterBarTypeNormal = 1;
	public static final int kFilterBarTypeListHeader = 2;
	public static final int kFilterBarTypeTitleBar = 3;
	public static final int kFilterBarTypeAdvanced = 4;

	public int filterType = OQItemListViewController.kFilterType_None;
	public static final int kFilterType_None = 0;
	public static final int kFilterType_ManyTextFields = 1;
	public static final int kFilterType_SpecificTextField = 2;
	public static final int kFilterType_OtherDataType = 3;

	public String filterKey;
	public ArrayList<String> filterKeys;
	public Object filterValue;

	public OQSortManager sortManager;

	public ArrayList<String> scopeTitles;

	public Hashtable<Object, String> categoryBinAliases;

	public String primarySortFormat;
	public String primarySortKey;
	public boolean primarySortAscending;
	public String secondarySortKey;
	public boolean secondarySortAscending;

	public int minimumRowsForIndex;
	public boolean enableIndex;

	public int emptyMatchType;

	/**
	 * Builds the sort manager before any lifecycle call reads it, with compareNonTextAsText on,
	 * and starts both sort keys empty and ascending with an index threshold of 15 rows.
	 */
	public OQItemListViewController() {

		sortManager = new OQSortManager();
		sortManager.compareNonTextAsText = true;

		primarySortKey = "";
		primarySortAscending = true;
		secondarySortKey = "";
		secondarySortAscending = true;

		minimumRowsForIndex = 15;
		displayFilterBar = true;

		emptyMatchType = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.willLoadView();

		ListView list = new ListView(getActivity());

		// The adapter gets a copy, so the clear in reloadData empties only the adapter's list and
		// leaves the data source's own list intact.
		ArrayList<Object> al = new ArrayList<Object>(this.items());
		ItemAdapter ma = new ItemAdapter(this.getActivity(), al);

		list.setAdapter(ma);
		list.setId(mainViewId);

		list.setOnItemClickListener(this);

		OQUtil.oqHardwireItemListViewControllerOnCreateView(list);

		return super.standardContentView(list);
	}

	/**
	 * Returns the data source list itself, not a copy, when it is an ArrayList; a null or non-list
	 * source gives a new empty list, so callers get a non-null result.
	 */
	public ArrayList<Object> items() {
		Object resolvedDs = focusDataSource();
		if( ! (resolvedDs instanceof ArrayList<?>))
			return new ArrayList<Object>();

		return (ArrayList<Object>) resolvedDs;
	}

	private class ItemAdapter extends ArrayAdapter<Object> {

		public ItemAdapter(Context context, ArrayList<Object> itms) {
			// The -1 resource and field ids are not used for rows, because getView builds each row
			// through OQUtil instead of the ArrayAdapter default.
			super(context, -1, -1, itms);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return OQUtil.oqHardwireItemListViewControllerGetView(super.getItem(position), position, convertView, parent);
		}

	}

	private void reloadData() {

		ListView list = (ListView)this.mainView();
		if(list != null) {
			// Replaces the adapter's contents with sortedItems in order, which keeps adapter
			// positions equal to sortedItems indexes for onItemClick.
			ItemAdapter ma = (ItemAdapter) list.getAdapter();

			ma.clear();

			ma.addAll(this.sortManager.sortedItems);

			ma.notifyDataSetChanged();
		}
	}

	@Override
	public void refreshDataSource() {
		super.refreshDataSource();

		showActivityIndicatorIfNeeded();
		sortAndFilterNow();
	}

	@Override
	public void reloadAndRefreshDataSource() {
		super.reloadAndRefreshDataSource();

		showActivityIndicatorIfNeeded();
		sortAndFilterNow();
	}

	public boolean allowSelection;
	/**
	 * Gives null whenever allowSelection is false, so itemContext is null and selectedIndex is -1
	 * then.
	 */
	public Object focusItem() {
		return !allowSelection ? null : sortManager.focusItem;
	}

	public int itemCount() {
		return sortManager.itemCount;
	}

	public int lastIndex() {
		// Gives -1 when no items are visible.
		return sortManager.itemCount - 1;
	}

	public int selectedIndex() {

		int i = -1;
		Object fi = focusItem();
		if(fi != null) {
			// A position in the sorted, filtered order, not in the raw data source.
			i = sortManager.sortIndexForItem(fi);
		}

		return i;
	}

	/**
	 * Counts items before filtering, while visibleCount counts those left after it; e.g. 40 items
	 * with 12 matching a filter give 40 and 12.
	 */
	public int totalCount() {
		return sortManager.unfilteredCount;
	}

	public int visibleCount() {
		return sortManager.itemCount;
	}

	/**
	 * Counts items whose oqmi_viewDate is set. It walks all items, those a filter hides too, as
	 * totalCount counts them; visibleViewedCount walks sortedItems.
	 */
	public int totalViewedCount() {
		int count = 0;

		ArrayList<Object> itms = this.items();
		if(itms == null) {
			count = 0;
		}
		else {
			Iterator<Object> iterator = itms.iterator();
			while(iterator.hasNext()) {
				Object ct = iterator.next();
				Object value = OQUtil.valueForKeyPath(ct, "oqmi_viewDate");
				if(value != null) {
					count++;
				}
			}
		}

		return count;
	}

	public int visibleViewedCount() {
		int count = 0;

		// A null sortedItems, as before any sort, counts as 0.
		if(sortManager.sortedItems == null) {
			count = 0;
		}
		else {
			Iterator<Object> iterator = sortManager.sortedItems.iterator();
			while(iterator.hasNext()) {
				Object ct = iterator.next();
				Object value = OQUtil.valueForKeyPath(ct, "oqmi_viewDate");
				if(value != null) {
					count++;
				}
			}
		}

		return count;
	}

	public boolean grouped;
	public ArrayList<Object> categoryBins;

	@Override
	public Object itemContext() {
		return focusItem();
	}

	public int filterBarType;
	public boolean displayFilterBar;

	public boolean displayScopeBar;

	public float rowHeight;

	public boolean autoCategorize;
	public boolean autoDrilldown;
	public boolean autoDisplay;

	/**
	 * Looks up the item at position in sortedItems and returns the first action whose
	 * actionEnabledForItemAndKey accepts it; e.g. for a list [A disabled, B enabled, C enabled] it
	 * returns B. Each list element is cast to OQConfiguredAction, so any other element type throws
	 * ClassCastException.
	 */
	public OQConfiguredAction enabledTappedItemActionForIndexPath(int position) {
		Object itm = sortManager.sortedItems.get(position);
		if(tappedItemAction instanceof OQConfiguredAction) {
			OQConfiguredAction a = (OQConfiguredAction) tappedItemAction;
			if(a.actionEnabledForItemAndKey(itm, null))
				return a;
		}
		else if(tappedItemAction instanceof ArrayList<?>) {
			ArrayList<?> tappedItemActions = (ArrayList<?>)tappedItemAction;
			Iterator<?> iterator = tappedItemActions.iterator();
			while(iterator.hasNext()) {
				OQConfiguredAction a = (OQConfiguredAction)iterator.next();
				if(a.actionEnabledForItemAndKey(itm, null))
					return a;
			}
		}

		return null;
	}

	// Returns the drawable id of the row's accessory image, or 0 for none.
	public int accessoryTypeForRowWithIndexPath(int indexPath) {

		int resourceId = 0;

		// A disclosure button action wins over the tapped action; otherwise an indicator shows
		// only when the enabled tapped action navigates.
		if(disclosureButtonAction != null) {
			resourceId = OQUtil.resourceIdFromName("btn_accessory_detail_disclosure", "drawable");
		}
		else {
			OQConfiguredAction ca = this.enabledTappedItemActionForIndexPath(indexPath);
			if(ca != null && ca.navigates()) {
				resourceId = OQUtil.resourceIdFromName("btn_accessory_disclosure_indicator", "drawable");
			}
		}

		return resourceId;
	}

	public String backgroundStyleId;
	public String itemBackgroundImageStyleId;
	public String itemBackgroundImageUrl;
	public String alternatingItemBackgroundImageStyleId;
	public String alternatingItemBackgroundImageUrl;
	public String itemStyleId;
	public String alternatingItemStyleId;

	// attribute: enableHeaders
	public boolean enableHeaders;
	public String headerStyleId;
	public String footerStyleId;

	public OQConfiguredAction disclosureButtonAction;
	// Badge key path
	public String badgeKeyPath;
	public String badgeTemplate;
	public String badgeFormat;
	public String badgeStyleId;

	public String layoutId;
	public OQLayout layout;
	public String layoutLabelStyleId;

	public String styleId;
	public String filterStyleId;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		this.focusItem();
		// The adapter was filled from sortedItems in order, so the clicked position indexes the
		// same item here.
		Object itm = this.sortManager.sortedItems.get(position);

		OQConfiguredAction ca = this.enabledTappedItemActionForIndexPath(position);
		if(ca != null) {
			ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(itm, null, this.itemIdKeyPath, null, null);
		}
	}

	/**
	 * Rebuilds sortManager's sorted items from items() and then calls reload, so rows and controls
	 * always follow a sort.
	 */
	public void sortAndFilterNow() {

		OQLog.logNotYetImplemented("Full sort manager");

		ArrayList<Object> arr = this.items();
		if(arr instanceof ArrayList<?>) {
			sortManager.sortAndDistributeItemsAmongSections(arr);
		}
		else {
			OQLog.logWarning("Attempt to databind a non-array to OQItemListViewController.");
		}

		this.reload();
	}

	@Override
	public void applyProperties(Hashtable<String, Object> properties) {
		super.applyProperties(properties);

		// Index, header, scope and filter bar options are not applied yet.
		if(
			properties.containsKey("enableIndex") ||
			properties.containsKey("enableHeaders") ||
			properties.containsKey("minimumRowsForIndex") ||
			properties.containsKey("displayCountBar") ||
			properties.containsKey("scopeTitles") ||
			properties.containsKey("displayScopeBar") ||
			properties.containsKey("displayFilterBar") ||
			properties.containsKey("filterBarType") ||
			properties.containsKey("filterStyleId")
		) {
		}
		else if(properties.containsKey("controlStyleId")) {
		}

		// Display-only properties need just a reload, but a data property clears this flag below
		// because sortAndFilterNow already reloads; e.g. {styleId, primarySortKey} sorts once and
		// reloads once, not twice.
		boolean displayChange = false;
		if(
			properties.containsKey("allowSelection") ||
			properties.containsKey("layoutId") ||
			properties.containsKey("styleId") ||
			properties.containsKey("itemStyleId") ||
			properties.containsKey("alternatingItemStyleId") ||
			properties.containsKey("badgeStyleId") ||
			properties.containsKey("headerStyleId") ||
			properties.containsKey("footerStyleId") ||
			properties.containsKey("backgroundStyleId") ||
			properties.containsKey("itemBackgroundImageStyleId") ||
			properties.containsKey("itemBackgroundImageUrl") ||
			properties.containsKey("alternatingItemBackgroundImageStyleId") ||
			properties.containsKey("alternatingItemBackgroundImageUrl")
		) {

			displayChange = true;
		}

		if(
			properties.containsKey("displayCountBar") ||
			properties.containsKey("dataSource") ||
			properties.containsKey("dataSourceId") ||
			properties.containsKey("dataSourceKeyPath") ||
			properties.containsKey("primarySortFormat") ||
			properties.containsKey("primarySortKey") ||
			properties.containsKey("primarySortAscending") ||
			properties.containsKey("secondarySortKey") ||
			properties.containsKey("secondarySortAscending") ||
			properties.containsKey("filterKeys") ||
			properties.containsKey("filterKey") ||
			properties.containsKey("emptyMatchType") ||
			properties.containsKey("filterValue")
		) {

			// Registers for data-store updates before the sort, so a source that is still loading
			// triggers another sort when it finishes.
			showActivityIndicatorIfNeeded();

			this.sortAndFilterNow();

			displayChange = false;
		}

		if(displayChange)
			this.reload();
	}

	/**
	 * Rows are rebuilt before controls are resolved, so controls see the new contents.
	 */
	public void reload() {
		this.reloadData();
		this.resolveControls(true);
	}

	@Override
	public void onDataSourceUpdated(String dataSourceId, String shareKey) {
		// Unregisters from every source first, so each registration yields one callback; the next
		// showActivityIndicatorIfNeeded call registers again.
		OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
		this.sortAndFilterNow();

		if(this.isActivityIndicatorShowing())
			this.hideActivityIndicator();

		this.resolveErrorView();
	}

	/**
	 * Acts only for an OQDataSource: it shows the indicator while the source is loading and
	 * registers for updates whether or not it is loading.
	 */
	private void showActivityIndicatorIfNeeded() {

		Object src = this.resolvedDataSource();
		if(src != null && src instanceof OQDataStore.OQDataSource) {
			OQDataStore ds = OQApp.dataStore();
			String srckey = ds.getSourceIdForSource(src);
			String shrkey = ds.getShareKeyForSource(src);

			if(((OQDataStore.OQDataSource) src).isLoading()) {
				if(!this.isActivityIndicatorShowing())
					this.showActivityIndicator();
			}

			ds.notifyWhenDataSourceUpdated(this, srckey, shrkey);
		}
	}

	@Override
	public void onStart() {
		// An empty title falls back to the localized "strItems" string before the title is
		// refreshed.
		if(OQUtil.stringIsEmpty(title))
			title = OQUtil.localizedString("strItems");

		refreshTitle();

		this.showActivityIndicatorIfNeeded();

		sortAndFilterNow();

		super.onStart();
	}

	@Override
	public void onResume() {

		// Registers again for the updates that onPause stopped, and re-sorts on every resume, so
		// changes made while the screen was hidden show up.
		this.showActivityIndicatorIfNeeded();
		sortAndFilterNow();

		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops update callbacks while paused. onResume registers again through
		// showActivityIndicatorIfNeeded.
		OQApp.dataStore().stopNotifyingObserverByAnyDataSource(this);
		super.onPause();
	}

}
