package hu.welvirel.onlineradioapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;

import java.io.FileOutputStream;

/**
 * The start (see README): opens the app against the station server stand-in, prints the stations
 * on screen and saves a screenshot to target/screenshot.png. Left out of the plain test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher extends AppTest {

    @Test
    public void launch() throws Exception {
        MainActivity_ activity = start();
        System.out.println("Stations on screen:");
        for (String name : names(activity)) {
            System.out.println("  " + name);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
