/*
 * Describes one tab: the controller it shows, its name and image, a list of points, and a
 * visibility test. For a given item and key, the test either checks which context is present or
 * resolves two macro strings through the macro manager and compares them without regard to case.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;

public class OQTabDefinition implements OQSerialize.OQSerializeInfo
{
	public String controllerId = null;
	public String name;
	public String image;
	public ArrayList<OQPoint> pathArray = new ArrayList<OQPoint>();
	public OQUtil.ValueTestType visibleTest;
	public String visibleTestValue1;
	public String visibleTestValue2;

	/**
	 * Lists the property names that OQSerialize handles. A new field is serialized only if its
	 * name is added to this list.
	 */
	@Override
	public ArrayList<String> serializableProperties()
	{
		ArrayList<String> result = new ArrayList<String>(Arrays.asList("controllerId","name","image",
"pathArray",
"visibleTest",
"visibleTestValue1","visibleTestValue2"));

		return result;

	}

	public OQTabDefinition()
	{
		// A new definition holds one default point and a None test, so isVisibleForItem returns
		// true for any item.
		pathArray.add(new OQPoint());
		visibleTest = OQUtil.ValueTestType.None;
	}

	//Returns false when either test value can't be resolved.
	public boolean isVisibleForItem(Object item, String key)
	{
		boolean result = true;
		if (visibleTest != OQUtil.ValueTestType.None)
		{
			if (visibleTest == OQUtil.ValueTestType.ItemContextRequired)
				result = item != null;
			else if (visibleTest == OQUtil.ValueTestType.FieldContextRequired)
				result = (item != null && key != null);
			else
			{
				OQMacroManager mm = OQApp.macroManager();
				String tv1 = mm.resolveMacro(visibleTestValue1, item, key);
				String tv2 = mm.resolveMacro(visibleTestValue2, item, key);

				if (tv1 != null && tv2 != null)
				{
					// Lowercasing makes every comparison below case-insensitive, so "Yes" matches
					// "yes".
					tv1 = tv1.toLowerCase();
					tv2 = tv2.toLowerCase();

					switch(visibleTest)
					{

						case ValuesMustMatch:
							result = OQUtil.OQEqual(tv1, tv2);
							break;


						case ValuesMustNotMatch:
							result = !OQUtil.OQEqual(tv1, tv2);
							break;


						case ValuesAscending:
						{
							// compareTo orders by character code, not by number. Comparing "10"
							// with "9" gives a negative result, so ValuesAscending is true.
							int cr = tv1.compareTo(tv2);
							result = cr < 0;
							break;
						}

						case ValuesDescending:
						{
							int cr = tv1.compareTo(tv2);
							result = cr > 0;
							break;
						}
						case ValuesMatchOrAscending:
						{
							int cr = tv1.compareTo(tv2);
							result = cr <= 0;
							break;
						}
						case ValuesMatchOrDescending:
						{
							int cr = tv1.compareTo(tv2);
							result = cr >= 0;
							break;
						}
						case Value1ContainsValue2:
							result = tv1.indexOf(tv2) >= 0;
							break;

						case Value1ExcludesValue2:
							result = tv1.indexOf(tv2) < 0;
							break;

						// Only the first value is checked, but the second must still resolve to
						// non-null for this switch to run.
						case ValueIsEmpty:
							result = tv1.equals("");
							break;

						case ValueIsNotEmpty:
							result = !tv1.equals("");
							break;

						// Any other test type leaves result at true.
						default:
							break;
					}
				}
				else
					result = false;
			}
		}

		return result;
	}
}
