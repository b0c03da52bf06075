package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQPoint implements OQSerialize.OQSerializeInfo {

	public float x;
	public float y;

	public OQPoint() {
	}

	public OQPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public ArrayList<String> serializableProperties() {
		return new ArrayList<String>(Arrays.asList("x", "y"));
	}
}
