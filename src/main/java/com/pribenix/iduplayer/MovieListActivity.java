/*
 * Shows a list of video files, after the intro activity started in onCreate returns a result that
 * lets the app continue. Four broadcast receivers and a content observer on the external video
 * store drive the list: a QUERY_MEDIA_STORE broadcast builds an empty adapter, later broadcasts
 * fill or refresh it, and USB connection broadcasts hide it. The refresh button's clickable state
 * doubles as a busy flag shared by the refresh button, the observer, the USB handling and
 * RemoveThumAsyncTask. Tapping an item runs DRM checks through DrmOperation, then starts
 * MovieActivity with the file and the whole video list.
 */
package com.pribenix.iduplayer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iduplayer.util.CustomDialog;
import com.pribenix.iduplayer.util.DrmOperation;
import com.pribenix.iduplayer.util.Util;
import com.pribenix.iduplayer.util.VideoItem;

import java.io.File;
import java.util.ArrayList;

public class MovieListActivity extends Activity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Log tag; each debug log in this class is also gated by DEBUG.
	 */
	private static final String TAG = "MovieListActivity";

	private static final boolean DEBUG = Util.DEBUG_VIDEO;
	private static final boolean DEBUG_USB_LIST = Util.DEBUG_USB_LIST;

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String STATE_SELECTED_INDEX = "first_index";
	private static final String STATE_SELECTED_PATH = "current_path";

    private static final Uri MEDIA_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Compared by exact string in mObserver, so a change reported on a single row's URI (this path
     * plus an id) does not match and triggers no refresh.
     */
    private static final String MEDIA_CONTENT = "content://media/external/video/media";

	/**
	 * Milliseconds the refresh button stays disabled after RemoveThumAsyncTask reports that
	 * thumbnails were removed.
	 */
	private static final int REFRESH_TIME_OUT = 4000;

	/**
	 * Request code for the intro activity and the two result codes it may return.
	 * Activity.RESULT_CANCELED is also 0, so an intro that is cancelled counts as RESULT_RUN.
	 */
	private static final int INTRO_ACTIVITY = 0;
	private static final int RESULT_RUN = 0;
	private static final int RESULT_FINISH = 1;

	/**
	 * Distinct powers of two (1, 2, 4), so rules can be combined as bit flags; each expired
	 * variant is the negative, e.g. NED_PERIOD_RULE_EXPIRED is -2.
	 */
	static final int NED_MONTHLY_RULE = 1;
	static final int NED_PERIOD_RULE = 2;
	static final int NED_COUNT_RULE = 4;
	static final int NED_MONTHLY_RULE_EXPIRED = -NED_MONTHLY_RULE;
	static final int NED_PERIOD_RULE_EXPIRED = -NED_PERIOD_RULE;
	static final int NED_COUNT_RULE_EXPIRED = -NED_COUNT_RULE;

	/**
	 * Also powers of two (1, 2, 4), usable together as flags.
	 */
	static final int VIDEO_AVOUT = 1;
	static final int VIDEO_WATERMARK = 2;
	static final int VIDEO_SCREENSHOT = 4;

	/**
	 * Private actions dispatched by mListReceiver to the update methods below.
	 */
	private static final String ACTION_UPDATE_LIST = "com.pribenix.iduplayer.action.UPDATE_LIST_ACTION";
	private static final String ACTION_UPDATE_LIST_ITEM = "com.pribenix.iduplayer.action.UPDATE_LIST_ITEM_ACTION";
	private static final String ACTION_UPDATE_MAKE_LIST = "com.pribenix.iduplayer.action.UPDATE_MAKE_LIST_ACTION";
	private static final String ACTION_QUERY_MEDIA_STORE = "com.pribenix.iduplayer.action.QUERY_MEDIA_STORE_ACTION";

	private Button mBtnTabVideo;
	private Button mBtnTabScrap;
	private Button mBtnTabCapture;
	private Button mBtnTabSort;
	private PopupWindow mPopupWindowSort;
	private ListView mListViewSort;

	private Button mBtnRefresh;
	private TextView mInformTxtUsb;
	private TextView mInformTxtFile;
	/**
	 * Set by mUsbReceiver and mUsbReceiverFromFW; while true the list stays hidden behind the USB
	 * notice and refresh stays disabled.
	 */
	private boolean mUsbConnected = false;

	private MovieListAdapter mAdapter;
	private ListView mMediaList;
	private CustomDialog mCustomDialog;

	private boolean bAppTest = true;
	/**
	 * Last row reported by onItemSelected; saved and restored across recreation.
	 */
	private int mCurrentPosition;
	private String mCurrentPath;

    /**
     * At most one task is tracked; reflashVideList flags the previous one as cancelled before
     * replacing it.
     */
    private RemoveThumAsyncTask mRemoveThumAsyncTask = null;
    private ArrayList<VideoItem> mVideoList = null;
    private DrmOperation mDrmOperation = null;

    private ContentResolver mContentResolver;
    /**
     * The Handler is created while the activity is being constructed on the main thread, so
     * onChange runs there and may touch views.
     */
    public ContentObserver mObserver = new ContentObserver(new Handler()) {
	@Override
	public void onChange(boolean selfChange, Uri uri) {
	    // A change arriving while refresh is disabled is dropped, because a refresh is already
	    // running or the USB notice is up.
	    if(uri.toString().equals(MEDIA_CONTENT)) {
		if(getRefreshBtnClickable()) {
		    setRefreshBtnClickable(false);
		    reflashVideList();
		}
	    }
	    super.onChange(selfChange);
	}
    };
	/**
	 * Routes each private list action to its handler; other actions are ignored.
	 */
	public BroadcastReceiver mListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "-----------> mListReceiver onReceive(action=" + intent.getAction() +")");

			if (action.equals(ACTION_UPDATE_LIST)) {
				updateMediaList(intent);
			} else if (action.equals(ACTION_UPDATE_LIST_ITEM)) {
				updateMediaListItem(intent);
			} else if (action.equals(ACTION_UPDATE_MAKE_LIST)) {
				updateMakeMediaList(intent);
			} else if (action.equals(ACTION_QUERY_MEDIA_STORE)) {
				updateQueryMediaStore(intent);
			}
		}
	};

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "onReceive(action=" + intent.getAction() +")");

 			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
 			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
 			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
 			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
 			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
 			}
		}
	};

	/**
	 * Reads the "connected" extra, which defaults to false when it is absent, so a bare broadcast
	 * is treated as a disconnect.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "onReceive(action=" + intent.getAction() +")");

			if (action.equals("com.pribenix.iduplayer.USB_CONNECTION")) {
				mUsbConnected = intent.getBooleanExtra("connected", false);
				processUsbConnection();
			}
		}
	};

	/**
	 * One-shot: it unregisters itself after the first USB_STATE broadcast, whatever that broadcast
	 * holds. Connected and configured marks USB as connected. Neither flag set clears it without
	 * calling processUsbConnection. A mixed state leaves mUsbConnected unchanged.
	 */
	BroadcastReceiver mUsbReceiverFromFW = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) Log.d(TAG, "onReceive(action=" + intent.getAction() +")");

			if (action.equals("com.pribenix.iduplayer.hardware.USB_STATE")) {
				boolean connected = intent.getBooleanExtra("Connected", false);
				boolean configured = intent.getBooleanExtra("Configured", false);

				if( connected && configured ) {
					mUsbConnected = true;
					processUsbConnection();
				} else if( !connected && !configured ) {
					mUsbConnected = false;
				}

				unregisterReceiver(mUsbReceiverFromFW);
			}
		}
	};	

	/**
	 * Does nothing when DEBUG_USB_LIST is set. On connect it dismisses any DRM dialog, locks
	 * refresh and shows the USB notice. On disconnect, a locked refresh button means refresh was
	 * blocked, so a refresh is started and the task unlocks it later; otherwise it is simply
	 * enabled.
	 */
	private void processUsbConnection() {
		if (!DEBUG_USB_LIST) {
			if (mUsbConnected) {
				if(mDrmOperation != null) {
					mDrmOperation.checkDialogDismiss();
				}
				setRefreshBtnClickable(false);

				// mMediaList stays null until QueryMediaStore has run, so there is nothing to hide
				// before then.
				if (mMediaList != null) {
					mMediaList.setVisibility(View.GONE);
					mInformTxtFile.setVisibility(View.GONE);
					mInformTxtUsb.setVisibility(View.VISIBLE);
				}
			} else {
				mInformTxtUsb.setVisibility(View.GONE);
				if(false == getRefreshBtnClickable()) {
					reflashVideList();
				} else {
					setRefreshBtnClickable(true);
				}

				checkVideoList();
			}
		}
	}

	/**
	 * mReceiver needs the "file" data scheme because media broadcasts carry a file URI. An
	 * IntentFilter with no scheme matches only intents that have no data.
	 */
	private void initRegisterReceiver() {
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);

        IntentFilter listFilter = new IntentFilter();
        listFilter.addAction(ACTION_UPDATE_LIST);
        listFilter.addAction(ACTION_UPDATE_LIST_ITEM);
        listFilter.addAction(ACTION_UPDATE_MAKE_LIST);
        listFilter.addAction(ACTION_QUERY_MEDIA_STORE);
        registerReceiver(mListReceiver, listFilter);

        IntentFilter usbfilter = new IntentFilter();
		usbfilter.addAction("com.pribenix.iduplayer.USB_CONNECTION");
        registerReceiver(mUsbReceiver, usbfilter);

        IntentFilter hardwarefilter = new IntentFilter();
		hardwarefilter.addAction("com.pribenix.iduplayer.hardware.USB_STATE");
        registerReceiver(mUsbReceiverFromFW, hardwarefilter);
	}

	/**
	 * The intro activity is launched before the views are wired. Its result reaches
	 * onActivityResult, which may end the whole process.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Log.d(TAG, "onCreate()");
		setContentView(R.layout.media_list_main);

		startActivityForResult(new Intent(this, MovieIntroActivity.class), INTRO_ACTIVITY);

		mBtnTabVideo = (Button)findViewById(R.id.btn_video);
		mBtnTabScrap = (Button)findViewById(R.id.btn_scrap);
		mBtnTabCapture = (Button)findViewById(R.id.btn_capture);
		mBtnTabSort = (Button)findViewById(R.id.btn_sort);

		mInformTxtUsb = (TextView)findViewById(R.id.Inform_usb);
		mInformTxtFile = (TextView)findViewById(R.id.Inform_nofile);

		mBtnRefresh = (Button)findViewById(R.id.btn_refresh);
		mBtnRefresh.setOnClickListener(refreshClickListener);

		// Triggers the video tab's click handling at startup.
		mBtnTabVideo.performClick();

		initRegisterReceiver();

		// Static error-code setup, which has to happen before onItemClick runs any DRM check.
		DrmOperation.initErroCodes();
		
		mContentResolver = getContentResolver();
		// notifyForDescendants is true, so row-level changes also reach mObserver, which then
		// filters them by exact URI.
		mContentResolver.registerContentObserver(MEDIA_URI, true, mObserver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case INTRO_ACTIVITY:
			if (resultCode == RESULT_RUN) {
			} else if (resultCode == RESULT_FINISH) {
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (DEBUG) Log.d(TAG, "onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, "onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG) Log.d(TAG, "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (DEBUG) Log.d(TAG, "onStop()");
	}

	/**
	 * Tears down in reverse of onCreate: adapter, pending task, the four receivers, then the
	 * content observer.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.clearAdapter();
		}
	    if(null != mRemoveThumAsyncTask) {
	        // Calling onCancelled directly only sets the task's flag. The background work still
	        // runs, but onPostExecute then skips re-enabling refresh and the thumbnail stop.
	        mRemoveThumAsyncTask.onCancelled();
	        mRemoveThumAsyncTask = null;
	    }
		unregisterReceiver(mReceiver);
		unregisterReceiver(mListReceiver);
		unregisterReceiver(mUsbReceiver);
		try {
			// mUsbReceiverFromFW may already have unregistered itself, which makes this call
			// throw.
			unregisterReceiver(mUsbReceiverFromFW);
		} catch (IllegalArgumentException e) {
			// already removed by its first USB_STATE broadcast
		}
		// Removes any stored sticky USB_CONNECTION intent, so a later registration of mUsbReceiver
		// does not replay an old connection state.
		removeStickyBroadcast(new Intent("com.pribenix.iduplayer.USB_CONNECTION"));
		mContentResolver.unregisterContentObserver(mObserver);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (DEBUG) Log.d(TAG, "onSaveInstanceState(mCurrentPosition=" + mCurrentPosition + " mCurrentPath=" + mCurrentPath + ")");
		state.putInt(STATE_SELECTED_INDEX, mCurrentPosition);
		state.putString(STATE_SELECTED_PATH, mCurrentPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Position defaults to 0 when the bundle lacks the key.
		mCurrentPosition = state.getInt(STATE_SELECTED_INDEX, 0);
		mCurrentPath = state.getString(STATE_SELECTED_PATH);
		if (DEBUG) Log.d(TAG, "onRestoreInstanceState(mCurrentPosition=" + mCurrentPosition + " mCurrentPath=" + mCurrentPath + ")");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (DEBUG) Log.d(TAG, "onCreateOptionsMenu()");

		// Inflates the action menu; returning true makes it shown.
		if (menu != null) {
			getMenuInflater().inflate(R.menu.actions, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);
			SearchView searchView = (SearchView)searchItem.getActionView();
		}

		return true;
	}

	/**
	 * Every item falls to the default case and shows a toast with its title followed directly by
	 * its id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();

		switch (menuId) {
		default:
			Toast.makeText(this, "Selected Item: " + item.getTitle() + menuId, Toast.LENGTH_SHORT).show();
			return true;
		}
	}

	/**
	 * The three tab buttons only change which tab looks selected; the sort button opens the sort
	 * popup.
	 */
	public void mOnClick(View v) {
        switch (v.getId()) {
		case R.id.btn_video:
			selectTabButton(v);
			break;
		case R.id.btn_scrap:
			selectTabButton(v);
			break;
		case R.id.btn_capture:
			selectTabButton(v);
			break;
		case R.id.btn_sort:
			showSortPopup();
			break;
		}
	}

	/**
	 * Clears all four buttons and then selects v, so exactly one button ends up selected.
	 */
	private void selectTabButton(View v) {
		mBtnTabVideo.setSelected(false);
		mBtnTabScrap.setSelected(false);
		mBtnTabCapture.setSelected(false);
		mBtnTabSort.setSelected(false);

		v.setSelected(true);
	}

	/**
	 * A new popup is built on each call and replaces the stored reference. A background drawable
	 * together with outside-touchable lets a tap outside dismiss it. The offsets 9, -9 are in
	 * pixels.
	 */
	private void showSortPopup() {
		View popupView = getLayoutInflater().inflate(R.layout.sort_popup_list, null);

		mPopupWindowSort = new PopupWindow(popupView,
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		mPopupWindowSort.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowSort.setAnimationStyle(0);
		mPopupWindowSort.setFocusable(true);

		mPopupWindowSort.showAsDropDown(mBtnTabSort, 9, -9);
		mPopupWindowSort.setOutsideTouchable(true);
		mPopupWindowSort.update();

		String [] Items = getResources().getStringArray(R.array.sort_list_arrays);
		ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this,
						R.layout.sort_list_item, Items);

		mListViewSort = (ListView)popupView.findViewById(R.id.sort_list);
		mListViewSort.setAdapter(Adapter);
		// Reports the chosen position and id, then closes the popup if it is still open.
		mListViewSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Toast.makeText(MovieListActivity.this, "position:" + position + "id:" 
								+ id, Toast.LENGTH_LONG).show();

				if (mPopupWindowSort != null && mPopupWindowSort.isShowing()) {
					mPopupWindowSort.dismiss();
				}
			}
		});
	}

	/**
	 * Redraws when "itemPostion" is -1 or falls inside the visible rows. For example, with first=3
	 * and last=8, pos=5 redraws and pos=10 does not. A missing extra defaults to 0, which redraws
	 * only while row 0 is visible.
	 */
	public void updateMediaList(Intent intent) {
		if (mAdapter != null) {
			int pos = intent.getIntExtra("itemPostion", 0);
			if (pos == -1)
				mAdapter.notifyDataSetChanged();

			// mMediaList is set together with mAdapter in QueryMediaStore, so it is non-null here.
			if (mMediaList.isShown()) {
				int first = mMediaList.getFirstVisiblePosition();
				int last = mMediaList.getLastVisiblePosition();

				if (first <= pos && last >= pos) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the stored times only when totalTime is positive and the index is within range. It
	 * does not notify the adapter, so rows show the new values when the adapter is next notified.
	 */
	public void updateMediaListItem(Intent intent) {
		if (mAdapter != null) {
			int nIndex = intent.getIntExtra("index", 0);

			int nLastTime = intent.getIntExtra("lastTime", 0);
			int nTotalTime = intent.getIntExtra("totalTime", 0);

			if (nTotalTime > 0 && nIndex >= 0 && nIndex < mAdapter.mMediaItemSource.size()) {
				mAdapter.mMediaItemSource.get(nIndex).mLastTime = nLastTime;
				mAdapter.mMediaItemSource.get(nIndex).mTotalTime = nTotalTime;
			}
		}
	}

	/**
	 * Rebuilds the adapter's items, redraws, then switches between the list and the empty-list
	 * notice.
	 */
	public void updateMakeMediaList(Intent intent) {
		if (mAdapter != null) {
			mAdapter.makeMediaItem();
			mAdapter.notifyDataSetChanged();
		}

		checkVideoList();
	}

	/**
	 * Each call replaces the adapter with a new empty one. If USB is connected the list is kept
	 * hidden behind the USB notice.
	 */
	public void updateQueryMediaStore(Intent intent) {
		QueryMediaStore();

		if (mUsbConnected && !DEBUG_USB_LIST) {
			if (mMediaList != null) {
				mMediaList.setVisibility(View.GONE);
				mInformTxtUsb.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The old task is only flagged; its background work still runs. execute returns the task
	 * itself, so it can be kept for later cancellation.
	 */
	public void reflashVideList() {
	    if(null != mRemoveThumAsyncTask) {
	        mRemoveThumAsyncTask.onCancelled();
	        mRemoveThumAsyncTask = null;
	    }
	    mRemoveThumAsyncTask = (RemoveThumAsyncTask) new RemoveThumAsyncTask().execute();
	}

	/**
	 * An empty list shows the no-file notice only when USB is not connected, because the USB
	 * notice takes priority. A non-empty list does not change the USB notice.
	 */
	public void checkVideoList() {
		if(mAdapter != null) {
			if(mAdapter.getCount() == 0) {
				mMediaList.setVisibility(View.GONE);
				if(false == mUsbConnected) {
					mInformTxtFile.setVisibility(View.VISIBLE);
					mInformTxtUsb.setVisibility(View.GONE);
				}
			} else {
				mMediaList.setVisibility(View.VISIBLE);
				mInformTxtFile.setVisibility(View.GONE);
			}
		}
	}
	
	private Button.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View view ) {
			Toast.makeText(getApplicationContext(), "delete Click!!", Toast.LENGTH_LONG).show();
		}
	};
	
	private Button.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view ) {
			Toast.makeText(getApplicationContext(), "cancel Click!!", Toast.LENGTH_LONG).show();
			mCustomDialog.dismiss();
		}
	};

	private Button.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View view ) {
			Toast.makeText(getApplicationContext(), "ok Click!!", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Disables the button before starting the task, so mObserver and processUsbConnection skip
	 * their own refresh until the task re-enables it.
	 */
	private Button.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View view ) {
			setRefreshBtnClickable(false);
			reflashVideList();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick (AdapterView parent, View view, int position, long id) {
			String [] Items = getResources().getStringArray(R.array.sort_list_arrays);
			String msg = "Select Item = " + Items[position].toString();
			Toast.makeText(MovieListActivity.this, msg,Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Sets both clickable and enabled, because getRefreshBtnClickable reads only the clickable
	 * state.
	 */
	public void setRefreshBtnClickable(boolean clickable) {
		if(mBtnRefresh != null) {
			mBtnRefresh.setClickable(clickable);
			mBtnRefresh.setEnabled(clickable);
		}
	}

	/**
	 * With no button it returns false, which every caller reads as "refresh busy".
	 */
	private boolean getRefreshBtnClickable() {
		return mBtnRefresh != null ? mBtnRefresh.isClickable() : false;
	}

	/**
	 * The list starts empty and is filled through the adapter by makeMediaItem. The same
	 * mVideoList is later passed to MovieActivity.
	 */
	private void QueryMediaStore() {
		mVideoList = new ArrayList<VideoItem>();
		mAdapter = new MovieListAdapter(this, R.layout.media_item, mVideoList);

		mMediaList = (ListView)findViewById(R.id.MediaListView);
		mMediaList.setAdapter(mAdapter);
		mMediaList.setOnItemClickListener(this);
		mMediaList.setOnItemLongClickListener(this);
		mMediaList.setOnItemSelectedListener(this);
		checkVideoList();
	}

	/**
	 * DPAD_RIGHT is consumed here; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = false;

		if (DEBUG) Log.d(TAG, "onKeyDown keyCode " + keyCode + " this " + this);

		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, msg);
		}

		return result;
	}

	private void startActivityProxy(String name, DrmOperation oper) {
		File f = new File(name);
		String filePath = f.getParent();
		if (DEBUG) Log.d(TAG,"filePath " + filePath + " fileName " + f.getName());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (intent != null) {
			intent.setClassName(getPackageName(), MovieActivity.class.getName());
			intent.setDataAndType(Uri.fromFile(f), "video/*");
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			intent.putExtra("com.pribenix.iduplayer.DrmOperation", oper);
			intent.putParcelableArrayListExtra("video_list", mVideoList);
			startActivity(intent);
		}
	}

	/**
	 * Each tap creates a new DrmOperation and stores it so processUsbConnection can dismiss its
	 * dialog. Rows whose mIsRun is true are ignored. If checkError fails, nothing plays. If
	 * informCounting returns true, playback is left to lstn's positive button; otherwise it starts
	 * at once.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mDrmOperation = new DrmOperation();
		MovieListAdapter.MediaItem selItem = (MovieListAdapter.MediaItem)mAdapter.getItem(position);
		if(selItem == null) {
			if (DEBUG) Log.d(TAG, "selected video info is empty");
			return;
		}

		if(selItem.mIsRun == false) {
			mDrmOperation.setContext(this);
			mDrmOperation.setVideoFile(selItem.mPath);
			mDrmOperation.setFirst();
			if(mDrmOperation.checkError(null, null)) {
				ClickListener lstn = new ClickListener();
				lstn.mName = selItem.mPath;
				lstn.mOper = mDrmOperation;
				if(!mDrmOperation.informCounting(null, lstn)) {
					startActivityProxy(selItem.mPath, mDrmOperation);
				}
			}
		} else {
			return;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (DEBUG) Log.d(TAG, "onItemSelected(id=" + id + " position=" + position + ")");
		mCurrentPosition = position;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (DEBUG) Log.d(TAG, "onItemLongClick(id=" + id + " position=" + position + ")");
		// Returns false so the long press is not consumed.
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> list) {
		if (DEBUG) Log.d(TAG, "onNothingSelected()");
	}

	/**
	 * Carries the path and DRM operation into the dialog. The positive button starts playback, the
	 * negative one only dismisses, and any other button does nothing.
	 */
	class ClickListener implements android.content.DialogInterface.OnClickListener {
		public String mName;
		public DrmOperation mOper;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				startActivityProxy(mName, mOper);
				dialog.dismiss();
			}
		}
	}

    /**
     * isCanceled is this class's own flag, set only through onCancelled. It is checked once before
     * the directory removal and again in onPostExecute.
     */
    class RemoveThumAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private boolean isCanceled = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... values) {
	    boolean isChange = false;
	    if (!isCanceled) {
		isChange = Util.removeThumDirectory(getApplicationContext());
	    }
	    
	    return isChange;
        }
        
        @Override
        protected void onPostExecute(Boolean isChange) {
            super.onPostExecute(isChange);
            // If thumbnails were removed, refresh stays disabled for REFRESH_TIME_OUT (4000 ms)
            // and then re-enables. If nothing was removed, it re-enables at once, unless a newer
            // task replaced this one.
            if(isChange){
        	// onPostExecute runs on the main thread, so this Handler posts mRefreshRunnable there.
        	// Any pending post of that runnable on this handler is removed first.
        	if (!isCanceled) {
        		Handler h = new Handler();
        		if(h != null) {
        			h.removeCallbacks(mRefreshRunnable);
        			h.postDelayed(mRefreshRunnable, REFRESH_TIME_OUT);
        		}

        		// Stops the adapter's thumbnail threads once their directory has been removed.
        		if(mAdapter != null) {
        			mAdapter.stopAllThumbThread();
        		}
        	}
            }else if (!isCanceled) {
        	setRefreshBtnClickable(true);
            }
        }
        @Override
        protected void onCancelled() {
            isCanceled = true;
            super.onCancelled();
        }
    }
    
    /**
     * Re-enables refresh once the REFRESH_TIME_OUT delay after thumbnail removal has passed.
     */
    private Runnable mRefreshRunnable = new Runnable() {
	@Override
	public void run() {
		setRefreshBtnClickable(true);
	}
};	    
}
