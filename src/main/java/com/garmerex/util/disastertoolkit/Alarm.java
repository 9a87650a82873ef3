/*
 * Wraps one looping MediaPlayer built from a raw sound resource: start creates it and plays it,
 * stop releases it, and each real change tells every listener whether sound is now playing.
 */
package com.garmerex.util.disastertoolkit;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a raw sound in a loop until stopped, telling its listeners of each change.
 */
public class Alarm {
    public interface Listener {
        void onAlarmStateChanged(boolean active);
    }

    private final List<Listener> mListeners = new ArrayList<>();
    private final Context mContext;
    private final int mSound;
    private MediaPlayer mMediaPlayer;

    public Alarm(Context context, int sound) {
        mContext = context;
        mSound = sound;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void start() {
        // A second start while already playing is ignored, so only one player exists and listeners
        // get no repeated notice.
        if (mMediaPlayer != null) {
            return;
        }
        mMediaPlayer = MediaPlayer.create(mContext, mSound);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        notifyListeners();
    }

    public void stop() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
        // The field is cleared first, so listeners receive false here, because notifyListeners
        // reports whether a player exists.
        notifyListeners();
    }

    private void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.onAlarmStateChanged(mMediaPlayer != null);
        }
    }
}
