/*
 * Finds the launcher activity through the package manager, starts it, and follows each activity
 * that it starts, up to five hops, letting the main looper run between hops. The screen where this
 * ends is measured and drawn into a 480×800 bitmap and saved as a PNG, and the texts of its
 * visible TextViews are gathered depth first and printed. The test fails only when that screen
 * shows no text. StandIn is started first so that the app's requests are answered.
 */
package com.velbevik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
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
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import standin.StandIn;

/**
 * Starts the app as its launcher icon would (the host's part, done by Robolectric): the manifest's
 * MAIN/LAUNCHER activity, then each screen that the app itself starts, until it rests. The screen it
 * reaches is saved as a picture (start-screen.png in the build directory) and its visible texts are printed.
 * The servers' stand-in runs first and answers for the app's servers, as they answer a user's device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startsOnTheScreenThatTheAppChooses() throws Exception {
        // StandIn must already be answering before the first activity is created, because the app
        // may make requests as it starts.
        StandIn.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that answers MAIN with LAUNCHER in this package is taken; get(0)
        // throws if the manifest declares none.
        String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity activity = start(new Intent(launch).setClassName(
                org.robolectric.RuntimeEnvironment.getApplication(), name));
        // Five hops at most, so a screen that keeps starting others still ends the loop; whatever
        // the fifth screen starts is not followed.
        for (int hop = 0; hop < 5; hop++) {
            // Five seconds of looper time run posted and delayed work, such as a splash screen's
            // timer, before the next started activity is read.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + next.getComponent().getClassName());
            activity = start(next);
        }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        assertNotNull(root);
        // The decor view is measured and laid out at exactly 480×800, the bitmap's size, so that
        // draw has sizes to work with.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path comes from the system property start.picture when it is set, and is resolved
        // against the working directory.
        File picture = new File(System.getProperty("user.dir"), System.getProperty("start.picture", "target/start-screen.png"));
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen: " + activity.getClass().getName() + " (picture: " + picture + ")");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // StandIn is stopped before the assertion, so a failing assertion leaves no StandIn
        // running for later tests.
        StandIn.stop();
        assertFalse("the first screen shows no text", texts.isEmpty());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, as a launch does.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with all its children, since they cannot be seen
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
