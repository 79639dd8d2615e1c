/*
 * Collects text through a full-screen, gesture-driven dialog. Each static openInput overload
 * builds a dialog, copies its arguments into fields through the setters and registers a result
 * listener that passes getInput() to the IInputHandler only when the result is a confirm. Then it
 * shows the dialog. onCreate applies those fields to the EditText, so the setters must run before
 * show(). A right fling checks the text with the Validator and speaks any error instead of
 * confirming, and a left fling deletes the last character. A back press after an edit asks through
 * a ConfirmDialog whether to save, unless the static backConfirm flag, which all instances share,
 * has been turned off.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.CommonUtils;
import com.elvator.common.FocusHelper;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.WeakHandler;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

import java.text.MessageFormat;

public class InputDialog extends FullScreenDialog implements TextView.OnEditorActionListener {

	/**
	 * Shared by every InputDialog. setBackConfirm(false) lets a back press close the dialog
	 * without the save prompt, and dismiss() sets it back to true, so the opt-out lasts only until
	 * some InputDialog is dismissed.
	 */
	private static boolean backConfirm = true;

	public static interface IInputHandler {

		void onInput(String str);
	}

	/**
	 * Rejects empty input and returns null for anything else, which onFlingRight treats as valid.
	 * Messages come from app resources when CommonUtils.appContext is set, else from the English
	 * literal. A max length of -1 turns off the remaining-length report in onSingleTapUp, and the
	 * non-empty limit string is always appended to the prompt by optPromptText.
	 */
	public static Validator DefaultValidator = new Validator()
	{

		@Override
		public String isValid(String value)
		{
			if (Fusion.isEmpty(value)) {
				if (CommonUtils.appContext != null)
					return CommonUtils.appContext.getString(R.string.input_cannot_be_emp);
				return "input cannot be empty";
			}
			return null;
		}

		@Override
		public String getLimitString()
		{
			if (CommonUtils.appContext != null)
				return CommonUtils.appContext.getString(R.string.input_cannot_be_emp);
			return "input cannot be empty";
		}

		@Override
		public int getMaxLength() {
			return -1;
		}

		@Override
		public boolean isMultiLine() {
			return false;
		}

	};

	/**
	 * Used three ways: as initial text (or as a hint when hintDefault is set), as the baseline
	 * onBackPressed compares against to detect changes, and as the value getInput returns for an
	 * empty field in hint mode.
	 */
	private String defaultText = "";
	private Validator validator;

	/**
	 * -1 means no caret position is forced; otherwise onCreate moves the caret here.
	 */
	private int defaultSelectIndex = -1;

	protected EditText nameInputEditText = null;

	private int inputType = InputType.TYPE_CLASS_TEXT;
	/**
	 * 0 leaves the EditText's IME options as the layout set them.
	 */
	private int actionId = 0;
	private boolean inputNumberFirst = false;
	/**
	 * Only the value 1 has an effect: onCreate adds the notSpeakKeyValue token to the private IME
	 * options.
	 */
	private int notSpeakKeyValue = 0;

	private boolean hintDefault = false;

	/**
	 * Routes delayed work back to the dialog. Message 1000 is the discard path from onBackPressed:
	 * it speaks the cancel text, reports false to the result listener and dismisses. The IME
	 * action codes come from onEditorAction and confirm through onFlingRight, so they pass the
	 * same validation as a right fling.
	 */
	private static class InputHandle extends WeakHandler<InputDialog> {

		public InputHandle(InputDialog host) {
			super(host);
		}

		@Override
		protected void handleMessage(Message msg, InputDialog host) {
			switch (msg.what) {
				case 1000:
					SpeakServiceClient.getInstance().speakOnce(host.onCanelText());
					if (host.listener != null) host.listener.onResult(false);
					host.dismiss();
					break;
				case EditorInfo.IME_ACTION_SEND:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_UNSPECIFIED: {
					host.onFlingRight();
					break;
				}
			}
		}
	}
	
	public void setDefaultSelectIndex(int index) {
		defaultSelectIndex = index;
	}

	private final InputHandle mHandler;

	private final String prompt;

	/**
	 * The handler is created here rather than in onCreate because onEditorAction and onBackPressed
	 * post to it.
	 */
	public InputDialog(Context context, String prompt) {
		super(context);
		mHandler = new InputHandle(this);

		this.prompt = prompt;
	}

	public static boolean isBackConfirm() {
		return InputDialog.backConfirm;
	}

	/**
	 * actionId 0 keeps the EditText's own IME action.
	 */
	public static void openInput(Activity activity, String prompt, String cancelText, String defaultInput, int inputType,
			Validator validator, int defaultIndex, IInputHandler listener) {
		openInput(activity, prompt, cancelText, defaultInput, inputType, validator, defaultIndex, 0, listener);
	}

	/**
	 * Unlike the other Activity overloads, this one sets the caret index and IME action but leaves
	 * inputNumberFirst false and notSpeakKeyValue 0. A cancel reaches no caller code, because only
	 * confirm is forwarded.
	 */
	public static void openInput(Activity activity, String prompt, String cancelText, String defaultInput, int inputType,
							   Validator validator, int defaultIndex, int actionId, IInputHandler listener) {
		final InputDialog dialog = new InputDialog(activity, prompt);
		dialog.setCancelText(cancelText);
		dialog.setInput(defaultInput == null ? "" : defaultInput);
		dialog.setValidator(validator);
		dialog.setInputType(inputType);
		dialog.setDefaultSelectIndex(defaultIndex);
		dialog.setActionId(actionId);

		dialog.setOnResultListener(new onResultListener() {

			@Override
			public void onResult(boolean confirm) {
				if (confirm) {
					if (listener != null) {
						listener.onInput(dialog.getInput());
					}
				}
			}
		});

		dialog.show();
	}

	public static void openInput(Activity activity, String prompt, String cancelText, String defaultInput, int inputType,
			Validator validator, IInputHandler listener) {
		// Fills in inputNumberFirst false and notSpeakKeyValue 0.
		openInput(activity, prompt, cancelText, defaultInput, inputType, false, 0, validator, listener);
	}

	public static void openInput(Activity activity, String prompt, String cancelText, String defaultInput, int inputType,
			boolean inputNumberFirst, Validator validator, IInputHandler listener) {
		openInput(activity, prompt, cancelText, defaultInput, inputType, inputNumberFirst, 0, validator, listener);
	}
	
	/**
	 * The int type argument becomes notSpeakKeyValue. This path leaves defaultSelectIndex at -1
	 * and actionId at 0.
	 */
	public static void openInput(Activity activity, String prompt, String cancelText, String defaultInput, int inputType,
			boolean inputNumberFirst, int type, Validator validator, IInputHandler listener) {
		final InputDialog dialog = new InputDialog(activity, prompt);
		dialog.setCancelText(cancelText);
		dialog.setInput(defaultInput == null ? "" : defaultInput);
		dialog.setValidator(validator);
		dialog.setInputType(inputType);
		dialog.setInputNumberFirst(inputNumberFirst);
		dialog.setInputNotSpeakKeyValue(type);

		dialog.setOnResultListener(new onResultListener() {

			@Override
			public void onResult(boolean confirm) {
				if (confirm) {
					if (listener != null) {
						listener.onInput(dialog.getInput());
					}
				}
			}
		});

		dialog.show();
	}

	/**
	 * Fragment overloads use parent.getActivity() as the dialog context, so the fragment must be
	 * attached when called.
	 */
	public static void openInput(CommonListFragment parent, String prompt, String cancelText, String defaultInput, int inputType,
			Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, defaultInput, inputType, false, validator, listener);
	}
	
	public static void openInput(CommonListFragment parent, String prompt, String cancelText, String defaultInput, int inputType,
			boolean inputNumberFirst, Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, defaultInput, inputType, inputNumberFirst, 0, validator, listener);
	}

	public static void openInput(CommonListFragment parent, String prompt, String cancelText, String defaultInput, int inputType,
			int notSpeakKeyValue, Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, defaultInput, inputType, false, notSpeakKeyValue, validator, listener);
	}
	
	public static void openInput(CommonListFragment parent, String prompt, String cancelText, String defaultInput, int inputType,
			boolean inputNumberFirst, int notSpeakKeyValue, Validator validator, IInputHandler listener) {
		final InputDialog dialog = new InputDialog(parent.getActivity(), prompt);
		dialog.setCancelText(cancelText);
		dialog.setInput(defaultInput == null ? "" : defaultInput);
		dialog.setValidator(validator);
		dialog.setInputType(inputType);
		dialog.setInputNumberFirst(inputNumberFirst);
		dialog.setInputNotSpeakKeyValue(notSpeakKeyValue);

		dialog.setOnResultListener(new onResultListener() {

			@Override
			public void onResult(boolean confirm) {
				if (confirm) {
					if (listener != null) {
						listener.onInput(dialog.getInput());
					}
				}
			}
		});

		dialog.show();
	}
	
	/**
	 * In this overload the cancelText argument is stored as the initial input (or the hint, when
	 * hintDefault is true). The dialog's cancel text comes from parent.getPromptText() instead.
	 */
	public static void openInput(CommonListFragment parent, String prompt, String cancelText, boolean hintDefault, int inputType,
			boolean inputNumberFirst, int notSpeakKeyValue, Validator validator, IInputHandler listener) {
		final InputDialog dialog = new InputDialog(parent.getActivity(), prompt);
		dialog.setCancelText(parent.getPromptText());
		dialog.setInput(cancelText == null ? "" : cancelText);
		dialog.setHintDefault(hintDefault);
		dialog.setValidator(validator);
		dialog.setInputType(inputType);
		dialog.setInputNumberFirst(inputNumberFirst);
		dialog.setInputNotSpeakKeyValue(notSpeakKeyValue);

		dialog.setOnResultListener(new onResultListener() {

			@Override
			public void onResult(boolean confirm) {
				if (confirm) {
					if (listener != null) {
						listener.onInput(dialog.getInput());
					}
				}
			}
		});

		dialog.show();
	}

	/**
	 * These overloads without defaultInput all end at the hintDefault form with hintDefault false,
	 * so their cancelText string becomes the initial text in the field.
	 */
	public static void openInput(CommonListFragment parent, String prompt, String cancelText, int inputType,
			Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, inputType, false, 0, validator, listener);
	}

	public static void openInput(CommonListFragment parent, String prompt, String cancelText, int inputType,
			boolean inputNumberFirst, Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, inputType, inputNumberFirst, 0, validator, listener);
	}

	public static void openInput(CommonListFragment parent, String prompt, String cancelText, int inputType,
								 int notSpeakKeyValue, Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, inputType, false, notSpeakKeyValue, validator, listener);
	}
	
	public static void openInput(CommonListFragment parent, String prompt, String cancelText, int inputType,
								 boolean inputNumberFirst, int notSpeakKeyValue, Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, false, inputType, inputNumberFirst, notSpeakKeyValue, validator, listener);
	}

	public static void openInput(CommonListFragment parent, String prompt, String cancelText, boolean hintDefault, int inputType,
								 Validator validator, IInputHandler listener) {
		openInput(parent, prompt, cancelText, hintDefault, inputType, false, 0, validator, listener);
	}
	
	public static void openInput(Activity context, String prompt, String cancelText, String defaultInput, int inputType,
			int notSpeakKeyValue, Validator validator, IInputHandler listener) {
		openInput(context, prompt, cancelText, defaultInput, inputType, false, notSpeakKeyValue, validator, listener);
	}
	
	public static void setBackConfirm(boolean isConfirm) {
		InputDialog.backConfirm = isConfirm;
	}

	/**
	 * Resetting after super.dismiss() restores the save prompt for the next dialog, whichever path
	 * closed this one.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		backConfirm = true;
	}

	/**
	 * Needs onCreate to have run, since the EditText is looked up there. In hint mode an empty
	 * field yields the hint: with hint "abc" and nothing typed the result is "abc", so confirming
	 * keeps the suggested value.
	 */
	public String getInput() {
		String input = nameInputEditText.getText().toString();
		if (hintDefault && Fusion.isEmpty(input)) {
			input = defaultText;
			if (input == null)
				input = "";
		}
		return input;
	}

	/**
	 * A change is detected by comparing getInput() with defaultText. In hint mode an untouched
	 * field returns the hint itself, so back closes without a prompt. Confirming the prompt goes
	 * through onFlingRight, so invalid text is spoken and the dialog stays open; declining
	 * discards the text through message 1000.
	 */
	@Override
	public void onBackPressed() {
		String input = getInput();
		if (backConfirm && !input.equals(defaultText)) {
			ConfirmDialog fullScreenDialog = new ConfirmDialog(this.getOwnerActivity(),
					getContext().getString((R.string.inputdialog_made_chang_w))) {

				@Override
				protected String onOkText() {
					return getContext().getString(R.string.save_changes);
				}

				@Override
				public String optCancelText() {
					return getContext().getString(R.string.slide_left_to_undo);
				}

				@Override
				public String optOkText() {
					return getContext().getString(R.string.right_swipe_to_save);
				}
			};
			fullScreenDialog.setOnResultListener(confirm -> {
				if(confirm) {
					onFlingRight();
				} else {
					// Posting lets the discard run on a later message-loop turn, after this
					// ConfirmDialog callback has returned.
					mHandler.sendEmptyMessage(1000);
				}
			});

			fullScreenDialog.show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Order matters: the base input type is set before the multi-line branch ORs in
	 * TYPE_TEXT_FLAG_MULTI_LINE, and the private IME options are read back between the two
	 * appends.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_input);
		this.textSize = 18;
		optTextViewText();

		nameInputEditText = ((EditText) findViewById(R.id.name));
		nameInputEditText.setOnEditorActionListener(this);
		nameInputEditText.requestFocus();
		nameInputEditText.setInputType(inputType);
		if (actionId != 0) {
			nameInputEditText.setImeOptions(actionId);
		}
		// Tokens are joined with " | ". The options are read again below so numberFirst is
		// appended after notSpeakKeyValue rather than replacing it; with both enabled and no prior
		// options the result is "notSpeakKeyValue | numberFirst".
		String sign = nameInputEditText.getPrivateImeOptions();
		if (notSpeakKeyValue == 1) {
			if (Fusion.isEmpty(sign)) {
				nameInputEditText.setPrivateImeOptions("notSpeakKeyValue");
			} else {
				nameInputEditText.setPrivateImeOptions(sign + " | notSpeakKeyValue");
			}
		}
		
		sign = nameInputEditText.getPrivateImeOptions();
		if (inputNumberFirst) {
			if (Fusion.isEmpty(sign)) {
				nameInputEditText.setPrivateImeOptions("numberFirst");
			} else {
				nameInputEditText.setPrivateImeOptions(sign + " | numberFirst");
			}
		}

		// A multi-line validator gets a 12 to 600 line editor that accepts newlines. Single-line
		// validators still get three wrapped lines with no horizontal scrolling. With no validator
		// the layout's settings stand.
		if (this.validator != null) {
			if (this.validator.isMultiLine()) {
				nameInputEditText.setMinLines(12);
				nameInputEditText.setMaxLines(600);
				nameInputEditText.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				nameInputEditText.setSingleLine(false);
			} else {
				nameInputEditText.setMinLines(3);
				nameInputEditText.setSingleLine(false);
				nameInputEditText.setHorizontallyScrolling(false);
			}
		}

		if (this.defaultText != null) {
			// Putting the caret at the end means typed characters append, and onFlingLeft deletes
			// from the same end.
			if (!hintDefault) {
				nameInputEditText.setText(this.defaultText);
				nameInputEditText.setSelection(this.defaultText.length());
			} else {
				nameInputEditText.setHint(this.defaultText);
			}

			// The index must lie between 0 and the current text length, which is 0 in hint mode.
			// It is applied now and again after 1000 ms through the handler, overriding any caret
			// movement during that first second.
			if (defaultSelectIndex != -1) {
				nameInputEditText.setSelection(defaultSelectIndex);

				mHandler.postDelayed(() ->
						nameInputEditText.setSelection(defaultSelectIndex), 1000);
			}
		}

		TextView leftBtn = findViewById(R.id.btn_left);
		// Removes the left_fling phrase from the spoken cancel text, leaving a shorter label for
		// the button.
		leftBtn.setText(optCancelText().replace(getContext().getString(R.string.left_fling), ""));
		if (leftBtn != null) {
			leftBtn.setOnClickListener(v -> onFlingLeft());
		}

		TextView rightBtn = findViewById(R.id.btn_right);
		rightBtn.setText(optOkText().replace(getContext().getString(R.string.right_fling), ""));
		if (rightBtn != null) {
			rightBtn.setOnClickListener(v -> onFlingRight());
		}

		View view = findViewById(R.id.RelativeLayout);
		if (view != null) {
			// onSingleTapUp ignores its event argument, so null is passed for a plain click.
			view.setOnClickListener(v -> onSingleTapUp(null));
		}
	}

	/**
	 * For multi-line validators this returns false, so Enter is left to the editor. Otherwise
	 * pending UNSPECIFIED, NEXT and DONE messages are removed and this action is posted 500 ms
	 * later, so repeated actions within half a second become one confirm attempt.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (this.validator != null) {
			if (this.validator.isMultiLine())
				return false;
		}

		mHandler.removeMessages(EditorInfo.IME_ACTION_UNSPECIFIED);
		mHandler.removeMessages(EditorInfo.IME_ACTION_NEXT);
		mHandler.removeMessages(EditorInfo.IME_ACTION_DONE);

		mHandler.sendEmptyMessageDelayed(actionId, 500);
		return true;
	}

	/**
	 * Always deletes the final character, wherever the caret is, and speaks the delete word plus
	 * that character: "abc" becomes "ab" and "c" is announced. On an empty field the base
	 * left-fling handling runs.
	 */
	@Override
	public void onFlingLeft() {
		int len = nameInputEditText.length();
		if (len > 0) {
			SpeakServiceClient.getInstance().speak(getContext().getString(R.string.delete) +
					nameInputEditText.getText().subSequence(len - 1, len));

			// Moving the caret to the end first keeps it at the end once the character is removed.
			nameInputEditText.setSelection(len);
			nameInputEditText.getText().delete(len - 1, len);
		} else {
			super.onFlingLeft();
		}
	}

	/**
	 * Both null and "" count as valid (DefaultValidator returns null, InputValidator returns "").
	 * Any other string is spoken, and the dialog stays open without calling the base confirm.
	 */
	@Override
	public void onFlingRight() {

		if (this.validator != null) {
			String error = this.validator.isValid(getInput());
			if (!Fusion.isEmpty(error)) {
				Fusion.syncTTS(error);
				return;
			}
		}

		super.onFlingRight();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (this.validator != null && this.validator.isMultiLine())
				return false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public String onOkText() {
		return getContext().getString(R.string.put_away_keyboard);
	}

	/**
	 * Speaks the length plus, when the validator's max is positive, how much room is left. With
	 * max 40 and 12 characters it adds the remaining text with 28; at 40 or more it adds the max
	 * text with 40. An empty field only speaks you_currently_have. The tap is always consumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (Fusion.isEmpty(getInput())) {
			Fusion.syncTTS(getContext().getString(R.string.you_currently_have));
			return true;
		}

		int len = getInput().length();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(getContext().getString(R.string.format_input_prefix),
				len));
		if (this.validator != null) {
			if (this.validator.getMaxLength() > 0) {
				int r = this.validator.getMaxLength() - len;
				if (r > 0) {
					sb.append(String.format(getContext().getString(R.string.format_input_remain),
							r));
				} else {
					sb.append(String.format(getContext().getString(R.string.format_input_max),
							this.validator.getMaxLength()));
				}
			}
		}

		Fusion.syncTTS(sb.toString());

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) { // 带输入的对话框能自动呼出输入法
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			FocusHelper.showSoftInputDelayed(nameInputEditText);
		} 
	}

	@Override
	public String optCancelText() {
		return getContext().getString(R.string.slide_left_to_delet);
	}

	@Override
	public String optOkText() {
		return getContext().getString(R.string.right_swipe_to_save_1);
	}

	/**
	 * With a non-empty limit the prompt becomes "prompt. limit"; for example "Name" and a
	 * 40-character rule give "Name. " followed by the limit text.
	 */
	@Override
	public String optPromptText() {
		if (this.validator != null) {
			String limit = this.validator.getLimitString();
			if (!Fusion.isEmpty(limit)) {
				return MessageFormat.format("{0}. {1}", prompt, limit);
			}
		}

		return prompt;
	}

	/**
	 * Only affects the field's text if called before onCreate. Later calls still change the
	 * back-press baseline and the hint-mode fallback.
	 */
	public void setInput(String defaultText) {
		this.defaultText = defaultText;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}
	
	public void setInputNumberFirst(boolean inputNumberFirst) {
		this.inputNumberFirst = inputNumberFirst;
	}
	
	public void setInputNotSpeakKeyValue(int notSpeakKeyValue) {
		this.notSpeakKeyValue = notSpeakKeyValue;
	}

	public void setHintDefault(boolean hintDefault) {
		this.hintDefault = hintDefault;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}
	
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
}
