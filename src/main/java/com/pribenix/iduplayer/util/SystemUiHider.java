package com.pribenix.iduplayer.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars through an anchor view's system UI visibility, and reports
 * each change of state once to an OnVisibilityChangeListener: changes made by hide() and show()
 * are reported directly, and changes the system makes (bars swiped in) through the anchor's
 * system UI visibility callback.
 */
public class SystemUiHider {

	/** Hide the status bar. */
	public static final int FLAG_FULLSCREEN = 0x2;

	/** Hide the navigation bar. */
	public static final int FLAG_HIDE_NAVIGATION = 0x4;

	private final View mAnchorView;
	private final int mHideFlags;
	// Bit that the system clears when it shows the bars again.
	private final int mTestFlags;
	private boolean mVisible = true;

	private static final OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	private OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}

	/**
	 * flags is a sum of FLAG_FULLSCREEN and FLAG_HIDE_NAVIGATION; for example 6 hides both bars.
	 * The bars only change through the anchor view, so the activity is not kept.
	 */
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(anchorView, flags);
	}

	private SystemUiHider(View anchorView, int flags) {
		mAnchorView = anchorView;
		int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		int testFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((flags & FLAG_FULLSCREEN) != 0) {
			hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			testFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
			hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			testFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		mHideFlags = hideFlags;
		mTestFlags = testFlags;
	}

	/**
	 * Starts listening for system UI changes on the anchor view.
	 */
	@SuppressWarnings("deprecation")
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int vis) {
				setVisible((vis & mTestFlags) == 0);
			}
		});
	}

	@SuppressWarnings("deprecation")
	public void hide() {
		mAnchorView.setSystemUiVisibility(mHideFlags);
		setVisible(false);
	}

	@SuppressWarnings("deprecation")
	public void show() {
		mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		setVisible(true);
	}

	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * A null listener restores the default, which does nothing.
	 */
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		if (listener == null) {
			listener = sDummyListener;
		}
		mOnVisibilityChangeListener = listener;
	}

	/**
	 * Reports only a real change, so a direct call and the system's callback for the same change
	 * give one report.
	 */
	private void setVisible(boolean visible) {
		if (mVisible != visible) {
			mVisible = visible;
			mOnVisibilityChangeListener.onVisibilityChange(visible);
		}
	}
}
