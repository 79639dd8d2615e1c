/*
 * Shows a full-screen password entry view and turns hardware keys into its commands. Pressing a
 * key asks the view to speak it, and releasing the key runs the command. The text the view submits
 * comes back through onInput, which closes the dialog and passes the text to the caller's handler.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elvator.support.app.InputDialog;

public class PasswordInputDialog extends Dialog implements InputDialog.IInputHandler
{
	
	public static void show(Activity activity, InputDialog.IInputHandler handler)
	{
		new PasswordInputDialog(activity, handler).show();
	}
	public void onInput(String originPassword)
	{
		dismiss();
		if(inputHandler != null)
			inputHandler.onInput(originPassword);
	}
	/**
	 * May be null; the dialog then just closes on input.
	 */
	private final InputDialog.IInputHandler inputHandler;
    public PasswordInputDialog(Context context, InputDialog.IInputHandler inputHandler) 
    {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.inputHandler = inputHandler;
    }

	private PasswordInputView calculatorView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.password_input);
        calculatorView = (PasswordInputView) findViewById(R.id.myview);
		calculatorView.setInputHandler(this);
	}
	/**
	 * The key held down. Repeated key-down events for it skip speaking until onKeyUp resets this
	 * to -1.
	 */
	private int lastKeyCode = -1;
	
	/**
	 * Indexed by keyCode minus KEYCODE_0, relying on the digit key codes being consecutive:
	 * KEYCODE_0 gives 10, KEYCODE_1 gives 0 and KEYCODE_9 gives 8.
	 */
	private int keyMap[] = {10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
    	if(lastKeyCode != keyCode)
    	{
    		lastKeyCode = keyCode;
            switch (keyCode)
            {
    			case KeyEvent.KEYCODE_1:
    			case KeyEvent.KEYCODE_2:
    			case KeyEvent.KEYCODE_3:
    			case KeyEvent.KEYCODE_4:
    			case KeyEvent.KEYCODE_5:
    			case KeyEvent.KEYCODE_6:
    			case KeyEvent.KEYCODE_7:
    			case KeyEvent.KEYCODE_8:
    			case KeyEvent.KEYCODE_9:
    			case KeyEvent.KEYCODE_0:
    				// All digits share one branch through keyMap; the centre and delete keys use
    				// command indices 9 and 11 directly.
    				calculatorView.speak(keyMap[keyCode-KeyEvent.KEYCODE_0]);
    				return true;
            	case KeyEvent.KEYCODE_DPAD_CENTER:
            	{
            		calculatorView.speak(9);
            		return true;
            	}
            	case KeyEvent.KEYCODE_DEL:
            	{
            		calculatorView.speak(11);
            		return true;
            	}
            }
    	}
        // The menu key is consumed on press, and its release runs the same command as delete.
        if ( keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, msg);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent msg) 
    {
    	lastKeyCode = -1;
        switch (keyCode)
        {
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_0:
				calculatorView.doCmd(keyMap[keyCode-KeyEvent.KEYCODE_0]);
				break;
        	case KeyEvent.KEYCODE_DPAD_CENTER:
        		calculatorView.doCmd(9);
        		break;
        	case KeyEvent.KEYCODE_DEL:
	        case KeyEvent.KEYCODE_MENU:
        		calculatorView.doCmd(11);
        		break;
            default:
                return super.onKeyUp(keyCode, msg);
        }
        return true;
    }


}
