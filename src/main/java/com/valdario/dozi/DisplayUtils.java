package com.valdario.dozi;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the display.
 */
final class DisplayUtils
{
    private DisplayUtils() {}

    /**
     * The width that a grid's base column count is made for: the display's narrower side, in
     * pixels, which is its width when the device is held upright.
     */
    static int getReferenceWidthPixels( Context context )
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min( metrics.widthPixels, metrics.heightPixels );
    }

    /**
     * True when the display is wider than the reference width (held sideways, or a wide
     * display), so that a grid should have more columns than its base count.
     */
    static boolean shouldAdjustColumns( Context context )
    {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidthPixels( context );
    }
}
