package com.pribenix.iduplayer.util;

/**
 * Callbacks that player settings dialogs use to report user changes and their own dismissal.
 */
public interface ICustomDialogInterface {
	void onScreenChange(int type);

	void onSpeedChange(float speed);

	void onTimeSetChange(int id);

	void onSubtitleOnOff(boolean onOff);

	void onSubtitleFontSize(int font);

	void onSubtitleFontColor(String color);

	void onSubtitleLanguageIndex(int index);

	void onSubtitleSymcTime(int revision);

	void onDismiss(boolean change);
}
