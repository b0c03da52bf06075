/*
 * Defines a configured action: its identifier, type name, property table, prompts, lookups and
 * optional approval title and action. serializableProperties lists the fields that OQSerialize
 * writes and reads. actionType turns the type string into an ActionType constant. ActionType pairs
 * each constant with a fixed integer code and maps a code back to the constant's ordinal through a
 * lookup table built on first use.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class OQAction implements OQSerialize.OQSerializeInfo {

    public String uid;
    public String type;
    public Hashtable<String, Object> properties = new Hashtable<String, Object>();
    public ArrayList<OQPrompt> prompts = new ArrayList<OQPrompt>();
    public ArrayList<OQLookup> lookups = new ArrayList<OQLookup>();
    public String approveActionTitle;
    public String approveAction;

    /**
     * The names must match the field names exactly; a field left out of this list is not
     * serialized.
     */
    @Override
    public ArrayList<String> serializableProperties() {
        ArrayList<String> result = new ArrayList<String>(Arrays.asList(
                        "uid",
                        "type",
                        "properties",
                        "prompts",
                        "lookups",
                        "approveActionTitle",
                        "approveAction"

                ));
        return result;
    }

    /**
     * Matching uses the exact enum constant name, so case matters. An empty type returns undefined
     * without logging. A name that matches no constant makes valueOf throw; the exception is
     * logged and undefined is returned.
     */
    public ActionType actionType()
    {
        if (!OQUtil.stringIsEmpty(type)) {
            try {
                return ActionType.valueOf(type);
            } catch (Exception e) {
                OQLog.logException(e);
            }
        }
        return ActionType.undefined;
    }

    /**
     * Codes are sparse and grouped by hundreds, so a code is not the same as the constant's
     * position; convertValueToOrdinal maps one to the other.
     */
    public enum ActionType implements OQValueToOrdinalMap {
        undefined(-1),
        none(0),
        safariUrl(10),
        browserUrl(15),
        customUrl(20),
        dialPhone(30),
        sendMail(40),
        mapQuery(50),
        mapDirections(60),
        mapLocation(70),
        mapPin(80),
        playMovie(100),
        saveSetting(200),
        clearSetting(210),
        saveSettings(220),
        clearSettings(230),
        setVar(250),
        setVars(255),
        incrementVar(260),
        decrementVar(265),
        setViewTag(270),
        setViewTags(275),
        incrementViewTag(280),
        decrementViewTag(285),
        editItemProperty(300),
        drilldown(350),
        displayConfig(400),
        callConfig(405),
        activateConfig(410),
        restoreConfig(415),
        restartCurrentConfig(420),
        displayMasterConfig(425),
        displayWorkingConfig(430),
        activateMasterConfig(435),
        downloadConfig(440),
        deleteConfig(445),
        deleteAllConfigs(450),
        pushController(500),
        modalController(510),
        showController(520),
        showActionSheet(600),
        showPopoverMenu(605),
        showPopupMessage(610),
        invokeMethod(1000),
        invokeRootMethod(1001),
        invokeAppMethod(1002),
        invokeScript(1003),
        invokeUrl(1100),
        fetchData(1150),
        loadDataSource(1200),
        fetchDataSource(1210),
        addPass(1300),
        removePass(1310),
        replacePass(1320),
        fetchPass(1350),
        fetchPasses(1360),
        createEvent(1400),
        createEditEvent(1410),
        viewEvent(1420),
        createReminder(1450),
        getEventAccess(1480),
        getReminderAccess(1490),
        scanCode(1500),
        twitterUpdate(2000),
        facebookLogin(2100),
        facebookLogout(2110),
        facebookPublishMessage(2120),
        facebookAddComment(2130),
        facebookAddLike(2140),
        saveItem(2200),
        saveCurrentItem(2210),
        removeItem(2220),
        markCurrentItemViewed(2230),
        actionList(2500);

        private final int intValue;
        /**
         * Built lazily on first lookup; lookups hold the class lock, so no thread reads it while
         * another fills it.
         */
        private static Map<Integer, Integer> valueToOrdinalMapping = null;

        /**
         * Maps each constant's code to its ordinal. For example safariUrl has code 10 and ordinal
         * 2, after undefined and none.
         */
        private static void initMapping() {
            valueToOrdinalMapping = new HashMap<Integer, Integer>();
            for (ActionType at: values())
            {
                valueToOrdinalMapping.put(at.value(), at.ordinal());
            }
        }

        /**
         * synchronized on the enum class, so the null check and the lazy build happen together and
         * initMapping runs once.
         */
        public static synchronized int convertValueToOrdinal(Integer ival)
        {
            if (valueToOrdinalMapping == null)
                initMapping();
            return valueToOrdinalMapping.get(ival);
        }

        ActionType(int ival) {
            this.intValue = ival;
        }

        @Override
        public int value() {
            return intValue;
        }

        /**
         * Passes the constant's own code through the shared table, so the result equals ordinal().
         */
        @Override
        public int valueToOrdinal()
        {
            return convertValueToOrdinal(intValue);
        }
    }


}
