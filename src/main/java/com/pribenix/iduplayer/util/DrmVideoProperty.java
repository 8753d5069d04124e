/*
 * Holds the DRM state of one video file and carries it across Android Parcel boundaries. A
 * constructor fixes the mode and path, then the setters fill the common fields and two
 * mode-specific pairs, and the is* queries decode those fields. Rule queries in mode 1 read bits
 * of the rule flag, while mode 2 uses the total count and the time pair. Any other mode, including
 * the default -1, answers false.
 */
package com.pribenix.iduplayer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Suppresses the raw-type warning raised by the untyped CREATOR field below.
 */
@SuppressWarnings("rawtypes")
public class DrmVideoProperty implements Parcelable {
	private long mTotalCnt;
	private long mAvailCnt;
	private String mFilePath;
	private int mDrmMode;
	private int mLenWaterMark;
	private String mStrWaterMark;
	private int mResult;
	private int mVideoFlag;

	private int mLmsFlag;
	private int mRuleFlag;

	private int mCreateTime;
	private int mLimitTime;

	/**
	 * Fields filled for every mode; mVideoFlag holds the bits that isScreenShotEn, isAVOutEn and
	 * isWatermarkEn test.
	 */
	public void setCommonDrmProp(int result, long availCnt, long totalCnt, int waterMarkLen, String waterMark,
			int videoFlag) {
		this.mResult = result;
		this.mAvailCnt = availCnt;
		this.mTotalCnt = totalCnt;
		this.mLenWaterMark = waterMarkLen;
		this.mStrWaterMark = waterMark;
		this.mVideoFlag = videoFlag;
	}

	public void setInkaDrmProp(int lmsFlag, int ruleFlag) {
		this.mLmsFlag = lmsFlag;
		this.mRuleFlag = ruleFlag;
	}

	public void setTerutenDrmProp(int createTime, int limitTime) {
		this.mCreateTime = createTime;
		this.mLimitTime = limitTime;
	}

	/**
	 * Mode -1 makes isDrm and every rule query return false until a mode is given.
	 */
	public DrmVideoProperty() {
		mDrmMode = -1;
	}

	public DrmVideoProperty(int ulMode, String uniPath) {
		mDrmMode = ulMode;
		mFilePath = uniPath;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so moving or adding a field on one side
	 * only shifts every later value.
	 */
	public DrmVideoProperty(Parcel in) {
		mFilePath = in.readString();
		mDrmMode = in.readInt();
		mResult = in.readInt();
		mAvailCnt = in.readLong();
		mTotalCnt = in.readLong();
		mLenWaterMark = in.readInt();
		mStrWaterMark = in.readString();
		mVideoFlag = in.readInt();
		mLmsFlag = in.readInt();
		mRuleFlag = in.readInt();
		mCreateTime = in.readInt();
		mLimitTime = in.readInt();
	}

	/**
	 * Android rebuilds instances through this field; being raw, it hands callers an unchecked
	 * type.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public DrmVideoProperty createFromParcel(Parcel source) {
			return new DrmVideoProperty(source);
		}

		@Override
		public DrmVideoProperty[] newArray(int size) {
			return new DrmVideoProperty[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFilePath);
		dest.writeInt(mDrmMode);
		dest.writeInt(mResult);
		dest.writeLong(mAvailCnt);
		dest.writeLong(mTotalCnt);
		dest.writeInt(mLenWaterMark);
		dest.writeString(mStrWaterMark);
		dest.writeInt(mVideoFlag);
		dest.writeInt(mLmsFlag);
		dest.writeInt(mRuleFlag);
		dest.writeInt(mCreateTime);
		dest.writeInt(mLimitTime);
	}

	public boolean isScreenShotEn() {
		// Bit 0x4 is screenshot, 0x1 is AV out and 0x2 is watermark, so mVideoFlag 0x5 enables
		// screenshot and AV out but not watermark.
		return (mVideoFlag & 0x00000004) != 0 ? true : false;
	}

	public boolean isAVOutEn() {

		return (mVideoFlag & 0x00000001) != 0 ? true : false;
	}

	public boolean isWatermarkEn() {

		return (mVideoFlag & 0x00000002) != 0 ? true : false;
	}

	/**
	 * Mode 2 treats any nonzero total count as a count rule, even when no uses remain.
	 */
	public boolean isCountRule() {
		if (mDrmMode == 1)
			return (mRuleFlag & 0x00000004) != 0 ? true : false;
		else if (mDrmMode == 2)
			return mTotalCnt != 0 ? true : false;
		return false;
	}

	public boolean isMonthlyRule() {
		if (mDrmMode == 1)
			return (mRuleFlag & 0x00000001) != 0 ? true : false;
		else if (mDrmMode == 2)
			return false;
		return false;
	}

	/**
	 * In mode 2 a period rule exists when the two times differ, so 100 and 100 gives false.
	 */
	public boolean isPeriodRule() {
		if (mDrmMode == 1)
			return (mRuleFlag & 0x00000002) != 0 ? true : false;
		else if (mDrmMode == 2)
			return mCreateTime != mLimitTime ? true : false;
		return false;
	}

	public boolean isLMSEn() {
		// Only exactly 1 counts, so a flag of 2 gives false.
		return (mLmsFlag == 1) ? true : false;
	}

	public boolean isDrm() {
		return (mDrmMode == 1) || (mDrmMode == 2);
	}

	public int getResult() {
		return mResult;
	}

	public String getPath() {
		return mFilePath;
	}

	public String getWatermark() {
		return mStrWaterMark;
	}

	public int getWatermarkLen() {
		return mLenWaterMark;
	}

	public int getDrmMode() {
		return mDrmMode;
	}

	public long getAvailCount() {
		return mAvailCnt;
	}

	public long getTotalCount() {
		return mTotalCnt;
	}

	@Override
	public String toString() {
		// The flags print as two hex digits, so LMS 1 and video 6 show as "LMS 0x01 Video 0x06".
		return "watermark " + mStrWaterMark + String.format(" LMS 0x%02x Video 0x%02x mode %d", mLmsFlag, mVideoFlag,
				mDrmMode);
	}

}
