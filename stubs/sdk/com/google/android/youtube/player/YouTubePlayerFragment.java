/*
 * Stand-in for the YouTube Android Player API's fragment, which no registry serves: a plain dark
 * box that names the video it plays. Nothing is streamed.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView screen;
    private String playing = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getActivity());
        screen.setBackgroundColor(Color.DKGRAY);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setText(playing);
        return screen;
    }

    /**
     * Calls the listener before returning and accepts any non-empty key, whereas the YouTube
     * player reports later, after its service has checked the key.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
            return;
        }
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String videoId, int timeMillis) {
                playing = "Playing " + videoId;
                if (screen != null) {
                    screen.setText(playing);
                }
            }
        }, false);
    }
}
