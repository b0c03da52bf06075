/*
 * Produces default, sample and display text for "t[...]" string formats. Display cleans HTML-like
 * markup and entities according to the format, while parsing returns the string unchanged. Formats
 * are compared as literal strings, and size queries return a fixed size.
 */
package dataType;

import platform.OQLog;
import platform.OQSize;
import platform.OQStyle;
import platform.OQUtil;

public class OQDataTypeTextHelper
{
    public Object getDefaultValueForFormat(String aFormat)
    {
        return "";
    }

    public Object getSampleValueForFormat(String aFormat)
    {
        // OQEqual is used here, while getDisplayStringForObject calls aFormat.equals, which needs
        // a non-null format.
        if (OQUtil.OQEqual(aFormat, "t[phone]")) {
            return OQUtil.localizedString("strSamplePhone");
        } else if (OQUtil.OQEqual(aFormat, "t[*]")) {
            return "**********";
        } else {
            return OQUtil.localizedString("strSampleText");
        }
    }

    public String getDisplayStringForObject(String aString, String aFormat)
    {
        String result = aString;
        if (result == null) {
            result = "";
        } else if (aFormat.equals("t[*]")) {
            // The mask always has ten characters, so it never shows the real length.
            result = "**********";
        } else {
            // Formats that match no branch below still go through tag stripping, entity conversion
            // and the whitespace rewrites.
            if (aFormat.equals("t[A9@]")) {
                //  Just expand the angles (inplace edit saves the tags)
                result = result.replace("&gt;", ">");
                // Decoding &gt; and &lt; first turns encoded tags into real '<' characters, so the
                // tag-stripping step below then applies to them.
                result = result.replace("&lt;", "<");
            } else if (aFormat.equals("t[sentence]")) {
                //	Use case shift
                result = OQUtil.prettifyString(aString);
            } else if (aFormat.equals("t[title]")) {
                //	Use case shift
                result = OQUtil.prettifyTitleCase(aString);
            } else if (aFormat.equals("t[urlencode]")) {
                //	Formatted as URI encoded string
                result = (OQUtil.stringByURLEncoding(aString));
            } else if (aFormat.equals("t[A9@+]")) {
                //  The string represents a developer-edited string.
                //  Handle all formatting characters
                //  String is assumed formatted as HTML
                //  Replace HTML markup with \\n
                //  Assume that any &lt; is actually "<": the underlying
                //  attributedstring will have already deHtml'd the ampersands.
                result = result.replace("&gt;", ">");
                result = result.replace("&lt;", "<");
                //  Now convert line break markup
                result = result.replace("\\r\\n", "\\n");
                // The Java literal "\\n" is a backslash followed by 'n', so these rewrites put
                // escaped line breaks into the text, not newline characters; tags followed by an
                // escaped break are replaced before the bare tags, so "<br/>" plus a break becomes
                // one break rather than two.
                result = result.replace("<br/>\\n", "\\n");
                result = result.replace("<br />\\n", "\\n");
                result = result.replace("<p/>\\n", "\\n\\n");
                result = result.replace("<p />\\n", "\\n\\n");
                // A paragraph end becomes two escaped breaks, leaving a blank line between
                // paragraphs.
                result = result.replace("</p>", "\\n\\n");
                result = result.replace("<br/>", "\\n");
                result = result.replace("<br />", "\\n");
                result = result.replace("<p/>", "\\n\\n");
                result = result.replace("<p />", "\\n\\n");
            } else if (aFormat.equals("t[A9@+*]")) {
                //  Do not convert a dual attributedStringRep
                return result;
            }
            // Only t[A9@+*] skips the steps from here on, returning its text untouched after the
            // null and mask checks; tags are stripped only when a '<' is present.
            if (result.indexOf("<") >= 0) {
                //  strip tags, converting to "appropriate" formatting
                result = OQUtil.stringByStrippingTagsWhilePreserving(result, null);
            }
            //	Convert any HTML entities in the result
            if (result.indexOf("&#") >= 0) {
                // Entity conversion runs only when a numeric entity marker "&#" is present; &nbsp;
                // is handled separately below.
                result = OQUtil.stringByConvertingEntities(result);
            }
            //	Convert double-escaped whitespace characters
            result = result.replace("\\\\r", "\\r");
            // "\\\\n" in Java is two backslashes and 'n', which this collapses to one backslash
            // and 'n'.
            result = result.replace("\\\\n", "\\n");
            result = result.replace("&nbsp;", " ");
        }
        return result;
    }

    public Object objectFromString(String aString)
    {
        //	The original string IS the object
        return aString;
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
}
