/*
 * Collects a new file name in a multi-line text field. On confirm it stores the name in Config
 * under the filename key, returns RESULT_OK and closes; an empty field keeps the screen open.
 */
package com.elvator.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.Config;
import com.elvator.common.CommonUtils;
import com.elvator.common.FocusHelper;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeakServiceClient;

public class InputActivity extends InputTouchFormActivity
{
	private String promptText = null;
	private EditText inputEditText = null;
	
	@Override
	protected void onConfirm()
	{
	    // Empty input is rejected: the soft keyboard is shown again and a spoken prompt asks for a
	    // name, leaving Config unchanged.
	    if (TextUtils.isEmpty(inputEditText.getText())) {
            FocusHelper.showSoftInputDelayed(inputEditText);
            SpeakServiceClient.getInstance().speakOnce(getString(R.string.file_name_cannot_be));
        } else {
            // The name is persisted before the result is set and the activity closes.
            Config.getInstance().putIfChanged("filename", inputEditText.getText().toString());
            Config.getInstance().save();

            setResult(RESULT_OK, new Intent());
            SpeakServiceClient.getInstance().speak(getString(R.string.modified_successful));
            finish();
        }
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The spoken cue follows the superclass's handling of back.
		SpeakServiceClient.getInstance().speak(getString(R.string.back));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_activity);
		TextView promptTextView = (TextView) findViewById(R.id.inputtextView);
		inputEditText = (EditText) findViewById(R.id.inputeditText);
		inputEditText.setMinLines(3);
		inputEditText.setSingleLine(false); // 允许换行
		inputEditText.setHorizontallyScrolling(false);

        promptText = getString(R.string.filename_change);
        promptTextView.setText(promptText);
        inputEditText.requestFocus();
        CommonUtils.moveCursorToEnd(inputEditText);
        
        // One prompt string serves as the on-screen text, the entry announcement and the context
        // help.
        mEnterString = getString(R.string.filename_change);
        mContextHelpString = getString(R.string.filename_change);
        
        // Registers the field and the OK button with the superclass form.
        addEditText(inputEditText);
        
        bindButton(R.id.bt_ok);
	}
}
