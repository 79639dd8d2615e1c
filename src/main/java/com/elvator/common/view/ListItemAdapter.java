/*
 * Adapter that renders CommonListItem rows through five layouts chosen by content: 1 adds an icon,
 * 2 adds a description, and 4 means a second description. createItemView reuses a row only when
 * its holder's view type matches. It then fills title, second description, description and icon by
 * peeling those values off the type in turn. Background, fonts and icon size fall back to the
 * CommonListItem defaults.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

import java.util.ArrayList;
import java.util.List;

public class ListItemAdapter extends CommonNormalListAdapter {

	/**
	 * Indexed by getItemViewType: 0 is title only, 1 adds an icon, 2 a description, 3 both, and 4
	 * an icon with two descriptions.
	 */
	protected static final int[] ITEM_LAYOUTS = { R.layout.normal_list_item_base,
			R.layout.normal_list_item_icon, R.layout.normal_list_item_description,
			R.layout.normal_list_item_icon_description, R.layout.common_list_item_icon_description2,};

	/**
	 * Each string resource id serves as both the item id and the source of its title, with no
	 * description or icon.
	 */
	private static List<CommonListItem> createItems(Context context, int[] strings) {
		List<CommonListItem> items = new ArrayList<CommonListItem>();
		for (int i = 0; i < strings.length; ++i) {
			items.add(new CommonListItem(strings[i], context.getResources()
					.getString(strings[i]), null, CommonListItem.ICON_ID_NOT_SET, null));
		}
		return items;
	}

	protected LayoutInflater inflater = null;

	protected List<? extends CommonListItem> items = null;

	private Context context = null;

	public ListItemAdapter(Context context, List<? extends CommonListItem> items) {

		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public ListItemAdapter(Context context, int[] strings) {
		this(context, createItems(context, strings));
	}

	/**
	 * Recycles the convertView only if its view type matches the item's view
	 * type.
	 * 
	 * @param position
	 *            position of the item in list
	 * @param selected
	 *            selected or not (useless at now)
	 * @param convertView
	 *            convert view to be recycled
	 * @param parent
	 *            the list view
	 * @return the created item
	 */
	@Override
	public View createItemView(int position, boolean selected, View convertView,
			ViewGroup parent, boolean refresh) {

		// Past the end, the recycled view, possibly null, is returned unchanged.
		if (getCount() <= position) {
			return convertView;
		}

		CommonListItem item = this.items.get(position);
		ItemViewHolder vh = null;

		int viewType = this.getItemViewType(position);
		boolean createView = true;
		if (convertView != null) {
			vh = (ItemViewHolder) convertView.getTag();

			// Any convertView is expected to carry the ItemViewHolder tag set below.
			if (vh.getViewType() == viewType) {
				createView = false;
			}
		}

		if (createView) {
			
			convertView = inflater.inflate(ITEM_LAYOUTS[viewType], parent, false);
			vh = new ItemViewHolder(convertView);
			vh.setViewType(viewType);
			convertView.setTag(vh);
		}

		Drawable background = item.getBackground(context);
		convertView.setBackgroundDrawable(background != null ? background : 
			CommonListItem.getDefBackground(context));

		Object title = item.getTransFormedCommonTitle();
		vh.getTitleView().setText(title.toString());

		// Check for the customized title font.
		CommonListItem.ItemFont font = item.getTitleFont(context);
		font = font != null ? font : CommonListItem.getDefTitleFont(context);

		// Apply font on title view.
		applyFont(vh.getTitleView(), font);

		// Use the second item height if there is a second description.
		if (viewType == 4) {
			// Type 4 becomes 3 so the following steps also fill the description and icon;
			// description2 is non-null here because getItemViewType yields 4 only when it is
			// non-empty.
			convertView.getLayoutParams().height = item.getItemHeight2(context);
			viewType = 3;

			vh.getDescription2View().setText(item.getCommonDescription2().toString());

			// Check for the second customized description font.
			CommonListItem.ItemFont desFont = item.getDesFont(context);
			desFont = desFont != null ? desFont : CommonListItem.getDefDesFont(context);

			applyFont(vh.getDescription2View(), desFont);
		}

		// Peels off the description: 3 becomes 1 and 2 becomes 0, while 0 and 1 skip.
		if (viewType - 2 >= 0) {

			viewType -= 2;

			Object description = item.getCommonDescription();
			vh.getDescriptionView().setText(description != null ? description.toString() : "");

			// Check for the customized description font.
			CommonListItem.ItemFont desFont = item.getDesFont(context);
			desFont = desFont != null ? desFont : CommonListItem.getDefDesFont(context);

			applyFont(vh.getDescriptionView(), desFont);
		}

		// A remaining 1 means an icon, and decrementing 0 gives -1, which skips it; for example,
		// type 3 arrives here as 1, so the icon is drawn.
		if (--viewType >= 0) {
			ImageView icon = vh.getIconView();

			Drawable drawable = null;
			// Multi-selection replaces the item's icon with a fixed marker drawable.
			if (item.isMultiSelected()) {
				drawable = context.getResources().getDrawable(R.drawable.multi_selected);
			} else {
				drawable = item.getCommonIcon(context);
			}
			
			if (drawable == null) {
				// An unknown id, including ICON_ID_NOT_SET, throws NotFoundException, which is
				// ignored. If nothing resolves, the image view is cleared.
				try {
					drawable = context.getResources().getDrawable(
							item.getCommonIconId());
				} catch (Resources.NotFoundException e) {
				}
			}
			
			if (drawable != null) {
				icon.setImageDrawable(drawable);
			} else {
				icon.setImageDrawable(null);
			}

			Rect rect = item.getIconSize(context);
			if (rect == null) {
				rect = CommonListItem.getDefIconSize(context);
			}

			ViewGroup.LayoutParams lp = icon.getLayoutParams();
			lp.width = rect.width();
			lp.height = rect.height();

		}

		return convertView;
	}

	/**
	 * Apply font on the text view.
	 * 
	 * @param note
	 * @param font
	 * @return the previous font of the text view
	 */
	private CommonListItem.ItemFont applyFont(TextView note, CommonListItem.ItemFont font) {
		CommonListItem.ItemFont prev = null;

		if (note != null && font != null) {
			// getTextSize is in pixels, so the new size is applied as COMPLEX_UNIT_PX as well;
			// only the default color of the color list is saved.
			prev = new CommonListItem.ItemFont(note.getTextSize(), note.getTextColors().getDefaultColor());

			note.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
			note.setTextColor(font.color);
		}

		return prev;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions and null items report ID_NOT_SET.
		long id = CommonListItem.ID_NOT_SET;

		if (getCount() > position) {
			if (items.get(position) != null) {
				id = items.get(position).itemId;
			}
		}
		return id;
	}

	@Override
	public int getItemViewType(int position) {
		CommonListItem item = items.get(position);

		int viewType = 0;

		// A non-empty second description yields 4 whatever the icon or description. Otherwise an
		// icon adds 1 and a non-empty description adds 2; for example, an icon id with description
		// "abc" gives 3.
		if (item.getCommonDescription2() != null && item.getCommonDescription2().toString().length() != 0) {
			viewType = 4;
		} else {
			viewType += item.getCommonIcon(context) != null || item.getCommonIconId() != -1 ? 1 : 0;
			viewType += (item.getCommonDescription() != null && item.getCommonDescription().toString().length() != 0) ? 2 : 0;
		}

		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the length of ITEM_LAYOUTS, since view types index that array.
		return 5;
	}

	@Override
	public BaseListItem getItem(int position) {
		return items.get(position);
	}
}
