/*
 * Listens for flings and shows a toast naming an up or down swipe, but never reports the fling as
 * consumed.
 */
package com.beldario.appid1012.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final String LOG_TAG = "MyGestureDetector";

    /**
     * Static, so every instance shares the context of the most recently constructed one.
     */
    private static Context context;

    public MyGestureDetector(Context context) {
        MyGestureDetector.context = context;
    }

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Any exception thrown while reading the events is swallowed, and false is returned.
        try {
            Log.d(LOG_TAG,"e1.getY()= "+e1.getY());
            Log.d(LOG_TAG,"e2.getY()= "+e2.getY());

            // A vertical travel over 250 px ends here with no toast.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            // Example: moving from y 500 to y 300 is 200 px upward, which is within 250 and over
            // 120, so the up toast shows when |velocityY| is above 200.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "UP Swipe", Toast.LENGTH_SHORT).show();
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "Down Swipe", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
        return false;
    }
}
