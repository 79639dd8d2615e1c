/*
 * Full-screen PIN pad drawn by hand. A white strip on top shows the entered digits, and a 3x4 grid
 * below holds 1-9, an optional forgot-password cell, 0 and delete. Touch down speaks the cell
 * under the finger, sliding into another cell vibrates and speaks it, and lifting commits that
 * cell through handleKeyPress. After the fourth digit the text goes to inputHandler, which must be
 * set before any press. With accessibility on, hover events are replayed through the touch
 * handler.
 */
package com.elvator.financial.secure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.CommonUtils;
import com.elvator.common.MotionEventCompat;
import com.elvator.common.SpeakServiceClient;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util2;
import com.elvator.financial.R;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

public class PasswordInputView extends View {

    private Paint paint = new Paint();
    private boolean touching;
    private int pressedKey;
    public void speakKey(int pressedKey) {
        // Cells 0-11 speak their label, except the blank cell 9; -1, a touch above the grid, reads
        // out what has been entered so far or says that nothing has been entered.
        if (pressedKey > -1) {
            if (pressedKey <= 11) {
                String text = keyLabels[pressedKey];
                if (!TextUtils.isEmpty(text)) {
                    speak(getContext(), text);
                }
            }
        } else {
            if (inputBuffer.length() > 0) {
                speak(getContext(), getContext().getString(R.string.you_have_entered) + inputBuffer.toString());
            } else {
                speak(getContext(), getContext().getString(R.string.you_have_not_entere_1));
            }
        }
    }

    private Context context;
    public PasswordInputView(Context context) {
        super(context);
        init(context);
    }

    public PasswordInputView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private int viewWidth, viewHeight;
    private int keypadWidth, keypadHeight, keypadTop;
    private int inputRight;
    private float columnWidth, rowHeight;

    private String [] keyLabels;
    private InputDialog.IInputHandler inputHandler;

    private void init(Context context) {
        this.context = context;
        touching = false;
        pressedKey = -1;

        // The order is row-major, matching keyIndexAt: index = row * 3 + column. Cell 9 stays
        // blank until enableForgotPassword fills it.
        keyLabels = new String [] {
                "1", "2", "3",
                "4", "5", "6",
                "7", "8", "9",
                "", "0", context.getString(R.string.delete) };
    }

    private void speak(Context context, String label) {
        SpeakServiceClient.getInstance().speakOnce(label);
    }

    private StringBuffer inputBuffer = new StringBuffer();

    public void handleKeyPress(int k) {
        // Rejects -1 from touches above the grid and any index outside the 12 cells.
        if (k < 0 || k > 11) {
            return;
        }
        String label = keyLabels[k];
        // Delete is found by comparing the label; with an empty buffer, only the vibration and the
        // sound happen.
        if (label.equalsIgnoreCase(getContext().getString(R.string.delete))) {
            if (inputBuffer.length() > 0) {
                char ch = inputBuffer.charAt(inputBuffer.length() - 1);
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                SpeakServiceClient.getInstance().speakOnce(getContext().getString(R.string.delete) + ch);
            }
            CommonUtils.vibrateTick(context);
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
        } else {
            if (label.equalsIgnoreCase(getContext().getString(R.string.forgot_password))) {
                CommonUtils.vibrateTick(context);
                Util2.playEffect(Util2.EffectType.EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK);
                // The forgot label itself is sent as the input; PasswordDialogHelper.onInput
                // compares it with the same string to route it.
                inputHandler.onInput(label);
                return;
            }
            CommonUtils.vibrateTick(context);
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_COMPLETE);
            inputBuffer.append(label);
            // Reports exactly when the fourth character lands; the buffer is kept, and emptying it
            // is left to clearInput.
            if (inputBuffer.length() == 4) {
                inputHandler.onInput(inputBuffer.toString());
            }
        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Layout is recomputed on every draw: the grid takes the bottom 80% of the height, and
        // each cell is a third of the width by a quarter of the grid height, e.g. 300x1000 gives
        // grid top 200 and cells 100x200. keyIndexAt relies on these values from the latest draw.
        keypadHeight = (int) (viewHeight * 0.8);
        keypadTop = viewHeight - keypadHeight;
        keypadWidth = viewWidth;
        inputRight = viewWidth;
        // keypadWidth / 3 is integer division, so any remainder pixels fall outside the three
        // columns.
        columnWidth = keypadWidth / 3;
        rowHeight = keypadHeight / 4;

        paint.setColor(Color.WHITE);
        // Both rectangles are built on the first draw and reused afterwards.
        if(backgroundRect == null) {
            backgroundRect = new Rect(0,0, viewWidth, keypadTop);
        }
        c.drawRect(backgroundRect, paint);

        paint.setColor(Color.BLACK);
        if(keypadRect == null) {
            keypadRect = new Rect(0, keypadTop, keypadWidth, keypadTop + keypadHeight);
        }
        c.drawRect(keypadRect, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);

        float y = keypadTop;

        // draw vertical dividing lines
        float x = 0;
        for (int i = 0; i < 2; ++i) {
            x += columnWidth;
            c.drawLine(x, keypadTop, x, keypadTop + keypadHeight, paint);
        }

        // draw horizontal dividing lines
        x = keypadWidth;
        y = keypadTop;
        for (int i = 0; i < 3; ++i) {
            y += rowHeight;
            c.drawLine(0, y, x, y, paint);
        }

        // draw key labels
        y = keypadTop;
        float textHeight = 40;
        paint.setColor(Color.WHITE);
        paint.setTextSize(textHeight);
        for (int r = 0; r < 4; ++r) {
            y += rowHeight;
            x = - columnWidth;
            for (int i = 0; i < 3; ++i) {
                x += columnWidth;
                String label = keyLabels[r * 3 + i];
                float textWidth = paint.measureText(label);
                // Centres the label in its cell; a label wider than the cell, such as a long
                // forgot-password text, starts 10 px in instead.
                float dx = (columnWidth - textWidth) / 2;
                if (dx < 0) {
                    dx = 10;
                }
                // The baseline sits half the spare height above the row's bottom line, e.g. a row
                // of 200 and text of 40 put it 80 px above.
                c.drawText(label, x + dx, y - (rowHeight - textHeight)/2, paint);
            }
        }

        // draw input buffer
        paint.setColor(Color.BLACK);
        paint.setTextSize(50);
        paint.setTypeface(Typeface.MONOSPACE);
        String text = inputBuffer.toString();
        float textWidth = paint.measureText(text);

        double top = keypadTop * 0.6;
        // Right-aligns the digits with a 10 px margin; with grid top 200, top is 120 and the
        // baseline lands at 200 - (120 - 50) / 2 = 165.
        int x0 = inputRight - (int)textWidth - 10;
        int y0 = keypadTop - (int)((top - 50)/2);
        c.drawText(text, x0, y0, paint);
    }

    // 根据是否启用无障碍服务决定是否分发触屏事件
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // When accessibility is off, hover is consumed and ignored; when it is on, a converted
        // event goes through onTouchEvent and is recycled once handled.
        if (SpeakServiceClient.getInstance().isAccessibilityEnabled(context)) {
            MotionEvent me = MotionEventCompat.toMouseEvent(event);

            boolean handled = onTouchEvent(me);

            me.recycle();

            return handled;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // 双击延迟50ms以内的，按双击的事件，后面的双击事件不处理
                recordDown(event);
                if(pendingDoubleTap && downTime >= moveTime && (downTime - moveTime) < 50) {
                    pendingDoubleTap = false;
                    return true;
                }
                pendingDoubleTap = false;

                touching = true;
                // A touch above the grid gives -1, which makes speakKey read back the entered
                // digits.
                pressedKey = keyIndexAt(event.getX(), event.getY());
                speakKey(pressedKey);

                postInvalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                recordPointers(event, false);

                if (touching) {
                    int k = keyIndexAt(event.getX(), event.getY());
                    // Feedback fires only when the finger crosses into another cell, not on every
                    // move event.
                    if (k != pressedKey) {
                        pressedKey = k;
                        CommonUtils.vibrateTick(context);
                        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
                        speakKey(pressedKey);
                        postInvalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                recordPointers(event, true);
                // The recorded pointer tracks are classified; a result of 258 leaves the lift
                // uncommitted, and touching stays set.
                int gesture = CommonUtils.recognizeGesture(downPointers, movePointers);
                if (gesture != 258) {
                    touching = false;

                    // The cell under the lift point is committed, not the one first touched, so
                    // sliding before lifting picks the final cell.
                    int k = keyIndexAt(event.getX(), event.getY());
                    handleKeyPress(k);

                    postInvalidate();

                }
                break;
            }
        }
        return true;
    }

    private int keyIndexAt(float x, float y) {
        int k = -1;
        if (y > keypadTop) {
            int i = (int) (x / columnWidth);
            int j = (int) ((y - keypadTop) / rowHeight);
            // Example for a 300x1000 view: (150, 650) gives column 1 and row 2, so index 7, label
            // 8.
            k = j * 3 + i;
        }
        return k;
    }
    public void setInputHandler(InputDialog.IInputHandler ih) {
        this.inputHandler = ih;
    }

    public void enableForgotPassword() {
        // Cell 9 gets the forgot label, which handleKeyPress then recognises by string, and any
        // partial input is cleared.
        keyLabels[9] = getContext().getString(R.string.forgot_password);
        clearInput();
    }

    public void clearInput() {
        inputBuffer.setLength(0);
        postInvalidate();
    }

    private float downX, downY, moveX, moveY;
    private long downTime, moveTime;
    private boolean pendingDoubleTap = false;

    private List<TouchPoint> downPointers = new ArrayList<>();
    private List<TouchPoint> movePointers = new ArrayList<>();

    private Rect keypadRect = null;
    private Rect backgroundRect = null;
    /**
     * Starts fresh tracks at each down: downPointers follows the first pointer, and movePointers
     * follows a second pointer if present.
     */
    protected void recordDown(MotionEvent event) {
        downX = event.getX(0);
        downY = event.getY(0);
        downTime = event.getEventTime();

        downPointers.clear();
        downPointers.add(new TouchPoint((int) downX, (int) downY, downTime));
        movePointers.clear();
        if (event.getPointerCount() > 1) {
            movePointers.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), downTime));
        }
    }

    /**
     * Appends the current positions to the tracks; moveTime also feeds the 50 ms check in
     * onTouchEvent.
     */
    protected void recordPointers(MotionEvent event, boolean up) {
        moveX = event.getX(0);
        moveY = event.getY(0);
        moveTime = event.getEventTime();

        if (event.getPointerCount() == 1) {
            downPointers.add(new TouchPoint((int) moveX, (int) moveY, moveTime));
        } else if (event.getPointerCount() >= 2) {
            downPointers.add(new TouchPoint((int) moveX, (int) moveY, moveTime));
            movePointers.add(new TouchPoint((int) event.getX(1), (int) event.getY(1), event.getEventTime()));
        }
    }
}
