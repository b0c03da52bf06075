package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQLookup implements OQSerialize.OQSerializeInfo {

	public String uid;

	@Override
	public ArrayList<String> serializableProperties() {
		return new ArrayList<String>(Arrays.asList("uid"));
	}
}
