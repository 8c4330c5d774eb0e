// Stand-in for Unity's native player activity (the host engine, which cannot run here): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
