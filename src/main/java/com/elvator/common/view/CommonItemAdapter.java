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

public class CommonItemAdapter extends CommonListAdapter {
	/**
	 * Indexed by the view type from getItemViewType. Bit 0 means icon and bit 1 means description;
	 * 4 adds a second description and 5 an unread badge.
	 */
	protected static final int[] itemLayouts= new int[]{
		  R.layout.common_list_item_base,
		  R.layout.common_list_item_icon,
		  R.layout.common_list_item_description,
		  R.layout.common_list_item_icon_description,
		  R.layout.common_list_item_icon_description2,
		  R.layout.common_list_item_icon_description_unread_badge,
	  };
		
	protected List<? extends CommonListItem> items = null;
	protected LayoutInflater inflater = null;
	private Context context = null;
	
	private CommonListItem.ItemFont selectedTitleFont;
	private CommonListItem.ItemFont selectedDesFont;
	public CommonItemAdapter(Context context, List<? extends CommonListItem> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Each string id serves as both the item id and the title source, with no description and icon
	 * id -1.
	 */
	private static List<CommonListItem> buildItems(Context context, int[] items) {
		List<CommonListItem> ret = new ArrayList<CommonListItem>();
		for(int i = 0; i < items.length; i++) {
			ret.add(new CommonListItem(items[i], context.getResources().getString(items[i]), null, -1, null));
		}
		return ret;
	}
	
	public CommonItemAdapter(Context context, int[] items) {
		this(context, buildItems(context, items));
	}
	/**
	 * Restores the fonts that bindItem saved, then forgets them.
	 */
	@Override
	public void unbindItem(Context context, int position, View view) {
		if (view != null) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
	    	applyFont(holder.getTitleView(), this.selectedTitleFont);
	    	applyFont(holder.getDescriptionView(), this.selectedDesFont);
	    	applyFont(holder.getDescription2View(), this.selectedDesFont);
		}
		this.selectedTitleFont = null;
		this.selectedDesFont = null;
	}

	
	@Override
	public void bindItem(Context context, int position, View view) {
		if (view != null) {
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			CommonListItem item = items.get(position);
			CommonListItem.ItemFont font = item.getSelectedTitleFont(context);
			this.selectedTitleFont = applyFont(holder.getTitleView(), font);
			this.selectedDesFont = applyFont(holder.getDescriptionView(), item.getSelectedDesFont(context));
			this.selectedDesFont = applyFont(holder.getDescription2View(), item.getSelectedDesFont(context));
		}
	}
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		// Returns -1 for positions past the end and for null items.
		if (this.getCount() > position && this.items.get(position) != null) {
			return this.items.get(position).itemId;
		} else {
			return -1;
		}
	}
	@Override
	public int getItemViewType(int position){
		//判断其类型
		if(position>=items.size())  return 4;
		CommonListItem item = this.items.get(position);
		if(item.getCommonDescription2() != null && item.getCommonDescription2().toString().length()!=0) return 4;
		if(item.getUnreadCount() > 0) return 5;
		if(item.isNew() != null) return 5;
		int flag = 0;
		// An icon counts when a drawable is present or the icon id is not -1.
		if(item.getCommonIcon(context)!=null || item.getCommonIconId()!=-1){
			flag +=1;
		}
		if(item.getCommonDescription() != null && item.getCommonDescription().toString().length()!=0){
			flag +=2;
		}
		//3是即有图标又有描述
		return flag;
	}
	@Override
	public BaseListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getItemView(int position, boolean isSelected, View convertView, ViewGroup parent, boolean isFlinging) {
		// Past the end, the recycled view is returned unchanged.
		if (this.getCount() <= position)
			return convertView;
		
		CommonListItem item = this.items.get(position);
		int type = getItemViewType(position);//获取类型

		boolean needInflate = true;
		ItemViewHolder viewHolder = null;
		// A recycled view is reused only when its holder's type matches; otherwise a fresh layout
		// is inflated.
		if (convertView != null) {
			viewHolder = (ItemViewHolder) convertView.getTag();
			if (viewHolder.getViewType() == type)
				needInflate = false;
		}
		if (needInflate) {
			convertView = inflater.inflate(itemLayouts[type], parent, false);
			viewHolder = new ItemViewHolder(convertView);
			viewHolder.setViewType(type);
			convertView.setTag(viewHolder);
		}
		
			convertView.getLayoutParams().height = item.getItemHeight(context);//调整Item的高度
			
			Drawable background = item.getBackground(context);
			convertView.setBackgroundDrawable(background == null ? CommonListItem.getDefBackground(context) : background);
		
		Object title = item.getTransFormedCommonTitle();
		
		viewHolder.getTitleView().setText(title.toString());
			
		CommonListItem.ItemFont font = item.getTitleFont(context);
		applyFont(viewHolder.getTitleView(), font == null? CommonListItem.getDefTitleFont(context) : font);
		// Type 4 fills the second description, then continues as type 3, so the description and
		// icon are filled too.
		if(type ==4){
			//重置高度
			convertView.getLayoutParams().height = item.getItemHeight2(context);//调整Item的高度
			viewHolder.getDescription2View().setText(item.getCommonDescription2().toString());
			//会同时显示title,description和description2
			CommonListItem.ItemFont desFont = item.getDesFont(context);
			applyFont(viewHolder.getDescription2View(), desFont == null? CommonListItem.getDefDesFont(context) : desFont);
			type = 3;
		}
			// The badge count is capped at "99+". At zero, the badge shows empty only when isNew
			// is true. Afterwards this continues as type 3.
			if(type==5){
					int unreadCount = item.getUnreadCount();
					TextView unreadBadgeView = viewHolder.getUnreadBadgeView();
					unreadBadgeView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
					unreadBadgeView.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
					if(unreadCount == 0){
						// 当unreadCount为0时看它是否new，
						Boolean isNew = item.isNew();
						if (isNew != null && isNew) {
							unreadBadgeView.setVisibility(View.VISIBLE);
						} else {
							unreadBadgeView.setVisibility(View.GONE);
						}
						unreadBadgeView.setText("");
					}
					CommonListItem.ItemFont font2 = item.getDesFont(context);
					applyFont(unreadBadgeView, font2 == null? CommonListItem.getDefDesFont(context) : font2);
					
					type = 3;
				}
		
		// The remaining type is treated as bit flags: 2 for description and 1 for icon. So 3 fills
		// both and 1 fills only the icon.
		if (type - 2 >= 0) {
			type -= 2;
			
			Object description = item.getCommonDescription();
			viewHolder.getDescriptionView().setText(description != null ? description.toString() : "");
			
			CommonListItem.ItemFont font2 = item.getDesFont(context);
			applyFont(viewHolder.getDescriptionView(), font2 == null? CommonListItem.getDefDesFont(context) : font2);
		}
		if (type - 1 >= 0) {
			ImageView view = viewHolder.getIconView();
			type -= 1;

			Drawable icon = null;		// 返回多选图标
			if (item.isMultiSelected()) {
				icon = context.getResources().getDrawable(R.drawable.multi_selected);
			} else {
				icon = item.getCommonIcon(context);
			}
			
			// Falls back to the icon resource id. A missing resource clears the image.
			if(icon == null) {
				try{
					icon = context.getResources().getDrawable(item.getCommonIconId());
				}catch(Resources.NotFoundException e){
				}
			}
			view.setImageDrawable(icon);
			
			Rect size = item.getIconSize(context);
			if(size == null) size = CommonListItem.getDefIconSize(context);
			
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = size.width();
			params.height = size.height();
		}
		return convertView;
	}
	
	/**
	 * Sets the size in px and the colour. Returns the view's previous font, or null when nothing
	 * was changed.
	 */
	public CommonListItem.ItemFont applyFont(TextView view, CommonListItem.ItemFont font) {
		CommonListItem.ItemFont oldFont = null;
		if (view != null && font != null) {
			oldFont = new CommonListItem.ItemFont(view.getTextSize(), view.getTextColors().getDefaultColor());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
			view.setTextColor(font.color);
		}
		return oldFont;
	}
	
	@Override
	public int getViewTypeCount(){
		return 6;
	}
}
