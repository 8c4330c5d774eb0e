package com.elnoria.unityandriodpedometer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Random;

public class PedometerService extends Service implements SensorEventListener {
	
	// Member variables
	private int mStepCount = 0;
    
    // This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();
	
	private enum EStepType { Down, Up, None };
	
	private final float mkStepThreshold = 0.5f;
	private final int mkMaxSampleCount = 8;
	
	private EStepType mPrevStepType = EStepType.None;
	private float mSampleTotal = 0.0f, mPrevSampleTotal = 0.0f;
	private int mCurrentSampleCount = 0;
	private float[] mSamples = new float[mkMaxSampleCount];
	
	/**
	 * Bounds start at the extremes so the first rise and fall replace them.
	 */
	private float mLowerBoundTotal = Float.MAX_VALUE, mUpperBoundTotal = -Float.MAX_VALUE;
	private float mLowerBoundCalibrationSpeed = 1.0f;
	private float mUpperBoundCalibrationSpeed = 1.0f;
	/**
	 * Floors for the bounds as they decay between steps.
	 */
	private float mUpperBoundCalibrationLimit = 0.8f;
	private float mLowerBoundCalibrationLimit = 0.4f;
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	// Overrides
	  @Override
	  public void onCreate() {
		  super.onCreate();
		  
	      mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	      if(mSensorManager != null)
	      {
		      mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		      if(mAccelerometer != null)
		    	  mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
	      }
		  
	      
	  }
	  
	  @Override
	  public void onDestroy() {
		  // The listener registered in onCreate goes with the service
		  if(mSensorManager != null)
			  mSensorManager.unregisterListener(this);
		  super.onDestroy();
	  }
	  
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	      // We want this service to continue running until it is explicitly
	      // stopped, so return sticky.
	      super.onStartCommand(intent, flags, startId);
	      // Only takes effect when the service is started; the bridge only binds.
	      return START_STICKY;
	  }

	  @Override
	  public IBinder onBind(Intent intent) {
	      return mBinder;
	  }
	  
	  @Override
	  public void onAccuracyChanged(Sensor sensor, int accuracy)
	  {
		  // Ignored
		}
	  
	  @Override
	  public void onSensorChanged(SensorEvent event)
	  {
		  // deltaTime is the sensor's minimum delay in seconds; getMinDelay reports it in
		  // microseconds.
		  if(MovementIsStep(event.values[0],event.values[1],event.values[2], mAccelerometer.getMinDelay() / 1000000.0f ))
		  {
			  OnStep();
		  }
	    }
	  // END Overrides
	
	/**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        PedometerService getService() {
            // Return this instance of PedometerService so clients can call public methods
            return PedometerService.this;
        }
    }
    
    public synchronized int GetStepCount()
    {
    	return mStepCount;
    }

    public synchronized void SetStepCount(int value)
    {
    	mStepCount = value;
    }
    
    boolean mbLoadedClips = false;
    SoundPool mSoundPool = null; // SoundPool( int maxStreams, int streamType, int srcQuality)
    
    private void LoadStepSounds()
    {
    	if(mSoundClips.length == 0)
			return;
    	
    	Context c = PedometerBridge.GetContext();
    	if(c == null)
    		return;
    	
    	// Up to 5 simultaneous streams on the music stream.
    	mSoundPool = new SoundPool(5,AudioManager.STREAM_MUSIC,0);	
		for(int i=0; i < mSoundClips.length; i++)
			mSoundClips[i].Load(mSoundPool,c);
    }
    
    int mPrevStepSoundIdx = -1;
    
    void PlayRandomStepSound()
    {
    	if(mSoundClips.length == 0)
			return;
    	
    	if(!mbLoadedClips)
    	{
    		LoadStepSounds();
    		// Set even when LoadStepSounds returned early, so loading is never retried.
    		mbLoadedClips = true;
    	}

    	int rndIdx = 0;
		if(mSoundClips.length > 1 ) 
		{
	        Random r = new Random();
	        // Draws from one fewer slot and shifts past the previous index, so the same clip never
	        // plays twice in a row. E.g. 3 clips, previous 1: nextInt(2) gives 0 or 1, and 1
	        // becomes 2.
	        rndIdx = r.nextInt(mSoundClips.length - ( mPrevStepSoundIdx <= -1 ? 0 : 1 ));
	        if(mPrevStepSoundIdx > -1 && rndIdx >= mPrevStepSoundIdx )
	        	rndIdx++;
	        mPrevStepSoundIdx = rndIdx;
		}
    	
		// IsLoaded only means Load assigned an id.
		if(mSoundClips[rndIdx].IsLoaded())
			mSoundClips[rndIdx].Play();
    }
    synchronized void OnStep()
    {
    	Log.d("Unity", "001 OnStep");
    	mStepCount++;
    }
    
    boolean MovementIsStep(float x, float y, float z, float deltaTime)
    {
    	/*
        This function performs the necessary steps to determine 
        if the passed in x, y, z values are a step. 
        This function uses class member variables to track various 
        sample totals and the mPrevStepType and calibration 
        data.

        The one assumption we make is that this function is called 
        regularly with the period passed in as deltaTime.
        */


        // Find the magnitude of the x, y, z values.
        float sample = (float) Math.sqrt(
            x * x +
            y * y +
            z * z );

        // Keep a running tally of the total axis intensity.
        // This value also serves as the basis for threshold 
        // comparisons.
        mSamples[mCurrentSampleCount++] = sample;
        mSampleTotal += sample;
        
        // Check for max sample overflow and adjust the total down
        // and the number of samples down if necessary.
        if ( mCurrentSampleCount >= mkMaxSampleCount ) 
        {
            // Drop the oldest sample. Once full, the total covers 7 samples and the threshold is
            // 0.5 * 7 = 3.5.
            mSampleTotal -= mSamples[0];

            for ( int i = 0; i < mCurrentSampleCount - 1; ++i ) 
                mSamples[ i ] = mSamples[ i+1 ];

            mCurrentSampleCount--;
        }

        // Build the sensor event type based on axis intensity.
        float threshold = mkStepThreshold * mCurrentSampleCount;
        EStepType eMyEventType = EStepType.None;

        if ( mSampleTotal > mPrevSampleTotal + threshold)
        {
            // mSampleTotal was less than the previous value 
            // and has crossed through and past the threshold
            // to a higher value. This means that the sensor
            // was previously falling and was detecting a step or bump.
            // On a rising sensor, we update the upper bound value
            // so we can determine the range min and max.

            eMyEventType = EStepType.Up;

            if ( mPrevSampleTotal > mUpperBoundTotal )
            {
                mUpperBoundTotal = mPrevSampleTotal;
                // The new bound also becomes its decay rate.
                mUpperBoundCalibrationSpeed = mUpperBoundTotal;
            } else {
            	// Otherwise the bound drifts by speed * deltaTime, never below 0.8.
            	mUpperBoundTotal = Math.max(mUpperBoundCalibrationLimit, mUpperBoundTotal-mUpperBoundCalibrationSpeed*deltaTime);
            }
        } else if ( mSampleTotal < mPrevSampleTotal - threshold ) { 
            // mSampleTotal was greater than the previous value and
            // is now less than the previous value and the difference
            // is such that it just crossed downward through the
            // negative threshold. On a falling motion we update the
            // lower bound.

            eMyEventType = EStepType.Down;

            if ( mPrevSampleTotal < mLowerBoundTotal )
            {
                mLowerBoundTotal = mPrevSampleTotal;
                mLowerBoundCalibrationSpeed = mLowerBoundTotal;
            } else {
                // Otherwise the lower bound rises by speed * deltaTime; the result is never below
                // 0.4.
                mLowerBoundTotal = Math.max(mLowerBoundCalibrationLimit, mLowerBoundTotal + mLowerBoundCalibrationSpeed*deltaTime );
            }
        }
        else
        {
            // No crossing: mPrevSampleTotal and mPrevStepType stay unchanged, so later totals are
            // still compared against the last crossing.
            return false;
        }

        boolean bIsAStep = false;
        if (mPrevStepType == EStepType.Up)
        {
            // If the last state was up, check whether the total
            // just crossed upward through the middle of the
            // calibrated range.

            float fMinMaxTotalAverage = ( mLowerBoundTotal + mUpperBoundTotal ) * .5f;
            // Fails while either bound is still at its starting extreme. E.g. bounds 10 and 20
            // give an average of 15, and a move from 12 to 16 counts as a step.
            if ( mUpperBoundTotal > mLowerBoundTotal &&  // Make sure max has been higher than min
            		mSampleTotal > fMinMaxTotalAverage &&  // Make sure it just crossed the average
            		mPrevSampleTotal < fMinMaxTotalAverage )  // Double make sure it just crossed the average
            {
                bIsAStep = true;
            }
        }
        // Stored before ResetValues so a detected step clears them.
        mPrevStepType = eMyEventType;
        mPrevSampleTotal = mSampleTotal;
        
        if ( bIsAStep )
        {
            // Since we have detected a step, reset all current
            // step detection values. This prepares us for the 
            // next step sequence.
            ResetValues();
        }
        
        return bIsAStep;
    }
	
    /**
     * Keeps the calibration speeds. Old mSamples entries are overwritten as the count restarts at
     * 0.
     */
    void ResetValues() {
    	mSampleTotal = 0.0f;
    	mPrevSampleTotal = 0.0f;
    	mCurrentSampleCount = 0;

    	mLowerBoundTotal = Float.MAX_VALUE;
    	mUpperBoundTotal = -Float.MAX_VALUE;
    	mPrevStepType = EStepType.None;
    }

    class CSFX {
    	
    	private int mResId = -1;
    	private int mID = -1;
    	private SoundPool mSP = null;
    	
    	public CSFX(int resID)
    	{
    		mResId = resID;
    	}
    	
    	public void Load( SoundPool sp, Context c )
    	{
    		if(sp == null || c == null)
    			return;
    		mSP = sp;
    		mID = mSP.load(c, mResId, 1);
    	}
    	
    	public int GetID() { return mID; }
    	public boolean IsLoaded() { return mID > -1 ? true : false; }
    	
    	public void Play() {
    		if(IsLoaded())
    			mSP.play(mID,1,1,0,0,1.0f);
    	}
    }
    
    CSFX mSoundClips[];

}
