/*
 * Main screen that lists exercise videos from a YouTube search, loads more pages as the list is
 * scrolled to its end, and lets a side drawer narrow the search by category. The query is the
 * keyword resource plus an optional category, sorted by an order picked in the options menu. Any
 * change to either clears mNextPageToken and calls getVideos, which then starts a fresh list.
 * Search callbacks update the adapter only if they still match the current query and order. The
 * screen also schedules a daily reminder alarm from a saved time, loads banner and interstitial
 * ads, and refreshes the favorites menu item when child screens return.
 */
package bbbb.aaaa.youtubeapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell a returning video screen from the favorites
     * screen.
     */
    private static final int REQUEST_LOAD_VIDEO = 101;
    private static final int REQUEST_FAVORITES = 102;

    /**
     * Order values passed to DataManager.searchYoutube; the orderBy echoed back in each callback
     * is compared with mOrder, so results for an order that is no longer selected are dropped.
     */
    private static String kOrderViewCount = "viewCount";
    private static String kOrderRelevance = "relevance";
    private static String kOrderRating = "rating";
    private static String kOrderRecent = "date";

    // Declaring Variables
    private Toolbar toolbar;
    RecyclerView mRecyclerView;                           // Declaring RecyclerView
    RecyclerView.Adapter mAdapter;                        // Declaring Adapter For Recycler View
    RecyclerView.LayoutManager mLayoutManager;            // Declaring Layout Manager as a linear layout manager
    DrawerLayout Drawer;                                  // Declaring DrawerLayout

    ActionBarDrawerToggle mDrawerToggle;                  // Declaring Action Bar Drawer Toggle

    /**
     * Filled from the categories_array resource in onCreate before MenuAdapter is built; drawer
     * positions run one ahead of these indices.
     */
    String[] TITLES = {};
    /**
     * Drawer icons handed to MenuAdapter together with TITLES.
     */
    int[] ICONS = {R.drawable.all_icon, R.drawable.abs_icon,R.drawable.chest_icon, R.drawable.neck_icon, R.drawable.shoulder_icon,
            R.drawable.biceps_icon, R.drawable.tricep_icon, R.drawable.forearms_icon, R.drawable.back_icon,
            R.drawable.glutes_icon, R.drawable.hamstring_icon, R.drawable.thighs_icon, R.drawable.calves_icon};

    /**
     * Drawer header values passed to MenuAdapter.
     */
    String NAME = "Sam Taylor";
    String EMAIL = "sam.taylor@mail.example";
    int PROFILE = R.mipmap.ic_launcher;

    private VideoAdapter mVideoAdapter;
    private ListView mVideoListView;

    /**
     * Empty means the next getVideos starts a new list. Each successful callback stores the token
     * for the following page, and a null token stops the scroll listener from paging further.
     */
    private String mNextPageToken = "";
    private String mOrder = kOrderRelevance;
    /**
     * Category appended to the keyword resource; empty means no category filter.
     */
    private String mExtraKeyWord = "";

    /**
     * searching blocks a second page request while one is in flight. searchingFailed stops
     * automatic paging after an error until retryLoading or a new search clears it.
     */
    private boolean searching = false;
    private boolean searchingFailed = false;

    private InterstitialAd mInterstitialAd;

    private SessionManager mSessionManager;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Fabric.with(this, new Crashlytics());
        mSessionManager = new SessionManager(this);

        // Appirater is told of the launch only when checkInternetConnection finds a connection.
        if(Utilities.checkInternetConnection(this)){
            Appirater.appLaunched(this);
        }
        // With no saved time the user is asked for one, and cancelling saves 7:00. Otherwise the
        // saved daily alarm is registered again on every launch.
        if(mSessionManager.getAlarmAt() == null){
            changeAlarmTime();
        } else {
            setAlarm();
        }

        TITLES = getResources().getStringArray(R.array.categories_array);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Home Exercises");

        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // View.GONE keeps the banner hidden and takes no layout space until an ad arrives. Each
        // load failure requests another ad straight away.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView); // Assigning the RecyclerView Object to the xml View
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new MenuAdapter(TITLES,ICONS,NAME,EMAIL, PROFILE, new MenuAdapter.onClick() {
            @Override
            public void onShareListener() {
                Answers.getInstance().logCustom(new CustomEvent("Share App"));
                String shareText = "Find various exercises and workouts videos here. Get the app from " +
                        getResources().getString(R.string.share_link);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sharingIntent, "Share using"));
            }

            @Override
            public void onRateListener() {
                // Without a connection a toast is shown in place of the rating dialog.
                if(Utilities.checkInternetConnection(MainActivity.this)) {
                    Appirater.showRateDialog(MainActivity.this, true);
                } else {
                    Toast.makeText(MainActivity.this,"No internet, please check your connection!",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onMoreAppsListener() {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more_apps_url)));
                MainActivity.this.startActivity(myIntent);
            }

            @Override
            public void onSettingsListener() {
                if(Drawer.isDrawerOpen(Gravity.LEFT)){
                    Drawer.closeDrawer(Gravity.LEFT);
                }

                changeAlarmTime();
            }

            @Override
            public void onClickListener(int position, String title) {
                if(Drawer.isDrawerOpen(Gravity.LEFT)){
                    Drawer.closeDrawer(Gravity.LEFT);
                }

                // Position 1 is the unfiltered list: it clears the category, and does nothing if
                // none is set. Other positions take TITLES[position-1] for the bar title, so
                // position 3 shows TITLES[2]. Picking the current category again returns without a
                // reload.
                if(position == 1){
                    if(mExtraKeyWord.isEmpty()){
                        return;
                    } else {
                        getSupportActionBar().setTitle("Home Exercises");
                        mExtraKeyWord = "";
                    }
                } else {
                    if (mExtraKeyWord.equals(title)) {
                        return;
                    } else {
                        getSupportActionBar().setTitle("Home Exercises - " + TITLES[position-1]);
                        mExtraKeyWord = title;
                    }
                }
                // A category change restarts paging, so getVideos clears the list and fetches the
                // first page.
                mNextPageToken = "";
                getVideos();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Drawer is assigned after the menu listener is created; the listener reads it only when a
        // drawer row is tapped.
        Drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);

        mDrawerToggle = new ActionBarDrawerToggle(this,Drawer,toolbar,R.string.openDrawer,R.string.closeDrawer){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // The toggle listens to the drawer, and syncState sets the toolbar icon to match the
        // drawer's current open or closed state.
        Drawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        mVideoAdapter = new VideoAdapter(this);
        mVideoListView = (ListView) findViewById(R.id.video_list);
        mVideoListView.setAdapter(mVideoAdapter);

        mVideoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last values seen in onScroll, read when scrolling stops.
            public int currentFirstVisibleItem;
            public int currentVisibleItemCount;
            public int currentScrollState;
            public int totalItemsCount;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            // Loads the next page once the list has settled at its end
            private void isScrollCompleted() {
                // Example: first visible item 15 plus 5 visible items equals 20 in total, and the
                // list is idle, so the end of the list has been reached.
                if (((this.currentFirstVisibleItem + this.currentVisibleItemCount) == this.totalItemsCount)
                        && this.currentScrollState == SCROLL_STATE_IDLE) {
                // A null token means there is no further page. The flags stop a request that is
                // still in flight, or one that failed, from being sent again on each scroll stop.
                if (mNextPageToken != null && !searching && !searchingFailed) {
                    getVideos();
                }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
                totalItemsCount = totalItemCount;
            }
        });

        // The interstitial is loaded in advance so it can be shown when a video screen returns
        // with showAd.
        prepareInterstitial();
        getVideos();
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity goes away.
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * The picker starts at the saved time, or at 7:00 when none is saved or the value does not
     * split into two parts. Picking a time saves it as "hour,minute" and registers the alarm.
     * Cancelling keeps the saved time, or stores "7,0" when none is saved yet, and registers it.
     */
    private void changeAlarmTime() {
        int hour = 7;
        int minute = 0;

        String alarmAt = mSessionManager.getAlarmAt();
        if(alarmAt != null){
            String[] components = alarmAt.split(",");
            if(components.length == 2){
                hour = Integer.parseInt(components[0]);
                minute = Integer.parseInt(components[1]);
            }
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mSessionManager.setAlarmAt(hourOfDay + "," + minute);
                        setAlarm();
                    }
                }, hour, minute, false);
        timePickerDialog.setTitle("Set time for your exercises\n");
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Even when the picker is cancelled on first launch a time is stored, so the next
                // launch takes the setAlarm branch in onCreate.
                if(mSessionManager.getAlarmAt() == null){
                    mSessionManager.setAlarmAt("7,0");
                }
                setAlarm();
            }
        });
        timePickerDialog.show();
    }

    private void prepareInterstitial() {
        // Create an ad.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial));

        // Set the AdListener.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A fresh ad is requested after each close and each failure, so one is ready for
                // the next showAd.
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                requestNewInterstitial();
                super.onAdFailedToLoad(errorCode);
            }
        });

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Registers one repeating daily broadcast to AlarmReceiver at the saved time. The time is
     * parsed as in changeAlarmTime, with 7:00 as the default.
     */
    private void setAlarm() {
        int hour = 7;
        int minute = 0;

        String alarmAt = mSessionManager.getAlarmAt();
        if(alarmAt != null){
            String[] components = alarmAt.split(",");
            if(components.length == 2){
                hour = Integer.parseInt(components[0]);
                minute = Integer.parseInt(components[1]);
            }
        }

        Calendar calendar = Calendar.getInstance();
        // The first trigger moves to tomorrow once the current hour reaches one hour before the
        // alarm hour. With "7,0" saved: at 5:40, 5 < 6, so it fires today at 7:00; at 6:10 or at
        // 20:00 it starts tomorrow at 7:00.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= hour-1){
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds are zeroed; milliseconds keep their current value.
        calendar.set(Calendar.SECOND, 0);

        Intent alarmIntent = new Intent(this,AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on each call.
        // cancel therefore removes the alarm set earlier, and only one daily alarm stays
        // registered.
        PendingIntent pi = PendingIntent.getBroadcast(this,0,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);

        // RTC_WAKEUP fires at wall-clock time even while the device sleeps, then repeats every
        // INTERVAL_DAY.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Builds the query from the keyword resource and the category, then asks DataManager for one
     * page; with an empty token the adapter list is cleared first. The callback rebuilds the query
     * the same way, so results are applied only when query and order still match what is on
     * screen.
     */
    private void getVideos() {

        String query = getResources().getString(R.string.keyword);
        if(!mExtraKeyWord.isEmpty()){
            query+= " " + mExtraKeyWord;
        }
        if(mNextPageToken.isEmpty()){
            mVideoAdapter.resetList();
        }
        searching = true;
        searchingFailed = false;
        // The second argument tells the adapter whether a next-page token is in use.
        mVideoAdapter.setLoading(true, !mNextPageToken.isEmpty(), "");

        DataManager.searchYoutube(this, query, mOrder, mNextPageToken, new DataManager.OnSearchVideosCompleteListener() {
            @Override
            public void onSearchVideoCompleted(ArrayList<Video> videoList, String pageToken, String searchedFor, String orderBy, ServiceException ex) {

                String query = getResources().getString(R.string.keyword);
                if(!mExtraKeyWord.isEmpty()){
                    query+= " " + mExtraKeyWord;
                }

                // Ignore results of a search that is no longer current
                if(searchedFor.equals(query) && orderBy.equals(mOrder)){
                    mVideoAdapter.notifyCompleted();
                    searching = false;
                    if(ex == null) {
                        // The returned token replaces the current one, so the next scroll to the
                        // end asks for the following page.
                        mNextPageToken = pageToken;
                        mVideoAdapter.addVideos(videoList);
                    } else {
                        // The token is kept, so retryLoading asks for the same page again.
                        searchingFailed = true;
                        mVideoAdapter.setHasError(true, !mNextPageToken.isEmpty());
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem favorites = menu.findItem(R.id.action_favories);
        // The favorites item shows only when DatabaseHelper reports stored entries; refreshMenu
        // makes this run again after the favorites may have changed.
        favorites.setVisible(DatabaseHelper.hasEntries(this));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_favories) {
            Intent intent = new Intent(this, FavoritesActivity.class);
            startActivityForResult(intent, REQUEST_FAVORITES);
        }

        // Each sort item reloads from page one, and only when the order actually changes.
        if(id ==  R.id.action_view_count){
            if(!mOrder.equals(kOrderViewCount)) {
                mOrder = kOrderViewCount;
                mNextPageToken = "";
                getVideos();
            }
        } else if(id == R.id.action_relevance){
            if(!mOrder.equals(kOrderRelevance)) {
                mOrder = kOrderRelevance;
                mNextPageToken = "";
                getVideos();
            }
        } else if(id == R.id.action_rated){
            if(!mOrder.equals(kOrderRating)) {
                mOrder = kOrderRating;
                mNextPageToken = "";
                getVideos();
            }
        } else if(id == R.id.action_recent){
            if(!mOrder.equals(kOrderRecent)) {
                mOrder = kOrderRecent;
                mNextPageToken = "";
                getVideos();
            }
        }

        // Sort items are reported as handled; favorites and all other items fall through to the
        // superclass.
        return id == R.id.action_view_count || id == R.id.action_relevance || id == R.id.action_rated || id == R.id.action_recent || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Extras from the video screen: showAd shows the interstitial only if one has finished
        // loading, and favChanged redraws the list and the menu.
        if(resultCode == RESULT_OK && requestCode == REQUEST_LOAD_VIDEO){
            if(data.getBooleanExtra("showAd", false)){
                if(mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }
            }

            if(data.getBooleanExtra("favChanged", false)){
                mVideoAdapter.notifyDataSetChanged();
                refreshMenu();
            }
        }

        // The list and menu are redrawn after the favorites screen returns, whatever its result
        // code.
        if(requestCode == REQUEST_FAVORITES){
            mVideoAdapter.notifyDataSetChanged();
            refreshMenu();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The video screen's result comes back to onActivityResult under REQUEST_LOAD_VIDEO.
     */
    public void loadVideo(Video video) {
        startActivityForResult(videoIntent(this, video), REQUEST_LOAD_VIDEO);
    }

    /**
     * The intent that opens the video screen; FavoritesActivity opens videos with it too.
     */
    static Intent videoIntent(Context context, Video video) {
        Intent videoIntent = new Intent(context,VideoActivity.class);
        videoIntent.putExtra("id", video.getVideoId());
        videoIntent.putExtra("title", video.getTitle());
        videoIntent.putExtra("desc", video.getDescription());
        videoIntent.putExtra("eTag", video.getETag());
        videoIntent.putExtra("img", video.getImagePath());
        return videoIntent;
    }

    /**
     * Clears the error state and fetches again with the current token: a failed first page reloads
     * page one, and a failed later page is asked for again.
     */
    public void retryLoading(){
        mVideoAdapter.setHasError(false, false);
        getVideos();
    }

    public void refreshMenu(){
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then clears a category filter and reloads the unfiltered
        // list, and only then leaves the screen.
        if(Drawer.isDrawerOpen(Gravity.LEFT)){
            Drawer.closeDrawer(Gravity.LEFT);
        } else {
            if(!mExtraKeyWord.isEmpty()){
                getSupportActionBar().setTitle("Home Exercises");
                mExtraKeyWord = "";
                mNextPageToken = "";
                getVideos();
            } else {
                super.onBackPressed();
            }
        }
    }
}
