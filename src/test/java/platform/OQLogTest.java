/*
 * Checks that OQLog's info, warning and critical calls never throw on percent signs that don't fit
 * their arguments, by reading back what Robolectric's ShadowLog recorded under OQLog.TAG.
 */
package platform;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OQLogTest {

	// URLs bring "%" into messages and the code's formats use "%@"; neither may throw.
	@Test
	public void percentSignsNeverThrow() {
		ShadowLog.clear();
		OQLog.logInfo("http://x/a%20b%zz");
		OQLog.logWarning("Loading %@ from %s", "news");
		OQLog.logCritical("Bad %d format", "text");
		OQLog.logInfo("Done %@", "news");

		// The four messages are read counting back from the end, so they are taken as the last
		// four entries under the tag.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(OQLog.TAG);
		int n = logs.size();
		assertEquals("http://x/a%20b%zz", logs.get(n - 4).msg);
		// A message that can't be formatted with its arguments is logged unchanged, with the
		// arguments added in brackets, while "%@" alone is replaced by its argument.
		assertEquals("Loading %@ from %s [news]", logs.get(n - 3).msg);
		assertEquals("Bad %d format [text]", logs.get(n - 2).msg);
		assertEquals("Done news", logs.get(n - 1).msg);
	}
}
