/*
 * Builds and drives an on-screen playback control bar: it inflates a layout, wires play, pause,
 * seek, skip and A-B "scrap" buttons, and forwards user actions to a MoviePlayer while reading
 * position and state from a MovieView. A Handler message that reposts itself refreshes the seek
 * bar and time labels about once a second, and each refresh also enforces the A-B loop by seeking
 * back to A once playback reaches B. Scrap times, icon pixel offsets and the loop flag are shared
 * between the click listener that sets them, setProgress that reads them, and
 * startScrap/checkScrap that write them to and read them from the video database. The listeners
 * dereference the parent layout, player and view, so setParent, setMoviePlayer and setMovieView
 * must be called before the controls are used.
 */
package com.pribenix.iduplayer.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribenix.iduplayer.MoviePlayer;
import com.pribenix.iduplayer.MovieView;
import com.pribenix.iduplayer.R;
import com.pribenix.iduplayer.db.DBVideoHelper;
import com.pribenix.iduplayer.db.VideoFile;
import com.pribenix.iduplayer.db.VideoScrap;
import com.pribenix.iduplayer.util.Util;

import java.util.Formatter;
import java.util.Locale;

public class PlayerController extends LinearLayout {
	
	private final String TAG = "PlayerController";
	private Context mContext;
	private MoviePlayer mMoviePlayer;
	private MovieView mMovieView;
	private PlayerControlBaseLayout mParent;
	private View mRoot;
	private View mAnchor;
	private Button mPlayButton;
	private Button mPauseButton;
	private Button mFfwdButton;
	private Button mRewButton;
	private Button mNextButton;
	private Button mPrevButton;
	private SeekBar mProgress;
	private TextView mEndTime, mCurrentTime;
	/**
	 * True between show() and hide(); the progress tick only keeps reposting itself while this is
	 * set, unless an A-B loop is active.
	 */
	private boolean mShowing;
	/**
	 * Set while the user drags the seek bar; setProgress returns early and the tick stops so that
	 * timed updates don't move the thumb under the finger.
	 */
	private boolean mDragging;
	/**
	 * Handler message codes: FADE_OUT is handled as a no-op, and SHOW_PROGRESS triggers one
	 * refresh that may schedule the next.
	 */
	private static final int sDefaultTimeout = 0;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	/**
	 * Shared by stringForTime, which clears the builder before each format, so each returned
	 * string must be used before the next call.
	 */
	StringBuilder mFormatBuilder;
	Formatter mFormatter;

	private int mHeight;
	/**
	 * True while an A-B loop is active; it keeps the progress tick running when the controls are
	 * hidden so that point B is still checked.
	 */
	private boolean mIsScrap = false;
	
	// For insert, delete button.
	private Button mBtnScrapA;
	private Button mBtnScrapB;
	private Button mBtnScrapRelease;
	private Button mBtnScrapDisable;
	/**
	 * Selectors for drawScrapButton, which shows exactly one of the four scrap buttons.
	 * BTN_SCRAP_RELEASE is also passed to drawScrapIcon as type 2, which hides both icons.
	 */
	private static final int BTN_SCRAP_A = 0;
	private static final int BTN_SCRAP_B = 1;
	private static final int BTN_SCRAP_RELEASE = 2;
	private static final int BTN_SCRAP_DISABLE = 3;
	
	// For dynamic button insert, delete.
	private ImageButton mImgBtnScrapIconA;
	private ImageButton mImgBtnScrapIconB;
    /**
     * Base id for the buttons that pushButton creates; the n-th pushed button gets id 32768 + n,
     * and popButton looks it up by that id.
     */
    private final int BOOKMARK_VIEW__ID = 32768;
	private RelativeLayout mMarkingAreaLayout;
	private boolean mUseFastForward;
	/**
	 * Number of buttons pushButton has added to the marking area and popButton has not yet
	 * removed.
	 */
	private int mNumButtonCnt;
	/**
	 * Pixel width of a scrap icon, set in the constructor; half of it is subtracted so that an
	 * icon is centred on the seek bar thumb.
	 */
	private int mScrapBtnWidth = 0;
	
	// Information for scrap position.
	private int mPosScrapIconA = 0;	// Left coordinate of ScrapIconA button.
	private int mPosScrapIconB = 0;	// Left coordinate of ScrapIconB button.
	private int mTimeScrapA = 0;	// Time of scrap point A.
	private int mTimeScrapB = 0;	// Time of scrap point B.
	/**
	 * Copied from the player position on each setProgress call, so the scrap handlers use the
	 * position from the last refresh rather than a live query.
	 */
	private int mTimeProgress = 0;	// Current playback position shown by the seek bar.
	/**
	 * Minimum gap in milliseconds: point A must lie more than 3 s before the end of the video, and
	 * point B more than 3 s after A.
	 */
	private static final int SCRAP_OFFSET_TIME = 3 * 1000;

	// Seek, Layout Change, Play set listener
	private OnLayoutChangeListener mLayoutChangeListener = new OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			Log.d(TAG, "onLayoutChange");
		}
	};		

	
	
	/**
	 * Runs on the thread that created the controller. The SHOW_PROGRESS case refreshes the display
	 * and then reposts itself so that the next tick lands on the next whole second of playback.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case FADE_OUT:
				break;
			case SHOW_PROGRESS:

				// setProgress may pause the video and seek it back to A when the loop end is
				// reached; the isPlaying check below then fails, and the scrap branch keeps the
				// ticks going.
				pos = setProgress();
				if (!mDragging && mShowing && mMovieView.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// For example, at pos 12345 the delay is 1000 - 345 = 655 ms, so the next
					// refresh comes at about 13000 ms, when the displayed seconds change.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				} else if (getScrapProc()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));	
				}
				break;
			}
		}
	};

	public PlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is cast to Activity below, so this view must be created with an Activity
		// context or the constructor throws ClassCastException.
		mContext = context;

        // set scrap button width
        int nDeviceInch = Util.getDeviceInch((Activity) mContext); 
        // 10-inch devices get a 28-pixel icon width; 7-inch and any other size get 36.
        if(nDeviceInch == Util.DEVICE_INCH_7)
        	mScrapBtnWidth = 36;
        else if(nDeviceInch == Util.DEVICE_INCH_10)
        	mScrapBtnWidth = 28;
        else
        	mScrapBtnWidth = 36;
		// The layout is inflated here, but its buttons are only looked up and wired in
		// onFinishInflate.
		addView(makeControllerView());
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		Log.d(TAG, "onFinishInflate");
		// mRoot is set by makeControllerView in the constructor, so this is null only if inflation
		// did not produce a view.
		if (mRoot != null) {
			initControllerView(mRoot);
		}
	}

	/**
	 * @param parent
	 *            The layout to set the parent
	 */
	public void setParent(PlayerControlBaseLayout parent) {
		// A null argument is ignored and the previous parent is kept; the same applies to the
		// player and view setters below.
		if (parent != null) {
			mParent = parent;
		}
	}

	/**
	 * @param mp
	 *            The video player to control
	 */
	public void setMoviePlayer(MoviePlayer mp) {
		if (mp != null) {
			mMoviePlayer = mp;
		}

	}

	public void setMovieView(MovieView mv) {
		if (mv != null) {
			mMovieView = mv;
		}
	}

	public void setAnchorView(View view) {
		Log.d(TAG, "setAnchorView");
		// Detaches the listener from the old anchor first, so that switching anchors never leaves
		// a listener on two views.
		if (mAnchor != null) {
			mAnchor
			.removeOnLayoutChangeListener(mLayoutChangeListener);
		}
		mAnchor = view;

		if (mAnchor != null) {
			mAnchor.addOnLayoutChangeListener(mLayoutChangeListener);
		}
	}  

	protected View makeControllerView() {
		Log.d(TAG, "makeControllerView");
		LayoutInflater inflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the XML's root layout parameters are not applied until the
		// constructor adds the view to this LinearLayout.
		mRoot = inflate.inflate(R.layout.player_controller, null);
		return mRoot;
	}

	/**
	 * Looks up every control by id and attaches its listener; a missing id leaves that field null,
	 * and the other methods null-check the buttons before use.
	 */
	private void initControllerView(View v) {
		// Play button
		mPlayButton = (Button) v.findViewById(R.id.player_control_play);
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(mPlayListener);
		}

		// Pause button
		mPauseButton = (Button) v.findViewById(R.id.player_control_pause);
		if (mPauseButton != null) {
			// Focus starts on pause so that a D-pad or keyboard press acts on it first.
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}

		// Fast forward button
		mFfwdButton = (Button) v.findViewById(R.id.player_control_forward);
		if (mFfwdButton != null) {
			mFfwdButton.setOnClickListener(mFfwdListener);
		}

		// Rewind button
		mRewButton = (Button) v.findViewById(R.id.player_control_rewind);
		if (mRewButton != null) {
			mRewButton.setOnClickListener(mRewListener);
		}

		// Next button
		mNextButton = (Button) v.findViewById(R.id.player_control_next);
		if (mNextButton != null) {
			mNextButton.setOnClickListener(mNextListener);
		}

		// Prev button
		mPrevButton = (Button) v.findViewById(R.id.player_control_previous);
		if (mPrevButton != null) {
			mPrevButton.setOnClickListener(mPrevListener);
		}

		// Progress bar
		mProgress = (SeekBar) v.findViewById(R.id.player_status_seek);
		if (mProgress != null) {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			// The bar works on a 0..1000 scale, not in milliseconds; getProgressValue and
			// onProgressChanged convert between this scale and time.
			mProgress.setMax(1000);
		}

		mEndTime = (TextView) v.findViewById(R.id.player_status_whole_time);
		mCurrentTime = (TextView) v
				.findViewById(R.id.player_status_current_time);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		// For scrap image.
		// Scrap A button
		mBtnScrapA = (Button) v.findViewById(R.id.player_control_scrap_a);
		if (mBtnScrapA != null) {
			mBtnScrapA.setOnClickListener(mScrapListener);
		}

		// Scrap B button
		mBtnScrapB = (Button) v.findViewById(R.id.player_control_scrap_b);
		if (mBtnScrapB != null) {
			mBtnScrapB.setOnClickListener(mScrapListener);
		}

		// Scrap Release button
		mBtnScrapRelease = (Button) v
				.findViewById(R.id.player_control_scrap_release);
		if (mBtnScrapRelease != null) {
			mBtnScrapRelease.setOnClickListener(mScrapListener);
		}

		// Scrap Disable button
		mBtnScrapDisable = (Button) v
				.findViewById(R.id.player_control_scrap_disable);
		if (mBtnScrapDisable != null) {
			mBtnScrapDisable.setOnClickListener(mScrapListener);
		}

		// for dynamic scrap button insert, delete
		mMarkingAreaLayout = (RelativeLayout) v
				.findViewById(R.id.marking_area);
		mImgBtnScrapIconA = (ImageButton) mMarkingAreaLayout
				.findViewById(R.id.scrap_a);
		mImgBtnScrapIconB = (ImageButton) mMarkingAreaLayout
				.findViewById(R.id.scrap_b);

		// The flag is set to true just above, so only the Scrap A button is shown at this point.
		boolean isScrap = true;
		if (isScrap) {
			drawScrapButton(BTN_SCRAP_A);
		} else {
			drawScrapButton(BTN_SCRAP_RELEASE);
		}
	}

	/**
	 * Called at the end of setEnabled so that what the MovieView reports it cannot do overrides a
	 * general enable. An IncompatibleClassChangeError from those calls is caught and ignored,
	 * leaving the buttons as set.
	 */
	private void disableUnsupportedButtons() {
		try {
			if (mPauseButton != null && !mMovieView.canPause()) {
				mPauseButton.setEnabled(false);
			}
			if (mRewButton != null && !mMovieView.canSeekBackward()) {
				mRewButton.setEnabled(false);
			}
			if (mFfwdButton != null && !mMovieView.canSeekForward()) {
				mFfwdButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
		}
	}

	/**
	 * The immediate message starts the chain of once-a-second refreshes.
	 */
	public void show() {
		mShowing = true;
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	public void hide() {
		mShowing = false;

		// Ticks are only cancelled when no A-B loop is running, because setProgress must keep
		// checking for point B while the bar is hidden.
		if (!getScrapProc()) {
			mHandler.removeMessages(SHOW_PROGRESS);
		}
	}

	/**
	 * Formats milliseconds as hours, minutes and seconds; for example 3725000 ms gives 3725 s,
	 * which is 1 h, 2 min and 5 s, shown as "01:02:05". Hours are not wrapped, so 100 hours prints
	 * as "100:00:00".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds)
				.toString();
	}
	
	/**
	 * Maps a time in ms to the bar's 0..1000 scale. For example 900000 ms of a 3600000 ms video
	 * gives 1000 * 900000 / 3600000 = 250. It returns 0 when the duration is zero or unknown.
	 */
	private int getProgressValue(int nCurrentTime) {
		int nResult = 0;
		int duration = mMovieView.getDuration();
		if (mProgress != null && duration > 0) {
			// The product is computed as a long because 1000 * nCurrentTime overflows an int once
			// the time passes about 2147483 ms.
			long pos = 1000L * nCurrentTime / duration;
			nResult = (int) pos;
		}
		return nResult;
	}

	/**
	 * Refreshes the bar, the time labels and the play/pause button from the view, and returns the
	 * current position in ms; it returns 0 without changing anything while dragging or before a
	 * player is set.
	 */
	public int setProgress() {
		if (mMoviePlayer == null || mDragging) {
			return 0;
		}
		int position = mMovieView.getCurrentPosition();
		int duration = mMovieView.getDuration();

		if (mProgress != null) {
			setTimeProgress(position);
			mProgress.setProgress(getProgressValue(position));
		}
		if (mEndTime != null)
			mEndTime.setText(stringForTime(duration));
		if (mCurrentTime != null)
			mCurrentTime.setText(stringForTime(position));

		updatePausePlay();

		// Scrap
		if(getScrapProc()) {
			int nPosScrapA = getTimeScrapA();
			int nPosScrapB = getTimeScrapB();
			if (position >= nPosScrapB) {
				mMovieView.pause();
				mMovieView.seekTo(nPosScrapA);
				
			}
		}
		return position;
	}

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Pausing cancels the auto-hide of the parent, while playing restarts it, so the bar
			// stays up while the video is paused.
			mParent.removeCallbackHider();
			mMoviePlayer.showWaterMark();
			doPauseResume();
		}
	};

	private View.OnClickListener mPlayListener = new View.OnClickListener() {
		public void onClick(View v) {
			mParent.reStartCallbackHider();
			mMoviePlayer.showWaterMark();
			doPauseResume();
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		// Before dragging starts, ticks are stopped and the player is told where the seek begins,
		// so that stopSeek can later pair the start and end positions.
		public void onStartTrackingTouch(SeekBar bar) {
			mParent.removeCallbackHider();
			mMoviePlayer.showWaterMark();
			mDragging = true;
			mMoviePlayer.startSeek(mMovieView.getCurrentPosition());
			mHandler.removeMessages(SHOW_PROGRESS);
			
			
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) { // we're not interested in programmatically generated changes to
		    // the progress bar's position.
				return;
			}
			long duration = mMovieView.getDuration();
			// Converts the bar's scale back to ms; for example progress 250 of a 3600000 ms video
			// gives 900000.
			long newposition = (duration * progress) / 1000L;
			// Seeks continuously while dragging, so the picture and, below, the subtitles follow
			// the thumb.
			mMovieView.seekTo((int) newposition);

			if (mCurrentTime != null)
				mCurrentTime.setText(stringForTime((int) newposition));

			//synchronized subtitle
			if(!Util.DEBUG_NOT_SUBTITLE) {
				if(mMoviePlayer != null && mMoviePlayer.getSubtitle())
					mMoviePlayer.updateSubtitle();
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mParent.reStartCallbackHider();
			mDragging = false;

			// mDragging is cleared before setProgress because setProgress returns early while it
			// is set.
			setProgress();
			updatePausePlay();			
			
			if(mMoviePlayer != null)
				mMoviePlayer.stopSeek(mMovieView.getCurrentPosition());
			
			// Ensure that progress is properly updated in the future.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	private OnClickListener mRewListener = new View.OnClickListener() {
		public void onClick(View v) {
			mParent.reStartCallbackHider();
			// The jump size comes from the parent layout. For example, at 65000 ms with a 10000 ms
			// jump, pos becomes 55000 and rewd receives (65000, 55000), the old and new positions.
			int nJumpTime = mParent.getTimeSet();
			int pos = mMovieView.getCurrentPosition();
			pos -= nJumpTime;
			// pos + nJumpTime restores the position before the jump, so the player is given both
			// ends of the skip.
			mMoviePlayer.rewd((pos+nJumpTime), pos);
			mMovieView.seekTo(pos);
			setProgress();
			mMoviePlayer.showWaterMark();
		}
	};

	private OnClickListener mFfwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			mParent.reStartCallbackHider();
			int nJumpTime = mParent.getTimeSet();
			int pos = mMovieView.getCurrentPosition();
			pos += nJumpTime;
			// Mirrors rewind: at 65000 ms with a 10000 ms jump, ffwd receives (65000, 75000)
			// before the seek.
			mMoviePlayer.ffwd((pos-nJumpTime), pos);
			mMovieView.seekTo(pos);
			setProgress();
			mMoviePlayer.showWaterMark();
		}
	};			

	private OnClickListener mPrevListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mParent.reStartCallbackHider();
			if (mMoviePlayer != null) {
				mMoviePlayer.onPrevPlay();
			}

		}
	};  	
	
	private OnClickListener mNextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mParent.reStartCallbackHider();
			if (mMoviePlayer != null) {
				mMoviePlayer.onNextPlay();
			}

		}
	};

	/**
	 * Handles the three scrap buttons by id. A sets the loop start, B sets the end and starts
	 * looping, and Release clears both; each click also restarts the parent's auto-hide timer.
	 */
	private OnClickListener mScrapListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mParent != null)
				mParent.reStartCallbackHider();
			int nPosProgress;
			int nScrapInterval;
			int nTimeProgress;
			switch (v.getId()) {
			case R.id.player_control_scrap_a:
				nScrapInterval = mMovieView.getDuration() - SCRAP_OFFSET_TIME;
				nTimeProgress = getTimeProgress();
				// This is 0 when the bar is not laid out on screen, which the check below treats
				// as a failure.
				nPosProgress = getPosScrapProgress();
				// A must leave at least 3 s before the end; for example, in a 600000 ms video, A
				// at 598500 fails because 597000 is not greater than 598500.
				if (nPosProgress > 0 && nScrapInterval > nTimeProgress) {
					setTimeScrapA(nTimeProgress);
					setPosScrapIconA(nPosProgress);
					drawScrapIcon(0, nPosProgress);
					// After A is set, only the B button is visible, so points are always set in
					// the order A then B.
					drawScrapButton(BTN_SCRAP_B);
					if (mParent != null)
						mParent.setEnabledScrap(false);
				} else {
					Util.showToastMsg(mContext, R.string.scrap_error_info);
				}
				break;
			case R.id.player_control_scrap_b:
				nScrapInterval = getTimeScrapA() + SCRAP_OFFSET_TIME;
				nTimeProgress = getTimeProgress();	// if occurs error, change getTimeProgess() to mTimeProgress
				nPosProgress = getPosScrapProgress();
				// B must be more than 3 s after A; with A = 60000, B has to be above 63000, so B
				// at 62000 shows the error toast.
				if (nPosProgress > 0 && nScrapInterval < nTimeProgress) {
					setTimeScrapB(nTimeProgress);
					setPosScrapIconB(nPosProgress);
					drawScrapIcon(1, nPosProgress);
					drawScrapButton(BTN_SCRAP_RELEASE);
					// The loop flag is set before the seek to A, so the setProgress call right
					// after it already enforces the new loop end.
					setScrapProc(true);
					if (mMovieView != null) {
						int position = getTimeScrapA();
						mMovieView.seekTo(position);
						setProgress();
					}
					if (mParent != null)
						mParent.setEnabledScrap(true);
				} else {
					Util.showToastMsg(mContext, R.string.scrap_error_info);
				}
				break;
			case R.id.player_control_scrap_release:
				initScrap();
				if (mParent != null)
					mParent.setEnabledScrap(false);
				break;
			}
		}
	};	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent : " + event);
		// uniqueDown is true only for the first ACTION_DOWN of a key with no repeats, so that
		// holding a key or releasing it doesn't toggle playback again.
		boolean uniqueDown = true;
		int keyCode = event.getKeyCode();

		if (event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN)
			uniqueDown = true;
		else
			uniqueDown = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_SPACE:
			if (uniqueDown) {
				doPauseResume();
			if (mPauseButton != null)
				mPauseButton.requestFocus();
			}
			// The handled keys return true for both the down and the up event, so neither reaches
			// the parent's default handling.
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (uniqueDown && !mMovieView.isPlaying()) {
				mMoviePlayer.start();
				updatePausePlay();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (uniqueDown && mMovieView.isPlaying()) {
				mMoviePlayer.pause();
				updatePausePlay();
			}

			return true;
		// Volume keys fall through to the default dispatch so that the system can still change or
		// mute the volume.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_VOLUME_UP:
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return super.dispatchKeyEvent(event);

		// Back and Menu close the parent control layout and are consumed, so they don't reach the
		// activity while the controls are shown.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			if (uniqueDown) {
				mParent.hide();
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows exactly one of play or pause, matching whether the view is playing; it does nothing
	 * until the layout and both buttons exist.
	 */
	public void updatePausePlay() {
		if (mRoot == null || mPauseButton == null || mPlayButton == null)
			return;

		if (mMovieView.isPlaying()) {
			Util.setBtnVisibility(mPlayButton, GONE);
			Util.setBtnVisibility(mPauseButton, VISIBLE);
		} else {
			Util.setBtnVisibility(mPlayButton, VISIBLE);
			Util.setBtnVisibility(mPauseButton, GONE);
		}
	}

	/**
	 * Toggles between playing and paused; ticks are cancelled when pausing and restarted when
	 * resuming so that the bar only updates while time moves.
	 */
	private void doPauseResume() {
		if (mMovieView.isPlaying()) {
			mHandler.removeMessages(SHOW_PROGRESS);
			mMoviePlayer.pause();
		} else {
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
			mMoviePlayer.start();
		}
		updatePausePlay();
	}	
	
	@Override
	public void setEnabled(boolean enabled) {
		if (mPlayButton != null) {
			mPlayButton.setEnabled(enabled);
		}
		if (mPauseButton != null) {
			mPauseButton.setEnabled(enabled);
		}
		if (mFfwdButton != null) {
			mFfwdButton.setEnabled(enabled);
		}
		if (mRewButton != null) {
			mRewButton.setEnabled(enabled);
		}
		if (mNextButton != null) {
			// Next and previous are also tied to having a listener, as well as to the requested
			// state.
			mNextButton.setEnabled(enabled && mNextListener != null);
		}
		if (mPrevButton != null) {
			mPrevButton.setEnabled(enabled && mPrevListener != null);
		}

		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
		
		if(mBtnScrapA != null)
			mBtnScrapA.setEnabled(enabled);
		if(mBtnScrapB != null)
			mBtnScrapB.setEnabled(enabled);
		if(mBtnScrapRelease != null)
			mBtnScrapRelease.setEnabled(enabled);
		if(mBtnScrapDisable != null)
			mBtnScrapDisable.setEnabled(enabled);
		
		// Runs after the general enable so that actions the view cannot perform stay disabled even
		// when enabled is true.
		disableUnsupportedButtons();
		super.setEnabled(enabled);
	}  

	private void setAudioMute(boolean mute) {
		AudioManager mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// Mutes or unmutes the music stream, the stream that covers media playback in the audio
		// manager's model.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
	}

	/***************************************************/
	/* START OF CODE FOR SCRAP INSERTION, DELETION 	 */
	/***************************************************/	
	public void checkShowScrap() {
		
		// The bar's on-screen rectangle; a left edge of 0 or less is taken to mean it is not yet
		// visible, and then nothing is drawn.
		Rect rcProgress = new Rect();
		mProgress.getGlobalVisibleRect(rcProgress);

		if (rcProgress.left > 0) {
			Rect rcThumb = new Rect();
			rcThumb = mProgress.getThumb().copyBounds();

			RelativeLayout.LayoutParams layParams = (android.widget.RelativeLayout.LayoutParams) mImgBtnScrapIconA
					.getLayoutParams();
			// Centres icon A on the thumb: bar left plus thumb offset minus half the icon width.
			// For example 120 + 300 - 18 = 402 with a 36-pixel icon.
			layParams.leftMargin = rcProgress.left + rcThumb.left
					- (mScrapBtnWidth/2);
			mImgBtnScrapIconA.setLayoutParams(layParams);
			mImgBtnScrapIconA.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds a numbered button to the marking area at the current thumb position and counts it;
	 * popButton removes the buttons in reverse order.
	 */
	private void pushButton() {
		mNumButtonCnt++;
		Log.i("ScrapDebug", "-----------------> pushButton() : " + BOOKMARK_VIEW__ID
				+ mNumButtonCnt);

		Button dynamicButton = new Button(mContext);
		dynamicButton.setId(BOOKMARK_VIEW__ID + mNumButtonCnt);
		dynamicButton.setText("test" + mNumButtonCnt);

		
		dynamicButton.setOnClickListener(mScrapListener);
		
		Rect mRect = new Rect();
		mProgress.getGlobalVisibleRect(mRect);
		Log.i("ScrapDebug", "-----------------> mRect.left : " + mRect.left);
		Log.i("ScrapDebug", "-----------------> mRect.top : " + mRect.top);
		Log.i("ScrapDebug", "-----------------> mRect.right : " + mRect.right);
		Log.i("ScrapDebug", "-----------------> mRecti.bottom : " + mRect.bottom);

		Rect mThumbRect = new Rect();

		mThumbRect = mProgress.getThumb().copyBounds();

		Log.i("ScrapDebug", "-----------------> getThumb.left : " + mThumbRect.left);
		Log.i("ScrapDebug", "-----------------> getThumb.top : " + mThumbRect.top);
		Log.i("ScrapDebug", "-----------------> getThumb.right : "
				+ mThumbRect.right);
		Log.i("ScrapDebug", "-----------------> getThumb.bottom : "
				+ mThumbRect.bottom);

		// The view is added first so that it receives RelativeLayout parameters, which are then
		// read back and cast below.
		mMarkingAreaLayout.addView(dynamicButton);

		RelativeLayout.LayoutParams layParams = (android.widget.RelativeLayout.LayoutParams) dynamicButton
				.getLayoutParams();
		Log.i("ScrapDebug", "---------------------> BtnWidth : "
				+ dynamicButton.getWidth());
		layParams.leftMargin = mRect.left + mThumbRect.left
				- dynamicButton.getWidth();
		dynamicButton.setLayoutParams(layParams);

	}

	/**
	 * Removes the most recently pushed button; it does nothing when the count is zero.
	 */
	private void popButton() {
		if (mNumButtonCnt > 0) {
			Log.i("ScrapDebug", "-----------------> popButton() : "
					+ BOOKMARK_VIEW__ID + mNumButtonCnt);

			Button dynamicButton = (Button) findViewById(BOOKMARK_VIEW__ID
					+ mNumButtonCnt);
			mMarkingAreaLayout.removeView(dynamicButton);
			mNumButtonCnt--;
		}
	}
	
	private int getPosScrapIconA() {
		return mPosScrapIconA;
	}

	private void setPosScrapIconA(int nPosition) {
		mPosScrapIconA = nPosition;
	}

	private int getPosScrapIconB() {
		return mPosScrapIconB;
	}	
	
	private void setPosScrapIconB(int nPosition) {
		mPosScrapIconB = nPosition;
	}
	
	private int getTimeScrapA() {
		return mTimeScrapA;
	}

	private void setTimeScrapA(int time) {
		mTimeScrapA = time;
	}

	private int getTimeScrapB() {
		return mTimeScrapB;
	}

	/**
	 * Also marks B on the seek bar as secondary progress on the 0..1000 scale; resetting B to 0
	 * clears that mark.
	 */
	private void setTimeScrapB(int time) {
		mTimeScrapB = time;
		if (mProgress != null) {
			mProgress.setSecondaryProgress(getProgressValue(mTimeScrapB));
		}	
	}

	private int getTimeProgress() {
		return mTimeProgress;
	}

	private void setTimeProgress(int time) {
		mTimeProgress = time;
	}
	
	/**
	 * Acts as a toggle for the saved scrap of the video with this id: if one is stored it is
	 * cleared, otherwise the active A-B loop, if any, is saved. With neither a stored scrap nor an
	 * active loop, nothing happens.
	 */
	public void startScrap(PlayerMenu menu, int nVideoId) {
		DBVideoHelper videoDB = new DBVideoHelper(mContext);
		VideoFile videoFile = videoDB.getVideoFile(nVideoId);
		// The video record's scrap count decides which branch runs: above zero means a scrap is
		// stored for this video.
		int nScrapCount = videoFile.getScrapCount();
		if (nScrapCount > 0) {
			if (menu != null) {
				menu.setEnabledScrap(false);
				menu.setTextScrap(R.string.player_menu_save_scrap);
				drawScrapButton(BTN_SCRAP_A);
			}
			
			// This resets times and icon positions to zero first, so the row written below carries
			// zeros before the count is set to 0 and the video's scraps are deleted.
			initScrap();
			int nTimeA = getTimeScrapA();
			int nTimeB = getTimeScrapB();
			int nPosIconA = getPosScrapIconA();
			int nPosIconB = getPosScrapIconB();
			VideoScrap scrap = new VideoScrap(nVideoId, nTimeA, nTimeB, nPosIconA, nPosIconB);
			videoDB.addScrap(scrap);
			videoFile.setScrapCount(0);
			videoDB.updateVideoFile(videoFile);
			videoDB.deleteScrap(nVideoId);
			Util.showToastMsg(mContext, R.string.scrap_delete_info);
		} else if(getScrapProc()){
			if (menu != null) {
				menu.setEnabledScrap(true);
				menu.setTextScrap(R.string.player_menu_delete_scrap);
				drawScrapButton(BTN_SCRAP_DISABLE);
			}
			int nTimeA = getTimeScrapA();
			int nTimeB = getTimeScrapB();
			int nPosIconA = getPosScrapIconA();
			int nPosIconB = getPosScrapIconB();
			// Both the times in ms and the icon pixel offsets are stored, so checkScrap can later
			// redraw the icons without recomputing them from the bar.
			VideoScrap scrap = new VideoScrap(nVideoId, nTimeA, nTimeB, nPosIconA, nPosIconB);
			videoDB.addScrap(scrap);
			// A count of 1 marks the video as having a saved scrap, which makes the next
			// startScrap call take the delete branch.
			videoFile.setScrapCount(1);
			videoDB.updateVideoFile(videoFile);
			Util.showToastMsg(mContext, R.string.scrap_save_info);
		}
	}
	
	/**
	 * Returns the scrap state to its start: icons hidden, only the A button shown, times zero
	 * (which also clears the B mark on the bar) and the loop turned off.
	 */
	public void initScrap() {
		setPosScrapIconA(0);
		setPosScrapIconB(0);
		drawScrapIcon(BTN_SCRAP_RELEASE, 0);
		drawScrapButton(BTN_SCRAP_A);
		setTimeScrapA(0);
		setTimeScrapB(0);
		setScrapProc(false);
	}	
	
	/**
	 * Restores a saved scrap when a video is opened. Any previous state is reset first, then the
	 * stored times and icon offsets are read from the database.
	 */
	public void checkScrap(PlayerMenu menu, int nVideoId) {
		initScrap();
		
		DBVideoHelper videoDB = new DBVideoHelper(mContext);
		VideoFile videoFile = videoDB.getVideoFile(nVideoId);
		int nScrapCount = videoFile.getScrapCount();
		if (nScrapCount > 0) {
			if (menu != null) {
				menu.setEnabledScrap(true);
				menu.setTextScrap(R.string.player_menu_delete_scrap);
				drawScrapButton(BTN_SCRAP_DISABLE);
			}
			VideoScrap scrap = videoDB.getScrap(nVideoId);
			if (scrap != null) {
				int nScrapTimeA = scrap.getTimeA();
				setTimeScrapA(nScrapTimeA);
				
				int nPosIconA = scrap.getPosIconA();
				// An offset of 0 means the icon was never placed, so it is not drawn.
				if (nPosIconA > 0) {
					setPosScrapIconA(nPosIconA);
					drawScrapIcon(0, nPosIconA);
				}
				
				int nScrapTimeB = scrap.getTimeB();
				setTimeScrapB(nScrapTimeB);
				
				int nPosIconB = scrap.getPosIconB();
				// The loop is only turned back on when a B icon offset is stored; otherwise just
				// the times are restored.
				if (nPosIconB > 0) {
					setPosScrapIconB(nPosIconB);
					drawScrapIcon(1, nPosIconB);
					setScrapProc(true);
					// Go to position of scrap A; the ticks that check B run from here even while the
					// controls are hidden.
					if (mMovieView != null) {
						int position = getTimeScrapA();
						mMovieView.seekTo(position);
						mHandler.sendEmptyMessage(SHOW_PROGRESS);
					}
				}
			}
		} else {
			if (menu != null) {
				menu.setEnabledScrap(false);
				menu.setTextScrap(R.string.player_menu_save_scrap);
				drawScrapButton(BTN_SCRAP_A);
			}
		}
	}	
	
	public boolean getScrapProc() {
		return mIsScrap;
	}
	
	private void setScrapProc(boolean isScrap) {
		mIsScrap = isScrap;
	}	
	
	/**
	 * Returns the left pixel offset that would centre a scrap icon on the current thumb, or 0 when
	 * the bar is missing or not yet on screen.
	 */
	private int getPosScrapProgress() {
		int nPosition = 0;
		if (mProgress != null) {
			Rect rcProgress = new Rect();
			mProgress.getGlobalVisibleRect(rcProgress);
			if (rcProgress.left > 0) {
				Rect rcThumb = new Rect();
				rcThumb = mProgress.getThumb().copyBounds();
	
				if (mImgBtnScrapIconA != null) {
					nPosition = rcProgress.left + rcThumb.left
						- (mScrapBtnWidth/2);
				}
			}
		}
		return nPosition;
	}	
	
	/**
	 * nType 0 places icon A, 1 places icon B, and 2 hides both, at a given left margin. It returns
	 * the margin applied, or 0 when hiding or when the icon is missing.
	 */
	public int drawScrapIcon(int nType, int nPosition) {
		int nResult = 0;
		if (nType == 0) {
			if (mImgBtnScrapIconA != null) {
				RelativeLayout.LayoutParams layParams = (android.widget.RelativeLayout.LayoutParams) mImgBtnScrapIconA
						.getLayoutParams();
				layParams.leftMargin = nPosition;
				mImgBtnScrapIconA.setLayoutParams(layParams);
				mImgBtnScrapIconA.setVisibility(View.VISIBLE);
				nResult = layParams.leftMargin;
			}
		} else if (nType == 1) {
			if (mImgBtnScrapIconB != null) {
				RelativeLayout.LayoutParams layParams = (android.widget.RelativeLayout.LayoutParams) mImgBtnScrapIconB
						.getLayoutParams();
				layParams.leftMargin = nPosition;
				mImgBtnScrapIconB.setLayoutParams(layParams);
				mImgBtnScrapIconB.setVisibility(View.VISIBLE);
				nResult = layParams.leftMargin;
			}
		} else if (nType == 2) {
			if (mImgBtnScrapIconA != null) {
				mImgBtnScrapIconA.setVisibility(View.GONE);
			}
			if (mImgBtnScrapIconB != null) {
				mImgBtnScrapIconB.setVisibility(View.GONE);
			}
		}
		
		return nResult;
	}
	
	/**
	 * Like drawScrapIcon, but the margin comes from the live thumb position instead of a passed
	 * value; nType 2 hides both icons, and the return is the margin used or 0.
	 */
	public int setScrapIn(int nType) {
		
		int nResult = 0;
		
		if (nType == 0) {
			if (mProgress != null) {
				Rect mRect = new Rect();
				mProgress.getGlobalVisibleRect(mRect);

				if (mRect.left > 0) {
					Rect mThumbRect = new Rect();
					mThumbRect = mProgress.getThumb().copyBounds();

					if (mImgBtnScrapIconA != null) {
						RelativeLayout.LayoutParams layParams = (android.widget.RelativeLayout.LayoutParams) mImgBtnScrapIconA
								.getLayoutParams();
						layParams.leftMargin = mRect.left + mThumbRect.left
								- (mScrapBtnWidth/2);
						mImgBtnScrapIconA.setLayoutParams(layParams);
						mImgBtnScrapIconA.setVisibility(View.VISIBLE);
						
						nResult = layParams.leftMargin;
					}
				}
			}
		} else if (nType == 1) {
			if (mProgress != null) {
				Rect mRect = new Rect();
				mProgress.getGlobalVisibleRect(mRect);

				if (mRect.left > 0) {
					Rect mThumbRect = new Rect();
					mThumbRect = mProgress.getThumb().copyBounds();

					if (mImgBtnScrapIconB != null) {
						RelativeLayout.LayoutParams layParams = (android.widget.RelativeLayout.LayoutParams) mImgBtnScrapIconB
								.getLayoutParams();
						layParams.leftMargin = mRect.left + mThumbRect.left
								- (mScrapBtnWidth/2);
						
						mImgBtnScrapIconB.setLayoutParams(layParams);
						mImgBtnScrapIconB.setVisibility(View.VISIBLE);
						
						nResult = layParams.leftMargin;
					}
				}
			}
		} else if (nType == 2) {
			Util.setBtnVisibility(mImgBtnScrapIconA, View.GONE);
			Util.setBtnVisibility(mImgBtnScrapIconB, View.GONE);
		}
		
		return nResult;
	}
	
	/**
	 * Shows only the one scrap button named by type and hides the other three; any other value
	 * hides all four.
	 */
	private void drawScrapButton(int type){
		if(type == BTN_SCRAP_A){
			Util.setBtnVisibility(mBtnScrapA, View.VISIBLE);
			Util.setBtnVisibility(mBtnScrapB, View.GONE);
			Util.setBtnVisibility(mBtnScrapRelease, View.GONE);
			Util.setBtnVisibility(mBtnScrapDisable, View.GONE);
		} else if (type == BTN_SCRAP_B) {
			Util.setBtnVisibility(mBtnScrapA, View.GONE);
			Util.setBtnVisibility(mBtnScrapB, View.VISIBLE);
			Util.setBtnVisibility(mBtnScrapRelease, View.GONE);
			Util.setBtnVisibility(mBtnScrapDisable, View.GONE);
		} else if(type == BTN_SCRAP_RELEASE){
			Util.setBtnVisibility(mBtnScrapA, View.GONE);
			Util.setBtnVisibility(mBtnScrapB, View.GONE);
			Util.setBtnVisibility(mBtnScrapRelease, View.VISIBLE);
			Util.setBtnVisibility(mBtnScrapDisable, View.GONE);
		} else if(type == BTN_SCRAP_DISABLE){
			Util.setBtnVisibility(mBtnScrapA, View.GONE);
			Util.setBtnVisibility(mBtnScrapB, View.GONE);
			Util.setBtnVisibility(mBtnScrapRelease, View.GONE);
			Util.setBtnVisibility(mBtnScrapDisable, View.VISIBLE);
		} else {
			Util.setBtnVisibility(mBtnScrapA, View.GONE);
			Util.setBtnVisibility(mBtnScrapB, View.GONE);
			Util.setBtnVisibility(mBtnScrapRelease, View.GONE);
			Util.setBtnVisibility(mBtnScrapDisable, View.GONE);
		}
	}
	
	/***************************************************/
	/* END OF CODE FOR SCRAP INSERTION, DELETION 	   */
	/***************************************************/
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports this class name to accessibility services instead of that of LinearLayout.
		event.setClassName(PlayerController.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(PlayerController.class.getName());
	}	
}
