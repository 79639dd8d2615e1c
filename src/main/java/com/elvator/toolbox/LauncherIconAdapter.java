/*
 * Grid adapter that shows launch items as icon-and-label cells and highlights one selected
 * position. setItems replaces the content and triggers a redraw. getView inflates a cell or
 * recycles one through a ViewHolder, binds the icon and label, optionally caps the label size, and
 * paints the highlight. The caller tracks focus and passes it in with setSelectedPosition.
 */
package com.elvator.toolbox;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.DensityUtil;
import com.elvator.toolbox.launcher.LaunchItem;
import com.elvator.toolbox.kc.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherIconAdapter extends BaseAdapter {

	private final Activity activity;
	private final List<LaunchItem> items = new ArrayList<LaunchItem>();
	private final LayoutInflater inflater;
	
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	
	private final boolean shrinkText;
	/**
	 * Upper limit in dp for label text when shrinkText is set: 14, or 12 on narrow displays.
	 */
	private int textSize = 14;
	
	public LauncherIconAdapter(Activity activity, boolean shrinkText) {
		this.activity = activity;
		this.shrinkText = shrinkText;
		this.inflater = activity.getLayoutInflater();
		
		
	    Display display = this.activity.getWindowManager().getDefaultDisplay();  
	    // Example: a 600 px wide display gives a 12 dp limit, while a 720 px display keeps 14.
	    int width = display.getWidth();
	    if (width <= 640) {
	        this.textSize = 12; 
	    }
	}
	
	public void setItems(List<LaunchItem> items) {
		// Copies the elements into the adapter's own list, so later changes to the caller's list
		// are not seen until the next setItems call.
		this.items.clear();
		this.items.addAll(items);
		this.notifyDataSetChanged();
	}
	
	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final LaunchItem getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(
					R.layout.gridview_icon, parent, false);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.icon_text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LaunchItem launchItem = this.getItem(position);
		holder.icon.setImageResource(launchItem.getIconResId());
		if (this.shrinkText) {
			// This only ever shrinks text. The label's current px size is converted to dp and
			// replaced by the limit only when it is larger, so a smaller layout size stays
			// untouched.
			float tmpsize = holder.label.getTextSize();
            if (DensityUtil.pxToDp(this.activity, tmpsize) > this.textSize) {
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    this.textSize);
            }
		}
		
		holder.label.setText(launchItem.getLabel());
		
		if (this.selectedPosition == position) {
			convertView.setBackgroundResource(R.drawable.customshape);
		} else {
			// Recycled cells may still carry the highlight from another position, so unselected
			// cells are reset to transparent explicitly.
			convertView.setBackgroundColor(0x00000000);
		}
		return convertView;
	}

	/**
	 * Pass refresh=false to defer the redraw until a later notifyDataSetChanged.
	 */
	public void setSelectedPosition(int newPosition, boolean refresh) {
		this.selectedPosition = newPosition;
		if (refresh) {
			this.notifyDataSetChanged();
		}
	}
	
	private static class ViewHolder {
		ImageView icon;
		TextView label;
	}

}
