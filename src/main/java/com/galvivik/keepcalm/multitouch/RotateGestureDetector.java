package com.galvivik.keepcalm.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports, while two fingers are down, how many degrees the line through the first two fingers
 * turned between two touch events: the previous angle less the new one.
 */
public class RotateGestureDetector {

    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnRotateGestureListener listener;
    private float rotationDegreesDelta;
    private float lastAngle = Float.NaN;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            float angle = angle(event);
            if (Float.isNaN(lastAngle)) {
                lastAngle = angle;
                return true;
            }
            float delta = lastAngle - angle;
            // Crossing the -180/180 line is a small turn, not a whole one.
            if (delta > 180) {
                delta -= 360;
            } else if (delta < -180) {
                delta += 360;
            }
            rotationDegreesDelta = delta;
            lastAngle = angle;
            return listener.onRotate(this);
        }
        if (action != MotionEvent.ACTION_MOVE) {
            // A finger going down or up starts a new measure.
            lastAngle = Float.NaN;
        }
        return false;
    }

    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
