/*
 * Holds the app's styles. The constructor builds a fixed set of built-in styles. Each starts as a
 * table of property names and values and becomes an OQStyle by setting each value by key path.
 * Blank parts of the global style are then filled from oqdefault. Styles added at run time go into
 * the active styles dictionary in the config manager's current data, after being completed from
 * the built-in style with the same uid. Lookups by uid check the active dictionary first and fall
 * back to the built-in table, so clearing the active styles leaves only the built-in ones for
 * getStyle to find.
 */
package platform;

import java.util.ArrayList;
import java.util.Hashtable;

/**
This class holds all the style info.
*/
public class OQStyleManager
{
	 //default styles
	public static final String kOQStyleDefault = "oqdefault";

	 //standard styles
	public static final String kOQStyleGlobal = "global";
	/**
	 * Style uids are Hashtable keys, so they are matched exactly and case-sensitively. The empty
	 * style is built from a table with no properties at all.
	 */
	public static final String kOQStyleEmpty = "empty";
	public static final String kOQStyleChrome = "chrome";
	public static final String kOQStyleLabel = "label";
	public static final String kOQStyleValue = "value";
	public static final String kOQStylePopover = "popover";
	public static final String kOQStylePopoverMenu = "popover_menu";
	public static final String kOQStyleListDefault = "list_default";
	public static final String kOQStyleListValue1Text = "list_value1_text";
	public static final String kOQStyleListValue1Detail = "list_value1_detail";
	public static final String kOQStyleListValue2Text = "list_value2_text";
	public static final String kOQStyleListValue2Detail = "list_value2_detail";
	public static final String kOQStyleListSubtitleText = "list_subtitle_text";
	public static final String kOQStyleListSubtitleDetail = "list_subtitle_detail";
	public static final String kOQStyleListAccessory = "list_accessory";
	public static final String kOQStyleImage = "image";
	public static final String kOQStyleStretchImage = "stretch_image";
	public static final String kOQStyleWhiteImage = "white_image";
	public static final String kOQStyleClearImage = "clear_image";
	public static final String kOQStyleBackImage = "back_image";
	public static final String kOQStyleForeImage = "fore_image";
	public static final String kOQStyleEdit = "edit";
	public static final String kOQStylePrompt = "prompt";
	public static final String kOQStyleErrorView = "error_view";
	public static final String kOQStyleBadge = "badge";
	public static final String kOQStyleImageBadge = "image_badge";
	public static final String kOQStyleTextBadge = "text_badge";
	public static final String kOQStyleWait = "wait";
	/**
	 * Unlike the lowercase uids above, these header and bar uids use mixed case, and every lookup
	 * has to spell them the same way.
	 */
	public static final String kOQStyleTableHeaderFooter = "tableHeaderFooter";
	public static final String kOQStyleOQTitleBar = "OQTitleBar";
	public static final String kOQStyleOQToolBar = "OQToolBar";
	public static final String kOQStyleOQTabBar = "OQTabBar";
	public static final String kOQStyleOQSearchBar = "OQSearchBar";
	public static final String kOQStyleOQCountBar = "OQCountBar";
	
	//default values
	public static final String kOQStyleDefaultFontName = "Helvetica";
	public static final String kOQStyleDefaultBoldFontName = "Helvetica-Bold";
	/**
	 * Colors are # followed by eight hex digits. The leading pair acts as alpha, so the
	 * "#00000000" values used below are transparent.
	 */
	public static final String kOQStyleDefaultForeColor = "#ff000000";
	public static final String kOQStyleDefaultBackColor = "#ffffffff";
	public static final String kOQStyleDefaultActionColor = "#ff007aff";
	public static final String kOQStyleDefaultForeHighlightColor = "#ffffffff";
	public static final String kOQStyleDefaultBackHighlightColor = "#ff0000ee";
	public static final String kOQStyleDefaultBorderColor = "#ffa8abad";
	
	//Private Variables
	private Hashtable<String,OQStyle> _defaultStyles = new Hashtable<String,OQStyle>();
	
	private ArrayList<Object> oqSizes = new ArrayList<Object>();
	private ArrayList<String> oqSizeNames = new ArrayList<String>();
	private Hashtable<Object,String> oqSizeNamesBySize = new Hashtable<Object,String>();
	private ArrayList<Object> oqAlignments = new ArrayList<Object>();
	private ArrayList<String> oqAlignmentNames = new ArrayList<String>();
	private Hashtable<Object,String> oqAlignmentNamesByAlignment = new Hashtable<Object,String>();
	private ArrayList<Object> oqPositions = new ArrayList<Object>();
	private ArrayList<String> oqPositionNames = new ArrayList<String>();
	private Hashtable<Object,String> oqPositionNamesByPosition = new Hashtable<Object,String>();
	private ArrayList<Object> oqScales = new ArrayList<Object>();
	private ArrayList<String> oqScaleNames = new ArrayList<String>();
	private Hashtable<Object,String> oqScaleNamesByScale = new Hashtable<Object,String>();
	
	/**
	 * Returns the instance held by OQApp rather than one stored in this class, so constructing
	 * another OQStyleManager does not change what callers of sharedInstance get.
	 */
	public static OQStyleManager sharedInstance()
	{
		return OQApp.styleManager();
	}
	
	public OQStyleManager()
	{
		//styles
		String fontName = "fontName";
		// These local strings are the key paths passed to setValueForKeyPath when the styles are
		// built, so each one must match the OQStyle property it is meant to set.
		String fontSize = "fontSize";
		String imageScale = "imageScale";
		String foreColor = "foreColor";
		String backColor = "backColor";
		String actionColor = "actionColor";
		String foreHighlightColor = "foreHighlightColor";
		String backHighlightColor = "backHighlightColor";
		String borderColor = "borderColor";
		String elementAlignment = "elementAlignment";
		String elementPosition = "elementPosition";
		String elementSize = "elementSize";
		String borderSize = "borderSize";

		//Root level configuration
		Hashtable<String,Hashtable<String,Object>> styles = new Hashtable<>();


		//oqDefault style
		Hashtable<String,Object> oqDefaultProps = new Hashtable<>();
		// The oqdefault table sets all thirteen property names declared above, which is why it can
		// serve as the source for completing the global style.
		oqDefaultProps.put(fontName, kOQStyleDefaultBoldFontName);
		oqDefaultProps.put(fontSize, 14);
		oqDefaultProps.put(imageScale, 4);
		oqDefaultProps.put(foreColor, kOQStyleDefaultForeColor);
		oqDefaultProps.put(backColor, kOQStyleDefaultBackColor);
		oqDefaultProps.put(actionColor, kOQStyleDefaultActionColor);
		oqDefaultProps.put(foreHighlightColor, kOQStyleDefaultForeHighlightColor);
		oqDefaultProps.put(backHighlightColor, kOQStyleDefaultBackHighlightColor);
		oqDefaultProps.put(borderColor, kOQStyleDefaultBorderColor);
		oqDefaultProps.put(elementAlignment, 1);
		oqDefaultProps.put(elementPosition, 2);
		oqDefaultProps.put(elementSize, -3);
		oqDefaultProps.put(borderSize, -2);
		styles.put(kOQStyleDefault, oqDefaultProps);

		//Global style
		Hashtable<String,Object> globalProps = new Hashtable<>();
		// Left empty here. Its values come from oqdefault through completeFromStyle at the end of
		// the constructor.
		styles.put(kOQStyleGlobal, globalProps);

		//chrome style
		Hashtable<String,Object> chromeProps = new Hashtable<>();
		styles.put(kOQStyleChrome, chromeProps);

		//label style
		Hashtable<String,Object> labelProps = new Hashtable<>();
		labelProps.put(foreColor, "#ff404040");
		// A transparent background lets a label draw over whatever is behind it.
		labelProps.put(backColor, "#00000000");
		labelProps.put(fontSize, 14);
		labelProps.put(elementAlignment, 1);
		labelProps.put(elementPosition, 2);
		styles.put(kOQStyleLabel, labelProps);

		//value style
		Hashtable<String,Object> valueProps = new Hashtable<>();
		valueProps.put(foreColor, "#ff000000");
		valueProps.put(fontSize, 14);
		styles.put(kOQStyleValue, valueProps);

		//popover style
		Hashtable<String,Object> popoverProps = new Hashtable<>();
		popoverProps.put(backColor, "#ffffffff");
		styles.put(kOQStylePopover, popoverProps);

		//popover menu style
		Hashtable<String,Object> popoverMenuProps = new Hashtable<>();
		popoverMenuProps.put(fontName, kOQStyleDefaultBoldFontName);
		popoverMenuProps.put(fontSize, 14);
		popoverMenuProps.put(foreColor, "#ffffffff");
		popoverMenuProps.put(backColor, "#00000000");
		popoverMenuProps.put(borderColor, "#00000000");
		popoverMenuProps.put(borderSize, 0);
		styles.put(kOQStylePopoverMenu, popoverMenuProps);

		//list default style
		Hashtable<String,Object> listDefaultProps = new Hashtable<>();
		listDefaultProps.put(foreColor, "#ff000000");
		listDefaultProps.put(fontSize, 18);
		listDefaultProps.put(elementAlignment, 1);
		listDefaultProps.put(elementPosition, 3);
		styles.put(kOQStyleListDefault, listDefaultProps);

		//list cell value1 text style
		Hashtable<String,Object> listValue1TextProps = new Hashtable<>();
		listValue1TextProps.put(foreColor, "#ff000000");
		listValue1TextProps.put(fontSize, 18);
		styles.put(kOQStyleListValue1Text, listValue1TextProps);

					//list cell value1 detail style
		Hashtable<String,Object> listValue1DetailProps = new Hashtable<>();
		listValue1DetailProps.put(foreColor, "#ff385487");
		listValue1DetailProps.put(fontSize, 14);
		styles.put(kOQStyleListValue1Detail, listValue1DetailProps);

					//list cell value2 text style
		Hashtable<String,Object> listValue2TextProps = new Hashtable<>();
		listValue2TextProps.put(foreColor, "#ff000000");
		listValue2TextProps.put(fontSize, 18);
		styles.put(kOQStyleListValue2Text, listValue2TextProps);

					//list cell value2 detail style
		Hashtable<String,Object> listValue2DetailProps = new Hashtable<>();
		listValue2DetailProps.put(foreColor, "#ff516691");
		listValue2DetailProps.put(fontSize, 14);
		styles.put(kOQStyleListValue2Detail, listValue2DetailProps);

					//list cell subtitle text style
		Hashtable<String,Object> listSubtitleTextProps = new Hashtable<>();
		listSubtitleTextProps.put(foreColor, "#ff000000");
		listSubtitleTextProps.put(fontSize, 18);
		styles.put(kOQStyleListSubtitleText, listSubtitleTextProps);

					//list cell subtitle detail style
		Hashtable<String,Object> listSubtitleDetailProps = new Hashtable<>();
		listSubtitleDetailProps.put(foreColor, "#ff404040");
		listSubtitleDetailProps.put(fontSize, 14);
		styles.put(kOQStyleListSubtitleDetail, listSubtitleDetailProps);

					//list cell accessory style
		Hashtable<String,Object> listAccessoryProps = new Hashtable<>();
		listAccessoryProps.put(foreColor, "#ff404040");
		listAccessoryProps.put(fontSize, 11);
		listAccessoryProps.put(elementAlignment, 3);
		listAccessoryProps.put(elementPosition, 3);
		listAccessoryProps.put(fontSize, -2);
		listAccessoryProps.put(imageScale, 6);
		styles.put(kOQStyleListAccessory, listAccessoryProps);

					//image style
		Hashtable<String,Object> imageProps = new Hashtable<>();
		imageProps.put(backColor, "#ff000000");
		imageProps.put(elementAlignment, 2);
		imageProps.put(elementPosition, 3);
		imageProps.put(imageScale, 1);
		styles.put(kOQStyleImage, imageProps);

					//stretch image style
		Hashtable<String,Object> stretchImageProps = new Hashtable<>();
		stretchImageProps.put(backColor, "#ff000000");
		stretchImageProps.put(elementAlignment, 2);
		stretchImageProps.put(elementPosition, 3);
		stretchImageProps.put(imageScale, 4);
		styles.put(kOQStyleStretchImage, stretchImageProps);

					//white image style
		Hashtable<String,Object> whiteImageProps = new Hashtable<>();
		whiteImageProps.put(backColor, "#ffffffff");
		whiteImageProps.put(elementAlignment, 2);
		whiteImageProps.put(elementPosition, 3);
		whiteImageProps.put(imageScale, 6);
		styles.put(kOQStyleWhiteImage, whiteImageProps);

					//clear image style
		Hashtable<String,Object> clearImageProps = new Hashtable<>();
		clearImageProps.put(backColor, "#00000000");
		clearImageProps.put(elementAlignment, 2);
		clearImageProps.put(elementPosition, 3);
		clearImageProps.put(imageScale, 6);
		styles.put(kOQStyleClearImage, clearImageProps);

					//back image style
		Hashtable<String,Object> backImageProps = new Hashtable<>();
		backImageProps.put(backColor, "#00000000");
		backImageProps.put(elementAlignment, 2);
		backImageProps.put(elementPosition, 3);
		backImageProps.put(imageScale, 4);
		styles.put(kOQStyleBackImage, backImageProps);

					//fore image style
		Hashtable<String,Object> foreImageProps = new Hashtable<>();
		foreImageProps.put(backColor, "#00000000");
		foreImageProps.put(elementAlignment, 2);
		foreImageProps.put(elementPosition, 3);
		foreImageProps.put(imageScale, 5);
		styles.put(kOQStyleForeImage, foreImageProps);

		//edit style
		Hashtable<String,Object> editProps = new Hashtable<>();
		editProps.put(fontName, kOQStyleDefaultFontName);
		editProps.put(fontSize, 14);
		editProps.put(foreColor, "#ff000000");
		editProps.put(backColor, kOQStyleDefaultBackColor);
		editProps.put(borderColor, kOQStyleDefaultBorderColor);
		editProps.put(elementAlignment, 1);
		editProps.put(elementPosition, 2);
		editProps.put(elementSize, -3);
		editProps.put(borderSize, -3);
		editProps.put(imageScale, 6);
		styles.put(kOQStyleEdit, editProps);

					//prompt style
		Hashtable<String,Object> promptProps = new Hashtable<>();
		promptProps.put(borderColor, "#00000000");
		promptProps.put(borderSize, 0);
		promptProps.put(imageScale, 6);
		promptProps.put(elementAlignment, 2);
		promptProps.put(elementPosition, 3);
		styles.put(kOQStylePrompt, promptProps);

					//error view style
		Hashtable<String,Object> errorViewProps = new Hashtable<>();
		errorViewProps.put(fontName, kOQStyleDefaultBoldFontName);
		errorViewProps.put(fontSize, 11);
		errorViewProps.put(foreColor, "#ff404040");
		errorViewProps.put(backColor, "#ffc0c0c0");
		errorViewProps.put(elementAlignment, 2);
		errorViewProps.put(elementPosition, 3);
		styles.put(kOQStyleErrorView, errorViewProps);

					 //badge style
		Hashtable<String,Object> badgeProps = new Hashtable<>();
		badgeProps.put(fontName, kOQStyleDefaultBoldFontName);
		badgeProps.put(fontSize, 11);
		badgeProps.put(foreColor, "#ffffffff");
		// Some backgrounds are a %(...) string of numbers and colors instead of a single color. It
		// goes into the same backColor key and is passed to the style as is.
		badgeProps.put(backColor, "%(270,#ffff0000,0.3,#ffff9f9f,1.0)");
		badgeProps.put(borderColor, "#ffffffff");
		badgeProps.put(borderSize, 2);
		badgeProps.put(imageScale, 6);
		badgeProps.put(elementAlignment, 3);
		badgeProps.put(elementPosition, 2);
		styles.put(kOQStyleBadge, badgeProps);


					//image badge style
		Hashtable<String,Object> imageBadgeProps = new Hashtable<>();
		imageBadgeProps.put(backColor, "#ffffffff");
		imageBadgeProps.put(elementAlignment, 3);
		imageBadgeProps.put(elementPosition, 2);
		styles.put(kOQStyleImageBadge, imageBadgeProps);


					//text badge style
		Hashtable<String,Object> textBadgeProps = new Hashtable<>();
		textBadgeProps.put(fontName, kOQStyleDefaultBoldFontName);
		textBadgeProps.put(fontSize, 11);
		textBadgeProps.put(foreColor, "#ffffffff");
		textBadgeProps.put(backColor, "#00000000");
		textBadgeProps.put(borderColor, "#ffffffff");
		textBadgeProps.put(elementAlignment, 2);
		textBadgeProps.put(elementPosition, 4);
		styles.put(kOQStyleTextBadge, textBadgeProps);

		//wait style
		Hashtable<String,Object> waitProps = new Hashtable<>();
		waitProps.put(fontName, kOQStyleDefaultBoldFontName);
		waitProps.put(fontSize, 14);
		waitProps.put(foreColor, "#ffffffff");
		waitProps.put(backColor, "#bb000000");
		waitProps.put(elementAlignment, 2);
		waitProps.put(elementPosition, 4);
		waitProps.put(elementSize, -2);
		waitProps.put(borderSize, -1);
		styles.put(kOQStyleWait, waitProps);

		//table header footer style
		Hashtable<String,Object> tableHeaderFooterProps = new Hashtable<>();
		tableHeaderFooterProps.put(fontName, kOQStyleDefaultBoldFontName);
		tableHeaderFooterProps.put(fontSize, 18);
		tableHeaderFooterProps.put(foreColor, "#ffffffff");
		tableHeaderFooterProps.put(backColor, "%(90,#cc94a3ae,0.0,#ccb3bcc4,1.0)");
		tableHeaderFooterProps.put(borderSize, -1);
		tableHeaderFooterProps.put(elementAlignment, 1);
		tableHeaderFooterProps.put(elementPosition, 3);

		styles.put(kOQStyleTableHeaderFooter, tableHeaderFooterProps);

		//empty style
		styles.put(kOQStyleEmpty, new Hashtable<String,Object>());

		//Build a style object from each property table
		for (String uid : styles.keySet())
		{
			// Each style is built on its own, so the order in which a Hashtable yields its keys
			// has no effect. The uid is stored on the style because addStyle later keys the active
			// dictionary on style.uid.
			OQStyle s = new OQStyle();
			s.uid = uid;
			Hashtable<String,Object> props = styles.get(uid);
			for (String sel : props.keySet())
			{
				Object val = props.get(sel);
				// Values keep their boxed types, so a fontSize of 14 is passed as an Integer and
				// colors are passed as Strings.
				OQUtil.setValueForKeyPath(s, sel, val, "Setting default style values");
			}

			// _defaultStyles is only written here. The other methods in this class only read it.
			_defaultStyles.put(uid, s);
		}

		//Fill in the global style where it's blank using the default style
		OQStyle g = _defaultStyles.get(kOQStyleGlobal);
		OQStyle d = _defaultStyles.get(kOQStyleDefault);

		g.completeFromStyle(d);
	}

	/**
	 * The active styles live in the config manager's current data under "styles", not in this
	 * object. Each call fetches the dictionary again, so if that data dictionary is swapped, the
	 * active styles change with it.
	 */
	public Hashtable<String,Object> activeStyles()
	{
		return OQApp.configManager().getCurrentDataDict("styles");
	}

	/**
	 * Changes the passed style in place before storing it under its uid. For example, a style with
	 * uid "label" that sets only fontSize is completed from the built-in label style, while a uid
	 * with no built-in entry is stored unchanged. A null uid makes the Hashtable put throw a
	 * NullPointerException.
	 */
	public void addStyle(OQStyle style)
	{
		 //Give a chance to complete the user's assigned style from the default
		 //  values if it exists.
		OQStyle def;
		// For global, the base is whatever getStyle returns: the active global if one was added
		// earlier, otherwise the built-in global already completed from oqdefault. Successive
		// global styles therefore build on one another.
		if (OQUtil.OQEqual(style.uid, kOQStyleGlobal))
			def = getStyle(kOQStyleGlobal);
		else
			def = _defaultStyles.get(style.uid);

		if (def != null)
			style.completeFromStyle(def);

		 //Now set the style
		activeStyles().put(style.uid, style);
	}

	 //Returns the active style for the uid, falling back to the built-in default style.
	OQStyle getStyle(String uid)
	{
		OQConfigManager.sharedInstance();
		// Values in the active dictionary are cast to OQStyle, so any other kind of value stored
		// under a uid throws a ClassCastException here. A null uid throws a NullPointerException
		// from Hashtable.get.
		OQStyle s = (OQStyle)activeStyles().get(uid);
		if (s == null)
			s = _defaultStyles.get(uid);
		// Returns null when the uid is neither active nor built in, and callers have to handle
		// that.
		return s;
	}

	/**
	 * Clears only the active styles. The built-in table stays, so afterwards getStyle returns the
	 * built-in style for every standard uid.
	 */
	public void removeAllObjects()
	{
		activeStyles().clear();
	}
}
