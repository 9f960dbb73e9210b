/*
 * Decides when to show an in-app rating prompt and shows it, keeping launch and event counters,
 * the first-launch time, the last "remind me" time and opt-out flags in a per-package
 * SharedPreferences file. appLaunched and significantEvent update those counters, and appLaunched
 * opens showRateDialog once the resource-configured thresholds are met. The dialog and rateApp
 * share one SharedPreferences.Editor, so their button handlers write the flags that later stop
 * appLaunched from prompting. Every chosen rating and any written feedback is logged as an Answers
 * custom event, and high ratings open the store page through rateApp.
 */
package bbbb.aaaa.youtubeapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * All state lives in static fields and a SharedPreferences file named after the package plus
 * ".appirater", opened with mode 0 (private), so the class is used only through its static
 * methods.
 */
public class Appirater {

    /**
     * Preference keys. They are shared by appLaunched, significantEvent and the dialog handlers,
     * so renaming one makes stored values from earlier runs unreadable.
     */
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_EVENT_COUNT = "event_count";
    private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    private static final String PREF_DONT_SHOW = "dontshow";
    private static final String PREF_RATE_CLICKED = "rateclicked";
    private static final String PREF_APP_VERSION_CODE = "versioncode";
    /**
     * Star count chosen in the most recent dialog, where 0 means none chosen yet; it is static, so
     * a second open dialog would share and overwrite it.
     */
    private static int rating = 0;

    /**
     * Call once per app start. It counts the launch and shows the dialog only when enough launches
     * have happened and either enough days have passed or enough events were logged, and, after a
     * "remind me" cancel, the reminder delay has also run out.
     */
    public static void appLaunched(Context mContext) {
        boolean testMode = mContext.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater", 0);
        // Test mode ignores the opt-out and rated flags, so the dialog can be seen on every
        // launch.
        if (testMode || (!prefs.getBoolean(PREF_DONT_SHOW, false) && !prefs.getBoolean(PREF_RATE_CLICKED, false))) {
            SharedPreferences.Editor editor = prefs.edit();
            // In test mode no counters are read or written and this method never commits; only the
            // dialog buttons commit.
            if (testMode) {
                showRateDialog(mContext, false, editor);
            } else {
                long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
                long event_count = prefs.getLong(PREF_EVENT_COUNT, 0);
                long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
                long date_reminder_pressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);
                try {
                    // When the stored version code differs from the installed one (including the
                    // first run, where it reads 0), both counters restart, so each app update gets
                    // a fresh count; the first-launch date is kept. If package info fails, the
                    // counters carry on unchanged.
                    int appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != appVersionCode) {
                        launch_count = 0;
                        event_count = 0;
                        editor.putLong(PREF_EVENT_COUNT, event_count);
                    }
                    editor.putInt(PREF_APP_VERSION_CODE, appVersionCode);
                } catch (Exception ignored) {
                }
                // After a version reset, launch_count was set to 0 above, so it is stored as 1
                // here.
                launch_count += 1;
                editor.putLong(PREF_LAUNCH_COUNT, launch_count);
                // 0 means no first launch has been recorded yet, so the current time is stored
                // only once.
                if (date_firstLaunch == 0) {
                    date_firstLaunch = System.currentTimeMillis();
                    editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
                }
                // Example: with appirator_days_until_prompt = 3, the wait is 3 × 24 × 60 × 60 ×
                // 1000 = 259,200,000 ms, and the day check passes three days after the first
                // launch.
                if (launch_count >= mContext.getResources().getInteger(R.integer.appirator_launches_until_prompt)) {
                    long millisecondsToWait = mContext.getResources().getInteger(R.integer.appirator_days_until_prompt) * 24 * 60 * 60 * 1000L;
                    if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait || event_count >= mContext.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                        // A reminder time of 0 means "remind me" was never pressed. Otherwise the
                        // dialog waits appirator_days_before_reminding days from that press.
                        if (date_reminder_pressed == 0) {
                            showRateDialog(mContext, false, editor);
                        } else {
                            long remindMillisecondsToWait = mContext.getResources().getInteger(R.integer.appirator_days_before_reminding) * 24 * 60 * 60 * 1000L;
                            if (System.currentTimeMillis() >= date_reminder_pressed + remindMillisecondsToWait) {
                                showRateDialog(mContext, false, editor);
                            }
                        }
                    }
                }
                // The dialog is non-blocking, so this commit saves the counters right away. Button
                // handlers later add their own values to the same editor and commit again.
                editor.commit();
            }
        }
    }

    /**
     * Opens the store page directly and marks the app as rated, so appLaunched stops prompting.
     */
    public static void rateApp(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        rateApp(mContext, editor);
    }

    /**
     * Counts one user-defined event toward appirator_events_until_prompt. It checks the same
     * opt-out gate as appLaunched, so events stop being counted once the user has opted out or
     * rated.
     */
    public static void significantEvent(Context mContext) {
        boolean testMode = mContext.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater", 0);
        if (testMode || (!prefs.getBoolean(PREF_DONT_SHOW, false) && !prefs.getBoolean(PREF_RATE_CLICKED, false))) {
            long event_count = prefs.getLong(PREF_EVENT_COUNT, 0);
            event_count += 1;
            // apply writes asynchronously, unlike the commit calls elsewhere. The count restarts
            // in appLaunched when the version code changes.
            prefs.edit().putLong(PREF_EVENT_COUNT, event_count).apply();
        }
    }

    /**
     * Formats the package name into the appirator_market_url string and opens it with ACTION_VIEW.
     * The rated flag is recorded only when an editor is given.
     */
    private static void rateApp(Context mContext, final SharedPreferences.Editor editor) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(mContext.getString(R.string.appirator_market_url), mContext.getPackageName()))));
        if (editor != null) {
            editor.putBoolean(PREF_RATE_CLICKED, true);
            editor.commit();
        }
    }

    /**
     * Builds a title-less dialog with five star buttons, a feedback box, a "don't ask again"
     * checkbox, Send and Cancel. A forced dialog starts with the checkbox row hidden, so Cancel
     * then writes no preferences.
     */
    public static void showRateDialog(final Context mContext, boolean forced, final SharedPreferences.Editor editor) {
        // Clears any rating left over from a previous dialog, because the field is static.
        rating = 0;
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout alertView = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_alert_view, null);
        final ImageButton starButton1 = (ImageButton) alertView.findViewById(R.id.star_1);
        final ImageButton starButton2 = (ImageButton) alertView.findViewById(R.id.star_2);
        final ImageButton starButton3 = (ImageButton) alertView.findViewById(R.id.star_3);
        final ImageButton starButton4 = (ImageButton) alertView.findViewById(R.id.star_4);
        final ImageButton starButton5 = (ImageButton) alertView.findViewById(R.id.star_5);
        final EditText feedbackEditText = (EditText) alertView.findViewById(R.id.feedback_edit_text);
        final TextView expressionTextView = (TextView) alertView.findViewById(R.id.expression_text_view);
        final LinearLayout checkBoxLyt = (LinearLayout) alertView.findViewById(R.id.check_box_layout);
        final CheckBox checkBox = (CheckBox) alertView.findViewById(R.id.check_box);
        checkBox.setSelected(false);
        if (forced)
            checkBoxLyt.setVisibility(View.GONE);
        else checkBoxLyt.setVisibility(View.VISIBLE);
        // Feedback and the rating caption stay hidden until a star is tapped.
        feedbackEditText.setVisibility(View.GONE);
        expressionTextView.setVisibility(View.GONE);

        // Ratings of 4 or 5 stars go straight to the store; lower ones ask for feedback
        final View.OnClickListener clickListener = new View.OnClickListener() {
            // Each branch fills the stars up to the tapped one, sets the caption text and colour,
            // and stores the star count in rating.
            public void onClick(View v) {
                expressionTextView.setVisibility(View.VISIBLE);
                if (v.equals(starButton1)) {
                    starButton1.setImageResource(R.drawable.star_icon_selected);
                    starButton2.setImageResource(R.drawable.star_icon);
                    starButton3.setImageResource(R.drawable.star_icon);
                    starButton4.setImageResource(R.drawable.star_icon);
                    starButton5.setImageResource(R.drawable.star_icon);
                    expressionTextView.setText(mContext.getResources().getString(R.string.i_hate_app));
                    expressionTextView.setTextColor(mContext.getResources().getColor(R.color.red_color));
                    rating = 1;
                } else if (v.equals(starButton2)) {
                    starButton1.setImageResource(R.drawable.star_icon_selected);
                    starButton2.setImageResource(R.drawable.star_icon_selected);
                    starButton3.setImageResource(R.drawable.star_icon);
                    starButton4.setImageResource(R.drawable.star_icon);
                    starButton5.setImageResource(R.drawable.star_icon);
                    expressionTextView.setText(mContext.getResources().getString(R.string.i_dislike_app));
                    expressionTextView.setTextColor(mContext.getResources().getColor(R.color.orange_color));
                    rating = 2;
                } else if (v.equals(starButton3)) {
                    starButton1.setImageResource(R.drawable.star_icon_selected);
                    starButton2.setImageResource(R.drawable.star_icon_selected);
                    starButton3.setImageResource(R.drawable.star_icon_selected);
                    starButton4.setImageResource(R.drawable.star_icon);
                    starButton5.setImageResource(R.drawable.star_icon);
                    expressionTextView.setText(mContext.getResources().getString(R.string.not_okay_app));
                    expressionTextView.setTextColor(mContext.getResources().getColor(R.color.yellow_color));
                    rating = 3;
                } else if (v.equals(starButton4)) {
                    starButton1.setImageResource(R.drawable.star_icon_selected);
                    starButton2.setImageResource(R.drawable.star_icon_selected);
                    starButton3.setImageResource(R.drawable.star_icon_selected);
                    starButton4.setImageResource(R.drawable.star_icon_selected);
                    starButton5.setImageResource(R.drawable.star_icon);
                    expressionTextView.setText(mContext.getResources().getString(R.string.i_like_app));
                    expressionTextView.setTextColor(mContext.getResources().getColor(R.color.cyan_color));
                    rating = 4;
                    // Four or five stars open the store after a 5 ms delay on this thread's
                    // handler. The star images and caption are updated first, then the rating is
                    // logged and the dialog closed.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Appirater.rateApp(mContext, editor);
                            Answers.getInstance().logCustom(new CustomEvent("Rating")
                                    .putCustomAttribute("rating", rating + "")
                                    .putCustomAttribute("review", ""));
                            dialog.dismiss();
                        }
                    }, 5);
                } else if (v.equals(starButton5)) {
                    starButton1.setImageResource(R.drawable.star_icon_selected);
                    starButton2.setImageResource(R.drawable.star_icon_selected);
                    starButton3.setImageResource(R.drawable.star_icon_selected);
                    starButton4.setImageResource(R.drawable.star_icon_selected);
                    starButton5.setImageResource(R.drawable.star_icon_selected);
                    expressionTextView.setText(mContext.getResources().getString(R.string.i_love_app));
                    expressionTextView.setTextColor(mContext.getResources().getColor(R.color.green_color));
                    rating = 5;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Appirater.rateApp(mContext, editor);
                            Answers.getInstance().logCustom(new CustomEvent("Rating")
                                    .putCustomAttribute("rating", rating + "")
                                    .putCustomAttribute("review", ""));
                            dialog.dismiss();
                        }
                    }, 5);
                }
                // This runs after the branches, so for 1–3 stars the feedback box and checkbox row
                // appear. For 4–5 stars they are hidden, and a later Cancel then stores nothing.
                if (rating < 4) {
                    feedbackEditText.setVisibility(View.VISIBLE);
                    checkBoxLyt.setVisibility(View.VISIBLE);
                } else {
                    feedbackEditText.setVisibility(View.GONE);
                    checkBoxLyt.setVisibility(View.GONE);
                }
            }
        };

        starButton1.setOnClickListener(clickListener);
        starButton2.setOnClickListener(clickListener);
        starButton3.setOnClickListener(clickListener);
        starButton4.setOnClickListener(clickListener);
        starButton5.setOnClickListener(clickListener);

        Button sendButton = (Button) alertView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Below 4, including 0 when no star was tapped, the text is logged as a review,
                // prompts stop for good and a toast confirms it. Otherwise the rating is logged
                // and the store opens.
                if (rating < 4) {
                    Answers.getInstance().logCustom(new CustomEvent("Rating")
                            .putCustomAttribute("rating", rating + "")
                            .putCustomAttribute("review", feedbackEditText.getText().toString()));
                    editor.putBoolean(PREF_DONT_SHOW, true);
                    editor.commit();
                    Toast.makeText(mContext, "Thank you, we have received your feedback.", Toast.LENGTH_SHORT).show();
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Rating")
                            .putCustomAttribute("rating", rating + "")
                            .putCustomAttribute("review", ""));
                    Appirater.rateApp(mContext, editor);
                }
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) alertView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only writes preferences while the checkbox row is visible. A checked box
                // sets the permanent opt-out; an unchecked one stores the press time, and
                // appLaunched measures the reminder delay from that time.
                if (editor != null) {
                    if (checkBoxLyt.getVisibility() == View.VISIBLE) {
                        if (checkBox.isChecked()) {
                            editor.putBoolean(PREF_DONT_SHOW, true);
                            editor.commit();
                        } else {
                            editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                }
                dialog.dismiss();
            }
        });

        // The view is attached before show, so the listeners above are in place when the dialog
        // first appears.
        dialog.setContentView(alertView);
        dialog.show();
    }

    /**
     * Opens its own preferences editor, so callers can show the dialog without tracking the
     * editor; the choices the user makes are still saved.
     */
    public static void showRateDialog(Context context, boolean forced) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        showRateDialog(context, forced, editor);
    }
}
