package com.welsanix.sky.grabsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GrabStartTest {

	@Test
	public void startGrabShoppingOpensTheShoppingHome() {
		Application app = RuntimeEnvironment.getApplication();
		Grab.initialize(app, "partner", new GrabStyles(), new Grab.OnInitalizeCompleteListener() {
			@Override
			public void onInitalizeComplete() {
			}
		});

		Grab.startGrabShopping("ATL");

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CursusHomeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ATL", SharedPreferencesKeys.getSharedPreferencesCommon().getString(SharedPreferencesKeys.currentAirportIdentifierKey, ""));

		CursusHomeActivity home = Robolectric.buildActivity(CursusHomeActivity.class, started).setup().get();
		assertFalse(home.isFinishing());
		assertEquals(home, Grab.getInstance().getCurrentActivity());

		// The service is not reachable from here: the airport call (and its retry through the
		// mirror) fails and the home screen shows its no-connection screen.
		Intent next = null;
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			next = shadowOf(home).getNextStartedActivity();
			while (next != null && !NoConnectionActivity.class.getName().equals(next.getComponent().getClassName())) {
				next = shadowOf(home).getNextStartedActivity();
			}
			if (next == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		assertEquals(NoConnectionActivity.class.getName(), next.getComponent().getClassName());
	}
}
