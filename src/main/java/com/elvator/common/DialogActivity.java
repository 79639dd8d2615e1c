/*
 * Shows a confirmation prompt whose behaviour depends on the intent's MIME type: Delete (the
 * default when none is given), Call, Weiboregister or Alarm. onCreate builds the displayed and
 * spoken prompt text and wires up gestures. Confirming by gesture 4 or the center/enter key either
 * dials the given number or returns RESULT_OK, while gesture 3 or back returns RESULT_CANCELED.
 * onResume speaks the prompt each time the activity comes to the front.
 */
package com.elvator.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class DialogActivity extends TouchFormActivity {
	String type = null;
	String phoneNumber = null;
	float textSize = -1;
	private String promptText = null;
	private String speakPrompt = null;
	
    @Override
    public void onBackPressed() {
		SpeakServiceClient.getInstance().speak(getString(R.string.cancel_return));
    	// The result is set before super.onBackPressed finishes the activity, so the caller
    	// receives RESULT_CANCELED.
    	setResult(RESULT_CANCELED);
    	super.onBackPressed();
    }
    
    GestureHandler gestureHandler = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);

		long time1 = System.currentTimeMillis();
		
	       
		Intent intent = getIntent();
		
		// -1 marks that no size was passed, and in that case the layout's text size is kept.
		textSize = intent.getIntExtra("TextSize", -1);
		
	    type = intent.getType();
		if(type == null) {
			type = "Delete";
		}
		
		// For alarms the dialog must appear over the lock screen and wake the display.
		if(type.equals("Alarm")) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		promptText = intent.getStringExtra("PromptString");
		speakPrompt = intent.getStringExtra("PromptStringForSpeak");
		
        View primaryLayout = findViewById(R.id.linearlayout);
		TextView textview = (TextView)findViewById(R.id.text);

		// Delete with no prompt falls back to a stock question, and any given prompt gets the
		// swipe-to-confirm hint appended. Alarm and unknown types show the prompt unchanged.
		if(type.equals("Delete")) {
			if(promptText != null) {
				promptText += getString(R.string.stroke_right_to_con);
			} else {
				promptText = getString(R.string.are_you_sure_del);
			}
			if(speakPrompt != null) {
				speakPrompt += getString(R.string.stroke_right_to_con);
			}
		} else if(type.equals("Call")) {
			phoneNumber = intent.getStringExtra("PhoneNumber");
			promptText = (promptText != null ? promptText : "") + getString(R.string.right_stroke_call);
			if(speakPrompt != null) {
				speakPrompt += getString(R.string.stroke_right_to_con);
			}
		} else if(type.equals("Weiboregister")) {
			promptText = (promptText != null ? promptText : "") + getString(R.string.stroke_right_to_con);
			if(speakPrompt != null) {
				speakPrompt += getString(R.string.stroke_right_to_con);
			}
		}
		
		textview.setText(promptText);
		if (textSize != -1)
			textview.setTextSize(textSize);

		// Sets the inherited help string to a label followed by the final prompt.
		mContextHelpString = getString(R.string.confirmdialog_w) + ","+ promptText;
		
		gestureHandler = new GestureHandler(this, primaryLayout);
		gestureHandler.setFeatureEnabled(false);
		gestureHandler.setActionListener(4, new GestureHandler.ActionListener() {
			
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gestureTouch)
			{
				// A Call confirmation never sets RESULT_OK, so the caller sees the default
				// RESULT_CANCELED. An empty or missing number finishes without dialing.
				if(type.equals("Call")) {
					if(phoneNumber != null && phoneNumber.length() > 0) {
						CommonUtils.dialPhone(DialogActivity.this, mContext, phoneNumber, -1);
					}
				} else {
					SpeakServiceClient.getInstance().speakOnce(getString(R.string.ok));
					DialogActivity.this.setResult(RESULT_OK);
				}
				DialogActivity.this.finish();
			}
		});
		
		gestureHandler.setActionListener(3, new GestureHandler.ActionListener() {
			
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gestureTouch)
			{
				SpeakServiceClient.getInstance().speak(getString(R.string.cancel_return));
				DialogActivity.this.setResult(RESULT_CANCELED);
				DialogActivity.this.finish();
			}
		});
		gestureHandler.setActionListener(20, new GestureHandler.ActionListener() {
			
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureData.GestureTouch gestureTouch)
			{
				// Gesture 20 repeats the on-screen prompt, not the spoken variant chosen in
				// onResume.
				if (promptText != null) {
					SpeakServiceClient.getInstance().speakOnce("[n1]"+promptText);
				}
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The center and enter keys confirm exactly like gesture 4; other keys go to the default
		// handling.
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
			if(type.equals("Call")) {
				if(phoneNumber != null && phoneNumber.length() > 0) {
					CommonUtils.dialPhone(this, mContext, phoneNumber, -1);
				}
			} else {
				SpeakServiceClient.getInstance().speakOnce(getString(R.string.ok));
				setResult(RESULT_OK);
			}
			
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

    @Override
    protected void onResume() {
        super.onResume();
		// The spoken variant wins when given, since it may differ from the on-screen text; nothing
		// is spoken if both are null.
		if (speakPrompt != null) {
			SpeakServiceClient.getInstance().speakOnce("[n1]"+speakPrompt);
		} else if(promptText != null) {
			SpeakServiceClient.getInstance().speakOnce("[n1]"+promptText);
		}
    }
}
