package com.ralverio.petsapp;

import static org.junit.Assert.assertEquals;

import com.ralverio.companionutil.CompanionUtilSessionService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: does Unity's part, launching the game's activity and calling it as the game does. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Host.serve(CompanionUtilSessionService.class);
		UnityPlayer.messages.clear();
		Robolectric.buildActivity(ElnoRiaActivity.class).setup(); // created, started and resumed

		ElnoRiaActivity.registerUnityObject("ElnoRia");
		ElnoRiaActivity.callUnityFunction("Hello", "from the Java side");
		ElnoRiaActivity.setText();
		for (String message : UnityPlayer.messages) {
			System.out.println("Unity received: " + message);
		}
		assertEquals(2, UnityPlayer.messages.size());
	}
}
