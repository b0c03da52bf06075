/*
 * Tests how OQStyleManager combines two styles added under the same uid, and how OQStyle turns a
 * color string with non-hex digits into an ARGB value.
 */
package platform;

import static org.junit.Assert.assertEquals;

import controllers.AppLaunch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Styles as a config adds them to the style manager, and the colors they give. */
@RunWith(RobolectricTestRunner.class)
public class OQStyleTest {
	@After
	public void finish() {
		AppLaunch.finish();
	}

	private static OQStyle style(String uid) {
		OQStyle s = new OQStyle();
		s.uid = uid;
		return s;
	}

	@Test
	public void aLaterGlobalStyleIsCompletedFromTheActiveOne() {
		// The app is launched only here so that OQApp.styleManager() is ready; the color test
		// needs no app, and @After finishes it either way.
		AppLaunch.launch(true);
		OQStyleManager sm = OQApp.styleManager();
		OQStyle first = style("global");
		first.foreColor = "#ff112233";
		sm.addStyle(first);
		OQStyle second = style("global");
		second.backColor = "#ff445566";
		// The second "global" sets only a back color, and its fore color is filled in from the
		// style already active.
		sm.addStyle(second);
		assertEquals("#ff112233", sm.getStyle("global").getForeColor());
		assertEquals("#ff445566", sm.getStyle("global").getBackColor());
	}

	@Test
	public void aColorPairThatIsNotHexIsClampedToZero() {
		OQStyle s = style("s");
		s.setForeColor("#12zz34");
		// In "#12zz34" the pair "zz" reads as 00, giving red 12, green 00 and blue 34, and the
		// six-digit form comes out with alpha ff.
		assertEquals(0xff120034, s.getForeUIColor().colorValue);
		s.setActionColor("#12-f34");
		assertEquals(0xff120034, s.getActionUIColor().colorValue);
	}
}
