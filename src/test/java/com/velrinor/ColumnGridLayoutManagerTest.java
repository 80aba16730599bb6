/*
 * Lays out a ColumnGridLayoutManager in a grid 1000 pixels wide under the default Robolectric
 * display and reads back its column count. It covers three cases: dynamic columns on, the grid
 * attached a second time, and the dynamic_columns resource turned off.
 */
package com.velrinor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The column rule of the grid, on a display whose shorter side is 320 pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * Lays out a grid 1000 pixels wide with a base of two columns and returns its column count.
     */
    private static int columnsOf(Context context, Activity activity)
    {
        final RecyclerView grid = new RecyclerView(context);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        grid.setLayoutManager(manager);
        // The fixed width of 1000 is what the column count is computed against.
        activity.setContentView(grid, new ViewGroup.LayoutParams(1000, 100));
        // Runs the pending layout pass, so the span count reflects the grid's width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void dynamicColumnsTakeTheCountWhoseWidthIsNearestTheReferenceWidthByTheBase()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 320 / 2 = 160 pixels a column; 1000 / 6 = 166 is the nearest.
        assertEquals(6, columnsOf(activity, activity));
    }

    /**
     * If the base were replaced by the six columns of the first layout, the reference width would
     * shrink to about 53 pixels and the count would change. It stays 6 because the base is still
     * 2.
     */
    @Test
    public void attachedAgainTheGridKeepsItsBase()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        columnsOf(activity, activity);
        final RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.setContentView(new View(activity));
        activity.setContentView(grid, new ViewGroup.LayoutParams(1000, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutDynamicColumnsTheCountStays()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Resources base = activity.getResources();
        final Resources fixedColumns = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public boolean getBoolean(int id)
            {
                // Only dynamic_columns reads as false. Every other boolean comes from the real
                // resources.
                return (id != R.bool.dynamic_columns) && super.getBoolean(id);
            }
        };
        // The manager gets the altered resources through this wrapper, while the grid still goes
        // into the real activity.
        final Context context = new ContextWrapper(activity)
        {
            @Override
            public Resources getResources()
            {
                return fixedColumns;
            }
        };
        assertEquals(2, columnsOf(context, activity));
    }
}
