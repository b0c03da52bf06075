/*
 * A custom ImageView that draws polygonal tap regions over its image and turns touches into
 * delegate callbacks. Each draw with a sized view and a drawable recomputes viewBounds, imageFrame
 * and scale in place, and pointInPath reads those stored values to map a touch back into path
 * coordinates, so hit testing follows the most recent draw. Touches go through onTouchEvent to a
 * GestureDetector whose GestureListener passes confirmed single taps and double taps to the
 * handlers, which call the delegate or, when showTaps is set, only show a Toast. The setters copy
 * incoming lists, and init gives every field its starting value from each constructor.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dataType.OQDataTypeImageHelper;

import java.util.ArrayList;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQPoint;
import platform.OQRect;
import platform.OQSize;

public class OQImageView extends ImageView {
		
    public boolean scaleTapLabels;
    public boolean animating;
    public boolean reportSingleTaps;
    public boolean reportDoubleTaps;
    public boolean reportTwoFingerTaps;
    public boolean twoFingerTapIsPossible;
	public boolean multipleTouches;
    public String tapStyleId;
    public String tapImageStyleId;
    public String tapBadgeStyleId;
    /**
     * Each inner list is one closed polygon in path coordinates, and its position in the outer
     * list is the pathIndex given to the delegate.
     */
    public ArrayList<ArrayList<OQPoint>> tapPathArrays;
    // For floatings tap rects.
    public OQSize tapImageSize;
    public ArrayList<String> tapNames;
    public ArrayList<String> tapImages;
    /**
     * The only collection init creates; the path, name, image and bounds lists stay null until
     * set.
     */
    public Hashtable<String, String> tapBadges;
    public ArrayList<OQRect> tapBounds;
    
    public boolean showTapNames;
    public boolean showTapImages;
    public boolean showTapPaths;

    public boolean showTaps;
    public boolean trackingTouch;
    public boolean needsLayout;
    public boolean suppressBackTaps;
    /**
     * These three are mutable objects that draw overwrites field by field, so other code holding
     * them sees the new values.
     */
    public OQSize viewBounds;
    public OQRect imageFrame;
    public OQSize scale;
    public ArrayList<View> tapLabelViews;
    public ArrayList<View> tapImageViews;
    public OQTapImageViewDelegate delegate;
    /**
     * Built in every constructor before init runs, and fed every touch by onTouchEvent.
     */
    GestureDetector gestureDetector;

	public OQImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new GestureListener());
		init();
	}

	public OQImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureListener());
		init();
	}

	public OQImageView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureListener());
		init();
	}
	
    @Override public boolean onTouchEvent(MotionEvent e) {
        // The result depends on GestureListener.onDown returning true, which keeps the detector
        // receiving the rest of each gesture.
        return gestureDetector.onTouchEvent(e);
    }
	
	private void init() {
	    this.animating = false;
	    this.delegate = null;
	    this.twoFingerTapIsPossible = true;
	    this.multipleTouches = false;
	    this.tapPathArrays = null;
	    this.tapNames = null;
	    this.tapImages = null;
	    this.tapBounds = null;
	    this.tapBadges = new Hashtable<String, String>();
	    this.reportSingleTaps = false;
	    this.reportDoubleTaps = false;
	    this.reportTwoFingerTaps = false;
	    this.showTapNames = false;
	    this.showTapImages = false;
	    this.showTapPaths = false;
	    this.showTaps = false;
	    this.scaleTapLabels = true;
	    // Default size of 32 by 32 for floating tap images.
	    this.tapImageSize = new OQSize(32.0f, 32.0f);
	    this.suppressBackTaps = false;
	    this.tapLabelViews = null;
	    this.tapImageViews = null;
	    this.tapStyleId = null;
	    this.tapImageStyleId = null;
	    this.tapBadgeStyleId = null;
	    this.needsLayout = false;
	    this.viewBounds = new OQSize(0, 0);
	    this.imageFrame = new OQRect(0, 0, 0, 0);
	    this.scale = new OQSize(1.0f, 1.0f);
	}

    /**
     * Returns true if the view is animating.
     */
    public boolean isAnimating() {
    	return animating;
	}
    
    /**
     * Aligns the view to the bottom of its parent and fades it in over the given duration (seconds).
     */
    public void animateFromStartToDestination(OQRect start, OQRect dest, boolean onLeft, OQDataTypeImageHelper.ImageTransition transition, double duration) {
    	// The new params replace any existing ones with full width, content height and bottom
    	// alignment, and are RelativeLayout params, so they suit a RelativeLayout parent.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	this.setLayoutParams(params);

    	AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    	// Seconds become milliseconds with truncation: 0.25 gives 250, while 0.0004 gives 0.
    	anim.setDuration((int)(1000 * duration));
    	// Keeps the final alpha of 1 after the fade ends instead of snapping back.
    	anim.setFillAfter(true);
    	this.startAnimation(anim);
    }

    /**
     * Animate in with the given transition; a random transition is resolved first.
     */
    public void animateInFrame(OQRect rect, boolean onLeft, OQDataTypeImageHelper.ImageTransition transition, double duration) {
    	if (transition == OQDataTypeImageHelper.ImageTransition.random) {
    		// A random transition is swapped for a concrete one before it is passed on.
    		transition = OQDataTypeImageHelper.ImageTransition.randomImageTransition();
    	}
    	this.animateFromStartToDestination(null, null, onLeft, transition, duration);
    }
    
    /**
     * Stores a copy of the tap path point arrays.
     */
    public void setTapPathArrays(ArrayList<ArrayList<OQPoint>> newArray) {
    	// The same list reference is kept without copying; the copy is shallow, so inner point
    	// lists stay shared with the caller, and passing null while the field is set makes the
    	// ArrayList constructor throw NullPointerException.
    	if (this.tapPathArrays != newArray) {
    		this.tapPathArrays = new ArrayList<ArrayList<OQPoint>>(newArray);
    	}
	}
    
	/**
	 * Stores a copy of the tap names.
	 */
	public void setTapNames(ArrayList<String> newArray) {
		if (this.tapNames != newArray) {
			this.tapNames = new ArrayList<String>(newArray);
		}
	}

	/**
	 * Stores a copy of the tap image names.
	 */
	public void setTapImages(ArrayList<String> newArray) {
		if (this.tapImages != newArray) {
			this.tapImages = new ArrayList<String>(newArray);
		}
	}
    
    /**
     * Lays out subviews if a layout is pending, then clears the flag.
     */
   	public void layoutIfNeeded() {
   		if (this.needsLayout) {
   			// The flag is cleared only after layoutSubviews returns, so an exception there leaves
   			// the layout pending.
   			this.layoutSubviews();
   			this.needsLayout = false;
   		}
   	}
    
   	@Override
   	public void requestLayout() {
   		// Any pending subview layout runs before the platform layout request is passed up.
   		this.layoutIfNeeded();
   		super.requestLayout();
   	}

   	/**
     * Lays out subviews. Nothing to lay out yet.
     */
   	public void layoutSubviews() {
   	}

    /**
     * Draws the image, then the scaled tap paths on top of it when showTapPaths is set.
     */
    @Override
    public void draw(Canvas canvas) {
        super .draw(canvas);

    	int vw = this.getWidth();
    	int vh = this.getHeight();
    	// Skipped until the view has a size and an image, so viewBounds, imageFrame and scale keep
    	// their earlier values until then.
    	if(vw > 0 && vh > 0 && this.getDrawable() != null) {
    		viewBounds.width = (float) vw;
    		viewBounds.height = (float) vh;
    		
    		// Get image rect.
    		float [] values = new float[9];
    		// The translation part of the image matrix is the origin used to draw paths.
    		Matrix m = this.getImageMatrix();
    		m.getValues(values);
    		float transX = values[Matrix.MTRANS_X];
    		float transY = values[Matrix.MTRANS_Y];
    		Drawable bd = this.getDrawable();
    		// Intrinsic size, in pixels as the view's own size is.
    		float aw = bd.getIntrinsicWidth();
    		float ah = bd.getIntrinsicHeight();
    		OQRect orig = new OQRect(0.0f, 0.0f, aw, ah);
    		OQRect dest = new OQRect(0.0f, 0.0f, vw, vh);

    		// Create the target rect given the scaling mode.
    		ScaleType scaledType = this.getScaleType();
    		// Each scale type maps the intrinsic rect into the view rect through the helper calls;
    		// for CENTER_CROP an image 1000 by 500 in a 400 by 400 view gives ratios 2.5 and 1.25,
    		// so the else branch is used.
    		switch(scaledType) {
    		case CENTER:
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 2, 3);
    			break;
    		case CENTER_CROP:
    			if (orig.width / dest.width < orig.height / dest.height) {
    				orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 2);
    			}
    			else {
    				orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 3);
    			}
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 2, 3);
    			break;
    		case CENTER_INSIDE:
    			orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 6);
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 2, 3);
    			break;
    		case FIT_CENTER:
    			orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 1);
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 2, 3);
    			break;
    		case FIT_END:
    			orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 1);
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 3, 4);
    			break;
    		case FIT_START:
    			orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 1);
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 1, 2);
    			break;
    		case FIT_XY:
    			orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 4);
    			break;
    		case MATRIX:
    			orig = OQDataTypeImageHelper.fitRectIntoRectWithScaling(orig, dest, 1);
    			orig = OQDataTypeImageHelper.placeRectInRect(orig, dest, 2, 3);
    			break;
    		// Other scale types keep the unscaled intrinsic rect at the origin.
    		default:
    			break;
    		}

    		// Remember image frame.
    		imageFrame.copyOQRect(orig);

    		// Compute scale factors.
    		scale.width = orig.width / aw;
    		scale.height = orig.height / ah;
    		scale.width = (scale.width * aw) / 1536.0f;
    		scale.height = (scale.height * ah) / 1936.0f;
    		
    		if (this.showTapPaths && this.tapPathArrays != null && this.tapPathArrays.size() > 0) {
    			// Draw scaled paths.
    			Paint paint = new Paint();
    			// Semi-transparent green in ARGB, filled.
    			paint.setColor(0x7f00ff00);
    			paint.setStyle(Paint.Style.FILL);

    			Path p;
    			for (ArrayList<OQPoint> pts : this.tapPathArrays) {
    				p = new Path();
    				// An empty inner point list throws IndexOutOfBoundsException here.
    				OQPoint pt = pts.get(0);
    				float vx = transX + pt.x * scale.width;
    				float vy = transY + pt.y * scale.height;
    				p.moveTo(vx, vy);
    				// The first point is already the moveTo target, so the loop skips it and adds
    				// a line to each later point.
    				boolean first = true;
    				for (OQPoint nextpt : pts) {
    					if (!first) {
    						vx = transX + nextpt.x * scale.width;
    						vy = transY + nextpt.y * scale.height;
    						p.lineTo(vx, vy);
    					}
    					first = false;
    				}
    				// Closing joins the last point back to the first so the fill covers the whole
    				// polygon.
    				p.close();
    				canvas.drawPath(p, paint);
    			}

    			// Draws three blue markers from the matrix origin: a 10 by 5 bar at the top left,
    			// a 10 by 5 bar at the top right of the image width and a 5 by 10 bar in that same
    			// corner.
    			if (showTapPaths) {
    				paint.setColor(0x7f0000ff);
    				p = new Path();
    				p.moveTo(transX, transY);
    				p.lineTo(transX + 10.0f, transY);
    				p.lineTo(transX + 10.0f, transY + 5.0f);
    				p.lineTo(transX, transY + 5.0f);
    				p.lineTo(transX, transY);
    				p.close();
    				canvas.drawPath(p, paint);

    				// Reset so that each drawPath call draws its own marker alone.
    				p.reset();
    				p.moveTo(transX + orig.width - 10.0f, transY);
    				p.lineTo(transX + orig.width, transY);
    				p.lineTo(transX + orig.width, transY + 5.0f);
    				p.lineTo(transX + orig.width - 10.0f, transY + 5.0f);
    				p.lineTo(transX + orig.width - 10.0f, transY);
    				p.close();
    				canvas.drawPath(p, paint);

    				p.reset();
    				p.moveTo(transX + orig.width - 5.0f, transY);
    				p.lineTo(transX + orig.width, transY);
    				p.lineTo(transX + orig.width, transY + 10.0f);
    				p.lineTo(transX + orig.width - 5.0f, transY + 10.0f);
    				p.lineTo(transX + orig.width - 5.0f, transY);
    				p.close();
    				canvas.drawPath(p, paint);
    			}
    		}
    	}
    }
    
    /**
     * Even-odd ray casting test: true if the point lies inside the polygon.
     */
    public boolean pointInPointsArray(OQPoint pt, ArrayList<OQPoint> points) {
        // Walks each edge from point j to point i, with j starting at the last point so the
        // polygon wraps, and flips the result each time the edge crosses the horizontal line
        // through pt left of pt. For the square (0,0),(10,0),(10,10),(0,10) and pt (5,5) only the
        // left edge toggles, giving true; an empty list gives false.
        int i, j;
        boolean oddNodes = false;

        j = points.size() - 1;
        for (i = 0; i < points.size(); i++) {
            // One end strictly below pt.y and the other at or above it, so the two y values differ
            // and the division below cannot be by zero.
            if ((points.get(i).y < pt.y && points.get(j).y >= pt.y) || (points.get(j).y < pt.y && points.get(i).y >= pt.y)) {
            	// Skips edges lying wholly to the right of pt before computing the crossing.
            	if (points.get(i).x <= pt.x || points.get(j).x <= pt.x) {
            		if (points.get(i).x + (pt.y - points.get(i).y) / (points.get(j).y - points.get(i).y) * (points.get(j).x- points.get(i).x) < pt.x) {
            			if (!oddNodes)
            				oddNodes = true;
            			else
            				oddNodes = false;
            		}
            	}
            }
            j = i;
        }
        return oddNodes;
    }

    /**
     * Returns the index of the tap path containing the given view point, or -1.
     * The point is converted to image coordinates using imageFrame and scale.
     * @param point the view coords point to check.
     * @return the path index or -1;
     */
    int pointInPath(OQPoint point) {
    	// With no paths set every point reports -1.
    	if (this.tapPathArrays != null) {
    		int n = 0;
    		boolean inPath = false;
        	for (ArrayList<OQPoint> p : this.tapPathArrays) {
        		// Remove the image frame origin.
        		float ix = point.x - this.imageFrame.x;
        		float iy = point.y - this.imageFrame.y;
        		// Undo the scale.
        		ix /= scale.width;
        		iy /= scale.height;
        		OQPoint scaledPoint = new OQPoint(ix, iy);
        		// The first matching path wins, so overlapping paths resolve to the lowest index.
        		if (this.pointInPointsArray(scaledPoint, p)) {
        			inPath = true;
        			break;
        		}
        		n++;
        	}
        	// Return the path we found or none.
        	if (!inPath) {
        		n = -1;
        	}
        	return n;
    	}
    	return -1;
    }
    
    private void handleSingleTap(OQPoint tapPoint) {
    	// Taps are dropped with no delegate or while animating.
    	if (this.delegate != null && !this.animating) {
    		boolean handled = false;
    		int pi = this.pointInPath(tapPoint);
    		// In showTaps mode the Toast replaces every delegate call; adding 0.5 before
    		// truncation rounds positive coordinates, so 12.6 shows as 13.
    		if (this.showTaps) {
    			String msg = "Tap: " + (int)(tapPoint.x + 0.5) + ","
    					+ (int)(tapPoint.y + 0.5) + " Path: " + pi;
    			Toast.makeText(OQApp.activity(), msg, Toast.LENGTH_SHORT).show();
    		}
    		else {
        		// Track pathIndex if we're anywhere inside one.
        		if (pi >= 0) {
        			// The only delegate return value this class reads.
        			handled = this.delegate.didTapImageViewInPathIndex(this, pi);
        		}

        		// Report directly if requested to if either the delegate didn't handle the event or
        		// the event wasn't specific.
        		if (!handled && this.reportSingleTaps) {
        			this.delegate.didSingleTapImageViewAtPoint(this, tapPoint);
        		}        		
        		// Sent after the other calls whether or not the tap was handled.
        		this.delegate.didTapImageView(this);
    		}
    	}
    }
    
    private void handleDoubleTap(OQPoint tapPoint) {
    	// Double taps need reportDoubleTaps as well as a delegate and no animation.
    	if (this.reportDoubleTaps && !this.animating && this.delegate != null) {
    		if (this.showTaps) {
        		String msg = "Double tap: " + (int)(tapPoint.x + 0.5) + ","
        				+ (int)(tapPoint.y + 0.5);
        		Toast.makeText(OQApp.activity(), msg, Toast.LENGTH_SHORT).show();
    		}
    		else {
    			this.delegate.didDoubleTapImageViewAtPoint(this, tapPoint);
    		}
    	}
    }

    private void handleTwoFingerTap(OQPoint tapPoint) {
    	if (this.reportTwoFingerTaps && !this.animating && this.delegate != null) {
    		if (this.showTaps) {
        		String msg = "Two finger tap: " + (int)(tapPoint.x + 0.5) + ","
        				+ (int)(tapPoint.y + 0.5);
        		Toast.makeText(OQApp.activity(), msg, Toast.LENGTH_SHORT).show();
    		}
    		else {
    			this.delegate.didTwoFingerTapImageViewAtPoint(this, tapPoint);
    		}
    	}
    }
    
   /**
    * Single taps arrive through onSingleTapConfirmed, which the detector fires only once a second
    * tap has failed to follow, so a double tap does not also report a single tap.
    */
   private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the detector receiving the rest of the gesture.
            return true;
        }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			OQPoint tp = new OQPoint(e.getX(), e.getY());
			handleSingleTap(tp);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			OQPoint tp = new OQPoint(e.getX(), e.getY());
			handleDoubleTap(tp);
			return true;
		}
    }
   
   public interface OQTapImageViewDelegate {
       /**
        * Every method returns a boolean, but only didTapImageViewInPathIndex's result affects what
        * happens next.
        */
       public abstract boolean didTapImageView(OQImageView image);
       public abstract boolean didTapImageViewInPathIndex(OQImageView image,int pathIndex);
       public abstract boolean didDoubleTapImageViewAtPoint(OQImageView image, OQPoint point);
       public abstract boolean didSingleTapImageViewAtPoint(OQImageView image, OQPoint point);
       public abstract boolean didTwoFingerTapImageViewAtPoint(OQImageView image, OQPoint point);
   }

}
