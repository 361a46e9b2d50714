/*
 * Holds music audio focus or gives it up depending on the stereo's mode; focusHeld, kept in step
 * by setMode, abandonFocus and the focus listener, stops repeated requests and releases.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Makes the phone's music follow the stereo: in mode 2 the stereo plays the phone over Bluetooth,
 * so audio focus is given up; in any other mode it is held, which pauses the phone's player.
 */
public class RemoteController {
    private final AudioManager audioManager;
    private boolean focusHeld = false;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss clears the flag; a transient loss leaves it set, so the next
            // mode other than 2 makes no new request.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusHeld = false;
            }
        }
    };

    public RemoteController(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setMode(int mode) {
        if (mode == 2) {
            abandonFocus();
        } else if (!focusHeld) {
            // A denied request leaves focusHeld false, so the next call with a mode other than 2
            // tries again.
            focusHeld = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public void stop() {
        abandonFocus();
    }

    public void release() {
        abandonFocus();
    }

    private void abandonFocus() {
        // Abandoning only while held keeps repeated mode-2 calls and stop() or release() from
        // calling the AudioManager twice.
        if (focusHeld) {
            audioManager.abandonAudioFocus(focusListener);
            focusHeld = false;
        }
    }
}
