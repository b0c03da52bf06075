/*
 * Maps the app's data types to format strings such as n[num] or dt[sdt], to localized display
 * names, and to per-type helpers that render, parse, default and size values. The first
 * construction fills a set of static lookup tables, and every later instance and call reads those
 * same tables, so a constructor must have run before any lookup method is used. Values are read
 * from an object by key path and may be coerced toward the type a format implies. They are then
 * dispatched by their runtime class to the text, number, date-time or boolean helper. Coercion
 * always passes through a display string: the value is rendered with its own type's default format
 * and parsed back by the target type's helper.
 */
package dataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import platform.OQApp;
import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

@SuppressWarnings("ALL")
public class OQDataTypeHelper
{

    /**
     * Static, yet reassigned on every constructor call, so all instances use the helper set that
     * was built most recently.
     */
    private static OQDataTypeBooleanHelper _booleanHelper;
    private static OQDataTypeDateTimeHelper _dateTimeHelper;
    private static OQDataTypeImageHelper _imageHelper;
    private static OQDataTypeNumberHelper _numberHelper;
    private static OQDataTypeTextHelper _textHelper;

    /**
     * Types in display order; index i here lines up with index i of oqTypeNames and of the
     * default-format list, so a new type needs an entry at the same position in all three.
     */
    private static ArrayList<Object> oqTypes = null;
    private static ArrayList<String> oqTypeNames = null;
    /**
     * Built from oqTypes and oqTypeNames by index; Hashtable rejects null keys, so a lookup with a
     * null type throws instead of returning null.
     */
    private static Hashtable<Object,String> oqTypeNamesByType = null;
    /**
     * All 48 concrete formats, concatenated as text, number, date-time, boolean, image;
     * oqFormatNames is concatenated in the same order so that index i names format i.
     */
    private static ArrayList<String> oqFormats = null;
    private static ArrayList<String> oqFormatNames = null;
    private static Hashtable<String,String> oqFormatNamesByFormat = null;
    /**
     * Only the five types with selectable formats get entries; Reference, List, ReferenceList and
     * Unknown map to nothing, so getFormatsForType returns null for them.
     */
    private static Hashtable<Object,ArrayList<String>> oqFormatsByType = null;
    private static Hashtable<Object,ArrayList<String>> oqFormatNamesByType = null;
    /**
     * One default per entry of oqTypes, Reference included, whose default r[contact] appears in no
     * format list.
     */
    private static Hashtable<Object,String> oqDefaultFormatsByType = null;
    /**
     * Reverse map from format string to type, plus the empty string; it is filled last because it
     * reads oqFormatsByType.
     */
    private static Hashtable<String,Object> oqTypesByFormat = null;

    /**
     * The tables are built only on the first construction, while the per-type helpers are
     * recreated on every construction.
     */
    public OQDataTypeHelper()
    {
        this.setupTypeArrays();
        _textHelper = new OQDataTypeTextHelper();
        _numberHelper = new OQDataTypeNumberHelper();
        _dateTimeHelper = new OQDataTypeDateTimeHelper();
        _booleanHelper = new OQDataTypeBooleanHelper();
        _imageHelper = new OQDataTypeImageHelper();
    }

    private void setupTypeArrays()
    {
        // The null check on oqTypes alone guards the whole block, so all tables are filled
        // together on first use and left as they are afterwards.
        if (oqTypes == null)
        {
            oqTypes = new ArrayList<>(Arrays.asList(
                OQDataType.Text,
                OQDataType.Number,
                OQDataType.DateTime,
                OQDataType.Boolean,
                OQDataType.Image,
                OQDataType.Reference));

            // Invoked ahead of the localized lookups below; keep it before them when reordering.
            // The names are resolved once here and stored as plain strings, so they keep the
            // language that was active at first construction.
            OQApp.resources();
            oqTypeNames = new ArrayList<>(Arrays.asList(
                OQUtil.localizedString("strTypeText"),
                OQUtil.localizedString("strTypeNumber"),
                OQUtil.localizedString("strTypeDateTime"),
                OQUtil.localizedString("strTypeBoolean"),
                OQUtil.localizedString("strTypeImage"),
                OQUtil.localizedString("strTypeReference")));

            oqTypeNamesByType = new Hashtable<>();
            // Pairs by position: index 2 puts DateTime with the strTypeDateTime name. The loop
            // bound comes from oqTypes, so every parallel list must be at least that long.
            int count = oqTypes.size();
            int i;
            for (i=0; i<count; i++)
            {
                oqTypeNamesByType.put(oqTypes.get(i), oqTypeNames.get(i));
            }

            // oq built-in defaults
            ArrayList<String> defFormats = new ArrayList<>(Arrays.asList(
                "t[A9@]",
                "n[num]",
                "dt[dt]",
                "b[Yes/No]",
                "p[std]",
            "r[contact]"));

            // defFormats is positional like the names: Text gets t[A9@], Number n[num], and so on
            // down to Reference with r[contact].
            oqDefaultFormatsByType = new Hashtable<>();
            count = oqTypes.size();
            for (i=0; i<count; i++)
            {
                oqDefaultFormatsByType.put(oqTypes.get(i), defFormats.get(i));
            }

            // Each per-type format list has a name list of the same length and order (14 text
            // formats, 14 text names); the pairing is by position only, so reordering one list
            // without the other mislabels formats.
            ArrayList<String> textFormats = new ArrayList<>(Arrays.asList(
                "t[A9@]",
                "t[*]",
                "t[A9@+]",
                "t[A9@+*]",
                "t[A9@+$]",
                "t[sentence]",
                "t[title]",
                "t[urlencode]",
                "t[img]",
                "t[photo]",
                "t[html]",
                "t[url]",
                "t[yt]",
            "t[phone]"));

            ArrayList<String> textFormatNames = new ArrayList<>(Arrays.asList(
                OQUtil.localizedString("strTypeText_SingleLine"),
                OQUtil.localizedString("strTypeText_SingleLineSecure"),
                OQUtil.localizedString("strTypeText_MultipleLines"),
                OQUtil.localizedString("strTypeText_MultipleLinesRaw"),
                OQUtil.localizedString("strTypeText_MultipleLinesClean"),
                OQUtil.localizedString("strTypeText_Prettify"),
                OQUtil.localizedString("strTypeText_PrettifyTitle"),
                OQUtil.localizedString("strTypeText_URLEncode"),
                OQUtil.localizedString("strTypeText_Image"),
                OQUtil.localizedString("strTypeText_Photo"),
                OQUtil.localizedString("strTypeText_Html"),
                OQUtil.localizedString("strTypeText_Url"),
                OQUtil.localizedString("strTypeText_YouTube"),
            OQUtil.localizedString("strTypeText_Phone")));

            ArrayList<String> numberFormats = new ArrayList<>(Arrays.asList(
                "n[num]",
                "n[posnum]",
                "n[int]",
                "n[posint]",
                "n[$]",
                "n[0-5]",
                "n[bytes]",
            "n[%]"));

            ArrayList<String> numberFormatNames = new ArrayList<>(Arrays.asList(
                OQUtil.localizedString("strTypeNumber_AnyNumber"),
                OQUtil.localizedString("strTypeNumber_PositiveNumber"),
                OQUtil.localizedString("strTypeNumber_Integer"),
                OQUtil.localizedString("strTypeNumber_PositiveInteger"),
                OQUtil.localizedString("strTypeNumber_MoneyValue"),
                OQUtil.localizedString("strTypeNumber_Rating"),
                OQUtil.localizedString("strTypeNumber_ByteValue"),
            OQUtil.localizedString("strTypeNumber_Percentage")));

            ArrayList<String> dateTimeFormats = new ArrayList<>(Arrays.asList(
                "dt[sdt]",
                "dt[dt]",
                "dt[ldt]",
                "dt[sd]",
                "dt[d]",
                "dt[ld]",
                "dt[t]",
                "dt[mt]",
                "dt[gmt]",
                "dt[ut]",
                "dt[rfc822]",
                "dt[w3ciso]",
                "dt[cmpiso]",
                "dt[urldt]",
                "dt[urld]",
            "dt[urlt]"));

            ArrayList<String> dateTimeFormatNames = new ArrayList<>(Arrays.asList(
                OQUtil.localizedString("strTypeDateTime_ShortDateTime"),
                OQUtil.localizedString("strTypeDateTime_DateTime"),
                OQUtil.localizedString("strTypeDateTime_LongDateTime"),
                OQUtil.localizedString("strTypeDateTime_ShortDate"),
                OQUtil.localizedString("strTypeDateTime_Date"),
                OQUtil.localizedString("strTypeDateTime_LongDate"),
                OQUtil.localizedString("strTypeDateTime_Time"),
                OQUtil.localizedString("strTypeDateTime_MilitaryTime"),
                OQUtil.localizedString("strTypeDateTime_StandardGMT"),
                OQUtil.localizedString("strTypeDateTime_UnixTime"),
                OQUtil.localizedString("strTypeDateTime_RFC822"),
                OQUtil.localizedString("strTypeDateTime_W3CISO"),
                OQUtil.localizedString("strTypeDateTime_CompactISO"),
                OQUtil.localizedString("strTypeDateTime_URLDateTime"),
                OQUtil.localizedString("strTypeDateTime_URLDate"),
                OQUtil.localizedString("strTypeDateTime_URLTime")));

            ArrayList<String> booleanFormats = new ArrayList<>(Arrays.asList(
                "b[Yes/No]",
                "b[True/False]",
                "b[On/Off]",
            "b[1/0]"));

            ArrayList<String> booleanFormatNames = new ArrayList<>(Arrays.asList(
                OQUtil.localizedString("strTypeBoolean_YesNo"),
                OQUtil.localizedString("strTypeBoolean_TrueFalse"),
                OQUtil.localizedString("strTypeBoolean_OnOff"),
            OQUtil.localizedString("strTypeBoolean_OneZero")));

            ArrayList<String> imageFormats = new ArrayList<>(Arrays.asList(
                "p[std]",
                "p[40x40]",
                "p[80x80]",
                "p[160x160]",
                "p[320x320]",
            "p[640x640]"));

            ArrayList<String> imageFormatNames = new ArrayList<>(Arrays.asList(
                OQUtil.localizedString("strSizeStandardImage"),
                OQUtil.localizedString("strSizeExtraSmallImage"),
                OQUtil.localizedString("strSizeSmallImage"),
                OQUtil.localizedString("strSizeMediumImage"),
                OQUtil.localizedString("strSizeLargeImage"),
            OQUtil.localizedString("strSizeExtraLargeImage")));

            oqFormatsByType = new Hashtable<>();

            oqFormatsByType.put(OQDataType.Text, textFormats);
            oqFormatsByType.put(OQDataType.Number, numberFormats);
            oqFormatsByType.put(OQDataType.DateTime, dateTimeFormats);
            oqFormatsByType.put(OQDataType.Boolean, booleanFormats);
            oqFormatsByType.put(OQDataType.Image, imageFormats);

            oqFormatNamesByType = new Hashtable<>();
            oqFormatNamesByType.put(OQDataType.Text, textFormatNames);
            oqFormatNamesByType.put(OQDataType.Number, numberFormatNames);
            oqFormatNamesByType.put(OQDataType.DateTime, dateTimeFormatNames);
            oqFormatNamesByType.put(OQDataType.Boolean, booleanFormatNames);
            oqFormatNamesByType.put(OQDataType.Image, imageFormatNames);

            // The concatenation order fixes indices: text formats take 0 to 13, so n[num] lands at
            // 14 and pairs with the first number name, also at 14 in oqFormatNames.
            oqFormats = new ArrayList<>();
            oqFormats.addAll(textFormats);
            oqFormats.addAll(numberFormats);
            oqFormats.addAll(dateTimeFormats);
            oqFormats.addAll(booleanFormats);
            oqFormats.addAll(imageFormats);

            oqFormatNames = new ArrayList<>();
            oqFormatNames.addAll(textFormatNames);
            oqFormatNames.addAll(numberFormatNames);
            oqFormatNames.addAll(dateTimeFormatNames);
            oqFormatNames.addAll(booleanFormatNames);
            oqFormatNames.addAll(imageFormatNames);

            oqFormatNamesByFormat = new Hashtable<>();
            count = oqFormats.size();
            for (i=0; i<count; i++)
            {
                oqFormatNamesByFormat.put(oqFormats.get(i), oqFormatNames.get(i));
            }

            // Each put overwrites, so a format string listed under two types would keep the type
            // of whichever loop runs later; the loops run Text, DateTime, Number, Boolean, Image.
            oqTypesByFormat = new Hashtable<>();
            oqTypesByFormat.put("", OQDataType.Text); // an empty format is treated as text
            ArrayList<String> fmts;
            String f;

            // getFormatsForType reads oqFormatsByType, which must already be filled at this point.
            fmts = this.getFormatsForType(OQDataType.Text);
            count = fmts.size();
            for (i=0; i<count; i++)
            {
                f = fmts.get(i);
                oqTypesByFormat.put(f, OQDataType.Text);
            }

            fmts = this.getFormatsForType(OQDataType.DateTime);
            count = fmts.size();
            for (i=0; i<count; i++)
            {
                f = fmts.get(i);
                oqTypesByFormat.put(f, OQDataType.DateTime);
            }

            fmts = this.getFormatsForType(OQDataType.Number);
            count = fmts.size();
            for (i=0; i<count; i++)
            {
                f = fmts.get(i);
                oqTypesByFormat.put(f, OQDataType.Number);
            }

            fmts = this.getFormatsForType(OQDataType.Boolean);
            count = fmts.size();
            for (i=0; i<count; i++)
            {
                f = fmts.get(i);
                oqTypesByFormat.put(f, OQDataType.Boolean);
            }

            fmts = this.getFormatsForType(OQDataType.Image);
            count = fmts.size();
            for (i=0; i<count; i++)
            {
                f = fmts.get(i);
                oqTypesByFormat.put(f, OQDataType.Image);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Types and formats
    public ArrayList<Object> getTypes()
    {
        // Returns the shared static list itself, so a caller that alters it alters it for every
        // instance.
        return oqTypes;
    }

    public ArrayList<String> getLocalizedTypeNames()
    {
        return oqTypeNames;
    }

    /**
     * Types with no entry, such as Unknown or List, get the localized plcUnknown text rather than
     * null.
     */
    public String getLocalizedTypeNameForType(OQDataType type)
    {
        String s;
        s = oqTypeNamesByType.get(type);
        if (s == null)
            s = OQUtil.localizedString("plcUnknown");
        return s;
    }

    /**
     * Classifies by runtime class first, so a null object or an unsupported class is named as
     * unknown.
     */
    public String getLocalizedTypeNameForObject(Object obj)
    {
        return this.getLocalizedTypeNameForType(this.getDataTypeForObject(obj));
    }

    // Formats
    // define OQ formatting rules
    // t[format] - text
    // n[format] - number
    // dt[format] - dateTime
    // b[format] - boolean
    // p[WxH] - image
    public ArrayList<String> getFormats()
    {
        return oqFormats;
    }

    public ArrayList<String> getLocalizedFormatNames()
    {
        return oqFormatNames;
    }

    /**
     * Returns the table's own list, not a copy; types without formats give null.
     */
    public ArrayList<String> getFormatsForType(OQDataType type)
    {
        return oqFormatsByType.get(type);
    }

    /**
     * Covers all six entries of oqTypes, Reference included; Unknown, List and ReferenceList give
     * null.
     */
    public String getDefaultFormatForType(OQDataType type)
    {
        return oqDefaultFormatsByType.get(type);
    }

    public ArrayList<String> getLocalizedFormatNamesForType(OQDataType type)
    {
        return oqFormatNamesByType.get(type);
    }

    /**
     * Any string outside the 48 listed formats, including the empty string and custom ones like
     * t[foo], is named by the localized plcCustom text.
     */
    public String getLocalizedFormatNameForFormat(String fmt)
    {
        String s;
        s = oqFormatNamesByFormat.get(fmt);
        if (s == null)
            s = OQUtil.localizedString("plcCustom");
        return s;
    }

    public OQDataType getDataTypeForFormat(String fmt)
    {
        OQDataType result;
        // Checked before the table lookup because Hashtable.get throws on a null key; null and the
        // empty string both mean Text.
        if (fmt == null)
        {
            result = OQDataType.Text;
        }
        else
        {
            // Unlisted strings give Unknown, and that includes r[contact], the Reference default,
            // because Reference has no format list.
            result = (OQDataType)oqTypesByFormat.get(fmt);
            if (result == null)
                result = OQDataType.Unknown;
        }
        return result;
    }

    public OQDataType getDataTypeForObject(Object obj)
    {
        // Any Number subclass, such as Integer or BigDecimal, is Number and any Date subclass is
        // DateTime; no object is ever classed as Image, List or Reference here.
        return (obj == null) ? OQDataType.Unknown :
            (obj instanceof String) ? OQDataType.Text :
            (obj instanceof Number) ? OQDataType.Number :
            (obj instanceof Boolean) ? OQDataType.Boolean :
            (obj instanceof Date) ? OQDataType.DateTime :
            OQDataType.Unknown;
    }

    public OQDataType getDataTypeForObjectAtKeyPath(Object obj, String keyPath)
    {
        // Passing Unknown with no format skips every coercion step, so the value's own class
        // decides the type.
        Object pathObject = this.getTypedPathObjectFromObject(OQDataType.Unknown, null, obj, keyPath);
        return (pathObject == null) ? OQDataType.Unknown : this.getDataTypeForObject(pathObject);
    }

    public Object getDefaultValueForType(OQDataType type, String format)
    {
        String fmt;

        // Only null falls back to the type's default, e.g. Number uses n[num]; an empty string is
        // passed to the helper unchanged.
        if (format == null)
            fmt = this.getDefaultFormatForType(type);
        else
            fmt = format;

        Object result;
        switch (type)
        {
            case Text:
                result = _textHelper.getDefaultValueForFormat(fmt);
                break;

            case Number:
                result = _numberHelper.getDefaultValueForFormat(fmt);
                break;

            case DateTime:
                result = _dateTimeHelper.getDefaultValueForFormat(fmt);
                break;

            case Boolean:
                result = _booleanHelper.getDefaultValueForFormat(fmt);
                break;

            // default shares the body of the non-scalar cases, so any type without a value helper
            // yields null.
            default:
            case Unknown:
            case Image:
            case List:
            case Reference:
            case ReferenceList:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Same dispatch as getDefaultValueForType, but each helper is asked for an example value for
     * the format.
     */
    public Object getSampleValueForType(OQDataType type, String format)
    {
        String fmt;

        if (format == null)
            fmt = this.getDefaultFormatForType(type);
        else
            fmt = format;
        Object result;
        switch (type)
        {
            case Text:
                result = _textHelper.getSampleValueForFormat(fmt);
                break;

            case Number:
                result = _numberHelper.getSampleValueForFormat(fmt);
                break;

            case DateTime:
                result = _dateTimeHelper.getSampleValueForFormat(fmt);
                break;

            case Boolean:
                result = _booleanHelper.getSampleValueForFormat(fmt);
                break;

            default:
            case Unknown:
            case Image:
            case List:
            case Reference:
            case ReferenceList:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Resolves keyPath on obj and, when a type or a format is given, converts the result to that
     * type. A null obj is logged and gives null; an empty keyPath makes obj itself the value.
     */
    public Object getTypedPathObjectFromObject(OQDataType type, String aFormat, Object obj, String keyPath)
    {
        Object pathObject = null;

        if (obj == null)
        {
            OQLog.logInfo("Can't obtain pathObject at keyPath (%s) from nil Object", keyPath);
        }
        else
        {
            if (OQUtil.stringIsEmpty(keyPath))
            {
                pathObject = obj;
            }
            else
            {
                pathObject = OQUtil.valueForKeyPath(obj, keyPath, "Attempting to obtain keyPath value");
                // The key-path lookup found nothing, so two pseudo keys are tried: className gives
                // the simple class name, e.g. Hashtable, and description gives toString(). A
                // Hashtable is excluded from description, so a missing description key there stays
                // null.
                if (pathObject == null)
                {
                    if (OQUtil.OQEqual(keyPath, "className"))
                    {
                        pathObject = obj.getClass().getSimpleName();
                    }
                    else if (OQUtil.OQEqual(keyPath, "description") && !(obj instanceof Hashtable))
                    {
                        pathObject = obj.toString();
                    }
                }
            }

            // Numbers stand in for booleans when Boolean is requested directly, or when the type
            // is Unknown and the format is a boolean one such as b[On/Off].
            if (pathObject instanceof Number && (type == OQDataType.Boolean || (type == OQDataType.Unknown && this.getDataTypeForFormat(aFormat) == OQDataType.Boolean)))
            {
                Number n = (Number)pathObject;

                if (n.intValue() == 1)
                {
                    pathObject = true;
                }
                else if (n.intValue() == 0)
                {
                    pathObject = false;
                }

                // The final value depends only on the int value: 1 and 2 give true, 0 gives false,
                // and 0.7 truncates to 0 and gives false.
                pathObject = n.intValue() != 0;
            }

            if (pathObject != null)
            {
                OQDataType requestedType = type;
                OQDataType defaultType = OQDataType.Unknown;

                // A non-empty format sets the target type when none was requested; when both are
                // given and disagree, the mismatch is only logged and the requested type wins,
                // e.g. Number with t[A9@] still targets Number.
                if (OQUtil.stringIsEmpty(aFormat) == false)
                {
                    defaultType = this.getDataTypeForFormat(aFormat);

                    if (requestedType != OQDataType.Unknown && requestedType != defaultType)
                    {
                        OQLog.logWarning("Attempting to retrieve pathObject, requested type (%s) and format (%s) do not agree", this.getLocalizedTypeNameForType(requestedType), aFormat);
                    }

                    if (requestedType == OQDataType.Unknown)
                    {
                        requestedType = defaultType;
                    }
                }

                Class c;
                // Only the four scalar types have a target class; if requestedType is still
                // Unknown because neither type nor format was given, the value is returned
                // untouched.
                switch (requestedType)
                {
                    case Text:
                        c = String.class;
                        break;
                    case Number:
                        c = Number.class;
                        break;
                    case DateTime:
                        c = Date.class;
                        break;
                    case Boolean:
                        c = Boolean.class;
                        break;
                    default:
                        // no processing for other types
                        return pathObject;
                }

                // Example: a Number 3 requested as Text is not a String, so it is rendered with
                // n[num] by the number helper and that string is parsed by the text helper.
                if (c.isInstance(pathObject) == false)
                {
                    if (requestedType == OQDataType.Text && pathObject == null)
                    {
                        pathObject =  "";
                    }
                    else
                    {
                        if (OQUtil.stringIsEmpty(keyPath))
                        {
                            OQLog.logWarning("Unexpected pathObject type. Expected %s but got %s.", c.getSimpleName(), pathObject.getClass().getSimpleName());
                        }
                        else
                        {
                            OQLog.logWarning("Error attempting to obtain pathObject from keypath (%s). Expected %s but got %s.", keyPath, c.getSimpleName(), pathObject.getClass().getSimpleName());
                        }

                        OQLog.logInfo("Attempting to coerce");

                        // Strings skip rendering and go straight to parsing; anything else is
                        // first turned into a string using the default format of its own runtime
                        // type.
                        if (!(pathObject instanceof String))
                        {
                            OQDataType t = this.getDataTypeForObject(pathObject);
                            String nFormat = this.getDefaultFormatForType(t);
                            pathObject = this.getDisplayStringForPathObject(pathObject, nFormat);
                        }

                        // The result is whatever the target helper's parser returns for that
                        // string.
                        pathObject = this.objectFromString((String)pathObject, requestedType);
                    }
                }
            }
        }

        return pathObject;
    }

    public boolean objectIsEmptyAtKeyPath(Object anObject, String keyPath)
    {
        // Starts as true, so a null object, or a key path that resolves to null, reports empty.
        boolean result = true;
        if (anObject != null)
        {
            // Raw value, with no coercion, since neither a type nor a format is given.
            Object pathObject = this.getTypedPathObjectFromObject(OQDataType.Unknown, null, anObject, keyPath);
            if (pathObject != null)
            {
                OQDataType dt = this.getDataTypeForObject(pathObject);
                switch (dt)
                {
                    case Text:
                        return OQUtil.stringIsEmpty((String)pathObject);
                    case Number:
                        // Any number within 0.0001 of zero is empty, so 0 and -0.00005 count as
                        // empty while 0.001 and -5 do not.
                        if (Math.abs(((Number)pathObject).floatValue()) < 0.0001)
                            return result;
                        break;
                }
                // Every other non-null value is non-empty, including Boolean false and any Date.
                result = false;
            }
        }
        return result;
    }

    public String getDisplayStringForPathObject(Object pathObject, String aFormat)
    {
        String displayString;

        // The type comes from the value's class, not from the format; the format only picks the
        // rendering, so a String shown with n[num] still goes to the text helper.
        OQDataType dt = this.getDataTypeForObject(pathObject);
        String fmt;

        // Null and empty formats both fall back to the default for the value's own type.
        if (OQUtil.stringIsEmpty(aFormat))
        {
            fmt = this.getDefaultFormatForType(dt);
        }
        else
        {
            fmt = aFormat;
        }

        switch (dt)
        {
            case Text:
                displayString = _textHelper.getDisplayStringForObject((String)pathObject, fmt);
                break;

            case Number:
                displayString = _numberHelper.getDisplayStringForObject((Number)pathObject, fmt);
                break;

            case DateTime:
                displayString = _dateTimeHelper.getDisplayStringForObject((Date)pathObject, fmt);
                break;

            case Boolean:
                displayString = _booleanHelper.getDisplayStringForObject((Boolean)pathObject, fmt);
                break;

            case Image:
            case Reference:
                displayString = "";
                break;

            // Null values and unsupported classes land here and come back as the empty string that
            // getCustomDisplayStringForObject returns.
            default:
            case Unknown:
            case List:
            case ReferenceList:
                displayString = this.getCustomDisplayStringForObject(pathObject, null, fmt);
                break;
        }

        return displayString;
    }

    /**
     * Unlike getDisplayStringForPathObject, the format is also given to the lookup, so the value
     * is first coerced toward the format's type; e.g. a String 42 at the key path with n[num] is
     * parsed into a Number and then rendered by the number helper.
     */
    public String getDisplayStringForObjectAtKeyPath(Object anObject, String keyPath, String aFormat)
    {
        String displayString;

        Object pathObject = this.getTypedPathObjectFromObject(OQDataType.Unknown, aFormat, anObject, keyPath);

        OQDataType dt = this.getDataTypeForObject(pathObject);
        String fmt;

        if (OQUtil.stringIsEmpty(aFormat))
        {
            fmt = this.getDefaultFormatForType(dt);
        }
        else
        {
            fmt = aFormat;
        }

        switch (dt)
        {
            case Text:
                displayString = _textHelper.getDisplayStringForObject((String)pathObject, fmt);
                break;

            case Number:
                displayString = _numberHelper.getDisplayStringForObject((Number)pathObject, fmt);
                break;

            case DateTime:
                displayString = _dateTimeHelper.getDisplayStringForObject((Date)pathObject, fmt);
                break;

            case Boolean:
                displayString = _booleanHelper.getDisplayStringForObject((Boolean)pathObject, fmt);
                break;

            default:
            case Unknown:
            case List:
            case Reference:
            case ReferenceList:
                displayString = this.getCustomDisplayStringForObject(pathObject, null, fmt);
                break;
        }

        return displayString;
    }

    public String getCustomDisplayStringForObject(Object anObject, String keyPath, String aFormat)
    {
        OQLog.logNotYetImplemented();
        return "";
    }

    /**
     * Parses with the helper for aType; types that have no parser give null.
     */
    public Object objectFromString(String aString, OQDataType aType)
    {
        Object o;

       switch (aType)
       {
           case Text:
               o = _textHelper.objectFromString(aString);
               break;

           case Number:
               o = _numberHelper.objectFromString(aString);
               break;

           case DateTime:
               o = _dateTimeHelper.objectFromString(aString);
               break;

           case Boolean:
               o = _booleanHelper.objectFromString(aString);
               break;

           case Image:
           case List:
           case Reference:
           case ReferenceList:
           case Unknown:
               o = null;
               break;

           default:
               return null;
       }

        return o;
    }

    /**
     * Returns the object itself when its class already matches aType. Otherwise a non-text value
     * is rendered with its own type's default format and that string is parsed as aType; e.g.
     * Integer 5 to Text is rendered with n[num] and handed to the text helper's parser.
     */
    public Object coerceObjectToType(Object object, OQDataType aType)
    {
        OQDataType t = this.getDataTypeForObject(object);
        if (t != aType)
        {
            Object displayStringForPathObject;
            // A null object classes as Unknown, whose default format is null, so it goes through
            // the Unknown display branch and becomes the empty string before parsing.
            if (t != OQDataType.Text)
            {
                String nFormat = this.getDefaultFormatForType(t);
                displayStringForPathObject = this.getDisplayStringForPathObject(object, nFormat);
            } else
                displayStringForPathObject = object;
            object = this.objectFromString((String)displayStringForPathObject, aType);
        }

        return object;
    }

    /**
     * Sizes the value after coercion toward aFormat's type, choosing the helper by the value's
     * resulting class. keyPath goes to the helper as null because the value is already resolved,
     * and a null or unsupported value gets 0 by 0.
     */
    public OQSize getOQSizeForObject(Object anObject, String keyPath, String aFormat, OQStyle style, Float maxWidth)
    {
        Object pathObject = this.getTypedPathObjectFromObject(OQDataType.Unknown, aFormat, anObject, keyPath);

        OQSize oqSizeForObject;
        switch (this.getDataTypeForObject(pathObject))
        {
            case Text:
                oqSizeForObject = _textHelper.getOQSizeForObject(pathObject, null, aFormat, style, maxWidth);
                break;

            case Number:
                oqSizeForObject = _numberHelper.getOQSizeForObject(pathObject, null, aFormat, style, maxWidth);
                break;

            case DateTime:
                oqSizeForObject = _dateTimeHelper.getOQSizeForObject(pathObject, null, aFormat, style, maxWidth);
                break;

            case Boolean:
                oqSizeForObject = _booleanHelper.getOQSizeForObject(pathObject, null, aFormat, style, maxWidth);
                break;

            case Image:
            case List:
            case Reference:
            case ReferenceList:
            case Unknown:
                oqSizeForObject = new OQSize(0f, 0f);
                break;

            default:
                return new OQSize(0f, 0f);
        }

        return oqSizeForObject;
    }

    /**
     * Keyed by a declared type rather than a value, so a size can be chosen before any data
     * exists; Unknown gets a fixed 100 by 40 plus a log entry, and non-scalar types get 0 by 0.
     */
    public OQSize getDefaultOQSizeForTypeAndFormat(OQDataType aType, String aFormat, OQStyle style, Float maxWidth)
    {
        OQSize defaultOQSizeForFormatAndStyle;
        switch (aType)
        {
            case Text:
                defaultOQSizeForFormatAndStyle = _textHelper.getDefaultOQSizeForFormatAndStyle(aFormat, style, maxWidth);
                break;
            case Number:
                defaultOQSizeForFormatAndStyle = _numberHelper.getDefaultOQSizeForFormatAndStyle(aFormat, style, maxWidth);
                break;
            case DateTime:
                defaultOQSizeForFormatAndStyle = _dateTimeHelper.getDefaultOQSizeForFormatAndStyle(aFormat, style, maxWidth);
                break;
            case Boolean:
                defaultOQSizeForFormatAndStyle = _booleanHelper.getDefaultOQSizeForFormatAndStyle(aFormat, style, maxWidth);
                break;
            case Unknown:
                OQLog.logNotYetImplemented();
                defaultOQSizeForFormatAndStyle = new OQSize(100f, 40f);
                break;
            case Image:
            case List:
            case Reference:
            case ReferenceList:
                defaultOQSizeForFormatAndStyle = new OQSize(0f, 0f);
                break;

            default:
                defaultOQSizeForFormatAndStyle = new OQSize(0f, 0f);
                break;
        }
        return defaultOQSizeForFormatAndStyle;
    }

    /**
     * Same dispatch and fallbacks as the default size, but with no width limit.
     */
    public OQSize getPreferredOQSizeForTypeAndFormat(OQDataType aType, String aFormat, OQStyle style)
    {
        OQSize preferredOQSizeForFormatAndStyle;
        switch (aType)
        {
            case Text:
                preferredOQSizeForFormatAndStyle = _textHelper.getPreferredOQSizeForFormatAndStyle(aFormat, style);
                break;
            case Number:
                preferredOQSizeForFormatAndStyle = _numberHelper.getPreferredOQSizeForFormatAndStyle(aFormat, style);
                break;
            case DateTime:
                preferredOQSizeForFormatAndStyle = _dateTimeHelper.getPreferredOQSizeForFormatAndStyle(aFormat, style);
                break;
            case Boolean:
                preferredOQSizeForFormatAndStyle = _booleanHelper.getPreferredOQSizeForFormatAndStyle(aFormat, style);
                break;
            case Unknown:
                OQLog.logNotYetImplemented();
                preferredOQSizeForFormatAndStyle = new OQSize(100f, 40f);
                break;
            case Image:
            case List:
            case Reference:
            case ReferenceList:
                preferredOQSizeForFormatAndStyle = new OQSize(0f, 0f);
                break;

            default:
                preferredOQSizeForFormatAndStyle = new OQSize(0f, 0f);
                break;
        }
        return preferredOQSizeForFormatAndStyle;
    }

    /**
     * Same pattern again for the minimum size; only the four scalar helpers are consulted.
     */
    public OQSize getMinimumOQSizeForTypeAndFormat(OQDataType aType, String aFormat, OQStyle style)
    {
        OQSize minimumOQSizeForFormatAndStyle;
        switch (aType)
        {
            case Text:
                minimumOQSizeForFormatAndStyle = _textHelper.getMinimumOQSizeForFormatAndStyle(aFormat, style);
                break;
            case Number:
                minimumOQSizeForFormatAndStyle = _numberHelper.getMinimumOQSizeForFormatAndStyle(aFormat, style);
                break;
            case DateTime:
                minimumOQSizeForFormatAndStyle = _dateTimeHelper.getMinimumOQSizeForFormatAndStyle(aFormat, style);
                break;
            case Boolean:
                minimumOQSizeForFormatAndStyle = _booleanHelper.getMinimumOQSizeForFormatAndStyle(aFormat, style);
                break;
            case Unknown:
                OQLog.logNotYetImplemented();
                minimumOQSizeForFormatAndStyle = new OQSize(100f, 40f);
                break;
            case Image:
            case List:
            case Reference:
            case ReferenceList:
                minimumOQSizeForFormatAndStyle = new OQSize(0f, 0f);
                break;

            default:
                minimumOQSizeForFormatAndStyle = new OQSize(0f, 0f);
                break;
        }
        return minimumOQSizeForFormatAndStyle;
    }


    /**
     * Returns the instance held by OQApp rather than building one; since the tables are static,
     * every instance reads the same data.
     */
    public static OQDataTypeHelper sharedInstance()
    {
        return OQApp.dataTypeHelper();
    }

}
