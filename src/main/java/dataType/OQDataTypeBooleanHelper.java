/*
 * Converts Boolean values to and from display text using localized word pairs for yes/no,
 * true/false and on/off, with 1 and 0 as the fallback. Formatting picks a pair from the format
 * string and then chooses by the value. Parsing tries each localized word and then a few fixed
 * short forms in a set order. New values default to false, and samples show true.
 */
package dataType;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeBooleanHelper {

    public Object getDefaultValueForFormat(String aFormat) {
        return false;
    }

    public Object getSampleValueForFormat(String aFormat) {
        return true;
    }

    /**
     * Null yields an empty string before the format is read; a non-null value with a null aFormat
     * throws NullPointerException at equals. Boolean_OneZero and any unmatched format keep "1" and
     * "0". Example: true with Boolean_OnOff gives the localized strOn text.
     */
    public String getDisplayStringForObject(Boolean aBoolean, String aFormat) {
        String s;
        String n;
        if (aBoolean == null) {
            s = "";
        } else {
            s = "1";
            n = "0";

            if (aFormat.equals(OQDataType.Boolean_YesNo)) {
                s = OQUtil.localizedString("strYes");
                n = OQUtil.localizedString("strNo");
            } else if (aFormat.equals(OQDataType.Boolean_TrueFalse)) {
                s = OQUtil.localizedString("strTrue");
                n = OQUtil.localizedString("strFalse");
            } else if (aFormat.equals(OQDataType.Boolean_OnOff)) {
                s = OQUtil.localizedString("strOn");
                n = OQUtil.localizedString("strOff");
            }

            s = aBoolean ? s : n;
        }

        return s;
    }

    /**
     * Matching ignores case and stops at the first hit, in the order yes, no, true, false, on,
     * off, then the literals y, n, 1, 0; if two localized words are equal, the earlier one wins.
     * Example: "TRUE" lowers to "true" and gives true only if a localized word or literal checked
     * before it does not match. Unmatched text is logged and returns null, and a null aString
     * throws NullPointerException.
     */
    public Object objectFromString(String aString) {
        Boolean b;
        String work = aString.toLowerCase();

        String y = OQUtil.localizedString("strYes").toLowerCase();
        if (work.equals(y)) { //#1
            b = true;
        } else {
            //#2
            String n = OQUtil.localizedString("strNo").toLowerCase();
            if (work.equals(n)) {
                b = false;
            } else { //#3
                y = OQUtil.localizedString("strTrue").toLowerCase();
                if (work.equals(y)) {
                    b = true;
                } else { //#4
                    n = OQUtil.localizedString("strFalse").toLowerCase();
                    if (work.equals(n)) {
                        b = false;
                    } else { // #5
                        y = OQUtil.localizedString("strOn").toLowerCase();
                        if (work.equals(y)) {
                            b = true;
                        } else { //#6
                            n = OQUtil.localizedString("strOff").toLowerCase();
                            if (work.equals(n)) {
                                b = false;
                            } else if (work.equals("y")) {
                                b = true;
                            } else if (work.equals("n")) {
                                b = false;
                            } else if (work.equals("1")) {
                                b = true;
                            } else if (work.equals("0")) {
                                b = false;
                            } else {
                                OQLog.logWarning("Unable to interpret string as a boolean: %@", aString);
                                b = null;
                            }
                        }
                    }
                }
            }
        }
        return b;
    }

    public OQSize getOQSizeForObject(Object anObject, String keyPath, String aFormat, OQStyle style, Float maxWidth) {
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }


    public OQSize getDefaultOQSizeForFormatAndStyle(String aFormat, OQStyle style, Float maxWidth) {
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }

    public OQSize getPreferredOQSizeForFormatAndStyle(String aFormat, OQStyle style) {
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }

    public OQSize getMinimumOQSizeForFormatAndStyle(String aFormat, OQStyle style) {
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }
}
