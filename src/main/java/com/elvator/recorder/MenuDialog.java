/*
 * Shows a full-screen list dialog that walks a stack of pages, each page filling the shared item
 * list and handling clicks on its items. pushPage makes a page current and reloads the list, while
 * back pops the stack and re-shows the page below or, at the root, dismisses the dialog. A page
 * that loads no items is backed out of at once. Titles and back actions are spoken through
 * SpeakServiceClient.
 */
package com.elvator.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommonItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Filled in place by the current page; pushPage and refresh clear and reload it, then notify
	 * the adapter.
	 */
	private final List<CommonItem> items = new ArrayList<CommonItem>();
	/**
	 * The root page sits at index 0 and the last entry is the page being shown.
	 */
	private final List<Page2> pageStack = new ArrayList<Page2>();
	private BaseAdapter listAdapter;
	private Page2 currentPage;
	
	public MenuDialog(Context context, Page2 rootPage) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		currentPage = rootPage;
		pageStack.add(rootPage);
	}

	@Override
	public void onBackPressed() {
		if (pageStack.size() <= 1) {
			SpeakServiceClient.getInstance().speak(this.getContext().getString(R.string.back));
			dismiss();
		} else {
			// The top page is removed first, so pushPage finds the page below already on the stack
			// and does not add it again.
			pageStack.remove(pageStack.size() - 1);
			Page2 page = pageStack.get(pageStack.size() - 1);
			SpeakServiceClient.getInstance().speakOnce(this.getContext().getString(R.string.back) + "," + page.getTitle());
			pushPage(page);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.list);
		Context context = getContext();
		CommonGestureListView list = (CommonGestureListView) findViewById(R.id.list);
		int theme = ListTouchFormActivity.getListTheme(this.getContext());
		if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			list.setBackgroundResource(R.color.common_list_bg);
			list.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
			list.setDividerHeight(1);
		} else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			list.setBackgroundResource(R.color.common_list_bg_2);
			list.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
			list.setDividerHeight(1);
		}
		
		// Gesture 4 goes to the current page's onBackKey, gesture 3 to this dialog's back
		// handling.
		list.registerGesture(4, (event, gestureParam) -> currentPage.onBackKey());
		list.registerGesture(3, (event, gestureParam) -> onBackPressed());
		currentPage.loadItems(items);

		list.setExtendsTouchFormActivity(false);
		list.setItemsData(items);
		// pushPage and refresh notify this adapter, so they need onCreate to have run first.
		listAdapter = (BaseAdapter) list.getAdapter();
		list.setOnItemClickListener(this);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CommonItem item = items.get(position);
		// The cast selects the MenuItem overload of onItemSelected; other items go to the
		// CommonItem overload.
		if (item instanceof MenuItem) {
			MenuItem menuItem = (MenuItem) item;
			currentPage.onItemSelected(MenuDialog.this, menuItem);
		} else {
			currentPage.onItemSelected(MenuDialog.this, item);
		}
	}
	
	public static void show2(Activity activity, String title, Page2 rootPage) {
		SpeakServiceClient.getInstance().speakOnce(title);
		MenuDialog menuDialog = new MenuDialog(activity, rootPage);
		menuDialog.show();
	}
	
	public void pushPage(Page2 page2) {
		this.currentPage = page2;
		if (!pageStack.contains(page2)) {
			pageStack.add(page2);
		}
		SpeakServiceClient.getInstance().speakOnce(page2.getTitle());
		items.clear();
		currentPage.loadItems(items);
		// An empty page is backed out of at once; if the pages below are also empty this repeats
		// down to the root, which dismisses the dialog.
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	public void refresh() {
		items.clear();
		currentPage.loadItems(items);
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A page supplies its title and items; the selection and back-key hooks do nothing unless
	 * overridden.
	 */
	public static abstract class Page2 {
		public abstract void loadItems(List<CommonItem> items);

		public abstract String getTitle();
		public void onItemSelected(MenuDialog dialog, MenuItem item) {
		}
		
		public void onItemSelected(MenuDialog dialog, CommonItem item) {		
		}

		public void onBackKey() {		
		}
	}
}
