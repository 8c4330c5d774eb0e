package com.elnoria.unityandriodpedometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class PedometerBridge{
	
	private static Context sContext = null;
	private static Intent sIntent = null;
	private static PedometerService mService = null;
	private static boolean mbBound = false;

	private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	
        	Log.d("Unity","onServiceConnected");
        	
            // We've bound to the PedometerService, cast the IBinder and get the service instance
            PedometerService.LocalBinder binder = (PedometerService.LocalBinder) service;
            mService = binder.getService();
            mbBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	
        	Log.d("Unity","onServiceDisconnected");
        	
            mbBound = false;
        }
    };
	

	public static Context GetContext()
	{
		return sContext;
	}
	
	/**
	 * Built once from the context present at first use; a later Install does not rebuild it.
	 */
	private static Intent PedometerIntent() {
		if(sIntent == null)
			sIntent = new Intent(sContext, PedometerService.class);
		return sIntent;
	}
	
	private static void StartService() {
		// Skipped once bound, so repeated activation does not rebind.
		if( sContext != null && !mbBound )
		{
			Intent i = PedometerIntent();
		    // Bound from here on, so a stop before the connection arrives still unbinds
		    mbBound = sContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private static void StopService() {
		if(sContext != null && mbBound ) {
		    // Unbind from the service
		    sContext.unbindService(mConnection);
		    mbBound = false;
		    mService = null;
		}
	}
		
	/**
	 * Must run before SetNativePedometerActive; without a context, starting and stopping do
	 * nothing.
	 */
	public static void Install(Context context) {
		sContext = context;
	}

	public static void SetNativePedometerActive(boolean value)
	{
		if(value)
			StartService();
		else
			StopService();
	}
	
	/**
	 * Returns 0 until onServiceConnected has run, because binding completes asynchronously. With
	 * bReset the count is zeroed right after it is read.
	 */
	public static int GetNativePedometerSteps(boolean bReset)
	{
		int result = 0;
		if(mbBound && mService != null)
		{
		    // Call a method from the PedometerService. Read and reset together, as steps arrive
		    // on the main thread.
		    synchronized(mService) {
		        result = mService.GetStepCount();
		        if(bReset)
		        	mService.SetStepCount(0);
		    }
		}
		
		Log.d("Unity","GetNativePedometerSteps: "+result);
		
		return result;
	}
	
}
