package com.elvator.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.label.Labeled;

/**
 * A non-case list item, represents some more common list item types
 * 
 */
public class CommonListItem extends BaseListItem {

	/**
	 * Text style for a list row. size is in pixels, since it comes from getDimensionPixelSize and
	 * ListItemAdapter applies it with COMPLEX_UNIT_PX; color is a packed ARGB int.
	 */
	public static class ItemFont {
		protected float size;
		protected int color;

		public ItemFont(float size, int color) {
			super();
			this.size = size;
			this.color = color;
		}
	}

	/**
	 * no icon id
	 */
	public static final int ICON_ID_NOT_SET = -1;

	/**
	 * default item id
	 */
	public static final int ID_NOT_SET = -1;

	/**
	 * default icon id
	 */
	public static final int ICON_ID_DEFAULT = R.drawable.ind_unread;

	/**
	 * Process-wide caches shared by every item. Each is built on first use from the theme that is
	 * active at that moment.
	 */
	private static Drawable def_bg = null;

	private static Rect def_icon_size = null;

	private static ItemFont def_des_font = null;

	private static ItemFont def_title_font = null;

	/**
	 * reset default background and default fonts to null
	 */
	public static void resetDefBackground() {
		// Clearing these makes the next getDef* call rebuild them from the current theme.
		// def_icon_size is not cleared, so the cached icon size survives this reset.
		def_bg = null;
		def_des_font = null;
		def_title_font = null;
	}

	/**
	 * get default background
	 * 
	 * @param context
	 * @return
	 */
	public static Drawable getDefBackground(Context context) {
		// Built once and reused, so a later theme change is not seen until resetDefBackground. If
		// the theme matches neither constant, this returns null and the next call tries again.
		if (def_bg == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				def_bg = new ColorDrawable(context.getResources().getColor(
						R.color.common_list_item_bg_normal));
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				def_bg = new ColorDrawable(context.getResources().getColor(
						R.color.common_list_item_bg_normal_2));
			}
		}
		return def_bg;
	}

	/**
	 * Same caching rules as getDefBackground. Both themes use the same size dimension; only the
	 * color resource differs.
	 */
	public static ItemFont getDefDesFont(Context context) {
		if (def_des_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				float sz = context.getResources().getDimensionPixelSize(
						R.dimen.common_list_item_des_size_normal);
				int clr = context.getResources().getColor(
						R.color.common_list_item_des_color_normal);
				def_des_font = new ItemFont(sz, clr);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float sz = context.getResources().getDimensionPixelSize(
						R.dimen.common_list_item_des_size_normal);
				int clr = context.getResources().getColor(
						R.color.common_list_item_des_color_normal_2);
				def_des_font = new ItemFont(sz, clr);
			}
		}
		return def_des_font;
	}

	/**
	 * Square bounds at the origin, cached and never reset. For example, a 48 px dimension gives
	 * Rect(0, 0, 48, 48), so width() and height() are both 48.
	 */
	public static Rect getDefIconSize(Context context) {
		if (def_icon_size == null) {
			int lenIcon = context.getResources().getDimensionPixelSize(
					R.dimen.common_list_icon_size);
			def_icon_size = new Rect(0, 0, lenIcon, lenIcon);
		}
		return def_icon_size;
	}

	/**
	 * Not cached; the dimension is read again on every call.
	 */
	public static int getDefItemHeight(Context context) {
		return context.getResources().getDimensionPixelSize(
				R.dimen.common_list_item_height);
	}

	/**
	 * Same caching rules as getDefDesFont; only the title color differs between themes.
	 */
	public static ItemFont getDefTitleFont(Context context) {
		if (def_title_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				float sz = context.getResources().getDimensionPixelSize(
						R.dimen.common_list_item_title_size_normal);
				int clr = context.getResources().getColor(
						R.color.common_list_item_title_color_normal);
				def_title_font = new ItemFont(sz, clr);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float sz = context.getResources().getDimensionPixelSize(
						R.dimen.common_list_item_title_size_normal);
				int clr = context.getResources().getColor(
						R.color.common_list_item_title_color_normal_2);
				def_title_font = new ItemFont(sz, clr);
			}
		}
		return def_title_font;
	}

	/**
	 * item id
	 */
	public int itemId = ID_NOT_SET;

	/**
	 * title
	 */
	private Object title = null;

	/**
	 * description
	 */
	private Object description = null;

	/**
	 * second description
	 */
	private Object description2 = null;

	/**
	 * icon resource id
	 */
	private int iconId = ICON_ID_NOT_SET;

	/**
	 * icon drawable
	 */
	private Drawable icon = null;

	/**
	 * switchable or not
	 */
	private boolean switchable = false;

	/**
	 * switch on/off status
	 */
	private boolean switchOnOff = false;

	/**
	 * item clickable
	 */
	private boolean clickable = true;

	/**
	 * item longClickable
	 */
	private boolean longClickable = false;

	private boolean multiSelectable = false;

	private boolean selectable = false;

	private boolean selected = false;

	/**
	 * item multi-selected
	 */
	private boolean isMultiSelected = false;

	private int unreadCount = 0;

	/**
	 * create a common list item with all empty definition
	 */
	public CommonListItem() {
	}

	/**
	 * create a common list item with id and title
	 * 
	 * @param title
	 * @param id
	 */
	public CommonListItem(int id, Object title) {
		// No description, no icon and no custom speaker.
		this(id, title, null, ICON_ID_NOT_SET, null, null);
	}

	/**
	 * create a common list item with id, title, icon id
	 * 
	 * @param id
	 * @param title
	 * @param iconId
	 */
	public CommonListItem(int id, Object title, Object description, int iconId,
			Drawable icon) {
		this(id, title, description, iconId, icon, null);
	}

	/**
	 * create a common list item with id, title, icon id
	 * 
	 * @param id
	 * @param title
	 * @param iconId
	 */
	public CommonListItem(int id, Object title, Object description, int iconId,
			Drawable icon, Labeled custSpeaker) {
		// With a null custSpeaker, the spoken text is built from the title and description by
		// getDfCommonSpeakString.
		super(custSpeaker);
		this.itemId = id;
		// Goes through the setter so a null title is stored as "".
		setCommonTitle(title);
		this.description = description;
		this.iconId = iconId;
		this.icon = icon;
	}

	/**
	 * create a common list item with id, title, icon id
	 * 
	 * @param id
	 * @param title
	 * @param iconId
	 */
	public CommonListItem(int id, Object title, Object description,
			Object description2, int iconId, Drawable icon,
			Labeled custSpeaker) {
		super(custSpeaker);
		this.itemId = id;
		setCommonTitle(title);
		this.description = description;
		this.description2 = description2;
		this.iconId = iconId;
		this.icon = icon;
	}

	/**
	 * Subclasses may override this. A null return makes ListItemAdapter fall back to the themed
	 * default.
	 */
	public Drawable getBackground(Context context) {
		return getDefBackground(context);
	}

	/**
	 * get description object
	 * 
	 * @return Object
	 */
	public Object getCommonDescription() {
		return description;
	}

	/**
	 * get second description object
	 * 
	 * @return Object
	 */
	public Object getCommonDescription2() {
		return description2;
	}

	/**
	 * get item icon drawable
	 * 
	 * @param context
	 * @return Drawable
	 */
	public Drawable getCommonIcon(Context context) {
		return icon;
	}

	/**
	 * get item icon id
	 * 
	 * @return int
	 */
	public int getCommonIconId() {
		return iconId;
	}

	/**
	 * get item title object
	 * 
	 * @return Object
	 */
	public Object getCommonTitle() {
		return title;
	}

	public ItemFont getDesFont(Context context) {
		return getDefDesFont(context);
	}

	/**
	 * get default common speak string: title and description
	 * 
	 * @return String
	 */
	@Override
	protected String getDfCommonSpeakString(Context context) {
		// Never null here: the title falls back to "". The comma is always added, so title "A"
		// with no description is spoken as "A,".
		String speak = getTransFormedCommonTitle().toString();

		Object descriptionObj = getCommonDescription();

		String description = descriptionObj == null ? "" : descriptionObj
				.toString();

		speak += "," + description;

		return speak;
	}

	public Rect getIconSize(Context context) {
		return getDefIconSize(context);
	}

	public int getItemHeight(Context context) {
		return getDefItemHeight(context);
	}

	/**
	 * get item height level 2
	 * 
	 * @param context
	 * @return
	 */
	public int getItemHeight2(Context context) {
		return context.getResources().getDimensionPixelSize(
				R.dimen.common_list_item_height2);
	}

	/**
	 * Null means no font specific to the selected state; callers must handle null.
	 */
	public ItemFont getSelectedDesFont(Context context) {
		return null;
	}

	public ItemFont getSelectedTitleFont(Context context) {
		return null;
	}

	public ItemFont getTitleFont(Context context) {
		return getDefTitleFont(context);
	}

	/**
	 * get title object, or an empty string if there is none
	 * 
	 * @return Object
	 */
	public Object getTransFormedCommonTitle() {

		// Still needed: the no-argument constructor leaves title null, because only the setter
		// maps null to "".
		Object titleObj = getCommonTitle();
		return titleObj == null ? "" : titleObj;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public boolean isClickable() {
		return clickable;
	}

	/**
	 * Multi mode follows the selectable flag, not multiSelectable.
	 */
	public boolean isInMultiMode() {
		return isSelectable();
	}

	public boolean isLongClickable() {
		return longClickable;
	}

	public boolean isMultiSelectable() {
		return multiSelectable;
	}

	/**
	 * To determine whether it is multi-selected.
	 * 
	 * @return true-multi-selected, fasle-not multi-selected.
	 */
	public boolean isMultiSelected() {
		return isMultiSelected;
	}

	/**
	 * Null by default; subclasses return a Boolean to report a new/old state.
	 */
	public Boolean isNew() {
		return null;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isSelected() {
		// True when either the single-selection flag or the multi-selection flag is set.
		return selected || isMultiSelected;
	}

	/**
	 * get switch on/off status
	 * 
	 * @return boolean
	 */
	public boolean isSwitchOnOff() {
		return switchOnOff;
	}

	/**
	 * get switchable status
	 * 
	 * @return boolean
	 */
	public boolean isSwitchable() {
		return switchable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	/**
	 * set description object
	 * 
	 * @param obj
	 */
	public void setCommonDescription(Object obj) {
		this.description = obj;
	}

	/**
	 * set description2 object
	 * 
	 * @param obj
	 */
	public void setCommonDescription2(Object obj) {
		this.description2 = obj;
	}

	/**
	 * set item icon drawable
	 * 
	 * @param icon
	 */
	public void setCommonIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * set item icon id
	 * 
	 * @param iconId
	 */
	public void setCommonIconId(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * set item title object
	 * 
	 * @param title
	 */
	public void setCommonTitle(Object title) {
		// Maps null to "" so later toString calls on the title cannot fail.
		this.title = title == null ? "" : title;
	}

	public void setLongClickable(boolean longClickable) {
		this.longClickable = longClickable;
	}

	public void setMultiSelectable(boolean multiSelectable) {
		this.multiSelectable = multiSelectable;
	}

	/**
	 * To set this item is multi-selected or not.
	 * 
	 * @param isMultiSelected
	 */
	public void setMultiSelected(boolean isMultiSelected) {
		this.isMultiSelected = isMultiSelected;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * set switch on/off status
	 * 
	 * @param isOn
	 */
	public void setSwitchOnOff(boolean isOn) {
		this.switchOnOff = isOn;
	}

	/**
	 * set switchable status
	 * 
	 * @param switcable
	 */
	public void setSwitchable(boolean switcable) {
		this.switchable = switcable;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

}
