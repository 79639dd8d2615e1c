/*
 * Wraps one inflated list row and looks up each child view by id only on first request, then
 * caches it. viewType records which layout the row came from, so an adapter can tell whether the
 * row may be reused for another item.
 */
package com.elvator.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

public class ItemViewHolder {
	
private View baseView;
	
	private TextView titleView = null;
	
	private TextView descriptionView = null;
	
	private TextView description2View = null;
	
	private ImageView iconView = null;
	
	private TextView unreadBadgeView = null;
	
	/**
	 * Stays 0 until setViewType is called.
	 */
	private int viewType;
	
	public ItemViewHolder(View baseView) {
		if(baseView == null){
			throw new IllegalArgumentException("Base view of view wrapper must not be null!");
		}
		
		this.baseView = baseView;
	}
	
	public TextView getDescriptionView() {
		// A null lookup is not cached, so a layout without this id is searched again on every
		// call.
		if(this.descriptionView == null){
			this.descriptionView = (TextView) baseView.findViewById(R.id.tv_list_item_description);
		}
		
		return descriptionView;
	}
	
	public TextView getDescription2View() {
		if(this.description2View == null){
			this.description2View = (TextView) baseView.findViewById(R.id.tv_list_item_description2);
		}
		
		return description2View;
	}
	
	public ImageView getIconView() {
		if(this.iconView == null){
			this.iconView = (ImageView) baseView.findViewById(R.id.iv_list_item_icon);
		}
		
		return iconView;
	}
	
	public TextView getTitleView() {
		if(this.titleView == null){
			this.titleView = (TextView) baseView.findViewById(R.id.tv_list_item_title);
		}
		
		return titleView;
	}
	
	public TextView getUnreadBadgeView() {
		if(this.unreadBadgeView == null){
			this.unreadBadgeView = (TextView) baseView.findViewById(R.id.tv_unread_badge);
		}
		
		return unreadBadgeView;
	}
	
	public int getViewType() {
		return viewType;
	}
	
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
