package com.soltevex.hardataradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: mvn test -Dtest=AppStart [-DstationDataURL=...].
 * Launches MainActivity as Android would, runs it for some seconds, prints the current station
 * and whether it plays, and saves the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // A -DstationDataURL property overrides the default station list.
        Settings.stationDataURL = System.getProperty("stationDataURL", Settings.stationDataURL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs for -Dseconds, 6 by default.
        AndroidHost.run(Long.getLong("seconds", 6) * 1000, () -> false);

        System.out.println("Station: " + MainActivity.currentStation);
        System.out.println("Playing: " + AndroidHost.isPlaying());

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels need the NATIVE graphics mode set on the class.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, where Maven's target folder is.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
