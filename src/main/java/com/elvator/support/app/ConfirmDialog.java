/*
 * Full-screen yes/no dialog that speaks its content and answers through onResultListener. A right
 * fling, the right button or a confirm key reports true; a left fling, the left button or back
 * reports false; then the dialog closes. Each open helper builds, configures and shows the dialog
 * in one call. The base class onCreate speaks optEnteringText when it opens.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.CursorGestureConfig;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

public class ConfirmDialog extends FullScreenDialog {
	private final String mContent;

	public ConfirmDialog(Context context, String content) {
		super(context);
		mContent = content;
	}

	/**
	 * Sets the cancel text to the fragment's prompt text, so going back speaks the back string
	 * followed by that prompt. The fragment's activity becomes the owner, so the fragment must be
	 * attached.
	 */
	public static void open(CommonListFragment commonListFragment,
			String rawTitle, onResultListener resultListener) {
		ConfirmDialog dialog = new ConfirmDialog(commonListFragment
				.getActivity(), rawTitle);
		dialog.setCancelText(commonListFragment.getPromptText());
		dialog.setOnResultListener(resultListener);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
		// Must come before optTextViewText, because makeView reads textSize when the title
		// switcher creates its views.
		super.textSize = 18;
		optTextViewText();
		compatIceCream(R.id.RelativeLayout);

		TextView textView = (TextView) findViewById(R.id.btn_left);
		if (null != textView) {
			// The label drops the left_fling string and " to " from the cancel text. A click runs
			// the same path as a left fling and reports false.
			textView.setText(optCancelText().replace(getContext().getString(R.string.left_fling), "").replace(" to ", ""));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ConfirmDialog.this.onFlingLeft();
				}
			});
		}
		textView = (TextView) findViewById(R.id.btn_right);
		if (null != textView) {
			// The label drops the right_fling string and " to " from the ok text. A click confirms
			// exactly as a right fling does, reporting true.
			textView.setText(optOkText().replace(getContext().getString(R.string.right_fling), "").replace(" to ", ""));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ConfirmDialog.this.onFlingRight();
				}
			});
		}
	}

	@Override
	protected String onOkText() {
		return getContext().getString(R.string.ok);
	}

	@Override
	public String optCancelText() {
		// With toast enabled the short cancel word is used; otherwise the phrase that also tells
		// the user to slide left.
		return CursorGestureConfig.isToastEnabled() ? getContext().getString(
				R.string.cancel) : getContext().getString(
				R.string.slide_left_to_cance);
	}

	@Override
	public String optEnteringText() {
		// Spoken once on open by the base onCreate and again on each single tap: prompt, ok text
		// and cancel text joined by commas.
		return optPromptText() +  "," + optOkText()+ "," + optCancelText();
	}

	@Override
	public String optOkText() {
		return CursorGestureConfig.isToastEnabled() ? getContext().getString(
				R.string.ok) : getContext().getString(
				R.string.slide_right_to_conf);
	}

	@Override
	public String optPromptText() {
		return mContent;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		Fusion.syncTTS(optEnteringText());
		return false;
	}

	public static void open(final Activity parentActivity, String text,
			onResultListener resultListener) {
		final ConfirmDialog dialog = new ConfirmDialog(parentActivity, text);
		dialog.setOnResultListener(resultListener);
		dialog.show();
	}

	/**
	 * Variant whose confirm action is named by okText. The prompt itself carries the right_fling
	 * string, okText and the cancel text, so the entering text is just the prompt. Confirming
	 * speaks okText instead of the ok string.
	 */
	public static void open(final Activity parentActivity, final String content,
			final String okText, onResultListener resultListener) {
		final ConfirmDialog dialog = new ConfirmDialog(parentActivity, content) {

			@Override
			public String optEnteringText() {
				return optPromptText();
			}

			@Override
			public String optPromptText() {
				return content + getContext().getString(R.string.right_fling) + okText + "," + optCancelText();
			}

			@Override
			protected String onOkText() {
				return okText;
			}

			@Override
			public String optOkText() {
				return okText;
			}

		};
		dialog.setOnResultListener(resultListener);
		dialog.show();
	}
}
