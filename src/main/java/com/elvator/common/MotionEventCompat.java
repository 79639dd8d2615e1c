/*
 * Rewrites hover events as mouse-source touch events: hover enter, move and exit become down, move
 * and up. Source and down time are set through MotionEvent methods found by reflection. The static
 * lastDownTime carries the synthetic gesture's down time from enter to exit.
 */
package com.elvator.common;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MotionEventCompat {
    private static final Class<?> motionEventClass = MotionEvent.class;

    static {
        ReflectUtil.findMethod(motionEventClass, "getSource");
    }

    /**
     * Either method is null if lookup fails; the setters then do nothing.
     */
    private static final Method setSourceMethod =
            ReflectUtil.findMethod(motionEventClass, "setSource", int.class);
    private static final Method setDownTimeMethod =
            ReflectUtil.findMethod(motionEventClass, "setDownTime", long.class);

    private static long lastDownTime = 0;

    public static void setSource(MotionEvent event, int source) {
        ReflectUtil.invokeSafely(event, null, setSourceMethod, source);
    }

    public static void setDownTime(MotionEvent event, long downTime) {
        ReflectUtil.invokeSafely(event, null, setDownTimeMethod, downTime);
    }

    // Converts hover events into the matching mouse touch events
    public static MotionEvent toMouseEvent(MotionEvent event) {
        // Works on a copy, so the caller's event is left unchanged.
        MotionEvent mouseEvent = MotionEvent.obtain(event);
        // Trace: enter at uptime 1000 gives DOWN with down time 1000; moves give MOVE with 1000;
        // exit gives UP with 1000, since this local copy was taken before lastDownTime is reset to
        // 0.
        long downTime = lastDownTime;
        switch (mouseEvent.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                mouseEvent.setAction(MotionEvent.ACTION_DOWN);
                lastDownTime = downTime = SystemClock.uptimeMillis();
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                mouseEvent.setAction(MotionEvent.ACTION_UP);
                lastDownTime = 0;
                break;

            case MotionEvent.ACTION_HOVER_MOVE:
                mouseEvent.setAction(MotionEvent.ACTION_MOVE);
                break;

            default:
                downTime = event.getDownTime();
        }
        setSource(mouseEvent, InputDevice.SOURCE_MOUSE);
        setDownTime(mouseEvent, downTime);
        return mouseEvent;
    }
}
