/*
 * Checks that the launcher's list shows three cells in order, each a TextView with its screen's
 * title. It also checks that clicking a cell starts the matching screen, as seen through
 * Robolectric's record of started activities.
 */
package com.solrovio.lagudennycaknanlosdol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eachCellShowsItsScreenTitleAndATapStartsThatScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView screens = activity.findViewById(R.id.screens);
        // The two arrays are parallel: the title at index i belongs to the activity class at index
        // i.
        int[] titles = {R.string.audioplayer_1592924378_56ebea12aa,
                R.string.audioplayer_1592924381_5998b29b32, R.string.audioplayer_1592924381_5b64b5980f};
        Class<?>[] started = {AudioplayerActivity.class,
                Audioplayer_1592924381_5998b29b32.class, Audioplayer_1592924381_5b64b5980f.class};

        // getChildCount counts only laid-out children, so this also requires all three cells to be
        // bound at once. findViewHolderForAdapterPosition below relies on that.
        assertEquals(3, screens.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = screens.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(activity.getString(titles[i]), ((TextView) cell).getText().toString());
            cell.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            assertEquals(started[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
