/*
 * Gathers static helpers for the video player. They format durations; read and write the title,
 * bookmark and duration columns of the platform MediaStore external video table; check screen size
 * and orientation; look up versions; and manage a JPEG thumbnail cache kept in one directory. The
 * thumbnail helpers and removeThumDirectory share THUMBNAIL_IMAGE_PATH and the DBVideoHelper
 * records, and each record's thumbnail name is a file name inside that directory.
 * removeThumDirectory reconciles those records and cache files against MediaStore. The toast
 * helpers reuse one Toast held in a static field.
 */
package com.pribenix.iduplayer.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pribenix.iduplayer.R;
import com.pribenix.iduplayer.db.DBVideoHelper;
import com.pribenix.iduplayer.db.VideoFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class Util {
	private static final String TAG = "Util";
	/**
	 * Build-time switches. Of those used here, DEBUG_ALL_MIME_TYPE makes checkPlayerMine accept
	 * every type.
	 */
	public static boolean DEBUG_DRM         = false;
	public static boolean DEBUG_VIDEO       = false;
	public static boolean DEBUG_SERVICE     = false;
	public static boolean DEBUG_NOT_SUBTITLE= false;
	public static boolean DEBUG_USB_LIST    = false;
	public static boolean DEBUG_ALL_MIME_TYPE    = false;
	public static boolean DEBUG_NOT_VER_CHECK    = false;
	
	/**
	 * Size classes returned by getDeviceInch.
	 */
	public static int     DEVICE_INCH_NONE   = 0; 
	public static int     DEVICE_INCH_7      = 1; 
	public static int     DEVICE_INCH_10     = 2; 
	
	/**
	 * Directory that holds cached thumbnails. The file names come from getThumbnailFileName and
	 * are recorded in each DBVideoHelper record.
	 */
	private static final String THUMBNAIL_IMAGE_PATH = "data/data/com.pribenix.iduplayer/image/";

	private static Toast mToast     = null;

	public static final String MIME_TYPE_NED = "video/ned";
	public static final String MIME_TYPE_MS = "video/ms";
	
	
	/**
	 * The only MIME types checkPlayerMine accepts while DEBUG_ALL_MIME_TYPE is false.
	 */
	private static final String mFileMimeTypes[] = {
		MIME_TYPE_NED,
		MIME_TYPE_MS
	};

	private Util() {
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds. For example, 3725 gives h=1, m=2,
	 * s=5 and uses the details_hms format, while 125 gives h=0, m=2, s=5 and uses details_ms.
	 */
	public static String formatDuration(final Context context, int duration) {
		int h = duration / 3600;
		int m = (duration - h * 3600) / 60;
		int s = duration - (h * 3600 + m * 60);
		String durationValue;
		if (h == 0) {
			durationValue = String.format(
					context.getString(R.string.details_ms), m, s);
		} else {
			durationValue = String.format(
					context.getString(R.string.details_hms), h, m, s);
		}
		return durationValue;
	}

	/**
	 * Looks up one MediaStore video row by _id and returns its title column, or an empty string
	 * when no row matches.
	 */
	public static String getVideoTitle(Context con, long videoId) {
		ContentResolver resolver = con.getContentResolver();

		String where = "_id=" + videoId;
		String[] cols = new String[] { Video.VideoColumns.TITLE };
		Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
		String title = "";

		Cursor cursor = resolver.query(uri, cols, where, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			title = cursor.getString(0);
		}
		cursor.close();
		return title;
	}
	
	/**
	 * Returns the bookmark column for the video, or 0 when no row matches; setVideoLastTime writes
	 * the same column.
	 */
	public static int getVideoLastTime(Context con, long videoId) {
		ContentResolver resolver = con.getContentResolver();

		String where = "_id=" + videoId;
		String[] cols = new String[] { Video.VideoColumns.BOOKMARK };
		Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
		int lastTime = 0;

		Cursor cursor = resolver.query(uri, cols, where, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			lastTime = cursor.getInt(0);
		}
		cursor.close();
		return lastTime;
	}
	
	/**
	 * Returns the duration column for the video, or 0 when no row matches.
	 */
	public static int getVideoTotalTime(Context con, long videoId) {
		ContentResolver resolver = con.getContentResolver();
		String where = "_id=" + videoId;
		String[] cols = new String[] { Video.VideoColumns.DURATION };
		Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
		int totalTime = 0;

		Cursor cursor = resolver.query(uri, cols, where, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}
	
	/**
	 * Writes the duration column for the row with this _id and returns the number of rows updated,
	 * which is 0 if none match.
	 */
	public static int setVideoTotalTime(Context con, long videoId, long totalTime) {
		ContentResolver cr = con.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(Video.VideoColumns.DURATION , totalTime);
		return cr.update(Video.Media.EXTERNAL_CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(videoId) });
	}
	
	/**
	 * Stores the resume position in the bookmark column, which getVideoLastTime reads back, and
	 * returns the updated row count.
	 */
	public static int setVideoLastTime(Context con, long videoId, long lastTime) {
		
		ContentResolver cr = con.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(Video.VideoColumns.BOOKMARK , lastTime);
		return cr.update(Video.Media.EXTERNAL_CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(videoId) });
	}

	/**
	 * Logs the density and pixel size of the default display.
	 */
	public static void displayInfo(Activity con) {

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		con.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		float deviceDensitDIP = mDisplayMetrics.densityDpi;
		Log.i(TAG, "---> deviceDensitDIP :" + deviceDensitDIP);
		Log.i(TAG, "---> Width :" + mDisplayMetrics.widthPixels);
		Log.i(TAG, "---> Height :" + mDisplayMetrics.heightPixels);
	}

	/**
	 * Estimates screen width in inches as width pixels divided by dpi. For example, 1920/160 = 12
	 * gives DEVICE_INCH_10, 1280/200 = 6.4 gives DEVICE_INCH_7, and 800/240 = 3.3 gives
	 * DEVICE_INCH_NONE. The width is measured in the current orientation, so rotating the device
	 * can change the result.
	 */
	public static int getDeviceInch(Activity con) {
		int nDeviceInch = DEVICE_INCH_NONE;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		con.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		float deviceInch = (float) mDisplayMetrics.widthPixels
				/ mDisplayMetrics.densityDpi;

		if (deviceInch > 8) {
			nDeviceInch = DEVICE_INCH_10;
			Log.i(TAG, "---> 10 Inch");

		} else if (deviceInch > 6) {
			nDeviceInch = DEVICE_INCH_7;
			Log.i(TAG, "---> 7 Inch");

		} else {

			nDeviceInch = DEVICE_INCH_NONE;
			Log.i(TAG, "---> None Inch");
		}

		return nDeviceInch;

	}

	/**
	 * Returns the versionName of this app's own package, as read from PackageManager.
	 */
	public static String getAppVersion(Context con) {
		String ver;
		PackageInfo pi = null;
		try {
			pi = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);

		} catch (PackageManager.NameNotFoundException e) {

			Log.i(TAG, "---> Error : getAppVersion()");
			e.printStackTrace();
		}

		ver = pi.versionName;

		return ver;
	}
	
	/**
	 * Reads a system property by calling android.os.SystemProperties.get(String) through
	 * reflection, because that class is not public API. Returns null if loading, lookup or
	 * invocation throws.
	 */
	public static String getProductVersion(Context con) {


		String version = null;
		try {
			ClassLoader cl = con.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl
					.loadClass("android.os.SystemProperties");

			Class[] paramTypes = new Class[1];

			paramTypes[0] = java.lang.String.class;
			Object[] params = new Object[1];
			params[0] = new String("ro.kh.product.version");

			@SuppressWarnings("unchecked")
			Method get = SystemProperties.getMethod("get", paramTypes);

			// get is static, so the receiver passed to invoke is ignored.
			version = (String) get.invoke(SystemProperties, params);

		} catch (Exception ex) {

			Log.i(TAG, "---> Error : getProductVersion()");
			ex.printStackTrace();
		}

		
		return version;
	}
	
	/**
	 * Combines the configuration orientation with the display rotation into an ActivityInfo
	 * orientation constant. For example, landscape at ROTATION_270 gives REVERSE_LANDSCAPE, and
	 * portrait at ROTATION_90 gives REVERSE_PORTRAIT. Returns -1 when the configuration is neither
	 * portrait nor landscape.
	 */
	public static int getScreenOrientation(Activity con) {

		int phoneOrientation = -1;

		int rotation = con.getWindowManager().getDefaultDisplay().getRotation();

		int orientation = con.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			if (rotation == Surface.ROTATION_0
					|| rotation == Surface.ROTATION_270) {
				phoneOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				phoneOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}

		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (rotation == Surface.ROTATION_0
					|| rotation == Surface.ROTATION_90) {
				phoneOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				phoneOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}

		return phoneOrientation;
	}

	/**
	 * Saves a thumbnail only for a video that has a DBVideoHelper record. The name (the id, a plus
	 * sign and the file name) is stored in the record first, and then the bitmap is written as
	 * JPEG at quality 100 into the cache directory. Nothing is saved when no record exists. Write
	 * errors are printed, and the stored name is kept.
	 */
	public static void saveBitmapToFileCache(Context con, int nVideoId, Bitmap Bit) {
		String filepath;
		String dirpath = THUMBNAIL_IMAGE_PATH;
		File file = new File(dirpath);

		// Creates the cache directory and any missing parents before the first write.
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		DBVideoHelper videoDB = new DBVideoHelper(con);
		if (videoDB != null) {
			VideoFile videoFile = videoDB.getVideoFile(nVideoId);
			if (videoFile != null) {
				String strThumbnailName = getThumbnailFileName(videoFile.getVideoId(), videoFile.getFileName());
				videoFile.setThumbnailName(strThumbnailName);
				videoDB.updateVideoFile(videoFile);

				try {
					filepath = THUMBNAIL_IMAGE_PATH + strThumbnailName;
					OutputStream out = new FileOutputStream(filepath);
					Bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads a cached thumbnail through the name stored in the video's record. Returns null when
	 * there is no record or no stored name, or when the file cannot be decoded.
	 */
	public static Bitmap roadBitmapToFileCache(Context con, int nVideoId) {
		String filepath = null;
		Bitmap thumbnail = null;
		
		DBVideoHelper videoDB = new DBVideoHelper(con);
		if (videoDB != null) {
			VideoFile videoFile = videoDB.getVideoFile(nVideoId);
			if (videoFile != null) {
				String strThum = videoFile.getThumbnailName();
				if(strThum != null && strThum.length() > 0) {
					filepath =  THUMBNAIL_IMAGE_PATH + videoFile.getThumbnailName();
					thumbnail = BitmapFactory.decodeFile(filepath);
				}
			}
		}
		return thumbnail;
	}

	/**
	 * Deletes each entry listed in the cache directory but keeps the directory itself. Any
	 * exception, including one from listing a missing directory, is caught and printed.
	 */
	public static void deleteBitmapToFileCache() {
		try {
			File file = new File(THUMBNAIL_IMAGE_PATH);
			File[] flist = file.listFiles();
			for (int i = 0; i < flist.length; i++) {
				flist[i].getName();
				flist[i].delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file name without its last extension: "/a/b.c.mp4" gives "b.c", a name without a
	 * dot is returned whole, and null gives null.
	 */
	public static String getTitle(String filePath) {
		String strFileName = null;

		if(filePath != null) {
			File f = new File(filePath);
			int nDot = f.getName().lastIndexOf(".");
			strFileName = nDot < 0 ? f.getName() : f.getName().substring(0, nDot);
		}
		return strFileName;
	}
	
	/**
	 * Builds the cache file name from the id and the name: 12 and "clip.mp4" give "12+clip.mp4",
	 * so the id prefix keeps names distinct.
	 */
	public static String getThumbnailFileName(int id, String strTitle) {
		return String.valueOf(id)+ "+" + strTitle;
	}
	
	/**
	 * Reads a column by name from the cursor's current row; the cursor must already be positioned
	 * on a row.
	 */
	public static String getColumnString(Cursor cursor, String cname) {

	    return cursor.getString(cursor.getColumnIndex(cname));
	}

	public static int getColumnInt(Cursor cursor, String cname) {

	    return cursor.getInt(cursor.getColumnIndex(cname));
	}
	
	/**
	 * Brings the DBVideoHelper records and the thumbnail cache in line with MediaStore, and
	 * returns true when the caller should refresh. Records whose path no longer appears in
	 * MediaStore are deleted together with their scraps, and the remaining records contribute
	 * their thumbnail names. Cache files not on that name list are deleted. When no names remain,
	 * the whole directory is removed with a shell rm -R.
	 */
	public static boolean removeThumDirectory(Context con) {
		
		boolean isChange= false;
		ArrayList<VideoFileItem> arrMediaDBList = new ArrayList<VideoFileItem>();
		ArrayList<String> arrThumbnailList = new ArrayList<String>();
		
		String[] projection = new String[] { Video.VideoColumns._ID,
        									 Video.VideoColumns.DATA };

		Uri queryURI = Video.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = con.getContentResolver().query(queryURI, projection,
				null, null, null);
		// Collects the path and id of every MediaStore video; only the path matters for the
		// contains check below.
		while (cursor.moveToNext()) {
			
			VideoFileItem item = new VideoFileItem(Util.getColumnString(cursor, Video.VideoColumns.DATA), 
												   Util.getColumnInt(cursor, Video.VideoColumns._ID) );
			arrMediaDBList.add(item);
		}
		cursor.moveToFirst();
		cursor.close();
		
		DBVideoHelper videoDB = new DBVideoHelper(con);
		ArrayList<VideoFile> videoFiles = videoDB.getAllVideoFile();
		for (int i = 0; i < videoFiles.size(); i++) {
			String strFilePath = videoFiles.get(i).getFilePath();
			
			// contains uses VideoFileItem.equals, which compares paths only, so this probe built
			// without an id still matches the MediaStore entry with the same path.
			if(!arrMediaDBList.contains(new VideoFileItem(strFilePath))) {
				 
				 int nVideoId = videoFiles.get(i).getVideoId();
				 VideoFile videoFile = videoDB.getVideoFile(nVideoId);
				 // When the record counts any scraps, they are deleted before the record itself.
				 if(videoFile.getScrapCount() > 0) {
					 videoDB.deleteScrap(nVideoId);	 
				 }
				 videoDB.deleteVideoFile(videoFile);
				 	
			} else {
				
				String strThumbnailName = videoFiles.get(i).getThumbnailName();
				if(strThumbnailName != null) {
					arrThumbnailList.add(strThumbnailName);
				}
			}
		}
			
		// Thumbnail 파일 비교 (Table에 존재하지 않는 경우 삭제)
		if(arrThumbnailList.size() > 0) {
			
	    	// The list must be sorted because the binarySearch below only gives correct results on
	    	// a sorted list.
	    	Collections.sort(arrThumbnailList);
	    	
	    	File file = new File(THUMBNAIL_IMAGE_PATH);
	    	if(file.exists()) {
	    		
	    		// 갯수가 다르면 새로고침 해야 하므로 Change
	    		File[] flist = file.listFiles();
				// A count mismatch flags a refresh even if no file ends up deleted, for example 3
				// names but 2 files.
				if(arrThumbnailList.size() != flist.length) {
					isChange = true;
				}
					 
				/* files names */
		        for (int i = 0; i < flist.length; i++)
		        {
		            String fileName = flist[i].getName();
		            // A negative result means no remaining record uses this file name, so the file
		            // is removed.
		            if(Collections.binarySearch(arrThumbnailList, fileName) < 0) {
						flist[i].delete();
						isChange = true;
					 }
		        }
	    	} else {
	    		// Records still name thumbnails but the directory is gone, so the caller must
	    		// refresh.
	    		isChange = true;
	    	}
		} else {
			
			String cmd= "";
			Runtime runtime= Runtime.getRuntime();
			
			// 비디오가 없는 경우 경더를 통쨰로 삭제
    		cmd = "rm -R " + THUMBNAIL_IMAGE_PATH;
    		try {
    		  // exec starts the command without waiting for it to finish, so the directory may
    		  // still exist when this method returns.
    		  runtime.exec(cmd);
    		} catch (IOException e) {
    		  e.printStackTrace();
    		}
    		
    		isChange= true;
		}
		
		return isChange;
	}
	
	/**
	 * Accepts every type while DEBUG_ALL_MIME_TYPE is true. Otherwise only an exact,
	 * case-sensitive match against mFileMimeTypes passes, and null is rejected.
	 */
	public static boolean checkPlayerMine(String strMineType) {
		boolean isPlayer = true;
		
		if(DEBUG_ALL_MIME_TYPE == false) {
			
			isPlayer = false;
			if(strMineType != null) {
				
				for(int i=0; i< mFileMimeTypes.length; i++) {
					if(mFileMimeTypes[i].equals(strMineType)) {
						isPlayer = true;
						break;
					}
				}
			}	
		}

		return isPlayer;
	}
	
	/**
	 * One shared Toast is reused, so a new message replaces the shown one instead of queuing
	 * behind it. new Handler() binds to the calling thread's Looper, so the calling thread must
	 * have one. The cancel is posted after 1000 ms.
	 */
	public static void showToastMsg(Context con, String Msg) {
		if (con != null) {
			if (mToast == null) {
				mToast = Toast.makeText(con, Msg, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(Msg);
			}
			
			mToast.show();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				public void run() {
					// Cancels whatever the shared Toast is showing when it runs. So if a second
					// call comes 900 ms after the first, the first call's cancel cuts off the new
					// message 100 ms later.
					mToast.cancel();
				}

			}, 1000);		
		}
	}


	/**
	 * Resolves the string resource, then takes the same shared-Toast path and 1000 ms cancel as
	 * the String overload.
	 */
	public static void showToastMsg(Context con, int nMsgId) {
		if (con != null) {
			
			String Msg = con.getResources().getString(nMsgId);
			if (mToast == null) {
				mToast = Toast.makeText(con, Msg, Toast.LENGTH_SHORT);
			} else {
				mToast.setText(Msg);
			}
			mToast.show();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				public void run() {
					mToast.cancel();

				}

			}, 1000);
		}
	}
	
	/**
	 * All four button helpers skip null buttons, so callers need not check for null.
	 */
	public static void setBtnSelected(ImageButton btn, boolean isSelected) {
		if(btn != null) {
			btn.setSelected(isSelected);
		}
	}
	
	public static void setBtnSelected(Button btn, boolean isSelected) {
		if(btn != null) {
			btn.setSelected(isSelected);
		}
	}
	
	public static void setBtnVisibility(ImageButton btn, int visibility) {
		
		if(btn != null) {
			btn.setVisibility(visibility);
			
		}
	}

	public static void setBtnVisibility(Button btn, int visibility) {
		
		if(btn != null) {
			btn.setVisibility(visibility);
		}
	}
}
