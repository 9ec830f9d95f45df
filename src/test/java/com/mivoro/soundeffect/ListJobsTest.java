/*
 * For every screen in Screens.ALL, launches it and reads each list row's title TextView. The
 * titles must match the screen's own track_titles resource array, in the same order.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Each screen opens from its launcher entry and lists its sounds. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    @Test
    public void screenListsItsSoundsInOrder() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            Resources resources = activity.getResources();
            String[] titles = resources.getStringArray(
                    resources.getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
            ListView list = activity.findViewById(android.R.id.list);
            ListAdapter adapter = list.getAdapter();
            List<String> shown = new ArrayList<>();
            // A null adapter gives an empty list, so a screen without one fails the comparison
            // instead of throwing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // getView with a null convertView builds a fresh row for each position.
                shown.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
            }
            assertEquals(screen, Arrays.asList(titles), shown);
        }
    }
}
