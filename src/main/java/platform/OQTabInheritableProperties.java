/*
 * Getter-only contract for a tab's settings: actions for center-title tap, shake and search, a
 * search bar type, style ids for the title, search and tool bars, left, center and right title
 * action lists each with a momentary flag, tool bar actions, and banner content and placement.
 */
package platform;

import java.util.ArrayList;

public interface OQTabInheritableProperties
{
	public OQConfiguredAction getCenterTitleTapAction();
	public OQConfiguredAction getShakeAction();
	public OQConfiguredAction getSearchAction();
	public int getSearchBarType();

	public String getTitleBarStyleId();
	public ArrayList<OQConfiguredAction> getLeftTitleActions();
	public boolean getLeftTitleMomentary();
	public ArrayList<OQConfiguredAction> getCenterTitleActions();
	public boolean getCenterTitleMomentary();
	public ArrayList<OQConfiguredAction> getRightTitleActions();
	public boolean getRightTitleMomentary();

	public String getSearchStyleId();

	public String getToolBarStyleId();
	public ArrayList<OQConfiguredAction> getActions();

	public String getBannerContentTemplate();
	public String getBannerTransition();
	public boolean getBannerContentIsUrl();
	public boolean getBannerOnBottom();
}
