/*
 * Runs ElnoRiaActivity through its static entry points as the game calls them. It works against a
 * local sign-in server holding two accounts that are friends of each other, and an OTG hub that
 * checks tokens with that server. Each setup points the app at both through system properties,
 * clears the kept token, binds the session service and clears the recorded UnityPlayer messages.
 * It then builds the activity, registers the object "Game" and completes the bind request from
 * onCreate. Results reach the game as messages of the form Game.Method(arg); network calls finish
 * off the main thread, so tests wait for them with Host.await.
 */
package com.ralverio.petsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.R;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.OtgServer;
import standin.SigninServer;

/** ElnoRiaActivity as Unity drives it, against the sign-in, web API and OTG stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ElnoRiaActivityTest {
	private SigninServer mSignin;
	private OtgServer mOtg;
	private ActivityController<ElnoRiaActivity> mController;
	private ElnoRiaActivity mActivity;

	@Before
	public void start() throws Exception {
		mSignin = new SigninServer();
		// The fifth argument names a friend's online ID; each account lists the other, as the
		// friend list test relies on.
		mSignin.addUser("alice", "secret-a", "Alice_1", "gb", "Bob_2");
		mSignin.addUser("bob", "secret-b", "Bob_2", "us", "Alice_1");
		// The hub is given the sign-in server, so expiring tokens there makes the hub refuse them
		// too.
		mOtg = new OtgServer("elnoria", "prod.pets-services.example", mSignin);
		System.setProperty("companionutil.server.url", mSignin.url());
		System.setProperty("otg.hub.url", mOtg.url());
		Host.signOut();
		Host.serve(CompanionUtilSessionService.class);
		// messages is static and outlives a test, and several tests assert its exact contents, so
		// it starts empty here.
		UnityPlayer.messages.clear();

		mController = Robolectric.buildActivity(ElnoRiaActivity.class).setup();
		mActivity = mController.get();
		// This name becomes the prefix of every message the activity sends.
		ElnoRiaActivity.registerUnityObject("Game");
		// onCreate binds the companion service through the Dummy activity (bind request 259)
		Activity dummy = Host.next(mActivity);
		assertEquals(259, dummy.getIntent().getIntExtra("request_code", 0));
		// Handing the Dummy's result back completes the binding that every later call needs.
		Host.finish(dummy);
	}

	@After
	public void stop() {
		mSignin.stop();
		mOtg.stop();
	}

	/**
	 * Finishes the sign-in screen so its result flows back through the Dummy to the activity.
	 */
	private void signIn(String user, String password) throws Exception {
		Host.finish(typeSignIn(user, password));
	}

	/** Runs the Dummy and sign-in screens the app started, and signs in there. */
	private Activity typeSignIn(String user, String password) throws Exception {
		// The sign-in calls start the Dummy from the activity, and the Dummy starts the sign-in
		// screen in turn. The screen is returned unfinished so a test can act before its result is
		// handed back.
		Activity dummy = Host.next(mActivity);
		Activity signin = Host.next(dummy);
		((EditText) signin.findViewById(R.id.com_ralverio_companionutil_id_signin_user)).setText(user);
		((EditText) signin.findViewById(R.id.com_ralverio_companionutil_id_signin_password)).setText(password);
		signin.findViewById(R.id.com_ralverio_companionutil_id_signin_button).performClick();
		return signin;
	}

	private void awaitMessage(String message) {
		// Polls the message list, idling the main looper, until this exact message arrives.
		Host.await(message, () -> UnityPlayer.messages.contains(message));
	}

	@Test
	public void unityBridgeCallsBack() {
		int first = ElnoRiaActivity.getNumber();
		// Each call returns one more than the last.
		assertEquals(first + 1, ElnoRiaActivity.getNumber());
		ElnoRiaActivity.setText();
		ElnoRiaActivity.callUnityFunction("Greet", "hello");
		// Messages are recorded in call order: setText sends its fixed text to SetGuiText, and
		// callUnityFunction sends the given method and argument.
		assertEquals("Game.SetGuiText(What a clever little Android you are)", UnityPlayer.messages.get(0));
		assertEquals("Game.Greet(hello)", UnityPlayer.messages.get(1));
	}

	@Test
	public void signInLogsInToOtgAndSendsAGift() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		signIn("alice", "secret-a");
		// After the sign-in result, the activity logs in to the OTG hub with the new token and
		// only then reports success.
		awaitMessage("Game.LoggedIn(Success)");
		assertTrue(ElnoRiaActivity.IsSignedInToPSN());
		assertEquals("Alice_1", ElnoRiaActivity.GetOnlineID());

		ElnoRiaActivity.SendGiftToFriend("DevilHat_001", "Bob_2");
		awaitMessage("Game.GiftSent(Success)");
		List<String> gifts = mOtg.gifts("Bob_2");
		assertEquals(1, gifts.size());
		// The hub stores each gift as JSON naming the sender's online ID and the gift ID.
		assertTrue(gifts.get(0), gifts.get(0).contains("\"fromPlayer\":\"Alice_1\""));
		assertTrue(gifts.get(0), gifts.get(0).contains("\"giftId\":\"DevilHat_001\""));
	}

	@Test
	public void wrongPasswordSignsNobodyIn() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		signIn("alice", "wrong");
		assertFalse(ElnoRiaActivity.IsSignedInToPSN());
		// A refused password produces exactly one Fail message and never a Success.
		assertEquals(Arrays.asList("Game.LoggedIn(Fail)"), UnityPlayer.messages);
	}

	@Test
	public void signInWithTheServiceUnboundReachesUnityAsFailure() {
		// Both calls below report failure synchronously, with no wait, once the service is
		// unbound.
		mController.destroy(); // unbinds the companion service
		ElnoRiaActivity.SignInToPSN();
		ElnoRiaActivity.SignInToPSNAsDifferentUser();
		assertEquals(Arrays.asList("Game.LoggedIn(Fail)", "Game.LoggedIn(Fail)"), UnityPlayer.messages);
	}

	@Test
	public void giftBeforeTheOtgLoginReachesUnityAsFailure() {
		ElnoRiaActivity.SendGiftToFriend("DevilHat_001", "Bob_2");
		awaitMessage("Game.GiftSent(Fail)");
		// Without a hub login the gift is refused and the hub records nothing.
		assertTrue(mOtg.gifts("Bob_2").isEmpty());
	}

	@Test
	public void refusedOtgLoginReachesUnityAsFailure() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		Activity signin = typeSignIn("alice", "secret-a");
		// Waits until the sign-in screen has finished but holds back its result, so the tokens can
		// be expired before the activity uses them.
		Host.await("sign-in", signin::isFinishing);
		mSignin.expireTokens(); // the OTG server no longer accepts the token the app holds
		Host.finish(signin);
		awaitMessage("Game.LoggedIn(Fail)");
		assertFalse(ElnoRiaActivity.IsSignedInToPSN());
	}

	@Test
	public void signInAsDifferentUserSwitchesUser() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		signIn("alice", "secret-a");
		awaitMessage("Game.LoggedIn(Success)");
		ElnoRiaActivity.SignInToPSNAsDifferentUser();
		// Switching user starts the Dummy with request 262, unlike the 261 of a fresh sign-in in
		// the last test.
		assertEquals(262, shadowOf(mActivity).peekNextStartedActivityForResult().intent.getIntExtra("request_code", 0));
		signIn("bob", "secret-b");
		// Two messages: the first login's success, then the result of the second login.
		Host.await("second login", () -> UnityPlayer.messages.size() == 2);
		assertEquals("Bob_2", ElnoRiaActivity.GetOnlineID());
		assertTrue(ElnoRiaActivity.IsSignedInToPSN());
	}

	@Test
	public void friendListReachesUnity() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		signIn("alice", "secret-a");
		ElnoRiaActivity.RequestFriendsList();
		Host.await("friend list", () -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("Game.ReceiveFriendsJSon(")));
		String friends = UnityPlayer.messages.stream().filter(m -> m.startsWith("Game.ReceiveFriendsJSon(")).findFirst().get();
		// The list holds the friend's online ID and not the signed-in user's own.
		assertTrue(friends, friends.contains("\"onlineId\":\"Bob_2\""));
		assertFalse(friends, friends.contains("Alice_1"));
	}

	/** Asks for the friend list and waits until the answer with this status has been handled. */
	private void requestFriendsListAnswered(int status) throws Exception {
		// The field is read by reflection; a null value shows that the load task has ended and its
		// answer has been handled.
		Field task = ElnoRiaActivity.class.getDeclaredField("mFriendListLoadTask");
		task.setAccessible(true);
		ElnoRiaActivity.RequestFriendsList();
		// The activity logs each response's status under the tag ElnoRia as statusCode:N.
		Host.await("status " + status, () -> ShadowLog.getLogsForTag("ElnoRia").stream().anyMatch(l -> l.msg.equals("statusCode:" + status)));
		Host.await("the task to end", () -> {
			try {
				return task.get(mActivity) == null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void rateLimitedAndUnauthorisedListsStartNoSignIn() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		signIn("alice", "secret-a");
		// With zero requests allowed until a minute from now, the friend list request gets 429.
		mSignin.limitRequests(0, System.currentTimeMillis() / 1000 + 60);
		requestFriendsListAnswered(429);

		// a sign-in service that never handed out the token answers 401 with another error code
		SigninServer other = new SigninServer();
		other.addUser("alice", "secret-a", "Alice_1", "gb");
		// The app picks up the new URL for this request, as the expected 401 from the other server
		// shows.
		System.setProperty("companionutil.server.url", other.url());
		requestFriendsListAnswered(401);
		other.stop();

		// Neither 429 nor 401 starts a new sign-in or delivers a list to the game.
		assertNull(shadowOf(mActivity).peekNextStartedActivityForResult());
		assertTrue(UnityPlayer.messages.stream().noneMatch(m -> m.startsWith("Game.ReceiveFriendsJSon(")));
	}

	@Test
	public void expiredTokenSignsInAgain() throws Exception {
		ElnoRiaActivity.SignInToPSN();
		signIn("alice", "secret-a");
		// After expiry the hub refuses the token, and the friend list request starts a new sign-in
		// with request code 261.
		mSignin.expireTokens();
		ElnoRiaActivity.RequestFriendsList();
		Host.await("a new sign-in", () -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
		assertEquals(261, shadowOf(mActivity).peekNextStartedActivityForResult().intent.getIntExtra("request_code", 0));
	}
}
