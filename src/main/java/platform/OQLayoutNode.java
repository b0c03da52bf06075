/*
 * A layout node with horizontal and vertical weights and bounds. Only the two weights are named
 * for serialization.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQLayoutNode implements OQSerialize.OQSerializeInfo {
	public Float weight;
	public Float verticalWeight;
	public OQRect bounds;
	
	@Override
	public ArrayList<String> serializableProperties()
	{
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(new String[] {
				"weight",
				"verticalWeight"
		}));
		return result;
	}
}
