/*
 * Calls DataManager's search and detail requests with the context from standInApp and checks what
 * their listeners receive. It also checks which toast Utilities.handleErrors picks and how Video
 * parses incomplete JSON. search blocks in waitFor until the listener's done flag is set, so every
 * assertion sees a completed call; a failure sets exception and leaves videos null.
 */
package bbbb.aaaa.youtubeapp;

import static bbbb.aaaa.youtubeapp.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** DataManager's calls against the video search stand-in, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Each test gets a fresh context from standInApp, and every DataManager call below runs on it.
     */
    private final Context context = standInApp();

    private static class Search implements DataManager.OnSearchVideosCompleteListener {
        ArrayList<Video> videos;
        String nextPageToken;
        String query;
        String order;
        ServiceException exception;
        boolean done;

        @Override
        public void onSearchVideoCompleted(ArrayList<Video> videos, String nextPageToken, String query, String order, ServiceException exception) {
            this.videos = videos;
            this.nextPageToken = nextPageToken;
            this.query = query;
            this.order = order;
            this.exception = exception;
            done = true;
        }
    }

    private Search search(String query, String order, String pageToken) {
        Search search = new Search();
        DataManager.searchYoutube(context, query, order, pageToken, search);
        waitFor(() -> search.done);
        return search;
    }

    @Test
    public void searchHandsOnPagesUntilNoTokenIsLeft() {
        // An empty page token asks for the first page; the query and order come back unchanged
        // with the results.
        Search first = search("home exercise", "viewCount", "");
        assertEquals(10, first.videos.size());
        assertEquals("home exercise", first.query);
        assertEquals("viewCount", first.order);
        assertEquals("Inner Thighs Exercise Routine", first.videos.get(0).getTitle());
        assertTrue(first.videos.get(0).getImagePath().endsWith(".png"));
        // Three pages in all: the inner call fetches page two with the first token, and the outer
        // call fetches page three with page two's token. The last page holds 5 results and no
        // token, which ends paging.
        Search last = search("home exercise", "viewCount", search("home exercise", "viewCount", first.nextPageToken).nextPageToken);
        assertEquals(5, last.videos.size());
        assertNull(last.nextPageToken);
    }

    @Test
    public void videoDetailsHandOnTheDescription() {
        // A null page token still returns the first page of results.
        String id = search("home exercise abs", "relevance", null).videos.get(1).getVideoId();
        final String[] description = new String[1];
        DataManager.getVideoDetails(context, id, (text, exception) -> description[0] = text);
        waitFor(() -> description[0] != null);
        assertEquals("Five plank moves you can do on a mat at home.", description[0]);
    }

    @Test
    public void failuresReachTheListenerAfterTheirToast() {
        Search refused = search("home", "relevance", "no-such-page");
        // An unknown page token gets a 400 answer, which reaches the listener after handleErrors
        // has shown its toast.
        assertEquals(400, refused.exception.getCode());
        assertNull(refused.videos);
        assertEquals("Sorry, Something went wrong!", ShadowToast.getTextOfLatestToast());

        // Offline, the listener gets code -1009 and still receives the query it was called with.
        setOnline(false);
        Search offline = search("home", "relevance", "");
        assertEquals(-1009, offline.exception.getCode());
        assertEquals("home", offline.query);
    }

    @Test
    public void handleErrorsPicksTheToastByCode() {
        // Parallel arrays pair each code with the toast it should produce; 404 gets the generic
        // message, as the 400 above does.
        int[] codes = {-1009, -1001, 500, 404};
        String[] toasts = {"No internet connection, please check your connection", "Please check your internet connection and retry",
                "Could not connect to server, please retry", "Sorry, Something went wrong!"};
        for (int i = 0; i < codes.length; i++) {
            Utilities.handleErrors(context, new ServiceException("", codes[i]), DataManager.ServiceType.SEARCH, null);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void videoFromJsonLeavesMissingFieldsEmptyOrNull() {
        // For an empty object the ETag falls back to an empty string, while the other getters
        // return null.
        Video bare = new Video(JsonParser.parseString("{}").getAsJsonObject());
        assertEquals("", bare.getETag());
        assertNull(bare.getVideoId());
        assertNull(bare.getTitle());
        assertNull(bare.getImagePath());

        // Members that are present but null or empty give empty strings, except the video id,
        // which stays null for an empty id object.
        Video partial = new Video(JsonParser.parseString(
                "{\"etag\":null,\"id\":{},\"snippet\":{\"title\":null,\"thumbnails\":{\"medium\":{}}}}").getAsJsonObject());
        assertEquals("", partial.getETag());
        assertNull(partial.getVideoId());
        assertEquals("", partial.getTitle());
        assertEquals("", partial.getDescription());
        assertEquals("", partial.getImagePath());
    }
}
