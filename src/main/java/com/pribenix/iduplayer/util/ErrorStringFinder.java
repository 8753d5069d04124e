/*
 * Maps a pair of DRM type and error code to the string resource id of an alert message. initMap
 * must run before getValue, since mKeyMap starts null and getValue reads it directly. Lookups
 * build a new Key and rely on its equals and hashCode to match a stored one.
 */
package com.pribenix.iduplayer.util;

import com.pribenix.iduplayer.R;

import java.util.HashMap;

class ErrorStringFinder {
	static final String TAG = "ErrorStringFinder";
	static HashMap<Key, Integer> mKeyMap;
	static int DRM_TYPE_NED = 0;
	static int DRM_TYPE_MS = 1;

	/**
	 * Rebuilds the whole map on each call: four codes for type 1, where -1 and -2 share the period
	 * message, and sixteen for type 2.
	 */
	static void initMap() {
		mKeyMap = new HashMap<Key, Integer>();
		mKeyMap.put(new Key(1, -4), R.string.alert_count_of_this_content_is_expired);
		mKeyMap.put(new Key(1, -1), R.string.alert_period_of_this_content_is_expired);
		mKeyMap.put(new Key(1, -2), R.string.alert_period_of_this_content_is_expired);
		mKeyMap.put(new Key(1, -8), R.string.alert_this_content_is_refunded_cannot_play);
		mKeyMap.put(new Key(2, -268427263), R.string.alert_teruten_file_not_exist);
		mKeyMap.put(new Key(2, -268427262), R.string.alert_teruten_invalid_serial);
		mKeyMap.put(new Key(2, -268427261), R.string.alert_teruten_invalid_footer);
		mKeyMap.put(new Key(2, -268427260), R.string.alert_teruten_expired_period);
		mKeyMap.put(new Key(2, -268427259), R.string.alert_teruten_not_enough_fd);
		mKeyMap.put(new Key(2, -268427258), R.string.alert_teruten_expired_count);
		mKeyMap.put(new Key(2, -268427257), R.string.alert_teruten_before_date);
		mKeyMap.put(new Key(2, -268427256), R.string.alert_teruten_get_time_error);
		mKeyMap.put(new Key(2, -268427255), R.string.alert_teruten_get_error_index);
		mKeyMap.put(new Key(2, -268427254), R.string.alert_teruten_get_error_record);
		mKeyMap.put(new Key(2, -268427253), R.string.alert_teruten_get_index_fail);
		mKeyMap.put(new Key(2, -268427252), R.string.alert_teruten_flash_fail);
		mKeyMap.put(new Key(2, -268427251), R.string.alert_teruten_invalid_hash);
		mKeyMap.put(new Key(2, -268427250), R.string.alert_teruten_not_exist_watermark);
		mKeyMap.put(new Key(2, -268427249), R.string.alert_teruten_not_drm_handle);
		mKeyMap.put(new Key(2, -1), R.string.alert_teruten_unknown_error);
	}

	/**
	 * Any pair not stored falls back to the resource that type 2 code -1 uses, so Key(1, -3) and
	 * Key(3, 0) both give that message.
	 */
	static int getValue(Key key) {
		Integer i = mKeyMap.get(key);
		if (i == null)
			i = R.string.alert_teruten_unknown_error;
		return i;
	}
}
