/*
 * Full-screen dialog that hosts PasswordInputView and lets a hardware keypad drive it: the first
 * key-down of a key speaks it, and the key-up performs it. The view reports a 4-digit entry or the
 * forgot-password label through onInput, which dismisses the dialog and hands the text to the
 * matching handler. The static show methods attach a dismiss listener that finishes the activity
 * when the dialog closes without input, for example on back, and dismissedByInput tells the two
 * cases apart.
 */
package com.elvator.financial.secure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elvator.financial.R;
import com.elvator.support.app.InputDialog;

public class PasswordDialogHelper extends Dialog implements InputDialog.IInputHandler {

    private PasswordInputView passwordView;
    private final InputDialog.IInputHandler inputHandler;

    private final InputDialog.IInputHandler forgotHandler;

    private int lastKeyCode;
    private int [] keyCodeMap;
    /**
     * Set in onInput before dismiss, so the dismiss listeners see it and leave the activity
     * running.
     */
    private boolean dismissedByInput = false;
    public PasswordDialogHelper(Context context, InputDialog.IInputHandler inputHandler) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.inputHandler = inputHandler;
        this.forgotHandler = null;

        // -1 means no key is held, so the next key-down is treated as a fresh press.
        lastKeyCode = -1;
        // 数字键 0-9 对应的按键序号
        keyCodeMap = new int [] {
                10, 0,
                1, 2, 3,
                4, 5, 6,
                7, 8, 9
        };
    }

    public static void showPasswordDialog(Activity activity, InputDialog.IInputHandler inputHandler) {
        showPasswordDialogOnDismiss(activity, inputHandler, false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.financial_password_input);
        passwordView = findViewById(R.id.myview);
        passwordView.setInputHandler(this);

        // The forgot label appears on the keypad only when a forgot handler exists, so onInput
        // never passes it to a null forgotHandler.
        if (forgotHandler != null) {
            passwordView.enableForgotPassword();
        }
    }

    @Override
    public void onInput(String text) {
        dismissedByInput = true; // 禁用返回事件
        dismiss();
        // The view sends the forgot-password label itself as the text, so a string compare picks
        // the branch.
        if (TextUtils.equals(text, getContext().getString(R.string.forgot_password))) {
            forgotHandler.onInput(text);
        } else {
            if (inputHandler != null) {
                inputHandler.onInput(text);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key repeat sends further key-downs with the same code; only the first one speaks, and
        // repeats fall through to the default handling.
        if (lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            // The centre key acts on cell 9, the forgot-password slot, and DEL acts on cell 11,
            // delete.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {  // OK - forgot password
                passwordView.speakKey(9);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DEL) { // Back - delete
                passwordView.speakKey(11);
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    passwordView.speakKey(keyCodeMap[keyCode - KeyEvent.KEYCODE_0]);
                    return true;
                default:
                    break;
            }
        }

        // Menu is swallowed on key-down; its key-up deletes, the same as DEL.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key clears the repeat guard, so the next press speaks again.
        lastKeyCode = -1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {  // OK - forgot password
            passwordView.handleKeyPress(9);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL
                || keyCode == KeyEvent.KEYCODE_MENU) { // Back - delete
            passwordView.handleKeyPress(11);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                passwordView.handleKeyPress(keyCodeMap[keyCode - KeyEvent.KEYCODE_0]);
                return true;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * finishOnDismiss lets callers choose whether closing the dialog without entering a password,
     * for example with back, also ends the activity.
     */
    public static void showPasswordDialogOnDismiss(final Activity activity, InputDialog.IInputHandler inputHandler, boolean finishOnDismiss) {
        PasswordDialogHelper dlg = new PasswordDialogHelper(activity, inputHandler);
        dlg.setOnDismissListener(dialogInterface -> {
            if (finishOnDismiss && !dlg.dismissedByInput) {
                activity.finish();
            }
        });
        dlg.show();
    }

    public PasswordDialogHelper(Context context, InputDialog.IInputHandler inputHandler, InputDialog.IInputHandler forgotHandler) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.inputHandler = inputHandler;
        this.forgotHandler = forgotHandler;

        lastKeyCode = -1;
        keyCodeMap = new int [] {
                10, 0,
                1, 2, 3,
                4, 5, 6,
                7, 8, 9
        };
    }

    /**
     * Always finishes the activity unless the dialog closed through input.
     */
    public static void showPasswordDialogWithForgot(final Activity activity, InputDialog.IInputHandler inputHandler, InputDialog.IInputHandler forgotHandler) {
        PasswordDialogHelper dlg = new PasswordDialogHelper(activity, inputHandler, forgotHandler);
        dlg.setOnDismissListener(dialogInterface -> {
            if (!dlg.dismissedByInput) {
                activity.finish();
            }
        });
        dlg.show();
    }
}
