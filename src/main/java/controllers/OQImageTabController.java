/*
 * Shows one image whose tappable regions stand for tabs and opens the matching controller when a
 * region is tapped. setupViewControllers builds one controller per tab definition once. It then
 * recomputes which tabs are visible for the current item and field context and hands their names,
 * images and tap paths to the image view tagged "imagetab", while setupDisplay sets the image and
 * tap options on that view. Both methods run on start, in resolveControls and when relevant
 * properties change. Taps arrive through didTapImageViewInPathIndex, whose index counts only
 * visible tabs, and badge actions are dispatched by method name in processInvokeMethodAction.
 */
package controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQPoint;
import platform.OQSize;
import platform.OQStyle;
import platform.OQTabDefinition;
import platform.OQUtil;

import views.OQContentView;
import views.OQImageHolder;
import views.OQImageView;

public class OQImageTabController extends OQViewController {

    public String styleId;
    public String tabImageStyleId;
    public String imageStyleId; // style for image itself (if any)
    public String badgeStyleId; // style for badges
    public OQStyle badgeStyle;
    public String imageUrl; // url of image to display
    public OQSize tabImageSize; // size of tab images
    public ArrayList<OQTabDefinition> tabs = new ArrayList<OQTabDefinition>();
    /**
     * Controller ids of the visible tabs, in tab order; a tap index from the image view indexes
     * this list.
     */
    public ArrayList<String> visibleTabIds = new ArrayList<String>();
    /**
     * Keyed by controllerId, so tabs that share a controllerId keep only the last controller
     * created.
     */
    public Hashtable<String, Fragment> controllersByTabId = new Hashtable<String, Fragment>();
    public Hashtable<String, String> badgesById = new Hashtable<String, String>();

    /**
     * These four flags are copied onto the image view in setupDisplay.
     */
    public boolean showTabNames = true;
    public boolean showTabImages = true;
    public boolean showTabPaths = false;
    public boolean scaleTabLabels = true;

    public boolean passDownInheritableDefaults;
    /**
     * When true, resolveControls and resolveSearchBar skip both this controller's setup and the
     * superclass versions.
     */
    public boolean suppressInheritableDefaultsForSelf;

    // state:
    public ArrayList<Fragment> viewControllers = new ArrayList<Fragment>();
    OQImageHolder holder;

    public OQImageTabController() {
        // Default tap style handed to the image view.
        styleId = "list_default";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.willLoadView();

        OQImageView iv = new OQImageView(getActivity());
        // The tag is how setupDisplay, setupViewControllers and the tap handler find this view
        // inside the content view.
        iv.setTag("imagetab");
        // This controller becomes the image view's delegate and handles its taps below.
        iv.delegate = this;

        return super.standardContentView(iv);
    }

    private void setupViewControllers() {
        // make sure we have the view controllers:
        if (viewControllers.size() == 0) {
            int size = tabs.size();
            for (int i = 0; i < size; ++i) {
                Fragment vc = null;
                OQTabDefinition td = tabs.get(i);
                // An unnamed tab is labelled by position, so the third becomes "Tab 2"; a null
                // image becomes an empty string, so the image list never holds null.
                if (td.name == null)
                    td.name = "Tab " + i;
                if (td.image == null)
                    td.image = "";

                vc = OQApp.controllerManager().controllerFromDefinition(td.controllerId);
                if (vc == null)	{
                    OQLog.logNotYetImplemented("Creation of placeholder controller");
                }
                // A null controller is still added so this list stays parallel to tabs, but it is
                // left out of controllersByTabId.
                viewControllers.add(vc);
                if (vc != null)
                    controllersByTabId.put(td.controllerId, vc);
                if (passDownInheritableDefaults && (vc instanceof OQViewController)) {
                    OQLog.logNotYetImplemented("Pass down inheritable defaults");
                }
            }
        }

	    // Visibility is recomputed on every call, unlike the controllers.
	    visibleTabIds.clear();
        ArrayList<ArrayList<OQPoint>> tabPathArrays = new ArrayList<ArrayList<OQPoint>>();
        ArrayList<String> tabNames =  new ArrayList<String>();
        ArrayList<String> tabImages =  new ArrayList<String>();
        int size = tabs.size();
        for (int i = 0; i < size; ++i) {
            OQTabDefinition td = tabs.get(i);
            // The ids, names and images of visible tabs share indexes, and the hardwire helper
            // adds each visible tab's tap paths.
            if (td.isVisibleForItem(itemContext(), fieldContext())) {
                visibleTabIds.add(td.controllerId);
                tabNames.add(td.name);
                tabImages.add(td.image);

                OQUtil.oqHardwireImageTabControllerSetupViewControllers(tabPathArrays, td);
            }
        }
        OQImageView v = (OQImageView)contentView().findViewWithTag("imagetab");
        if (v != null) {
            v.tapNames = tabNames;
            v.tapImages = tabImages;
            v.tapPathArrays = tabPathArrays;
            // Marks the view for re-layout with the new tap data.
            v.needsLayout = true;
        }
    }

    private void setupDisplay() {
        OQContentView cv = contentView();
        // Returns quietly when no content view exists yet.
        if (cv == null)
            return;

        OQImageView iv = (OQImageView)cv.findViewWithTag("imagetab");
        if (iv != null) {
            // The drawable comes from the hardwire helper, not from imageUrl.
            Drawable res = OQUtil.oqHardwireImageTabControllerSetupDisplay();
            int w = res.getIntrinsicWidth();
            int h = res.getIntrinsicHeight();

            iv.setImageDrawable(res);
            // Only single taps are reported, and back taps are suppressed.
            iv.reportSingleTaps = true;
            iv.reportDoubleTaps = false;
            iv.reportTwoFingerTaps = false;
            iv.tapStyleId = styleId;
            iv.tapImageStyleId = tabImageStyleId;
            iv.showTapNames = showTabNames;
            iv.showTapImages = showTabImages;
            iv.showTapPaths = showTabPaths;
            iv.tapImageSize = tabImageSize;
            iv.suppressBackTaps = true;
            iv.scaleTapLabels = scaleTabLabels;
        }
    }

    public void resolveControls(boolean animated)
    {
        if (!suppressInheritableDefaultsForSelf) {
            setupDisplay();
            setupViewControllers();

            super.resolveControls(animated);
        }
    }

    @Override
    protected void resolveSearchBar() {
        if (!suppressInheritableDefaultsForSelf)
            super.resolveSearchBar();
    }

    @Override
    public void onStart() {
        // Both setups run each time the fragment starts, before the superclass start.
        setupDisplay();
        setupViewControllers();

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void applyProperties(Hashtable<String, Object> properties) {
        super.applyProperties(properties);

        boolean needSetupDisplay = false;
        boolean needSetupViewControllers = false;
        // Display-related properties need only setupDisplay.
        if (properties.containsKey("styleId") || properties.containsKey("tabImageStyleId") || properties.containsKey("imageUrl") || properties.containsKey("imageStyleId") || properties.containsKey("badgeStyleId") || properties.containsKey("showTabImages") || properties.containsKey("showTabNames"))
            needSetupDisplay = true;
        // A change to the data source or tabs clears the controllers so that setupViewControllers
        // rebuilds them.
        if (properties.containsKey("dataSource") || properties.containsKey("dataSourceId") || properties.containsKey("dataSourceKeyPath") || properties.containsKey("tabs")) {
            viewControllers.clear();
            needSetupDisplay = true;
            needSetupViewControllers = true;
        }
        // needSetupViewControllers is never true without needSetupDisplay, so the else branch
        // covers display-only changes.
        if (needSetupDisplay && needSetupViewControllers) {
            setupDisplay();
            setupViewControllers();
        } else if (needSetupDisplay)
                setupDisplay();
    }

    // from OQImageViewDelegate

    public boolean didTapImageViewInPathIndex(OQImageView tapImageView, int index)
    {//	handle taps
        boolean rval = false;

        OQImageView v = (OQImageView)contentView().findViewWithTag("imagetab");
        if (v == tapImageView) {
            // The index counts visible tabs only: with tabs A, B and C where B is hidden, index 1
            // opens C's controller.
            String tabId = visibleTabIds.get(index);
            Fragment vc = controllersByTabId.get(tabId);
            ((OQMainActivity)getActivity()).pushController(vc);
            rval = true;
        } else
            rval = super.didTapImageViewInPathIndex(tapImageView, index);

        return rval;
    }

    public boolean processInvokeMethodAction(String method, Object param1, Object param2) {
        boolean rval = true;

        // Names are matched as exact strings, colons included; an unknown name goes to the
        // superclass and its result is returned, otherwise the result is true.
        if (method.equals("setTabBadge:toValue:")) {
            setTabBadgeToValue((String)param1, (String)param2);
        } else if (method.equals("setLoadedBadge:")) {
            setLoadedBadge((Hashtable<String, Object>) param1);
        } else if (method.equals("loadBadgeFromUrl:")) {
            loadBadgeFromUrl((Hashtable<String, Object>) param1);
        } else if (method.equals("setTabBadge:toContentsOfUrl")) {
            setTabBadgeToContentsOfUrl((String)param1, param2);
        } else if (method.equals("clearTabBadge:")) {
            clearTabBadge((String)param1);
        } else if (method.equals("clearTabBadges")) {
            clearTabBadges();
        } else
            rval = super.processInvokeMethodAction(method, param1, param2);

        return rval;
    }

    public void setTabBadgeToValue(String tabId, String value) {
        OQLog.logNotYetImplemented();
    }
    public void setLoadedBadge(Hashtable<String, Object> params) {
        OQLog.logNotYetImplemented();
    }
    public void loadBadgeFromUrl(Hashtable<String, Object> params) {
        OQLog.logNotYetImplemented();
    }
    public void setTabBadgeToContentsOfUrl(String tabId, Object resourceIdOrUrl) {
        OQLog.logNotYetImplemented();
    }
    public void clearTabBadge(String tabId) {
        OQLog.logNotYetImplemented();
    }
    public void clearTabBadges() {
        OQLog.logNotYetImplemented();
    }
}
