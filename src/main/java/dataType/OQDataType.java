/*
 * Lists the data types with their stored integer codes, together with the format strings defined
 * for each type. The format constants in each group share a prefix, such as t[...] for the Text_
 * group and n[...] for Number_. Each DEFAULT_TYPE_FORMAT_ constant names one member of its group,
 * and the float constants bound image sizes. The codes jump from 5 to 100, so code and ordinal
 * differ for the last three members, and the shared value-to-ordinal map resolves that difference.
 */
package dataType;

import java.util.HashMap;
import java.util.Map;

import platform.OQValueToOrdinalMap;

/*
    Enumerated data type with explicit integer values (see value()).
    valueToOrdinal() maps such a value back to the enum's ordinal through a lazily built map.
 */
public enum OQDataType implements OQValueToOrdinalMap {

    Unknown(0),
    Text(1),
    Number(2),
    DateTime(3),
    Boolean(4),
    Image(5),
    /**
     * Here code and ordinal part ways: Reference is 100 at ordinal 6, List is 101 at 7, and
     * ReferenceList is 102 at 8, so a stored code cannot be used as an ordinal directly.
     */
    Reference(100),
    List(101),
    ReferenceList(102);

    //Defined data type formats
    public static final String Text_SingleLine = "t[A9@]";
    public static final String Text_MultipleLines = "t[A9@+]";

    public static final String Text_MultipleLinesClean = "t[A9@+$]";

    public static final String Text_Image = "t[img]"; //icon style
    public static final String Text_Phone = "t[phone]";
    public static final String Text_YouTube = "t[yt]";
    public static final String Text_Prettify = "t[sentence]";
    public static final String Text_PrettifyTitle = "t[title]";
    public static final String Text_URLEncode = "t[urlencode]";
    public static final String Text_Html = "t[html]";
    public static final String Text_Url = "t[url]";
    public static final String Text_Photo = "t[photo]";
    public static final String Text_SingleLineSecure = "t[*]";
    public static final String Text_MultipleLinesRaw = "t[A9@+*]";

    /**
     * Each default is an alias of one group member, so comparing a format against either name
     * gives the same result.
     */
    public static final String DEFAULT_TYPE_FORMAT_TEXT = Text_SingleLine;

    public static final String Number_PositiveInteger = "n[posint]";
    public static final String Number_PositiveNumber = "n[posnum]";
    public static final String Number_AnyNumber = "n[num]";
    public static final String Number_Integer = "n[int]";
    public static final String Number_MoneyValue = "n[$]";
    public static final String Number_Percentage = "n[%]"; //multiply by 100...
    public static final String Number_Rating = "n[0-5]"; //multiply by MAX

    public static final String Number_ByteValue = "n[bytes]";

    public static final String DEFAULT_TYPE_FORMAT_NUMBER = Number_AnyNumber;

    public static final String DateTime_Date = "dt[d]";
    public static final String DateTime_DateTime = "dt[dt]";
    public static final String DateTime_Time = "dt[t]";
    public static final String DateTime_ShortDate = "dt[sd]";
    public static final String DateTime_LongDate = "dt[ld]";
    public static final String DateTime_ShortDateTime = "dt[sdt]";
    public static final String DateTime_LongDateTime = "dt[ldt]";
    public static final String DateTime_MilitaryTime = "dt[mt]";
    public static final String DateTime_UnixTime = "dt[ut]";
    public static final String DateTime_W3CISO = "dt[w3ciso]";
    public static final String DateTime_CompactISO = "dt[cmpiso]";
    public static final String DateTime_RFC822 = "dt[rfc822]";
    public static final String DateTime_StandardGMT = "dt[gmt]";
    public static final String DateTime_URLDate = "dt[urld]";
    public static final String DateTime_URLDateTime = "dt[urldt]";
    public static final String DateTime_URLTime = "dt[urlt]";

    public static final String DEFAULT_TYPE_FORMAT_TIME = DateTime_DateTime;

    public static final String Boolean_YesNo = "b[Yes/No]";
    public static final String Boolean_TrueFalse = "b[True/False]";
    public static final String Boolean_OnOff = "b[On/Off]";
    public static final String Boolean_OneZero = "b[1/0]";

    public static final String DEFAULT_TYPE_FORMAT_BOOLEAN = Boolean_YesNo;

    public static final String Ref_Contact = "r[contact]"; //the reference's vCard as struct
    public static final String Ref_Item = "r[item]";

    public static final String DEFAULT_TYPE_FORMAT_REFERENCE = Ref_Contact;

    public static final String Image_Zero = "p[0x0]"; //no fixed dimension -- same as no dimension
    public static final String Image_ExtraSmall = "p[40x40]";
    public static final String Image_Small = "p[80x80]";
    public static final String Image_Medium = "p[160x160]";
    public static final String Image_Large = "p[320x320]";
    public static final String Image_ExtraLarge = "p[640x640]";

    public static final String Image_Standard = "p[std]"; //any reasonable size more or less

    public static final String DEFAULT_TYPE_FORMAT_IMAGE = Image_Standard;

    /**
     * Image bounds as Float: the largest named size, 640x640, equals MAX_IMAGE_DIMENSION, and
     * MIN_IMAGE_DIMENSION is below the smallest named size of 40.
     */
    public static final Float DEFAULT_IMAGE_DIMENSION = 50f;
    public static final Float MAX_IMAGE_DIMENSION = 640f;
    public static final Float MIN_IMAGE_DIMENSION = 20f;

    /**
     * Null until the first convertValueToOrdinal call; it is written and read only inside that
     * synchronized method.
     */
    private static Map<Integer, Integer> valueToOrdinalMapping;

    /**
     * Maps code to ordinal for every constant; the codes are distinct, so no entry overwrites
     * another. Example: Image(5) maps 5 to 5, and List(101) maps 101 to 7.
     */
    private static void initMapping() {
        valueToOrdinalMapping = new HashMap<Integer, Integer>();
        for (OQDataType dt : values()) {
            valueToOrdinalMapping.put(dt.value(), dt.ordinal());
        }
    }

    /**
     * The map is built on first use, under the class lock, so no thread reads it while another
     * fills it. An unknown value returns null from get, and unboxing that null throws a
     * NullPointerException.
     */
    public static synchronized int convertValueToOrdinal(Integer ival) {
        if (valueToOrdinalMapping == null) {
            initMapping();
        }
        return valueToOrdinalMapping.get(ival);
    }


    /**
     * Set once by the constructor; value() exposes it and valueToOrdinal() maps it back.
     */
    private int intValue;

    /* ************ OQValueToOrdinalMap Protocol ************ */
    @Override
    public int value() {
        return this.intValue;
    }

    @Override
    public int valueToOrdinal() {
        // Round-trips through the map, so for every constant this returns its own ordinal: List
        // looks up 101 and gets 7.
        return convertValueToOrdinal(intValue);
    }

    OQDataType(int ival) {
        this.intValue = ival;
    }
}
