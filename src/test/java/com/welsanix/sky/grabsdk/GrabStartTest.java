/*
 * Starts the SDK with the shorter initialize form and checks that startGrabShopping opens
 * CursusHomeActivity for an airport. It waits through GrabHost until the stores show. With native
 * graphics, it then lays out the home screen's view tree at 480 by 800 and draws it into a PNG. It
 * walks the tree for its visible texts, prints them, and requires the airport and a store among
 * them.
 */
package com.welsanix.sky.grabsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The shopping SDK's start, as a host app starts it (Robolectric plays the device), with the
 * servers' stand-in running: Grab.initialize, then startGrabShopping for an airport. The SDK's home
 * screen, once the airport's stores show, is saved as a picture (grab-home.png in the build
 * directory) and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrabStartTest {

	@Test
	public void startGrabShoppingOpensTheAirportsStores() throws Exception {
		// Reset here, because this class has no @Before that does it.
		StandIn.start().reset();
		Application app = RuntimeEnvironment.getApplication();
		Grab.initialize(app, "partner", new GrabStyles(), new Grab.OnInitalizeCompleteListener() {
			@Override
			public void onInitalizeComplete() {
			}
		});
		Grab.startGrabShopping("EBL");

		// The first Intent started on the application must name the home screen before it is
		// built.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CursusHomeActivity.class.getName(), started.getComponent().getClassName());
		final Activity home = GrabHost.open(started);
		GrabHost.until("the airport's stores", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return home.findViewById(R.id.drawer_layout).getVisibility() == View.VISIBLE;
			}
		});

		View root = home.getWindow().getDecorView();
		// The decor view is measured and laid out at a fixed 480×800 by hand, so the picture does
		// not depend on the emulated device's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written under target in the working directory. mkdirs creates the folder when it does
		// not yet exist.
		File picture = new File(System.getProperty("user.dir"), "target/grab-home.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("screen: " + home.getClass().getName() + " (picture: " + picture + ")");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		assertTrue(texts.toString(), texts.contains("Erbil (EBL)"));
		assertTrue(texts.toString(), texts.contains("Citadel Coffee"));
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped along with all its children, so only texts a user
		// could see are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// The ViewGroup check sits in the loop condition, so a leaf runs no rounds. Children are
		// visited in order, giving a depth-first list from the top down.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
