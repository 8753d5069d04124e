/*
 * Carries one video's list index, content Uri, data path, file name and id, and lets them travel
 * between components as a Parcelable.
 */
package com.pribenix.iduplayer.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements Parcelable {
	private static final String TAG = "VideoItem";
	
	private int mId;
	private int mIndex;
	private Uri mUri;
	private String mDataPath;
	private String mFileName;
	private String mTitle;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public VideoItem createFromParcel(Parcel in) {
			return new VideoItem(in);
		}

		public VideoItem[] newArray(int size) {
			return new VideoItem[size];
		}
	};

	public VideoItem(Parcel in) {
		readFromParcel(in);
	}

	public VideoItem(int index, Uri uri, String dataPath, String fileName, int id) {
		mIndex = index;

		mUri = uri;
		mDataPath = dataPath;
		mFileName = fileName;
		mTitle = null;

		mId = id;
	
	}

	public int getIndex() {
		return mIndex;
	}

	public Uri fullSizeVideoUri() {
		return mUri;
	}
	
	public String getFileName() {
		return mFileName;
	}

	/**
	 * Derives the title by dropping the last extension and caches it in mTitle: "movie.mp4" gives
	 * "movie". mTitle is set only here, so a parcel written before any call carries a null title.
	 */
	public String getTitle() {
		int nDot = mFileName.lastIndexOf(".");
		mTitle = nDot < 0 ? mFileName : mFileName.substring(0, nDot);
		return mTitle;
	}
	
	public int  getId() {
		return mId;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match readFromParcel exactly, because a Parcel stores values by
	 * position, not by name.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIndex);
		dest.writeParcelable(mUri, flags);
		dest.writeString(mDataPath);
		dest.writeString(mFileName);
		dest.writeString(mTitle);
		dest.writeInt(mId);
	}

	private void readFromParcel(Parcel in) {
		mIndex = in.readInt();
		// Passing a null class loader makes the framework use its default loader to resolve the
		// Uri class.
		mUri = in.readParcelable(null);
		mDataPath = in.readString();
		mFileName = in.readString();
		mTitle = in.readString();
		mId = in.readInt();
	}
}
