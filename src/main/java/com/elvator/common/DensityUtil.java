/*
 * Converts pixels to density-independent pixels with the context's display density.
 */
package com.elvator.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtil {

    public static int pxToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;
        // Adding 0.5 rounds to nearest: 45 px at density 2 gives 23.
        return (int) (px/density + 0.5f);
    }
}
