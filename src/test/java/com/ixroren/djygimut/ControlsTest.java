/*
 * Checks two custom controls under Robolectric: that a ColumnGridLayoutManager built with span 2
 * reports a wider span when its RecyclerView is wider than the configured screen, and that a
 * CustomCheckboxPreference row lets a long title wrap. The helper sets the screen qualifiers,
 * hosts the RecyclerView at a fixed width inside a fresh activity and idles the main looper so
 * that layout has run before the span is read.
 */
package com.ixroren.djygimut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
    /**
     * Lays out, at 1600 pixels wide, a RecyclerView given a ColumnGridLayoutManager(2) before or
     * after its first layout.
     */
    private RecyclerView layOutAt1600(String qualifiers, boolean managerBeforeLayout)
    {
        // Qualifiers must be set before the activity is built so that its display reports the
        // given width; at mdpi 1 dp is 1 pixel, so 1080dp is 1080 pixels against the 1600-pixel
        // view.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        // The fixed width does not depend on the screen, so the view can be made wider than the
        // display.
        root.addView(view, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        if (managerBeforeLayout)
            view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(root);
        // Idling runs the pending layout pass, so the view has been measured at 1600 pixels before
        // the span is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout)
            view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        return view;
    }

    private static int span(RecyclerView view)
    {
        // The cast holds only while ColumnGridLayoutManager extends GridLayoutManager.
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void columnGridWidensTheSpanAsTheViewGrows()
    {
        // The class's worked example: display 1080, span 2, view 1600 wide gives 3.
        assertEquals(3, span(layOutAt1600("w1080dp-h1920dp-mdpi", true)));
        assertEquals(3, span(layOutAt1600("w1080dp-h1920dp-mdpi", false)));
        // A phone keeps its span.
        assertEquals(2, span(layOutAt1600("w360dp-h640dp-mdpi", true)));

        // Attached again, as when its screen is revisited, the view keeps its span.
        RecyclerView view = layOutAt1600("w1080dp-h1920dp-mdpi", true);
        // Removing the view and adding it back detaches and reattaches it; addView without
        // parameters reuses its existing 1600-pixel layout params, so the span must stay 3 and not
        // fall back to the 2 it was built with.
        ViewGroup root = (ViewGroup) view.getParent();
        root.removeView(view);
        root.addView(view);
        assertEquals(3, span(view));
    }

    @Test
    public void checkboxPreferenceTitleWraps()
    {
        // Preference layouts resolve their attributes from the preference theme, so the context is
        // wrapped in PreferenceThemeOverlay before the preference and its row are made.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title far too long to stand on one line of a preference screen");
        // Made as a preference screen makes its rows: the layout, then the widget in its frame.
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(),
                (ViewGroup) row.findViewById(android.R.id.widget_frame));
        // The test holder wraps the inflated row, so the bind finds the title and widget views
        // just as it would in a preference list.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        TextView title = (TextView) row.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // More than one allowed line is what lets the long title wrap rather than be cut off at
        // one line.
        assertTrue(title.getMaxLines() > 1);
    }
}
