/*
 * One Robolectric test drives a full round trip: launch the home screen, tap the first video row,
 * start VideoActivity from the intent MainActivity asked to start, then check the player, favorite
 * toggling, share, copy and the result sent back. The title and description asserted are those of
 * the first search result the local server returns.
 */
package bbbb.aaaa.youtubeapp;

import static bbbb.aaaa.youtubeapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void videoScreenPlaysSharesCopiesFavoritesAndReportsBack() {
        MainActivity main = launchMain();
        ListView list = videoList(main);
        // Clicking a freshly built row 0 starts VideoActivity for a result; the shadow records the
        // intent instead of launching it.
        list.getAdapter().getView(0, null, list).performClick();
        Intent videoIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        String id = videoIntent.getStringExtra("id");
        String url = "https://www.youtube.com/watch?v=" + id;

        // Built from the recorded intent so VideoActivity receives the same id extra a real launch
        // would.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, videoIntent).setup().get();
        // The player fragment's view is a TextView that names the video once loadVideo has run.
        assertEquals("Playing " + id, ((TextView) video.getFragmentManager().findFragmentById(R.id.youtube_fragment).getView()).getText());
        assertEquals("10 Minute Home Abs Exercise", ((TextView) video.findViewById(R.id.title_view)).getText());
        assertEquals("A short core routine with no equipment.", ((TextView) video.findViewById(R.id.description_view)).getText());

        video.findViewById(R.id.favorite_button).performClick();
        assertTrue(DatabaseHelper.checkFavorite(video, id));
        video.findViewById(R.id.favorite_button).performClick();
        assertFalse(DatabaseHelper.checkFavorite(video, id));
        // The third tap adds it again, so the video ends as a favorite and favChanged is expected
        // true below.
        video.findViewById(R.id.favorite_button).performClick();

        video.findViewById(R.id.share_button).performClick();
        assertTrue(started(video).getStringExtra(Intent.EXTRA_TEXT).contains(url));
        video.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) video.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold the bare watch URL, while the share text only has to contain it.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Left before the first ad's 20 seconds: only the favorite change goes back.
        video.finish();
        // finish() does not destroy the activity here; the shadow keeps the result code and intent
        // set for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        Intent result = shadowOf(video).getResultIntent();
        assertTrue(result.getBooleanExtra("favChanged", false));
        assertFalse(result.getBooleanExtra("showAd", true));

        // After enough viewing time the home screen shows its interstitial.
        shadowOf(main).receiveResult(videoIntent, Activity.RESULT_OK, new Intent().putExtra("showAd", true));
        // Reads the first log entry under tag InterstitialAd, so this must be the first
        // interstitial shown in the test.
        assertEquals("showed " + main.getString(R.string.admob_interstitial), ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }
}
