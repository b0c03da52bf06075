/*
 * Arranges a main view between vertical chains of fixed-height views in a RelativeLayout: top pins
 * stack down from the top edge and bottom pins up from the bottom edge, and the main view is
 * stretched to fill the space between them. Overlays continue each chain past the last pin without
 * shrinking the main view, and because they are attached last they draw above it. Every mutator
 * only edits parallel view and height lists and sets needsReorder and needsLayout. The overridden
 * requestLayout then re-attaches the children in z-order, gives them ids in blocks of 100, and
 * rewrites their positioning rules before the normal layout pass. finalWidth and finalHeight
 * record the size from onSizeChanged for the frame queries.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import platform.OQRect;
import platform.OQUtil;

public class OQContentView extends RelativeLayout {
    public View mainView;
    /**
     * Each view list is paired by index with the height list of the same name below; every add,
     * insert and remove keeps the two in step.
     */
    public ArrayList<View> topPins, bottomPins, topOverlays, bottomOverlays;
    /**
     * Heights are stored in pixels, already converted from the dp values the callers pass in.
     */
    public ArrayList<Integer> topPinHeights, bottomPinHeights, topOverlayHeights, bottomOverlayHeights;
    public boolean extendMainView;
    public boolean needsReorder;
    public boolean needsLayout;
    /**
     * Stays 0 until the first size change, and visibleMainFrame reports an empty rect while either
     * dimension is 0.
     */
    public int finalWidth;
    public int finalHeight;

    public OQContentView(Context context) {
        super(context);
        init();
    }

    public OQContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OQContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mainView = null;
        topPins = new ArrayList<>();
        bottomPins = new ArrayList<>();
        topOverlays = new ArrayList<>();
        bottomOverlays = new ArrayList<>();
        topPinHeights = new ArrayList<>();
        bottomPinHeights = new ArrayList<>();
        topOverlayHeights = new ArrayList<>();
        bottomOverlayHeights = new ArrayList<>();
        extendMainView = false; // default
        needsReorder = false;
        needsLayout = false;
        finalWidth = 0;
        finalHeight = 0;
    }

    /**
     * Does nothing when the same view is passed again. The new view goes in at child index 0 so
     * that it is first in drawing order, and its MATCH_PARENT params last only until
     * layoutSubviews replaces them. invalidate only redraws, so the flags take effect at the next
     * requestLayout.
     */
    public void setMainView(View view) {
        if (mainView != view) {
            if (mainView != null) {
                removeViewInLayout(mainView);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (view != null) {
                view.setLayoutParams(params);
            }
            mainView = view;
            if (view != null) {
                addViewInLayout(view, 0, params, true);
            }
            needsReorder = true;
            needsLayout = true;
            invalidate();
        }
    }

    /**
     * A negative ndx appends; otherwise ndx must lie between 0 and the list size. The same ndx is
     * passed to addViewInLayout as the child index, and reorderSubviews later fixes the final
     * child order. Width is MATCH_PARENT and height is the converted pixel value.
     */
    private void addViewToLists(View view, int ndx, int heightInDp, ArrayList<View> viewList, ArrayList<Integer> heightList) {
        int h = OQUtil.convertDpToPx(heightInDp);
        if (ndx < 0) {
            // add view list
            viewList.add(view);
            heightList.add(h);
        } else {
            // insert in view list
            viewList.add(ndx, view);
            heightList.add(ndx, h);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        addViewInLayout(view, ndx, lp, true);
        needsReorder = true;
        needsLayout = true;
        invalidate();
    }

    public void addTopPin(View view, int heightInDp) {
        addViewToLists(view, -1, heightInDp, topPins, topPinHeights);
    }

    public void insertTopPin(View view, int ndx, int heightInDp) {
        addViewToLists(view, ndx, heightInDp, topPins, topPinHeights);
    }

    public void addBottomPin(View view, int heightInDp) {
        addViewToLists(view, -1, heightInDp, bottomPins, bottomPinHeights);
    }

    public void insertBottomPin(View view, int ndx, int heightInDp) {
        addViewToLists(view, ndx, heightInDp, bottomPins, bottomPinHeights);
    }

    public void addTopOverlay(View view, int heightInDp) {
        addViewToLists(view, -1, heightInDp, topOverlays, topOverlayHeights);
    }

    public void insertTopOverlay(View view, int ndx, int heightInDp) {
        addViewToLists(view, ndx, heightInDp, topOverlays, topOverlayHeights);
    }

    public void addBottomOverlay(View view, int heightInDp) {
        addViewToLists(view, -1, heightInDp, bottomOverlays, bottomOverlayHeights);
    }

    public void insertBottomOverlay(View view, int ndx, int heightInDp) {
        addViewToLists(view, ndx, heightInDp, bottomOverlays, bottomOverlayHeights);
    }

    /**
     * The view and its height entry are removed together, and the remaining views are chained
     * again on the next layout pass.
     */
    public void removePinOrOverlay(View view) {
        // No-op for null, for the main view, and for a view that isn't a child of this layout.
        if ((view == null) || (view == mainView) || (view.getParent() != this)) {
            return;
        }
        removeViewInLayout(view);
        needsReorder = true;
        needsLayout = true;
        invalidate();
        for (View v : topPins) {
            if (v == view) {
                // The height entry is removed first, while indexOf can still find the view; the
                // int index selects ArrayList.remove(int) rather than removal by value. The early
                // return assumes a view sits in only one list.
                topPinHeights.remove(topPins.indexOf(view));
                topPins.remove(view);
                return;
            }
        }
        for (View v : bottomPins) {
            if (v == view) {
                bottomPinHeights.remove(bottomPins.indexOf(view));
                bottomPins.remove(view);
                return;
            }
        }
        for (View v : topOverlays) {
            if (v == view) {
                topOverlayHeights.remove(topOverlays.indexOf(view));
                topOverlays.remove(view);
                return;
            }
        }
        for (View v : bottomOverlays) {
            if (v == view) {
                bottomOverlayHeights.remove(bottomOverlays.indexOf(view));
                bottomOverlays.remove(view);
                return;
            }
        }
    }

    /**
     * removeAllViewsInLayout also detaches the main view, so it is re-added afterwards with its
     * existing params; no layout pass runs until the lists are empty, and the next one fills the
     * main view out again.
     */
    public void removeAllPinAndOverlayViews() {
        removeAllViewsInLayout();
        if (mainView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainView.getLayoutParams();
            addViewInLayout(mainView, -1, lp, true);
        }
        topPins.clear();
        bottomPins.clear();
        topOverlays.clear();
        bottomOverlays.clear();
        topPinHeights.clear();
        bottomPinHeights.clear();
        topOverlayHeights.clear();
        bottomOverlayHeights.clear();
        // The flags are set before requestLayout because the override consumes needsLayout
        // straight away.
        needsReorder = true;
        needsLayout = true;
        requestLayout();
    }

    /**
     * Returns the main view's real frame in parent coordinates once the layout has a size, or the
     * whole layout frame when there is no main view.
     */
    public OQRect visibleMainFrame() {
        OQRect result;
        if ((finalWidth == 0) || (finalHeight == 0)) {
            result = new OQRect(0.0f, 0.0f, 0.0f, 0.0f);
        } else if (mainView != null){
            result = new OQRect(mainView.getX(), mainView.getY(), mainView.getWidth(), mainView.getHeight());
        } else {
            result = mainFrame();
        }
        return result;
    }

    public OQRect mainFrame() {
        return new OQRect(0.0f, 0.0f, finalWidth, finalHeight);
    }

    // bring pins to the front
    private void reorderSubviewsOld() {
        int id;
        if (mainView != null) {
            mainView.setId(100);
            bringChildToFront(mainView);
        }
        id = 200;
        for (View v : topPins) {
            v.setId(id);
            id++;
            bringChildToFront(v);
        }
        id = 300;
        for (View v : bottomPins) {
            v.setId(id);
            id++;
            bringChildToFront(v);
        }
        id = 400;
        for (View v : topOverlays) {
            v.setId(id);
            id++;
            bringChildToFront(v);
        }
        id = 500;
        for (View v : bottomOverlays) {
            v.setId(id);
            id++;
            bringChildToFront(v);
        }
    }

    // re-add pins and overlays in z-order, assigning the ids used by the layout rules
    private void reorderSubviews() {
        // Each pin and overlay is detached and then appended again in the order top pins, bottom
        // pins, top overlays, bottom overlays. Later children draw over earlier ones, so overlays
        // end up above the pins and the main view. Ids must be nonzero because layoutSubviews
        // treats 0 as "no previous view", and each list must stay under 100 views to keep the id
        // blocks apart.
        int id;
        for (View v : topPins) {
            removeViewInLayout(v);
        }
        for (View v : bottomPins) {
            removeViewInLayout(v);
        }
        for (View v : topOverlays) {
            removeViewInLayout(v);
        }
        for (View v : bottomOverlays) {
            removeViewInLayout(v);
        }
        id = 100;
        if (mainView != null) {
            mainView.setId(id);
        }
        id = 200;
        for (View v : topPins) {
            v.setId(id);
            id++;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            addViewInLayout(v, -1, lp, true);
        }
        id = 300;
        for (View v : bottomPins) {
            v.setId(id);
            id++;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            addViewInLayout(v, -1, lp, true);
        }
        id = 400;
        for (View v : topOverlays) {
            v.setId(id);
            id++;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            addViewInLayout(v, -1, lp, true);
        }
        id = 500;
        for (View v : bottomOverlays) {
            v.setId(id);
            id++;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            addViewInLayout(v, -1, lp, true);
        }
    }

    /**
     * Clears the flag only after reordering, so the child order and ids are settled before any
     * rules refer to them.
     */
    public void reorderIfNeeded() {
        if (needsReorder) {
            reorderSubviews();
            needsReorder = false;
        }
    }

    /**
     * Reorders first, because the rules below refer to the ids that reorderSubviews assigns. With
     * top pins A (200) and B (201), A aligns to the parent top and B sits BELOW 200; bottom pins
     * mirror this upward with ABOVE.
     */
    private void layoutSubviews() {
        reorderIfNeeded();
        int topPinId = 0;
        int bottomPinId = 0;
        int n = 0;
        for (View v : topPins) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // The params are kept from earlier passes, so the rule of the other branch is removed.
            if (topPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.removeRule(RelativeLayout.BELOW);
            } else {
                lp.addRule(RelativeLayout.BELOW, topPinId);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            v.setLayoutParams(lp);
            topPinId = v.getId();
            n++;
        }
        n = 0;
        for (View v : bottomPins) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (bottomPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.removeRule(RelativeLayout.ABOVE);
            } else {
                lp.addRule(RelativeLayout.ABOVE, bottomPinId);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            v.setLayoutParams(lp);
            bottomPinId = v.getId();
            n++;
        }
        // Top overlays continue the chain from the last top pin, or start at the parent top when
        // there are no pins, so they never push the main view down.
        int topOverlayId = topPinId;
        for (View v : topOverlays) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (topOverlayId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.removeRule(RelativeLayout.BELOW);
            } else {
                lp.addRule(RelativeLayout.BELOW, topOverlayId);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            v.setLayoutParams(lp);
            topOverlayId = v.getId();
        }
        int bottomOverlayId = bottomPinId;
        for (View v : bottomOverlays) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (bottomOverlayId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.removeRule(RelativeLayout.ABOVE);
            } else {
                lp.addRule(RelativeLayout.ABOVE, bottomOverlayId);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            v.setLayoutParams(lp);
            bottomOverlayId = v.getId();
        }
        // Fresh params are made on every pass so that no stale rule survives. The zero height
        // combined with both vertical rules lets RelativeLayout stretch the view: with one top pin
        // 200 and no bottom pins it spans from BELOW 200 to the parent bottom.
        if (mainView != null) {
            // main view fills the space between the top and bottom pins
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
            if (topPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lp.addRule(RelativeLayout.BELOW, topPinId);
            }
            if (bottomPinId == 0) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                lp.addRule(RelativeLayout.ABOVE, bottomPinId);
            }
            mainView.setLayoutParams(lp);
        }
    }

    /**
     * The flag is cleared before laying out because each setLayoutParams call in layoutSubviews
     * can re-enter requestLayout, and with the flag still set that would recurse.
     */
    public void layoutIfNeeded() {
        if (needsLayout) {
            needsLayout = false;
            layoutSubviews();
        }
    }

    /**
     * The rules are rewritten before the base class queues its pass, so that pass measures with
     * the updated params.
     */
    @Override
    public void requestLayout() {
        layoutIfNeeded();
        super.requestLayout();
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Records the new size only when it differs from the old one; the main and visible frames
        // read these values.
        if ((w != oldw) || (h != oldh)) {
            finalWidth = w;
            finalHeight = h;
        }
    }

}
