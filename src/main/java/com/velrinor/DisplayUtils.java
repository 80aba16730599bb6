/*
 * Two helpers reading the app's resources: a boolean flag for dynamic columns, and the display's
 * shorter side.
 */
package com.velrinor;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    static boolean hasDynamicColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.dynamic_columns);
    }

    /**
     * The display's shorter side in pixels.
     */
    static int getReferenceWidth(Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1080 by 1920 gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
