package cn.ralrotra.client75049.component.quickaction;

import android.graphics.drawable.Drawable;

/**
 * An entry of the quick-action popup: title, icon, an icon URL that replaces the icon once
 * loaded, and a tag that tells fixed entries apart.
 */
public class QuickActionItem {
	/**
	 * Strings start empty rather than null, and QuickAction treats an empty iconURL as no URL. The
	 * setters store null as given.
	 */
	private String title = "";
	private Drawable icon;
	private String iconURL = "";
	private String tag = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
