/*
 * Walks through the favorites screen starting from MainActivity. It stars two rows of the home
 * list, opens the screen from the menu, unstars one row there, opens the other on the video
 * screen, and then returns a favChanged result after removing that favorite from the database.
 * Each step is checked through the rows that titles and types read from the ListView, and the last
 * step checks that leaving the screen hides the favorites menu item on MainActivity.
 */
package bbbb.aaaa.youtubeapp;

import static bbbb.aaaa.youtubeapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Test
    public void favoritesScreenListsOpensAndDropsFavorites() {
        MainActivity main = launchMain();
        ListView list = videoList(main);
        list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_button).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.favorite_button).performClick();

        shadowOf(main).clickMenuItem(R.id.action_favories);
        // The new FavoritesActivity is built from the intent that MainActivity actually started.
        Intent favoritesIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, favoritesIntent).setup().get();
        ListView favoritesList = (ListView) favorites.findViewById(R.id.favorites_list);
        assertEquals(Arrays.asList("10 Minute Home Abs Exercise", "Back Pain Relief Exercise at Home"), titles(favoritesList));

        // Unstarring on this screen drops the row at once, without a reload through
        // onActivityResult.
        favoritesList.getAdapter().getView(0, null, favoritesList).findViewById(R.id.favorite_button).performClick();
        assertEquals(Arrays.asList("Back Pain Relief Exercise at Home"), titles(favoritesList));

        favoritesList.getAdapter().getView(0, null, favoritesList).performClick();
        Intent videoIntent = shadowOf(favorites).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), videoIntent.getComponent().getClassName());
        assertEquals("Back Pain Relief Exercise at Home", videoIntent.getStringExtra("title"));

        // Unstarred on the video screen: the list loads again and shows its no-items row.
        DatabaseHelper.removeVideo(favorites, videoIntent.getStringExtra("id"));
        // The favorite was removed from the database first, so the reload that favChanged triggers
        // finds nothing left.
        shadowOf(favorites).receiveResult(videoIntent, Activity.RESULT_OK, new Intent().putExtra("favChanged", true));
        assertEquals(Arrays.asList(3), types(favoritesList));

        shadowOf(favorites).clickMenuItem(android.R.id.home);
        assertTrue(favorites.isFinishing());
        // MainActivity's result is delivered by hand; once it arrives, the favorites menu item
        // must disappear because the database is empty.
        shadowOf(main).receiveResult(favoritesIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> !favoritesItemShows(main));
    }
}
