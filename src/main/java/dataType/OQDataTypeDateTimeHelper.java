/*
 * Formats Date values as text under "dt[...]" format keys and parses date strings back into Date
 * objects. The constructor fills the static fmts table that every instance shares, and
 * getDisplayStringForObject looks aFormat up there; a format with no entry is logged as
 * unsupported and shows as an empty string. objectFromString
 * builds its own static regex and format tables on its first call, then tries each regex/format
 * pair in list order before falling back to a numeric timestamp. Default and sample values are
 * both the current time, trimmed to the date or time part that the format shows.
 */
package dataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeDateTimeHelper
{
    /**
     * Matches strings made only of non-digits; it is compiled with the parse tables and used to
     * skip the numeric-timestamp fallback.
     */
    private static Pattern notUnixPattern = null;
    /**
     * Holds the compiled Pattern for each regex string in patterns, keyed by that string; it is
     * filled on the first objectFromString call.
     */
    private static Hashtable<String, Object> compiledPatterns = null;
    /**
     * Holds the SimpleDateFormat pattern for each regex string, paired with it by list position in
     * formats.
     */
    private static Hashtable<String, String> formatsByPattern = null;
    /**
     * The regex strings, kept in a list because objectFromString tries them in this order and
     * stops at the first success.
     */
    private static ArrayList<String> patterns = null;
    /**
     * SimpleDateFormat patterns; entry i parses text that the regex at patterns entry i matched.
     */
    private static ArrayList<String> formats = null;
    /**
     * Maps each "dt[...]" key to its FormatType; it is static, so the first constructed instance
     * fills it and all instances read it.
     */
    private static Hashtable<String, Enum<FormatType>> fmts = null;

    //	Constructor
    public OQDataTypeDateTimeHelper()
    {
        super();
        // The null check keeps later instances from rebuilding the shared table.
        if (fmts == null) {
            fmts = new Hashtable<String, Enum<FormatType>>();
            fmts.put("dt[sdt]", FormatType.ShortDateTime);
            fmts.put("dt[dt]", FormatType.DateTime);
            fmts.put("dt[ldt]", FormatType.LongDateTime);
            fmts.put("dt[sd]", FormatType.ShortDate);
            fmts.put("dt[d]", FormatType.Date);
            fmts.put("dt[ld]", FormatType.LongDate);
            fmts.put("dt[t]", FormatType.Time);
            fmts.put("dt[mt]", FormatType.MilitaryTime);
            fmts.put("dt[gmt]", FormatType.StandardGMT);
            fmts.put("dt[ut]", FormatType.UnixTime);
            fmts.put("dt[rfc822]", FormatType.RFC822);
            fmts.put("dt[w3ciso]", FormatType.W3CISO);
            fmts.put("dt[cmpiso]", FormatType.CompactISO);
            fmts.put("dt[urldt]", FormatType.URLDateTime);
            fmts.put("dt[urld]", FormatType.URLDate);
            fmts.put("dt[urlt]", FormatType.URLTime);
        }
    }

    Date now()
    {
        // Calendar.getInstance uses the default time zone and locale, so "now" is local time.
        Calendar c = Calendar.getInstance();
        return c.getTime();
    }

    Date nowForFormat(String aFormat)
    {
        Calendar c = Calendar.getInstance();
        // Each comparison calls equals on aFormat, so a null format throws NullPointerException
        // here.
        if (aFormat.equals("dt[d]") || aFormat.equals("dt[sd]") || aFormat.equals("dt[ld]") || aFormat.equals("dt[urld]")) {
            //	For date-only formats, return just the date portion
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        } else if (aFormat.equals("dt[t]") || aFormat.equals("dt[mt]") || aFormat.equals("dt[urlt]")) {
            //	For time-only formats, return just the time portion
            c.set(2001, Calendar.FEBRUARY, 1, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
        // In both trimmed cases the six-argument Calendar.set leaves MILLISECOND untouched, so the
        // current milliseconds stay in the result; any other format gets the full current time.
        return c.getTime();
    }

    /**
     * Each call returns a fresh time rather than a stored value, so two calls can differ.
     */
    public Object getDefaultValueForFormat(String aFormat)
    {
        //	Default is always "now"
        return nowForFormat(aFormat);
    }

    public Object getSampleValueForFormat(String aFormat)
    {
        //	Sample is always "now"
        return nowForFormat(aFormat);
    }

    public String getDisplayStringForObject(Date aDateTime, String aFormat)
    {
        String s;
        // A null date shows as an empty string, whatever the format.
        if (aDateTime == null) {
            s = "";
        } else {
            //	Get the format type
            FormatType ft = (FormatType) fmts.get(aFormat);
            String fmtPattern;
            if (ft == null) {
                OQLog.logCritical("Unsupported format: %s", aFormat);
                return "";
            }
            switch (ft) {
                case ShortDateTime:
                    fmtPattern = "M/d/yy, h:mm a";
                    break;
                case DateTime:
                    fmtPattern = "MMM d, yyyy, h:mm a";
                    break;
                case LongDateTime:
                    fmtPattern = "MMMM d, yyyy, h:mm a";
                    break;
                case ShortDate:
                    fmtPattern = "M/d/yy";
                    break;
                case Date:
                    fmtPattern = "MMM d, yyyy";
                    break;
                case LongDate:
                    fmtPattern = "MMMM d, yyyy";
                    break;
                case Time:
                    fmtPattern = "h:mm a";
                    break;
                case MilitaryTime:
                    fmtPattern = "HH:mm";
                    break;
                case StandardGMT:
                    fmtPattern = "yyyy-MM-dd HH:mm:ss";
                    break;
                // Unix time is whole seconds since the epoch, and integer division truncates, so
                // 1500 ms becomes "1"; this case returns before any SimpleDateFormat is built.
                case UnixTime:
                    long l = aDateTime.getTime() / 1000L;
                    return String.valueOf(l);
                case RFC822:
                    fmtPattern = "EEE, dd MMM yyyy HH:mm:ss z";
                    break;
                case W3CISO:
                    fmtPattern = "yyyy-MM-dd'T'HH:mm:ssZ";
                    break;
                case CompactISO:
                    fmtPattern = "yyyyMMdd'T'HH:mm:ssZ";
                    break;
                case URLDateTime:
                    fmtPattern = "yyyy-MM-dd HH:mm:ss";
                    break;
                case URLDate:
                    fmtPattern = "yyyy-MM-dd";
                    break;
                case URLTime:
                    fmtPattern = "HH:mm:ss";
                    break;
                default:
                    OQLog.logCritical("Unsupported format: %s", aFormat);
                    return "";
            }
            // Built with the default locale, so month names (MMM, MMMM), day names (EEE) and the a
            // marker follow that locale; a new instance on each call means no formatter is shared
            // between calls.
            SimpleDateFormat sdf = new SimpleDateFormat(fmtPattern);
            // Formats not listed here, including URLDateTime even though it uses the same pattern
            // as StandardGMT, are written in the default time zone.
            if (ft == FormatType.StandardGMT || ft == FormatType.W3CISO || ft == FormatType.CompactISO || ft == FormatType.RFC822) {
                //	Must use UTC timezone for all WC3 ISO-8601 and other interchange formats
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            s = sdf.format(aDateTime);
            // If formatting gives an empty string, Date.toString is used instead, so a non-null
            // date never shows as blank text.
            if (OQUtil.stringIsEmpty(s)) {
                OQLog.logWarning("Unable to produce requested date/time format: %s", aFormat);
                s = aDateTime.toString();
            }
        }
        return s;
    }

    /**
     * Returns a Date, or null only after every regex and the numeric fallback have failed; that
     * failure is logged as a warning.
     */
    public Object objectFromString(String aString)
    {
        Date result = null;
        // Building runs once, while patterns is still null; formats and patterns must stay the
        // same length and in matching order, because the loop below pairs them by index.
        if (patterns == null) {
            //	Define all acceptable formats and corresponding regexp patterns
            formats = new ArrayList<String>(Arrays.asList(
                    "EEE, dd MMM yyyy HH:mm:ss z",
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd'T'HH:mm:ssz",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyyMMdd HH:mm:ss",
                    "yyyyMMdd'T'HH:mm:ss'Z'",
                    "yyyyMMdd'T'HH:mm:ss.SSS",
                    "yyyyMMdd'T'HH:mm:ssZ",
                    "yyyy-MM-dd",
                    "yyyyMMdd"
            ));
            // Each regex is a looser check than its format: [[A-Z][a-z]] is the union of upper-
            // and lower-case letters, and the zone class also admits '+', '-' and digits, three to
            // five characters long.
            patterns = new ArrayList<String>(Arrays.asList(
                    "[[A-Z][a-z]]{3}, \\d{1,2} [[A-Z][a-z]]{3} \\d{4} \\d{2}:\\d{2}:\\d{2} [[\\+\\-][0-9][A-Z][a-z]]{3,5}",
                    "\\d{4}\\-\\d{2}\\-\\d{2} \\d{2}:\\d{2}:\\d{2}",
                    "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z",
                    "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}[[\\+\\-][0-9][A-Z][a-z]]{3,5}",
                    "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}",
                    "\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}:\\d{2}:\\d{2}",
                    "\\d{8} \\d{2}:\\d{2}:\\d{2}",
                    "\\d{8}T\\d{2}:\\d{2}:\\d{2}Z",
                    "\\d{8}T\\d{2}:\\d{2}:\\d{2}.\\d{3}",
                    "\\d{8}T\\d{2}:\\d{2}:\\d{2}[[\\+\\-][0-9][A-Z][a-z]]{3,5}",
                    "\\d{4}\\-\\d{2}\\-\\d{2}",
                    "(?<!\\d)\\d{8}(?!\\d)"
            ));
            //	Compile them all and store them, with their formats, in hash tables keyed by pattern
            compiledPatterns = new Hashtable<String, Object>();
            formatsByPattern = new Hashtable<String, String>();
            int size = formats.size();
            // Both tables are keyed by the regex text, so two identical regex strings would
            // collapse into one entry.
            for (int i = 0; i < size; ++i) {
                String p = patterns.get(i);
                Pattern ptn = Pattern.compile(p);
                compiledPatterns.put(p, ptn);
                formatsByPattern.put(p, formats.get(i));
            }
            //	Used as a negative pattern: strings made only of non-digits are not tried as Unix timestamps.
            notUnixPattern = Pattern.compile("\\D+");
        }
        //	Step through the array and evaluate with the appropriate pattern. Return on first successful parse
        int size = patterns.size();
        // Order matters because find() accepts a match anywhere in the string: text shaped like
        // "yyyy-MM-dd HH:mm:ss" also contains a match for the later date-only regex, so the full
        // form must come first or its time would be lost.
        for (int i = 0; i < size; ++i) {
            String p = patterns.get(i);
            Pattern ptn = (Pattern)compiledPatterns.get(p);
            Matcher m = ptn.matcher(aString);
            // SimpleDateFormat.parse(String) starts at the beginning of the string and may stop
            // before the end, so text after a parsed date is ignored, while text before it makes
            // the parse fail.
            if (m.find()) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(formatsByPattern.get(p));
                    // Parsing in UTC means strings without a zone, such as the date-only forms,
                    // are read as UTC times.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    result = sdf.parse(aString);
                    return result;
                } catch (ParseException e) {
                    // A failed parse only logs a warning; the loop goes on, so a later pair may
                    // still succeed.
                    OQLog.logWarning("Unable to parse datetime string. Format: %s, String: %s", p, aString);
                }
            }
        }
        //	Failing an actual match, try a numeric Unix-style timestamp
        Matcher m = notUnixPattern.matcher(aString);
        // matches() needs the whole string to be non-digits, so only strings that contain a digit
        // reach parseLong; the empty string also reaches it, because \D+ needs at least one
        // character, and it fails there.
        if (!m.matches()) {
            try {
                long l = Long.parseLong(aString);
                // Read as whole seconds since the epoch, as dt[ut] displays it.
                result = new Date(l * 1000L);
            } catch (Exception e) {
                //	Catches a string that is not a plain number
                OQLog.logWarning("Unable to parse Unix-style datetime string. String: %s", aString);
            }
        }
        if (result == null) {
            OQLog.logWarning("Unable to interpret string as a datetime: %s", aString);
        }
        return result;
    }

    public OQSize getOQSizeForObject(Object anObject, String keyPath, String aFormat, OQStyle style, Float maxWidth)
    {
        //TODO: Implementation
        OQLog.logNotYetImplemented();
        // Every size method returns a fixed 100 by 20 size after logging, whatever its arguments.
        return new OQSize(100f, 20f);
    }  //  getOQSizeForObject

    public OQSize getDefaultOQSizeForFormatAndStyle(String aFormat, OQStyle style, Float maxWidth)
    {
        //TODO: Implementation
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }  //  getDefaultOQSizeForFormatAndStyle

    public OQSize getPreferredOQSizeForFormatAndStyle(String aFormat, OQStyle style)
    {
        //TODO: Implementation
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }  //  getPreferredOQSizeForFormatAndStyle

    public OQSize getMinimumOQSizeForFormatAndStyle(String aFormat, OQStyle style)
    {
        //TODO: Implementation
        OQLog.logNotYetImplemented();
        return new OQSize(100f, 20f);
    }  //  getMinimumOQSizeForFormatAndStyle

    //	Locally-used enumerations
    private enum FormatType
    {
        /**
         * Each constant is reached through exactly one "dt[...]" key registered in the
         * constructor.
         */
        ShortDateTime,
        DateTime,
        LongDateTime,
        ShortDate,
        Date,
        LongDate,
        Time,
        MilitaryTime,
        StandardGMT,
        UnixTime,
        RFC822,
        W3CISO,
        CompactISO,
        URLDateTime,
        URLDate,
        URLTime
    }  //  FormatType enum


}
