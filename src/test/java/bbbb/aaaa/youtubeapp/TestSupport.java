/*
 * Shared helpers for the app's Robolectric tests, used through static imports. Loading this class
 * starts the local YouTube Data API server held in SERVER and sets youtube.base.url, so that
 * property exists only after a test first touches a member here. The launch helpers build
 * MainActivity, then drive the main looper through waitFor until the video list has no loading
 * row. types and titles read the list adapter, while setOnline, clickDrawerRow, started and
 * scrollToEnd act through shadows, views and the list's private scroll listener.
 */
package bbbb.aaaa.youtubeapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.youtube.YouTubeDataApiServer;

/** Starts the video search stand-in once and points the app at it; waits for the app's background work. */
final class TestSupport {

    /**
     * Set once when the class initializes, so every test in the same loading of this class shares
     * one server; nothing here stops it.
     */
    static final YouTubeDataApiServer SERVER = startServer();

    private static YouTubeDataApiServer startServer() {
        try {
            // Port 0 lets the OS pick a free port; baseUrl later reports the one actually bound.
            YouTubeDataApiServer server = new YouTubeDataApiServer(0);
            server.start();
            System.setProperty("youtube.base.url", server.baseUrl());
            return server;
        } catch (IOException e) {
            // A static field initializer cannot throw a checked IOException, so a failed resource
            // read or bind is wrapped and the class fails to initialize.
            throw new UncheckedIOException(e);
        }
    }

    /** The application, with DataManager pointed at the stand-in. */
    static Context standInApp() {
        // Calling this static method first initializes the class, which starts SERVER and sets the
        // base URL before the application is handed out.
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the home screen with a reminder time saved, so no picker opens, and waits for page one. */
    static MainActivity launchMain() {
        new SessionManager(RuntimeEnvironment.getApplication()).setAlarmAt("7,0");
        return launchMainAsIs();
    }

    /**
     * Unlike launchMain it leaves saved settings as they are, so the test decides whether a
     * reminder time exists.
     */
    static MainActivity launchMainAsIs() {
        // setup() runs create, start, postCreate, resume and visible, so the views exist and are
        // attached before the list is polled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitForList(activity);
        return activity;
    }

    /** Turns the mobile and Wi-Fi networks that Utilities.checkInternetConnection asks about on or off. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Mobile is always cleared, so the online state rests on Wi-Fi alone: true installs a
        // connected Wi-Fi NetworkInfo, false leaves both types null.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, online ? wifi : null);
    }

    /** Taps a drawer row: 0 header, 1 to 13 the categories, 14 share, 15 rate, 16 more apps, 17 settings. */
    static void clickDrawerRow(MainActivity activity, int position) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.RecyclerView);
        // No window pass lays out views in these tests, and findViewHolderForAdapterPosition
        // returns null for a row never laid out, which performClick would turn into a
        // NullPointerException; the 3000 px height must fit the row asked for.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 3000);
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The started activity's intent, or the one a chooser wraps. */
    static Intent started(Activity activity) {
        // Takes the next intent off the shadow's queue, so repeated calls see later starts; with
        // none left it is null and the getAction call below throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A chooser carries the intent it offers in EXTRA_INTENT, so unwrapping it lets callers
        // read extras such as EXTRA_TEXT directly.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** Whether the home screen's menu shows its favorites item; the menu is rebuilt after a post. */
    static boolean favoritesItemShows(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_favories).isVisible();
    }

    static ListView videoList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.video_list);
    }

    /** Runs the main looper until the list shows no loading row. */
    static void waitForList(MainActivity activity) {
        final ListView list = videoList(activity);
        // Returns once no row has type 1, whether the list then shows videos, an error row or the
        // no-items row.
        waitFor(() -> !types(list).contains(1));
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            // Idling runs everything already queued on the main looper, including work other
            // threads posted since the last try.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // 500 tries with 20 ms sleeps cap the wait at roughly 10 seconds plus idle time
                // before the test fails.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The row types of VideoAdapter: 0 video, 1 loading, 2 error, 3 no items. */
    static List<Integer> types(ListView list) {
        List<Integer> types = new ArrayList<>();
        // getCount includes loading, error and no-items rows, so the result matches adapter
        // positions one for one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The titles that the video rows show. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) {
                // A null convertView makes getView build a fresh row, so rows off screen are read
                // as well.
                TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title_text_view);
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Scrolls the list to its last row and lets it settle, as the user's fling does. */
    static void scrollToEnd(ListView list) {
        // AbsListView has no public getter for its scroll listener, so the private
        // mOnScrollListener field is read by reflection.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        // Reports the last two rows as visible; with 6 rows it passes first 4, visible 2, total 6,
        // so the last visible index is 5, the final row.
        listener.onScroll(list, count - 2, 2, count);
        // Sent after onScroll so the listener already holds the end position when scrolling stops.
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
