/*
 * Holds one tab bar's settings, builds its tabs in a FragmentTabHost and fills each tab with its
 * root controller. setupTabs walks the tab definitions and skips any not visible for the current
 * item. It records each remaining one in tabIds and tabsById, and adds an indicator view and an
 * OQTabContainerFragment for each tab that is not a system item. Later, setupTab looks a
 * definition up by id, gets its controller, may copy inheritable styles and actions into it, binds
 * it to this bar's focus data and hands it to the container. Data comes from dataSource, or else
 * from the app data store by id and share key, narrowed by a key path.
 */
package controllers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQTabDefinition;
import platform.OQTabInheritableProperties;
import platform.OQUtil;

public class OQTabBarController implements OQDataStore.OQDataBind, OQTabInheritableProperties
	{
	public String uid;		
	public String tag;
	public String styleId;
	public String backgroundStyleId;
	public String badgeStyleId;
	public String itemStyleId;
	public String tabBarStyleId;
	public Object dataSource;
	public String dataSourceId;
	public String dataSourceShareKey;
	public String dataSourceKeyPath;
	public String itemIdKeyPath;
	public Date viewCreated;
	public Date viewLastAppeared;
	public double lifetimeVisible;
	public boolean showTabNames;
	public boolean showTabImages;
	public boolean shrinkImagesToStandardSize;
	public ArrayList<OQTabDefinition> tabs;
	public Hashtable<String, String> badgesById;
	/**
	 * Doubles as the built flag: setupTabs builds only while this list is empty, so a second call
	 * leaves the tab host as it is.
	 */
	public ArrayList<String> tabIds;
	/**
	 * setupTab looks definitions up here by controllerId; a duplicate controllerId overwrites the
	 * earlier definition here, while tabIds keeps both entries.
	 */
	public Hashtable<String, OQTabDefinition> tabsById;
	
	public String titleBarStyleId;
	public String toolBarStyleId;
	public String searchStyleId;
	public int searchBarType = 0;
	public OQConfiguredAction searchAction;
	public ArrayList<OQConfiguredAction> actions;
	public ArrayList<OQConfiguredAction> centerTitleActions;
	boolean centerTitleMomentary = true;
	public OQConfiguredAction centerTitleTapAction;
	public ArrayList<OQConfiguredAction> leftTitleActions;
	public boolean leftTitleMomentary = true;
	public ArrayList<OQConfiguredAction> rightTitleActions;
	public boolean rightTitleMomentary = true;
	public OQConfiguredAction shakeAction;
	public OQConfiguredAction viewDidAppearAction;
	public String bannerContentTemplate;
	public boolean bannerContentIsUrl = true;
	public boolean bannerOnBottom = true;
	public String bannerTransition;
	/**
	 * When true, setupTab copies this bar's style ids, search, actions and banner into each tab's
	 * OQViewController and sets its title from the tab name.
	 */
	public boolean passDownInheritableDefaults;
	public boolean suppressInheritableDefaultsForSelf;
	
	/**
	 * Fills only gaps in oqvc: a style id when oqvc's is empty, a single action when oqvc's is
	 * null, and a list when oqvc's is null or empty. The momentary flags and search bar type move
	 * only together with their list or action. Banner settings differ: any non-empty template on
	 * tc overwrites all four of oqvc's banner fields. Lists are assigned by reference, so both
	 * objects then share the same ArrayList.
	 */
	public static void passDownInheritableTabProperties(OQTabInheritableProperties tc, OQViewController oqvc)
		{
		if (!OQUtil.stringIsEmpty(tc.getTitleBarStyleId()) && OQUtil.stringIsEmpty(oqvc.titleBarStyleId))
			oqvc.titleBarStyleId = tc.getTitleBarStyleId();
		if (!OQUtil.stringIsEmpty(tc.getToolBarStyleId()) && OQUtil.stringIsEmpty(oqvc.toolBarStyleId))
			oqvc.toolBarStyleId = tc.getToolBarStyleId();
		if (!OQUtil.stringIsEmpty(tc.getSearchStyleId()) && OQUtil.stringIsEmpty(oqvc.searchStyleId))
			oqvc.searchStyleId = tc.getSearchStyleId();
		if (tc.getSearchAction() != null && oqvc.searchAction == null)
			{
			oqvc.searchBarType = tc.getSearchBarType();
			oqvc.searchAction = tc.getSearchAction();
			}
		
		ArrayList<OQConfiguredAction> controllerActions = oqvc.actions;
		ArrayList<OQConfiguredAction> tabActions = tc.getActions();
		if (tabActions != null && tabActions.size() > 0 && (controllerActions == null || controllerActions.size() == 0))
			oqvc.actions = tabActions;
		controllerActions = oqvc.centerTitleActions;
		tabActions = tc.getCenterTitleActions();
		if (tabActions != null && tabActions.size() > 0 && (controllerActions == null || controllerActions.size() == 0))
			{
			oqvc.centerTitleActions = tabActions;
			oqvc.centerTitleMomentary = tc.getCenterTitleMomentary();
			}
		if (tc.getCenterTitleTapAction() != null && oqvc.centerTitleTapAction == null)
			oqvc.centerTitleTapAction = tc.getCenterTitleTapAction();
		controllerActions = oqvc.leftTitleActions;
		tabActions = tc.getLeftTitleActions();
		if (tabActions != null && tabActions.size() > 0 && (controllerActions == null || controllerActions.size() == 0))
			{
			oqvc.leftTitleActions = tabActions;
			oqvc.leftTitleMomentary = tc.getLeftTitleMomentary();
			}
		controllerActions = oqvc.rightTitleActions;
		tabActions = tc.getRightTitleActions();
		if (tabActions != null && tabActions.size() > 0 && (controllerActions == null || controllerActions.size() == 0))
			{
			oqvc.rightTitleActions = tabActions;
			oqvc.rightTitleMomentary = tc.getRightTitleMomentary();
			}
		if (tc.getShakeAction() != null && oqvc.shakeAction == null)
			oqvc.shakeAction = tc.getShakeAction();
		if (!OQUtil.stringIsEmpty(tc.getBannerContentTemplate()))
			{
			oqvc.bannerContentTemplate = tc.getBannerContentTemplate();
			oqvc.bannerContentIsUrl = tc.getBannerContentIsUrl();
			oqvc.bannerOnBottom = tc.getBannerOnBottom();
			oqvc.bannerTransition = tc.getBannerTransition();
			}
		}
		
	public void setDataSource(Object ds) {dataSource = ds;}
	public Object getDataSource() {return dataSource;}
	public void setDataSourceId(String dsi) {dataSourceId = dsi;}
	public String getDataSourceId() {return dataSourceId;}
	public void setDataSourceShareKey(String dsk) {dataSourceShareKey = dsk;}
	public String getDataSourceShareKey() {return dataSourceShareKey;}
	public void setDataSourceKeyPath(String dsk) {dataSourceKeyPath = dsk;}
	public String getDataSourceKeyPath() {return dataSourceKeyPath;}
	public Object getResolvedDataSource() {return resolvedDataSource();}
	public Object getFocusDataSource() {return focusDataSource();}
	public Object getListContext() {return listContext();}
	public Object getItemContext() {return itemContext();}
	public String getFieldContext() {return fieldContext();}
	public void setItemIdKeyPath(String ik) {itemIdKeyPath = ik;}
	public String getItemIdKeyPath() {return itemIdKeyPath;}
	/**
	 * Prefers a directly set dataSource and otherwise asks the app data store. If the result is an
	 * OQDataSource and itemIdKeyPath is empty, it fills itemIdKeyPath from that source as a side
	 * effect, so the value sticks for later calls.
	 */
	public Object resolvedDataSource()
		{
		Object src = dataSource;
		if (src == null)
			src = OQApp.dataStore().getSource(this.dataSourceId, this.dataSourceShareKey);
		if (src != null && src instanceof OQDataStore.OQDataSource && OQUtil.stringIsEmpty(this.itemIdKeyPath))
			this.itemIdKeyPath = ((OQDataStore.OQDataSource)src).getItemIdKeyPath();
		return src;
		}
	/**
	 * Narrows the resolved source by this bar's dataSourceKeyPath if one is set, otherwise by an
	 * OQDataSource's root key path; with neither, the source comes back unchanged.
	 */
	public Object focusDataSource()
		{
		Object src = this.resolvedDataSource();
		if (src != null)
			{
			String k = null;
			if (!OQUtil.stringIsEmpty(this.dataSourceKeyPath))
				k = this.dataSourceKeyPath;
			else if (src instanceof OQDataStore.OQDataSource)
				k = ((OQDataStore.OQDataSource)src).getRootKeyPath();
			if (k != null)
				src = OQUtil.valueForKeyPath(src, k, "Getting object value");
			}
		return src;
		}
	public Object listContext()
		{
		Object src = this.focusDataSource();
		// Any focus value that is not an ArrayList counts as no list.
		if (src == null || !(src instanceof ArrayList)) src = null;
		return src;
		}
	/**
	 * A non-empty list yields its first element; an empty list or a non-list value is returned as
	 * is. For example, a focus of [a, b] gives a.
	 */
	public Object itemContext()
		{
		Object o = this.focusDataSource();
		if (o != null && o instanceof ArrayList && ((ArrayList)o).size() > 0)
			o = ((ArrayList)o).get(0);
		return o;
		}
	/**
	 * A tab bar never supplies a field context, so tab visibility is judged with null here.
	 */
	public String fieldContext(){return null;}
	public String getTitleBarStyleId() {return titleBarStyleId;}
	public String getToolBarStyleId() {return toolBarStyleId;}
	public String getSearchStyleId() {return searchStyleId;}
	public int getSearchBarType() {return searchBarType;}
	public OQConfiguredAction getSearchAction() {return searchAction;}
	public ArrayList<OQConfiguredAction> getActions() {return actions;}
	public ArrayList<OQConfiguredAction> getCenterTitleActions() {return centerTitleActions;}
	public boolean getCenterTitleMomentary() {return centerTitleMomentary;}
	public OQConfiguredAction getCenterTitleTapAction() {return centerTitleTapAction;}
	public ArrayList<OQConfiguredAction> getLeftTitleActions() {return leftTitleActions;}
	public boolean getLeftTitleMomentary() {return leftTitleMomentary;}
	public ArrayList<OQConfiguredAction> getRightTitleActions() {return rightTitleActions;}
	public boolean getRightTitleMomentary() {return rightTitleMomentary;}
	public OQConfiguredAction getShakeAction() {return shakeAction;}
	public String getBannerContentTemplate() {return bannerContentTemplate;}
	public boolean getBannerContentIsUrl() {return bannerContentIsUrl;}
	public boolean getBannerOnBottom() {return bannerOnBottom;}
	public String getBannerTransition() {return bannerTransition;}
	
	/**
	 * Runs once a tab's container fragment is ready, with the tab's controllerId. tabsById must
	 * already hold that id from setupTabs; otherwise td is null and reading td.controllerId throws
	 * a NullPointerException.
	 */
	public void setupTab(String tabId, OQTabContainerFragment tabContainer)
		{
		OQTabDefinition td = tabsById.get(tabId);
		Fragment vc = OQApp.controllerManager().controllerFromDefinition(td.controllerId);
		// A null controller gets no defaults and no data, and the check at the end keeps it out of
		// the container.
		if (vc == null)
			{
			OQLog.logNotYetImplemented("Creation of placeholder controller");
			}
		// Only in this branch is the tab name written over the controller's title template.
		if (passDownInheritableDefaults && vc instanceof OQViewController)
			{
			passDownInheritableTabProperties(this, (OQViewController)vc);
			((OQViewController)vc).titleTemplate = td.name;
			}

		// focusDataSource runs before itemIdKeyPath is read, so a key path taken from the data
		// source is already in place. The controller receives this data only if it has neither a
		// source nor a source id, so a controller with its own binding keeps it.
		Object focusItem = this.focusDataSource();
		if (focusItem != null && vc instanceof OQDataStore.OQDataBind)
			{
			Object src = ((OQDataStore.OQDataBind)vc).getDataSource();
			String srcId = ((OQDataStore.OQDataBind)vc).getDataSourceId();
			if (src == null && OQUtil.stringIsEmpty(srcId))
				{
				((OQDataStore.OQDataBind)vc).setDataSource(focusItem);
				((OQDataStore.OQDataBind)vc).setItemIdKeyPath(this.itemIdKeyPath);
				}
			}
		
		if (vc != null)
			tabContainer.replaceFragment(vc, false);
		}
	
	/**
	 * Creates any missing collection first. Visibility is judged against itemContext at the time
	 * of the call, and each visible definition lacking a name or image gets a default.
	 */
	public void setupTabs(FragmentTabHost tabHost)
		{
		if (tabs == null) tabs = new ArrayList<OQTabDefinition>();
		if (tabIds == null) tabIds = new ArrayList<String>();
		if (tabsById == null) tabsById = new Hashtable<String, OQTabDefinition>();
		if (tabIds.size() == 0)
			{
			int tabNum = -1;
			int n = tabs.size();
			for (int i = 0; i < n; ++i)
				{
				OQTabDefinition td = tabs.get(i);
				// tabNum counts only the tabs added to the tab widget, so it matches the child
				// index there, while i still counts all definitions. For example, if tab 0 is
				// hidden, definition 1 gets tabNum 0 and default name "Tab 1".
				if (!td.isVisibleForItem(this.itemContext(), this.fieldContext())) continue;
				if (td.name == null)
					td.name = "Tab "+i;
				if (td.image == null)
					td.image = "";
				OQApp.controllerManager().controllerClassFromDefinition(td.controllerId);
				tabIds.add(td.controllerId);
				tabsById.put(td.controllerId, td);
				String tn = td.name;
				// A system-item tab is still recorded in tabIds and tabsById above, but it gets no
				// tab in the host and does not advance tabNum.
				if (tn.startsWith("UITabBarSystemItem"))
					OQLog.logNotYetImplemented("Standard system item tabs");
				else
					{
					tabNum++;
					TabHost.TabSpec ts = tabHost.newTabSpec(td.controllerId);
					
					// Inflate a tab layout
					int rid = OQUtil.resourceIdFromName("tab", "layout");
					View view = LayoutInflater.from(OQApp.activity()).inflate(rid, null);
					
					// Find and adjust the view components
					rid = OQUtil.resourceIdFromName("TabImageView", "id");
					ImageView iv = (ImageView)view.findViewById(rid);
					rid = OQUtil.resourceIdFromName("TabTextView", "id");
					TextView tv = (TextView)view.findViewById(rid);

					// Forces the icon to 32dp square, whatever size the inflated layout gives it.
					int dim = OQUtil.convertDpToPx(32);
					iv.getLayoutParams().width = dim;
					iv.getLayoutParams().height = dim;
					// The image name selects two drawables, name_action for the selected state and
					// name_fore for every other state, with a fallback to the tab_unknown pair
					// when resourceIdFromName returns 0. For example, image "home" looks for
					// home_action and home_fore.
					int rres = OQUtil.resourceIdFromName(td.image+"_action", "drawable");
					if (rres == 0) rres = OQUtil.resourceIdFromName("tab_unknown_action", "drawable");
					int nres = OQUtil.resourceIdFromName(td.image+"_fore", "drawable");
					if (nres == 0) nres = OQUtil.resourceIdFromName("tab_unknown_fore", "drawable");
					StateListDrawable states = new StateListDrawable();
					states.addState(new int[] {android.R.attr.state_selected}, OQApp.resources().getDrawable(rres));
					// The empty state set matches every state, and StateListDrawable uses the
					// first match, so it has to be added after the selected state.
					states.addState(new int[] {}, OQApp.resources().getDrawable(nres));
					iv.setImageDrawable(states);
					iv.setBackgroundColor(Color.TRANSPARENT);
					tv.setText(tn);
					tv.setTextSize(11);
					tv.setTypeface(null, Typeface.BOLD);
					tv.setBackgroundColor(Color.TRANSPARENT);
					OQUtil.oqHardwireTabTextColor(tv);
					
					// Set the tab indicator
					ts.setIndicator(view);
					Bundle b = new Bundle();
					// The container fragment reads this "uid" argument as its root id, and the tab
					// tag is the same controllerId, which is what the container later passes to
					// setupTab.
					b.putString("uid", td.controllerId);
					tabHost.addTab(ts, OQTabContainerFragment.class, b);
					final int fTab = tabNum; 
					final TabHost fHost = tabHost; 
					final String fId = td.controllerId;
					// getChildAt(tabNum) finds the view of the tab just added, because tabNum
					// counts only the tabs placed in the widget.
					View tabView =tabHost.getTabWidget().getChildAt(tabNum);
					// Tapping the already selected tab pops its stack back to the root controller
					tabView.setOnClickListener(new View.OnClickListener()
						{
						@Override
						public void onClick(View v)
							{
							// The pop is posted to the main looper rather than run inline, so it
							// runs after this click handler and the tab switch below have
							// finished.
							if (fHost.getCurrentTabTag().equals(fId))
								{
								Handler mainHandler = new Handler(OQApp.context().getMainLooper());
								mainHandler.post(new Runnable()
									{
									@Override
									public void run()
										{
										OQApp.mainActivity().popToRootViewController();
										}
									});
								}
							// Runs whether or not the pop was posted, so a tap on any other tab
							// switches to it.
							fHost.setCurrentTab(fTab);
							}
						});
					OQUtil.oqHardwireTabColor(tabHost, tabNum);
					}
				}
			}
		}

	public Object processViewProperty(String property)
		{
		Object o = null;
		// An unknown key path is logged and yields null.
		if (OQUtil.hasValueForKeyPath(this, property))
			o = OQUtil.valueForKeyPath(this, property);
		else
			{
			OQLog.logCritical("Unable to process view property: %s", property);
			}
		return o;
		}
	
	/**
	 * Names are selector-style strings. Each known name casts its parameters to the types its
	 * target takes, so a wrong type throws ClassCastException, and a null method name throws
	 * NullPointerException. Returns true only for a name it recognises.
	 */
	public boolean processInvokeMethodAction(String method, Object param1, Object param2)
		{
		boolean handled = false;
		if (method.equals("setTabBadge:toValue:"))
			{
			setTabBadgeToValue((String)param1, (String)param2);
			handled = true;
			}
		else if (method.equals("setLoadedBadge:"))
			{
			setLoadedBadge((Hashtable)param1);
			handled = true;
			}
		else if (method.equals("loadBadgeFromUrl:"))
			{
			loadBadgeFromUrl((Hashtable)param1);
			handled = true;
			}
		else if (method.equals("setTabBadge:toContentsOfUrl"))
			{
			setTabBadgeToContentsOfUrl((String)param1, param2);
			handled = true;
			}
		else if (method.equals("clearTabBadge:"))
			{
			clearTabBadge((String)param1);
			handled = true;
			}
		else if (method.equals("clearTabBadges"))
			{
			clearTabBadges();
			handled = true;
			}
			
		else
			OQLog.logCritical("Unable to invoke undefined method: %s", method);
		return handled;
		}
	
	public void setTabBadgeToValue(String tabId, String value){OQLog.logNotYetImplemented();}
	public void setLoadedBadge(Hashtable<String, Object> params){OQLog.logNotYetImplemented();}
	public void loadBadgeFromUrl(Hashtable<String, Object> params){OQLog.logNotYetImplemented();}
	public void setTabBadgeToContentsOfUrl(String tabId, Object resourceIdOrUrl){OQLog.logNotYetImplemented();}
	public void clearTabBadge(String tabId){OQLog.logNotYetImplemented();}
	public void clearTabBadges(){OQLog.logNotYetImplemented();}
	
	}
