/*
 * Holds one controller's uid, class name and properties for OQControllerManager to build from.
 * Serialization lists those three fields, and since there is no constructor, properties and
 * children start null.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OQControllerDefinition implements OQSerialize.OQSerializeInfo {

	public String uid;
	public String className;
	public Hashtable<String, Object> properties;
    public ArrayList<Object> children;
	
	// =========== - OQSerializeInfo - ===========		// Method to get the list of serializable properties
	public ArrayList<String> serializableProperties() {
		ArrayList result = new ArrayList(Arrays.asList(
				"uid",
				"className",
    			"properties"
		));
		return result;
	}
	
}
