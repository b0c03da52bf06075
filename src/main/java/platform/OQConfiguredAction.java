/*
 * Binds a registered action, found by actionId through the action manager, to per-use settings:
 * overrides for properties, prompts, lookups and approval, a display name that may hold macros,
 * and three value tests for visibility, enablement and selection against a given item and key. The
 * invoke method checks the enable test, packs copies of the overrides plus the caller's context
 * into an input dictionary and hands it to the action manager. copy() and serializableProperties()
 * let the macro manager duplicate, and OQSerialize persist, the same set of fields.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OQConfiguredAction implements OQSerialize.OQSerializeInfo, OQMacroManager.OQCopyable {

	public String actionId;
	public Hashtable<String, Object> propertyOverrides;
	public ArrayList<OQPrompt> promptOverrides;
	public ArrayList<OQLookup> lookupOverrides;
	public String imageUrl;
	public String name;
	public String approveActionTitleOverride;
	public String approveActionOverride;
	public OQUtil.ValueTestType visibleTest;
	public String visibleTestValue1;
	public String visibleTestValue2;
	public OQUtil.ValueTestType enableTest;
	public String enableTestValue1;
	public String enableTestValue2;
	public OQUtil.ValueTestType selectTest;
	public String selectTestValue1;
	public String selectTestValue2;
	public String completeKey;
	public Object completeValue;

	/**
	 * The override containers start empty rather than null. copy() and the invoke method wrap them
	 * in new collections without null checks, so they must stay non-null. All three tests start as
	 * None.
	 */
	public OQConfiguredAction() {
		this.propertyOverrides = new Hashtable<String, Object>();
		this.promptOverrides = new ArrayList<OQPrompt>();
		this.lookupOverrides = new ArrayList<OQLookup>();
		this.visibleTest = OQUtil.ValueTestType.None;
		this.enableTest = OQUtil.ValueTestType.None;
		this.selectTest = OQUtil.ValueTestType.None;

	}

	// =========== - OQSerializeInfo - ===========
	// Method to get the list of serializable properties
	public ArrayList<String> serializableProperties() {
		// Names all nineteen public fields. A new list is built on every call, so callers may
		// change it freely.
		ArrayList result = new ArrayList(Arrays.asList(
				"actionId",
				"propertyOverrides",
				"promptOverrides",
				"lookupOverrides",
				"imageUrl",
				"name",
				"approveActionTitleOverride",
				"approveActionOverride",
				"visibleTest",
				"visibleTestValue1",
				"visibleTestValue2",
				"enableTest",
				"enableTestValue1",
				"enableTestValue2",
				"selectTest",
				"selectTestValue1",
				"selectTestValue2",
				"completeKey",
				"completeValue"
		));
		return result;
	}

	// =========== - OQMacroManager.OQCopyable - ===========
	// Method to get a copy of the object.
	public Object copy() {
		// The null check before each new String leaves the copy's field at its constructor value
		// of null when the source field is null.
		OQConfiguredAction copy = new OQConfiguredAction();

		if (this.actionId != null) {
			copy.actionId = this.actionId;
		}
		// The three override containers are new collections but hold the same entries. A prompt or
		// lookup object edited through the copy is therefore also changed in the original.
		copy.propertyOverrides = new Hashtable<String, Object>(this.propertyOverrides);
		copy.promptOverrides = new ArrayList(this.promptOverrides);
		copy.lookupOverrides = new ArrayList(this.lookupOverrides);
		if (this.imageUrl != null) {
			copy.imageUrl = new String(this.imageUrl);
		}
		if (this.name != null) {
			copy.name = new String(this.name);
		}
		if (this.approveActionTitleOverride != null) {
			copy.approveActionTitleOverride = new String(this.approveActionTitleOverride);
		}
		if (this.approveActionOverride != null) {
			copy.approveActionOverride = new String(this.approveActionOverride);
		}
		// Test types are enums and are shared as they are.
		copy.visibleTest = this.visibleTest;
		if (this.visibleTestValue1 != null) {
			copy.visibleTestValue1 = new String(this.visibleTestValue1);
		}
		if (this.visibleTestValue2 != null) {
			copy.visibleTestValue2 = new String(this.visibleTestValue2);
		}
		copy.enableTest = this.enableTest;
		if (this.enableTestValue1 != null) {
			copy.enableTestValue1 = new String(this.enableTestValue1);
		}
		if (this.enableTestValue2 != null) {
			copy.enableTestValue2 = new String(this.enableTestValue2);
		}
		copy.selectTest = this.selectTest;
		if (this.selectTestValue1 != null) {
			copy.selectTestValue1 = new String(this.selectTestValue1);
		}
		if (this.selectTestValue2 != null) {
			copy.selectTestValue2 = new String(this.selectTestValue2);
		}
		if (this.completeKey != null) {
			copy.completeKey = new String(this.completeKey);
		}
		// TODO: Only strings are copied here; other values are shared with the original.
		if (completeValue instanceof String) {
			copy.completeValue = new String((String) this.completeValue);
		}
		else {
			copy.completeValue = this.completeValue;
		}

		return copy;
	}

	// Return a description of the object
	public String description() {
		return OQSerialize.oqDescription(this);
	}

	public OQAction action() {
		// Looked up anew on each call rather than cached, so a changed actionId is seen at once.
		// The callers below handle a null result.
		return OQApp.actionManager().getAction(this.actionId);
	}
	
	public String resolvedNameWithItemAndKeyPath(Object item, String keyPath) {
		
		// An empty name falls back to the raw actionId with no macro resolution. Otherwise item
		// and keyPath supply the values for any macros in the name.
		if (OQUtil.stringIsEmpty(this.name)) {
			return this.actionId;
		}
		return OQApp.macroManager().resolveMacro(this.name, item, keyPath);
	}

	public void invokeWithItemAndKeyPathAndIdKeyPathFromSenderInRect(Object item, String keyPath, String idKeyPath, Object sender, OQRect rect) {
		// Only the enable test gates invocation; the visible test is not checked here. A disabled
		// action returns without logging anything.
		if (this.actionEnabledForItemAndKey(item, keyPath)) {
			// Load up the items necessary to invoke the action
			OQActionManager am = OQApp.actionManager();

			// Fresh containers stop anything the invoked action adds to or removes from them from
			// altering this configuration's overrides.
			Hashtable<String, Object> properties = new Hashtable<String, Object>(this.propertyOverrides);
			ArrayList<OQPrompt> prompts = new ArrayList<OQPrompt>(this.promptOverrides);
			ArrayList<OQLookup> lookups = new ArrayList<OQLookup>(this.lookupOverrides);
			String approveActionTitle = null;
			String approveAction = null;
			// Empty approval overrides count as absent, so no approve or title key is added for
			// them.
			if (!OQUtil.stringIsEmpty(this.approveActionTitleOverride)) {
				approveActionTitle = new String(this.approveActionTitleOverride);
			}
			if (!OQUtil.stringIsEmpty(this.approveActionOverride)) {
				approveAction = new String(this.approveActionOverride);
			}

			// Hashtable throws NullPointerException on null keys or values, so each optional input
			// is added only when non-null. Properties, prompts and lookups are always present,
			// though they may be empty.
			Hashtable<String, Object> inputs = new Hashtable<String, Object>();
			if (item != null) {
				inputs.put("item", item);
			}
			if (keyPath != null) {
				inputs.put("key", keyPath);
			}
			if (idKeyPath != null) {
				inputs.put("idKey", idKeyPath);
			}
			inputs.put("properties", properties);
			inputs.put("prompts", prompts);
			inputs.put("lookups", lookups);
			if (approveAction != null) {
				inputs.put("approve", approveAction);
			}
			if (approveActionTitle != null) {
				inputs.put("title", approveActionTitle);
			}
			if (this.completeKey != null) {
				inputs.put("completeKey", this.completeKey);
			}
			if (this.completeValue != null) {
				inputs.put("completeValue", this.completeValue);
			}
			if (sender != null) {
				inputs.put("sender", sender);
			}
			if (rect != null) {
				inputs.put("rect", rect);
			}

			// The enable test and the input building have already run by this point, so an unknown
			// actionId is only detected and logged here, and nothing is invoked.
			OQAction action = this.action();
			if (action == null) {
				OQLog.logCritical("Unable to invoke action: %s", this.actionId);
			}
			else {
				am.invokeActionWithInputDict(action, inputs);
			}
		}
	}
	
	public boolean actionVisibleForItemAndKey(Object item, String key) {
		// Each of the three tests pairs a test type with two configured operands and evaluates
		// them against the item and key in OQUtil.passesValueTest.
		return OQUtil.passesValueTest(this.visibleTest, this.visibleTestValue1, this.visibleTestValue2, item, key);
	}

	public boolean actionEnabledForItemAndKey(Object item, String key) {
		return OQUtil.passesValueTest(this.enableTest, this.enableTestValue1, this.enableTestValue2, item, key);
	}

	public boolean actionSelectedForItemAndKey(Object item, String key) {
		return OQUtil.passesValueTest(this.selectTest, this.selectTestValue1, this.selectTestValue2, item, key);
	}

	public boolean navigates() {
		// True only for the five action types listed. An unresolved action or any other type gives
		// false.
		boolean result = false;

		OQAction action = this.action();
		if (action != null) {
			OQAction.ActionType actionType = action.actionType();
			if ((actionType == OQAction.ActionType.pushController) ||
					(actionType == OQAction.ActionType.modalController) ||
					(actionType == OQAction.ActionType.showController) ||
					(actionType == OQAction.ActionType.editItemProperty) ||
					(actionType == OQAction.ActionType.drilldown)) {
				result = true;
			}
			else {
				result = false;
			}
		}

		return result;
	}
}
