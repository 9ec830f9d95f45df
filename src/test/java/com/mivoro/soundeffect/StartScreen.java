/*
 * Opens a screen named by the system property, or Audio103498 by default, through Screens.launch.
 * It prints the title and the text of each row of the screen's list view to standard output. It
 * then draws the window's decor view into an ARGB bitmap and writes that bitmap as a PNG named
 * after the screen.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens a screen from its launcher entry under Robolectric,
 * prints its title and the rows of its list, and saves a screenshot to target/screenshots/.
 * Run with: mvn -q test -Dtest=StartScreen [-Dscreen=Audio103499]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio103498");
        Activity activity = Screens.launch(screen);
        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("Screen: " + screen);
        System.out.println("Title:  " + activity.getTitle());
        for (String row : Screens.rows(list)) {
            System.out.println("Row:    " + row);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero width
        // or height. The class's native graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen + ".png");
        // This creates target/screenshots on the first run; its result is ignored because the
        // directory may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
