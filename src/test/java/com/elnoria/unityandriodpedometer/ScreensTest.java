/*
 * Opens each of the two MainActivity screens through create, start and resume. It checks that the
 * content frame holds exactly one child view and that onCreateOptionsMenu fills a menu with
 * action_settings as its first item.
 */
package com.elnoria.unityandriodpedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The two MainActivity screens open with their layout and menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void bothScreensOpenWithLayoutAndMenu() {
		for (Class<? extends Activity> screen : new Class[] { MainActivity.class, com.selbelor.helper.MainActivity.class }) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			assertEquals(1, content.getChildCount());
			// The PopupMenu is used only to get an empty Menu for the activity to inflate into.
			Menu menu = new PopupMenu(activity, content).getMenu();
			assertTrue(activity.onCreateOptionsMenu(menu));
			assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
		}
	}
}
