/*
 * Reacts to a USB state broadcast that carries "Connected" and "Configured" extras by
 * rebroadcasting USB_CONNECTION with a "connected" flag. When both flags are true it also starts
 * ServiceUsbMonitor unless that service reports itself running. When both are false it removes two
 * fixed file paths from the media store after a delay. Any other mix of the flags sends nothing.
 */
package com.pribenix.iduplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.pribenix.iduplayer.util.Util;

public class UsbIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "UsbIntentReceiver";
	private static final boolean DEBUG = Util.DEBUG_SERVICE;
	public final static String USB_CONNECTION = "com.pribenix.iduplayer.USB_CONNECTION";
	private boolean mIsUsbConnected;
	private boolean mIsConfigured;
	
	/**
	 * Deletes the media store Files rows whose _data column equals path; ret is the number of rows
	 * deleted, logged as deleted only when it is exactly 1.
	 */
	public void removePath(Context con, String path) {
		String select = "_data=?";
		Uri destination = MediaStore.Files.getContentUri("external");
		
		int ret = con.getContentResolver().delete(destination, select, new String[] { path });
		if (DEBUG) {
	        Log.d(TAG, "File "+path+ (ret==1 ? " is deleted":" not exists"));	
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DEBUG) {
	        Log.d(TAG, "onReceive(action=" + intent.getAction() + ")");	
		}
        if (action.equals("com.pribenix.iduplayer.hardware.USB_STATE")) {
			mIsUsbConnected = intent.getBooleanExtra("Connected", false);
			mIsConfigured = intent.getBooleanExtra("Configured", false);
			// Both flags must be true to count as connected; a missing extra reads as false.
			boolean bConnect = (mIsUsbConnected && mIsConfigured) ? true : false;
			
			if (bConnect)  {
				Intent itAction = new Intent(USB_CONNECTION);
				itAction.putExtra("connected", bConnect);
		        context.sendBroadcast(itAction);

		        // start the monitor service only when it is not running yet
		        if ( !ServiceUsbMonitor.mIamRunning )
		        {
		        	// mIamRunning is set only in the service's onStartCommand, so it guards
		        	// against a second start only after that has run.
		        	Intent it = new Intent(context, ServiceUsbMonitor.class);		        	
		        	ComponentName cname = context.startService(it);	

					// startService returns null when the service could not be found; that case is
					// only logged.
					if (cname == null) {
		        		if (DEBUG) {
		    		        Log.d(TAG, "Creating ServiceUsbMonitor was failed");
		        		}
					} else {
		        		if (DEBUG) {
		    		        Log.d(TAG, "Service " + cname + " was created");
		        		}
					}
		        }
		        
				if (DEBUG) {
			        Log.d(TAG, "onReceive sending USB_CONNECTED");	
				}
			} else if (!mIsUsbConnected && !mIsConfigured) {
				bConnect = false;
				Intent it = new Intent(USB_CONNECTION);
				it.putExtra("connected", bConnect);
		        context.sendBroadcast(it);
				if (DEBUG) {
			        Log.d(TAG, "onReceive sending USB_DISCONNECTED");	
				}
				String filePath1 = "/storage/sdcard0/timerec.dat";
				String filePath2 = "/storage/sdcard0/synclog.dat";
				// goAsync keeps the broadcast open after onReceive returns, and finish in the
				// delayed task closes it.
				final PendingResult result = goAsync();
				// The two fixed paths are removed from the media store 2 s later, without holding
				// the main thread; the broadcast stays open until then.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						removePath(context, filePath1);
						removePath(context, filePath2);
						result.finish();
					}
				}, 2000);
			}
		}
	}
}
