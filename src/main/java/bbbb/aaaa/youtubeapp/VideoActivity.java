/*
 * Shows one video passed in through intent extras, plays it in an embedded YouTube player
 * fragment, and offers favorite, share and copy-URL buttons. onCreate builds a Video from the
 * extras and fills the views. Only when an id is present does it start player initialization, with
 * this activity as listener, and wire the buttons. The player callbacks then either load the video
 * or show a recovery dialog, whose return starts another initialization. finish() combines the
 * viewing time since mStart with the favoriteChanged flag to tell the caller whether to show an ad
 * and whether favorites changed.
 */
package bbbb.aaaa.youtubeapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.Date;

public class VideoActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {
    /**
     * Request code that links the player's recovery dialog to the re-initialization in
     * onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private TextView mDescTextView;
    private TextView mTitleTextView;
    private Video mVideo;
    private YouTubePlayerFragment mYoutubeFragment;
    private ImageButton mFavoriteButton;
    private Button mShareVideoButton;
    private Button mCopyUrlButton;
    /**
     * Flipped on every favorite click, so it ends true only after an odd number of clicks, when
     * the stored state differs from the state at opening.
     */
    private boolean favoriteChanged = false;
    /**
     * Creation time in milliseconds, read by finish() to measure how long the screen stayed open.
     */
    private long mStart;
    /**
     * Static, so it persists across every VideoActivity in the process: it holds the minutes of
     * viewing needed before the next ad, from 1 up to 4.
     */
    private static int AD_FREQUENCY = 1;
    private YouTubePlayer player = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Taken right after the layout is set, so viewing time includes player start-up.
        mStart = new Date().getTime();
        String videoId = getIntent().getStringExtra("id");
        String videoTitle = getIntent().getStringExtra("title");
        String videoDesc = getIntent().getStringExtra("desc");
        String videoETag = getIntent().getStringExtra("eTag");
        String videoImg = getIntent().getStringExtra("img");

        mVideo = new Video(videoId, videoTitle, videoDesc, videoETag, videoImg);


        if (mVideo != null) {
            if (mVideo.getTitle() == null) {
                videoTitle = "";
            }
            if (mVideo.getDescription() == null) {
                videoDesc = "";
            }
            getSupportActionBar().setTitle(videoTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
            mYoutubeFragment = (YouTubePlayerFragment) getFragmentManager()
                    .findFragmentById(R.id.youtube_fragment);
            mDescTextView = (TextView) findViewById(R.id.description_view);
            mTitleTextView = (TextView) findViewById(R.id.title_view);
            mFavoriteButton = (ImageButton) findViewById(R.id.favorite_button);
            mShareVideoButton = (Button) findViewById(R.id.share_button);
            mCopyUrlButton = (Button) findViewById(R.id.copy_button);
            mDescTextView.setText(videoDesc);
            mTitleTextView.setText(videoTitle);


            // Without an id the title and description still show, but the player is never
            // initialized and the three buttons get no listeners.
            if (mVideo.getVideoId() != null) {
                mYoutubeFragment.initialize(getResources().getString(R.string.youtube_api_key), this);

                // Reads the stored favorite state so the icon matches the database each time the
                // screen opens.
                mVideo.isFavorite = DatabaseHelper.checkFavorite(this, mVideo.getVideoId());
                if (mVideo.isFavorite) {
                    mFavoriteButton.setImageResource(R.drawable.favorite_icon_selected);
                } else {
                    mFavoriteButton.setImageResource(R.drawable.favorite_icon);
                }
                mFavoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        favoriteChanged = !favoriteChanged;
                        if (!mVideo.isFavorite) {
                            DatabaseHelper.addVideo(VideoActivity.this, mVideo);
                            mVideo.isFavorite = true;
                            mFavoriteButton.setImageResource(R.drawable.favorite_icon_selected);
                            Toast.makeText(VideoActivity.this, "added to favorites!", Toast.LENGTH_SHORT).show();
                        } else {
                            DatabaseHelper.removeVideo(VideoActivity.this, mVideo.getVideoId());
                            mVideo.isFavorite = false;
                            mFavoriteButton.setImageResource(R.drawable.favorite_icon);
                            Toast.makeText(VideoActivity.this, "removed from favorites!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                mShareVideoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logs a "Share Video" Answers event carrying the video id before the
                        // chooser opens.
                        Answers.getInstance().logCustom(new CustomEvent("Share Video")
                                .putCustomAttribute("id", mVideo.getVideoId()));
                        // For title Cats and id abc this gives: Watch "Cats"., then a new line
                        // with the watch URL ending in v=abc, then a new line with the share_link
                        // string.
                        String shareText = "Watch \"" + mVideo.getTitle() + "\".\n"
                                + "https://www.youtube.com/watch?v=" + mVideo.getVideoId()
                                + "\nGet the app here: " + getResources().getString(R.string.share_link);
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        // The chooser lets the user pick the target app each time instead of
                        // reusing a default.
                        startActivity(Intent.createChooser(sharingIntent, "Share using"));
                    }

                });

                mCopyUrlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("url", "https://www.youtube.com/watch?v=" + mVideo.getVideoId());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(VideoActivity.this, "url copied to clipboard", Toast.LENGTH_SHORT).show();

                    }
                });

            }


        }else{
            onBackPressed(); // close the activity if there is no video
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer youTubePlayer,
                                        boolean wasRestored) {

        // When wasRestored is true the player keeps its restored video and position, so loading
        // again would restart it from the beginning.
        if (!wasRestored && mVideo.getVideoId() != null) {
            try {
                // Starts at 0 ms. Any exception is only printed, leaving the player empty.
                youTubePlayer.loadVideo(mVideo.getVideoId(), 0);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's dialog under RECOVERY_DIALOG_REQUEST. Other errors
        // put the reason text into the error_player format string and show it as a long toast.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The action-bar up arrow acts like back, which ends in finish() so the result extras are
        // still set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void finish() {
        long now = new Date().getTime();
        boolean showAd = false;
        // The required viewing time grows stepwise; the first ad may already show after 20 seconds
        if ((now - mStart) >= (AD_FREQUENCY * 60 * 1000) || (AD_FREQUENCY == 1 && (now - mStart) >= (20 * 1000))) {
            // Capped at 4, so every later ad needs at least 240 000 ms of viewing.
            if (AD_FREQUENCY < 4) {
                AD_FREQUENCY++;
            }
            showAd = true;
        }
        // When neither holds, no result is set and the caller receives the default canceled result
        // without extras.
        if (showAd || favoriteChanged) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("showAd", showAd);
            resultIntent.putExtra("favChanged", favoriteChanged);
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Initialization is retried whatever result code the recovery dialog returns.
            mYoutubeFragment.initialize(getResources().getString(R.string.youtube_api_key), this);
        }
    }

}
