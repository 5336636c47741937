/*
 * Reads screen facts from a Context's resources for sizing grids.
 */
package com.daldavik.KORsing;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return whether grids adapt their column count to their width.
     */
    public static boolean useAdaptiveColumns(Context context) {
        // The value comes from a boolean resource, so it can differ by device configuration.
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * @return the shorter side of the screen in pixels: the width in portrait.
     */
    public static int getReferenceWidthPx(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080 by 1920 screen this is 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
