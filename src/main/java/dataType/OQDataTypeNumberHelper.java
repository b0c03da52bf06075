/*
 * Maps "n[...]" format keys to kinds of number and, for each kind, supplies default and sample
 * values and display text; it also parses locale-formatted strings into Doubles. The static fmts
 * table is filled by the first constructor call and shared by all instances. Display takes the
 * fallback for a format it does not know; the default and sample methods need a registered key,
 * because switching on the null that an unknown key yields throws NullPointerException. The size
 * methods return a fixed size.
 */
package dataType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;

public class OQDataTypeNumberHelper
{
    /**
     * Cached per instance on the first parse, so the default locale in effect at that moment is
     * kept for later parses.
     */
    private NumberFormat numberFormat = null;
    private static Hashtable<String, Enum<FormatType>> fmts = null;

    //	Constructor
    public OQDataTypeNumberHelper()
    {
        super();
        if (fmts == null) {
            fmts = new Hashtable<String, Enum<FormatType>>();
            fmts.put("n[num]", FormatType.AnyNumber);
            fmts.put("n[posnum]", FormatType.PositiveNumber);
            fmts.put("n[int]", FormatType.Integer);
            fmts.put("n[posint]", FormatType.PositiveInteger);
            fmts.put("n[$]", FormatType.MoneyValue);
            fmts.put("n[0-5]", FormatType.Rating);
            fmts.put("n[bytes]", FormatType.ByteValue);
            fmts.put("n[%]", FormatType.Percentage);
        }
    }

    public Object getDefaultValueForFormat(String aFormat)
    {
        Number result;
        FormatType ft = (FormatType) fmts.get(aFormat);
        // Integer kinds get a boxed Integer 0 and the rest a Float 0.0, so callers receive a
        // different Number subclass depending on the format.
        switch (ft) {
            case Integer:
            case PositiveInteger:
            case Rating:
            case ByteValue:
                result = 0;
                break;
            default:
                result = 0.0f;
                break;
            }
        return result;
    }

    public Object getSampleValueForFormat(String aFormat)
    {
        Number result;
        FormatType ft = (FormatType) fmts.get(aFormat);
        switch (ft) {
            case Integer:
            case PositiveInteger:
                result = 999999;
                break;
            case Rating:
                result = 3;
                break;
            case ByteValue:
                result = 255;
                break;
            case AnyNumber:
            case PositiveNumber:
            case MoneyValue:
                result = 1000000.0f;
                break;
            case Percentage:
                result = 100;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    public String getDisplayStringForObject(Number aNumber, String aFormat)
    {
        String result;
        FormatType ft = (FormatType) fmts.get(aFormat);
        if (ft == null)
            return aNumber.toString();
        switch (ft) {
            case Integer:
            case PositiveInteger:
                result = String.format("%d", aNumber.intValue());
                break;
            case Rating:
                // Entry i holds i stars followed by 5 - i 'o' characters.
                ArrayList<String> stars = new ArrayList<String>(Arrays.asList("ooooo", "*oooo", "**ooo", "***oo", "****o", "*****"));
                //	Clip the number to the rating limits
                int n = Math.max(Math.min(aNumber.intValue(), 5), 0);
                result = stars.get(n);
                break;
            case ByteValue:
                long bytes = aNumber.longValue();
                // Values below 1024, negative ones included, are shown as whole bytes.
                if (bytes < 1024) {
                    result = String.valueOf(bytes) + "B";
                } else {
                    // exp is the whole power of 1024 at or below the value: 1536 gives a log ratio
                    // of about 1.06, so exp 1, prefix 'k' and "1.5kB"; %.1f uses the default
                    // locale's decimal separator.
                    int exp = (int) (Math.log(bytes) / Math.log(1024));
                    char pre = ("kMGTPE").charAt(exp - 1);
                    result = String.format("%.1f%sB", bytes / Math.pow(1024, exp), pre);
                }
                break;
            case AnyNumber:
            case PositiveNumber:
                // Uses Java's double text form, so 5 shows as "5.0".
                result = String.valueOf(aNumber.doubleValue());
                break;
            case MoneyValue:
                // TODO: Currency and rounding
                result = String.format("%d", aNumber.intValue());
                break;
            case Percentage:
                // intValue truncates, so 12.7 shows as "12%"; the value is not multiplied by 100.
                result = String.valueOf(aNumber.intValue()) + "%";
                break;
            default:
                //  Fallback
                result = aNumber.toString();
                break;
            }
        return result;
    }

    public Object objectFromString(String aString)
    {
        //  Parse using the current locale
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(Locale.getDefault());
        }
        Double d;
        try {
            // NumberFormat.parse reads from the start and stops at the first character it cannot
            // use, so "12abc" gives 12; grouping follows the locale, so under US English "1,234.5"
            // gives 1234.5.
            d = numberFormat.parse(aString).doubleValue();
        } catch (ParseException e) {
            OQLog.logException(e);
            // Text with no leading number logs the exception and yields 0.0 rather than null.
            d = 0.0d;
        }
        return d;
    }

    public OQSize getOQSizeForObject(Object anObject, String keyPath, String aFormat, OQStyle style, Float maxWidth)
    {
        //TODO: Implementation
        OQLog.logNotYetImplemented();
        // Fixed 100 by 20, whatever the arguments.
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
        AnyNumber,
        PositiveNumber,
        Integer,
        PositiveInteger,
        MoneyValue,
        Rating,
        ByteValue,
        Percentage
    }  //  FormatType enum
}
