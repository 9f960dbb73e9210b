/*
 * Feeds the navigation drawer's RecyclerView from three fixed sources: a header built from the
 * name, email and profile image, one row per title and icon pair, and the four APP_ROWS.
 * getItemViewType only separates position 0 from the rest, so category and app rows share the
 * drawer_row layout. onBindViewHolder works out which part a position falls in and attaches a
 * click listener that calls the matching onClick method.
 */
package bbbb.aaaa.youtubeapp;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Drawer rows: position 0 is the header (profile image, name and email), positions 1 to
 * TITLES.length are the categories, and the four app rows (share, rate, more apps, settings) follow.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private static final String[] APP_ROWS = {"Share app", "Rate app", "More apps", "Settings"};

    /**
     * Callbacks the host supplies: category rows report their adapter position and title, and each
     * app row has its own method.
     */
    public interface onClick {
        void onShareListener();
        void onRateListener();
        void onMoreAppsListener();
        void onSettingsListener();
        void onClickListener(int position, String title);
    }

    private String[] mNavTitles;
    /**
     * Read at the same index as mNavTitles, so it must be at least as long as the titles, or
     * binding a category row throws ArrayIndexOutOfBoundsException.
     */
    private int[] mIcons;
    private String name;
    private String email;
    private int profile;
    private onClick mListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView nameView;
        TextView emailView;

        /**
         * The view type decides which ids are looked up, and the fields for the other type stay
         * null, so a holder may only be bound to rows of its own type.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == TYPE_ITEM) {
                imageView = (ImageView) itemView.findViewById(R.id.row_icon);
                textView = (TextView) itemView.findViewById(R.id.row_text);
            } else {
                imageView = (ImageView) itemView.findViewById(R.id.profile_image);
                nameView = (TextView) itemView.findViewById(R.id.name_text_view);
                emailView = (TextView) itemView.findViewById(R.id.email_text_view);
            }
        }
    }

    public MenuAdapter(String[] titles, int[] icons, String name, String email, int profile, onClick listener) {
        mNavTitles = titles;
        mIcons = icons;
        this.name = name;
        this.email = email;
        this.profile = profile;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ITEM ? R.layout.drawer_row : R.layout.drawer_header;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The header gets no click listener.
        if (position == 0) {
            holder.imageView.setImageResource(profile);
            holder.nameView.setText(name);
            holder.emailView.setText(email);
            return;
        }

        // With 13 titles, positions 1 to 13 are categories and positions 14 to 17 are the app
        // rows.
        if (position <= mNavTitles.length) {
            // Categories: position-1 maps back into the titles and icons.
            final String title = mNavTitles[position - 1];
            holder.imageView.setImageResource(mIcons[position - 1]);
            holder.textView.setText(title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is passed on, not the title index, so the first title
                    // reports position 1.
                    mListener.onClickListener(position, title);
                }
            });
        } else {
            // The app rows have a word and no icon.
            final int row = position - mNavTitles.length - 1;
            // Cleared because a recycled holder may still show a category icon.
            holder.imageView.setImageDrawable(null);
            holder.textView.setText(APP_ROWS[row]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row == 0) {
                        mListener.onShareListener();
                    } else if (row == 1) {
                        mListener.onRateListener();
                    } else if (row == 2) {
                        mListener.onMoreAppsListener();
                    } else {
                        mListener.onSettingsListener();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One header plus every title plus the four app rows, so 13 titles give 18 rows.
        return mNavTitles.length + APP_ROWS.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the header differs; category and app rows share TYPE_ITEM and therefore the same
        // holder fields.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }
}
