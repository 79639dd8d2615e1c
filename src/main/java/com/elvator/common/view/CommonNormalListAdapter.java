/*
 * Makes getView final so that every row is built through createItemView with selected and refresh
 * false, and only for a CommonNormalListView parent; other parents throw IllegalArgumentException.
 */
package com.elvator.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CommonNormalListAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (!(parent instanceof CommonNormalListView)) {
			throw new IllegalArgumentException(
					"CommonNormalListAdapter can only used by CommonNormalListView!");
		}
		return createItemView(position, false, convertView, parent, false);
	}

	public abstract View createItemView(int position, boolean selected,
			View convertView, ViewGroup parent, boolean refresh);

}
