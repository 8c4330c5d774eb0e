package com.ralverio.petsapp;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Handler base that holds its activity weakly, so a message still queued after the activity is
 * gone finds mActivity.get() null.
 */
public class ReceiveHandler extends Handler {
    protected final WeakReference<Activity> mActivity;

    public ReceiveHandler(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }
}
