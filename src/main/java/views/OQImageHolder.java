package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import platform.OQApp;
import platform.OQPoint;
import platform.OQStyle;

/**
 * Container that shows a cropped placeholder image centred inside it, with fields for an image
 * view, badges and a delegate for load and tap events.
 */
public class OQImageHolder extends RelativeLayout {
    
    public interface OQImageHolderDelegate {
        public abstract void didFinishLoadingImageHolder(OQImageHolder imageHolder);
        public abstract void didFailLoadingImageHolder(OQImageHolder imageHolder, Error error);
        public abstract void didTapImageHolder(OQImageHolder imageHolder);
        public abstract void didTapImageHolderInPathIndex(OQImageHolder imageHolder, int pathIndex);
        public abstract void didSingleTapImageHolderAtPoint(OQImageHolder imageHolder, OQPoint point);
        public abstract void didDoubleTapImageHolderAtPoint(OQImageHolder imageHolder, OQPoint point);
        public abstract void didTwoFingerTapImageHolderAtPoint(OQImageHolder imageHolder, OQPoint point);
    }
    
    public OQImageView       imageView;
    public View              viewBadge;
    public ImageView         noImageView;
    public TextView          textBadgeView;
    public String            format;
    public boolean           stretchNoImage;
    public boolean           displayBorder;
    public boolean           displaySelected;
    public boolean           displayNoImage;
    public OQStyle           viewBadgeStyle;
    public OQStyle           textBadgeStyle;
    public String            textBadge; 
    public String            imageUrl;
    public String            noImageUrl;
    public OQPoint           lastSelectPoint;
    public OQImageHolderDelegate   delegate;
    public Image               image;
    public OQStyle           style;
    
	public OQImageHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OQImageHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor adds the "image" child; the two XML constructors add none, and
	 * requestLayout then leaves the holder's children as they are.
	 */
	public OQImageHolder(Context context) {
		super(context);

		// Placeholder image cropped from a bundled resource.
		ImageView iv = new ImageView(context);
		iv.setTag("image");
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		Drawable res = OQApp.resourceManager().loadImage("btnaddpassbook");
		// The cast assumes the resource loader returns a BitmapDrawable; any other drawable type
		// throws ClassCastException here.
		BitmapDrawable bd = (BitmapDrawable)res;
		Bitmap bitmap = bd.getBitmap();
		// Takes a 50x50 region starting at (20,20), so the source bitmap must be at least 70x70
		// pixels or createBitmap throws.
		Bitmap bmp = Bitmap.createBitmap(bitmap, 20, 20, 50, 50);
		iv.setImageBitmap(bmp);

		// Background ImageView.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Starts at full size; requestLayout shrinks it once this view has a positive width.
		iv.setLayoutParams(lp);
		this.addView(iv);
	}
	
    @Override 
    public void requestLayout() {
    	// The layout request is marked first, so the child's request below does not request this
    	// holder's layout again.
    	super.requestLayout();
    	ViewGroup.LayoutParams lp = this.getLayoutParams();
    	View iv = this.findViewWithTag("image");
    	// Only acts for a fixed positive width and an "image" child; MATCH_PARENT (-1) and
    	// WRAP_CONTENT (-2) are negative and leave the child as it is.
    	if (lp != null && lp.width > 0 && iv != null) {
    		RelativeLayout.LayoutParams ip = (RelativeLayout.LayoutParams)iv.getLayoutParams();
    		// Centres the child at half size: for a 200x100 holder it becomes 100x50 with margins
    		// 50 and 25. A MATCH_PARENT or WRAP_CONTENT height is passed on to the child as it is.
    		ip.width = lp.width / 2;
    		ip.height = lp.height > 0 ? lp.height / 2 : lp.height;
    		ip.leftMargin = lp.width / 4;
    		ip.topMargin = lp.height / 4;
    		iv.requestLayout();
    	}
    }     

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    }

}
