/*
 * Lets the user change how subtitles appear while a MoviePlayer plays: on or off, font color, a
 * sync offset moved in steps of 0.5 between -60 and 60, a font size index, and one of up to four
 * languages. The constructor inflates the layout, binds the buttons to five click listeners, then
 * loads the stored settings from the ModeGolbals singleton and draws them. Each listener updates a
 * field, redraws its widget with a draw method and, when a player was given, pushes the value to
 * it with the matching set method. The fields are written back to ModeGolbals only in dismiss,
 * which then notifies the dialog interface.
 */
package com.pribenix.iduplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pribenix.iduplayer.MoviePlayer;
import com.pribenix.iduplayer.R;

public class PlayerSubtitleDialog extends Dialog {
	/**
	 * Zero-based slot numbers for the four language buttons; the language listener adds one to
	 * each, because the stored language index is one-based.
	 */
	public static final int SUBTITLE_LANGUAGE_1 = 0;
	public static final int SUBTITLE_LANGUAGE_2 = 1;
	public static final int SUBTITLE_LANGUAGE_3 = 2;
	public static final int SUBTITLE_LANGUAGE_4 = 3;

	/**
	 * Inclusive bounds for the sync offset, which the sync buttons move in steps of 0.5, so it can
	 * take 241 values from -60 to 60.
	 */
	public static final int MAX_SYNC_TIME = 60;
	public static final int MIN_SYNC_TIME = -60;

	
	public static final int MAX_SUBTITLE_LANGUAGE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private ICustomDialogInterface mDialogInterface;
	private MoviePlayer mMoviePlayer;

	public PlayerSubtitleDialog(Context context, MoviePlayer mp,
			ICustomDialogInterface dialogInterface) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mDialogInterface = dialogInterface;
		this.mMoviePlayer = mp;

		// Order matters: findViewById in initControlViews needs the content view, and the draw
		// calls in initSubtitleValue use the button fields it assigns. The listener fields are
		// instance initializers, so they already hold their objects when this constructor body
		// runs.
		setContentView(R.layout.player_subtitle);
		initControlViews();
		initSubtitleValue();
	}

	private ImageButton mImgBtnColorRed;
	private ImageButton mImgBtnColorOrange;
	private ImageButton mImgBtnColorYellow;
	private ImageButton mImgBtnColorSky;
	private ImageButton mImgBtnColorBlue;
	private ImageButton mImgBtnColorPurple;
	private ImageButton mImgBtnColorGray;
	private ImageButton mImgBtnColorWhite;

	private Button mBtnExit;
	private Button mBtnSyncPlus;
	private Button mBtnSyncValue;
	private Button mBtnSyncMinus;
	private Button mBtnSyncReset;

	private Button mBtnBack;
	private Button mBtnFontPlus;
	private Button mBtnFontValue;
	private Button mBtnFontMinus;
	private Button mBtnFontReset;

	private Button mBtnOn;
	private Button mBtnOff;
	private Button mBtnArryLanguage[];

	private float mValueSync;
	private int mValueFontSize;
	private int mValueFontColor;
	private int mValueFontLanguage;

	private void initControlViews() {
		mImgBtnColorRed = (ImageButton) findViewById(R.id.btn_font_color_red);
		mImgBtnColorOrange = (ImageButton) findViewById(R.id.btn_font_color_orange);
		mImgBtnColorYellow = (ImageButton) findViewById(R.id.btn_font_color_yellow);
		mImgBtnColorSky = (ImageButton) findViewById(R.id.btn_font_color_sky);
		mImgBtnColorBlue = (ImageButton) findViewById(R.id.btn_font_color_blue);
		mImgBtnColorPurple = (ImageButton) findViewById(R.id.btn_font_color_purple);
		mImgBtnColorGray = (ImageButton) findViewById(R.id.btn_font_color_gray);
		mImgBtnColorWhite = (ImageButton) findViewById(R.id.btn_font_color_white);
		mImgBtnColorRed.setOnClickListener(mFontColorListener);
		mImgBtnColorOrange.setOnClickListener(mFontColorListener);
		mImgBtnColorYellow.setOnClickListener(mFontColorListener);
		mImgBtnColorSky.setOnClickListener(mFontColorListener);
		mImgBtnColorBlue.setOnClickListener(mFontColorListener);
		mImgBtnColorPurple.setOnClickListener(mFontColorListener);
		mImgBtnColorGray.setOnClickListener(mFontColorListener);
		mImgBtnColorWhite.setOnClickListener(mFontColorListener);

		mBtnExit = (Button) findViewById(R.id.btn_speed_exit);
		mBtnSyncPlus = (Button) findViewById(R.id.btn_sync_plus);
		mBtnSyncValue = (Button) findViewById(R.id.btn_sync_value);
		mBtnSyncMinus = (Button) findViewById(R.id.btn_sync_minus);
		mBtnSyncReset = (Button) findViewById(R.id.btn_sync_reset);
		mBtnExit.setOnClickListener(mSyncListener);
		mBtnSyncPlus.setOnClickListener(mSyncListener);
		mBtnSyncMinus.setOnClickListener(mSyncListener);
		mBtnSyncReset.setOnClickListener(mSyncListener);

		mBtnBack = (Button) findViewById(R.id.btn_subtitle_back);
		mBtnFontPlus = (Button) findViewById(R.id.btn_font_plus);
		mBtnFontValue = (Button) findViewById(R.id.btn_font_value);
		mBtnFontMinus = (Button) findViewById(R.id.btn_font_minus);
		mBtnFontReset = (Button) findViewById(R.id.btn_font_resize);
		mBtnBack.setOnClickListener(mFontSizeListener);
		mBtnFontPlus.setOnClickListener(mFontSizeListener);
		mBtnFontMinus.setOnClickListener(mFontSizeListener);
		mBtnFontReset.setOnClickListener(mFontSizeListener);

		mBtnOn = (Button) findViewById(R.id.btn_on);
		mBtnOff = (Button) findViewById(R.id.btn_off);
		mBtnOn.setOnClickListener(mOnOffListener);
		mBtnOff.setOnClickListener(mOnOffListener);
		mBtnArryLanguage = new Button[MAX_SUBTITLE_LANGUAGE];
		mBtnArryLanguage[0] = (Button) findViewById(R.id.btn_language_1);
		mBtnArryLanguage[1] = (Button) findViewById(R.id.btn_language_2);
		mBtnArryLanguage[2] = (Button) findViewById(R.id.btn_language_3);
		mBtnArryLanguage[3] = (Button) findViewById(R.id.btn_language_4);
		mBtnArryLanguage[0].setOnClickListener(mLanguageListener);
		mBtnArryLanguage[1].setOnClickListener(mLanguageListener);
		mBtnArryLanguage[2].setOnClickListener(mLanguageListener);
		mBtnArryLanguage[3].setOnClickListener(mLanguageListener);
		
		// Only the first getSubtitleLanguageCount() buttons get a name and are made visible; the
		// others, and all four when there is no player, keep the text and visibility from the
		// layout. cleanLanguage relies on that visibility to skip them.
		if (mMoviePlayer != null) {
			int nCount = mMoviePlayer.getSubtitleLanguageCount();
			for (int i = 0; i < nCount; i++) {
				String strName = mMoviePlayer.getSubtitleLanguageName(i);
				mBtnArryLanguage[i].setText(strName);
				mBtnArryLanguage[i].setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads each stored setting into its field and redraws it, without calling the player. The
	 * constructor uses it, and so does the back button, where it discards any change not yet saved
	 * by dismiss.
	 */
	private void initSubtitleValue() {
		mSubtitleOnOff = ModeGolbals.getInstance().getSubtitleOnOff();
		drawSubtitleOnOff(mSubtitleOnOff);

		mFontColor = ModeGolbals.getInstance().getSubtitleFontColor();
		drawFontColor(mFontColor);

		mSyncValue = ModeGolbals.getInstance().getSubtitleSyncTime();
		drawSyncTime(mSyncValue);

		mFontSizeIndex = ModeGolbals.getInstance().getSubtitleFontIndex();
		drawFontSize(mFontSizeIndex);

		mLanguageIndex = ModeGolbals.getInstance().getSubtitleLanguageIndex();
		drawLanguage(mLanguageIndex);
	}

	/**
	 * Each swatch maps to one ModeGolbals color constant; the clicked view then becomes the only
	 * selected swatch and the color goes to the player at once.
	 */
	private View.OnClickListener mFontColorListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_font_color_red:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_RED;
					break;
				case R.id.btn_font_color_orange:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_ORANGE;
					break;
				case R.id.btn_font_color_yellow:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_YELLOW;
					break;
				case R.id.btn_font_color_sky:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_SKY;
					break;
				case R.id.btn_font_color_blue:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_BLUE;
					break;
				case R.id.btn_font_color_purple:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_PURPLE;
					break;
				case R.id.btn_font_color_gray:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_GRAY;
					break;
				case R.id.btn_font_color_white:
					mFontColor = ModeGolbals.SUBTILTE_FONT_COLOR_WHITE;
					break;
			}
			selecFontColor(v);
			setFontColor(mFontColor);
		}
	};

	private View.OnClickListener mSyncListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Also handles the exit button, whose id is btn_speed_exit; closing through dismiss is
			// what saves the settings.
			switch (v.getId()) {
				case R.id.btn_speed_exit:
					dismiss();
					break;
				case R.id.btn_sync_plus: {
					// The step is added in double and cast back to float; multiples of 0.5 are
					// exact in binary, so repeated steps do not drift. Example: from 59.5 plus
					// gives 60.0, which passes the inclusive check, while from 60.0 it gives 60.5,
					// so only a toast is shown and nothing changes.
					float nSyncTime = (float) (mSyncValue + 0.5);
					if (MAX_SYNC_TIME >= nSyncTime) {
						mSyncValue = nSyncTime;
						drawSyncTime(mSyncValue);
						setSyncTime(mSyncValue);
					} else {
						Util.showToastMsg(getContext(), R.string.max_value_info);
					}
				}
					break;
				case R.id.btn_sync_minus: {
					// Mirrors the plus case: from -60.0 minus gives -60.5, which fails the check,
					// so the value stays at -60.0.
					float nSyncTime = (float) (mSyncValue - 0.5);
					if (MIN_SYNC_TIME <= nSyncTime) {
						mSyncValue = nSyncTime;
						drawSyncTime(mSyncValue);
						setSyncTime(mSyncValue);
					} else {
						Util.showToastMsg(getContext(), R.string.min_value_info);
					}
				}
					break;
				case R.id.btn_sync_reset: {
					mSyncValue = 0;
					drawSyncTime(mSyncValue);
					setSyncTime(mSyncValue);
				}
					break;
			}
		}
	};

	private int mFontSizeIndex;
	private View.OnClickListener mFontSizeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_subtitle_back:
					// Back restores the settings last saved to ModeGolbals and redraws them, then
					// re-sends color, sync, language and font size to the player, because earlier
					// clicks in this dialog already changed the player directly. The on/off state
					// is redrawn but not re-sent. The button is disabled while subtitles are off,
					// see drawSubtitleOnOff.
					initSubtitleValue();

					// re-apply the stored subtitle settings to the player
					if (mMoviePlayer != null) {
						mMoviePlayer.setSubtitleFontColor(mFontColor);
						int nSyncTime = (int) (mSyncValue * 1000);
						mMoviePlayer.setSubtitleSymcTime(nSyncTime);
						mMoviePlayer.setSubtitleLanguageIndex(mLanguageIndex);
						int nFontSize = ModeGolbals.getInstance().getSubtitleFontSize(mFontSizeIndex);
						mMoviePlayer.setSubtitleFontSize(nFontSize);
						mMoviePlayer.updateSubtitle();
					}
					break;
				case R.id.btn_font_plus: {
					// The font index runs from 0 to getSubtitleFontCount() minus one. Example:
					// with a count of 5 and index 4, plus yields 5, fails 5 > 5 and shows the max
					// toast; minus from 0 yields -1 and shows the min toast.
					int nIndex = mFontSizeIndex + 1;
					int nFontCount = ModeGolbals.getInstance().getSubtitleFontCount();
					if (nFontCount > nIndex) {
						mFontSizeIndex = nIndex;
						drawFontSize(mFontSizeIndex);
						setFontSize(mFontSizeIndex);
					} else {
						Util.showToastMsg(getContext(), R.string.max_value_info);
					}
				}
					break;
				case R.id.btn_font_minus: {
					int nIndex = mFontSizeIndex - 1;
					if (nIndex >= 0) {
						mFontSizeIndex = nIndex;
						drawFontSize(mFontSizeIndex);
						setFontSize(mFontSizeIndex);
					} else {
						Util.showToastMsg(getContext(), R.string.min_value_info);
					}
				}
					break;
				case R.id.btn_font_resize: {
					// Reset always jumps to the default index, whatever size that index maps to
					// in ModeGolbals.
					mFontSizeIndex = ModeGolbals.SUBTITLE_FONT_SIZE_DEFAULT;
					drawFontSize(mFontSizeIndex);
					setFontSize(mFontSizeIndex);
				}
					break;
			}
		}
	};

	private boolean mSubtitleOnOff;
	private View.OnClickListener mOnOffListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_on:
					mSubtitleOnOff = true;
					break;
				case R.id.btn_off:
					mSubtitleOnOff = false;
					break;
			}

			// Redrawing swaps the on and off buttons so only the one that changes the state is
			// shown, and hides the setting panels while off.
			drawSubtitleOnOff(mSubtitleOnOff);
			setSubtitleOnOff(mSubtitleOnOff);
		}
	};

	private View.OnClickListener mLanguageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_language_1:
					// Example: the third button gives SUBTITLE_LANGUAGE_3 + 1 = 3, and
					// drawLanguage(3) selects mBtnArryLanguage[2].
					mLanguageIndex = SUBTITLE_LANGUAGE_1 + 1;
					break;
				case R.id.btn_language_2:
					mLanguageIndex = SUBTITLE_LANGUAGE_2 + 1;
					break;
				case R.id.btn_language_3:
					mLanguageIndex = SUBTITLE_LANGUAGE_3 + 1;
					break;
				case R.id.btn_language_4:
					mLanguageIndex = SUBTITLE_LANGUAGE_4 + 1;
					break;
			}
			cleanLanguage();
			selecLanguage(v);
			setLanguage(mLanguageIndex);
		}
	};

	private float mSyncValue;
	private String mFontColor;
	private int mLanguageIndex;

	@Override
	public void dismiss() {
		// The dialog closes first; the five fields are then saved to ModeGolbals whether or not
		// they changed, and the interface is called last, so its onDismiss runs after the values
		// are stored.
		super.dismiss();

		ModeGolbals.getInstance().setSubtitleOnOff(mSubtitleOnOff);
		ModeGolbals.getInstance().setSubtitleFontColor(mFontColor);
		ModeGolbals.getInstance().setSubtitleSyncTime(mSyncValue);
		ModeGolbals.getInstance().setSubtitleFontIndex(mFontSizeIndex);
		ModeGolbals.getInstance().setSubtitleLanguageIndex(mLanguageIndex);

		if (mDialogInterface != null)
			mDialogInterface.onDismiss(true);
	}

	/**
	 * Looks the four panels up on each call instead of keeping them in fields. Panels are shown
	 * and the back button enabled only while subtitles are on.
	 */
	private void drawSubtitleOnOff(boolean isOnOff) {
		RelativeLayout vColorViews = (RelativeLayout) findViewById(R.id.subtitle_font_color);
		LinearLayout vSyncViews = (LinearLayout) findViewById(R.id.subtitle_sync);
		LinearLayout vFontViews = (LinearLayout) findViewById(R.id.subtitle_font_size);
		LinearLayout vLanguageViews = (LinearLayout) findViewById(R.id.subtitle_language);

		if (isOnOff) {
			vColorViews.setVisibility(View.VISIBLE);
			vSyncViews.setVisibility(View.VISIBLE);
			vFontViews.setVisibility(View.VISIBLE);
			vLanguageViews.setVisibility(View.VISIBLE);

			mBtnOn.setVisibility(View.GONE);
			mBtnOff.setVisibility(View.VISIBLE);

			mBtnBack.setEnabled(true);

		} else {
			vColorViews.setVisibility(View.GONE);
			vSyncViews.setVisibility(View.GONE);
			vFontViews.setVisibility(View.GONE);
			vLanguageViews.setVisibility(View.GONE);

			mBtnOff.setVisibility(View.GONE);
			mBtnOn.setVisibility(View.VISIBLE);

			mBtnBack.setEnabled(false);
		}
	}

	private void setSubtitleOnOff(boolean isOnOff) {
		if (mMoviePlayer != null) {
			if (isOnOff) {
				mMoviePlayer.setSubtitleVisibility(View.VISIBLE);
			} else {
				mMoviePlayer.setSubtitleVisibility(View.GONE);
			}
		}
	}

	private void cleanFontColor() {
		// Clears all eight swatches; selecFontColor and drawFontColor call it before marking one.
		Util.setBtnSelected(mImgBtnColorRed, false);
		Util.setBtnSelected(mImgBtnColorOrange, false);
		Util.setBtnSelected(mImgBtnColorYellow, false);
		Util.setBtnSelected(mImgBtnColorSky, false);
		Util.setBtnSelected(mImgBtnColorBlue, false);
		Util.setBtnSelected(mImgBtnColorPurple, false);
		Util.setBtnSelected(mImgBtnColorGray, false);
		Util.setBtnSelected(mImgBtnColorWhite, false);
	}

	private void selecFontColor(View v) {
		cleanFontColor();
		v.setSelected(true);
	}

	private void drawFontColor(String color) {
		// Calls equals on color, so it needs a non-null color; a string that matches none of the
		// eight constants leaves every swatch cleared.
		cleanFontColor();

		if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_RED)) {
			Util.setBtnSelected(mImgBtnColorRed, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_ORANGE)) {
			Util.setBtnSelected(mImgBtnColorOrange, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_YELLOW)) {
			Util.setBtnSelected(mImgBtnColorYellow, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_SKY)) {
			Util.setBtnSelected(mImgBtnColorSky, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_BLUE)) {
			Util.setBtnSelected(mImgBtnColorBlue, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_PURPLE)) {
			Util.setBtnSelected(mImgBtnColorPurple, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_GRAY)) {
			Util.setBtnSelected(mImgBtnColorGray, true);
		} else if (color.equals(ModeGolbals.SUBTILTE_FONT_COLOR_WHITE)) {
			Util.setBtnSelected(mImgBtnColorWhite, true);
		}
	}

	private void setFontColor(String color) {
		if (mMoviePlayer != null) {
			mMoviePlayer.setSubtitleFontColor(color);
		}
	}

	private void cleanLanguage() {
		for (int i = 0; i < MAX_SUBTITLE_LANGUAGE; i++) {
			// Only visible buttons are cleared; hidden language slots are left as they are.
			if (mBtnArryLanguage[i].getVisibility() == View.VISIBLE)
				mBtnArryLanguage[i].setSelected(false);
		}
	}

	private void selecLanguage(View v) {
		cleanLanguage();
		v.setSelected(true);
	}

	// language index is 1-based
	private void drawLanguage(int index) {
		cleanLanguage();
		// Index 1 selects mBtnArryLanguage[0]; the index must lie from 1 to MAX_SUBTITLE_LANGUAGE
		// for the array access to succeed.
		mBtnArryLanguage[index-1].setSelected(true);
	}

	private void setLanguage(int index) {
		if (mMoviePlayer != null) {
			mMoviePlayer.setSubtitleLanguageIndex(index);
			// updateSubtitle follows the player setter in setLanguage, setSyncTime and
			// setFontSize, and ends the back button's four setters; setFontColor and
			// setSubtitleOnOff send their value without it.
			mMoviePlayer.updateSubtitle();
		}
	}

	private void drawSyncTime(float time) {
		// String.valueOf on a float always keeps a decimal part, so the button shows values such
		// as 1.5, 0.0 or -60.0.
		String strTime = String.valueOf(time);
		if (mBtnSyncValue != null)
			mBtnSyncValue.setText(strTime);
	}

	private void setSyncTime(float time) {
		if (mMoviePlayer != null) {
			// Scaled by 1000 and truncated toward zero: 1.5 becomes 1500 and -0.5 becomes -500.
			int nSyncTime = (int) (time * 1000);
			mMoviePlayer.setSubtitleSymcTime(nSyncTime);
			mMoviePlayer.updateSubtitle();
		}
	}

	private void drawFontSize(int index) {
		// The value button previews the size by changing its own text size, not its text;
		// ModeGolbals maps the index to the size, given in the TextView default unit of scaled
		// pixels.
		int nFontSize = ModeGolbals.getInstance().getSubtitleFontSize(index);
		if (mBtnFontValue != null)
			mBtnFontValue.setTextSize(nFontSize);
	}

	private void setFontSize(int index) {
		if (mMoviePlayer != null) {
			int nFontSize = ModeGolbals.getInstance().getSubtitleFontSize(index);
			mMoviePlayer.setSubtitleFontSize(nFontSize);
			mMoviePlayer.updateSubtitle();
		}
	}
}
