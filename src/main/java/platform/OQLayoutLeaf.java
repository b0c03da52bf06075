/*
 * Adds margins, label sizes, bounds, styles and a display definition to a layout node. Its
 * serializableProperties returns a fresh list without calling super, so weight and verticalWeight
 * are not among the names.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQLayoutLeaf extends OQLayoutNode {
	public String uid;
	public Float marginLeft;
	public Float marginRight;
	public Float marginTop;
	public Float marginBottom;
	public Float labelWidth;
	public Float labelHeight;

	public OQDisplayDefinition displayDefinition;

	public OQRect labelBounds;
	public OQRect valueBounds;

	public OQStyle lblStyle;
	public OQStyle valStyle;
	
	@Override
	public ArrayList<String> serializableProperties()
	{
		// Label sizes, bounds and styles are left out of the list.
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(new String[] {
				"uid",
				"marginLeft",
				"marginRight",
				"marginTop",
				"marginBottom",
				"displayDefinition"
		}));
		return result;
	}
}
