/*
 * Keeps controller definitions and the root definition id in the config manager's current data,
 * and builds Android fragments from them. getDefinition falls back to the root id when given an
 * empty id. controllerFromDefinition instantiates the named class by reflection and passes the
 * definition's properties through the will/did callbacks around macro resolution. It then tags the
 * result with its id. A missing definition or a creation failure ends in
 * emergencyControllerWithId, which logs and returns null.
 */
package platform;

import android.support.v4.app.Fragment;

import controllers.OQViewController;

import java.util.Hashtable;

public class OQControllerManager {
	
	// Code to provide the singleton instance
	public static OQControllerManager sharedInstance() {
		return OQApp.controllerManager();
	}
	
	// =========== - Initializer - ===========

	public OQControllerManager() {
		// Each construction resets the stored root definition id in the config manager.
		this.setDefaults();
	}
	
	private void setDefaults() {
		this.setRootControllerDefinitionId(null);
	}
	
	// =========== - Accessors - ===========
	// Accessors for controller definitions
	public Hashtable<String, Object> activeDefinitions() {
		return OQApp.configManager().getCurrentDataDict("controllerDefs");
	}
	
	public String getRootControllerDefinitionId() {
		return OQApp.configManager().getCurrentDataString("rootControllerDefId");
	}

	public void setRootControllerDefinitionId(String definitionId) {
		OQConfigManager cm = OQApp.configManager();
		if (definitionId == null) {
			// A null id is stored as the empty string, so after a reset the getter returns an
			// empty string rather than null, and getDefinition then looks up the key "".
			cm.setCurrentDataStringValue("", "rootControllerDefId");
		}
		else {
			cm.setCurrentDataStringValue(definitionId, "rootControllerDefId");
		}
	}

	// =========== - Methods - ===========
	public OQControllerDefinition getDefinition(String controllerId) {
		OQControllerDefinition result = null;
		
		String cid = controllerId;
		// An empty or null id means the root definition. For example, getDefinition("") with root
		// id "main" returns the entry stored under "main". The cast throws ClassCastException if
		// that entry is not an OQControllerDefinition.
		if (OQUtil.stringIsEmpty(controllerId)) {
			cid = this.getRootControllerDefinitionId();
		}
		
		Hashtable<String, Object> dict = this.activeDefinitions();
		result = (OQControllerDefinition)dict.get(cid);
		
		return result;
	}

	// Add a controller definition to the active definitions
	public void addDefinition(OQControllerDefinition definition) {
		Hashtable<String, Object> dict = this.activeDefinitions();
		// Keyed by uid, so a second definition with the same uid replaces the first.
		dict.put(definition.uid, definition);
	}
	
	// Remove all definitions (and reset defaults)
	public void removeAllObjects() {
		Hashtable<String, Object> dict = this.activeDefinitions();
		dict.clear();
		// Resetting the defaults after clearing also blanks the root id, which would otherwise
		// name a definition that no longer exists.
		this.setDefaults();
	}

	// =========== - Creation Methods - ===========
	public OQViewController emergencyControllerWithId(String cid) {
		OQLog.logCritical("Error attempting to create controller with id: %s", cid);
		OQLog.logNotYetImplemented();
		return null;
	}
	
	public Class<?> controllerClassFromDefinition(String controllerId) {
		Class c = null;

		OQControllerDefinition def = this.getDefinition(controllerId);
		if (def != null) {
			try {
				// Returns null both when no definition exists and when the class cannot be loaded;
				// only the second case is logged.
				c = Class.forName(OQUtil.qualifiedClassName(def.className));
			}
			catch (Exception e) {
				OQLog.logException(e);
				OQLog.logCritical("Exception attempting to obtain controller class (%s) from definition (%s).", def.className, controllerId);
			}
		}

		return c;
	}

	public Fragment controllerFromDefinition(String controllerId) {

		Fragment fragment = null;

		String cid = controllerId;
		if (OQUtil.stringIsEmpty(controllerId)) {
			cid = this.getRootControllerDefinitionId();
		}
		OQConfigManager cm = OQApp.configManager();

		OQControllerDefinition def = this.getDefinition(cid);

		// Use the definition to create a controller
		if (def != null) {
			// Set the properties on the controller
			// If there are unresolved values, store them for resolving later
			try {
				// The order matters. controllerWillReceiveProperties sees the raw properties
				// first, the macro manager then applies unresolved values to the fragment, and
				// controllerDidReceiveProperties runs last. A class that is not a Fragment fails
				// the cast and lands in the catch below.
				fragment = (Fragment)Class.forName(OQUtil.qualifiedClassName(def.className)).newInstance();
				if (fragment instanceof OQViewController) {
					((OQViewController)fragment).controllerWillReceiveProperties(def.properties);
				}
				// Set the unresolved properties
				OQApp.macroManager().applyUnresolvedValuesToObject(def.properties, fragment);
				if (fragment instanceof OQViewController) {
					((OQViewController)fragment).controllerDidReceiveProperties(def.properties);
				}
			}
			catch (Exception e) {
				OQLog.logException(e);
				OQLog.logCritical("Exception attempting to create a controller (%s) from definition.", cid);
				// Cleared so that a partly set-up fragment is never returned; the emergency path
				// takes over instead.
				fragment = null;
			}

		}
	
		// Use emergency controller if necessary
		if (fragment == null) {
			// Reached when there is no definition or after a failure. The emergency method returns
			// null, so callers must handle a null fragment.
			fragment = this.emergencyControllerWithId(cid);
		}
		else {
			// Let the controller know what its ID is
			if (fragment instanceof OQViewController) {
				((OQViewController)fragment).setUid(cid);
			}
		}

		return fragment;
	}
}
