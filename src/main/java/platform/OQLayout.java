/*
 * Holds a layout's settings, its root node and the state used while it is placed.
 * serializableProperties names six fields for OQSerialize: uid, spacing, label settings and root.
 * Bounds, leaf tables, leaf index and styles are not named.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OQLayout implements OQSerialize.OQSerializeInfo {
	public static final int LABEL_VALUE_MARGIN = 2;
	public static final int MIN_LABEL_WIDTH = 40;
	public static final int MAX_LABEL_WIDTH = 100;
	public static final int MIN_LABEL_WIDTH_IPAD = 80;
	public static final int MAX_LABEL_WIDTH_IPAD = 200;

	public String uid;
	public Boolean displayLabels;
	public Float minLabelWidth;
	public Float maxLabelWidth;
	public Integer cellSpacing;
	public Object root;

	public OQRect calculatedBounds;
	public Hashtable<String, Object> leaves;
	public ArrayList<Object> leavesByZOrder;
	public Integer leafIndex;

	public OQStyle bsStyle;
	public OQStyle bsLabelStyle;

	@Override
	public ArrayList<String> serializableProperties()
	{
		// The list is new on each call, so callers may change it without affecting later calls.
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(new String[] {
				"uid",
				"cellSpacing",
				"displayLabels",
				"minLabelWidth",
				"maxLabelWidth",
				"root"
		}));
		return result;
	}
}
