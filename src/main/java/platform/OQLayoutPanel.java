/*
 * A leaf with an origin and growth directions. Its serializableProperties does not call super, so
 * only these four fields are named, with none of the leaf's or node's.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQLayoutPanel extends OQLayoutLeaf {
	public Float xOrigin;
	public Float yOrigin;

	public Boolean expandRight;
	public Boolean expandDown;

	@Override
	public ArrayList<String> serializableProperties()
	{
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(new String[] {
				"xOrigin",
				"yOrigin",
				"expandRight",
				"expandDown"
		}));
		return result;
	}
}
