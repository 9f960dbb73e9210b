/*
 * Shows the favorites that DatabaseHelper stores in a ListView backed by VideoAdapter, and reloads
 * them whenever the video screen reports a change. loadFavorites always clears the adapter first,
 * then either fills it or switches it to its no-items state. A row click goes through loadVideo,
 * which starts the video screen for a result so that onActivityResult can refresh the list when it
 * returns.
 */
package bbbb.aaaa.youtubeapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the stored favorites. A row opens the video screen, and unstarring a row removes it
 * (VideoAdapter does that for this screen).
 */
public class FavoritesActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to tell the video screen's result apart from any
     * other.
     */
    private static final int REQUEST_LOAD_VIDEO = 101;

    private VideoAdapter mVideoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mVideoAdapter = new VideoAdapter(this);
        ListView favoritesListView = (ListView) findViewById(R.id.favorites_list);
        favoritesListView.setAdapter(mVideoAdapter);
        loadFavorites();
    }

    private void loadFavorites() {
        // Cleared first so that a reload replaces the rows instead of appending to them.
        mVideoAdapter.resetList();
        ArrayList<Video> favorites = DatabaseHelper.getAllFavorites(this);
        if (favorites.isEmpty()) {
            // An empty database shows the adapter's no-items row, which FavoritesActivityTest sees
            // as a single row of view type 3.
            mVideoAdapter.setNoItems(true, "");
        } else {
            mVideoAdapter.addVideos(favorites);
        }
    }

    /**
     * Called when a row is clicked; it is started for a result so that the list can reload after
     * the video screen returns.
     */
    public void loadVideo(Video video) {
        startActivityForResult(MainActivity.videoIntent(this, video), REQUEST_LOAD_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A favorite removed on the video screen leaves this list.
        if (resultCode == RESULT_OK && requestCode == REQUEST_LOAD_VIDEO && data.getBooleanExtra("favChanged", false)) {
            loadFavorites();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
