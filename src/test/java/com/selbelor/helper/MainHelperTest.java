/*
 * Checks MainHelper.IsMusicPlaying against the shadow AudioManager after Install with the
 * application context. Its answer follows the response set for the next audio focus request:
 * refused focus means another app holds it and music counts as playing, granted focus means none
 * is playing.
 */
package com.selbelor.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainHelperTest {
	@Test
	public void musicPlaysWhileAnotherAppHoldsAudioFocus() {
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		MainHelper.Install(app);

		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertTrue(MainHelper.IsMusicPlaying());

		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		assertFalse(MainHelper.IsMusicPlaying());
		// The listener from the granted request is kept to deliver focus changes by hand.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

		// After a transient loss, a refused request again reads as music playing.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertTrue(MainHelper.IsMusicPlaying());

		// Regaining focus turns the answer back to not playing.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(MainHelper.IsMusicPlaying());
	}
}
