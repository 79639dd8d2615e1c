/*
 * A plain ListView whose setItemsData overloads each install a new ListItemAdapter, built from a
 * list of CommonItem values or from an int array, replacing whatever adapter was set before.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elvator.common.CommonItem;

import java.util.List;

public class CommonNormalListView extends ListView {
	
	public CommonNormalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CommonNormalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CommonNormalListView(Context context) {
		super(context);
	}

	public void setItemsData(List<? extends CommonItem> items) {
		setAdapter(new ListItemAdapter(getContext(), items));
	}

	public void setItemsData(int[] itemStrings) {
		setAdapter(new ListItemAdapter(getContext(), itemStrings));
	}
}
