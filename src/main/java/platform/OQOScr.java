package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OQOScr implements OQSerialize.OQSerializeInfo {

	public String ostringId;
	public Hashtable<String, Object> inputs;

	@Override
	public ArrayList<String> serializableProperties() {
		return new ArrayList<String>(Arrays.asList("ostringId", "inputs"));
	}
}
