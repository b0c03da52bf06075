/*
 * Holds a width and height as boxed floats, zero by default, and lists both as its serializable
 * properties.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQSize implements OQSerialize.OQSerializeInfo {

	public Float			width;
	public Float			height;

	public OQSize() {
		width = 0.0f;
		height = 0.0f;
	}

	public OQSize(float w, float h) {
		width = w;
		height = h;
	}

	@Override
	public ArrayList<String> serializableProperties() {
		String[] strs = {"width", "height"};
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(strs));
		return result;
	}
	
}
