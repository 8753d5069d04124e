package com.pribenix.iduplayer.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pribenix.iduplayer.MoviePlayer;

/**
 * Clear layer over the video that takes its touches. A single tap toggles the controls through
 * the parent, and a two-finger pinch zooms the picture through the parent's setScreenScale.
 */
public class TransparentView extends View {

    private PlayerControlBaseLayout mParent;
    private MoviePlayer mMoviePlayer;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    // Product of the scale factors since the pinch began.
    private float mScale = 1.0f;
    // Set once a second finger touches during the current gesture, so its end is not a tap.
    private boolean mMultiTouch = false;

    public TransparentView(Context context) {
        super(context);
        init(context);
    }

    public TransparentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mMultiTouch && mParent != null) {
                    mParent.setControllUiToggle();
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1.0f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale *= detector.getScaleFactor();
                if (mParent != null) {
                    mParent.setScreenScale(false, mScale);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mParent != null) {
                    mParent.setScreenScale(true, mScale);
                }
                mScale = 1.0f;
            }
        });
        // Only a two-finger pinch zooms; no double-tap-and-drag.
        mScaleDetector.setQuickScaleEnabled(false);
    }

    public void setParent(PlayerControlBaseLayout parent) {
        mParent = parent;
    }

    public void setMoviePlayer(MoviePlayer moviePlayer) {
        mMoviePlayer = moviePlayer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mMultiTouch = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            mMultiTouch = true;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
