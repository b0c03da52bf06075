/*
 * Holds items sorted into sections plus a focus item for stepping through them.
 * sortAndDistributeItemsAmongSections must run first: it fills sections, titles, divider values,
 * the first and last item and sortedItems, which sortIndexForItem and the focus-stepping methods
 * then read. Sorting and filtering are handed to OQUtil.oqHardwireSortAndFilter, and the result
 * always goes into one section.
 */
package platform;

import dataType.OQDataType;

import java.util.ArrayList;
import java.util.Hashtable;

public class OQSortManager {
	
	public static final int			kEmptyMatchesNone								= 0;					// used only with filter criteria; no empty items match filter
	public static final int			kEmptyMatchesAll								= 1;					// used only with filter criteria; all empty items match filter
	public static final int			kEmptyMatchesEmpty								= 2;					// used only with filter criteria; only empty items match filter

	
	public ArrayList<ArrayList<Object>>	sections;
	public ArrayList<String>			sectionIndexTitles;
	public ArrayList<String>			sectionTitles;
	public ArrayList<Object>	dividerValues;
	public ArrayList<Object>	sortedItems;
	public boolean						enableIndex, enableHeaders;
	public boolean						compareNonTextAsText;
	public String 						primarySortKey;
	public boolean 						primarySortAscending;					// if true (default), sort is ascending; if false sort is descending
	public ArrayList<String> 			additionalSortKeys;
	public ArrayList<Object> 			additionalSortAscendings;				// array of NSNumbers corresponding with keys in additionalSortKeys
	public String						format;									// OQString format
	public boolean						autoCategorize;
	public Object 						firstItem;
	public Object 						lastItem;
	
	// supports filtering
	public Object								filter;
	public Hashtable<Object, String>		categoryBinAliases;
	public ArrayList<String>						_filterKeyPaths;
	public String								filterFormat;
	public int									emptyMatchType;					// one of OQSortManager.kEmptyMatches*
	public int									unfilteredCount;
	public int									itemCount;
	public int									sectionCount;
	public ArrayList<Object>					categoryBins;
	
	public OQDataType							type;
	public Object 								focusItem;
	
	public OQSortManager() {
		sections = new ArrayList<ArrayList<Object>>();
		sectionIndexTitles = new ArrayList<String>();
		sectionTitles = new ArrayList<String>();
		dividerValues = new ArrayList<Object>();
		sortedItems = new ArrayList<Object>();
		primarySortKey = "";
		primarySortAscending = true;
		additionalSortKeys = new ArrayList<String>();
		additionalSortAscendings = new ArrayList<Object>();
		emptyMatchType = kEmptyMatchesNone;
		type = OQDataType.Unknown;
	}
	
	/**
	 * Rebuilds all derived state from scratch; an empty input or filter result leaves one empty
	 * section and no sortedItems.
	 */
	public void sortAndDistributeItemsAmongSections(ArrayList<Object> unsortedArray) {
		ArrayList<Object> 		result;
		
		sections.clear();
		sectionIndexTitles.clear();
		sectionTitles.clear();
		dividerValues.clear();
		firstItem = null;
		lastItem = null;
		itemCount = 0;
		// Counted before filtering, so it can exceed itemCount when the filter drops items.
		unfilteredCount = unsortedArray.size();
		OQLog.logNotYetImplemented();
		result = OQUtil.oqHardwireSortAndFilter(unsortedArray);
		// The section gets its own copy while sortedItems keeps the returned list, so adding or
		// removing items in one does not change the other; titles are blank and the divider value
		// is 0.
		sections.add(new ArrayList<Object>(result));
		sectionIndexTitles.add("");
		sectionTitles.add("");
		dividerValues.add(0);
		itemCount = result.size();
		if (itemCount > 0) {
			firstItem = result.get(0);
			lastItem = result.get(itemCount - 1);
		}
		sortedItems = result;
	}
	
	/**
	 * Counts positions across all sections in order and matches by identity, not equals; returns
	 * -1 when the item is absent.
	 */
	public int sortIndexForItem(Object item) {
		int						result;
 		
		result = 0;
		for (ArrayList<Object> s : sections) {
			for (Object itm : s) {
				if (itm == item) {
					return result;
				}
				result++;
			}
		}
		return -1;
	}
	
	public Object prevItemFromFocusItem() {
		int				ip;
		int				section, row;
		
		// The focus item's index in sortedItems is used as a row in section 0. Example: focus at
		// index 0 gives row -1, section drops to -1, the loop ends and focus becomes firstItem.
		ip = OQUtil.indexForItemInArrayList(sortedItems, focusItem);
		if (ip < 0) {
			return focusItem = firstItem;
		}
		section = 0;
		row = ip - 1;
		ArrayList<Object> s = sections.get(section);
		while (section >= 0) {
			if (row >= 0) {
				return focusItem = s.get(row);
			}
			if (--section >= 0) {
				s = sections.get(section);
				row = s.size() - 1;
			}
		}
		return focusItem = firstItem;
	}
	
	public Object nextItemFromFocusItem() {
		int				ip;
		int				section, row;
		
		// Example with three items in one section: focus at index 1 moves to row 2; focus at index
		// 2 gives row 3, past the section, so row resets to 0 for the next section and, with none
		// left, focus becomes lastItem.
		ip = OQUtil.indexForItemInArrayList(sortedItems, focusItem);
		if (ip < 0) {
			return focusItem = lastItem;
		}
		section = 0;
		row = ip + 1;
		int sc = sections.size();
		for (section = 0; section < sc; section++) {
			ArrayList<Object> s = sections.get(section);
			int rc = s.size();
			if (row < rc) {
				return focusItem =  s.get(row);
			}
			row = 0;
		}
		return focusItem = lastItem;
	}
	
	/**
	 * Reports false in every case, whatever filter holds.
	 */
	public boolean isFiltering() {
		return false;
	}

}
