/*
 * Builds the video player's on-screen control overlay: an info bar, a menu, a seek controller, a
 * full-screen transparent view and an unlock button, all wired to one MoviePlayer. A SystemUiHider
 * over the transparent view is the central switch, because its visibility listener decides whether
 * the controls or only the unlock button appear when the status and navigation bars come back.
 * mHideHandler posts a delayed hide of the system UI, which through that listener also hides the
 * controls. Menu buttons open dialogs, and their choices come back through mDialogInterface to the
 * player. The two-argument constructor inflates, onFinishInflate wires the children, and
 * setMoviePlayer must run before show or hide, since both call the player without a null check.
 */
package com.pribenix.iduplayer.control;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pribenix.iduplayer.MoviePlayer;
import com.pribenix.iduplayer.MovieView;
import com.pribenix.iduplayer.R;
import com.pribenix.iduplayer.util.ICustomDialogInterface;
import com.pribenix.iduplayer.util.ModeGolbals;
import com.pribenix.iduplayer.util.PlayerScreenDialog;
import com.pribenix.iduplayer.util.PlayerSpeedDialog;
import com.pribenix.iduplayer.util.PlayerSubtitleDialog;
import com.pribenix.iduplayer.util.PlayerTimeSetDialog;
import com.pribenix.iduplayer.util.SystemUiHider;
import com.pribenix.iduplayer.util.VideoItem;

public class PlayerControlBaseLayout extends FrameLayout {

    private final String TAG = "PlayerControlBaseLayout";
    private Context mContext;
    private View mRoot;
    private PlayerInfo mPInfo;
    private PlayerMenu mMenu;
    private PlayerController mController;
    private String mTitle;
    private boolean mShowing;

    private boolean mScreenLock = false;
    private Button mUnLock;
    private int mJumpTime = 5000; // default jumpTime 5sec
    
    private TransparentView mTransView;
    
    private static final String ACTION_SHOW_POPUP_PLAYER = "com.pribenix.iduplayer.action.SHOW_POPUP_PLAYER_ACTION";
	private boolean bTestPopup = false;

	private SystemUiHider mSystemUiHider;
	private boolean mLock;
	private int mLastSystemUiVis;
	    
	public static final int NAVIGATION_HIDE_TIME_OUT = 800; //ms
    
    private static final int CONTROLL_HIDE_TIME_OUT = 2000; //2s
    
    /**
     * Hides both the status bar and the navigation bar, so the video runs fully immersive.
     */
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_FULLSCREEN | SystemUiHider.FLAG_HIDE_NAVIGATION;

    public PlayerControlBaseLayout(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Inflation constructor: the child layout is added here, but its views are only looked up in
     * onFinishInflate. The stored jump-time index is read from ModeGolbals at construction.
     */
    public PlayerControlBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        addView(makeView());
        setTimeSet(ModeGolbals.getInstance().getTimeSet());
    }

    /**
     * Inflating with a null parent drops the root's XML layout params, so addView gives it
     * FrameLayout's default full-size params.
     */
    private View makeView() {
        mRoot = ((LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.player_contol_base_layout, null);
        return mRoot;
    }

    /**
     * mContext must be an Activity, because it is cast for the SystemUiHider.
     */
    private void initViews(View root) {
        mPInfo = (PlayerInfo)root.findViewById(R.id.player_info);
        mMenu = (PlayerMenu)root.findViewById(R.id.player_menu_view);
        mController = (PlayerController)
                root.findViewById(R.id.player_controller);
        mTransView = (TransparentView)
                root.findViewById(R.id.player_transparent_view);

        mController.setParent(this);
        mTransView.setParent(this);
        mPInfo.setBtnClickListener(mLockOnClickListener);
        
        mMenu.setParent(this);
        mMenu.setController(mController);
        mMenu.setBtnClickListener(setMenuBtnsClickListener);
        
        // The unlock view is added after the main root, so in this FrameLayout it draws above
        // every other control.
        View unLockView= ((LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.player_unlock, null);
        addView(unLockView);
        mUnLock = (Button) unLockView.findViewById(R.id.player_screen_nulock);
        mUnLock.setOnClickListener(mUnLockListener);
        //controller ui hider
        
        mSystemUiHider = SystemUiHider.getInstance((Activity)mContext, mTransView, HIDER_FLAGS);
        // setup runs before the listener is registered, so changes made during setup are not
        // routed through that listener.
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            public void onVisibilityChange(boolean visible) {
                // show the status bar/nav toolbar and video controller
                // While locked, a system UI reveal shows only the unlock button and hides the
                // system UI again after 800 ms. While unlocked, auto-hide restarts only during
                // playback, so a paused video keeps its controls up.
                if (visible) {
                    if (isScreenLock()) {
                        hide();
                        mUnLock.setVisibility(View.VISIBLE);
                        reStartCallbackHider(NAVIGATION_HIDE_TIME_OUT);
                    } else {                    	
                        show();
                        if (mMoviePlayer != null && mMoviePlayer.isPlaying())
                            reStartCallbackHider();
                    }
                } else {                	
                    hide();
                }
            }
        });

    }
    
    private MoviePlayer mMoviePlayer;
    /**
     * A null player leaves the stored mMoviePlayer unchanged but is still passed to the
     * transparent view and the controller.
     */
    public void setMoviePlayer(MoviePlayer moviePlayer) {
        if (moviePlayer != null)
            mMoviePlayer = moviePlayer;
        if (mTransView != null)
            mTransView.setMoviePlayer(moviePlayer);
        if (mController != null)
            mController.setMoviePlayer(moviePlayer);
    }

    public void setMovieView(MovieView movieView) {
        if (mController != null)
            mController.setMovieView(movieView);
    }

    /**
     * A null title is skipped, so the info bar keeps whatever title it showed before.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mTitle != null) {
            mPInfo.setTitle(mTitle);
        }
    }

    public int getTimeSet() {
        return mJumpTime;
    }

    /**
     * Maps a stored menu index to a jump in milliseconds. For example, 2 gives 30000 (30 s) and 6
     * gives 600000 (10 min). Any index outside 0..6, such as -1 or 7, keeps the 5000 set on the
     * first line.
     */
    public void setTimeSet(int time) {
        mJumpTime = 5000;
        switch (time) {
            case 0:  mJumpTime = 5000; break;
            case 1:  mJumpTime = 10000; break;
            case 2:  mJumpTime = 30000; break;
            case 3:  mJumpTime = 60000; break;
            case 4:  mJumpTime = 180000; break;
            case 5:  mJumpTime = 300000; break;
            case 6:  mJumpTime = 600000; break;
            default: break;
        }
    }
    
    public void initScrap() {
        if (mController != null)
            mController.initScrap();
    }

    public void checkScrap(int nVideoId) {
        if (mController != null)
            mController.checkScrap(mMenu, nVideoId);
    }

    /**
     * Returns false when there is no controller.
     */
    public boolean getScrapProc() {
        boolean isScrap = false;
        if (mController != null)
            isScrap = mController.getScrapProc();
        return isScrap;
    }

    public void setEnabledScrap(boolean enabled) {
        if (mMenu != null)
            mMenu.setEnabledScrap(enabled);
    }

    public void setEnabledSubtitle(boolean enabled) {
        if (mMenu != null)
            mMenu.setEnabledSubtitle(enabled);
    }

    /**
     * All three panels start GONE, so nothing is on screen until show is called.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (mRoot != null)
            initViews(mRoot);
        mPInfo.setVisibility(View.GONE);
        mMenu.setVisibility(View.GONE);
        mController.setVisibility(View.GONE);
    }

    public void show() {
        show(DEFAULT_TIME_OUT);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PlayerControlBaseLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PlayerControlBaseLayout.class.getName());
    }

    /**
     * The progress is refreshed only on a hidden-to-shown change. Repeated calls just set
     * visibility again and call the controller's show. upPositionSubtitle here pairs with
     * downPositionSubtitle in hide.
     */
    public void show(int timeout) {
        if (!mShowing) {
            mController.setProgress();
            mShowing = true;
        }
        mPInfo.setVisibility(View.VISIBLE);
        mMenu.setVisibility(View.VISIBLE);
        mController.setVisibility(View.VISIBLE);
        mController.show();
        mMoviePlayer.upPositionSubtitle();
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * The mShowing guard makes repeated calls harmless: downPositionSubtitle runs once per show.
     * An IllegalArgumentException is logged and swallowed, and mShowing is cleared either way.
     */
    @SuppressWarnings("deprecation")
	public void hide() {
        if (mShowing) {
            try {
                mController.hide();
                mPInfo.setVisibility(View.GONE);
                mMenu.setVisibility(View.GONE);
                mController.setVisibility(View.GONE);
                mMoviePlayer.downPositionSubtitle();
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            mShowing = false;
        }
    }

    public void Lock() {
        mLock = true;
    }

    public void Unlock() {
        mLock = false;
    }
    
    private static final int DEFAULT_TIME_OUT = 0;
    private static final int FADE_OUT = 1;
    /**
     * Created without a Looper, so it runs on the thread that builds this view. A FADE_OUT message
     * hides the controls.
     */
    private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
	    		case FADE_OUT:
	    			hide();
	    			break;
	    		default:
	    			break;
			}
        }
    };

    /**
     * The lock flag is set before the system UI is hidden, so the hider's next reveal takes the
     * locked branch and shows only the unlock button.
     */
    private View.OnClickListener mLockOnClickListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            screenLock();
            setControllUiVisibility(false);
            if (bTestPopup) {
                mMoviePlayer.stopPlayback();
                Intent intent = new Intent();
                intent.setAction(ACTION_SHOW_POPUP_PLAYER);
                mContext.sendBroadcast(intent);
            }            
        }
    };

    /**
     * Speed, screen and subtitle cancel the pending auto-hide and hide the controls before their
     * dialog opens. Time setting cancels the timer but leaves the controls visible. Scrap leaves
     * the timer alone and runs only when a player, its video item and the controller all exist.
     */
    private View.OnClickListener setMenuBtnsClickListener =
           new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   switch (v.getId()) {
                       case R.id.btn_menu_speed:
                           removeCallbackHider();
                           hide();
                           PlayerSpeedDialog psd = new PlayerSpeedDialog(
                                    mContext, mDialogInterface);
                           psd.show();
                           break;

                       case R.id.btn_menu_screen:
                           removeCallbackHider();
                           hide();
                           PlayerScreenDialog msd = new PlayerScreenDialog(
                                   mContext, mDialogInterface);
                           msd.show();
                           break;

                       case R.id.btn_menu_timesetting:
                           removeCallbackHider();
                           PlayerTimeSetDialog tsd = new PlayerTimeSetDialog(
                                   mContext, mDialogInterface);
                           tsd.show();
                           break;

                       case R.id.btn_menu_scrap:
                           if (mMoviePlayer != null) {
                               VideoItem videoItem = mMoviePlayer.getVideoItem();
                               if (videoItem != null) {
                                   int nVideoId = videoItem.getId();
                                   if (mController != null)
                                       mController.startScrap(mMenu, nVideoId);
                               }
                           }
                           break;
                       case R.id.btn_menu_subtitle:
                           removeCallbackHider();
                           hide();
                           PlayerSubtitleDialog subtitlePopup = new PlayerSubtitleDialog(mContext, mMoviePlayer,  mDialogInterface);
                           subtitlePopup.show();    
                           break;
                       default:
                           break;
                   }
               }
       };
    
       /**
        * Dialog callbacks forward each choice to the player when one is set. onDismiss(true)
        * brings the controls back with a fresh 2 s auto-hide, while onDismiss(false) leaves them
        * hidden.
        */
       private ICustomDialogInterface mDialogInterface = new ICustomDialogInterface() {

           @Override
           public void onScreenChange(int mode) {
               if (mMoviePlayer != null)
                   mMoviePlayer.setScreenMode(mode);
           }

           @Override
           public void onDismiss(boolean isShow) {
               if (isShow) {
                   show();
                   reStartCallbackHider();
               }
           }

           @Override
           public void onSpeedChange(float speed) {
               if (mMoviePlayer != null)
                   mMoviePlayer.setSpeedMode(speed);
           }

           // Restarting the timer here lets the controls, left visible by the time-setting button,
           // fade 2 s after a choice is made.
           @Override
           public void onTimeSetChange(int time) {
               if (mMoviePlayer != null)
                   mMoviePlayer.setTimeSetMode(time);
               reStartCallbackHider();
           }

        @Override
        public void onSubtitleOnOff(boolean isOnOff) {
            if (mMoviePlayer != null)
                mMoviePlayer.setSubtitleOnOff(isOnOff);
        }

        @Override
        public void onSubtitleFontSize(int size) {
            if (mMoviePlayer != null)
                mMoviePlayer.setSubtitleFontSize(size);
        }

        @Override
        public void onSubtitleFontColor(String color) {
            if (mMoviePlayer != null)
                mMoviePlayer.setSubtitleFontColor(color);
        }

        @Override
        public void onSubtitleSymcTime(int time) {
            if (mMoviePlayer != null)
                mMoviePlayer.setSubtitleSymcTime(time);
        }

        @Override
        public void onSubtitleLanguageIndex(int index) {
            if (mMoviePlayer != null)
                mMoviePlayer.setSubtitleLanguageIndex(index);
        }
    };

    /**
     * The lock is cleared first so any later system UI reveal takes the unlocked branch. show is
     * also called directly, and the unlock button is then removed.
     */
    private View.OnClickListener mUnLockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            screenUnLock();
            setControllUiVisibility(true);
            show();
            mUnLock.setVisibility(View.GONE);            
        }

     };

     public void screenLock() {
         mScreenLock = true;
     }

     public void screenUnLock() {
         mScreenLock = false;
     }

     public boolean isScreenLock() {
         return mScreenLock;
     }
     
     /**
      * Refreshes only while the controls are showing, so calling it from a timer does not bring
      * hidden controls back.
      */
     public void checkProgress() {
         if (mController != null) {
             if (isShowing()) {
                 mController.setProgress();
                 mController.show();
             }
        }
     }

     Handler mHideHandler = new Handler();
     /**
      * Hiding the system UI also hides the controls, through the visibility listener set up in
      * initViews.
      */
     Runnable mHideRunnable = new Runnable() {
         @Override
         public void run() {
             mSystemUiHider.hide();
         }
     };

     /**
      * Removing the callback first keeps at most one hide pending, so each call pushes the hide
      * back to 2000 ms from now.
      */
     public void reStartCallbackHider() {
         mHideHandler.removeCallbacks(mHideRunnable);
         mHideHandler.postDelayed(mHideRunnable, CONTROLL_HIDE_TIME_OUT);
     }
     
     public void removeCallbackHider() {
    	 mHideHandler.removeCallbacks(mHideRunnable);
     }

     public void setScreenScale(boolean isReady, float scale) {
         if (mMoviePlayer != null)
             mMoviePlayer.setScreenScale(isReady, scale);
     }

     /**
      * Same as the public restart but with a caller-chosen delay. The locked branch uses it to
      * re-hide the bars after 800 ms.
      */
     private void reStartCallbackHider(int delayMillis) {
         mHideHandler.removeCallbacks(mHideRunnable);
         mHideHandler.postDelayed(mHideRunnable, delayMillis);
     }

     /**
      * Flips the system UI based on the hider's own visibility, and the controls follow through
      * the listener.
      */
     public void setControllUiToggle() {
         if (mSystemUiHider.isVisible()) {
             mSystemUiHider.hide();
         } else {
             mSystemUiHider.show();
         }
     }

     public void setControllUiVisibility(boolean visible) {
         if (visible)
             mSystemUiHider.show();
         else
             mSystemUiHider.hide();
     }
}
