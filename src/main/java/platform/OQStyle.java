/*
 * Holds the style settings for a UI element (font, six colors, image scale, alignment, position,
 * element size and border size) and turns hex color strings into OQColor values. Colors are stored
 * as strings. Each UI-color getter resolves its color lazily, trying the style's own string, then
 * the global style's string, then a default constant, and caches the result. completeFromStyle
 * fills only the unset properties from another style. copy and styleWithStyle duplicate a style,
 * and serializableProperties names the fields that get persisted. The static parsers accept
 * "#RRGGBB" and "#AARRGGBB", with or without the "#", and use the first color of a "%(...)"
 * gradient string.
 */
package platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * A property bag in which each numeric field starts at a sentinel meaning "unset" (None constants,
 * -999 or 0), so a style can be layered over another one without overwriting values that were set
 * on purpose.
 */
public class OQStyle implements OQSerialize.OQSerializeInfo, OQMacroManager.OQCopyable {
    public final static int kFontSizeExtraSmall           = 11;
    public final static int kFontSizeSmall                = 14;
    public final static int kFontSizeMedium               = 18;
    public final static int kFontSizeLarge                = 24;
    public final static int kFontSizeExtraLarge           = 28;
    
    public final static int kWidthExtraSmall           = 60;
    public final static int kWidthSmall                = 100;
    public final static int kWidthMedium               = 160;
    public final static int kWidthLarge                = 240;
    public final static int kWidthExtraLarge           = 320;
    public final static int kWidthDefault              = kWidthSmall;
    
    public final static int kHeightExtraSmall          = 30;
    public final static int kHeightSmall               = 60;
    public final static int kHeightMedium              = 90;
    public final static int kHeightLarge               = 120;
    public final static int kHeightExtraLarge          = 150;
    public final static int kHeightDefault             = kHeightExtraSmall;
    
    public final static int kElementAlignmentNone   = 0;
    public final static int kElementAlignmentLeft   = 1;
    public final static int kElementAlignmentCenter = 2;
    public final static int kElementAlignmentRight  = 3;
    public final static int kElementAlignmentJustify = 4;

    public final static int kElementPositionNone   = 0;
    public final static int kElementPositionAbove  = 1;
    public final static int kElementPositionTop    = 2;
    public final static int kElementPositionMiddle = 3;
    public final static int kElementPositionBottom = 4;
    public final static int kElementPositionBelow  = 5;
    public final static int kElementPositionHidden = 6;

    /**
     * Element sizes are negative codes from -1 down to -6, with -999 as the unset marker;
     * completeFromStyle compares elementSize with kElementSizeNone to decide whether to inherit
     * it.
     */
    public final static int kElementSizeNone        = -999;
    public final static int kElementSizeZero       = -1;
    public final static int kElementSizeExtraSmall = -2;
    public final static int kElementSizeSmall      = -3;
    public final static int kElementSizeMedium     = -4;
    public final static int kElementSizeLarge      = -5;
    public final static int kElementSizeExtraLarge = -6;
    
    public final static int kElementScaleNone        = 0;
    public final static int kElementScaleToFit       = 1;
    public final static int kElementScaleFitToWidth  = 2;
    public final static int kElementScaleFitToHeight = 3;
    public final static int kElementScaleStretchToFit = 4;
    public final static int kElementScaleActualSize  = 5;
    public final static int kElementScaleShrinkToFit  = 6;

    /**
     * None of these DEFAULT_ constants is read anywhere in this class; fields start at the unset
     * sentinels and change only through callers or completeFromStyle.
     */
    public final static int DEFAULT_ELEMENT_SIZE        = kElementSizeSmall;

    public final static int DEFAULT_FONT_SIZE           = kFontSizeMedium;
    
    public final static int DEFAULT_ELEMENT_ALIGNMENT   = kElementAlignmentLeft;
    public final static int DEFAULT_VALUE_ALIGNMENT   = kElementAlignmentLeft;
    public final static int DEFAULT_LABEL_ALIGNMENT   = kElementAlignmentLeft;

    public final static int DEFAULT_ELEMENT_POSITION    = kElementPositionTop;
    public final static int DEFAULT_VALUE_POSITION   = kElementPositionTop;
    public final static int DEFAULT_LABEL_POSITION   = kElementPositionTop;
    
    public final static int DEFAULT_ELEMENT_SCALE       = kElementScaleShrinkToFit;

    public final static int DEFAULT_LABEL_SIZE        = kElementSizeExtraSmall;
    public final static int DEFAULT_VALUE_SIZE        = kElementSizeSmall;
    
    // Properties
    
    public String uid;
    /**
     * Serialized and carried over by copy(), but styleWithStyle leaves it null.
     */
    public String fontName;
    /**
     * completeFromStyle tests this with fontSize == -999, which unboxes the Float and compares it
     * numerically, so the field must not be null when that method runs.
     */
    public Float fontSize = -999.0f;     // no font size set
    public Integer imageScale = kElementScaleNone; // no scale set
    public String foreColor;
    public String backColor;
    public String actionColor;
    public String foreHighlightColor;
    public String backHighlightColor;
    public String borderColor;
    /**
     * The gen* fields are not in serializableProperties and styleWithStyle skips them; only copy()
     * carries them to the new style.
     */
    public Integer genForeColor = 0; // not generated
    public Integer genBackColor = 0;
    public Integer genActionColor = 0;
    public Integer genForeHighlightColor = 0;
    public Integer genBackHighlightColor = 0;
    public Integer genBorderColor = 0;
    public Integer elementAlignment = kElementAlignmentNone; // not set
    public Integer elementPosition = kElementPositionNone; // not set
    public Integer elementSize = kElementSizeNone; // zero is a value, so this is the none setting
    public Integer borderSize = -999;  // zero is a value, so this is the none setting
    
    // Cached values
    
    private OQColor foreUIColor;
    private OQColor backUIColor;
    private OQColor actionUIColor;
    private OQColor foreHighlightUIColor;
    private OQColor backHighlightUIColor;
    private OQColor borderUIColor;

    // Class Methods
    
    public static OQStyle styleWithStyle(OQStyle style) {
        OQStyle s = new OQStyle();
        s.fontName           = style.fontName;
        s.fontSize           = style.fontSize;
        s.imageScale         = style.imageScale;
        s.foreColor          = style.foreColor;
        s.backColor          = style.backColor;
        s.actionColor        = style.actionColor;
        s.foreHighlightColor = style.foreHighlightColor;
        s.backHighlightColor = style.backHighlightColor;
        s.borderColor        = style.borderColor;
        s.elementAlignment   = style.elementAlignment;
        s.elementPosition    = style.elementPosition;
        s.elementSize        = style.elementSize;
        s.borderSize         = style.borderSize;
        return s;
    }
    
    public static int componentValueOfColorString(String cstr, int index) {
        // Reads two hex digits starting at index, giving 0 to 255; for example "#12ab34" at index
        // 3 reads "ab", which is 171. A pair that is not hex gives -1.
        String hex = cstr.substring(index, index + 2);
        // The regex keeps non-hex pairs from reaching Long.parseLong, so they give -1 instead of
        // throwing NumberFormatException; two hex digits top out at 255, so the int cast loses
        // nothing.
        long nval = hex.matches("[0-9a-fA-F]{2}") ? Long.parseLong(hex, 16) : -1;
        return (int) nval;
    }
    
    /**
     * Parses each ARGB component separately through the four component parsers. Any -1 is clamped
     * to 0, so a bad string still yields a color instead of failing.
     */
    public static OQColor colorFromColorString(String cstr) {
        int a, r, g, b;
        
        // An empty color string only logs a warning and is replaced by black.

        if (OQUtil.stringIsEmpty(cstr)) {
            // The warning is logged only for exactly "", so any other input that stringIsEmpty
            // accepts becomes black without a log entry.
            if (OQUtil.OQEqual(cstr, "")) {
                OQLog.logWarning("Empty color string specified, substituting black.");
            }
            a = 255;
            r = 0x00;
            g = 0x00;
            b = 0x00;
        } else {
            a = alphaComponentFromColorString(cstr);
            r = redComponentFromColorString(cstr);
            g = greenComponentFromColorString(cstr);
            b = blueComponentFromColorString(cstr);
        }
        
        // Each component parser returns -1 when the string is neither 6 nor 8 characters after the
        // "#", or when its pair is not hex.
        if (a == -1 || r == -1 || g == -1 || b == -1 || a > 255 || r > 255 || g > 255 || b > 255) {
            OQLog.logCritical("Invalid color string: %s", cstr);
            // Example: "#12zz34" gives a=255, r=18, g=-1, b=52, so the result is
            // ARGB(255,18,0,52). "#1234" has the wrong length, so every component is -1 and the
            // result is ARGB(0,0,0,0).
            a = Math.max(a, 0); r = Math.max(r, 0); g = Math.max(g, 0); b = Math.max(b, 0); // replace invalid values with zero
            a = Math.min(a, 255); r = Math.min(r, 255); g = Math.min(g, 255); b = Math.min(b, 255); // replace values too large with maximum value
        }
        
        return OQColor.fromARGBValues(a, r, g, b);
    }
    
    
    /**
     * Returns 255 (opaque) for the six-digit form, because that form carries no alpha pair.
     */
    public static int alphaComponentFromColorString(String cstr) {
        String cs;
        
        // A gradient is reduced to its first color before the length is checked, so the component
        // is taken from that color alone.
        if (isColorStringGradient(cstr)) {
            cs = firstColorStringFromGradientColorString(cstr);
        } else {
            cs = cstr;
        }
        
        // Allow color strings without the leading "#".
        if (cs.startsWith("#") == false) {
            cs = "#" + cs;
        }
        
        int val;
        
        // Length is measured after the "#" is added: "ff8800" becomes "#ff8800" (7 chars, alpha
        // 255), and "#80ff8800" (9 chars) reads alpha from index 1, giving 0x80 = 128.
        if (cs.length() == 7) { // #RRGGBB
            val = 255;
        } else if (cs.length() == 9) { // #AARRGGBB
            val = componentValueOfColorString(cs, 1);
        } else { // Invalid
            val = -1;
        }
        
        return val;
    }
    
    /**
     * The pair for red starts at index 1 in "#RRGGBB" and at index 3 in "#AARRGGBB"; for "#ff8800"
     * it reads "ff", giving 255.
     */
    public static int redComponentFromColorString(String cstr) {
        String cs;
        
        if (isColorStringGradient(cstr)) {
            cs = firstColorStringFromGradientColorString(cstr);
        } else {
            cs = cstr;
        }
        
        // Allow color strings without the leading "#".
        if (cs.startsWith("#") == false) {
            cs = "#" + cs;
        }

        int val;
        
        if (cs.length() == 7) { // #RRGGBB
            val = componentValueOfColorString(cs, 1);
        } else if (cs.length() == 9) { // #AARRGGBB
            val = componentValueOfColorString(cs, 3);
        } else { // Invalid
            val = -1;
        }
        
        return val;
    }

    /**
     * Green starts at index 3 in the short form and at index 5 in the long form; for "#ff8800" it
     * reads "88", giving 136.
     */
    public static int greenComponentFromColorString(String cstr) {
        String cs;
        
        if (isColorStringGradient(cstr)) {
            cs = firstColorStringFromGradientColorString(cstr);
        } else {
            cs = cstr;
        }
        
        // Allow color strings without the leading "#".
        if (cs.startsWith("#") == false) {
            cs = "#" + cs;
        }

        int val;
        
        if (cs.length() == 7) { // #RRGGBB
            val = componentValueOfColorString(cs, 3);
        } else if (cs.length() == 9) { // #AARRGGBB
            val = componentValueOfColorString(cs, 5);
        } else { // Invalid
            val = -1;
        }
        
        return val;
    }

    /**
     * Blue starts at index 5 in the short form and at index 7 in the long form; any other length
     * returns -1, which colorFromColorString then clamps.
     */
    public static int blueComponentFromColorString(String cstr) {
        String cs;
        
        if (isColorStringGradient(cstr)) {
            cs = firstColorStringFromGradientColorString(cstr);
        } else {
            cs = cstr;
        }
        
        // Allow color strings without the leading "#".
        if (cs.startsWith("#") == false) {
            cs = "#" + cs;
        }

        int val;
        
        if (cs.length() == 7) { // #RRGGBB
            val = componentValueOfColorString(cs, 5);
        } else if (cs.length() == 9) { // #AARRGGBB
            val = componentValueOfColorString(cs, 7);
        } else { // Invalid
            val = -1;
        }
        
        return val;
    }
    
    /**
     * True only for "%(" ... ")" whose comma-separated inner part has an odd count of at least
     * three entries. For example, "%(#ff0000,0.5,#0000ff)" has three parts and passes, while
     * "%(#ff0000,#0000ff)" has two and fails.
     */
    public static boolean isColorStringGradient(String cstr) {
        boolean result = false;
        
        if (OQUtil.stringIsEmpty(cstr) == false && cstr.startsWith("%(") && cstr.endsWith(")") && cstr.length() >= 4) {
            String cs = cstr.substring(2);
            String fragment = cs.substring(0, cs.length() - 1);
            // String.split drops trailing empty strings, so "%(a,b,)" counts two parts, not three.
            String[] p = fragment.split(",");
            int parts = p.length;
            if (parts >= 3 && parts % 2 == 1) {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Returns the first comma-separated token inside the gradient brackets, untrimmed, so any
     * leading space stays part of the returned color string.
     */
    public static String firstColorStringFromGradientColorString(String cstr) {
        String cs;
        boolean valid;
        try {
            // Strips two leading and one trailing character without checking for "%(" or ")", so
            // callers should pass only strings that isColorStringGradient accepts. Inputs that are
            // too short throw here, and the fallback list is used instead.
            cs = cstr.substring(2);
            cs = cs.substring(0, cs.length() - 1);
            valid = true;
        } catch (Exception ex) {
            valid = false;
            cs = "0,#ffffff,0.0";
        }
        
        // StringTokenizer skips empty tokens, so "%(,#ff0000,0,#000000)" yields "#ff0000". "%()"
        // leaves an empty inner part with no tokens, so the method logs a critical error and
        // returns "#000000".
        StringTokenizer tok = new StringTokenizer(cs, ",");
        if (tok.hasMoreTokens()) {
            cs = tok.nextToken();
        } else {
            valid = false;
            cs = "#000000";
        }
        if (valid == false) {
            OQLog.logCritical("Invalid gradient color string: %s", cstr);
        }
        return cs;
    }
    
    /**
     * Combines the two steps above: the first color string is taken, then parsed with
     * colorFromColorString's clamping rules.
     */
    public static OQColor firstColorFromGradientColorString(String cstr) {
        String cs = firstColorStringFromGradientColorString(cstr);
        return colorFromColorString(cs);
    }
    
    // Copyable

    @Override
    public Object copy() {
        // Copies every serialized field plus the gen* values, but leaves the cached OQColor fields
        // null; the copy's getters rebuild them from the copied strings or from the global style.
        OQStyle copy = new OQStyle();
        copy.uid = uid;
        copy.fontName = fontName;
        copy.fontSize = fontSize;
        copy.imageScale = imageScale;
        copy.foreColor = foreColor;
        copy.backColor = backColor;
        copy.actionColor = actionColor;
        copy.foreHighlightColor = foreHighlightColor;
        copy.backHighlightColor = backHighlightColor;
        copy.borderColor = borderColor;
        copy.genForeColor = genForeColor;
        copy.genBackColor = genBackColor;
        copy.genActionColor = genActionColor;
        copy.genForeHighlightColor = genForeHighlightColor;
        copy.genBackHighlightColor = genBackHighlightColor;
        copy.genBorderColor = genBorderColor;
        copy.elementAlignment = elementAlignment;
        copy.elementPosition = elementPosition;
        copy.elementSize = elementSize;
        copy.borderSize = borderSize;
        return copy;
    }
    
    // Interface
    
    public void setForeColor(String clr) {
        // Reparses only when the string actually changes. The cache is filled straight from clr,
        // so setting an empty value caches whatever colorFromColorString returns for it, not the
        // global-style fallback that getForeUIColor would use. The other five setters follow the
        // same pattern.
        if (OQUtil.OQEqual(foreColor, clr) == false) {
            foreColor = clr;
            foreUIColor = colorFromColorString(clr);
        }
    }
    
    public String getForeColor() {
        return foreColor;
    }
    
    public void setBackColor(String clr) {
        if (OQUtil.OQEqual(backColor, clr) == false) {
            backColor = clr;
            backUIColor = colorFromColorString(clr);
        }
    }
    
    public String getBackColor() {
        return backColor;
    }
    
    public void setActionColor(String clr) {
        if (OQUtil.OQEqual(actionColor, clr) == false) {
            actionColor = clr;
            actionUIColor = colorFromColorString(clr);
        }
    }
    
    public String getActionColor() {
        return actionColor;
    }
    
    public void setForeHighlightColor(String clr) {
        if (OQUtil.OQEqual(foreHighlightColor, clr) == false) {
            foreHighlightColor = clr;
            foreHighlightUIColor = colorFromColorString(clr);
        }
    }
    
    public String getForeHighlightColor() {
        return foreHighlightColor;
    }
    
    public void setBackHighlightColor(String clr) {
        if (OQUtil.OQEqual(backHighlightColor, clr) == false) {
            backHighlightColor = clr;
            backHighlightUIColor = colorFromColorString(clr);
        }
    }
    
    public String getBackHighlightColor() {
        return backHighlightColor;
    }
    
    public void setBorderColor(String clr) {
        if (OQUtil.OQEqual(borderColor, clr) == false) {
            borderColor = clr;
            borderUIColor = colorFromColorString(clr);
        }
    }
    
    public String getBorderColor() {
        return borderColor;
    }
    
    public OQColor getForeUIColor() {
        // Resolves the color only while the cache is null. Later changes to foreColor made by
        // direct field writes, or to the global style, are not seen until a setter replaces the
        // cached value.
        if (foreUIColor == null) {
            String c;
            if (OQUtil.stringIsEmpty(foreColor)) {
                // Falls back to the global style from OQStyleManager and then to the default
                // constant when both strings are empty, so a UI color is produced even for a style
                // with nothing set.
                OQStyle s = OQStyleManager.sharedInstance().getStyle(OQStyleManager.kOQStyleGlobal);
                c = s.getForeColor();
                if (OQUtil.stringIsEmpty(c)) {
                    c = OQStyleManager.kOQStyleDefaultForeColor;
                }
            } else {
                c = foreColor;
            }
            foreUIColor = colorFromColorString(c);
        }
        return foreUIColor;
    }
    
    public OQColor getBackUIColor() {
        // Uses the same own string, then global style, then default constant order as
        // getForeUIColor, with kOQStyleDefaultBackColor as the last step.
        if (backUIColor == null) {
            String c;
            if (OQUtil.stringIsEmpty(backColor)) {
                OQStyle s = OQStyleManager.sharedInstance().getStyle(OQStyleManager.kOQStyleGlobal);
                c = s.getBackColor();
                if (OQUtil.stringIsEmpty(c)) {
                    c = OQStyleManager.kOQStyleDefaultBackColor;
                }
            } else {
                c = backColor;
            }
            backUIColor = colorFromColorString(c);
        }
        return backUIColor;
    }

    public OQColor getActionUIColor() {
        // Action color follows the same three-step resolution and is cached after the first call.
        if (actionUIColor == null) {
            String c;
            if (OQUtil.stringIsEmpty(actionColor)) {
                OQStyle s = OQStyleManager.sharedInstance().getStyle(OQStyleManager.kOQStyleGlobal);
                c = s.getActionColor();
                if (OQUtil.stringIsEmpty(c)) {
                    c = OQStyleManager.kOQStyleDefaultActionColor;
                }
            } else {
                c = actionColor;
            }
            actionUIColor = colorFromColorString(c);
        }
        return actionUIColor;
    }
    
    public OQColor getForeHighlightUIColor() {
        // Same lazy resolution for the foreground highlight color, ending at
        // kOQStyleDefaultForeHighlightColor.
        if (foreHighlightUIColor == null) {
            String c;
            if (OQUtil.stringIsEmpty(foreHighlightColor)) {
                OQStyle s = OQStyleManager.sharedInstance().getStyle(OQStyleManager.kOQStyleGlobal);
                c = s.getForeHighlightColor();
                if (OQUtil.stringIsEmpty(c)) {
                    c = OQStyleManager.kOQStyleDefaultForeHighlightColor;
                }
            } else {
                c = foreHighlightColor;
            }
            foreHighlightUIColor = colorFromColorString(c);
        }
        return foreHighlightUIColor;
    }
    
    public OQColor getBackHighlightUIColor() {
        // Same lazy resolution for the background highlight color, ending at
        // kOQStyleDefaultBackHighlightColor.
        if (backHighlightUIColor == null) {
            String c;
            if (OQUtil.stringIsEmpty(backHighlightColor)) {
                OQStyle s = OQStyleManager.sharedInstance().getStyle(OQStyleManager.kOQStyleGlobal);
                c = s.getBackHighlightColor();
                if (OQUtil.stringIsEmpty(c)) {
                    c = OQStyleManager.kOQStyleDefaultBackHighlightColor;
                }
            } else {
                c = backHighlightColor;
            }
            backHighlightUIColor = colorFromColorString(c);
        }
        return backHighlightUIColor;
    }
    
    public OQColor getBorderUIColor() {
        // Same lazy resolution for the border color, ending at kOQStyleDefaultBorderColor.
        if (borderUIColor == null) {
            String c;
            if (OQUtil.stringIsEmpty(borderColor)) {
                OQStyle s = OQStyleManager.sharedInstance().getStyle(OQStyleManager.kOQStyleGlobal);
                c = s.getBorderColor();
                if (OQUtil.stringIsEmpty(c)) {
                    c = OQStyleManager.kOQStyleDefaultBorderColor;
                }
            } else {
                c = borderColor;
            }
            borderUIColor = colorFromColorString(c);
        }
        return borderUIColor;
    }
    
    // Properties
    
    @Override
    public ArrayList<String> serializableProperties() {
        // Names the fields used for serialization: the gen* fields and cached colors are left out.
        // A new mutable list is built on every call, so callers may change it without affecting
        // later calls.
        ArrayList<String> result = new ArrayList<String>(Arrays.asList(
            "uid",
            "fontName",
            "fontSize",
            "imageScale",
            "foreColor",
            "backColor",
            "actionColor",
            "foreHighlightColor",
            "backHighlightColor",
            "borderColor",
            "elementAlignment",
            "elementPosition",
            "elementSize",
            "borderSize"
        ));
        return result;
    }

    // Interface
    
    public void completeFromStyle(OQStyle s) {
        // Inherits a property from s only where this style still holds the unset marker: an empty
        // string, -999 for fontSize and borderSize, or the None constant otherwise. Values already
        // set here are kept. uid and the gen* fields are never taken from s.
        if (OQUtil.stringIsEmpty(fontName)) {
            fontName = s.fontName;
        }
        if (fontSize == -999) {
            fontSize = s.fontSize;
        }
        // Color strings are assigned to the fields directly, without the setters, so a UI color
        // cached earlier keeps its old value. Complete a style before calling its UI-color
        // getters.
        if (OQUtil.stringIsEmpty(foreColor)) {
            foreColor = s.foreColor;
        }
        if (OQUtil.stringIsEmpty(backColor)) {
            backColor = s.backColor;
        }
        if (OQUtil.stringIsEmpty(actionColor)) {
            actionColor = s.actionColor;
        }
        if (OQUtil.stringIsEmpty(foreHighlightColor)) {
            foreHighlightColor = s.foreHighlightColor;
        }
        if (OQUtil.stringIsEmpty(backHighlightColor)) {
            backHighlightColor = s.backHighlightColor;
        }
        if (OQUtil.stringIsEmpty(borderColor)) {
            borderColor = s.borderColor;
        }
        // imageScale, elementAlignment and elementPosition use 0 as their unset value, so a style
        // that explicitly holds 0 here is treated as unset and takes the value from s.
        if (imageScale == kElementScaleNone) {
            imageScale = s.imageScale;
        }
        if (elementAlignment == kElementAlignmentNone) {
            elementAlignment = s.elementAlignment;
        }
        if (elementPosition == kElementPositionNone) {
            elementPosition = s.elementPosition;
        }
        if (elementSize == kElementSizeNone) {
            elementSize = s.elementSize;
        }
        // -999 is the unset marker because 0 is a real border size; a style with borderSize 0
        // keeps it.
        if (borderSize == -999) {
            borderSize = s.borderSize;
        }
    }
}
