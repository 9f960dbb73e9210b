/*
 * Starts MainActivity under Robolectric with native graphics and prints the titles of the first
 * page the list shows. It then draws the activity's window into a bitmap and writes it to
 * target/screen.png. TestSupport does the launching and supplies the server address and the list
 * rows.
 */
package bbbb.aaaa.youtubeapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, on Robolectric and the stand-ins: runs the video search stand-in, points the
 * app at it, launches MainActivity as Android does, lets the first page load, prints the titles
 * that the list shows and saves the screen as target/screen.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launchMainAsIs();
        System.out.println("Home Exercises on " + TestSupport.SERVER.baseUrl() + ":");
        for (String title : TestSupport.titles(TestSupport.videoList(activity))) {
            System.out.println("  " + title);
        }
        // Lets the thumbnails arrive: Picasso hands on its results in batches, 200 ms apart.
        for (int i = 0; i < 10; i++) {
            // The real sleep gives background threads wall-clock time, and idleFor then advances
            // the paused main looper by 250 ms so that posted results run; ten rounds cover 2.5 s
            // of looper time.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so it captures the whole window,
        // action bar included.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }
}
