/*
 * Holds one deserialized app configuration: styles, layouts, actions, prompts, lookups, resource,
 * data source and controller definitions, scripts, strings, tags, lifecycle actions and logging
 * settings. serializableProperties names the fields OQSerialize handles; lastResult,
 * startupResourceFailed, scriptLoaded and lastResults are not in that list. apply loads a
 * configuration into the app-wide managers. Each manager is cleared and refilled from the config's
 * lists.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public final class OQConfig implements OQSerialize.OQSerializeInfo {
    public Integer version;
    public String type;
    public String description;
	public String name;
	public Integer installVersion;
	public String iconUrl;
	public String updateUrl;
	public String uid;
	public Boolean orientationPortrait = true;
	public Boolean orientationPortraitUpsideDown;
	public Boolean orientationLandscapeRight;
	public Boolean orientationLandscapeLeft;
	public ArrayList<OQStyle> styles = new ArrayList<OQStyle>();
	public ArrayList<OQLayout> layouts = new ArrayList<OQLayout>();
	public ArrayList<OQAction> actions = new ArrayList<OQAction>();
	public ArrayList<OQPrompt> prompts = new ArrayList<OQPrompt>();
	public ArrayList<OQLookup> lookups = new ArrayList<OQLookup>();

	/**
	 * Each of these lists is pushed into its manager by apply, in list order.
	 */
	public ArrayList<OQResourceDefinition> resourceDefinitions = new ArrayList<OQResourceDefinition>();
	public ArrayList<OQDataSourceDefinition> dataSourceDefinitions = new ArrayList<OQDataSourceDefinition>();
	public ArrayList<OQControllerDefinition> controllerDefinitions = new ArrayList<OQControllerDefinition>();
	public Hashtable<String, Object> tags = new Hashtable<String,Object>();
	public Hashtable<String, Object> ostrings = new Hashtable<String,Object>();
	public ArrayList<Object> ojsls = new ArrayList<Object>();
	public Hashtable<String, OQOScr> oscrs = new Hashtable<String,OQOScr>();
	public String rootControllerDefinitionId;
	public String shakeActionId;
	public OQConfiguredAction appDidWakeAction;
	public OQConfiguredAction configDidShowAction;
	public OQConfiguredAction notifyWasReceivedAction;
	public ArrayList<Object> suppressAnalytics = new ArrayList<Object>();
	public Boolean logAnalyticsToConsole;
	public Integer logConsoleLevel = -1;
	public Integer logReportLevel = -1;
	public Integer logRecordBatchSize = 25;
	public Integer logWWANSleepInterval = 30;
	public Integer logWiFiSleepInterval = 15;
	public Integer logWiFiSendBatchSize = 25;
	public Integer logMaxFiles = 200;
	public String  configurationUrl;
	public String  masterConfigurationUrl;
	public String  pushRegistrationUrl;
	public String  notificationUrl;
	public String  defaultWorkingConfigId;
	public String  lastResult = "";
	public Boolean startupResourceFailed;
	public OQConfiguredAction appDidStartAction;
	public Boolean displayViaShakeAction;
	public Boolean displayViaSetting;
	public Boolean displayViaStatusDoubleTap;
	public Boolean displayViaOverlay;
	public Boolean preserveMasterState;
	public Boolean preserveWorkingState;
	public Boolean scriptLoaded;
	public String userDataSourceId;
		
	/**
	 * Package-private and not listed in serializableProperties, so it is never serialized.
	 */
	Hashtable<String, Object> lastResults = new Hashtable<String,Object>();

	/**
	 * The order of names here is independent of field declaration order, and a field present in
	 * the class but missing here, such as scriptLoaded, is skipped by serialization.
	 */
	@Override
	public ArrayList<String> serializableProperties() {
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(
                "uid",
                "type",
				"name",
				"description",
				"version",
				"installVersion",
				"iconUrl",
				"updateUrl",
				"orientationPortrait",
				"orientationPortraitUpsideDown",
				"orientationLandscapeRight",
				"orientationLandscapeLeft",
				"styles",
				"layouts",
				"actions",
				"prompts",
				"lookups",
				"dataSourceDefinitions",
				"resourceDefinitions",
				"controllerDefinitions",
				"tags",
				"ostrings",
				"ojsls",
				"oscrs",
				"rootControllerDefinitionId",
				"shakeActionId",
				"appDidWakeAction",
				"configDidShowAction",
				"notifyWasReceivedAction",
				"suppressAnalytics",
				"logAnalyticsToConsole",
				"logConsoleLevel",
				"logReportLevel",
				"logRecordBatchSize",
				"logWWANSleepInterval",
				"logWiFiSleepInterval",
				"logWiFiSendBatchSize",
				"logMaxFiles",
                "configurationUrl",
                "masterConfigurationUrl",
                "pushRegistrationUrl",
                "notificationUrl",
				"defaultWorkingConfigId",
                "appDidStartAction",
				"displayViaShakeAction",
                "displayViaSetting",
                "displayViaStatusDoubleTap",
                "displayViaOverlay",
                "preserveMasterState",
                "preserveWorkingState",
                "userDataSourceId"
		));
		return result;
	}
  
  	/**
  	 * Replaces the managers' contents rather than merging: each manager is emptied before the new
  	 * definitions are added. Managers are filled in this order: resources, then styles, then
  	 * actions with global prompts and lookups, then data sources, then controllers. A config with
  	 * empty lists therefore leaves every manager empty. It returns true in every case.
  	 */
  	public static boolean apply(OQConfig config)
	{
		OQResourceManager rm = OQApp.resourceManager();
		rm.removeAllObjects();
		ArrayList<OQResourceDefinition> defs = config.resourceDefinitions;
		int size = defs.size();

		for (int i=0; i < size; i++)
			rm.addResourceDefinition(defs.get(i));

		OQStyleManager sm = OQApp.styleManager();
		sm.removeAllObjects();
		ArrayList<OQStyle> styles = config.styles;
		size = styles.size();
		for (int i=0; i < size; i++)
			sm.addStyle(styles.get(i));

		// Global prompts and lookups go into the action manager after its actions, and are cleared
		// with them by removeAllObjects.
		OQActionManager am = OQApp.actionManager();
		am.removeAllObjects();
		size = config.actions.size();
		for (int i=0; i < size; i++)
			am.addAction(config.actions.get(i));
        size = config.prompts.size();
        for (int i=0; i < size; i++)
            am.addGlobalPrompt(config.prompts.get(i));
        size = config.lookups.size();
        for (int i=0; i < size; i++)
            am.addGlobalLookup(config.lookups.get(i));

		OQDataStore ds = OQApp.dataStore();
		ds.removeAllObjects();
		ArrayList<OQDataSourceDefinition> dsds = config.dataSourceDefinitions;
		size = dsds.size();
		for (int i=0; i < size; i++) {
			ds.addDefinition(dsds.get(i));
		}

		OQControllerManager cm = OQApp.controllerManager();
		cm.removeAllObjects();
		ArrayList<OQControllerDefinition> controllerDefs = config.controllerDefinitions;
		size = controllerDefs.size();
		for (int i=0; i < size; i++) {
			cm.addDefinition(controllerDefs.get(i));
		}
		
		// The root controller id is set only when it is non-null and non-empty; otherwise the
		// controller manager keeps whatever root id its removeAllObjects left.
		if (config.rootControllerDefinitionId != null && !config.rootControllerDefinitionId.equals(""))
			cm.setRootControllerDefinitionId(config.rootControllerDefinitionId);
		return true;
	}
	

	
}
