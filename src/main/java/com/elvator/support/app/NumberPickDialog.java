/*
 * Offers a full-screen picker that steps through the labels of an ordered SparseArray with scroll
 * gestures. On confirm it reports the current label, parsed as an int. indexValue is a position in
 * the array, not a key: the map constructor takes defaultValue as a position, while the min/max
 * constructor converts a key through setIndexValue. Each scroll step moves one position within
 * bounds, plays a sound, vibrates and speaks the new label. onCreate installs the result listener,
 * so every label must parse with Integer.valueOf for confirm to work.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.CommonUtils;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.Util2;
import com.elvator.support.R;

public class NumberPickDialog extends FullScreenDialog {

	private final String promptText;
	private final SparseArray<String> map;
	private String prefix;
	private int indexValue = 0;

	private TextView mText;

	private final onNumberPickListener numberPickListener;

	public static interface onNumberPickListener {
		public void onResult(int n);
	}

	/**
	 * defaultValue is used directly as a position and must be between 0 and map.size() - 1.
	 */
	public NumberPickDialog(Context context, String promptText, SparseArray<String> map, int defaultValue,
			onNumberPickListener numberPickListener) {
		super(context);
		this.promptText = promptText;
		this.map = map;
		this.indexValue = defaultValue;
		this.numberPickListener = numberPickListener;
	}

	/**
	 * Keys and labels are the numbers min..max, so the key and the parsed label agree.
	 * defaultValue is a key here: with min 1, max 5 and default 3 the position is 2. It must lie
	 * within min..max, since indexOfKey gives a negative position otherwise.
	 */
	public NumberPickDialog(Context context, String promptText, int min, int max, int defaultValue,
			onNumberPickListener numberPickListener) {
		super(context);
		this.promptText = promptText;

		this.map = new SparseArray<String>();
		for (int i = min; i <= max; i++) {
			this.map.put(i, String.valueOf(i));
		}

		this.setIndexValue(defaultValue);

		this.numberPickListener = numberPickListener;
	}

	public static void open(Activity parent, String promptText, SparseArray<String> map, int defaultValue,
			onNumberPickListener numberPickListener) {
		new NumberPickDialog(parent, promptText, map, defaultValue, numberPickListener).show();
	}

	public static void open(Activity activity, String promptText, int min, int max, int defaultValue,
			onNumberPickListener numberPickListener) {
		new NumberPickDialog(activity, promptText, min, max, defaultValue, numberPickListener).show();
	}

	/**
	 * Updates the title and then speaks the label; subclasses can override the String overload to
	 * change only the speech.
	 */
	private void promptValue() {
		String value = this.map.valueAt(this.indexValue);
		this.mText.setText((value));

		this.promptValue(value);
	}

	protected void promptValue(String value) {
		SpeakServiceClient.getInstance().speakOnce(value);
	}

	public int getIndexValue() {
		return this.indexValue;
	}

	public String getPrefix() {
		return this.prefix;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_num_picker);
		this.mText = findViewById(R.id.title);
		String value = this.map.valueAt(this.indexValue);
		this.mText.setText(value);

		this.compatIceCream(R.id.RelativeLayout);

		MinYDelta = 80;
		// Reports the number parsed from the label at the current position, not the array key. For
		// the min/max constructor the two are the same.
		this.listener = confirm -> {
			if (confirm) {
				int value1 = Integer.valueOf(this.map.valueAt(this.indexValue));
				this.numberPickListener.onResult(value1);
			}
		};

		TextView leftBtn = findViewById(R.id.btn_left);
		if(leftBtn != null) {
			// Removes both the fling phrase and " to " from the spoken hint to leave a short
			// button label.
			leftBtn.setText(optCancelText().replace(getContext().getString(R.string.left_fling), "").replace(" to ", ""));
			leftBtn.setOnClickListener(v -> onFlingLeft());
		}

		TextView rightBtn = findViewById(R.id.btn_right);
		if(rightBtn != null) {
			rightBtn.setText(optOkText().replace(getContext().getString(R.string.right_fling), "").replace(" to ", ""));
			rightBtn.setOnClickListener(v -> onFlingRight());
		}
	}

	@Override
	public void onScrollDown(int total_dy) {
		if (this.indexValue > 0) {
			this.indexValue--;
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			CommonUtils.vibrateTick(getContext());
			promptValue();
		}
	}

	@Override
	public void onScrollUp(int total_dy) {
		if (this.indexValue < this.map.size() - 1) {
			this.indexValue++;
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			CommonUtils.vibrateTick(getContext());
			promptValue();
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		promptValue();
		return false;
	}

	@Override
	public String optCancelText() {
		return getContext().getString(R.string.slide_left_to_cance);
	}

	@Override
	public String optOkText() {
		return getContext().getString(R.string.slide_right_to_conf);
	}

	@Override
	public String optPromptText() {
		return this.promptText;
	}

	/**
	 * Converts a key to its position; a key that is absent gives a negative position, which
	 * promptValue and the confirm listener cannot use.
	 */
	public void setIndexValue(int n) {
		this.indexValue = this.map.indexOfKey(n);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
