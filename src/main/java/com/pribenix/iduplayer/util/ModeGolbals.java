/*
 * Holds playback and subtitle settings for the whole process, reached through getInstance. Dialogs
 * read a value when they open and write it back when they close, as PlayerScreenDialog does with
 * the screen mode. Until something sets them, fields keep Java defaults: speed 0, screen 0,
 * subtitles off and font color null.
 */
package com.pribenix.iduplayer.util;

public class ModeGolbals {

	public static final boolean SUBTITLE_OFF = false;
	public static final boolean SUBTITLE_ON = true;
	public static final int SUBTITLE_FONT_SIZE_DEFAULT = 2;
	public static final String SUBTILTE_FONT_COLOR_WHITE = "#ffffff";
	public static final String SUBTILTE_FONT_COLOR_GRAY = "#898888";
	public static final String SUBTILTE_FONT_COLOR_BLUE = "#47b9fb";
	public static final String SUBTILTE_FONT_COLOR_SKY = "#8ee7e3";
	public static final String SUBTILTE_FONT_COLOR_RED = "#dd5353";
	public static final String SUBTILTE_FONT_COLOR_ORANGE = "#fbaf5d";
	public static final String SUBTILTE_FONT_COLOR_YELLOW = "#dff44b";
	public static final String SUBTILTE_FONT_COLOR_PURPLE = "#926ff5";

	/**
	 * Point sizes indexed by the subtitle font index; the default index 2 gives 23.
	 */
	private static final int[] mArrayFontSize = { 13, 16, 23, 30, 33, 38, 42 };

	private float mSpeed;
	private int mScreen;
	private int mTimeSet;
	private boolean mSubtitleOnOff;
	private int mSubtitleFontIndex;
	private String mSubtitleFontColor;
	private float mSubtitleSyncTime;
	private int mSubtitleLanguageIndex;

	private static ModeGolbals instance = null;

	public float getSpeed() {
		return mSpeed;
	}

	public void setSpeed(float mSpeed) {
		this.mSpeed = mSpeed;
	}

	public int getScreen() {
		return mScreen;
	}

	public void setScreen(int mScreen) {
		this.mScreen = mScreen;
	}

	public int getTimeSet() {
		return mTimeSet;
	}

	public void setTimeSet(int mTimeSet) {
		this.mTimeSet = mTimeSet;
	}

	public boolean getSubtitleOnOff() {
		return mSubtitleOnOff;
	}

	public void setSubtitleOnOff(boolean mSubtitleOnOff) {
		this.mSubtitleOnOff = mSubtitleOnOff;
	}

	public int getSubtitleFontIndex() {
		return mSubtitleFontIndex;
	}

	public void setSubtitleFontIndex(int mSubtitleFont) {
		this.mSubtitleFontIndex = mSubtitleFont;
	}

	/**
	 * Out-of-range indexes fall back to the default entry, so -1 or 7 both give 23.
	 */
	public int getSubtitleFontSize(int index) {
		if (index >= 0 && index < mArrayFontSize.length)
			return mArrayFontSize[index];
		else
			return mArrayFontSize[SUBTITLE_FONT_SIZE_DEFAULT];
	}

	/**
	 * Gives the number of selectable sizes, 7, for building a picker over valid indexes.
	 */
	public int getSubtitleFontCount() {
		return mArrayFontSize.length;
	}

	public String getSubtitleFontColor() {
		return mSubtitleFontColor;
	}

	public void setSubtitleFontColor(String mSubtitleFontColor) {
		this.mSubtitleFontColor = mSubtitleFontColor;
	}

	public float getSubtitleSyncTime() {
		return mSubtitleSyncTime;
	}

	public void setSubtitleSyncTime(float mSubtitleSyncTime) {
		this.mSubtitleSyncTime = mSubtitleSyncTime;
	}

	public int getSubtitleLanguageIndex() {
		return mSubtitleLanguageIndex;
	}

	public void setSubtitleLanguageIndex(int mSubtitleLanguageIndex) {
		this.mSubtitleLanguageIndex = mSubtitleLanguageIndex;
	}

	/**
	 * Resets only the sync offset and language index; on/off, font size and color keep their
	 * values.
	 */
	public void initSubtitle() {
		mSubtitleSyncTime = 0;
		mSubtitleLanguageIndex = 1;
	}

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized ModeGolbals getInstance() {
		if (instance == null)
			instance = new ModeGolbals();
		return instance;
	}
}
