/*
 * Base adapter for CommonListView. The final getView rejects any other parent, reads the selected
 * position and fling state from the list, fires the list's item-showing callback, and delegates to
 * getItemView. It then hands the selected row's view back to the list. bindItem and unbindItem are
 * empty hooks.
 */
package com.elvator.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 适用于CommonListView使用的Adapter，在父类基础方法中增加了一些CommonListView
 * 需要的额外处理。
 * */
public abstract class CommonListAdapter extends BaseAdapter {

	/**
	 * 子类需要实现此方法，而不是底层实现的getView来获得View。
	 * */
	public abstract View getItemView(int position, boolean isSelected, View convertView, ViewGroup parent, boolean isFlinging);
	/**
	 * Returns null unless a subclass overrides it.
	 */
	@Override
	public BaseListItem getItem(int position) {
		return null;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (!(parent instanceof CommonListView))
			throw new IllegalArgumentException("CommonListAdapter can only used by CommonListView!");

		CommonListView listView = (CommonListView) parent;

		boolean isSelected = (position == listView.getSelectedPosition());
		boolean isFlinging = listView.isFlinging();

		View ret = null;

		// Read before the listener runs, so that a type change made by the callback can be
		// detected below.
		int itemType = getItemViewType(position);

		CommonListView.OnItemShowingListener listener = listView.getOnItemShowingListener();
		if (listener != null) {
			listener.onItemShowing(position, isFlinging);
		}
		// 监听器回调后条目类型有变化时不复用convertView
		ret = getItemView(position, isSelected, getItemViewType(position) != itemType ? null : convertView, parent, isFlinging);
		if (isSelected)
			listView.setToSelectedView(ret);
		return ret;
	}
	
	/**
	 * 供子类覆盖，默认不做任何处理
	 * */
	public void bindItem(Context context, int position, View view) {
	}
	
	/**
	 * 供子类覆盖，默认不做任何处理
	 * */
	public void unbindItem(Context context, int position, View view) {
	}
}
