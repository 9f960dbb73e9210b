/*
 * Checks when Appirater shows its rating prompt and which answers switch it off for good. Each
 * test starts from fresh Robolectric state on one plain Activity. prompt() drives the launch and
 * event counters to the point where the dialog first shows, and assertNoMorePrompts then adds five
 * more launches and events to prove the prompt stays away. ShadowDialog.reset clears the latest
 * dialog, so a later null check only sees dialogs opened after it.
 */
package bbbb.aaaa.youtubeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The app's classes are instrumented here, so that its clock is the one that ShadowSystemClock moves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "bbbb.aaaa.youtubeapp")
public class AppiraterTest {

    /**
     * A plain Activity, built and resumed, hosts the dialogs and receives the started store
     * intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Launches until the prompt shows: the third launch, with five significant events. */
    private Dialog prompt() {
        Appirater.appLaunched(activity);
        Appirater.appLaunched(activity);
        assertNull(ShadowDialog.getLatestDialog());
        for (int i = 0; i < 5; i++) {
            Appirater.significantEvent(activity);
        }
        // The five events from the loop above make this third launch enough, with no days passing.
        Appirater.appLaunched(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reset so that assertNoMorePrompts and the remind-later check only see dialogs opened
        // after this one.
        ShadowDialog.reset();
        return dialog;
    }

    private void assertNoMorePrompts() {
        // Five more rounds of both triggers would satisfy the event rule again, so a null result
        // means the prompt was switched off rather than not yet due.
        for (int i = 0; i < 5; i++) {
            Appirater.significantEvent(activity);
            Appirater.appLaunched(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void promptWaitsForLaunchesAndThenDaysOrEvents() {
        for (int i = 0; i < 3; i++) {
            Appirater.appLaunched(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Three launches with no events stay silent; three days later the fourth launch shows the
        // prompt, so elapsed days can replace events.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        Appirater.appLaunched(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lowRatingWithSendStopsPrompts() {
        Dialog dialog = prompt();
        dialog.findViewById(R.id.star_2).performClick();
        assertEquals(activity.getString(R.string.i_dislike_app), ((TextView) dialog.findViewById(R.id.expression_text_view)).getText());
        dialog.findViewById(R.id.send_button).performClick();
        assertFalse(dialog.isShowing());
        assertNoMorePrompts();
    }

    @Test
    public void highRatingOpensTheStoreAndStopsPrompts() {
        Dialog dialog = prompt();
        dialog.findViewById(R.id.star_5).performClick();
        // Runs the main-looper work due within the next 10 ms before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=bbbb.aaaa.youtubeapp", store.getDataString());
        assertFalse(dialog.isShowing());
        assertNoMorePrompts();
    }

    @Test
    public void rateAppOpensTheStoreAndStopsPrompts() {
        Appirater.rateApp(activity);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNoMorePrompts();
    }

    @Test
    public void cancelWithDontAskAgainStopsPrompts() {
        Dialog dialog = prompt();
        ((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(true);
        dialog.findViewById(R.id.cancel_button).performClick();
        assertNoMorePrompts();
    }

    @Test
    public void cancelAloneRemindsLater() {
        Dialog dialog = prompt();
        dialog.findViewById(R.id.cancel_button).performClick();
        // Cancel alone only postpones the prompt: the next launch stays silent, and after two more
        // days a launch prompts again.
        Appirater.appLaunched(activity);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        Appirater.appLaunched(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
