package com.elvator.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.CursorGestureConfig;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;

import java.util.List;

import input.key.tap.KeyTapDetector;

/**
 * ListView that keeps its own selected row, moved by keys and gestures, and speaks the selected
 * item (in toast mode it also shows it as a toast). Clicks always act on the selected row.
 */
public class CommonListView extends ListView {

	/**
	 * Keypad devices, where an item is opened with OK instead of a double tap.
	 */
	public static boolean isSpecialDevice = CommonUtils.isDmModel();

	public interface OnItemShowingListener {
		void onItemShowing(int position, boolean isFling);
	}

	public interface FlingStopListener {
		void onFlingStopped(int start, int end);
	}

	/**
	 * Takes over one key: the list consumes it and calls this on key-up.
	 */
	public interface OnDMKeyListener {
		void onDMKey(View view, KeyEvent event);
	}

	private List<? extends CommonItem> items = null;
	private CommonItemAdapter adapter = null;
	private int selectedPosition = -1;
	private boolean flinging = false;
	/**
	 * False when the host is not a TouchFormActivity (a dialog), which forwards no keys: the list
	 * then handles them itself.
	 */
	private boolean extendsTouchFormActivity = true;

	private OnItemShowingListener onItemShowingListener;
	private FlingStopListener flingStopListener;
	private KeyLongPressHandler.OnKeyLongPressListener keyLongPressListener;
	private final SparseArray<OnDMKeyListener> dmKeyListeners = new SparseArray<OnDMKeyListener>();

	private final KeyTapDetector clickKeyDetector = new KeyTapDetector();

	private int revealPosition = -1;
	private final Runnable revealTask = new Runnable() {
		@Override
		public void run() {
			reveal(revealPosition);
		}
	};

	public CommonListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CommonListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				boolean wasFlinging = flinging;
				flinging = scrollState == SCROLL_STATE_FLING;
				if (wasFlinging && !flinging && flingStopListener != null) {
					flingStopListener.onFlingStopped(getFirstVisiblePosition(), getLastVisiblePosition());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		clickKeyDetector.setListener(new KeyTapDetector.OnKeyTapListener() {
			@Override
			public boolean onKeyTap(int keyCode) {
				refreshSelection();
				return true;
			}

			@Override
			public boolean onKeyLongPress(int keyCode, KeyEvent event) {
				return keyLongPressListener != null && keyLongPressListener.onKeyLongPress(keyCode, event);
			}
		});
	}

	/**
	 * A new list starts with no row selected.
	 */
	public void setItemsData(List<? extends CommonItem> items) {
		this.items = items;
		this.selectedPosition = -1;
		this.adapter = new CommonItemAdapter(getContext(), items);
		setAdapter(adapter);
	}

	private int getItemsCount() {
		return items == null ? 0 : items.size();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public CommonItem getSelectedListItem() {
		if (selectedPosition < 0 || selectedPosition >= getItemsCount()) {
			return null;
		}
		return items.get(selectedPosition);
	}

	/**
	 * The row view of the selected item, or null while that row is not on screen.
	 */
	public View getMySelectedView() {
		if (selectedPosition < 0) {
			return null;
		}
		return getChildAt(selectedPosition - getFirstVisiblePosition());
	}

	/**
	 * Called by CommonListAdapter with the row it built for the selected position.
	 */
	public void setToSelectedView(View view) {
		if (view == null) {
			return;
		}
		int color = ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2
				? R.color.common_list_item_bg_selected_2 : R.color.common_list_item_bg_selected;
		view.setBackgroundDrawable(new ColorDrawable(getResources().getColor(color)));
		if (adapter != null) {
			adapter.bindItem(getContext(), selectedPosition, view);
		}
	}

	public void updateSelectedBackground() {
		View view = getMySelectedView();
		if (view != null) {
			setToSelectedView(view);
		}
	}

	/**
	 * Selects position (-1 clears the selection), brings it on screen and, for a real item, gives
	 * the tick and line-switch feedback and speaks it as asked. Positions past the list are
	 * ignored.
	 */
	public void setSelectedPosition(int position, boolean speak, boolean feedback) {
		if (position < -1 || position >= getItemsCount()) {
			return;
		}
		selectedPosition = position;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (position < 0) {
			return;
		}
		reveal(position);
		if (feedback) {
			CommonUtils.vibrateTick(getContext());
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		}
		if (speak) {
			speakSelectedItem();
		}
	}

	/**
	 * Moves down one row, from the last row round to the first.
	 */
	public void selectNextIfReady() {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		setSelectedPosition(selectedPosition + 1 >= count ? 0 : selectedPosition + 1, true, true);
	}

	public void selectPreviousIfReady() {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		setSelectedPosition(selectedPosition - 1 < 0 ? count - 1 : selectedPosition - 1, true, true);
	}

	/**
	 * Gesture 26: selects the row under the raw screen point (x, y).
	 */
	public void selectRange(int x, int y) {
		int[] pos = new int[2];
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getLocationOnScreen(pos);
			if (y >= pos[1] && y < pos[1] + child.getHeight()) {
				setSelectedPosition(i + getFirstVisiblePosition(), true, true);
				return;
			}
		}
	}

	public void scrollToStart() {
		setSelectedPosition(0, true, true);
	}

	public void scrollToEnd() {
		setSelectedPosition(getItemsCount() - 1, true, true);
	}

	private void reveal(int position) {
		if (position >= 0 && (position < getFirstVisiblePosition() || position > getLastVisiblePosition())) {
			setSelection(position);
		}
	}

	/**
	 * Brings position on screen once the current layout pass is done.
	 */
	public void scheduleReveal(int position) {
		removeCallbacks(revealTask);
		revealPosition = position;
		post(revealTask);
	}

	/**
	 * Opens (clicks) the selected item, if it is clickable.
	 */
	public void refreshSelection() {
		CommonItem item = getSelectedListItem();
		if (item == null || !item.isClickable()) {
			return;
		}
		Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
		performItemClick(getMySelectedView(), selectedPosition, adapter.getItemId(selectedPosition));
	}

	/**
	 * The item's speak string with its serial number, placed as the speech settings ask, unless
	 * the item opts out. Empty when nothing is selected.
	 */
	public String getSelectedItemSpeakString() {
		CommonItem item = getSelectedListItem();
		if (item == null) {
			return "";
		}
		String text = item.getCommonSpeakString(getContext());
		if (text == null) {
			text = "";
		}
		SpeakServiceClient client = SpeakServiceClient.getInstance();
		if (client.isSerialNumberPromptEnabled() && !item.notToReportSerialNum()) {
			String serial = getContext().getString(R.string.clv_serial_num_report, selectedPosition + 1, getItemsCount());
			text = client.isSerialNumberPromptAtFirst() ? serial + "," + text : text + "," + serial;
		}
		return text;
	}

	public void speakSelectedItem() {
		String text = getSelectedItemSpeakString();
		if (text.length() == 0) {
			return;
		}
		SpeakServiceClient.getInstance().speakOnce(text);
		CursorGestureConfig.showToast(getContext(), text.replaceAll("\\[[a-zA-Z][0-9]{1,}\\]", ""));
	}

	public boolean isFlinging() {
		return flinging;
	}

	/**
	 * Drops a pending reveal and a key held down; the selection stays.
	 */
	public void resetState() {
		removeCallbacks(revealTask);
		clickKeyDetector.onKeyUp(-1, null);
		flinging = false;
	}

	public void setExtendsTouchFormActivity(boolean extendsTouchFormActivity) {
		this.extendsTouchFormActivity = extendsTouchFormActivity;
	}

	public OnItemShowingListener getOnItemShowingListener() {
		return onItemShowingListener;
	}

	public void setOnItemShowingListener(OnItemShowingListener listener) {
		this.onItemShowingListener = listener;
	}

	public void setOnListFlingStopedListener(FlingStopListener listener) {
		this.flingStopListener = listener;
	}

	/**
	 * Called when the centre or enter key is held down.
	 */
	public void setOnKeyLongPressedListener(KeyLongPressHandler.OnKeyLongPressListener listener) {
		this.keyLongPressListener = listener;
	}

	public void setOnDMKeyListener(int keyCode, OnDMKeyListener listener) {
		dmKeyListeners.put(keyCode, listener);
	}

	private static boolean isClickKey(int keyCode) {
		return keyCode == TouchFormActivity.getCenterKeyCodeStatic() || keyCode == TouchFormActivity.getEnterKeyCodeStatic();
	}

	/**
	 * Key-down: up and down move the selection; centre and enter are told apart as tap (click on
	 * key-up) or long press.
	 */
	public boolean onKeyAction(int keyCode, KeyEvent event) {
		if (keyCode == TouchFormActivity.getUpKeyCodeStatic()) {
			selectPreviousIfReady();
			return true;
		} else if (keyCode == TouchFormActivity.getDownKeyCodeStatic()) {
			selectNextIfReady();
			return true;
		} else if (isClickKey(keyCode)) {
			clickKeyDetector.onKeyDown(keyCode, event);
			return true;
		}
		return false;
	}

	public boolean onKeyUpAction(int keyCode, KeyEvent event) {
		if (isClickKey(keyCode)) {
			clickKeyDetector.onKeyUp(keyCode, event);
			return true;
		}
		return keyCode == TouchFormActivity.getUpKeyCodeStatic() || keyCode == TouchFormActivity.getDownKeyCodeStatic();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (dmKeyListeners.get(keyCode) != null) {
			return true;
		}
		return !extendsTouchFormActivity && onKeyAction(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		OnDMKeyListener listener = dmKeyListeners.get(keyCode);
		if (listener != null) {
			listener.onDMKey(this, event);
			return true;
		}
		return !extendsTouchFormActivity && onKeyUpAction(keyCode, event);
	}
}
