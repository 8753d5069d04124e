/*
 * Plays one video or a list of videos in a movie view, tying the view's prepare, completion, error
 * and seek callbacks to a playback controller, stored resume positions and a DRM helper. Each
 * start goes through mMovieStarter, which is posted on mHandler. It picks the current list item,
 * runs the DRM checks and dialogs, and calls startVideoBatch. onPrepared then seeks to a saved
 * position and starts playback. Completion, next and previous move mCurrentPosition around the
 * list with wraparound and post the starter again. Positions are saved and broadcast whenever
 * playback pauses or stops, and a background AsyncTask loads a .smi subtitle file and refreshes
 * its text once a second while playing.
 */
package com.pribenix.iduplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iduplayer.control.PlayerControlBaseLayout;
import com.pribenix.iduplayer.parser.SubtitleManager;
import com.pribenix.iduplayer.util.CustomDialog;
import com.pribenix.iduplayer.util.DrmOperation;
import com.pribenix.iduplayer.util.ModeGolbals;
import com.pribenix.iduplayer.util.Util;
import com.pribenix.iduplayer.util.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements all four MediaPlayer listeners, and the constructor registers this object on the
 * movie view for each of them, so every prepare, completion, error and seek-complete event lands
 * here.
 */
public class MoviePlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    @SuppressWarnings("unused")
    private static final String TAG = "MoviePlayer";
    private static final boolean DEBUG = Util.DEBUG_VIDEO;
    /**
     * Repeat modes read by onCompletion: ONE replays the same item through replayVideo, MULTI
     * advances only when a list exists, and NONE also advances through onNextPlay.
     */
    public static final int VIDEO_REPEAT_NONE = 0;
    public static final int VIDEO_REPEAT_ONE = 1;
    public static final int VIDEO_REPEAT_MULTI = 2;
    public static final int VIDEO_SEEK_TO_NONE = 0;
    public static final int VIDEO_SEEK_TO_PREPARED = 1;
    /**
     * Action of the broadcast sent by savePlayTimes, carrying the item's list index and the saved
     * lastTime and totalTime in milliseconds.
     */
    private static final String ACTION_UPDATE_LIST_ITEM =
            "com.pribenix.iduplayer.action.UPDATE_LIST_ITEM_ACTION";
    private static final int DELAY_PLAYER_SPEED_SET = 100;
    /**
     * Bottom padding values passed to setPadding by downPositionSubtitle and upPositionSubtitle,
     * so they are in pixels.
     */
    private static final int SUBTITLE_POSITION_DOWN = 70;
    private static final int SUBTITLE_POSITION_UP = 280;
    /**
     * Shared by mMovieStarter and mHideWatermark. stopPlayback, pausing and onError clear it with
     * removeCallbacksAndMessages(null), which cancels a pending start and a pending watermark hide
     * together.
     */
    private final Handler mHandler = new Handler();
    private final MovieView mVideoView;
    private final View mProgressView;
    private final TextView mTxtWaterMark;
    private TextView mTxtSubTitle;
    private final PlayerControlBaseLayout mController;
    private final AudioBecomingNoisyReceiver mAudioBecomingNoisyReceiver;
    private Uri mUri;
    private ArrayList<VideoItem> mVideoList = null;
    private VideoItem mVideoItem;
    /**
     * Index into mVideoList of the item being played. setCurrentPosition keeps it in the range 0
     * to size-1 by wrapping.
     */
    private int mCurrentPosition = 0;
    private int mPlayMode = VIDEO_REPEAT_NONE;
    /**
     * Set only by onError for MEDIA_ERROR_SERVER_DIED and reported through checkApplicationFinish.
     */
    private boolean mBinderDied = false;
    /**
     * One-shot flag that makes the next onNextPlay skip its pause and confirmation dialog.
     * onNextPlay resets it after advancing.
     */
    private boolean mDonotCheckNext = false;
    /**
     * Set by finishMovie so that a later pausing call does not stop the LMS session a second time
     * after finishMovie has already closed it.
     */
    private boolean mIsFinishing = false;
    /**
     * Set by stopping and consumed by the next onPrepared, which then seeks to the stored position
     * without starting playback.
     */
    private boolean mFromBackground = false;
    private DrmOperation mDrmOper;
    private Context mContext;
    /**
     * Delay in milliseconds before mMovieStarter runs after a replay, a next or a previous, and
     * between its retries while the view still reports playing.
     */
    private final int mDelayToStart = 500;
    /**
     * Resume position in milliseconds, loaded in the constructor from the stored last time.
     * onPrepared uses it once and then resets it to 0.
     */
    private int nResumeTime = 0;
    private final Handler mHandlerSpeed = new Handler();
    private SubtitleManager mSubtitleManager = null;
    private SubTitleAsyncTask mSubTitleAsyncTask = null;
    /**
     * True while a subtitle task is active. The subtitle repositioning methods check it before
     * changing padding.
     */
    private boolean mIsSubtitle = false;
    /**
     * Written from the subtitle task's background thread once a file has loaded.
     */
    private int mSubtitleLanguageCount = 0;
    private int mSubtitleLanguageIndex = 0;
    /**
     * Hides the watermark. It is posted 10 s after a start or 5 s after handleWaterMark shows the
     * watermark again.
     */
    private final Runnable mHideWatermark = new Runnable() {
        @Override
        public void run() {
            mTxtWaterMark.setVisibility(View.INVISIBLE);
        }
    };
    private final Runnable mPlayerSpeed = new Runnable() {
        @Override
        public void run() {
            float playSpeed = ModeGolbals.getInstance().getSpeed();
            if (playSpeed != 1.0f) {
                setSpeedMode(playSpeed);
            }
        }
    };
    /**
     * Set by dialog button handlers before they dismiss, so DismissListener can tell a button
     * press from another dismissal. DismissListener resets it each time.
     */
    boolean mIsDismissFromBtn = false;
    /**
     * Starts the item at mCurrentPosition. It is posted after construction and after every replay,
     * next or previous.
     */
    private final Runnable mMovieStarter = new Runnable() {
        public void run() {
            // While the view still reports playing, the starter reposts itself every 500 ms
            // instead of switching sources under a running playback.
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(mMovieStarter, mDelayToStart);
            } else {
                // Re-reads the item and URI from the list, because nextVideoPlay and prevVideoPlay
                // change only mCurrentPosition.
                if (mVideoList != null) {
                    mVideoItem = getVideoItem();
                    mUri = mVideoItem.fullSizeVideoUri();
                }
                if (mController != null && mVideoItem != null) {
                    mController.setTitle(mVideoItem.getTitle());
                }
                if (DEBUG) {
                    Log.i("MoviePlayer", "MovieStarter was started name : " + mUri.getPath());
                }
                // The first run starts the video directly without setVideoFile or the DRM dialogs.
                // Every later run goes through the checks below.
                if (mDrmOper.isFirst() == true) {
                    startVideoBatch();
                    mDrmOper.setNoFirst();
                } else {
                    mDrmOper.setVideoFile(mUri.getPath());
                    if (!mDrmOper.isError() && mDrmOper.isDrm()) {
                        // If checkError returns false, nothing is started here; its positive
                        // button skips to the next item, and DismissListener finishes the activity
                        // on any other dismissal.
                        if (mDrmOper.checkError(new DismissListener(),

                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flags are set before dismiss() so that DismissListener sees
                                // a button dismissal and onNextPlay skips its own confirmation
                                // dialog.
                                mIsDismissFromBtn = true;
                                mDonotCheckNext = true;
                                onNextPlay();
                                mController.reStartCallbackHider();
                                dialog.dismiss();
                            }
                        })) {
                            // If informCounting returns false, the video starts at once. Otherwise
                            // starting is left to the positive button of the ClickListener passed
                            // in.
                            ClickListener lstn = new ClickListener();
                            lstn.mName = mUri.getPath();
                            if (mDrmOper.informCounting(new DismissListener(),
                                    lstn) == false) {
                                startVideoBatch();
                            }
                        }
                    } else {
                        // Non-DRM files start directly. A file whose DRM check reported an error
                        // is only logged, so nothing plays.
                        if (!mDrmOper.isError()) {
                            startVideoBatch();
                        } else {
                            if (DEBUG) {
                                Log.d("MoviePlayer", "This file has error");
                            }
                        }
                    }
                }
            }
        }
    };

    public boolean isPlaying() {
        if (mVideoView != null) {
            return mVideoView.isPlaying();
        } else {
            return false;
        }
    }

    public boolean isDrmScreenShotEn() {
        return mDrmOper == null ? false : mDrmOper.isScreenShotEn();
    }

    public boolean isDrmWatermarkEn() {
        return mDrmOper == null ? false : mDrmOper.isWatermarkEn();
    }

    public boolean isDrmLMS() {
        return mDrmOper == null ? false : mDrmOper.isLMSEn();
    }

    public boolean isDrmCountRule() {
        return mDrmOper == null ? false : mDrmOper.isCountRule();
    }

    public boolean isDrmMode() {
        return mDrmOper == null ? false : mDrmOper.isDrm();
    }

    public DrmOperation getDrmOper() {
        return mDrmOper;
    }

    /**
     * Wraps the index by the list size. With 5 items, 4 + 1 gives 5 % 5 = 0, so next after the
     * last item returns to the first. With no list, the index is left unchanged.
     */
    private void setCurrentPosition(int nPosition) {
        if (mVideoList != null) {
            mCurrentPosition = nPosition % mVideoList.size();
        }
    }

    /**
     * Acts only when the watermark is hidden. It removes any pending hide first, so an earlier 10
     * s hide cannot cut the new 5 s display short.
     */
    public void handleWaterMark() {
        if (mTxtWaterMark.getVisibility() == View.INVISIBLE) {
            mTxtWaterMark.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(mHideWatermark);
            mHandler.postDelayed(mHideWatermark, 5 * 1000);
        }
    }

    /**
     * Sets the source and applies DRM state, but does not start playback; that happens in
     * onPrepared. In DRM mode each call counts a play when the count rule applies, so calling it
     * twice for one playback reduces the count twice.
     */
    public void startVideoBatch() {
        mVideoView.setVideoURI(mUri);
        mVideoView.setVisibility(View.VISIBLE);
        if (isDrmMode()) {
            if (isDrmScreenShotEn()) {
                mDrmOper.setIamRunning();
            }
            if (isDrmCountRule()) {
                mDrmOper.discountDrmCount();
            }
            // The watermark text comes from the DRM helper and stays visible for 10 s. For non-DRM
            // files the text is cleared instead.
            mTxtWaterMark.setText(mDrmOper.getWatermark());
            mTxtWaterMark.setVisibility(View.VISIBLE);
            mHandler.postDelayed(mHideWatermark, 10 * 1000);
        } else {
            mTxtWaterMark.setText("");
        }
    }

    public void showController() {
        if (mController != null) {
            mController.show();
        }
    }

    public void hideController() {
        if (mController != null) {
            mController.hide();
        }
    }

    public boolean isShowingControl() {
        if (mController != null) {
            return mController.isShowing();
        } else {
            return false;
        }
    }

    /**
     * Wires the views and listeners, selects the item matching videoUri, loads its resume time and
     * posts the first start. The DRM helper must be non-null, because setContext is called on it
     * before any check.
     */
    public MoviePlayer(View rootView, Context context, Uri videoUri, int iPlayMode,
            ArrayList<VideoItem> videoList, DrmOperation oper) {
        mDrmOper = oper;
        mDrmOper.setContext(context);
        mContext = context;
        mVideoView = (MovieView) rootView.findViewById(R.id.surface_view);
        mProgressView = rootView.findViewById(R.id.progress_indicator);
        mTxtWaterMark = (TextView) rootView.findViewById(R.id.textWaterMark);
        mTxtSubTitle = (TextView) rootView.findViewById(R.id.subtitle);
        mController = (PlayerControlBaseLayout) rootView.findViewById(R.id.player_controller);
        // The controller starts hidden with its UI off and gets both this player and the movie
        // view, which it uses to call back into this class.
        mController.setMoviePlayer(this);
        mController.hide();
        mController.setControllUiVisibility(false);
        mController.setMovieView(mVideoView);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnSeekCompleteListener(this);
        mPlayMode = iPlayMode;
        // Must run before mVideoItem is read below. It sets mVideoItem only when an item in the
        // list has a URI equal to videoUri.
        setVideoList(videoList, videoUri);
        mVideoView.requestFocus();
        // Registered here and unregistered in destroying. Unregistering a receiver that is not
        // registered throws, so destroying must run exactly once per instance.
        mAudioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();
        mAudioBecomingNoisyReceiver.register();
        mTxtWaterMark.setEnabled(true);
        mTxtWaterMark.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mHideWatermark, 10 * 1000);
        
        // Lets the movie view fill its RelativeLayout parent, centred.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoView.setLayoutParams(params);

        // A stored last time of 0 means no resume, since savePlayTimes writes 0 for positions near
        // either end.
        int nId = mVideoItem.getId();
        int nLastTime = Util.getVideoLastTime(mContext, nId);
        if (nLastTime > 0) {
            setResumeTime(nLastTime);
        }
        // Posts the first start after 100 ms instead of the usual 500 ms, because nothing is
        // playing yet to wait for.
        mHandler.postDelayed(mMovieStarter, 100);
    }

    private void setResumeTime(int time) {
        nResumeTime = time;
    }

    private int getResumeTime() {
        return nResumeTime;
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    /**
     * Saves the position, closes the LMS session at the current position and ends screenshot
     * blocking before stopping the view. These reads need the view before stopPlayback resets it.
     */
    public void stopPlayback() {
        if (mController != null) {
            mController.initScrap();
        }
        savePlayTimes();
        if (isDrmLMS()) {
            int pos = mVideoView.getCurrentPosition();
            mDrmOper.closeLms(pos);
        }
        if (isDrmScreenShotEn()) {
            mDrmOper.setIamEnding();
        }
        mVideoView.stopPlayback();
        mVideoView.setVisibility(View.INVISIBLE);
        // Cancels every pending runnable on mHandler, including a queued start. Callers therefore
        // post mMovieStarter only after this call.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shared by start and onPrepared. checkProgress lets the controller resume its progress
     * updates.
     */
    private void startVideo() {
        mVideoView.start();
        if (mController != null) {
            mController.checkProgress();
        }
    }

    /**
     * Reports the resume position to LMS after playback starts.
     */
    public void start() {
        startVideo();
        if (isDrmLMS()) {
            int pos = mVideoView.getCurrentPosition();
            mDrmOper.playLms(pos);
        }
    }

    /**
     * Does nothing if the view is not playing, so LMS never gets a stop without a matching play.
     */
    public void pause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            if (isDrmLMS()) {
                int pos = mVideoView.getCurrentPosition();
                mDrmOper.stopLms(pos);
            }
        }
    }

    public void showWaterMark() {
        handleWaterMark();
    }

    /**
     * The controller reports the drag position. LMS is told playback stopped at pos and resumes at
     * the position given to stopSeek.
     */
    public void startSeek(int pos) {
        if (isDrmLMS()) {
            mDrmOper.stopLms(pos);
        }
    }

    public void stopSeek(int pos) {
        if (isDrmLMS()) {
            mDrmOper.playLms(pos);
        }
    }

    /**
     * A jump is reported to LMS as a stop at the start position followed by a play at the end
     * position. rewd does the same.
     */
    public void ffwd(int spos, int epos) {
        if (isDrmLMS()) {
            mDrmOper.stopLms(spos);
            mDrmOper.playLms(epos);
        }
    }

    public void rewd(int spos, int epos) {
        if (isDrmLMS()) {
            mDrmOper.stopLms(spos);
            mDrmOper.playLms(epos);
        }
    }

    /**
     * Turns screenshot blocking back on when the host returns to the foreground with a DRM file
     * that forbids screenshots.
     */
    public void starting() {
        if (isDrmMode()) {
            if (isDrmScreenShotEn()) {
                Log.d("MoviePlayer", "Screen Shot disable");
                mDrmOper.setIamRunning();
            }
        }
    }

    public void resuming() {
    }

    /**
     * Saves the position and cancels pending starts and watermark hides before pausing, so a
     * queued start cannot fire while the host is in the background.
     */
    public void pausing() {
        savePlayTimes();
        mHandler.removeCallbacksAndMessages(null);
        mVideoView.pause();
        if (isDrmMode()) {
            if (isDrmLMS()) {
                // Skipped after finishMovie, which has already stopped and closed the LMS session.
                if (mIsFinishing == false) {
                    int pos = mVideoView.getCurrentPosition();
                    mDrmOper.stopLms(pos);
                }
            }
        }
    }

    /**
     * The flag set here makes the next onPrepared seek to the stored position without starting, so
     * playback resumes only on user action.
     */
    public void stopping() {
        if (isDrmMode() == true) {
            if (isDrmScreenShotEn() == true) {
                if (DEBUG) {
                    Log.d("MoviePlayer", "Screen Shot enable");
                }
                mDrmOper.setIamEnding();
            }
        }
        mFromBackground = true;
    }

    /**
     * Unregisters the noisy-audio receiver and stops the subtitle task. It must be paired with the
     * registration in the constructor.
     */
    public void destroying() {
        mVideoView.getSystemUiVisibility();
        mAudioBecomingNoisyReceiver.unregister();
        stopSubtitle();
    }

    /**
     * Marks the player as finishing, stops subtitles and saves the position before stopping. For
     * DRM files it also stops the LMS session only if still playing, then closes it, and ends
     * screenshot blocking.
     */
    public void finishMovie(boolean scan) {
        mIsFinishing = true;
        stopSubtitle();
        savePlayTimes();
        if (isDrmMode() == false) {
            mVideoView.stopPlayback();
        } else {
            if (isDrmLMS()) {
                int pos = mVideoView.getCurrentPosition();
                if (mVideoView.isPlaying()) {
                    mDrmOper.stopLms(pos);
                }
                mDrmOper.closeLms(pos);
            }
            if (isDrmScreenShotEn()) {
                mDrmOper.setIamEnding();
            }
            mVideoView.stopPlayback();
            // The scan request is broadcast only in the DRM branch, and only when scan is true.
            if (scan) {
                Intent it = new Intent(ServiceUsbMonitor.ACTION_SCAN);
                mContext.sendBroadcast(it);
            }
        }
    }

    /**
     * Saves the position only when the duration is known (greater than 0); otherwise nothing is
     * stored or broadcast.
     */
    public void savePlayTimes() {
        int nLastTime = mVideoView.getCurrentPosition();
        int nTotalTime = mVideoView.getDuration();
        if (DEBUG) {
            Log.d("MoviePlayer", "lastTime : " + nLastTime + " TotalTime : " + nTotalTime);
        }
        if (nTotalTime > 0) {
            // Positions very close to the start or the end are stored as 0
            if (nLastTime < 1000) {
                nLastTime = 0;
            }

            // Example: with a duration of 60000 and a position of 58000, the gap of 2000 is under
            // 3000, so 0 is stored and the next open starts from the beginning.
            if (nTotalTime - nLastTime < 3000) {
                nLastTime = 0;
            }
            // Stores both times for the item and broadcasts them with the item's list index so the
            // list view can update that row.
            Util.setVideoLastTime(mContext, mVideoItem.getId(), nLastTime);
            Util.setVideoTotalTime(mContext, mVideoItem.getId(), nTotalTime);
            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_LIST_ITEM);
            intent.putExtra("index", mVideoItem.getIndex());
            intent.putExtra("lastTime", nLastTime);
            intent.putExtra("totalTime", nTotalTime);
            mContext.sendBroadcast(intent);
        }
    }

    public boolean checkApplicationFinish() {
        return mBinderDied;
    }

    public void setScreenMode(int mode) {
        if (mVideoView != null) {
            mVideoView.setScreenMode(mode);
        }
    }

    /**
     * Passes the speed factor to the movie view's trick mode.
     */
    public void setSpeedMode(float speed) {
        if (mVideoView != null) {
            mVideoView.setTrick(speed);
        }
    }

    public void setTimeSetMode(int time) {
        if (mController != null) {
            mController.setTimeSet(time);
        }
    }

    public void setScreenScale(boolean isReady, float scale) {
        if (mVideoView != null) {
            mVideoView.setScreenScale(isReady, scale);
        }
    }

    /**
     * Restarts the subtitle task from scratch for the current item. If no readable .smi file is
     * found, the controller's subtitle option is disabled.
     */
    public void setSubtitleOnOff(boolean isOnOff) {
        if (mController != null) {
            stopSubtitle();
            String subtitlePath = checkSubtitle();
            if (subtitlePath != null) {
                runSubtitle(subtitlePath);
            } else {
                mController.setEnabledSubtitle(false);
            }
        }
    }

    public void setSubtitleVisibility(int visibility) {
        if (mTxtSubTitle != null) {
            mTxtSubTitle.setVisibility(visibility);
        }
    }

    public void setSubtitleFontSize(int size) {
        if (mTxtSubTitle != null) {
            mTxtSubTitle.setTextSize(size);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void setSubtitleFontColor(String color) {
        if (mTxtSubTitle != null) {
            mTxtSubTitle.setTextColor(Color.parseColor(color));
        }
    }

    public void setSubtitleSymcTime(int time) {
        if (mSubtitleManager != null) {
            mSubtitleManager.setSubtitleSync(time);
        }
    }

    public void setSubtitleLanguageIndex(int index) {
        if (mSubtitleManager != null) {
            mSubtitleManager.setLanguageIndex(index);
        }
    }

    public int getSubtitleLanguageCount() {
        return mSubtitleLanguageCount;
    }

    public void setSubtitleLanguageCount(int count) {
        mSubtitleLanguageCount = count;
    }

    /**
     * Returns null while no subtitle manager exists, for example before loading or after a stop.
     */
    public String getSubtitleLanguageName(int index) {
        String strName = null;
        if (mSubtitleManager != null) {
            strName = mSubtitleManager.getLanguageName(index);
        }
        return strName;
    }

    // Looks for a readable .smi file named after the file name, then after the title
    private String checkSubtitle() {
        // Example: for a file name "clip", the first path tried is
        // /storage/sdcard0/Movies/clip.smi, then the same folder with the title. A path is
        // returned only if it is an existing readable file.
        String smiFullPathTemp;
        if (mVideoList != null) {
            // Also refreshes mVideoItem from mCurrentPosition as a side effect.
            mVideoItem = getVideoItem();
            smiFullPathTemp = "/storage/sdcard0/Movies/" + mVideoItem.getFileName() + ".smi";
            File smiFile = new File(smiFullPathTemp);
            if (!smiFile.isFile() || !smiFile.canRead()) {
                smiFullPathTemp = "/storage/sdcard0/Movies/" + mVideoItem.getTitle() + ".smi";
                smiFile = new File(smiFullPathTemp);
                if (!smiFile.isFile() || !smiFile.canRead()) {
                    smiFullPathTemp = null;
                }
            }
        } else {
            smiFullPathTemp = null;
        }
        return smiFullPathTemp;
    }

    /**
     * Stops any running task first, so the null check passes and only one task runs at a time.
     */
    private void runSubtitle(String filePath) {
        if (Util.DEBUG_NOT_SUBTITLE == false) {
            stopSubtitle();
            if (mSubTitleAsyncTask == null) {
                setSubtitle(true);
                mSubTitleAsyncTask = (SubTitleAsyncTask) new SubTitleAsyncTask().execute(filePath);
            }
        }
    }

    /**
     * Calls the task's onCancelled directly, which sets its cancel flag, drops mSubtitleManager
     * and hides the text view. The background loop ends on its next tick.
     */
    private void stopSubtitle() {
        if (Util.DEBUG_NOT_SUBTITLE == false) {
            if (mSubTitleAsyncTask != null) {
                setSubtitle(false);
                mSubTitleAsyncTask.onCancelled();
                mSubTitleAsyncTask = null;
            }
        }
    }

    private void setSubtitle(boolean subtitle) {
        mIsSubtitle = subtitle;
    }

    public boolean getSubtitle() {
        return mIsSubtitle;
    }

    /**
     * Shows an alert whose button finishes the host and stops everything pending.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {

        if (DEBUG) {
            Log.d("MoviePlayer", "onError");
        }
        
        // The cast requires the context passed to the constructor to be a MovieActivity.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MovieActivity) mContext).finish();
            }
        };

        CustomDialog dlg = new CustomDialog(mContext, R.layout.custom_dialog,

        mContext.getString(R.string.alert_alert),
                mContext.getString(R.string.alert_cannot_read_video_file), click, null);
        dlg.show();

        // Removes a queued start or watermark hide so that no new playback begins behind the error
        // dialog.
        mHandler.removeCallbacksAndMessages(null);

        if (mProgressView != null) {

            mProgressView.setVisibility(View.GONE);
        }
        // A server-died error is recorded for checkApplicationFinish.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            mBinderDied = true;
        }

        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;

    }

    /**
     * Chooses what follows the end of a video: a replay prompt under the DRM count rule, otherwise
     * the repeat mode.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The position is read first, because the LMS calls below report where playback ended.
        int pos = mVideoView.getCurrentPosition();
        Log.d("MoviePlayer", "onCompletion");
        if (isDrmMode()) {
            if (isDrmLMS()) {
                mDrmOper.stopLms(pos);
            }
            // Under the count rule, the user is asked whether to replay, which costs one play, or
            // move on.
            if (isDrmCountRule()) {
                showAlertWindow(R.string.alert_will_you_replay_yes_reduce_one,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The replay restarts LMS at 0, seeks to 0 and starts without going
                        // through startVideoBatch, so no extra play is counted here.
                        if (isDrmLMS()) {
                            mDrmOper.playLms(0);
                        }
                        mVideoView.seekTo(0);
                        mVideoView.start();
                        if (mController != null) {
                            mController.checkProgress();
                            mController.reStartCallbackHider();
                        }
                        dialog.dismiss();
                    }
                },

                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel path sets mDonotCheckNext so that onNextPlay advances without
                        // asking a second time.
                        mDonotCheckNext = true;
                        onNextPlay();
                        mController.reStartCallbackHider();
                        dialog.dismiss();
                    }
                });
            } else {
                // Without the count rule, the LMS session is closed before the repeat mode decides
                // what follows.
                if (isDrmLMS()) {
                    mDrmOper.closeLms(pos);
                }
                // With no list, NONE still calls onNextPlay; setCurrentPosition then keeps the
                // index, so the same URI is restarted.
                if (mPlayMode == VIDEO_REPEAT_ONE) {
                    replayVideo();
                } else if (mPlayMode == VIDEO_REPEAT_MULTI) {
                    if (mVideoList != null) {
                        onNextPlay();
                    }
                } else if (mPlayMode == VIDEO_REPEAT_NONE) {
                    onNextPlay();
                }

            }
        } else {
            if (mPlayMode == VIDEO_REPEAT_ONE) {
                replayVideo();
            } else if (mPlayMode == VIDEO_REPEAT_MULTI) {
                if (mVideoList != null) {
                    onNextPlay();
                }
            } else if (mPlayMode == VIDEO_REPEAT_NONE) {
                onNextPlay();
            }
        }
    }

    /**
     * Runs when the view has prepared a source, after the constructor, a replay or a next or
     * previous.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }        
        int nScreen = ModeGolbals.getInstance().getScreen();
        setScreenMode(nScreen);
        // After a return from the background, it seeks to the stored last time and does not start
        // playback or LMS.
        if (mFromBackground == true) {
            int seekTime = Util.getVideoLastTime(mContext, mVideoItem.getId());
            if (DEBUG) {
                Log.d("MoviePlayer", "onPrepared seekTime 1 : " + seekTime);
            }
            if (seekTime > 0) {
                mVideoView.seekTo(seekTime);
            }
            mFromBackground = false;
        } else {
            // On a normal start, the one-shot resume time is applied and cleared. Playback then
            // starts and the LMS session opens at the current position.
            int seekTime = getResumeTime();
            if (DEBUG) {
                Log.d("MoviePlayer", "onPrepared seekTime 2 : " + seekTime);
            }
            if (seekTime > 0) {
                mVideoView.seekTo(seekTime);
                setResumeTime(0);
            }
            startVideo();
            if (isDrmLMS()) {
                int pos = mVideoView.getCurrentPosition();
                mDrmOper.openLms();
                mDrmOper.playLms(pos);
            }
        }
        // The controller reloads the item's scrap data and progress for the new item.
        if (mController != null) {
            int nId = mVideoItem.getId();
            mController.checkScrap(nId);
            mController.checkProgress();
        }
        // Subtitles are looked up again for every prepared item.
        boolean bSubtitleOnOff =  ModeGolbals.getInstance().getSubtitleOnOff();
        setSubtitleOnOff(bSubtitleOnOff);
        
        // The global speed is reset to normal for each newly prepared item.
        ModeGolbals.getInstance().setSpeed(1.0f);
    }

    /**
     * Restarts playback after a seek only while the controller reports a scrap operation in
     * progress.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mVideoView != null && !mVideoView.isPlaying()) {
            if (mController != null) {
                if (mController.getScrapProc()) {
                    mVideoView.start();
                }
            }
        }
    }

    /**
     * Stops and saves first, which also clears the handler, then posts the starter for the same
     * index.
     */
    public void replayVideo() {
        stopPlayback();
        mHandler.postDelayed(mMovieStarter, mDelayToStart);
    }

    /**
     * Returns true to consume the key. Repeats are consumed only for media keys, and the actions
     * below run only on the first press.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (DEBUG) {
            Log.d("MoviePlayer", "onKeyDown(" + event + ")");
        }

        if (event.getRepeatCount() > 0) {
            result = isMediaKey(keyCode);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK: {
                    if (mVideoView.isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    if (!mVideoView.isPlaying()) {
                        start();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                    if (mVideoView.isPlaying()) {
                        pause();
                    }
                    break;
                }
                // These keys are consumed on the first press with no action here.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN: {
                    break;
                }
                default: {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Consumes the key release for the same key set, MENU included.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (DEBUG) {
            Log.d("MoviePlayer", "onKeyUp(" + event + ")");
        }

        return isMediaKey(keyCode);
    }

    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_PAGE_UP
                || keyCode == KeyEvent.KEYCODE_PAGE_DOWN || keyCode == KeyEvent.KEYCODE_BACK 
                || keyCode == KeyEvent.KEYCODE_MENU;
    }

    /**
     * Stores the list and URI and selects the item whose URI equals videoUri. The loop does not
     * stop at a match, so with duplicate URIs the last match wins.
     */
    private void setVideoList(ArrayList<VideoItem> videoList, Uri videoUri) {
        if (videoList != null) {
            mVideoList = videoList;
            mUri = videoUri;
            if (mVideoList.size() > 0) {
                for (int i = 0; i < mVideoList.size(); i++) {
                    VideoItem item = mVideoList.get(i);
                    if (item != null) {
                        if (item.fullSizeVideoUri().equals(mUri)) {
                            mVideoItem = item;
                            // The index comes from the item's own getIndex, not from its place in
                            // the list. getVideoItem reads mVideoList.get(mCurrentPosition), so
                            // the two agree only when each item's index equals its place.
                            mCurrentPosition = mVideoItem.getIndex();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no list.
     */
    public VideoItem getVideoItem() {
        VideoItem videoItem = null;
        if (mVideoList != null) {
            videoItem = mVideoList.get(mCurrentPosition);
        }
        return videoItem;
    }

    public void onReceive(Intent intent) {
        mUri.getPath().contains(intent.getData().getPath());
    }

    /**
     * Removes the controller's auto-hide while the dialog is open. Each button handler restarts it
     * with reStartCallbackHider.
     */
    public void showAlertWindow(int strno, OnClickListener ok, OnClickListener cancel) {
        mController.removeCallbackHider();
        new CustomDialog(mContext, R.layout.custom_dialog, mContext.getString(R.string.alert_alert),
                mContext.getString(strno), ok, cancel).show();

    }

    /**
     * Stops, saves and clears the handler before moving the index, then posts the starter and
     * shows the progress indicator until onPrepared hides it.
     */
    private void nextVideoPlay() {
        stopPlayback();
        setCurrentPosition(mCurrentPosition + 1);
        mHandler.postDelayed(mMovieStarter, mDelayToStart);
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Example with 5 items: from index 0, the index is set to 5, then 5 - 1 = 4 gives 4 % 5 = 4,
     * so previous from the first item goes to the last.
     */
    private void prevVideoPlay() {
        stopPlayback();
        if (mCurrentPosition == 0) {
            if (mVideoList != null) {
                mCurrentPosition = mVideoList.size();
            }
        }
        setCurrentPosition(mCurrentPosition - 1);
        mHandler.postDelayed(mMovieStarter, mDelayToStart);
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Under the DRM count rule, it pauses and asks first, because leaving counts as a used play.
     * Cancel resumes playback.
     */
    public void onPrevPlay() {
        if (isDrmMode() && isDrmCountRule()) {
            pause();
            showAlertWindow(R.string.alert_if_stop_reduce_one, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    prevVideoPlay();
                    mController.reStartCallbackHider();
                    dialog.dismiss();
                }
            }, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    start();
                    mController.reStartCallbackHider();
                    dialog.dismiss();
                }
            });
        } else {
            prevVideoPlay();
        }
    }

    /**
     * In DRM mode without the one-shot flag, it always pauses first. Only the count rule adds a
     * confirmation; otherwise it advances at once.
     */
    public void onNextPlay() {
        if (isDrmMode()) {
            if (mDonotCheckNext) {
                nextVideoPlay();
                mDonotCheckNext = false;
            } else {
                pause();
                if (isDrmCountRule()) {
                    showAlertWindow(R.string.alert_if_stop_reduce_one, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nextVideoPlay();
                            mController.reStartCallbackHider();
                            dialog.dismiss();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start();
                            mController.reStartCallbackHider();
                            dialog.dismiss();
                        }
                    });
                } else {
                    nextVideoPlay();
                }
            }
        } else {
            nextVideoPlay();
        }

    }

    /**
     * Pauses playback when the system broadcasts ACTION_AUDIO_BECOMING_NOISY, such as when
     * headphones are unplugged.
     */
    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {
        public void register() {
            mContext.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        public void unregister() {
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mVideoView.isPlaying()) {
                pause();
            }
        }
    }

    /**
     * Button handler for the informCounting dialog: the negative button skips to the next item and
     * the positive button starts this one.
     */
    class ClickListener implements OnClickListener {
        public String mName;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mIsDismissFromBtn = true;
            // -2 and -1 are the values of DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
            if (which == -2) {
                mDonotCheckNext = true;
                onNextPlay();
                mController.reStartCallbackHider();
                dialog.dismiss();
            } else if (which == -1) {
                startVideoBatch();
                mController.reStartCallbackHider();
                dialog.dismiss();
            }
        }
    }

    /**
     * Finishes the host activity when a DRM dialog is dismissed other than through a button, such
     * as by back. The cast needs an Activity context.
     */
    class DismissListener implements OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!mIsDismissFromBtn) {
                ((Activity) mContext).finish();
            }
            mIsDismissFromBtn = false;
        }
    }

    public void updateSubtitle() {
        if (mSubtitleManager != null) {
            mSubtitleManager.UpdateSubTitle();
        }
    }

    /**
     * Raises the subtitle to make room, as long as subtitles are active and visible.
     * downPositionSubtitle lowers it again.
     */
    public void upPositionSubtitle() {
        if (getSubtitle() == true && mTxtSubTitle != null && mTxtSubTitle.getVisibility() == View.VISIBLE)
            mTxtSubTitle.setPadding(0, 0, 0, SUBTITLE_POSITION_UP);

    }

    public void downPositionSubtitle() {
        if (getSubtitle() == true && mTxtSubTitle != null && mTxtSubTitle.getVisibility() == View.VISIBLE)
            mTxtSubTitle.setPadding(0, 0, 0, SUBTITLE_POSITION_DOWN);

    }

    /**
     * Loads a subtitle file on a background thread, then ticks once a second on the UI thread
     * until it is cancelled through onCancelled.
     */
    class SubTitleAsyncTask extends AsyncTask<String, Void, Void> {
        private boolean isCanceled = false;
        /**
         * Handler() binds to the looper of the thread that builds the task, which is the thread
         * calling runSubtitle.
         */
        private Handler mHandler = new Handler();
        // The manager this task loads; the player drops it on cancel, the task clears it at its end.
        private SubtitleManager mManager = null;

        @Override
        protected void onPreExecute() {
            // A manager is created only when none exists. Otherwise the task cancels itself at
            // once and its background loop never runs.
            if (mSubtitleManager == null) {
                mSubtitleManager = new SubtitleManager();
                mManager = mSubtitleManager;
                mSubtitleManager.setMoviePlayer(MoviePlayer.this);
                mSubtitleManager.setMovieView(mVideoView);
                mSubtitleManager.setSubtitleView(mTxtSubTitle);
                if (mTxtSubTitle != null) {
                    // Font size, color and visibility are read from ModeGolbals here, so the
                    // visibility shown follows the global on or off setting.
                    ModeGolbals.getInstance().initSubtitle();
                    int nFontIndex = ModeGolbals.getInstance().getSubtitleFontIndex();
                    int nFontSize = ModeGolbals.getInstance().getSubtitleFontSize(nFontIndex);
                    String strFontColor = ModeGolbals.getInstance().getSubtitleFontColor();
                    mTxtSubTitle.setTextSize(nFontSize);
                    mTxtSubTitle.setTextColor(Color.parseColor(strFontColor));
                    mTxtSubTitle.setText("");
                    boolean isOnOff = ModeGolbals.getInstance().getSubtitleOnOff();
                    if (isOnOff) {
                        mTxtSubTitle.setVisibility(View.VISIBLE);
                    } else {
                        mTxtSubTitle.setVisibility(View.GONE);
                    }
                }
            } else {
                onCancelled();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... filePath) {
            // Loading is skipped for a task that was cancelled in onPreExecute.
            if (isCanceled == false) {
                LoadingSubtitle(filePath[0]);
                setSubtitleLanguageCount(mManager.getLanguageCount());
                // Enabling the controller's subtitle option is posted to the handler, because
                // controller views must not be touched from the background thread.
                new Thread(new Runnable() {
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mController != null) {
                                    mController.setEnabledSubtitle(true);
                                }
                            }
                        });
                    }
                }).start();
            }

            // Ticks once per second so the subtitle text follows playback
            while (isCanceled == false) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // Each tick goes through onProgressUpdate on the UI thread, where the subtitle
                // view can be changed.
                publishProgress(null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Updates are skipped while playback is paused.
            if (isCanceled == false && isPlaying()) {
                updateSubtitle();
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void values) {
            super.onPostExecute(values);
            // Runs when the loop ends, so the last subtitle line does not stay on screen. The
            // manager is cleared here, after the background thread is done with it.
            if (mTxtSubTitle != null) mTxtSubTitle.setText("");
            if (mManager != null) mManager.Clear();
        }

        @Override
        protected void onCancelled() {
            // Sets the flag the loop polls and drops the player's manager reference. The task
            // keeps its own reference until onPostExecute clears it.
            isCanceled = true;
            mSubtitleManager = null;
            setSubtitleVisibility(View.GONE);
            super.onCancelled();
        }

        /**
         * Does nothing if onPreExecute created no manager.
         */
        private void LoadingSubtitle(String filePath) {
            if (mManager != null) mManager.IsLoadingSubtitle(filePath);
        }
    }

}
