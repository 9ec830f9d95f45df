package com.mivoro.soundeffect;

import android.app.Activity;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TlistProbeTest {
    @Test
    public void probe() throws Exception {
        Activity a = Screens.launch("Audio103498");
        Menu m = shadowOf(a).getOptionsMenu();
        System.out.println("MENU " + m);
        if (m != null) for (int i = 0; i < m.size(); i++) System.out.println("ITEM " + m.getItem(i) + " " + m.getItem(i).getClass() + " ap=" + m.getItem(i).getActionProvider());
        System.out.println("AB " + a.getActionBar());
    }
}
