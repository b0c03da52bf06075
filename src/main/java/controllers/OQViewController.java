/*
 * Base fragment controller that binds a screen to a data source, builds its action bar menu and
 * bottom toolbar from configured action lists, manages background and foreground images and a
 * progress dialog, and dispatches image taps to configured actions. Data flows from dataSource, or
 * from the shared data store, through resolvedDataSource and focusDataSource into itemContext or
 * listContext, and every visibility check, enabled check and action invocation receives that
 * context. onStart and applyProperties call resolveControls, which marks both bars dirty and
 * invalidates the options menu; deployActions, given the menu and toolbar, clears each flag as it
 * rebuilds. Menu and toolbar item ids encode an index into an action list through the id base
 * constants, and invokeTitleBarAction and onClick decode them. Custom state is captured into a
 * Bundle in onStop and replayed in the next onStart.
 */
package controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dataType.OQDataTypeImageHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQConfiguredAction;
import platform.OQDataSourceDefinition;
import platform.OQDataStore;
import platform.OQLog;
import platform.OQPoint;
import platform.OQRect;
import platform.OQResourceManager;
import platform.OQStyle;
import platform.OQTabInheritableProperties;
import platform.OQUtil;

import views.OQContentView;
import views.OQImageView;

public class OQViewController extends Fragment implements OQDataStore.OQDataBind, OQTabInheritableProperties, View.OnClickListener, OQImageView.OQTapImageViewDelegate {
	/**
	 * Toolbar view ids run from this base up to, but not including, kToolBarIdEnd, so onClick
	 * accepts at most 100 visible toolbar actions; the action at index i gets id 4000 + i.
	 */
	public static final int kToolBarIdBase = 4000;
	public static final int kToolBarIdEnd = 4100;

	/**
	 * Title bar menu item ids are base + index into the matching action list, and each range ends
	 * at the next base: left ids are 1000..1999, center 2000..2999, right 3000..3999, with
	 * kToolBarIdBase as the upper bound for right.
	 */
	public static final int kLeftTitleIdBase = 1000;
	public static final int kCenterTitleIdBase = 2000;
	public static final int kRightTitleIdBase = 3000;

    /**
     * Menu ids at 10000 and 11000 lie above every title and toolbar id range, so they never fall
     * into the indexed ranges that invokeTitleBarAction decodes.
     */
    public static final int kSettingsMenuId = 10000;
    public static final int kSettingsMenuOrder = 10000;  // -- do not reuse

    // -- standard constants
    public static final int kLegalNoticesMenuId = 11000;
    public static final int kLegalNoticesMenuOrder = 11000; // -- do not reuse

    /**
     * Group and item ids that deployActions uses for the Done and Cancel items; 110 and 120 lie
     * below kLeftTitleIdBase, and invokeTitleBarAction tests them before decoding any range.
     */
    public static final int kModalGroupId = 100;
    public static final int kModalDoneButton = 110;
    public static final int kModalCancelButton = 120;

	public static final int kSearchBarTypeNone = 0;
	public static final int kSearchBarTypeNormal = 1;
	public static final int kSearchBarTypeTitleBar = 2;

    /**
     * Tags used with findViewWithTag to locate image views inside the "content" layout; the tap
     * callbacks compare an image view's tag against these to choose which action to run.
     */
    public static final String kOQBackImageViewTag = "backgroundImage";
    public static final String kOQForeImageViewTag = "foregroundImage";
    public static final String kOQTitleCenterImageViewTag = "centerImage";

	/**
	 * Toolbar image buttons are this many pixels square, passed straight to the layout params; the
	 * image inside is kToolBarButtonDim minus kToolBarButtonInset, 88 - 16 = 72 pixels, centred,
	 * which leaves 8 pixels on each side.
	 */
	public static final int kToolBarButtonDim = 88;
	public static final int kToolBarButtonInset = 16;

	/**
	 * Chooses when onResume animates an image in: animateAlways on every resume, animateOnce only
	 * until the matching AnimatedOnce flag is set, and animateWithController never from onResume
	 * itself.
	 */
	public enum ImageTransitionMode {
		animateWithController,
		animateAlways,
		animateOnce
	}

	/**
	 * Filled by onSaveCustomState in onStop; onStart replays it through onRestoreCustomState and
	 * then clears it, and onDestroy drops it, so each stop leads to at most one restore.
	 */
	protected Bundle customState;

	public String tag;
	public String uid;

	/**
	 * An explicitly set source wins; while it is null, resolvedDataSource looks up dataSourceId
	 * under dataSourceShareKey in the app data store on every call.
	 */
	public Object dataSource = null;
	public String dataSourceId;
	public String dataSourceShareKey = "shared";
	/**
	 * Key path that focusDataSource applies to the resolved source; when it is empty, an
	 * OQDataSource's own root key path is used instead.
	 */
	public String dataSourceKeyPath;

	public int orientationPortrait = -1;
	public int orientationPortraitUpsideDown = -1;
	public int orientationLandscapeRight = -1;
	public int orientationLandscapeLeft = -1;

	public String title;
	public String titleTemplate;
	public boolean fadeOnRotate = true;

	public boolean displaySearchBar = true;
	public int searchBarType = kSearchBarTypeNone;
	public String searchText;
	public OQConfiguredAction searchAction;

	public Date viewCreated;
	public Date viewLastAppeared;
	public double lifetimeVisible;

	/**
	 * Dirty flags: resolveControls sets both, and deployActions clears each one before rebuilding,
	 * so a menu invalidation without a new resolveControls leaves the bars as they are.
	 */
	public boolean navBarNeedsDeploy = true;
	public boolean toolBarNeedsDeploy = true;

	/**
	 * Created lazily by enableActivityIndicator and set back to null by hideActivityIndicator, so
	 * a non-null value means a dialog currently exists for this controller.
	 */
	public ProgressDialog activityIndicator;
	public String activityMessage;

	public ArrayList<OQConfiguredAction> actions = new ArrayList<>();

	/**
	 * An action's position in its own list, not its position among visible items, becomes its menu
	 * item id offset, so these lists must not be reordered between a deploy and a tap.
	 */
	public ArrayList<OQConfiguredAction> centerTitleActions = new ArrayList<>();
	public ArrayList<OQConfiguredAction> leftTitleActions = new ArrayList<>();
	public ArrayList<OQConfiguredAction> rightTitleActions = new ArrayList<>();

	public OQConfiguredAction centerTitleTapAction;

	public OQConfiguredAction viewDidAppearAction;
	public OQConfiguredAction shakeAction;

	public boolean foregroundImageSuppressBackTaps;
	public ArrayList<OQConfiguredAction> foregroundImageActions;
	public OQConfiguredAction foregroundImageSingleTapAction;
	public OQConfiguredAction foregroundImageDoubleTapAction;
	public OQConfiguredAction foregroundImageTwoFingerTapAction;
	public boolean foregroundImageActionShowImages;
	public boolean foregroundImageActionShowNames;
	public boolean foregroundImageActionShowPaths;

	public boolean centerTitleMomentary = true;
	public boolean leftTitleMomentary = true;
	public boolean rightTitleMomentary = true;

	public String titleBarStyleId;
	public String toolBarStyleId;
	public String searchStyleId;
	public String controlStyleId;
	public String backgroundImageStyleId;
	public String foregroundImageStyleId;
	public String foregroundImageActionStyleId;
	public String popoverStyleId;
	public String popoverMenuStyleId;

	public String backgroundImageUrl;
	public String oldBackgroundImageUrl;
	public String foregroundImageUrl;
	public String oldForegroundImageUrl;

	public boolean bannerContentIsUrl = true;
	public String bannerContentTemplate;
	public boolean bannerOnBottom = true;
	public String bannerTransition;

	public Hashtable<String, String> tags = new Hashtable<String, String>();
	public Hashtable<String, Object> platformOrientationOverrides = new Hashtable<String, Object>();
	public Hashtable<String, Object> baseOverrides = new Hashtable<String, Object>();
	public Hashtable<String, Object> userDict = new Hashtable<String, Object>();

	public OQStyle backgroundImageStyle;
	public OQDataTypeImageHelper.ImageTransition backgroundImageTransition;
	public double backgroundImageTransitionDuration = 0.4;
	public boolean backgroundImageHidden;
	public ImageTransitionMode backgroundImageTransitionMode = DEFAULT_IMAGE_TRANSITION_MODE;
	public boolean backgroundImageAnimatedOnce;

	public OQStyle foregroundImageStyle;
	public OQDataTypeImageHelper.ImageTransition foregroundImageTransition;
	public double foregroundImageTransitionDuration = 0.4;
	public boolean foregroundImageHidden;
	public ImageTransitionMode foregroundImageTransitionMode = DEFAULT_IMAGE_TRANSITION_MODE;
	public boolean foregroundImageAnimatedOnce;
	public ArrayList<ArrayList<OQPoint>> foregroundImagePathArrays;

	public boolean addDoneButton;
	public boolean addCancelButton;
	public boolean modal;

	public int centerTitleSelectedIndex;
	public int leftTitleSelectedIndex;
	public int rightTitleSelectedIndex;

	public ArrayList<OQConfiguredAction> visibleCenterTitleActions;
	public ArrayList<OQConfiguredAction> visibleLeftTitleActions;
	public ArrayList<OQConfiguredAction> visibleRightTitleActions;
	/**
	 * Rebuilt by deployToolBar; onClick indexes it with view id minus kToolBarIdBase, so it has to
	 * match the toolbar views currently shown.
	 */
	public ArrayList<OQConfiguredAction> visibleActions;
	/**
	 * Passed to every action invocation; when it is empty, resolvedDataSource fills it from the
	 * data source's own id key path.
	 */
	public String itemIdKeyPath;

	public OQViewController() {
	}

	public void setUid(String id) {
		uid = id;
	}

	// ------------------------------------
	// region --------------- Protocols -----------------
	// ------------------------------------
	// -- OQDataBind Implementation

	public void setDataSource(Object source) { dataSource = source; }
	public Object getDataSource() { return dataSource; }

	public void setDataSourceId(String sourceId) { dataSourceId = sourceId; }
	public String getDataSourceId() { return dataSourceId; }

	public void setDataSourceShareKey(String shrkey) { dataSourceShareKey = shrkey; }
	public String getDataSourceShareKey()  { return dataSourceShareKey; }

	public void setDataSourceKeyPath(String keyPath) { dataSourceKeyPath = keyPath; }
	public String getDataSourceKeyPath() { return dataSourceKeyPath; }

	/**
	 * These getters forward to the context methods below, so the data-bind interface always sees
	 * values recomputed from the current source.
	 */
	public Object getResolvedDataSource() { return resolvedDataSource(); }
	public Object getFocusDataSource() { return focusDataSource(); }
	public Object getListContext() { return listContext(); }
	public Object getItemContext() { return itemContext(); }
	public String getFieldContext() { return fieldContext(); }

	public void setItemIdKeyPath(String keyPath) { itemIdKeyPath = keyPath; }
	public String getItemIdKeyPath() { return itemIdKeyPath; }

	// ------------------------------------
	// region --------------- OQTabInheritableProperties -----------------
	// ------------------------------------

	public String getTitleBarStyleId() {
		// The getters in this region expose bar and action settings through
		// OQTabInheritableProperties; the list getters return the same list objects held in the
		// fields, so changes a caller makes to them take effect at the next deploy.
		return titleBarStyleId;
	}

	public String getToolBarStyleId() {
		return toolBarStyleId;
	}

	public String getSearchStyleId() {
		return searchStyleId;
	}

	public int getSearchBarType() {
		return searchBarType;
	}

	public OQConfiguredAction getSearchAction() {
		return searchAction;
	}

	public ArrayList<OQConfiguredAction> getActions() {
		return actions;
	}

	public ArrayList<OQConfiguredAction> getCenterTitleActions() {
		return centerTitleActions;
	}

	public boolean getCenterTitleMomentary() {
		return centerTitleMomentary;
	}

	public OQConfiguredAction getCenterTitleTapAction() {
		return centerTitleTapAction;
	}

	public ArrayList<OQConfiguredAction> getLeftTitleActions() {
		return leftTitleActions;
	}

	public boolean getLeftTitleMomentary() {
		return leftTitleMomentary;
	}

	public ArrayList<OQConfiguredAction> getRightTitleActions() {
		return rightTitleActions;
	}

	public boolean getRightTitleMomentary() {
		return rightTitleMomentary;
	}

	public OQConfiguredAction getShakeAction() {
		return shakeAction;
	}

	public String getBannerContentTemplate() {
		return bannerContentTemplate;
	}

	public boolean getBannerContentIsUrl() {
		return bannerContentIsUrl;
	}

	public boolean getBannerOnBottom() {
		return bannerOnBottom;
	}

	public String getBannerTransition() {
		return bannerTransition;
	}

	// ------------------------------------
	// region --------------- Lifecycle Methods -----------------
	// ------------------------------------

	@Override
	public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Every lifecycle callback logs the concrete subclass name and the uid, so overlapping
        // controllers can be told apart in the log.
        OQLog.logInfo("%s.onAttach - uid: %s", this.getClass().getSimpleName(), uid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OQLog.logInfo("%s.onCreate - uid: %s", this.getClass().getSimpleName(), uid);
    }

	/**
	 * Builds the hierarchy the lookups below depend on: a RelativeLayout tagged "content" holding
	 * an OQContentView tagged "contentView" that wraps onView. view(), mainView() and
	 * contentView() find these tags from the activity's content root, so renaming a tag breaks
	 * them.
	 */
	public RelativeLayout standardContentView(View onView) {
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.setTag("content");
		// Hardwired setup runs before the content view is added and ad banners after it, so the
		// banners are later children of the layout.
		OQUtil.oqHardwireStandardContentView(rl, onView);

		OQContentView cv = new OQContentView(getActivity());
        cv.setTag("contentView");
		cv.setMainView(onView);
        rl.addView(cv);

		OQUtil.oqHardwireStandardContentViewAdBanners(rl);

		return rl;
	}

	public View view() {
		View result = null;
		// Searches from the activity's root content view; returns null when no view is tagged
		// "content".
		result = getActivity().findViewById(android.R.id.content);
		if (result != null)
			result = result.findViewWithTag("content");
		return result;
	}

	public View mainView() {
		View result = null;

		Activity a = getActivity();
		// Logs and returns null when the fragment has no activity; a tagged view that is not an
		// OQContentView also gives null.
		if (a == null) {
			// -- ok, nothing found
			OQLog.logCritical("Unable to retrieve current activity");
		}
		else {
			View v = a.findViewById(android.R.id.content);
			// -- now, we've dropped into the current activity's content view
			// -- find the tagged contentView
			v = v.findViewWithTag("contentView");
			if (v instanceof OQContentView)
				result = ((OQContentView) v).mainView;
		}
		return result;
	}

	public OQContentView contentView() {
		OQContentView result = null;

		Activity a = getActivity();
		View v = a.findViewById(android.R.id.content);
		v = v.findViewWithTag("contentView");
		// Returns null when the tagged view is missing or is not an OQContentView.
		if (v instanceof OQContentView)
			result = (OQContentView) v;
		return result;
	}

    public void willLoadView() {
        OQLog.logNotYetImplemented("Platform/orientation overrides");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OQLog.logInfo("%s.onActivityCreated - uid: %s", this.getClass().getSimpleName(), uid);
    }

    @Override
    public void onStart() {
        super.onStart();
        OQLog.logInfo("%s.onStart - uid: %s", this.getClass().getSimpleName(), uid);

        // Custom state saved in onStop is restored before styles and controls are resolved, so
        // restored fields shape the menu and toolbar; nulling it stops a second restore on a later
        // start without a stop in between.
        if (customState != null) {
            onRestoreCustomState(customState);
            customState = null;
        }

		applyStyles();
		// Marks both bars for redeploy and invalidates the options menu, so every start rebuilds
		// the menu and toolbar.
		resolveControls(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        OQLog.logInfo("%s.onResume - uid: %s", this.getClass().getSimpleName(), uid);
		// The viewDidAppear action is posted rather than run here, so it starts after onResume
		// returns and may then wait on the action manager.
		OQLog.logInfo("Raise event: viewDidAppear - uid = '%s'", uid);

		// -- invoke viewDidAppear action if not nil
		postViewDidAppearAction();

		// -- resolve background image animation settings
		boolean imageAnimated = false;
		// Background decision: animateOnce gives true until backgroundImageAnimatedOnce is set,
		// animateAlways gives true, animateWithController leaves false. With animateOnce, the
		// first resume animates and sets the flag, and the second resume does not animate.
		if (backgroundImageTransitionMode == ImageTransitionMode.animateOnce)
			imageAnimated = !backgroundImageAnimatedOnce;
		else if (backgroundImageTransitionMode == ImageTransitionMode.animateAlways)
			imageAnimated = true;

		// Animation is skipped when the transition is none or there is no URL; view() is
		// dereferenced directly, so the "content" layout must exist at this point.
		if (imageAnimated &&
				(backgroundImageTransition != OQDataTypeImageHelper.ImageTransition.none) &&
				(!OQUtil.stringIsEmpty(backgroundImageUrl))) {
			OQImageView v = (OQImageView) view().findViewWithTag(kOQBackImageViewTag);
			if (v != null) {
				v.setVisibility(View.VISIBLE);
				// The background animates into the whole main frame from getBackgroundRect.
				v.animateInFrame(getBackgroundRect(), true, backgroundImageTransition, backgroundImageTransitionDuration);
				backgroundImageAnimatedOnce = true;
			}
		}

		// The foreground is decided on its own: each mode below assigns imageAnimated, so the
		// background result never carries over.
		OQImageView v = (OQImageView) view().findViewWithTag(kOQForeImageViewTag);
		if (v != null) {
			// The foreground animates into the visible main frame, not the whole frame used for
			// the background.
			OQRect foreBounds = getForegroundRect();

			// -- resolve foreground animation
			if (foregroundImageTransitionMode == ImageTransitionMode.animateOnce)
				imageAnimated = !foregroundImageAnimatedOnce;
			else if (foregroundImageTransitionMode == ImageTransitionMode.animateAlways)
				imageAnimated = true;
			else imageAnimated = false;

			if (imageAnimated &&
					(foregroundImageTransition != OQDataTypeImageHelper.ImageTransition.none) &&
					(!OQUtil.stringIsEmpty(foregroundImageUrl))) {
				if (v != null) {
					v.setVisibility(View.VISIBLE);
					v.animateInFrame(foreBounds, true, foregroundImageTransition, foregroundImageTransitionDuration);
					foregroundImageAnimatedOnce = true;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        OQLog.logInfo("%s.onConfigurationChanged - uid: %s", this.getClass().getSimpleName(), uid);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		OQLog.logInfo("%s.onSaveInstanceState - uid: %s", this.getClass().getSimpleName(), uid);
    }

	/**
	 * Hook for subclasses to write state into the Bundle that onStop supplies; the base class only
	 * logs.
	 */
	public void onSaveCustomState(Bundle outCustomState) {
		OQLog.logInfo("%s.onSaveCustomState - uid: %s", this.getClass().getSimpleName(), uid);
	}

	/**
	 * Called from onStart with the same Bundle instance that onSaveCustomState filled during the
	 * last onStop.
	 */
	public void onRestoreCustomState(Bundle savedCustomState) {
		OQLog.logInfo("%s.onRestoreCustomState - uid: %s", this.getClass().getSimpleName(), uid);
	}

    @Override
    public void onPause() {
        super.onPause();
        OQLog.logInfo("%s.onPause - uid: %s", this.getClass().getSimpleName(), uid);
    }

    @Override
    public void onStop() {
        super.onStop();

		// -- save any custom state
		customState = new Bundle();
		// A fresh Bundle is filled on every stop, replacing any earlier one that was not yet
		// restored.
		onSaveCustomState(customState);

		OQLog.logInfo("%s.onStop - uid: %s", this.getClass().getSimpleName(), uid);
    }

    // called only if the system is out of memory - not during normal operations
    @Override
    public void onLowMemory() {
        OQLog.logWarning("%s.onLowMemory - uid: %s", this.getClass().getSimpleName(), uid);
        super.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

		// -- hide the keyboard
		View currentView = OQApp.mainActivity().getCurrentFocus();
		// The keyboard is hidden through whatever view has focus in the main activity, regardless
		// of which fragment owns it; nothing happens when no view has focus.
		if (currentView != null) {
			InputMethodManager imm = (InputMethodManager) OQApp.mainActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
		}

        OQLog.logInfo("%s.onDestroyView - uid: %s", this.getClass().getSimpleName(), uid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the state here means a destroyed controller never restores custom state.
        customState = null;
        OQLog.logInfo("%s.onDestroy - uid: %s", this.getClass().getSimpleName(), uid);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        OQLog.logInfo("%s.onDetach - uid: %s", this.getClass().getSimpleName(), uid);
    }

	/**
	 * Casts the host activity to OQMainActivity; any other host type throws ClassCastException.
	 */
	public void refreshTitle() {
		((OQMainActivity) getActivity()).refreshTitle();
	}

	public void setTopTitle() {
		// Title order of precedence: a non-empty titleTemplate resolved against the item and field
		// context, then a plain title, then the application label with " - [title]" appended.
		if (!OQUtil.stringIsEmpty(titleTemplate)) {
			getActivity().setTitle(OQApp.macroManager().resolveMacro(titleTemplate, this.itemContext(), this.fieldContext()));
		}
		else if (!OQUtil.stringIsEmpty(title))
			getActivity().setTitle(title);
		else {
			String applicationName = "";
			final PackageManager pm = OQApp.context().getPackageManager();
			ApplicationInfo ai;
			try {
				// If the package lookup throws, ai becomes null and the label falls back to an
				// empty string, so the title becomes just " - [title]".
				ai = pm.getApplicationInfo(OQApp.context().getPackageName(), 0);
			} catch (final Exception e) {
				ai = null;
			}
			applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
			applicationName = applicationName + " - [title]";
			getActivity().setTitle(applicationName);
		}
	}

	/**
	 * Returns the explicit dataSource, or else the store's source for dataSourceId and the share
	 * key. As a side effect, when the result is an OQDataSource and itemIdKeyPath is empty, the
	 * source's id key path is copied in, so the first resolution fixes it for later calls.
	 */
	public Object resolvedDataSource() {
		Object src = dataSource;
		if (src == null) {
			src = OQApp.dataStore().getSource(dataSourceId, dataSourceShareKey);
		}
        if ((src != null) && (src instanceof OQDataStore.OQDataSource)) {
            if (OQUtil.stringIsEmpty(itemIdKeyPath))
                itemIdKeyPath = ((OQDataStore.OQDataSource) src).getItemIdKeyPath();
        }
		return src;
	}

	public Object rootDataSource() {
		return this.resolvedDataSource();
	}

	/**
	 * Only OQDataSource instances are reloaded; other source objects and null are ignored.
	 */
	public void refreshDataSource() {
		Object src = resolvedDataSource();
		if (src != null) {
			if (src instanceof OQDataStore.OQDataSource) {
				((OQDataStore.OQDataSource) src).reload();
			}
		}
	}

    public void reloadAndRefreshDataSource() {
        // -- call reload on the controller dataSource if loaded, else reget source
        Object src = resolvedDataSource();
        if (src != null) {
            if (src instanceof OQDataStore.OQDataSource) {
                OQDataStore.OQDataSource dsrc = (OQDataStore.OQDataSource) src;
                OQDataStore ds = OQApp.dataStore();
                String srcId = dsrc.getSourceId();
                String shrKey = dsrc.getShareKey();
                // Marks the source for reload and fetches it again through the store, and the
                // instance returned is compared with the current one below.
                ds.markReloadForSource(srcId, shrKey);
                src = ds.getSource(srcId, shrKey, null, null, null);
                // An explicitly set dataSource is replaced only when the store returned a
                // different instance and its definition has recreateOnReload; a store-resolved
                // source needs no swap, because resolvedDataSource looks it up again on each call.
                if (this.dataSource != null) {
                    if (src != this.dataSource) {
                        // -- the source instance has changed
                        // -- check definition for recreateOnReload property
                        OQDataSourceDefinition sd = ds.getDefinition(srcId);
                        if (sd != null) {
                            if (sd.recreateOnReload) {
                                this.dataSource = src;
                            }
                        }
                    }
                }

                // -- if source loading, then need to show activity
                dsrc = (OQDataStore.OQDataSource) this.resolvedDataSource();
                // The source is resolved again so the loading check uses the source now in effect;
                // the cast assumes it is still an OQDataSource.
                if (dsrc.isLoading()) {
                    this.showActivityIndicator();
                }
            }
        }
    }

	// -- focus data source is the object represented by the root data source + keyPath
	public Object focusDataSource() {
		// With dataSourceKeyPath "items", returns the value at "items" on the source; without it,
		// an OQDataSource's root key path is used; a plain object with no key path is returned as
		// it is.
		Object src = resolvedDataSource();
		if (src != null) {
			String k = null;
			if (!OQUtil.stringIsEmpty(this.dataSourceKeyPath))
				k = this.dataSourceKeyPath;
			else {
				if (src instanceof OQDataStore.OQDataSource)
					k = ((OQDataStore.OQDataSource) src).getRootKeyPath();
			}
			if (k != null) {
				src = OQUtil.valueForKeyPath(src, k, "Getting object value");
			}
		}
		return src;
	}

	/**
	 * Returns the focus object only when it is an ArrayList and null otherwise; itemContext is the
	 * exact complement, so for a non-null focus exactly one of the two is non-null.
	 */
	public Object listContext() {
		Object src = focusDataSource();
		if (src != null) {
			if (!(src instanceof ArrayList))
				src = null;
		}
		return src;
	}

	public Object itemContext() {
		Object src = focusDataSource();
		if (src != null) {
			if (src instanceof ArrayList)
				src = null;
		}
		return src;
	}

	public String fieldContext() {
		// Always null in this class, and every action call passes it as the field context.
		return null;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// When the main activity suppresses controller animation, an empty animation with zero
		// duration is returned so the fragment transition completes at once; otherwise the default
		// animation is used.
		OQMainActivity m = (OQMainActivity) OQApp.activity();
		Animation result;
		if (m.suppressControllerAnimation) {
			Animation a = new Animation() {};
			a.setDuration(0);
			result = a;
		}
		else result = super.onCreateAnimation(transit, enter, nextAnim);
		return result;
	}

	public void enableActivityIndicator(String message) {
		// -- enable activity indicators
		// -- ProgressDialog based
		String m;
		// An empty or null message becomes "Please wait...". A non-cancelable indeterminate dialog
		// is created only when none exists, so a second call leaves the existing dialog and its
		// message unchanged.
		if (OQUtil.stringIsEmpty(message))
			m = "Please wait...";
		else m = message;
		if (this.activityIndicator == null) {
			this.activityIndicator = ProgressDialog.show(getActivity(), null, m, true);
			this.activityIndicator.setCancelable(false);
		}
	}

	public void enableActivityIndicator() {
		enableActivityIndicator("");
	}

	public boolean isActivityIndicatorShowing() {
		// Reports false when no dialog has been created.
		if (this.activityIndicator != null) {
			return this.activityIndicator.isShowing();
		}
		else return false;
	}

	public void showActivityIndicator(String message) {
		// A dialog that is showing only gets its title set to the message; otherwise one is
		// created, or an existing hidden one is reused, and then shown.
		if (this.isActivityIndicatorShowing()) {
			this.activityIndicator.setTitle(message);
		}
		else {
			this.enableActivityIndicator(message);
			this.activityIndicator.show();
		}
	}

	public void showActivityIndicator() {
		this.showActivityIndicator("");
	}

	public void hideActivityIndicator() {
		// Dismisses and forgets the dialog, so the next enable creates a fresh one.
		if (this.activityIndicator != null) {
			this.activityIndicator.dismiss();
            this.activityIndicator = null;
		}
	}

    // region ---- Actions ----

	public void done() {
		// -- override in subclass when necessary
		((OQMainActivity) OQApp.activity()).dismissModalController();
	}

	/**
	 * Does the same as done in the base class: both dismiss the modal controller through the main
	 * activity, and invokeTitleBarAction routes the Cancel item here.
	 */
	public void cancel() {
		// -- override in subclass when necessary
		((OQMainActivity) OQApp.activity()).dismissModalController();
	}

    /**
     * Hooks that applyProperties calls before and after macro values are written into this
     * controller.
     */
    public void controllerWillReceiveProperties(Hashtable<String, Object> props) {
        // -- override in subclass
        ;
    }

    public void controllerDidReceiveProperties(Hashtable<String, Object> props) {
        // -- override in subclass
        ;
    }

	/**
	 * Static, so all controllers share one list, which fillBarButtonSystemItems builds on first
	 * use.
	 */
	static ArrayList<String> UIBarButtonSystemItems = null;

	private void fillBarButtonSystemItems() {
		if (UIBarButtonSystemItems == null) {
			UIBarButtonSystemItems = new ArrayList<String>(Arrays.asList(
				new String[] {
					"UIBarButtonSystemItemDone",
					"UIBarButtonSystemItemCancel",
					"UIBarButtonSystemItemEdit",
					"UIBarButtonSystemItemSave",
					"UIBarButtonSystemItemAdd",
					"UIBarButtonSystemItemFlexibleSpace",
					"UIBarButtonSystemItemFixedSpace",
					"UIBarButtonSystemItemCompose",
					"UIBarButtonSystemItemReply",
					"UIBarButtonSystemItemAction",
					"UIBarButtonSystemItemOrganize",
					"UIBarButtonSystemItemBookmarks",
					"UIBarButtonSystemItemSearch",
					"UIBarButtonSystemItemRefresh",
					"UIBarButtonSystemItemStop",
					"UIBarButtonSystemItemCamera",
					"UIBarButtonSystemItemTrash",
					"UIBarButtonSystemItemPlay",
					"UIBarButtonSystemItemPause",
					"UIBarButtonSystemItemRewind",
					"UIBarButtonSystemItemFastForward",
					"UIBarButtonSystemItemUndo",
					"UIBarButtonSystemItemRedo",
					"UIBarButtonSystemItemPageCurl"
				}
			));
		}
	}

	/**
	 * Adds one menu item in group baseId, using itemId as both id and order, always shown as an
	 * action. Icon: a "UIBarButtonSystemItem" image URL gets a placeholder drawable, and any other
	 * non-empty URL is loaded through the resource manager. Text: the resolved action name, with a
	 * "UIBarButtonSystem" prefix stripped and navigation ids mapped to "<" or ">".
	 */
	private MenuItem barMenuItemForAction(OQConfiguredAction action, int baseId, int itemId, Menu menu) {
		fillBarButtonSystemItems();

		Drawable image = null;
		boolean sysItem = false;
		String iu = action.imageUrl;
		if (!OQUtil.stringIsEmpty(iu)) {
			if (iu.startsWith("UIBarButtonSystemItem")) {
				// -- consult enumerated system bar items
				//todo: adapt to Android resources -- for icons, resource strings
				OQLog.logNotYetImplemented("System items: icons, resource string names");
				// Both system-item branches use the same placeholder drawable, named "btn_info".
				image = getResources().getDrawable(OQUtil.resourceIdFromName("btn_info", "drawable"));
				sysItem = true;
			}

			if (!sysItem) {
				// -- load the image
				image = OQApp.resourceManager().loadImage(iu);
				if (image == null) {
					OQLog.logWarning("Unable to load image: %s", iu);
				}
			}
		}

		String text = action.resolvedNameWithItemAndKeyPath(this.itemContext(), this.fieldContext());
		// The name is checked for a system item only when the URL gave no image.
		if (!sysItem && (image == null) && !OQUtil.stringIsEmpty(text)) {
			if (text.startsWith("UIBarButtonSystemItem")) {
				//todo: adapt to Android resources -- for icons, resource strings
				OQLog.logNotYetImplemented("System items: icons, resource string names");
				image = getResources().getDrawable(OQUtil.resourceIdFromName("btn_info", "drawable"));
			}
		}
		// Expects a non-null resolved name; for example "UIBarButtonSystemItemDone" becomes
		// "ItemDone".
		if (text.startsWith("UIBarButtonSystem"))
			text = text.replace("UIBarButtonSystem", "");

		// -- display specific text overrides here
		if (action.actionId.equals("nextItem"))
			text =  ">";
		else if (action.actionId.equals("prevItem"))
			text =  "<";
		// These checks run independently of the first pair, so the last matching id sets the text;
		// for example "next" gives ">".
		if (action.actionId.equals("nextItemInList"))
			text =  ">";
		else if (action.actionId.equals("prevItemInList"))
			text =  "<";
		if (action.actionId.equals("next"))
			text =  ">";
		else if (action.actionId.equals("prev"))
			text =  "<";

		// Using itemId as the order keeps the items in list order within each title range.
		MenuItem item = menu.add(baseId, itemId, itemId, text);
		if (image != null)
			item.setIcon(image);

		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return item;
	}

	public void resolveErrorView() {
		OQLog.logNotYetImplemented();
	}

	/**
	 * "isToolbarHidden" and "isActivityIndicatorShowing" are answered directly; any other name is
	 * read by key path from this controller when hasValueForKeyPath reports it exists. Unknown
	 * names are logged as critical and give null.
	 */
	public Object processViewProperty(String property) {
		Object result;
		if (property.equals("isToolbarHidden"))
			result = this.isToolbarHidden();
		else if (property.equals("isActivityIndicatorShowing"))
			result = this.isActivityIndicatorShowing();
		else {
			if (OQUtil.hasValueForKeyPath(this, property))
				result = OQUtil.valueForKeyPath(this, property);
			else {
				OQLog.logCritical("Unable to process view property: %s", property);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Maps a method name to the matching controller call and returns true; unknown names are
	 * logged and give false. The names ending in ":" cast param1 to a Hashtable or a Boolean, so a
	 * wrong type throws ClassCastException.
	 */
	public boolean processInvokeMethodAction(String method, Object param1, Object param2) {
		boolean result = false;

		if (method.equals("reloadAndRefreshDataSource"))
			this.reloadAndRefreshDataSource();
		else if (method.equals("refreshDataSource"))
			this.refreshDataSource();
		else if (method.equals("showToolbar"))
			this.showToolbar();
		else if (method.equals("hideToolbar"))
			this.hideToolbar();
		else if (method.equals("toggleToolbar"))
			this.toggleToolbar();
        else if (method.equals("applyProperties:"))
            this.applyProperties((Hashtable<String, Object>) param1);
		else if (method.equals("resolveControls:"))
			this.resolveControls((Boolean) param1);
		else {
			OQLog.logCritical("Unable to invoke undefined method: %s", method);
			return result;
		}
		return true;
	}

	/**
	 * Decodes a menu item id: the modal ids run done or cancel, and ids in a title range index the
	 * matching list by offset, so 2003 selects centerTitleActions.get(3). An index past the list
	 * throws inside the try and is logged, leaving no action. Always returns false, even when an
	 * action ran.
	 */
	public boolean invokeTitleBarAction(int itemId) {
		OQConfiguredAction ca = null;
		try {
			if (itemId == kModalDoneButton)
				this.done();
			else if (itemId == kModalCancelButton)
				this.cancel();
			else if (itemId >= kLeftTitleIdBase && itemId < kCenterTitleIdBase)
				ca = leftTitleActions.get(itemId - kLeftTitleIdBase);
			else if (itemId >= kCenterTitleIdBase && itemId < kRightTitleIdBase)
				ca = centerTitleActions.get(itemId - kCenterTitleIdBase);
			else if (itemId >= kRightTitleIdBase && itemId < kToolBarIdBase)
				ca = rightTitleActions.get(itemId - kRightTitleIdBase);
			else
				OQLog.logCritical("Attempt to invoke invalid action itemId: %s", itemId);
		}
		catch (Exception e) {
			OQLog.logException(e);
			OQLog.logCritical("Attempt to invoke invalid action itemId: %s", itemId);
		}
		if (ca != null) {
			// Invoked with a null sender and rect, unlike toolbar clicks, which pass the clicked
			// view.
			ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, null, null);
		}
		return false;
	}

	/**
	 * Stores the flags and resolves the controls, so the buttons appear at the next menu deploy.
	 */
	public void addModalButtons(boolean bDone, boolean bCancel) {
		addDoneButton = bDone;
		addCancelButton = bCancel;
		this.resolveControls(true);
	}

	// -- action bar setup method
	public void deployActions(Menu menu, LinearLayout toolbar) {
		// Title items are rebuilt only when navBarNeedsDeploy is set, and the toolbar is emptied
		// here too; resolveControls always sets both flags, so both rebuild together. The order is
		// modal buttons, then left, center and right, each with its own id range.
		if (navBarNeedsDeploy) {
			// -- remove existing bar items
			toolbar.removeAllViews();
			navBarNeedsDeploy = false;

			// -- add modal buttons if needed
			if (addDoneButton) {
				// Done and Cancel use the fixed modal ids, so invokeTitleBarAction recognises them
				// before decoding any range.
				MenuItem item = menu.add(kModalGroupId, kModalDoneButton, kModalDoneButton, OQUtil.localizedString("strDone"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (addCancelButton) {
				MenuItem item = menu.add(kModalGroupId, kModalCancelButton, kModalCancelButton, OQUtil.localizedString("strCancel"));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			// -- deploy items
			deployLeftTitle(menu);
			deployCenterTitle(menu);
			deployRightTitle(menu);
		}
		if (toolBarNeedsDeploy) {
			toolBarNeedsDeploy = false;
			deployToolBar(toolbar);
		}
	}

	/**
	 * The index advances for every action, visible or not, so a hidden action leaves a gap and
	 * each id still maps back to its list entry: with the first action hidden, the second gets
	 * 2001 and get(1) finds it.
	 */
	private void deployCenterTitle(Menu menu) {
		Object ctxItem = this.itemContext();
		String ctxField = this.fieldContext();
		int index = 0;
		for (OQConfiguredAction ca : centerTitleActions) {
			if (ca.actionVisibleForItemAndKey(ctxItem, ctxField)) {
				MenuItem item = barMenuItemForAction(ca, kCenterTitleIdBase, index + kCenterTitleIdBase, menu);
				boolean isEnabled = ca.actionEnabledForItemAndKey(ctxItem, ctxField);
				item.setEnabled(isEnabled);
			}
			index++;
		}
	}

	private void deployLeftTitle(Menu menu) {
		Object ctxItem = this.itemContext();
		String ctxField = this.fieldContext();
		int index = 0;
		for (OQConfiguredAction ca : leftTitleActions) {
			if (ca.actionVisibleForItemAndKey(ctxItem, ctxField)) {
				MenuItem item = barMenuItemForAction(ca, kLeftTitleIdBase, index + kLeftTitleIdBase, menu);
				boolean isEnabled = ca.actionEnabledForItemAndKey(ctxItem, ctxField);
				item.setEnabled(isEnabled);
			}
			index++;
		}
	}

	/**
	 * Uses the same indexing as the other title lists; three specific action ids are always kept
	 * out of the title bar but still use up their index.
	 */
	private void deployRightTitle(Menu menu) {
		Object ctxItem = this.itemContext();
		String ctxField = this.fieldContext();
		int index = 0;
		for (OQConfiguredAction ca : rightTitleActions) {
			if (ca.actionVisibleForItemAndKey(ctxItem, ctxField)) {
                // -- these actions are never shown in the title bar
                if (!(ca.actionId.equals("callmerchantconfig") || ca.actionId.equals("showsystemmap") || ca.actionId.equals("showactionsheet_22397"))) {
                    MenuItem item = barMenuItemForAction(ca, kRightTitleIdBase, index + kRightTitleIdBase, menu);
                    boolean isEnabled = ca.actionEnabledForItemAndKey(ctxItem, ctxField);
                    item.setEnabled(isEnabled);
                }
			}
			index++;
		}
	}

    // region ---- OnClickListener ----

    public void onClick(View sender) {
        // Toolbar views carry id 4000 + index into visibleActions; other ids, or an index past the
        // list, are logged and ignored. The clicked view is passed on as the sender.
        OQConfiguredAction ca = null;
        int itemId = sender.getId();
        try {
            if (itemId >= kToolBarIdBase && itemId < kToolBarIdEnd)
                ca = visibleActions.get(itemId - kToolBarIdBase);
            else
                OQLog.logCritical("Attempt to invoke invalid action itemId: %s", itemId);
        }
        catch (Exception e) {
            OQLog.logException(e);
            OQLog.logCritical("Attempt to invoke invalid action itemId: %s", itemId);
        }
        if (ca != null) {
            ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, sender, null);
        }
    }

    /**
     * Builds either an image button or a text button, with the given id and this controller as
     * click listener. Image case: a transparent 88-pixel ImageButton that shows a highlight only
     * when pressed or focused, with a centred ImageView on top showing the action image, or a
     * faded copy of it when disabled. Text case: a bold white 14sp Button with 10dp padding.
     */
    private View toolbarItemForAction(OQConfiguredAction ca, boolean enabled, int id) {
        String name = ca.name;
        View result;
        // Without a name the action id is shown; otherwise the name is resolved as a macro against
        // the item and field context.
        if (name == null)
            name = ca.actionId;
        else {
            // -- resolve expression if any
            name = OQApp.macroManager().resolveMacro(name, this.itemContext(), this.fieldContext());
        }

        boolean hasImage = false;
        if (!OQUtil.stringIsEmpty(ca.imageUrl))
            hasImage = true;

        if (hasImage) {
            int rid = OQUtil.resourceIdFromName("highlight", "drawable");
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(rid));
            states.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(rid));
            // A StateListDrawable uses the first matching state, so this empty catch-all makes the
            // button show nothing unless it is pressed or focused.
            states.addState(new int[] {}, null);

            RelativeLayout rl = new RelativeLayout(OQApp.activity());
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(lllp);

            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(kToolBarButtonDim, kToolBarButtonDim);
            ImageButton ib = new ImageButton(OQApp.activity());
            ib.setLayoutParams(rllp);
            ib.setImageDrawable(states);
            ib.setOnClickListener(this);
            ib.setBackgroundColor(Color.TRANSPARENT);
            ib.setScaleType(ImageView.ScaleType.FIT_XY);
            ib.setTag(ca.actionId);
            ib.setId(id);
            ib.setEnabled(enabled);
            rl.addView(ib);

            ImageView iv = new ImageView(OQApp.activity());
            RelativeLayout.LayoutParams rllp1 = new RelativeLayout.LayoutParams(kToolBarButtonDim - kToolBarButtonInset, kToolBarButtonDim - kToolBarButtonInset);
            rllp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            iv.setLayoutParams(rllp1);
            Drawable enabledImage = OQApp.resourceManager().loadImage(ca.imageUrl);
            if (enabledImage == null) {
                // Falls back to the "btn_unknown" image when the action image cannot be loaded;
                // the cast below expects a BitmapDrawable.
                enabledImage = OQApp.resourceManager().loadImage("btn_unknown");
            }
            Bitmap enabledBitmap = ((BitmapDrawable) enabledImage).getBitmap();

            // -- half-transparent copy of the image for the disabled state
            Bitmap disabledBitmap = Bitmap.createBitmap(enabledImage.getIntrinsicWidth(), enabledImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(disabledBitmap);
            Paint paint = new Paint();
            // 127 of 255 gives just under 50% opacity for the disabled copy.
            paint.setAlpha(127);
            canvas.drawBitmap(enabledBitmap, 0, 0, paint);
            BitmapDrawable disabledImage = new BitmapDrawable(OQApp.resources(), disabledBitmap);

            StateListDrawable states1 = new StateListDrawable();
            states1.addState(new int[] { android.R.attr.state_enabled }, enabledImage);
            // The enabled state comes first; an ImageView whose enabled flag is false falls
            // through to the catch-all and shows the faded copy.
            states1.addState(new int[] {}, disabledImage);

            // Mirrors the button's enabled flag, so the state list picks the matching image.
            iv.setEnabled(enabled);
            iv.setImageDrawable(states1);
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight(kToolBarButtonDim - kToolBarButtonInset);
            iv.setMinimumHeight(kToolBarButtonDim - kToolBarButtonInset);
            iv.setMaxWidth(kToolBarButtonDim - kToolBarButtonInset);
            iv.setMinimumHeight(kToolBarButtonDim - kToolBarButtonInset);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setBackgroundColor(Color.TRANSPARENT);
            rl.addView(iv);

            result = rl;
        }
        else {
            Button btn = new Button(OQApp.activity());
            btn.setText(name);
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btn.setLayoutParams(lllp);
            // set min dimensions
            btn.setMinimumHeight(1);
            btn.setMinimumWidth(1);
            btn.setMinHeight(1);
            btn.setMinWidth(1);
            // -- padding
            int p = OQUtil.convertDpToPx(10);
            btn.setPadding(p, p, p, p);
            // -- listener
            btn.setTag(ca.actionId);
            btn.setId(id);
            btn.setEnabled(enabled);
            btn.setOnClickListener(this);
            btn.setTextSize(14);
            // boldface
            btn.setTypeface(null, Typeface.BOLD);

            // color
            btn.setTextColor(Color.WHITE);
            btn.setGravity(Gravity.CENTER);
            result = btn;
        }
        return result;
    }

	/**
	 * A transparent spacer with weight 1, so in a LinearLayout the spacers share the leftover
	 * space equally and spread the buttons apart.
	 */
	private View getFlexItem() {
		ImageButton ib = new ImageButton(OQApp.activity());
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kToolBarButtonDim, 1.0f);
		ib.setLayoutParams(lllp);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setTag("spacer");
		return ib;
	}

	/**
	 * Keeps only actions that are visible for the context and pass the hardwired check, storing
	 * them in visibleActions so view ids match list positions. Alignment is fixed at 4: a spacer
	 * follows each button and the last spacer is removed, so three buttons give button, spacer,
	 * button, spacer, button.
	 */
	private void deployToolBar(LinearLayout toolbar) {
		Object ctxItem = this.itemContext();
		String ctxField = this.fieldContext();

        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        OQUtil.oqHardwireBarColor(toolbar);

		// -- gather visible actions for tool bar
		visibleActions = new ArrayList<OQConfiguredAction>();
        for (OQConfiguredAction ca : actions) {
			boolean allowed = OQUtil.oqHardwireActionAllowed(ca);
			if (ca.actionVisibleForItemAndKey(ctxItem, ctxField) && allowed) {
                visibleActions.add(ca);
            }
        }
		if (visibleActions.size() > 0) {
			int actionBarAlignment = 0;  // -- alignment is not configurable yet
			// -- set default if not set; 4 puts flex items between the buttons
			if (actionBarAlignment == 0)
				actionBarAlignment = 4;

			// -- flex up top
			if ((actionBarAlignment == 3) || (actionBarAlignment == 2))
				toolbar.addView(getFlexItem());

			int index = 0;
			boolean oneAdded = false;
			for (OQConfiguredAction ca : visibleActions) {
                // Enabled state is computed per action here, and the id encodes the position in
                // visibleActions, not in actions.
                View bi = toolbarItemForAction(ca, ca.actionEnabledForItemAndKey(ctxItem, ctxField), index + kToolBarIdBase);
                toolbar.addView(bi);
                if (actionBarAlignment == 4)
					toolbar.addView(getFlexItem());
				oneAdded = true;
				index++;
			}

			// Dropping the trailing spacer lets the outer buttons sit at both edges.
			if (oneAdded && (actionBarAlignment == 4))
				toolbar.removeViewAt(toolbar.getChildCount() - 1);

			// -- flex down bottom
			if (oneAdded && (
				(actionBarAlignment == 1) ||
				(actionBarAlignment == 2)))
					toolbar.addView(getFlexItem());
		}
	}
	
	// --------------- end actions... ---------------

	protected void resolveSearchBar() {
		OQLog.logNotYetImplemented();
	}

    protected void resolveBanner() {
        OQLog.logNotYetImplemented();
    }

	/**
	 * Marks both bars dirty and invalidates the options menu, which asks the platform to rebuild
	 * the menu; search bar and banner resolution follow.
	 */
	public void resolveControls(boolean animated) {
		navBarNeedsDeploy = true;
		toolBarNeedsDeploy = true;
		OQApp.activity().invalidateOptionsMenu();
		this.resolveSearchBar();
		this.resolveBanner();
	}

	public void applyStyles() {
        // Reapplies the hardwired bar colour to the activity's action bar on every start and every
        // property change.
        OQUtil.oqHardwireBarColor(OQApp.activity().getActionBar());
	}

    // region ---- viewDidAppear ----

    public void postViewDidAppearAction() {
        // A Handler created with no looper binds to the calling thread, so the action runs on a
        // later pass of that thread's message loop.
        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // -- invoke at top level retry counter
                invokeViewDidAppearAction(-1);
            }
        };
        handler.post(runnable);
    }

    // -- delays until action manager done, and busy checking internally
    private void invokeViewDidAppearAction(int retries) {
        // Does nothing when no viewDidAppearAction is set. While an action or list is running, it
        // retries every 200 ms; the first call passes -1, so count goes -1, 0, 1, and so on, and
        // it gives up once count exceeds 20, after 22 delayed retries, about 4.4 seconds.
        if (viewDidAppearAction != null) {
            if (OQApp.actionManager().actionRunning() || OQApp.actionManager().listRunning()) {
                int count;
                if (retries >= 0)
                    count = retries;
                else count = -1;
                // -- we're busy with an action or list, so wait .2 seconds and try again
                if (count > 20)
                    // -- we tried long enough, quit
                    OQLog.logCritical("Unable to run viewDidAppear action after multiple retries.");
                else {
                    OQLog.logInfo("Not safe to run viewDidAppear action. Will retry in 0.2s");
                    Handler handler = new Handler();
                    final int cnt = count;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            invokeViewDidAppearAction(cnt + 1);
                        }
                    }, 200);
                }
            }
            else {
                // -- not busy, we can run
                viewDidAppearAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, null, null);
            }
        }
    }

    // endregion ---- viewDidAppear ----

	public boolean isToolbarHidden() {
		// Always reports hidden, and processViewProperty returns this value for "isToolbarHidden".
		OQLog.logNotYetImplemented();
		return true;
	}

	public void showToolbar() {
		OQLog.logNotYetImplemented();
	}

	public void hideToolbar() {
		OQLog.logNotYetImplemented();
	}

	public void toggleToolbar() {
		OQLog.logNotYetImplemented();
	}

    /**
     * The will hook sees the properties before macro values are written into this controller's
     * fields, and the did hook after. Styles are reapplied every time, but controls are resolved
     * again only when an action or search-bar key is present; for example, a map holding only
     * "title" does not rebuild the bars.
     */
    public void applyProperties(Hashtable<String, Object> properties) {
        this.controllerWillReceiveProperties(properties);
        // -- properties will receive macro values
        OQApp.macroManager().applyValues(properties, this);
        this.controllerDidReceiveProperties(properties);

        // -- style adjustments
        applyStyles();

        // -- new information, redraw controls
		boolean rc = false;

		if (properties.containsKey("centerTitleActions") || properties.containsKey("centerTitleTapAction"))
			rc = true;
		if (properties.containsKey("leftTitleActions"))
			rc = true;
		if (properties.containsKey("rightTitleActions"))
			rc = true;
		if (properties.containsKey("actions"))
			rc = true;
		if (properties.containsKey("displaySearchBar") || properties.containsKey("searchBarType") || properties.containsKey("searchStyleId"))
			rc = true;

        if (rc) {
			this.resolveControls(true);
        }
	}

	// -- for interior image controls
	public OQRect getBackgroundRect() {
		OQRect result;
		// Uses the OQContentView's main frame when contentView() finds one, otherwise the view's own
		// width and height from the origin; it must be non-null.
		View v = contentView();
		if (v instanceof OQContentView)
			result = ((OQContentView) v).mainFrame();
		else result = new OQRect(0, 0, v.getWidth(), v.getHeight());
		return result;
	}

	public OQRect getForegroundRect() {
		OQRect result;
		// Same as getBackgroundRect, but an OQContentView gives its visible main frame.
		View v = contentView();
		if (v instanceof OQContentView)
			result = ((OQContentView) v).visibleMainFrame();
		else result = new OQRect(0, 0, v.getWidth(), v.getHeight());
		return result;
	}

	/**
	 * Default transition mode for both images; it is a static field, so it is set before any
	 * instance field initializer reads it.
	 */
	public static final ImageTransitionMode DEFAULT_IMAGE_TRANSITION_MODE = ImageTransitionMode.animateWithController;

	/**
	 * Loads a bitmap on a background thread and sets it on the ImageView in onPostExecute, on the
	 * main thread. A source containing "/" is treated as a URL and decoded from its stream; any
	 * other source is looked up by name through the resource manager. Any exception is logged and
	 * gives null.
	 */
	private class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
		ImageView iv = null;

		protected Bitmap doInBackground(Object... v) {
			// The image view is kept so onPostExecute can set the result on it.
			iv = (ImageView) v[0];
			String src = (String) v[1];
			Bitmap bm = null;
			try {
				if ((src != null) && (src.contains("/"))) {
					// -- try internet source
					URL url;
					url = new URL(src);
					try (InputStream is = url.openConnection().getInputStream()) {
						bm = BitmapFactory.decodeStream(is);
					}
				} else {
					// -- load from resource folder
					Drawable d = OQApp.resourceManager().imageNamed(src);
					if (d != null)
						bm = OQUtil.drawableToBitmap(d);
				}
			} catch (Exception e) {
				OQLog.logWarning("unable to load image from url: %s", src);
			}

			// Bitmaps narrower than 5 pixels are discarded as null, so the view keeps its current
			// image.
			if (bm != null) {
				// -- ensure reasonable size
				if (bm.getWidth() < 5)
					bm = null;
			}
			return bm;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the view unchanged.
			if (result != null) {
				iv.setImageBitmap(result);
			}
		}
	}

	/**
	 * Compares the resolved image id with the last one shown; only on a change is the image loaded
	 * and the view created if missing, full width and bottom-aligned with this controller as its
	 * delegate. An empty URL hides the view. In both paths the view is brought to front and the
	 * new string becomes oldForegroundImageUrl, so an unchanged id loads nothing.
	 */
	public void resolveForegroundImage(boolean animated) {

		// -- check to see if new foreground image
		String newstr = foregroundImageUrl;
		RelativeLayout rl = (RelativeLayout) view();

		// Nulls are normalised to "" so the emptiness test and the comparison below need no null
		// checks.
		if (foregroundImageUrl == null)
			foregroundImageUrl = "";
		if (oldForegroundImageUrl == null)
			oldForegroundImageUrl = "";

		if (OQUtil.stringIsEmpty(foregroundImageUrl)) {
			// -- remove any image
			OQImageView v = (OQImageView) view().findViewWithTag(kOQForeImageViewTag);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			oldForegroundImageUrl = "";
		}
		else {
			OQResourceManager rm = OQApp.resourceManager();
			// A resource id is compared in its specific form, while loading still uses the raw
			// foregroundImageUrl.
			if (rm.isResourceId(foregroundImageUrl)) {
				newstr = rm.specificResourceId(foregroundImageUrl);
			}

			if (!OQUtil.OQEqual(newstr, oldForegroundImageUrl)) {
				// -- resolve new image
				Drawable i = OQDataTypeImageHelper.imageWithResourceIdOrUrl(foregroundImageUrl);
				if (i != null) {
					OQImageView v = (OQImageView) view().findViewWithTag(kOQForeImageViewTag);
					if (v == null) {
						v = new OQImageView(this.getActivity());
						v.setTag(kOQForeImageViewTag);
						// Setting the delegate routes this view's taps to didTapImageView and the
						// other tap callbacks here.
						v.delegate = this;
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						rl.addView(v, params);
					}
					// Brought to front so the foreground image sits above the content and
					// background in the layout.
					rl.bringChildToFront(v);
					v.setImageDrawable(i);
				}
			}
			else {
				OQImageView v = (OQImageView) rl.findViewWithTag(kOQForeImageViewTag);
				if (v != null) {
					rl.bringChildToFront(v);
				}
			}
		}
		oldForegroundImageUrl = newstr;
	}

	@Override
	public boolean didTapImageView(OQImageView tapImageView) {
		// -- title images
		if (OQUtil.OQEqual(tapImageView.getTag(), kOQTitleCenterImageViewTag) && centerTitleTapAction != null) {
			centerTitleTapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			return true;
		}

		// -- foreground images
		else if (OQUtil.OQEqual(tapImageView.getTag(), kOQForeImageViewTag) && foregroundImageSingleTapAction != null) {
			foregroundImageSingleTapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			return true;
		}
		// -- ad banners
		else if (OQUtil.oqHardwireAdBannerTapped(tapImageView)) {
			// -- see if single tap set
			if (foregroundImageSingleTapAction != null)
				foregroundImageSingleTapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			else if ((foregroundImageActions != null) && (foregroundImageActions.size() == 1)) {
				OQConfiguredAction ca = foregroundImageActions.get(0);
				ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			}
			return true;
		}
		else return false;
	}

	@Override
	public boolean didTapImageViewInPathIndex(OQImageView tapImageView, int index) {
		// The path index selects the matching foreground image action, so tapping path 2 runs
		// foregroundImageActions.get(2); an index at or past the list size returns false.
		if (OQUtil.OQEqual(tapImageView.getTag(), kOQForeImageViewTag) && (foregroundImageActions != null) && (index < foregroundImageActions.size())) {
			OQConfiguredAction ca = foregroundImageActions.get(index);
			ca.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			return true;
		}
		else return false;
	}

	@Override
	public boolean didSingleTapImageViewAtPoint(OQImageView tapImageView, OQPoint tapPoint) {
		// Always returns false, leaving single taps at a point unhandled by this controller.
		return false;
	}

	@Override
	public boolean didDoubleTapImageViewAtPoint(OQImageView tapImageView, OQPoint tapPoint) {
		// Runs the double-tap action only for the view tagged as the foreground image, and returns
		// false otherwise or when no action is set.
		if (OQUtil.OQEqual(tapImageView.getTag(), kOQForeImageViewTag) && foregroundImageDoubleTapAction != null) {
			foregroundImageDoubleTapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			return true;
		}
		else return false;
	}

	@Override
	public boolean didTwoFingerTapImageViewAtPoint(OQImageView tapImageView, OQPoint tapPoint) {
		// Runs the two-finger tap action only for the foreground-tagged view; otherwise returns
		// false.
		if (OQUtil.OQEqual(tapImageView.getTag(), kOQForeImageViewTag) && foregroundImageTwoFingerTapAction != null) {
			foregroundImageTwoFingerTapAction.invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(this.itemContext(), this.fieldContext(), itemIdKeyPath, tapImageView, null);
			return true;
		}
		else return false;
	}

	public void oqHardwireLoadImageTask(ImageView iv, String val) {
		// A new task is created for each call; the image appears on the view only after the
		// background load completes.
		LoadImageTask iTask = new LoadImageTask();
		iTask.execute(iv, val);
	}
    
}
