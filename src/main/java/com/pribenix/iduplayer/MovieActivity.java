/*
 * Full-screen playback screen that hands the intent's video Uri, optional video list and DRM
 * operation to a MoviePlayer, then forwards each lifecycle step, key press and media broadcast to
 * it. Playback settings live in the ModeGolbals singleton. They are loaded from the VIDEO_SETTING
 * preferences on resume and written back on pause. Two receivers are kept. One handles storage
 * unmount and eject and is active only between onStart and onStop. The other handles USB
 * connection and is active from onCreate to onDestroy. Mouse wheel scrolling changes the music
 * stream volume, and escape and F1 are turned into back and menu.
 */
package com.pribenix.iduplayer;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.pribenix.iduplayer.util.DrmOperation;
import com.pribenix.iduplayer.util.ModeGolbals;
import com.pribenix.iduplayer.util.Util;
import com.pribenix.iduplayer.util.VideoItem;

import java.util.ArrayList;

/*
 * This activity plays a video from a specified Uri.
 */
public class MovieActivity extends Activity {
    private static final String TAG = "MovieActivity";
	private static final boolean DEBUG = Util.DEBUG_VIDEO;
	private static final boolean DEBUGS = Util.DEBUG_SERVICE;
    /**
     * Intent extra keys: onCreate reads a parcelable list of VideoItem and a parcelable
     * DrmOperation under these names.
     */
    public static final String KEY_VIDEO_LIST = "video_list";
    public static final String KEY_IMAGE_LIST = "image_list";
    public static final String KEY_DRM_OPERATION = "com.pribenix.iduplayer.DrmOperation";
	private static final boolean DEBUG_USB_LIST = Util.DEBUG_USB_LIST;
	private static final String ACTION_UPDATE_LIST = "com.pribenix.iduplayer.action.UPDATE_LIST_ACTION";

    private MoviePlayer mPlayer;
    private ImageButton mImgBtnScrap;
    
    private int mPlayMode;
    private boolean mUsbConnected = false;
    private Uri mVideoUri = null;
    private ArrayList<VideoItem> mVideoList;
    
    /**
     * Passes storage unmount and eject broadcasts straight to the player, which decides how to
     * react; registration in onStart and removal in onStop mean these events are only seen while
     * the activity is visible.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPlayer.onReceive(intent);
        }
    };
    
    /* Finishes playback when a USB connection is reported. */
    BroadcastReceiver mMovieReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every received intent overwrites mUsbConnected; a missing extra counts as
			// disconnected, so only an explicit true leads to finishing.
			mUsbConnected = intent.getBooleanExtra("connected", false);
			
			if(DEBUG) Log.d(TAG, "onReceive(action=" + intent.getAction() + ")");
			
			if (action.equals("com.pribenix.iduplayer.USB_CONNECTION") && mUsbConnected) {
				// With DEBUG_USB_LIST set, the connection is ignored and playback continues.
				if(!DEBUG_USB_LIST) {
					// Stops the movie and closes the activity 1.5 s later, without holding the
					// main thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The activity can be closed some other way during the delay; this
							// check keeps the runnable from calling into a player that onDestroy
							// has already sent through destroying().
							if (!isDestroyed()) {
								mPlayer.finishMovie(true);
								finish();
							}
						}
					}, 1500);
				}
			}
		}
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(
                Integer.MIN_VALUE,
                Integer.MIN_VALUE);
        
        setContentView(R.layout.movie_view);
        View rootView = findViewById(R.id.root);

        Intent intent = getIntent();
        // Repeat mode is always none for this screen.
        mPlayMode = MoviePlayer.VIDEO_REPEAT_NONE;
        // Uri, list and DRM operation are passed on exactly as received, so any of them is null
        // when the launching intent leaves it out; nothing here checks for that.
        mVideoUri = intent.getData();
        mVideoList = intent.getParcelableArrayListExtra(KEY_VIDEO_LIST);
        mPlayer = new MoviePlayer(rootView, this, mVideoUri, mPlayMode, mVideoList, intent.<DrmOperation>getParcelableExtra(KEY_DRM_OPERATION));
        
        Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// A value of 0 switches the button backlight off while this window is in front.
		params.buttonBrightness = 0;
		window.setAttributes(params);
        
        IntentFilter moviefilter = new IntentFilter();
	  	 moviefilter.addAction("com.pribenix.iduplayer.USB_CONNECTION");
	  	 // Registered here rather than in onStart so a USB connection ends playback even while the
	  	 // activity is stopped; onDestroy removes it.
	  	 registerReceiver(mMovieReceiver,moviefilter);
	  	 
	  	 mImgBtnScrap = (ImageButton)findViewById(R.id.btn_scrap);
    }
    
    /**
     * Copies six playback settings from the ModeGolbals singleton into the private VIDEO_SETTING
     * preferences; the keys must match those read in roadVideoProperties. commit() writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveVideoProperties() {
		SharedPreferences pref = getSharedPreferences("VIDEO_SETTING", MODE_PRIVATE);
	 
		SharedPreferences.Editor editor = pref.edit();
	 
		float fSpeed = ModeGolbals.getInstance().getSpeed();
		int nScreen = ModeGolbals.getInstance().getScreen();
		int nTimeSet = ModeGolbals.getInstance().getTimeSet();
		boolean bSubtitleOnOff = ModeGolbals.getInstance().getSubtitleOnOff();
		int nSubtitleFontIndex = ModeGolbals.getInstance().getSubtitleFontIndex();
		String strSubtitleFontColor = ModeGolbals.getInstance().getSubtitleFontColor();
		
		editor.putFloat("SpeedMode", fSpeed);
		editor.putInt("ScreenMode", nScreen);
		editor.putInt("TimeSet", nTimeSet);
		editor.putBoolean("SubtitleOnOff", bSubtitleOnOff);
		editor.putInt("SubtitleFontIndex", nSubtitleFontIndex);
		editor.putString("SubtitleFontColor", strSubtitleFontColor);
	 
		editor.commit();
	}
	
	/**
	 * Reverse of saveVideoProperties: reads the same keys, with defaults of speed 1.0, screen 0,
	 * jump time 0, subtitles on, default font size and white, and pushes them into ModeGolbals.
	 */
	private void roadVideoProperties() {
		SharedPreferences pref = getSharedPreferences("VIDEO_SETTING", MODE_PRIVATE);
		float fSpeed = pref.getFloat("SpeedMode", 1.0f);
		// A stored speed of 0 is treated like a missing value and becomes 1.0.
		if (fSpeed == 0) fSpeed = 1.0f;
		int nScreen = pref.getInt("ScreenMode", 0);
		int nTimeSet = pref.getInt("TimeSet", 0);
		boolean bSubtitleOnOff = pref.getBoolean("SubtitleOnOff", true);
		int nSubtitleFontIndex = pref.getInt("SubtitleFontIndex", ModeGolbals.SUBTITLE_FONT_SIZE_DEFAULT);
		String strSubtitleFontColor = pref.getString("SubtitleFontColor", ModeGolbals.SUBTILTE_FONT_COLOR_WHITE);
		// Falls back to white so the singleton is never given a null colour.
		if (strSubtitleFontColor == null) strSubtitleFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_WHITE;
		
		ModeGolbals.getInstance().setSpeed(fSpeed);
		ModeGolbals.getInstance().setScreen(nScreen);
		ModeGolbals.getInstance().setTimeSet(nTimeSet);
		ModeGolbals.getInstance().setSubtitleOnOff(bSubtitleOnOff);
		ModeGolbals.getInstance().setSubtitleFontIndex(nSubtitleFontIndex);
		ModeGolbals.getInstance().setSubtitleFontColor(strSubtitleFontColor);
	}
    
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");
        // Only media intents carrying a file Uri match, because the filter declares the file data
        // scheme.
        registerReceiver(mReceiver, intentFilter);
        
        // 우선순위를 두어 다른 플레이어가 재생 중이면 중지시킴
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The null listener means no callback arrives on focus loss; onStop abandons focus with
        // the same null listener.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        
        mPlayer.starting();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mPlayer.resuming();
        
        // Runs after the player resumes, so shared settings are loaded only once the player has
        // been told to resume. The controls took the jump time when inflated, so it is handed on.
        roadVideoProperties();
        mPlayer.setTimeSetMode(ModeGolbals.getInstance().getTimeSet());
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayer.pausing();
        
        // Pairs with the load in onResume, so each resume starts from the settings held at the
        // last pause.
        saveVideoProperties();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        // Matches the registration in onStart; unregistering a receiver that isn't registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(mReceiver);
        
        // 다른 플레이어에게 권한을 돌려줌
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
		mPlayer.stopping();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mMovieReceiver);
        
        mPlayer.destroying();
        Intent intent = new Intent();
	    intent.setAction(ACTION_UPDATE_LIST);		/* list를 새로고침한다. */
	    // The extra key is spelled itemPostion; a receiver must read that exact name.
	    intent.putExtra("itemPostion", -1);
	    sendBroadcast(intent);
    }
    
    /*
    * Handles back, power, escape and F1 keys; escape and F1 are
    * re-sent as back and menu key events.
    */
   @Override
   public boolean dispatchKeyEvent(final KeyEvent event) {
       if(DEBUG) Log.d(TAG, "dispatchKeyEvent : " + event);
       
       int keyCode = event.getKeyCode();
       // True only for the first down event of a press, so holding escape or F1 injects a single
       // key.
       final boolean uniqueDown = (event.getRepeatCount() == 0)
           && (event.getAction() == KeyEvent.ACTION_DOWN);

       switch (keyCode) {
       case KeyEvent.KEYCODE_BACK:
    	   // Only the down event in DRM mode is handled here; every other back event goes on to
    	   // super for the default back handling.
    	   if (event.getAction() == KeyEvent.ACTION_DOWN && mPlayer.isDrmMode()) {
    		   mPlayer.pause();
        	   if (mPlayer.isDrmCountRule()) {
        		   // With a count rule the back press is consumed and the video stays paused until
        		   // the user answers: the first listener ends the movie and closes the activity,
        		   // the second only dismisses the dialog.
        		   mPlayer.showAlertWindow(R.string.alert_if_stop_reduce_one, new DialogInterface.OnClickListener() {
      				
      					@Override
      					public void onClick(DialogInterface dialog, int which) {
      						dialog.dismiss();
      					  
      						mPlayer.finishMovie(false);
      						finish();
      					}
      					
  					}, new DialogInterface.OnClickListener() {
  					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
        		   return true;
        	   }
        	   // Without a count rule the movie is ended and break lets super carry out the normal
        	   // back action.
        	   mPlayer.finishMovie(false);
           }
           break;
       case KeyEvent.KEYCODE_POWER:
    	   // Acts on key release and still passes the event on to super.
    	   if (event.getAction() == KeyEvent.ACTION_UP) {    		   
    		   mPlayer.finishMovie(false);
    		   finish();
    	   }
    	   break;
       case KeyEvent.KEYCODE_ESCAPE:
    	   if (uniqueDown) {
    		   // Instrumentation key injection throws on the main thread, so a short-lived thread
    		   // sends the back key, which then comes back through dispatchKeyEvent.
    		   new Thread(new Runnable() {
                   @Override
                   public void run() {
                       new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                   }
               }).start();
    	   }
    	   
    	   // Both down and up of escape are consumed so only the injected key takes effect.
    	   return true;
       case KeyEvent.KEYCODE_F1:
    	   if (uniqueDown) {
    		   new Thread(new Runnable() {
                   @Override
                   public void run() {
                       new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
                   }
               }).start();
    	   }
    	   
    	   return true;
       default:
       	break;
       }
       
       return super.dispatchKeyEvent(event);
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Precedence makes this (not back and the player handled it) or super: back never reaches
       // the player, and any key the player declines goes to the default handling.
       return keyCode != KeyEvent.KEYCODE_BACK && mPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
       // Same rule for key release.
       return keyCode != KeyEvent.KEYCODE_BACK && mPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
   }

   private void setBrightness(float value) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = value;
		getWindow().setAttributes(lp);
   }
   
   @Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		boolean result = false; 
		// Events from non-pointer sources go straight to super.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) {
	        return super.onGenericMotionEvent(event);
	    }
		
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_SCROLL: {
	            // Process the scroll wheel.
	        	float scrollHorizontal, scrollVertical;
	            // Holding shift moves the vertical wheel onto the horizontal axis.
	            final boolean scrollInverted = (event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0;
	            if (scrollInverted) {
	                scrollVertical = 0;
	                scrollHorizontal = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
	            } else {
	                scrollVertical = -event.getAxisValue(MotionEvent.AXIS_VSCROLL);
	                scrollHorizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
	            }
	            
	            // A positive value on either axis lowers the volume one step, otherwise it rises.
	            // Wheel up without shift gives VSCROLL 1.0, so scrollVertical is -1.0 and the
	            // volume rises; with shift the same wheel gives scrollHorizontal 1.0 and the
	            // volume falls.
	            if (scrollHorizontal != 0 || scrollVertical != 0) {
	                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	                if(scrollHorizontal > 0 || scrollVertical > 0)
	                	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	                else
	                	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	                
	                result = true;
	            }
	        } break;
	    }

		// An unhandled event, including a scroll with both axes at zero, goes to super; a handled
		// one is consumed.
		return !result ? super.onGenericMotionEvent(event) : result;
	}
}
