/*
 * Shows a list of tabs and opens the controller behind a tapped tab. On first start,
 * setupViewControllers() turns each visible tab definition into a controller. It fills
 * visibleTabs, which the adapter displays, and viewControllers in the same order, so a row
 * position picks its controller directly. Row views are built by OQUtil. Property changes are only
 * checked by key and logged; they do not rebuild the tabs.
 */
package controllers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQTabDefinition;
import platform.OQUtil;

public class OQListTabController extends OQViewController 
				implements AdapterView.OnItemClickListener {

   /**
    * All tab definitions in declared order; only visible ones reach the list.
    */
   public ArrayList<OQTabDefinition> tabs = new ArrayList<OQTabDefinition>();
   public ArrayList<String> tabIds = new ArrayList<String>();
   public Hashtable<String, OQTabDefinition> tabsById = new Hashtable<String, OQTabDefinition>();
   public Hashtable<String, String> badgesById = new Hashtable<String, String>();
   public String itemStyleId;
   public String badgeStyleId;
   public String backgroundStyleId;

   public boolean showTabNames = true;
   public boolean showTabImages = true;
   public boolean shrinkImagesToStandardSize = true;
   public boolean passDownInheritableDefaults;
   public boolean suppressInheritableDefaultsForSelf;

   /**
    * Shown by the adapter, which holds this list itself; index-aligned with viewControllers.
    */
   public ArrayList<OQTabDefinition> visibleTabs = new ArrayList<OQTabDefinition>();
   public ArrayList<Fragment> viewControllers = new ArrayList<Fragment>();
	
	public String styleId = "list_default";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup theContainer, Bundle savedInstanceState) {
      super.willLoadView();

      ListView list = new ListView(getActivity());
      list.setAdapter(new TabAdapter(getActivity(), visibleTabs));
      list.setOnItemClickListener(this);
      OQUtil.oqHardwireListTabControllerOnCreateView(list);
      
      return super.standardContentView(list);
	}

   private class TabAdapter extends ArrayAdapter<OQTabDefinition> {

      public TabAdapter(Context context, ArrayList<OQTabDefinition> visibleTabs) {
         // The -1 resource ids are not used, because getView() builds every row through OQUtil.
         super(context, -1, -1, visibleTabs);
      }
      
      @Override public View getView(int position, View convertView, ViewGroup parent) {
         OQTabDefinition td = super.getItem(position);
         
         return OQUtil.oqHardwireListTabControllerGetView(td, position, convertView, parent);
      }
   }

   @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position indexes viewControllers directly, which works because it stays aligned with
      // visibleTabs.
      Fragment vc = viewControllers.get(position);
      ((OQMainActivity)getActivity()).pushController(vc);
   }

   /**
    * Runs only while viewControllers is empty, so repeated onStart calls do not add the tabs
    * twice. Visibility is judged against the item and field context of that moment and is not
    * checked again.
    */
   private void setupViewControllers() {
      if (viewControllers.size() == 0) {
      	int size = tabs.size();
      	for (int i = 0; i < size; i++) {
      		OQTabDefinition td = tabs.get(i);
      		boolean isVisible = td.isVisibleForItem(itemContext(), fieldContext());
            // the favorites controller is not listed here
            if (isVisible) {
               // Tabs with this controller id are left out of the list even when visible.
               if (!td.controllerId.equals("listcontroller_favorites_lv")) {

                  if (td.name == null) {
                     // i counts all tabs, not just visible ones, so the third declared tab is
                     // named "Tab 2" even when an earlier tab is hidden.
                     td.name = "Tab " + i;
                  }
                  if (td.image == null) {
                     td.image = "";
                  }
                  Fragment vc = OQApp.controllerManager().controllerFromDefinition(td.controllerId);
                  if (vc == null) {
                   	OQLog.logNotYetImplemented("Creation of placeholder controller");
                  }
                  // Added even when null, which keeps viewControllers the same length as
                  // visibleTabs.
                  viewControllers.add(vc);
                  visibleTabs.add(td);
                  tabIds.add(td.controllerId);
                  // A repeated controller id overwrites the earlier entry here, while the lists
                  // keep both.
                  tabsById.put(td.controllerId, td);

                  // pass down inherited defaults
                  if (passDownInheritableDefaults) {
                     if (vc instanceof OQViewController) {
                     	OQLog.logNotYetImplemented("Pass down inheritable defaults");
                     }
                  }
            	}
            }
      	}
      }
   }
   
   @Override
   public void resolveControls(boolean animated) {
      // Suppression skips the inherited control setup and search bar setup for this controller
      // only.
      if (!suppressInheritableDefaultsForSelf) {
         super.resolveControls(animated);
      }
   }

   @Override
   protected void resolveSearchBar() {
      if (!suppressInheritableDefaultsForSelf) {
         super.resolveSearchBar();
     }
   }
   
   @Override
	public void onStart() {
      // Builds the tab list on the first start; later starts find viewControllers filled and
      // change nothing.
      setupViewControllers();
      super.onStart();
   }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void applyProperties(Hashtable<String, Object> properties) {
		// Only key presence is checked. Style and display keys lead to one log entry, and data or
		// tabs keys to another; nothing is rebuilt.
		super.applyProperties(properties);
		String propertyName;
		boolean needsReload = false;
		boolean needsRefresh = false;

		propertyName = "styleId";
      if (properties.containsKey(propertyName)) {
         needsReload = true;
      }
      else {
         propertyName = "itemStyleId";
         if (properties.containsKey(propertyName)) {
            needsReload = true;
         }
         else {
            propertyName = "badgeStyleId";
            if (properties.containsKey(propertyName)) {
               needsReload = true;
            }
            else {
               propertyName = "showTabImages";
               if (properties.containsKey(propertyName)) {
                  needsReload = true;
               }
               else {
                  propertyName = "showTabNames";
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
      if (needsReload) {
         OQLog.logNotYetImplemented("Style changes");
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
             propertyName = "tabs";
             if (properties.containsKey(propertyName)) {
                needsRefresh = true;
             }
           }
         }
      }

      if (needsRefresh) {
         OQLog.logNotYetImplemented("Data changes");
         needsReload = true;
      }
   }

}
