/*
 * Tests step detection in PedometerService in two ways: directly through MovementIsStep, and end
 * to end through PedometerBridge fed by Robolectric's shadow sensor manager. The steps helper
 * replays the WALK magnitudes, scaled, through a fresh service and counts the samples judged a
 * step. The bridge test registers a shadow accelerometer before serving the service, then installs
 * and activates the bridge and idles the main looper so the binding completes. Only after that
 * does it send events and read the counts.
 */
package com.elnoria.unityandriodpedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.ralverio.petsapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
	/** Magnitudes of a walk: three steps in 50 samples. */
	private static final float[] WALK = { 0, 0, 10, 20, 20 };

	/**
	 * Only the first argument varies and the other three stay 0. Each caller passes a new service,
	 * so detector state never carries over from one run to the next.
	 */
	private static int steps(PedometerService service, float scale) {
		int steps = 0;
		for (int i = 0; i < 50; i++) {
			if (service.MovementIsStep(WALK[i % WALK.length] * scale, 0, 0, 0)) {
				steps++;
			}
		}
		return steps;
	}

	@Test
	public void bridgeCountsStepsFromTheAccelerometer() {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensor must be added before Host.serve, because setting up the service runs its
		// onCreate, and the assertion that follows shows the listener is registered by then.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		PedometerService service = Host.serve(PedometerService.class);
		assertTrue(shadowOf(sensors).hasListener(service, accelerometer));

		PedometerBridge.Install(app);
		PedometerBridge.SetNativePedometerActive(true);
		shadowOf(Looper.getMainLooper()).idle(); // the binding completes
		// The walk goes on the x axis with timestamps 0 to 49, one event per sample.
		for (int i = 0; i < 50; i++) {
			float x = WALK[i % WALK.length];
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0, 0 }).setTimestamp(i).build());
		}
		// each step resets detection; without that the same walk would count 8
		assertEquals(3, PedometerBridge.GetNativePedometerSteps(false));
		// Passing true still returns the tally of 3 but clears it, so the next read with false
		// gives 0.
		assertEquals(3, PedometerBridge.GetNativePedometerSteps(true));
		assertEquals(0, PedometerBridge.GetNativePedometerSteps(false));

		// A constant reading on one axis never changes direction, so these 50 events must add no
		// step.
		for (int i = 0; i < 50; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, 9.8f, 0 }).setTimestamp(50 + i).build());
		}
		assertEquals(0, PedometerBridge.GetNativePedometerSteps(false));

		// Once the bridge is deactivated, a read still answers and gives 0.
		PedometerBridge.SetNativePedometerActive(false);
		assertEquals(0, PedometerBridge.GetNativePedometerSteps(false));
		service.onDestroy(); // as Android does once the last client has unbound
		assertFalse(shadowOf(sensors).hasListener(service, accelerometer));
	}

	@Test
	public void theSensorsDelayInSecondsDecaysTheBounds() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setMinDelay(100000); // 0.1 s
		shadowOf(sensors).addSensor(accelerometer);
		PedometerService service = Host.serve(PedometerService.class);
		// Six values repeated ten times over 60 samples; the 0.1 s minimum delay set above is what
		// keeps this sway from counting.
		float[] sway = { 10, 20, 5, 0, 5, 10 };
		for (int i = 0; i < 60; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { sway[i % sway.length], 0, 0 }).setTimestamp(i).build());
		}
		// with the bounds left where they were (a delay of 0 s) the same sway would count 5 steps
		assertEquals(0, service.GetStepCount());
	}

	@Test
	public void swingsUnderTheThresholdAreNoSteps() {
		// Scaled by 0.5 the peaks reach 10 and still make the same 3 steps; scaled by 0.3 they
		// reach 6 and stay under the threshold, so they count none.
		assertEquals(3, steps(new PedometerService(), 0.5f));
		assertEquals(0, steps(new PedometerService(), 0.3f));
	}

	@Test
	public void onlyAChangeOfDirectionMakesAStep() {
		PedometerService rising = new PedometerService();
		for (int i = 0; i < 50; i++) {
			// The magnitude climbs by 5 per sample from 0 to 245 and never turns back, so however
			// large it gets, no sample is a step.
			assertFalse(rising.MovementIsStep(i * 5, 0, 0, 0));
		}
	}
}
