/*
 * Classifies a video file as unprotected, NED-protected or MS-protected and keeps the resulting
 * DrmVideoProperty, which the other methods read. setVideoFile runs the classification, which
 * checks magic bytes at the file start and then near its end, and asks the native library for
 * permission or status data. checkError, informError and informCounting then turn that result into
 * a toast or a CustomDialog. The LMS methods and discountDrmCount pass playback positions and the
 * file path to the native layer, and setIamRunning and setIamEnding create and delete a marker
 * file. Only the property and the first-play flag survive parceling, so setContext is needed again
 * afterwards.
 */
package com.pribenix.iduplayer.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.pribenix.iduplayer.MoviePlayer;
import com.pribenix.iduplayer.R;
import com.pribenix.iduplayer.drm.PribenixDrmNative;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DrmOperation implements Parcelable {
	
	static final String										TAG                      = "DRMOperation";
	final static boolean									DEBUG                    = Util.DEBUG_DRM;
	
	/**
	 * These kind codes are returned by identifyKindOfFile and switched on in setVideoFile. DRM_NED
	 * and DRM_MS are also the modes stored in DrmVideoProperty and read back by discountDrmCount
	 * and informError.
	 */
	public static final int									DRM_NO                   = 0;
	public static final int									DRM_NED                  = 1;
	public static final int									DRM_MS                   = 2;
	public static final int									DRM_ERROR                = -1;
	
	// MS error code
	public static final int									MS_ERR_UNKNOWN_ERROR     = -1;
	public static final int									MS_ERR_FILE_NOT_EXIST    = 0xf0002001;
	public static final int									MS_ERR_NOT_DRM_HANDLE    = 0xf000200f;
	public static final int									MS_ERR_NOT_EXIST_WATERMARK = 0xf000200e;
	public static final int									MS_ERR_INVALID_HASH      = 0xf000200d;
	public static final int									MS_ERR_FLASH_FAIL        = 0xf000200c;
	public static final int									MS_ERR_GET_INDEX_FAIL    = 0xf000200b;
	public static final int									MS_ERR_GET_ERROR_RECORD  = 0xf000200a;
	public static final int									MS_ERR_GET_ERROR_INDEX   = 0xf0002009;
	public static final int									MS_ERR_GET_TIME_ERROR    = 0xf0002008;
	public static final int									MS_ERR_BEFORE_DATE       = 0xf0002007;
	public static final int									MS_ERR_EXPIRED_COUNT     = 0xf0002006;
	public static final int									MS_ERR_NOT_ENOUGH_FD     = 0xf0002005;
	public static final int									MS_ERR_EXPIRED_PERIOD    = 0xf0002004;
	public static final int									MS_ERR_INVALID_FOOTER    = 0xf0002003;
	public static final int									MS_ERR_INVALID_SERIAL    = 0xf0002002;
																 
	// NED error code
	public static final int									NED_ERR_MONTHLY_RULE_EXPIRED = -1;
	public static final int									NED_ERR_PERIOD_RULE_EXPIRED = -2;
	public static final int									NED_ERR_COUNT_RULE_EXPIRED = -4;
	public static final int									NED_ERR_REFUND_RULE_EXPIRED = -8;
	
	public static final int									NED_MONTHLY_RULE         = 1;
	public static final int									NED_PERIOD_RULE          = 2;
	public static final int									NED_COUNT_RULE           = 4;
	
	public static final int									VIDEO_AVOUT              = 1;
	public static final int									VIDEO_WATERMARK          = 2;
	public static final int									VIDEO_SCREENSHOT         = 4;
	
	/**
	 * Both magic strings are ten characters, matching these lengths, so the equals tests in
	 * checkNed and checkMs succeed only when all ten bytes were read.
	 */
	private static final int								MAGIC_LEN_MS             = 10;
	private static final int								MAGIC_LEN_NED            = 10;
																 
	// DRM file magic strings
	private static final String								MAGIC_STR_MS             = "TERUTENPMP";
	private static final String								MAGIC_STR_NED            = "NETSYNCDRM";
																 
	/**
	 * Null until setVideoFile produces a property, and null after an unreadable file. The
	 * delegating accessors below dereference it, so they require a successful setVideoFile first;
	 * only isError handles null.
	 */
	private DrmVideoProperty								mDrmProp;									
	private Context											mContext;
	/**
	 * The first-play flag is stored as 0 or 1 so it parcels as a plain int.
	 */
	private int												mIsFirst;
	
	/**
	 * Holds the counting dialog currently shown by informCounting, or null; while it is set, no
	 * second dialog is opened.
	 */
	private CustomDialog									mCustomDialog = null;

	public DrmOperation() {
		mDrmProp = null;
		mIsFirst = 0;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them. mContext and mCustomDialog are
	 * not parceled, so setContext must be called again before any method that shows UI or touches
	 * the data directory.
	 */
	public DrmOperation(Parcel in) {
		mDrmProp = in.readParcelable(DrmVideoProperty.class.getClassLoader());
		mIsFirst = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(mDrmProp, 0);
		out.writeInt(mIsFirst);
	}

	public static final Parcelable.Creator<DrmOperation>	CREATOR = new Parcelable.Creator<DrmOperation>() {
		public DrmOperation createFromParcel(Parcel in) {
			return new DrmOperation(in);
		}

		public DrmOperation[] newArray(int size) {
			return new DrmOperation[size];
		}
	};

	public void setContext(Context ctx) 
	{
		this.mContext = ctx;
	}

	public void setFirst() 
	{
		mIsFirst = 1;
	}

	public void setNoFirst() 
	{
		mIsFirst = 0;
	}
	
	public boolean isFirst() 
	{
		return mIsFirst == 1 ? true : false;
	}

	
	public boolean isScreenShotEn()
	{
		return mDrmProp.isScreenShotEn();
	}

	public boolean isAVOutEn()
	{
		return mDrmProp.isAVOutEn();
	}
	
	public boolean isWatermarkEn()
	{
		return mDrmProp.isWatermarkEn();
	}

	public boolean isLMSEn()
	{
		return mDrmProp.isLMSEn();
	}
	
	public boolean isCountRule()
	{
		return mDrmProp.isCountRule();
	}
	
	public boolean isMonthlyRule()
	{
		return mDrmProp.isMonthlyRule();
	}
	
	public boolean isPeriodRule()
	{
		return mDrmProp.isPeriodRule();
	}
	
	
	public boolean isDrm()
	{
		return mDrmProp.isDrm();
	}
	
	public boolean isError()
	{
		return mDrmProp == null ? true : false;
	}
	
	public String getPath()
	{
		return mDrmProp.getPath();
	}
	
	public String getWatermark()
	{
		return mDrmProp.getWatermark();
	}
	
	public void setVideoFile(String path)
	{
		// Every outcome of this classification replaces the previous property. DRM_ERROR leaves it
		// null, which isError then reports.
		int id = identifyKindOfFile(path);
		
		if (DEBUG) Log.d(TAG, "setVideoFile");
		// initialize
		mDrmProp = null;
		
		switch (id) {
		case DRM_NO:
			mDrmProp = setNoDRM(path);
		    break;
		case DRM_NED:
			mDrmProp = checkNedFileInfo(path);
			break;
		case DRM_MS:
			mDrmProp = checkMsFileInfo(path);
			break;
		case DRM_ERROR:
			mDrmProp = null;
			if (DEBUG) Log.d(TAG, "Cannot read video file");
		    break;
		}
	}

	/**
	 * Returns true only when a property exists and its native result is zero or more. A negative
	 * result opens the error dialog with the given listeners. No property, meaning an unreadable
	 * or empty file, shows a short toast instead. Both of these cases return false.
	 */
	public boolean checkError(DialogInterface.OnDismissListener dis, DialogInterface.OnClickListener clk)
	{
		boolean ret = false;
		
		if(mDrmProp != null) {
			if(mDrmProp.getResult() < 0) {
				informError(dis, clk);
			} else {
				ret = true;
			}
		} else {
			Toast.makeText(mContext,
				mContext.getString(R.string.alert_cannot_read_video_file),
				Toast.LENGTH_SHORT).show();

		}
		
		return ret;
	}
	
	public void openLms()
	{
	    int ret;
		ret= PribenixDrmNative.PRIBENIX_LMS_Open();
		if (DEBUG) Log.d(TAG, "openLms ret : " + ret);
	}
	
	/**
	 * Positions are in milliseconds and are passed as whole seconds cast to short, so 90500 ms
	 * becomes 90. The cast keeps only the low 16 bits, so values above 32767 seconds do not fit.
	 */
	public void playLms(int pos)
	{
	    int ret;
		ret = PribenixDrmNative.PRIBENIX_LMS_Play((short)(pos/1000));
		if (DEBUG) Log.d(TAG, "playLms position : " + pos + ", ret : " + ret + ", file : " + mDrmProp.getPath());
	}

	/**
	 * Uses the same millisecond-to-second conversion as playLms; closeLms does too.
	 */
	public void stopLms(int pos)
	{
	    int ret;
		ret = PribenixDrmNative.PRIBENIX_LMS_Stop((short)(pos/1000));
		if (DEBUG) Log.d(TAG, "stopLms position : " + pos + ", ret : " + ret + ", file : " + mDrmProp.getPath());
	}
	
	public void closeLms(int pos)
	{
	    int ret;
		ret = PribenixDrmNative.PRIBENIX_LMS_Close((short)(pos/1000));
		if (DEBUG) Log.d(TAG, "closeLms position : " + pos + ", ret : " + ret + ", file : " + mDrmProp.getPath());
	}
	
	/**
	 * Only NED and MS files are counted down, each through its own native call with the file path.
	 * For DRM_NO nothing is called and 0 is logged.
	 */
	public void discountDrmCount()
	{
	    int nRes = 0;
		int type = mDrmProp.getDrmMode();
		
		if (type == DRM_NED) {
			nRes = PribenixDrmNative.PRIBENIX_Discount(mDrmProp.getPath());
		} else if (type == DRM_MS) {
			nRes = PribenixDrmNative.PRIBENIX_Discount2(mDrmProp.getPath());
		}
		if (DEBUG) Log.d(TAG, "discountDrmCount nRes : " + nRes);
	}

	/**
	 * Uses a marker file named running in the app's private data directory. Creation is skipped
	 * when the file exists, and a creation failure is only logged.
	 */
	public void setIamRunning()
	{
		ApplicationInfo info = mContext.getApplicationInfo();
		if (DEBUG) Log.d(TAG, "data dir " + info.dataDir);
		File running = new File(info.dataDir + "/running");
		if (!running.exists()) {
			try {
				if (running.createNewFile()) {
					if (DEBUG) Log.d(TAG, "File " + running + " creation succeeded");
				} else {
					if (DEBUG) Log.d(TAG, "File " + running + " already exists");
				}
			} catch (IOException e) {
				if (DEBUG) Log.d(TAG, "Cannot create " + running);
			}
		} else {
			if (DEBUG) Log.d(TAG, "File " + running + " is already exits");
		}
	}

	/**
	 * Counterpart of setIamRunning: deletes the marker if present. A missing file or a failed
	 * delete is only logged.
	 */
	public void setIamEnding()
	{
		ApplicationInfo info = mContext.getApplicationInfo();
		if (DEBUG) Log.d(TAG, "data dir " + info.dataDir);
		File running = new File(info.dataDir + "/running");
		if (running.exists()) {
			if (running.delete()) {
				if (DEBUG) Log.d(TAG, "File " + running + " deletion succeeded");
			} else {
				if (DEBUG) Log.d(TAG, "File " + running + " deletion failed");
			}
		} else {
			if (DEBUG) Log.d(TAG, "File " + running + " is not exist");
		}
	}
	
	/**
	 * Reads the first ten bytes, decodes them with the platform default charset and compares them
	 * with the NED magic string. Any open or read failure yields false.
	 */
	private boolean checkNed(String name)
	{
		boolean result = false;
		File file = new File(name);
		byte[] magic = new byte[MAGIC_LEN_NED];
		FileInputStream strm;
		
		try {
			strm = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			if (DEBUG) Log.d(TAG, "Cannot load file : " + name);
			return result;
		}
		
		InputStream in = new BufferedInputStream(strm);
		
		try {			
			in.read(magic, 0, MAGIC_LEN_NED);
			in.close();
			strm.close();
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ee) {
			}
			return result;
		}
		
		String smagic = new String(magic);
		if (DEBUG) Log.d(TAG, "checkNed magic : " + smagic);
		if(smagic.equals(MAGIC_STR_NED)) {
			result = true;
		}
		
		return result;
	}

	private boolean checkMs(String name)
	{
		boolean result = false;
		File file = new File(name);
		byte[] magic = new byte[MAGIC_LEN_MS];
		FileInputStream strm;
		
		try {
			strm = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			if (DEBUG) Log.d(TAG, "Cannot load file : " + name);
			return result;
		}
		
		InputStream in = new BufferedInputStream(strm);
		// The MS magic sits 24 bytes before the end. For a 1000-byte file the skip is 976, and
		// bytes 976 to 985 are compared.
		long offset = file.length() - 24;
		
		try {			
			in.skip(offset);
			in.read(magic, 0, MAGIC_LEN_MS);
			in.close();
			strm.close();
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ee) {
			}
			return result;
		}
		
		String smagic = new String(magic);
		if (DEBUG) Log.d(TAG, "checkMs magic : " + smagic);
		if(smagic.equals(MAGIC_STR_MS)) {
			result = true;
		}
		
		return result;
	}
		
	/**
	 * Unreadable or zero-length files give DRM_ERROR without being opened. NED is tested first, so
	 * a file carrying both magic strings counts as NED; a file with neither gives DRM_NO.
	 */
	public int identifyKindOfFile(String name) 
	{
		File file = new File(name);
		return file.canRead() && file.length() != 0 
				? (checkNed(name) ? DRM_NED : checkMs(name) ? DRM_MS : DRM_NO)
				: DRM_ERROR;
	}

	public DrmVideoProperty setNoDRM(String name)
	{
		DrmVideoProperty prop = new DrmVideoProperty(DRM_NO, name);
		return prop;
	}

	/**
	 * Asks the native library for the file's permission data, passing one-element and fixed-size
	 * arrays that it fills as out-parameters, then builds a DRM_NED property from them. The native
	 * return code becomes the property's result, which checkError treats as an error when
	 * negative.
	 */
	public DrmVideoProperty checkNedFileInfo(String name)
	{
		String srcFileName                  = name;
		String strWatermark                 = null;
		
		byte[]  arrMonthlyDateInfo          = new byte[16];
		byte[]  arrPeriodDateInfo           = new byte[16];
		byte[]  arrSiteID                   = new byte[4];
		byte[]  arrVideoFlag                = new byte[1];
		byte[]  arrPerFlag                  = new byte[1];
		byte[]  arrLMSFlag                  = new byte[1];
		byte[]  arrWatermarkString          = new byte[64];
		long[]  arrWatermarkLength          = new long[1];
		long[]  arrAvailCount               = new long[1];
		long[]  arrTotalCount               = new long[1];
		
		int nResult;
	
		nResult = PribenixDrmNative.PRIBENIX_CheckPermission(srcFileName,
                                              arrMonthlyDateInfo,	
                                              arrPeriodDateInfo, 
                                              arrSiteID,
                                              arrVideoFlag,
                                              arrPerFlag,
                                              arrLMSFlag,
                                              arrWatermarkString,
                                              arrWatermarkLength,
                                              arrAvailCount,
                                              arrTotalCount);

		try {
			// The watermark comes back as UTF-16LE bytes with its length counted in bytes, so a
			// length of 10 gives five characters. On an encoding failure, strWatermark stays null.
			strWatermark = new String(arrWatermarkString, 0, (int)arrWatermarkLength[0], "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		DrmVideoProperty prop = new DrmVideoProperty(DRM_NED, name);
		prop.setCommonDrmProp(nResult, arrAvailCount[0], arrTotalCount[0], (int)arrWatermarkLength[0], strWatermark, arrVideoFlag[0]);
		prop.setInkaDrmProp(arrLMSFlag[0], nResult);
		
		printDebugDrm(prop);

		return prop;
	}

	/**
	 * Follows the same pattern as checkNedFileInfo but uses the native status call. The current
	 * count fills the slot where the NED path passes the available count, and only the first byte
	 * of each eight-byte time array is passed on.
	 */
	public DrmVideoProperty checkMsFileInfo(String name)
	{
		String srcFileName                  = name;
		String strWatermark                 = null;
		
		byte[] arrCreateTime                = new byte[8];
		byte[] arrLimitTime                 = new byte[8];
		
		long[] arrTotalCount                = new long[1];
		long[] arrCurCount                  = new long[1];
		
		byte[] arrServiceLevel               = new byte[1];	
		byte[] arrWatermarkStr              = new byte[64];
		long[] arrWatermarkLen              = new long[1];
	
		int nResult;
	
		nResult =  PribenixDrmNative.PRIBENIX_GetStatus(srcFileName,
                                          arrCreateTime,
                                          arrLimitTime, 
                                          arrTotalCount, 
                                          arrCurCount,
                                          arrServiceLevel,
                                          arrWatermarkStr,
                                          arrWatermarkLen);

		try {
			strWatermark = new String(arrWatermarkStr, 0, (int)arrWatermarkLen[0], "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		DrmVideoProperty prop = new DrmVideoProperty(DRM_MS, name);		
		prop.setCommonDrmProp(nResult, (int)arrCurCount[0], (int)arrTotalCount[0], (int)arrWatermarkLen[0], strWatermark, arrServiceLevel[0]);	
		prop.setTerutenDrmProp(arrCreateTime[0],arrLimitTime[0]);
		
		printDebugDrm(prop);
		
		return prop;
	}
	
	private void printDebugDrm(DrmVideoProperty prop)
	{
		// Any mode other than NED is logged as DRM_MS.
		if (DEBUG) Log.d(TAG, "DRM Info - Mode : " + (prop.getDrmMode() == DRM_NED ? "DRM_NED" : "DRM_MS"));
		if (DEBUG) Log.d(TAG, "DRM Info - Result : " + prop.getResult());
		if (DEBUG) Log.d(TAG, "DRM Info - AvailCount : " + prop.getAvailCount() + " TotalCount : " + prop.getTotalCount() + " LMS : "+ prop.isLMSEn() +" ScreenShot : "+ prop.isScreenShotEn() +" AVOut : "+ prop.isAVOutEn() +" Watermark : "+ prop.isWatermarkEn());
		if (DEBUG) Log.d(TAG, "DRM Info - Counting Content : " + prop.isCountRule());
		if (DEBUG) Log.d(TAG, "DRM Info - Watermark length : " + prop.getWatermarkLen());
		if (DEBUG) Log.d(TAG, "DRM Info - Watermark : " + prop.getWatermark());
	}
	
	/**
	 * Uses the caller's listener, or a default that just dismisses. It looks up the message
	 * resource for the mode and result pair through ErrorStringFinder and shows a one-button
	 * dialog, because the right listener is null. The dismiss listener runs whenever the dialog is
	 * dismissed.
	 */
	public void informError(DialogInterface.OnDismissListener dismiss, DialogInterface.OnClickListener error)
	{
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener listener = error == null ? click : error;
		int imsg = ErrorStringFinder.getValue(new Key(mDrmProp.getDrmMode(), mDrmProp.getResult()));
		String msg = mContext.getString(imsg);
		Log.i(TAG, msg);
		CustomDialog dlg = new CustomDialog(mContext,
				R.layout.custom_dialog,
				mContext.getString(R.string.alert_alert),
				msg,
				listener, null);
		dlg.setOnDismissListener(dismiss);
		dlg.show();
	}
	
	/**
	 * Shows the remaining-count dialog only for count-rule content and only when none is already
	 * open. Returns true only when a dialog was shown by this call. The same listener serves both
	 * buttons, which pass BUTTON1 or BUTTON2 as the which value.
	 */
	public boolean informCounting(DialogInterface.OnDismissListener dismiss, DialogInterface.OnClickListener counting)
	{
		boolean ret = false;
		if(mDrmProp.isCountRule()) {
			if(mCustomDialog == null) {
				mCustomDialog = new CustomDialog(mContext,
						R.layout.custom_dialog,
						mContext.getString(R.string.alert_alert),
						String.format(mContext.getString(R.string.alert_remain_counts), mDrmProp.getAvailCount()),
						counting, counting);
				mCustomDialog.setOnDismissListener(dismiss);
				mCustomDialog.show();
				ret = true;
			}
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Closes and forgets the counting dialog so a later informCounting call can open a new one.
	 */
	public void checkDialogDismiss()
	{
		if (mCustomDialog != null) {
			mCustomDialog.dismiss();
			mCustomDialog = null;
		}
	}

	/**
	 * Calls ErrorStringFinder.initMap; informError reads the message lookup from
	 * ErrorStringFinder.
	 */
	public static void initErroCodes()
	{
		ErrorStringFinder.initMap();
	}
	
	/**
	 * Holds an optional player, but its click only dismisses the dialog. As a non-static inner
	 * class, each instance needs an enclosing DrmOperation.
	 */
	public class VideoFailOkListener implements DialogInterface.OnClickListener {
		MoviePlayer mPlayer;

		public VideoFailOkListener(MoviePlayer player) {
			mPlayer = player;
		}

		public VideoFailOkListener() {
		}

		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	}
}
