/* Stand-in for the android-gesture-detectors library's RotateGestureDetector (no registry serves
 * it): follows the turn of the line between the first two fingers. */
package com.almeros.android.multitouch;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /** Return true to consume the turn so far; false lets it add up into the next delta. */
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress;
    private float mPrevAngle;
    private float mDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
                if (!mInProgress) {
                    mInProgress = true;
                    mPrevAngle = angle;
                    break;
                }
                mDelta = mPrevAngle - angle;
                if (mDelta > 180) {
                    mDelta -= 360;
                } else if (mDelta <= -180) {
                    mDelta += 360;
                }
                if (mListener.onRotate(this)) {
                    mPrevAngle = angle;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInProgress = false;
                break;
        }
        return true;
    }

    /**
     * Degrees the finger line turned since the last consumed event, in (-180, 180]; positive when
     * it turned counter-clockwise on screen (y pointing down).
     */
    public float getRotationDegreesDelta() {
        return mDelta;
    }
}
