package platform;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One value an action asks the user for. With a persistKey the answer is kept as a setting, and
 * PromptOnEmpty asks again only while no answer is stored.
 */
public class OQPrompt implements OQSerialize.OQSerializeInfo {

	public enum PromptPersistMode {
		PromptAlways,
		PromptOnEmpty
	}

	public String uid;
	public String prompt;
	public String placeholder;
	public String format;
	public Object defaultValue;
	public boolean required;
	public boolean readonly;
	public String persistKey;
	public boolean persistShared;
	public PromptPersistMode persistMode = PromptPersistMode.PromptAlways;
	public ArrayList<Object> legalValues;
	public ArrayList<Object> suggestedValues;

	@Override
	public ArrayList<String> serializableProperties() {
		return new ArrayList<String>(Arrays.asList(
				"uid",
				"prompt",
				"placeholder",
				"format",
				"defaultValue",
				"required",
				"readonly",
				"persistKey",
				"persistShared",
				"persistMode",
				"legalValues",
				"suggestedValues"
		));
	}

	// The stored answer, read from the same setting the form view starts from; null when none.
	public Object getPersistedValue() {
		if (OQUtil.stringIsEmpty(persistKey)) {
			return null;
		}
		return OQApp.configManager().getSettingValueForKey(persistKey, persistShared);
	}

	// A prompt need not be shown when it asks only on empty and an answer is stored.
	public boolean canHide() {
		return persistMode == PromptPersistMode.PromptOnEmpty && getPersistedValue() != null;
	}
}
