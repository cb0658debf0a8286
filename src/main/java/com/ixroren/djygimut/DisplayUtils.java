package com.ixroren.djygimut;

import android.content.Context;

/**
 * What ColumnGridLayoutManager needs to know of the display.
 */
public final class DisplayUtils
{
    public static int getDisplayWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Columns are adjusted on large screens only (at least 600dp on the shortest side), where a
     * list can grow well beyond the width of a phone.
     */
    public static boolean canAdjustColumns(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
