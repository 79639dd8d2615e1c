/*
 * Finds public methods by reflection and invokes them, turning every failure into null or a
 * caller-given fallback instead of an exception.
 */
package com.elvator.common;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtil {
    private static final String TAG = "d";

    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null || TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            // getMethod sees only public methods, inherited ones included.
            return clazz.getMethod(name, parameterTypes);
        } catch (SecurityException | NoSuchMethodException e) {
            return null;
        }
    }

    public static Object invokeSafely(Object receiver, Object fallback, Method method, Object... args) {
        if (method == null) {
            return fallback;
        }
        try {
            return method.invoke(receiver, args);
        } catch (Exception e) {
            Log.e(TAG, "Exception in invoke: " + e.getClass().getSimpleName());
            return fallback;
        }
    }
}
