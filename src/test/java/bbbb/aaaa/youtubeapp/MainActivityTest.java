/*
 * Drives MainActivity through TestSupport's launch helpers and checks the list rows, drawer, sort
 * menu, favorites star, reminder alarm and app rows. titles reads the rows, and types gives each
 * row's view type: in these tests 0 is a video, 1 the loading row at the end and 2 the error row.
 * waitForList lets a pending page load finish before the rows are read.
 */
package bbbb.aaaa.youtubeapp;

import static bbbb.aaaa.youtubeapp.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Title of the first video in relevance order, which is also the order at launch.
     */
    private static final String FIRST = "10 Minute Home Abs Exercise";

    @Test
    public void homeListShowsFirstPageInRelevanceOrder() {
        MainActivity activity = launchMain();
        assertEquals("Home Exercises", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(FIRST, "Back Pain Relief Exercise at Home",
                "Glute Bridge Home Exercise", "Full Body Home Exercise for Beginners", "Push Up Progressions at Home",
                "Neck Strength Exercise Routine", "Shoulder Mobility at Home", "Biceps Exercise With a Backpack",
                "Diamond Push Up Exercise", "Forearms Exercise With a Water Bottle"), titles(videoList(activity)));
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilNoTokenComesBack() {
        MainActivity activity = launchMain();
        ListView list = videoList(activity);
        scrollToEnd(list);
        // Ten videos plus a type-1 row at the end: reaching the end starts the next page and shows
        // the loading row until that page arrives.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1), types(list));
        waitForList(activity);
        assertEquals(20, titles(list).size());
        scrollToEnd(list);
        waitForList(activity);
        // The third page adds five, and a set checks that none of the 25 titles repeats.
        assertEquals(25, new HashSet<>(titles(list)).size());
        assertEquals(FIRST, titles(list).get(0));

        // The last page came back without a token, so another scroll to the end adds no loading
        // row and the count stays at 25.
        scrollToEnd(list);
        assertFalse(types(list).contains(1));
        assertEquals(25, list.getAdapter().getCount());
    }

    @Test
    public void drawerCategoriesNarrowTheSearchAndBackLeavesThem() {
        MainActivity activity = launchMain();
        ListView list = videoList(activity);
        // Row 2 narrows the search to Abs and adds the category to the title.
        clickDrawerRow(activity, 2);
        assertEquals("Home Exercises - Abs", activity.getSupportActionBar().getTitle());
        waitForList(activity);
        assertEquals(Arrays.asList(FIRST, "Plank Variations for a Strong Core"), titles(list));

        // Clicking the category that is already shown starts no load, so no loading row appears.
        clickDrawerRow(activity, 2);
        assertFalse(types(list).contains(1));
        // Row 1 returns to the plain search and the plain title.
        clickDrawerRow(activity, 1);
        assertEquals("Home Exercises", activity.getSupportActionBar().getTitle());
        waitForList(activity);
        assertEquals(10, titles(list).size());

        clickDrawerRow(activity, 13);
        waitForList(activity);
        assertEquals(Arrays.asList("Jump Rope for Calves", "Calf Raises on a Step"), titles(list));
        // Back from a category first returns to the plain list; only the second back finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Home Exercises", activity.getSupportActionBar().getTitle());
        waitForList(activity);
        assertEquals(10, titles(list).size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortOrdersReloadTheListAndTheCurrentOneDoesNothing() {
        MainActivity activity = launchMain();
        ListView list = videoList(activity);
        int[] items = {R.id.action_view_count, R.id.action_rated, R.id.action_recent, R.id.action_relevance};
        // The first title expected after each sort; relevance comes last, so the loop ends in the
        // order it started with.
        String[] firsts = {"Inner Thighs Exercise Routine", "Jump Rope for Calves", "Gentle Neck Stretches", FIRST};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            // A new order first clears the list to a single loading row, then reloads.
            assertEquals(Arrays.asList(1), types(list));
            waitForList(activity);
            assertEquals(firsts[i], titles(list).get(0));
        }
        // Picking the order already in use starts no reload.
        shadowOf(activity).clickMenuItem(R.id.action_relevance);
        assertFalse(types(list).contains(1));
    }

    @Test
    public void offlineLoadShowsToastAndErrorRowThatRetries() {
        setOnline(false);
        MainActivity activity = launchMain();
        ListView list = videoList(activity);
        assertEquals("No internet connection, please check your connection", ShadowToast.getTextOfLatestToast());
        // Offline, the first load ends in a toast and a single type-2 row; clicking that row once
        // the network is back retries the load.
        assertEquals(Arrays.asList(2), types(list));

        setOnline(true);
        list.getAdapter().getView(0, null, list).performClick();
        waitForList(activity);
        assertEquals(10, titles(list).size());
    }

    @Test
    public void starOnARowStoresTheFavoriteAndShowsTheMenuItem() {
        MainActivity activity = launchMain();
        ListView list = videoList(activity);
        assertFalse(favoritesItemShows(activity));

        list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_button).performClick();
        assertEquals("added to favorites!", ShadowToast.getTextOfLatestToast());
        assertEquals(FIRST, DatabaseHelper.getAllFavorites(activity).get(0).getTitle());
        // starOfFirstRow builds a fresh row view, so the icon shows the stored state and not just
        // the clicked view.
        assertEquals(R.drawable.favorite_icon_selected, starOfFirstRow(list));
        // The menu item shows once a favorite is stored and hides again when none is left.
        waitFor(() -> favoritesItemShows(activity));

        list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_button).performClick();
        assertEquals("removed from favorites!", ShadowToast.getTextOfLatestToast());
        assertFalse(DatabaseHelper.hasEntries(activity));
        assertEquals(R.drawable.favorite_icon, starOfFirstRow(list));
        waitFor(() -> !favoritesItemShows(activity));
    }

    private static int starOfFirstRow(ListView list) {
        ImageButton star = (ImageButton) list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_button);
        // Robolectric records which drawable resource the icon was created from, so the two star
        // states can be told apart.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstLaunchAsksForTheReminderTimeAndTheAlarmPostsTheNotification() throws Exception {
        // With no saved reminder time, the first launch shows a TimePickerDialog; confirming 8:30
        // stores it as "8,30", hour then minute.
        MainActivity activity = launchMainAsIs();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("8,30", new SessionManager(activity).getAlarmAt());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent delivers the broadcast to AlarmReceiver, whose
        // notification must open MainActivity.
        alarm.operation.send();
        waitFor(() -> !shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Home Exercises", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Row 17 is the fourth app row, settings, which opens a new time picker.
        clickDrawerRow(activity, 17);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(picker, again);
        again.cancel();
        waitFor(() -> true);
        // Cancelling keeps the time already saved.
        assertEquals("8,30", new SessionManager(activity).getAlarmAt());
    }

    @Test
    public void firstAlarmMovesToTheNextDayOnlyFromTheHourBeforeIt() {
        // Worked through at 13:20: an alarm at 13:00 has already passed, so it moves to tomorrow,
        // 23 h 40 min away, which rounds up to 24. An alarm at 15:00 is 1 h 40 min away and rounds
        // up to 2. The % 24 keeps hour + 2 a valid hour late in the evening, so 23 becomes 1.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The hour now is within the hour before the alarm: the first alarm is a day away.
        assertEquals(24, hoursUntilFirstAlarm(hour + ",0"));
        // Two hours ahead is not: it fires in the coming two hours.
        assertEquals(2, hoursUntilFirstAlarm((hour + 2) % 24 + ",0"));
    }

    /**
     * Saves the reminder time before MainActivity is created; the create step alone is enough to
     * schedule the alarm read back below.
     */
    private static long hoursUntilFirstAlarm(String alarmAt) {
        new SessionManager(standInApp()).setAlarmAt(alarmAt);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        long trigger = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
        // Rounded up: the alarm is on the hour, so it is less than a whole hour past the count.
        return (trigger - System.currentTimeMillis() + 3600000 - 1) / 3600000;
    }

    @Test
    public void drawerSharesRatesAndOpensMoreApps() {
        MainActivity activity = launchMain();
        // Row 14 is the first app row after the header and 13 titles, share, whose text ends with
        // the share link.
        clickDrawerRow(activity, 14);
        assertTrue(started(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.share_link)));

        // Row 15 is rate: online it opens the rating dialog with its stars, and offline it only
        // shows a toast.
        clickDrawerRow(activity, 15);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.star_1));
        setOnline(false);
        clickDrawerRow(activity, 15);
        assertEquals("No internet, please check your connection!", ShadowToast.getTextOfLatestToast());

        // Row 16 opens the more-apps address as a VIEW intent.
        clickDrawerRow(activity, 16);
        Intent moreApps = started(activity);
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals(activity.getString(R.string.more_apps_url), moreApps.getDataString());
    }
}
