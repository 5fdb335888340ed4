/*
 * Turns fling gestures into direction callbacks: a GestureDetector driven by the inner
 * GestureListener sorts each fling into one of the empty onSwipe hooks, and a confirmed single tap
 * calls onSimpleTouch. Subclasses override the hooks and reach the detector through
 * getGestureDetector, since onTouch here does not pass events to it.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new OnSwipeTouchListener.GestureListener());
    }

    GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onSimpleTouch() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * GestureDetector.onTouchEvent returns this true for a down event, so a caller can claim
         * the gesture and receive the later moves that make up a fling.
         */
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        public final boolean onSingleTapConfirmed(MotionEvent e) {
            OnSwipeTouchListener.this.onSimpleTouch();
            return super.onSingleTapConfirmed(e);
        }

        public final void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        /**
         * The longer axis of movement picks horizontal or vertical, and a tie goes vertical;
         * distance and speed on that axis must both exceed 100. Example: a move of 150 px right
         * and 40 px down at 300 px/s calls onSwipeRight and returns true, while 80 px right calls
         * nothing and still returns true.
         */
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = true;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffX > 0) {
                            OnSwipeTouchListener.this.onSwipeRight();
                        } else {
                            OnSwipeTouchListener.this.onSwipeLeft();
                        }
                    }
                } else if ((Math.abs(diffY) > SWIPE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
                    if (diffY > 0) {
                        OnSwipeTouchListener.this.onSwipeBottom();
                    } else {
                        OnSwipeTouchListener.this.onSwipeTop();
                    }

                    // a handled vertical swipe is reported as not consumed
                    result = false;
                }
            } catch (Exception exception) {
                // Any exception is printed and the fling is reported as not consumed.
                exception.printStackTrace();
                result = false;
            }

            return result;
        }
    }
}
