package bbbb.aaaa.youtubeapp;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * List adapter that mixes video rows with at most one status row (loading, error or no items),
 * tracked in notifyRow.
 */
public class VideoAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Row> mRows; // List of rows: videos, loader, errors, etc.
    /**
     * Every setter calls notifyCompleted() first, so at most one status row is in mRows at a time.
     */
    private Row notifyRow = null; // The row which is currently used for loading videos, or used to display an error
    /**
     * Only assigned in the constructor, so rows not added at the bottom always go to the top.
     */
    private int loaderPosition; // Position where loader and error rows are inserted when not added at the bottom

    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_ERROR = 2;
    private static final int VIEW_TYPE_NO_ITEMS = 3;
    /**
     * Must equal the number of VIEW_TYPE_* values, and every type returned by getItemViewType must
     * be below it, or ListView recycling fails.
     */
    private static final int MAX_VIEW_TYPES = 4;

    public VideoAdapter(Context context) {
        mContext = context;
        loaderPosition = 0;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRows = new ArrayList<>();
    }

    // Returns the number of videos, loader, errors, etc.
    public int getCount() {
        return mRows.size();
    }

    public Object getItem(int position) {
        return mRows.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they change whenever a status row is inserted or removed.
        return position;
    }

    // Returns the integer which represents the type of list item, for example VIEW_TYPE_LOADING is the loader item type
    public int getItemViewType(int position) {
        Row currRow = (Row) getItem(position);
        return currRow.type;
    }

    // Returns the number of possible item types, 4 in this case
    public int getViewTypeCount() {
        return MAX_VIEW_TYPES;
    }

    // Creates (or recycles) list items, creates the right list item type.
    public View getView(int position, View convertView, ViewGroup parent) {
        int listItemType = getItemViewType(position);
        ViewHolder holder;

        // If there is no list item recycled, create a new one. Define which layout to inflate and which field to use according to the view type.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (listItemType) {
                case VIEW_TYPE_DEFAULT:
                    convertView = mInflater.inflate(R.layout.video_row, null);
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
                    holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnail_image_view);
                    holder.favoriteButton = (ImageButton) convertView.findViewById(R.id.favorite_button);
                    break;
                case VIEW_TYPE_LOADING:
                    convertView = mInflater.inflate(R.layout.loading_row, null);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                    break;
                case VIEW_TYPE_ERROR:
                    convertView = mInflater.inflate(R.layout.error_row, null);
                    break;
                case VIEW_TYPE_NO_ITEMS:
                    convertView = mInflater.inflate(R.layout.no_items_row, null);
                    break;
                default: // probably never used
                    convertView = mInflater.inflate(R.layout.video_row, null);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Now fill the fields of the list item which was created or recycled before

        final Row currRow = (Row) getItem(position);

        switch (listItemType) {
            case VIEW_TYPE_DEFAULT:

                final Video video = (Video) currRow.content; // Get the video related to the row
                // Read again on every bind, so a change made elsewhere (e.g. in VideoActivity)
                // shows once the list redraws.
                video.isFavorite = DatabaseHelper.checkFavorite(mContext, video.getVideoId());
                if (video.isFavorite) {
                    holder.favoriteButton.setImageResource(R.drawable.favorite_icon_selected);
                } else {
                    holder.favoriteButton.setImageResource(R.drawable.favorite_icon);
                }

                Point screenSize = Utilities.sizeOfScreen(mContext);
                // Integer division: a width of 1080 gives 1080 * 180 / 320 = 607.
                screenSize.y = screenSize.x * 180 / 320; // Thumbnail height for a 320x180 aspect ratio
                // Create RelativeLayout.LayoutParams which fits the thumbnail, in order to place all textviews/imageviews on the thumbnails
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
                holder.thumbnailImageView.setLayoutParams(layoutParams);

                // Start loading image, when the image is loaded it is added to the ImageView
                Picasso.with(mContext).load(video.getImagePath())
                        .placeholder(R.drawable.loading_place_holder).into(holder.thumbnailImageView);

                holder.titleTextView.setText(video.getTitle());

                // Add listener to list item, used for going to the video activity
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In any other context a click does nothing.
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).loadVideo(video);
                        } else if (mContext instanceof FavoritesActivity) {
                            ((FavoritesActivity) mContext).loadVideo(video);
                        }
                    }
                });

                // Add listener to the favorite button, used for adding/removing this video to/from the favorite list
                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!video.isFavorite) {
                            DatabaseHelper.addVideo(mContext, video);
                            video.isFavorite = true;
                            // Triggers a rebind, which re-reads the database and swaps the icon.
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "added to favorites!", Toast.LENGTH_SHORT).show();
                        } else {
                            DatabaseHelper.removeVideo(mContext, video.getVideoId());
                            video.isFavorite = false; // make sure video is marked as not favorite
                            if (mContext instanceof FavoritesActivity) { // if it's the favorite activity, remove it completely
                                // Removed by object rather than position, so it stays correct
                                // after earlier rows have shifted.
                                mRows.remove(currRow);
                            }
                            notifyDataSetChanged();
                            Toast.makeText(mContext, "removed from favorites!", Toast.LENGTH_SHORT).show();
                        }

                        // Refresh the menu if it's the main activity, the favorites menu option need to be added or removed
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).refreshMenu();
                        }
                    }
                });
                break;
            case VIEW_TYPE_LOADING:
                // Only set when the loading layout was inflated with a progress_bar view.
                if (holder.progressBar != null)
                    holder.progressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.ColorPrimary), PorterDuff.Mode.SRC_IN);

                break;
            case VIEW_TYPE_ERROR:

                // Retry only works in MainActivity; elsewhere the error row ignores clicks.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).retryLoading();
                        }
                    }
                });
                break;
        }
        return convertView;
    }

    // Add/remove error item
    public void setHasError(boolean setError, boolean moveToBottom) {
        // Passing setError = false only clears the current status row.
        notifyCompleted(); // Start with removing whatever notify (error or loader) item is currently used

        if (setError) { // Add error item to top or bottom
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_ERROR;

            if (moveToBottom) {
                mRows.add(notifyRow);
            } else {
                // With loaderPosition fixed at 0, this puts the error row above all videos.
                mRows.add(loaderPosition, notifyRow);
            }

            notifyDataSetChanged();
        }
    }

    public void setLoading(boolean setLoading, boolean moveToBottom, String info) {
        notifyCompleted(); // Start with removing whatever notify (error or loader) item is currently used

        if (setLoading) { // Add loading item to top or bottom
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_LOADING;
            notifyRow.content = info;

            if (moveToBottom) {
                mRows.add(notifyRow);
            } else {
                mRows.add(loaderPosition, notifyRow);
            }

            notifyDataSetChanged();
        }
    }

    public void setNoItems(boolean setNoItems, String message) {
        notifyCompleted(); // Start with removing whatever notify (error or loader) item is currently used

        if (setNoItems) {
            notifyRow = new Row();
            notifyRow.type = VIEW_TYPE_NO_ITEMS;
            notifyRow.content = message; // Set the type and the message

            mRows.add(notifyRow); // The no items row is always added at the bottom

            notifyDataSetChanged();
        }

    }

    /**
     * notifyRow can point to a row no longer in the list after resetList(), which clears mRows but
     * not this field; the indexOf check covers that case. The list is refreshed even when nothing
     * was removed.
     */
    public void notifyCompleted() {
        // Remove last used row for loading or displaying an error
        if (notifyRow != null && mRows.indexOf(notifyRow) != -1) {
            mRows.remove(notifyRow);
        }

        notifyDataSetChanged();
        notifyRow = null;
    }

    // Add loaded videos to the actual list
    public void addVideos(ArrayList<Video> newList) {
        // Appended at the end, after any status row still in the list; an empty list only triggers
        // a refresh.
        for (Video video : newList) {
            Row row = new Row();
            row.type = VIEW_TYPE_DEFAULT;
            row.content = video;
            mRows.add(row);
        }
        notifyDataSetChanged();
    }


    /**
     * Leaves notifyRow as it is; the next notifyCompleted() handles the stale reference.
     */
    public void resetList() {
        mRows.clear();
        notifyDataSetChanged();
    }


    // This class stores the type and content of a row, used for the mRows ArrayList
    private static class Row {
        public int type;
        public int identity;
        public boolean failedCreating;
        public Object content;
    }

    // This class holds the views of a list item
    private static class ViewHolder {
        public ImageButton favoriteButton;
        public TextView titleTextView;
        public ImageView thumbnailImageView;
        public ProgressBar progressBar;
    }
}
