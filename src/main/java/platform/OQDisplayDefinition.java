/*
 * Serializable record describing one displayed value: which data source, share key and key path
 * feed it, how it is templated, labelled, badged, styled and sized, and what a tap does.
 * serializableProperties reports which of these fields take part in serialization.
 */
package platform;

import dataType.OQDataType;

import java.util.ArrayList;
import java.util.Arrays;

public class OQDisplayDefinition implements OQSerialize.OQSerializeInfo {
	public String uid;
	public String dataSourceId;
	public String dataSourceShareKey;
	public String dataSourceKeyPath;
	public String displayTemplate;
	public OQDataType dataType;
	public String dataTypeFormat;
	public OQConfiguredAction tapAction;
	public String label;
	public String labelTemplate;
	public String badgeTemplate;
	public String badgeKeyPath;
	public String badgeFormat;
	public String styleId;
	public String labelStyleId;
	public String badgeStyleId;
	public Float preferredWidth;
	public Float preferredHeight;
	public Float minimumWidth;
	public Float minimumHeight;
	public boolean hideOnEmpty = false;
	public boolean markOnEmpty = false;
	/**
	 * Builds a new list on each call, naming all 22 fields exactly as declared and in declaration
	 * order.
	 */
	@Override
	public ArrayList<String> serializableProperties() {
		ArrayList<String> result = new ArrayList<String>(Arrays.asList("uid",

				"dataSourceId", "dataSourceShareKey", "dataSourceKeyPath",

				"displayTemplate",

				"dataType", "dataTypeFormat", "tapAction",

				"label", "labelTemplate",

				"badgeTemplate", "badgeKeyPath", "badgeFormat",

				"styleId", "labelStyleId", "badgeStyleId",

				"preferredWidth", "preferredHeight"
				, "minimumWidth", "minimumHeight",

				"hideOnEmpty", "markOnEmpty"));
		return result;
	}
}
