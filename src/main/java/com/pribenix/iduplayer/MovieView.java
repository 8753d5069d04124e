package com.pribenix.iduplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that sizes its picture by screen mode and pinch zoom, sets the playback speed and
 * passes seek completion on from the MediaPlayer it gets when the video is prepared.
 * Screen modes: 0 fill the parent, 1 keep the video's aspect, 2 the video's own size, 3 4:3,
 * 4 16:9, 5 2.35:1. Modes 1 and 2 fill the parent while the video size is unknown.
 */
public class MovieView extends VideoView {

    private static final int SCREEN_MODE_FULL = 0;
    private static final int SCREEN_MODE_RATIO = 1;
    private static final int SCREEN_MODE_ORIGINAL = 2;
    private static final int SCREEN_MODE_4_3 = 3;
    private static final int SCREEN_MODE_16_9 = 4;
    private static final int SCREEN_MODE_235_1 = 5;

    private MediaPlayer mMediaPlayer;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mScreenMode = SCREEN_MODE_FULL;
    // Zoom kept from finished pinches, and the factor of the pinch going on (1 when none).
    private float mZoom = 1.0f;
    private float mPinchScale = 1.0f;
    // Speed set before the player was prepared; 0 when none is waiting.
    private float mPendingSpeed = 0;

    public MovieView(Context context) {
        super(context);
        init();
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The view keeps this prepared listener for itself, so it gets each new MediaPlayer first,
     * and hands the event on to the one given through setOnPreparedListener.
     */
    private void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;
                mp.setOnSeekCompleteListener(mOnSeekCompleteListener);
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                if (mPendingSpeed > 0) {
                    float speed = mPendingSpeed;
                    mPendingSpeed = 0;
                    setTrick(speed);
                }
                requestLayout();
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setOnSeekCompleteListener(l);
            } catch (IllegalStateException e) {
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Sets the playback speed, for example 1.2f. Before the video is prepared the value waits and
     * is applied on prepare. Setting a speed starts a stopped MediaPlayer, so a video that was not
     * playing is paused again.
     */
    public void setTrick(float speed) {
        if (mMediaPlayer == null) {
            mPendingSpeed = speed;
            return;
        }
        boolean wasPlaying = isPlaying();
        try {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (IllegalStateException e) {
            // The player was released; keep the speed for the next one.
            mMediaPlayer = null;
            mPendingSpeed = speed;
            return;
        }
        if (!wasPlaying) {
            pause();
        }
    }

    /**
     * Takes a mode from 0 to 5 (see the class comment) and drops any pinch zoom.
     */
    public void setScreenMode(int mode) {
        mScreenMode = mode;
        mZoom = 1.0f;
        mPinchScale = 1.0f;
        requestLayout();
    }

    /**
     * While a pinch goes on (isReady false) the picture follows the kept zoom times scale; when it
     * ends (isReady true) that product becomes the kept zoom.
     */
    public void setScreenScale(boolean isReady, float scale) {
        if (isReady) {
            mZoom *= scale;
            mPinchScale = 1.0f;
        } else {
            mPinchScale = scale;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateVideoSize();
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            parentWidth = mVideoWidth;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            parentHeight = mVideoHeight;
        }
        boolean knownSize = mVideoWidth > 0 && mVideoHeight > 0;

        float width = parentWidth;
        float height = parentHeight;
        switch (mScreenMode) {
            case SCREEN_MODE_RATIO:
                if (knownSize) {
                    float[] size = fitRatio(parentWidth, parentHeight, (float) mVideoWidth / mVideoHeight);
                    width = size[0];
                    height = size[1];
                }
                break;
            case SCREEN_MODE_ORIGINAL:
                if (knownSize) {
                    width = mVideoWidth;
                    height = mVideoHeight;
                }
                break;
            case SCREEN_MODE_4_3:
            case SCREEN_MODE_16_9:
            case SCREEN_MODE_235_1: {
                float ratio = mScreenMode == SCREEN_MODE_4_3 ? 4f / 3f
                        : mScreenMode == SCREEN_MODE_16_9 ? 16f / 9f : 2.35f;
                float[] size = fitRatio(parentWidth, parentHeight, ratio);
                width = size[0];
                height = size[1];
                break;
            }
            default:
                break;
        }
        setMeasuredDimension(Math.round(width), Math.round(height));
    }

    /**
     * The zoom widens the frame around its centre here rather than in onMeasure, because the
     * RelativeLayout parent measures twice and gives the first measured width back as the spec.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        float grow = (mZoom * mPinchScale - 1) / 2;
        int dx = Math.round((r - l) * grow);
        int dy = Math.round((b - t) * grow);
        super.layout(l - dx, t - dy, r + dx, b + dy);
    }

    /**
     * The largest width and height with the given width/height ratio inside the parent.
     */
    private static float[] fitRatio(int parentWidth, int parentHeight, float ratio) {
        if (parentHeight <= 0 || parentWidth <= 0) {
            return new float[] { parentWidth, parentHeight };
        }
        if (parentWidth > parentHeight * ratio) {
            return new float[] { parentHeight * ratio, parentHeight };
        }
        return new float[] { parentWidth, parentWidth / ratio };
    }

    /**
     * Reads the size again, as it may change after prepare. A released player throws, and then
     * the size is unknown until the next prepare.
     */
    private void updateVideoSize() {
        if (mMediaPlayer == null) {
            return;
        }
        try {
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
        } catch (IllegalStateException e) {
            mMediaPlayer = null;
            mVideoWidth = 0;
            mVideoHeight = 0;
        }
    }
}
