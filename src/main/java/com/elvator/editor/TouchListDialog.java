/*
 * Shows a full-screen gesture list dialog whose contents come from a stack of ListPage objects.
 * The top page fills the shared items list and receives the gesture and click callbacks. enterPage
 * pushes a new page after saving the previous page's selection and scroll offset. onBackPressed
 * pops back to the previous page, whose state enterPage then restores. Back on the bottom page
 * dismisses the dialog, and a page that fills no items is backed out of at once.
 */
package com.elvator.editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommonItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

public class TouchListDialog extends Dialog implements AdapterView.OnItemClickListener {
	final private List<CommonItem> items = new ArrayList<CommonItem>();
	final private List<ListPage> pageStack = new ArrayList<ListPage>();

	public CommonGestureListView listView;
	private ListPage currentPage;

	public static abstract class ListPage {
		//用来保存该界面的状态
		int savedItemIndex;
		/**
		 * The -1 default blocks restoring until enterPage has recorded the selected view's top
		 * when leaving this page.
		 */
		int savedDistanceFromTop = -1;
		public abstract String getPrompt();
		public abstract void fillListView(List<CommonItem> items);

		public void onFlingRight(CommonItem item) {
		}
		public void onFlingRight() {
		}
		public void onLongPress() {
		}
		public void onDoubleFlingRight() {
		}
		public void onCmdItemClicked(TouchListDialog dialog, MenuItem item) {
		}
		public void onDataItemClicked(TouchListDialog dialog, CommonItem item) {
		}
	}

	public TouchListDialog(Context context, ListPage firstPage) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		currentPage = firstPage;
		// The first page sits at the bottom of the stack, so back on it dismisses the dialog.
		pageStack.add(firstPage);
	}

	@Override
	public void onBackPressed() {
		Context context = getContext();
		if (pageStack.size() <= 1) {
			SpeakServiceClient.getInstance().speak(context.getString(R.string.back));
			dismiss();
		} else {
			// 返回前一个层级并刷新列表，通过stack中的状态恢复
			pageStack.remove(pageStack.size() - 1);
			// enterPage finds this page already on the stack, so it does not push it again and
			// restores its saved position instead.
			ListPage prevPage = pageStack.get(pageStack.size() - 1);
			SpeakServiceClient.getInstance().speakOnce(context.getString(R.string.back) + prevPage.getPrompt());
			enterPage(prevPage);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);

		Context context = getContext();
		listView = (CommonGestureListView) findViewById(R.id.list);
		listView.setLongClickable(true);
		// The theme comes from the remote setting; it falls back to the system setting, with theme
		// 1 as that setting's default. Values other than the two themes keep the layout's own
		// look.
		int listStyle = SpeakServiceClient.getInstance().getRemoteInt("ListTouchFormSet", -1);
		if (listStyle == -1) {
			listStyle = Settings.System.getInt(getContext().getContentResolver(), "ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
		}
		if (listStyle == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			listView.setBackgroundResource(R.color.common_list_bg);
			listView.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
			listView.setDividerHeight(1);
		} else if (listStyle == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			listView.setBackgroundResource(R.color.common_list_bg_2);
			listView.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
			listView.setDividerHeight(1);
		}

		listView.registerGesture(4, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent motionEvent, GestureData.GestureTouch touch) {
				int idx = listView.getSelectedPosition();
				// A selection outside items passes null to the item variant; both right-fling
				// callbacks run either way.
				CommonItem item = idx >= 0 && idx < items.size() ? items.get(idx) : null;
				currentPage.onFlingRight(item);
				currentPage.onFlingRight();
			}
		});

		listView.registerGesture(-8, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent motionEvent, GestureData.GestureTouch touch) {
				currentPage.onDoubleFlingRight();
			}
		});

		listView.registerGesture(23, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent motionEvent, GestureData.GestureTouch touch) {
				currentPage.onLongPress();
			}
		});

		listView.registerGesture(3, new GestureHandler.ActionListener() {
			@Override
			public void onTouchActionPerformed(MotionEvent motionEvent, GestureData.GestureTouch touch) {
				// This gesture behaves the same as the back key.
				onBackPressed();
			}
		});

		// Only the first page is filled here; later pages are filled by enterPage.
		currentPage.fillListView(items);

		listView.setExtendsTouchFormActivity(false);
		listView.setItemsData(items);

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		CommonItem item = items.get(position);
		if (item instanceof MenuItem) {
			MenuItem menuItem = (MenuItem) item;
			currentPage.onCmdItemClicked(this, menuItem);
		} else {
			currentPage.onDataItemClicked(this, item);
		}
	}

	public static void show(Activity activity, String speak, ListPage firstPage, DialogInterface.OnDismissListener listener) {
		// The text is spoken before the dialog appears; the listener runs on any dismissal,
		// including back from the first page.
		SpeakServiceClient.getInstance().speakOnce(speak);
		Dialog dialog = new TouchListDialog(activity, firstPage);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	public void enterPage(ListPage page) {
		currentPage = page;
		SpeakServiceClient.getInstance().speakOnce(page.getPrompt());

		boolean adding = false;
		// A page already on the stack means a return, so nothing is saved and the restore step
		// below runs.
		if (!pageStack.contains(page)) {
			adding = true;
			if (!pageStack.isEmpty()) {
				ListPage prevPage = pageStack.get(pageStack.size() - 1);
				// The page being left stores its selected index and the pixel top of the selected
				// view, for example index 5 at 120 px, for a later restore.
				prevPage.savedItemIndex = listView.getSelectedPosition();
				View v = listView.getMySelectedView();
				if (v != null) {
					prevPage.savedDistanceFromTop = v.getTop();
				}
			}
			pageStack.add(page);
		}
		items.clear();
		currentPage.fillListView(items);
		// A page with no items is left at once; for a page just pushed, this pops it again and
		// returns to the previous page.
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			listView.setItemsData(items);
			// 返回上一页时，恢复原来的状态，而不是重置状态（下面语句的作用）
			if (!adding && page.savedItemIndex >= 0 && page.savedDistanceFromTop >= 0) {
				listView.setSelectedPosition(page.savedItemIndex, false, false);
				listView.setSelectionFromTop(page.savedItemIndex, page.savedDistanceFromTop);
			}
		}
	}

	public void refreshItems() {
		items.clear();
		currentPage.fillListView(items);
		// Refills the current page in place; if it is now empty, the page is left as in enterPage.
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			// 刷新列表
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
}
