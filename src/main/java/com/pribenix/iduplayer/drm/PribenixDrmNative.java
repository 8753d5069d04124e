/*
 * Declares the static JNI entry points of a native DRM library and loads the device-specific build
 * of that library by model name. loadLibrary must have loaded a library before any native method
 * is called, since calling a native method with no loaded implementation throws
 * UnsatisfiedLinkError. The methods take certificate keys, content identifiers and byte or long
 * arrays, and return int status codes from native code.
 */
package com.pribenix.iduplayer.drm;

import android.util.Log;

public class PribenixDrmNative {
    private static String TAG = "PribenixDrmNative";
	public static native int PRIBENIX_Initialize();
	public static native int PRIBENIX_CheckPermission(String sCertKey, byte[] szContentId, 
        byte[] szMessageCode, byte[] szExpiration, byte[] usage,
        byte[] szCID, byte[] szContentPath, byte[] szContentCode,
        long[] nRemain_Play_Count, long[] nRemain_Total_Play_Time,
        long[] nRemain_Time_Limit);
	public static native int PRIBENIX_GetStatus(String sCertKey, byte[] szContentId, 
	    byte[] szExpiration, long[] nRemainPlayCount, long[] nRemainTotalPlayTime,
	    byte[] szLicenseFinishedDate, byte[] szExpirationTime, long[] nRemainTimeLimit);
	public static native int PRIBENIX_Discount2(String sCertKey);
	public static native int PRIBENIX_Discount(String szContentId);	
	
	public static native int PRIBENIX_LMS_Open();
	public static native int PRIBENIX_LMS_Close(short nSID);
	public static native int PRIBENIX_LMS_Play(short nSID);
	public static native int PRIBENIX_LMS_Stop(short nSID);
	public static native int PRIBENIX_USBConnect();
	public static native int PRIBENIX_USBDisconnect();
	
	/**
	 * Matches the model name exactly and case-sensitively against five known models. Any other
	 * name logs nothing and loads no library, and a null name throws NullPointerException.
	 */
	public static void loadLibrary(String modelName) {
	    if(modelName.equals("ITQ700")) {
            Log.d(TAG, "Loading PribenixDrmJNI-ITQ700");
	        System.loadLibrary("PribenixDrmJNI-ITQ700");
	    }
        else if(modelName.equals("ITQ701")) {
            Log.d(TAG, "Loading PribenixDrmJNI-ITQ701");
            System.loadLibrary("PribenixDrmJNI-ITQ701");
        }
        else if(modelName.equals("ITQ702")) {
            Log.d(TAG, "Loading PribenixDrmJNI-ITQ702");
            System.loadLibrary("PribenixDrmJNI-ITQ702");
        }
        else if(modelName.equals("ITQ1000")) {
            Log.d(TAG, "Loading PribenixDrmJNI-ITQ1000");
            System.loadLibrary("PribenixDrmJNI-ITQ1000");
        }
        else if(modelName.equals("MM-3201")){
            Log.d(TAG, "Loading PribenixDrmJNI-MM-3201");
            System.loadLibrary("PribenixDrmJNI-MM-3201");
        }
    }
}
