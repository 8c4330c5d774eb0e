/*
 * Drives the companion utility's activities against a local sign-in server and a console device
 * that answers discovery; both are made before each test and stopped after it. System properties
 * point the app at the server's URL and the device's discovery port, signOut clears any kept
 * token, and the session service is bound to a real instance. Each test launches
 * CompanionUtilDummyActivity with a request code and a result code, then steps through each screen
 * the Dummy starts with Host.next and Host.finish. Finally it reads the ServerData or SigninData
 * the Dummy returns.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.petsapp.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ConsoleDevice;
import standin.SigninServer;

/** The companion's Dummy relay: sign-in, discovery, login to the console, and its other requests. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
	private SigninServer mSignin;
	private ConsoleDevice mConsole;

	@Before
	public void start() throws Exception {
		mSignin = new SigninServer();
		// Registers one account; its third argument is the online ID that the console later
		// reports as logged in.
		mSignin.addUser("alice", "secret-a", "Alice_1", "gb");
		mConsole = new ConsoleDevice("console-guid-1", "Living room");
		// Set before any activity starts, so the app reaches these local servers.
		System.setProperty("companionutil.server.url", mSignin.url());
		System.setProperty("companionutil.discovery.port", String.valueOf(mConsole.discoveryPort()));
		// The access token lives in the CompanionUtilStoreToken singleton, which outlives a single
		// test, so it is cleared to start every test signed out.
		Host.signOut();
		Host.serve(CompanionUtilSessionService.class);
	}

	@After
	public void stop() throws Exception {
		mSignin.stop();
		mConsole.stop();
	}

	/**
	 * A negative type leaves no active network at all; any other type becomes a connected network
	 * of that type.
	 */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The Dummy reads these two extras. setup runs it through create, start and resume, so any
	 * request that finishes at once has already finished on return.
	 */
	private static Activity dummy(int requestCode, int resultCode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanionUtilDummyActivity.class);
		intent.putExtra("request_code", requestCode);
		intent.putExtra("result_code", resultCode);
		return Robolectric.buildActivity(CompanionUtilDummyActivity.class, intent).setup().get();
	}

	/**
	 * The Dummy finishes with RESULT_OK even when the connect fails, and the failure travels
	 * inside ServerData; the no-wifi test below reads error 3 this way.
	 */
	private static CompanionUtilServerData serverData(Activity dummy) {
		Host.await("the Dummy to finish", dummy::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(dummy).getResultCode());
		return (CompanionUtilServerData) shadowOf(dummy).getResultIntent().getSerializableExtra("ServerData");
	}

	@Test
	public void connectSignsInFindsTheConsoleAndLogsIn() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		Activity dummy = dummy(256, 0);
		// Binding runs asynchronously, so this waits until the Dummy has started its first child
		// before stepping through the screens.
		Host.await("the service to bind", () -> shadowOf(dummy).peekNextStartedActivityForResult() != null);

		// The first child is the sign-in screen.
		Activity signin = Host.next(dummy);
		((EditText) signin.findViewById(R.id.com_ralverio_companionutil_id_signin_user)).setText("alice");
		((EditText) signin.findViewById(R.id.com_ralverio_companionutil_id_signin_password)).setText("secret-a");
		signin.findViewById(R.id.com_ralverio_companionutil_id_signin_button).performClick();
		// Waits for the sign-in screen to finish itself after the click, then hands its result
		// back to the Dummy so the flow moves on.
		Host.finish(signin);

		Activity discovery = Host.next(dummy);
		ListView list = ((CompanionUtilDiscoveryActivity) discovery).getListView();
		// The console answers discovery off the main thread, so this polls until exactly one entry
		// is listed.
		Host.await("the console in the list", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Host.finish(discovery);

		// A third screen carries out the login to the chosen console.
		Activity connecting = Host.next(dummy);
		Host.finish(connecting);
		CompanionUtilServerData server = serverData(dummy);
		// An error of -1 marks the successful path here, with the console's name and GUID filled
		// in.
		assertEquals(-1, server.getError());
		assertEquals("Living room", server.getName());
		assertEquals("console-guid-1", server.getGuid());
		assertEquals(1, mConsole.loggedIn().size());
		assertEquals("Alice_1", mConsole.loggedIn().get(0));
		assertEquals("console-guid-1", CompanionUtilConnectedDevice.get(dummy));
	}

	@Test
	public void withoutWifiTheErrorDialogEndsTheConnect() {
		// A mobile network is not wifi, so the Dummy shows an error dialog during setup instead of
		// starting the sign-in screen.
		network(ConnectivityManager.TYPE_MOBILE);
		Activity dummy = dummy(256, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(dummy.getString(R.string.com_ralverio_companionutil_msg_error_network_connection),
				((TextView) dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_message_text)).getText().toString());
		dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button).performClick();
		CompanionUtilServerData server = serverData(dummy);
		// The detail error is checked as it stands; the same value comes back in the sign-in case
		// below.
		assertEquals(3, server.getError());
		assertEquals(-2131228671, server.getDetailError());
	}

	@Test
	public void discoveryWithoutWifiEndsWithItsBindingReleased() {
		network(ConnectivityManager.TYPE_MOBILE);
		// The discovery screen is opened on its own rather than through the Dummy.
		ActivityController<CompanionUtilDiscoveryActivity> discovery = Robolectric.buildActivity(CompanionUtilDiscoveryActivity.class).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button).performClick();
		// Unlike the Dummy, this screen returns the error 3 as its result code itself.
		assertEquals(3, shadowOf(discovery.get()).getResultCode());
		discovery.pause().stop().destroy();
		// An empty list of bound connections after destroy shows that the ending screen released
		// its service binding.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void signInWithoutNetworkReturnsTheSigninError() {
		network(-1);
		Activity dummy = dummy(261, 0);
		// Cancelling the dialog, instead of pressing its button, also ends the request.
		ShadowDialog.getLatestDialog().cancel();
		Host.await("the Dummy to finish", dummy::isFinishing);
		// With request 261 the Dummy returns 3 as its result code and carries the detail in
		// SigninData, whereas request 256 returns RESULT_OK with ServerData.
		assertEquals(3, shadowOf(dummy).getResultCode());
		CompanionUtilSigninData data = (CompanionUtilSigninData) shadowOf(dummy).getResultIntent().getSerializableExtra("SigninData");
		assertEquals(-2131228671, data.getDetailError());
	}

	@Test
	public void relayRequestsReturnTheResultCodeGiven() {
		// Each of these requests only relays: the Dummy finishes during setup with the result code
		// passed to it.
		for (int request : new int[] { 258, 259, 260 }) {
			Activity dummy = dummy(request, 42);
			assertTrue(dummy.isFinishing());
			assertEquals(42, shadowOf(dummy).getResultCode());
		}
		// Request code 0 is not one of them, so the Dummy stays open.
		assertFalse(dummy(0, 42).isFinishing());
	}

	@Test
	public void gameConfirmDialogShowsAndCallsItsListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Counts positive and negative clicks in an array, because the lambdas can only capture
		// effectively final variables.
		final int[] clicks = new int[2];
		CompanionUtilAlertGameConfirmDialog dialog = new CompanionUtilAlertGameConfirmDialog(activity).setMessage("Start the game?")
				.setGameName("Elnoria").setPositiveButton(v -> clicks[0]++).setNegativeButton(v -> clicks[1]++);
		dialog.show();
		assertEquals("Start the game?", ((TextView) dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_message_text)).getText().toString());
		assertEquals("Elnoria", ((TextView) dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text)).getText().toString());
		// Each button both calls its listener and dismisses the dialog, so the dialog is shown
		// again before the other button is pressed.
		dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_positive_button).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_negative_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, clicks[0]);
		assertEquals(1, clicks[1]);
	}
}
