/*
 * Wraps a packed 32-bit ARGB integer and converts between it and hex strings. The parsers strip
 * the first "#" and the first "0x", then split the hex value into channels with shifts. The
 * formatters print six or eight uppercase hex digits.
 */
package platform;

import android.graphics.Color;

public class OQColor {
	int colorValue;
	
	/**
	 * A 6-digit value gets an "ff" alpha prefix, so it is opaque: "#336699" becomes ff336699,
	 * giving a=255, r=51, g=102, b=153. The value is parsed as a long because an 8-digit value
	 * with a high alpha does not fit in a signed int.
	 */
	public static OQColor fromARGBString(String argb)
	{
		String cs = argb.replaceFirst("#", "");
		cs = cs.replaceFirst("0x", "");
		if (cs.length() == 6)
			cs  = "ff" + cs;
		long clr = Long.parseLong(cs, 16);
		int a = (int) ((clr >> 24) & 0xff);
		int r = (int) ((clr >> 16) & 0xff);
		int g = (int) ((clr >> 8) & 0xff);
		int b = (int) (clr & 0xff);
		clr =  Color.argb(a,r,g,b);
		return new OQColor((int) clr);
	}

	/**
	 * An 8-digit value loses its first two (alpha) digits; Color.rgb then makes the color fully
	 * opaque.
	 */
	public static OQColor fromRGBString(String rgb)
	{
		String cs = rgb.replaceFirst("#", "");
		cs = cs.replaceFirst("0x", "");
		if (cs.length() == 8)
			cs  = cs.substring(2);
		long clr = Long.parseLong(cs, 16);
		int r = (int) ((clr >> 16) & 0xff);
		int g = (int) ((clr >> 8) & 0xff);
		int b = (int) (clr & 0xff);
		clr =  Color.rgb(r,g,b);
		return new OQColor((int) clr);
	}

	public static OQColor fromARGBValues(int a, int r, int g, int b)
	{
		int clr =  Color.argb(a,r,g,b);
		return new OQColor(clr);
	}

	/**
	 * The default is opaque black.
	 */
	public OQColor()
	{
		colorValue = 0xff000000;
	}
	
	public OQColor(int color)
	{
		colorValue = color;
	}

	public String RGBString()
	{
		return String.format("#%06X", (0xFFFFFF & colorValue));
	}

	/**
	 * %X prints a negative int as unsigned, so opaque black formats as "#FF000000".
	 */
	public String ARGBString()
	{
		return String.format("#%08X", (0xFFFFFFFF & colorValue));
	}  
	
}
