/*
 * Intro screen that shows the app version and checks the device. Once its window gains focus, it
 * loads the native DRM library for the device model and then compares the brand and the product
 * version against a fixed minimum per model. On success it broadcasts a media store query and
 * closes itself after three seconds. On failure it shows a dialog whose OK or back ends the screen
 * with RESULT_FINISH. IntroImage is a nested image view that keeps the system UI in fullscreen
 * low-profile mode.
 */
package com.pribenix.iduplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iduplayer.drm.PribenixDrmNative;
import com.pribenix.iduplayer.util.IInfoDialogInterface;
import com.pribenix.iduplayer.util.InfoDialog;
import com.pribenix.iduplayer.util.Util;

public class MovieIntroActivity extends Activity {
	/**
	 * Build.BRAND must equal this text exactly for the check to pass.
	 */
	private static final String MODEL_NAME_PRIBENIX = "pribenix";
	public static final String ITQ700_MODEL_NAME = "ITQ700";
	public static final String ITQ701_MODEL_NAME = "ITQ701";
	public static final String ITQ702_MODEL_NAME = "ITQ702";
	public static final String ITQ1000_MODEL_NAME = "ITQ1000";
	public static final String MM3201_MODEL_NAME = "MM-3201";
	private static final String ACTION_QUERY_MEDIA_STORE = "com.pribenix.iduplayer.action.QUERY_MEDIA_STORE_ACTION";

	private static final int RESULT_RUN = 0;
	private static final int RESULT_FINISH = 1;
	
	/**
	 * Indexes into mVersionNum for the three dotted parts of the product version.
	 */
	private static final int VERSION_MAJOR = 0;
	private static final int VERSION_MINOR = 1;
	private static final int VERSION_BUILD = 2;
	
	/**
	 * Region codes compared with a model's minor number to pick its minimum build.
	 */
	private static final int MINOR_REGION_KR = 0;
	@SuppressWarnings("unused")
	private static final int MINOR_REGION_EU = 1;
	@SuppressWarnings("unused")
	private static final int MINOR_REGION_CN = 2;
	@SuppressWarnings("unused")
	private static final int MINOR_REGION_OS = 3;
	
	private static final int ITQ700_NUM_MAJOR	=1;
	private static final int ITQ700_NUM_MINOR	=0;
	/**
	 * The minor number 0 equals MINOR_REGION_KR, so the minimum build resolves to 6; any other
	 * minor would give 0.
	 */
	private static final int ITQ700_NUM_BUILD	= ((MINOR_REGION_KR==ITQ700_NUM_MINOR)?(6):(0));
	
	private static final int ITQ701_NUM_MAJOR	=1;
	private static final int ITQ701_NUM_MINOR	=0;
	private static final int ITQ701_NUM_BUILD	= ((MINOR_REGION_KR==ITQ701_NUM_MINOR)?(6):(0));
	
	private static final int ITQ702_NUM_MAJOR	=1;
	private static final int ITQ702_NUM_MINOR	=0;
	private static final int ITQ702_NUM_BUILD	= 0;
	
	private static final int ITQ1000_NUM_MAJOR	=0;
	private static final int ITQ1000_NUM_MINOR	=0;
	/**
	 * Resolves to 3 by the same rule.
	 */
	private static final int ITQ1000_NUM_BUILD	= ((MINOR_REGION_KR==ITQ1000_NUM_MINOR)?(3):(0));
	
	private static final int MM3201_NUM_MAJOR	=0;
	private static final int MM3201_NUM_MINOR	=0;
	private static final int MM3201_NUM_BUILD	= 3;
	
	private static final int CHECK_SUCCESS = 0;
	private static final int CHECK_NOT_BRAND = 1;
	private static final int CHECK_NOT_VERSION = 2;
	/**
	 * A third version part of exactly this text is read as build 7 instead of failing to parse,
	 * whatever the model.
	 */
	private static final String ITQ701_EDU_BUILD = "0_edu_special";
	
	/**
	 * Delay in milliseconds before the intro closes itself after a passed check.
	 */
	private static final int FINISH_TIME_OUT = 3000;
 
	private Context mContext;	
	private TextView mTvVersion;
	
	private Handler mHandler = null;
	
	/**
	 * Parsed major, minor and build; as a field it keeps values across calls, so parts a later
	 * parse doesn't overwrite stay as before.
	 */
	private int[] mVersionNum = new int[3];
	
	private Runnable mFinishRunnable = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};
	
	/**
	 * OK and back behave alike: the dialog closes and the intro ends with RESULT_FINISH.
	 */
	private IInfoDialogInterface mDialogInterface = new IInfoDialogInterface() {
		
		@Override
		public void onOkClick(DialogInterface dialog) {
			dialog.dismiss();
			finishMoviePlayer();
		}
		
		@Override
		public void onBackey(DialogInterface dialog) {
			dialog.dismiss();
			finishMoviePlayer();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_intro);
		
		// The application context serves string lookups and the broadcast; the dialogs get the
		// activity itself, since a dialog needs an activity window.
		mContext = getApplicationContext();
		
		mTvVersion = (TextView) findViewById(R.id.tv_version_name);
		mTvVersion.setText(getVersionName());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus); 

	    if(hasFocus) {
	        // The check runs on every focus gain, not once; the handler null test in
	        // checkFinishActivity keeps the timed finish from being posted twice.
	        checkFinishActivity();
	    }
	}

	@Override
	public void onBackPressed() {
		// super closes the activity; the pending timed finish is then dropped so the timer no
		// longer fires.
		super.onBackPressed();
		if (mHandler != null) {
			mHandler.removeCallbacks(mFinishRunnable);
		}
	}

	private String getVersionName() {
		String strAppVersion = Util.getAppVersion(this);
		String strVersion;
		// An empty app version falls back to a fixed placeholder text.
		if (strAppVersion.length() != 0) {
			strVersion = "Ver." + strAppVersion;
		}
		else {
			strVersion = "Ver.0.00";
		}
		
		return strVersion;
	}
	
	/**
	 * Returns CHECK_SUCCESS, CHECK_NOT_BRAND or CHECK_NOT_VERSION; a failure found while parsing
	 * stands unless the model branch below resets nRet.
	 */
	private int checkVersion() {
		int nRet = CHECK_SUCCESS;
		
		String model = Build.MODEL;
		if ( model == null )
			return nRet = CHECK_NOT_VERSION;
			
	    // Loaded before the debug shortcut, so the native library for this model is loaded even
	    // when the checks are skipped.
	    PribenixDrmNative.loadLibrary(model);
	    
	    if(Util.DEBUG_NOT_VER_CHECK)
	      return nRet = CHECK_SUCCESS;
	    
	    String brand = Build.BRAND;
	    if (brand == null )
	    	return nRet = CHECK_NOT_BRAND;
	    
	    if (!brand.equals(MODEL_NAME_PRIBENIX)) {
	    	nRet = CHECK_NOT_BRAND;
	    	return nRet;
	    }
	    
	    String version = Util.getProductVersion(mContext);
	    
	    // Dots become colons before splitting, so the split pattern needs no regex escaping; 1.0.6
	    // becomes 1:0:6 and splits into 1, 0 and 6.
	    version = version.replace( "." , ":" );
	    
        String [] numString = new String(version).split(":");
	    
        // Versions with more than three parts are not parsed
        if (numString.length <= 3) {
        for ( int x=0; x<numString.length; x++  )
        {
        	try
        	{
        		mVersionNum[x] = Integer.parseInt(numString[x]);
        	}
        	catch (NumberFormatException e)
        	{           		
        		// Example: 1.0.0_edu_special gives the third part 0_edu_special, read as 7. The
        		// same text as major or minor, or any other non-number, becomes 0 and fails the
        		// check. An empty version splits into one empty part and fails at index 0.
        		if(numString[x].equals(ITQ701_EDU_BUILD) && x == 2) {
        			mVersionNum[x] = 7;
        		} else {
        			mVersionNum[x] = 0;
        			nRet = CHECK_NOT_VERSION;
        		}
        	}
        }
        }

		// ITQ700 needs major 1 and minor 0 exactly and build at least 6, so 1.0.6 and 1.0.9 pass
		// while 1.1.6 and 1.0.5 fail.
		if (model.equals(ITQ700_MODEL_NAME)) {
			if (mVersionNum[VERSION_MAJOR] != ITQ700_NUM_MAJOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_MINOR] != ITQ700_NUM_MINOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_BUILD] < ITQ700_NUM_BUILD) nRet = CHECK_NOT_VERSION;
		} else if (model.equals(ITQ701_MODEL_NAME)) {
			if (mVersionNum[VERSION_MAJOR] != ITQ701_NUM_MAJOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_MINOR] != ITQ701_NUM_MINOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_BUILD] < ITQ701_NUM_BUILD) nRet = CHECK_NOT_VERSION;
		} else if (model.equals(ITQ702_MODEL_NAME)) {
			if (mVersionNum[VERSION_MAJOR] != ITQ702_NUM_MAJOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_MINOR] != ITQ702_NUM_MINOR) nRet = CHECK_NOT_VERSION;
		} else if (model.equals(ITQ1000_MODEL_NAME)) {
			if (mVersionNum[VERSION_MAJOR] != ITQ1000_NUM_MAJOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_MINOR] != ITQ1000_NUM_MINOR) nRet = CHECK_NOT_VERSION;
			if (mVersionNum[VERSION_BUILD] < ITQ1000_NUM_BUILD) nRet = CHECK_NOT_VERSION;
		} else if (model.equals(MM3201_MODEL_NAME)) {
			// MM-3201 passes regardless of version, overriding even a parse failure.
			nRet = CHECK_SUCCESS;
		} else {
			// Any other model fails.
			nRet = CHECK_NOT_VERSION;
		}
		
		return nRet;
	}
	
	private void checkFinishActivity() {
		int nResult = checkVersion();
		
		if (nResult == CHECK_NOT_BRAND) {
			new InfoDialog(this, R.layout.custom_dialog, mContext.getString(R.string.alert_alert), mContext.getString(R.string.brand_check_msg), mDialogInterface).show();
		} else if (nResult == CHECK_NOT_VERSION) {
			new InfoDialog(this, R.layout.custom_dialog, mContext.getString(R.string.alert_alert), mContext.getString(R.string.version_check_msg), mDialogInterface).show();
		} else if (nResult == CHECK_SUCCESS) {			
			Intent intent = new Intent();
			intent.setAction(ACTION_QUERY_MEDIA_STORE);
			mContext.sendBroadcast(intent);
			
			// Only the first successful check posts the timed finish; later focus gains don't add
			// another.
			if (mHandler == null) {
				mHandler = new Handler();
				mHandler.postDelayed(mFinishRunnable, FINISH_TIME_OUT);
			}
		}
	}
	
	private void finishMoviePlayer() {
		Intent intent = new Intent();
		setResult(RESULT_FINISH, intent);
	    finish();
	}
	
	@SuppressWarnings("unused")
	private void gotoGooglePlay() {
		Uri marketUri = Uri.parse("market://details?id=com.sample.myapp");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		startActivity(marketIntent);	    
	}
	
	/**
	 * Image view that puts the system UI into fullscreen low-profile mode on creation and again
	 * whenever the navigation bar is shown.
	 */
	@SuppressWarnings("unused")
	public static class IntroImage extends ImageView
		implements View.OnSystemUiVisibilityChangeListener {
		Activity mActivity;
		boolean mNavVisible;
		boolean mPaused;
		boolean mMenusOpen;
		boolean mAddedMenuListener;
		int mLastSystemUiVis;

		Runnable mNavHider = new Runnable() {
			@Override public void run() {
				setNavVisibility(false);
			}
		};

		public IntroImage(Context context, AttributeSet attrs) {
			super(context, attrs);
			setOnSystemUiVisibilityChangeListener(this);
			setNavVisibility(false);
		}

		@Override public void onSystemUiVisibilityChange(int visibility) {
			// XOR picks the flags that changed since the last callback; the view reacts only when
			// hide navigation has just been cleared.
			final int diff = mLastSystemUiVis ^ visibility;
			mLastSystemUiVis = visibility;
			if ((diff&SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
					&& (visibility&SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
				setNavVisibility(true);
			}
		}

		/**
		 * Always applies low-profile plus fullscreen; when visible is true it also restarts the
		 * one-second mNavHider timer, unless mMenusOpen or mPaused is set.
		 */
		void setNavVisibility(boolean visible) {
			int newVis = SYSTEM_UI_FLAG_LOW_PROFILE
					| SYSTEM_UI_FLAG_FULLSCREEN;

			if (visible) {
				// getHandler() is null while the view is detached, and then no timer is scheduled.
				Handler h = getHandler();
				if (h != null) {
					h.removeCallbacks(mNavHider);
					  if (!mMenusOpen && !mPaused) {
						    h.postDelayed(mNavHider, 1000);
					}
				}
			}
			
			setSystemUiVisibility(newVis);
		}
	}

}
