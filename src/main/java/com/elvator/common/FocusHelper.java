/*
 * Schedules focus and soft-keyboard display for an EditText 200 ms after the call, on a shared
 * static Handler.
 */
package com.elvator.common;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class FocusHelper {

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so that
     * thread must have one, such as the main thread; every posted runnable runs there.
     */
    private static final Handler handler = new Handler();

    public static void showSoftInputDelayed(final EditText editText) {
        final Context context = editText.getContext();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!editText.hasFocus()) {
                    editText.requestFocus();
                }
                // Focus is requested first either way. The listener registration and soft keyboard
                // happen only when Util2.isElvatorImeDefault is false.
                if (!Util2.isElvatorImeDefault(context)) {
                    // With a null callback, any results the service reports for this registration
                    // are dropped.
                    SpeakServiceClient.getInstance().registerIntCallback(1, null);
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 0);
                }
            }
        }, 200);
    }

}
