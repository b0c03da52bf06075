/*
 * Builds OQContentView, OQImageHolder and OQImageView on the application context and lays each out
 * at a fixed size with layout(). It then checks where the children land: top pins stacked above
 * the main view as they are added, inserted and removed, the holder's placeholder sized from the
 * holder's width, and the image view's imageFrame against the matrix used to draw.
 */
package views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import platform.OQUtil;

/**
 * The views as a screen lays them out and draws them: the content view's pins around its main
 * view, the image holder's placeholder and the image view's image frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void pinsStackInOrderAroundTheMainViewAsTheyComeAndGo() {
		OQContentView cv = new OQContentView(context);
		View main = new View(context), a = new View(context), b = new View(context), c = new View(context);
		cv.setMainView(main);
		cv.addTopPin(a, 40);
		layout(cv, 480, 800);
		// Inserting at index 0 puts b above the earlier a, and c is added last, so the order from
		// the top is b, a, c.
		cv.insertTopPin(b, 0, 30);
		cv.addTopPin(c, 20);
		layout(cv, 480, 800);
		assertEquals(List.of(0, b.getBottom(), a.getBottom()), List.of(b.getTop(), a.getTop(), c.getTop()));
		// Removing a pulls c up under b and the main view under c, and topPinHeights keeps the
		// remaining heights in pixels, in stacking order.
		cv.removePinOrOverlay(a);
		layout(cv, 480, 800);
		assertEquals(List.of(b.getBottom(), c.getBottom()), List.of(c.getTop(), main.getTop()));
		assertEquals(List.of(OQUtil.convertDpToPx(30), OQUtil.convertDpToPx(20)), cv.topPinHeights);
		cv.removeAllPinAndOverlayViews();
		layout(cv, 480, 800);
		assertEquals(List.of(), cv.topPinHeights);
		// With every pin gone, the main view fills the full 800-pixel height.
		assertEquals(List.of(0, 800), List.of(main.getTop(), main.getBottom()));
		cv.addTopPin(a, 10);
		// Removing pins before any layout has run still leaves the main view as the only child.
		cv.removeAllPinAndOverlayViews();
		assertEquals(1, cv.getChildCount());
	}

	@Test
	public void theHolderCentresItsPlaceholderAtHalfItsWidth() {
		OQImageHolder holder = new OQImageHolder(context);
		holder.setLayoutParams(new RelativeLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams ip = (RelativeLayout.LayoutParams) holder.findViewWithTag("image").getLayoutParams();
		// A 200-pixel-wide holder gives the placeholder a width of 100 and a left margin of 50,
		// which centres it, while keeping MATCH_PARENT height.
		assertEquals(List.of(100, 50, ViewGroup.LayoutParams.MATCH_PARENT), List.of(ip.width, ip.leftMargin, ip.height));

		// The two-argument constructor with null attributes must also accept layout params without
		// throwing.
		new OQImageHolder(context, null).setLayoutParams(new RelativeLayout.LayoutParams(200, 100));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theImageFrameIsWhereTheImageIsDrawn() {
		OQImageView iv = new OQImageView(context);
		layout(iv, 400, 400);
		// Drawing with no drawable, and then with a ColorDrawable that has no intrinsic size, must
		// complete without throwing.
		iv.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		iv.setImageDrawable(new ColorDrawable(0xff00ff00));
		iv.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		layout(iv, 400, 400);
		iv.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		float[] m = new float[9];
		iv.getImageMatrix().getValues(m);
		// With CENTER scaling, the frame's x must equal the x translation of the image matrix, and
		// its width must be the bitmap's 100.
		assertEquals(List.of(m[Matrix.MTRANS_X], 100f), List.of(iv.imageFrame.x, iv.imageFrame.width));
	}

	private static void layout(View v, int width, int height) {
		// requestLayout comes first so that each call re-measures the view after its children or
		// contents have changed.
		v.requestLayout();
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
	}
}
