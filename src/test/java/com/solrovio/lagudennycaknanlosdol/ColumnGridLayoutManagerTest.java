/*
 * Checks under Robolectric how the launcher's RecyclerView grid chooses its span count after being
 * re-attached at a width of 2000 px, under two device configurations that are both 800 dp wide. A
 * shared helper sets up the activity, detaches the list, lays it out, re-attaches it and reads the
 * span count from its GridLayoutManager. Each test only fixes the qualifiers and the expected
 * count.
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher's grid, re-attached twice 2000 px wide on an 800 px screen, two columns asked for. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The detach, layout and re-attach cycle runs twice, and each layout is 2000 by 800 px done
     * while the list is detached. The span count is read only afterwards, and the cast requires
     * the layout manager to be a GridLayoutManager.
     */
    private static int spanCountAt2000px() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView screens = activity.findViewById(R.id.screens);
        ViewGroup parent = (ViewGroup) screens.getParent();
        for (int i = 0; i < 2; i++) {
            parent.removeView(screens);
            screens.layout(0, 0, 2000, 800);
            parent.addView(screens);
        }
        return ((GridLayoutManager) screens.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void largeScreenPicksTheSpanCountClosestToTheScreenWideColumn() {
        // target column 800 / 2 = 400 px; 2000 px / 5 spans = 400 px
        assertEquals(5, spanCountAt2000px());
    }

    /**
     * On a normal-size screen with the same 800 dp width, the count is expected to stay at the two
     * asked for, despite the 2000 px layout.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-normal-port-mdpi")
    public void smallScreenKeepsTheSpanCountAskedFor() {
        assertEquals(2, spanCountAt2000px());
    }
}
