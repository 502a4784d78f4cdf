package com.calbeza.twiliomodule;

import android.media.AudioManager;

/**
 * Audio focus listener shared through {@link #INSTANCE}; focus changes are not acted on.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public static final AudioFocusListener INSTANCE = new AudioFocusListener();

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Reading this static field initializes TwilioCallManager on first use. focusChange itself
        // is ignored.
        TwilioCallManager.Companion companion = TwilioCallManager.Companion;
    }
}
