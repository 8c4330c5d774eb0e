package com.ralverio.petsapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.ralverio.companionutil.CompanionUtilStoreToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does for the tests what Android does for the app: binds services to real instances, runs the
 * activities the app starts and hands their results back, and waits while the main looper runs.
 */
public final class Host {
	private static final Map<Activity, Activity> sCallers = new HashMap<Activity, Activity>();
	private static final Map<Activity, Integer> sRequestCodes = new HashMap<Activity, Integer>();

	/** Forgets the access token kept from an earlier test, as a new process would. */
	public static void signOut() throws ReflectiveOperationException {
		java.lang.reflect.Field token = CompanionUtilStoreToken.class.getDeclaredField("mAccessToken");
		token.setAccessible(true);
		token.set(CompanionUtilStoreToken.getInstance(), null);
	}

	/** Every bindService for this class reaches the one instance returned. */
	public static <T extends Service> T serve(Class<T> cls) {
		T service = Robolectric.setupService(cls);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(null));
		return service;
	}

	public static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates and resumes the activity that parent started first of those not run yet. */
	public static Activity next(Activity parent) throws ClassNotFoundException {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull("no activity started", started);
		Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity child = Robolectric.buildActivity(cls, started.intent).setup().get();
		sCallers.put(child, parent);
		sRequestCodes.put(child, started.requestCode);
		return child;
	}

	/**
	 * Waits for the child to finish and hands its result to its caller, or with
	 * FLAG_ACTIVITY_FORWARD_RESULT to its caller's caller.
	 */
	public static void finish(Activity child) {
		await(child.getLocalClassName() + " to finish", child::isFinishing);
		Activity target = child;
		if ((child.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
			target = sCallers.get(child);
		}
		shadowOf(sCallers.get(target)).callOnActivityResult(sRequestCodes.get(target), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}
}
