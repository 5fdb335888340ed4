/*
 * Checks the corner radii of the GradientDrawables that BubbleDrawables returns for the user's own
 * messages (true) and for others' messages (false), for the single, bottom and middle bubbles of a
 * run.
 */
package com.velbevik.view.fragment.chat.ui;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubbleDrawablesTest {

    /**
     * The user's own bubbles keep the right side rounded and others' the left side; the corner on
     * the other side is rounded only at the start (top) or the end (bottom) of a run.
     */
    @Test
    public void ownBubblesAreRoundOnTheRightOthersOnTheLeft() {
        Context ctx = RuntimeEnvironment.getApplication();
        // top-left, top-right, bottom-right, bottom-left (x, y each)
        assertArrayEquals(new float[]{20, 20, 20, 20, 20, 20, 0, 0}, BubbleDrawables.getBubble(ctx, true).getCornerRadii(), 0f);
        // The bottom own bubble squares its top-left corner instead and rounds the bottom-left,
        // which closes the run.
        assertArrayEquals(new float[]{0, 0, 20, 20, 20, 20, 20, 20}, BubbleDrawables.getBottomBubble(ctx, true).getCornerRadii(), 0f);
        // A middle bubble of another person's message squares both right-hand corners, so only its
        // left side stays round.
        assertArrayEquals(new float[]{20, 20, 0, 0, 0, 0, 20, 20}, BubbleDrawables.getMiddleBubble(ctx, false).getCornerRadii(), 0f);
    }
}
