/*
 * Holds one data source's uid, class name and properties, plus whether it is rebuilt on reload.
 * All four fields are exposed to OQSerialize for persistence and for description().
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OQDataSourceDefinition implements OQSerialize.OQSerializeInfo {

	public String uid;
	public String className;
	public Boolean recreateOnReload;
	public Hashtable<String, Object> properties;
	
	public OQDataSourceDefinition() {
		// recreateOnReload starts false and properties starts empty, so neither is null on a new
		// instance.
		this.recreateOnReload = false;
		this.properties = new Hashtable<String, Object>();
	}
	
	// =========== - OQSerializeInfo - ===========
	// Method to get the list of serializable properties
	public ArrayList<String> serializableProperties() {
		ArrayList result = new ArrayList(Arrays.asList(
				"uid",
				"className",
				"recreateOnReload",
				"properties"
		));
		return result;
	}

	// Return a description of the object
	public String description() {
		return OQSerialize.oqDescription(this);
	}
}
