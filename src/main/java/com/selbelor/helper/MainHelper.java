/*
 * Keeps a lazily created singleton, an installed Context and static audio-focus state. Install
 * must run before IsMusicPlaying; without a Context no focus is requested, and IsMusicPlaying
 * reports that music is playing. The focus listener keeps sbHasAudioFocus in step with later gains
 * and losses.
 */
package com.selbelor.helper;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class MainHelper
{
	
	private static MainHelper			sInstance			= null;
	private static Context				sContext			= null;
	private static boolean				sbHasAudioFocus		= false;
	private static boolean 				sbRequestAndGrantedAudio = false;
	
	public static MainHelper GetInstance()
	{
		if( sInstance == null )
		{
			sInstance = new MainHelper();
		}
		return sInstance;
	}
	
	public static Context GetContext()
	{
		return sContext;
	}
	
	public static void Install( Context context )
	{
		sContext = context;
	}
	
	public static boolean IsMusicPlaying()
	{
		// if already has audio focus, no need to call
		if( sbHasAudioFocus == false )
		{
			RequestAudio();
		}
		// Playing is inferred from the focus result: granted focus means false, while a denial or
		// a missing Context means true. For example, a request returning
		// AUDIOFOCUS_REQUEST_GRANTED sets the flag to true, so this returns false.
		return !sbHasAudioFocus;
	}
	
	private static void RequestAudio()
	{
		if(sContext != null)
		{
			AudioManager audioManager = (AudioManager) sContext.getSystemService( Context.AUDIO_SERVICE );
			if(audioManager != null)
			{
				int result = audioManager.requestAudioFocus( audioFocusChangeListener, 
						AudioManager.STREAM_MUSIC, 
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK );
				// Requests transient music focus that lets other audio duck; the flag records only
				// whether this request was granted.
				sbHasAudioFocus = ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED );
			}
		}
	}
	
	static AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() 
	{
	    public void onAudioFocusChange(int focusChange) 
	    {
	        switch (focusChange) 
	        {
	            case AudioManager.AUDIOFOCUS_GAIN:
	            	sbHasAudioFocus = true;
	                break;

	            case AudioManager.AUDIOFOCUS_LOSS:
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            	sbHasAudioFocus = false;
	                break;
	        }
	        Log.d("Unity", "onAudioFocusChange: " + focusChange);
	    }
	};
	
}
