/*
 * Runs as a sticky service that, on an ACTION_SCAN broadcast, asks the system media scanner to
 * scan the files at the top of external storage and inside directories named "system". onCreate
 * registers the receiver and onDestroy unregisters it; onStartCommand sets mIamRunning and returns
 * START_STICKY. A request is delayed through mHandler, then connects a MediaScannerConnection
 * whose client collects files into mItemToScan and submits each one. The client counts completions
 * and disconnects and resets the list once all of them have come back.
 */
package com.pribenix.iduplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pribenix.iduplayer.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ServiceUsbMonitor extends Service{
    public static String ACTION_SCAN = "com.pribenix.iduplayer.ACTION_SCAN";
	final String TAG = "ServiceUsbMonitor";
	final boolean DEBUG = Util.DEBUG_SERVICE;
	/**
	 * Set by onStartCommand, cleared by onDestroy. UsbIntentReceiver reads it to avoid starting the
	 * service again.
	 */
	public static boolean mIamRunning;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		IntentFilter storageFilter = new IntentFilter();
		storageFilter.addAction(ACTION_SCAN);
		registerReceiver(mScanRcver, storageFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mIamRunning = true;	
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIamRunning = false;
		unregisterReceiver(mScanRcver);
	}

	private Handler mHandler = new Handler();
	private MediaScannerConnection mMSC;
	private ArrayList<File> mItemToScan = new ArrayList<File>();
	/**
	 * time is a delay in milliseconds; the scan then starts on the thread that owns mHandler,
	 * which was created with the service.
	 */
	public void startScanFile(int time) {
		mHandler.postDelayed(mMediaScan, time);
	}
	/**
	 * Completion callbacks received for the current batch; it is reset to 0 when the batch
	 * finishes.
	 */
	private int mScanned = 0;
	
	// collects files to scan; descends only into directories named "system"
	private FilenameFilter mFF = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			File fl = new File(dir, name);
			if (fl.isFile()) {
				mItemToScan.add(fl);
			} else if (fl.isDirectory()) {
				if (name.equals("system") == true) {
					// The array returned is discarded; files are gathered only through the
					// filter's side effect on mItemToScan.
					fl.listFiles(mFF);
				}
			}
			return true;
		}
	};

	private final Runnable mMediaScan = new Runnable() {
		@Override
		public void run() {
			// A scan still running keeps its connection and list; this request adds nothing to it.
			if (mMSC != null && mMSC.isConnected()) {
				return;
			}
			// Each scan gets a new connection and client; the connection is kept in mMSC so the
			// client can submit files and disconnect.
			mMSC = new MediaScannerConnection(getApplicationContext(), new MediaScannerClient());			
			mMSC.connect();
		}
	};
	
	private class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		@Override
		public void onMediaScannerConnected() {
			// Only the top level of external storage is listed, plus any "system" directories
			// found while walking it.
			File file = Environment.getExternalStorageDirectory();
			file.listFiles(mFF);

			for (int i=0; i<mItemToScan.size(); i++) {
				if (DEBUG) {
					Log.d(TAG, "Media scan path : "+ mItemToScan.get(i).getPath());
				}
				mMSC.scanFile(mItemToScan.get(i).getPath(), null);
			}
			// With nothing submitted no completion comes, so the connection ends here.
			if (mItemToScan.isEmpty()) {
				mMSC.disconnect();
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			if (DEBUG) {
				Log.d(TAG, "MediaScannerConnectionClient.onScanCompleted " + path + " " + uri);
			}
			mScanned++;
			// With 4 files submitted, the fourth completion disconnects and clears the list so the
			// next scan starts empty.
			if (mScanned == mItemToScan.size()) {
				mMSC.disconnect();
				mItemToScan.clear();
				mScanned = 0;
				if (DEBUG) {
					Log.d(TAG, "MediaScannerConnection is disconnected");
				}
			}
		}
	}

	BroadcastReceiver mScanRcver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) {
				Log.d(TAG, "onReceive(action=" + intent.getAction() + ")");
			}
			if (action.equals(ACTION_SCAN)) {
				// The scan starts 100 ms after the broadcast arrives.
				startScanFile(100);
			}
		}
	};
}
