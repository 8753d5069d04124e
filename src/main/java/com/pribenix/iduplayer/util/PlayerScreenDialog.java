/*
 * Lets the user pick a screen mode from six buttons while playback goes on. It starts from the
 * mode saved in ModeGolbals and highlights that button. Each pick is reported at once through
 * onScreenChange. On dismiss it saves the last pick and calls onDismiss(true). The click switch
 * and selectBtnforId must both follow the mode numbers in the field comment.
 */
package com.pribenix.iduplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pribenix.iduplayer.R;

public class PlayerScreenDialog extends Dialog {

	private Context mContext;

	private ICustomDialogInterface mDialogInterface;

	private Button mBtnExit;
	private Button mBtnScreenFull;
	private Button mBtnScreenOriginal;
	private Button mBtnScreenRatio;
	private Button mBtnScreen43;
	private Button mBtnScreen169;
	private Button mBtnScreen2351;

	// screen mode: 0 full, 1 ratio, 2 original, 3 4:3, 4 16:9, 5 2.35:1
	private int mScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public PlayerScreenDialog(Context context, ICustomDialogInterface dialogInterface) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		mDialogInterface = dialogInterface;
		// The player_screen layout must hold all seven button ids, because listeners are attached
		// without null checks.
		setContentView(R.layout.player_screen);

		mBtnExit = (Button) findViewById(R.id.btn_screen_exit);
		mBtnScreenFull = (Button) findViewById(R.id.btn_screen_full);
		mBtnScreenOriginal = (Button) findViewById(R.id.btn_screen_original);
		mBtnScreenRatio = (Button) findViewById(R.id.btn_screen_ratio);
		mBtnScreen43 = (Button) findViewById(R.id.btn_screen_4_3);
		mBtnScreen169 = (Button) findViewById(R.id.btn_screen_16_9);
		mBtnScreen2351 = (Button) findViewById(R.id.btn_screen_235_1);

		mBtnExit.setOnClickListener(mOnClickListener);
		mBtnScreenFull.setOnClickListener(mOnClickListener);
		mBtnScreenOriginal.setOnClickListener(mOnClickListener);
		mBtnScreenRatio.setOnClickListener(mOnClickListener);
		mBtnScreen43.setOnClickListener(mOnClickListener);
		mBtnScreen169.setOnClickListener(mOnClickListener);
		mBtnScreen2351.setOnClickListener(mOnClickListener);

		// A saved value outside 0 to 5 highlights no button, and it is written back unchanged
		// unless the user picks a mode.
		mScreen = ModeGolbals.getInstance().getScreen();
		selectBtnforId(mScreen);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		ModeGolbals.getInstance().setScreen(mScreen);
		if (mDialogInterface != null)
			mDialogInterface.onDismiss(true);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_screen_exit:
				dismiss();
				break;
			case R.id.btn_screen_full:
				mScreen = 0;
				changeScreen(mScreen);
				break;
			case R.id.btn_screen_original:
				mScreen = 2;
				changeScreen(mScreen);
				break;
			case R.id.btn_screen_ratio:
				mScreen = 1;
				changeScreen(mScreen);
				break;
			case R.id.btn_screen_4_3:
				mScreen = 3;
				changeScreen(mScreen);
				break;
			case R.id.btn_screen_16_9:
				mScreen = 4;
				changeScreen(mScreen);
				break;
			case R.id.btn_screen_235_1:
				mScreen = 5;
				changeScreen(mScreen);
				break;
			}
			// Also runs for the exit button after dismiss, clearing the mode buttons and marking
			// exit selected.
			selecButton(v);
		}
	};

	/**
	 * Clearing first keeps at most one mode button highlighted.
	 */
	private void selecButton(View v) {
		cleanButton();
		v.setSelected(true);
	}

	private void changeScreen(int id) {
		if (mDialogInterface != null)
			mDialogInterface.onScreenChange(id);
	}

	/**
	 * Leaves the exit button alone; only the six mode buttons are reset.
	 */
	private void cleanButton() {
		mBtnScreenFull.setSelected(false);
		mBtnScreenOriginal.setSelected(false);
		mBtnScreenRatio.setSelected(false);
		mBtnScreen43.setSelected(false);
		mBtnScreen169.setSelected(false);
		mBtnScreen2351.setSelected(false);
	}

	/**
	 * Mode 4, for example, highlights the 16:9 button; unknown values select nothing.
	 */
	private void selectBtnforId(int id) {
		switch (id) {
		case 5:
			mBtnScreen2351.setSelected(true);
			break;
		case 3:
			mBtnScreen43.setSelected(true);
			break;
		case 4:
			mBtnScreen169.setSelected(true);
			break;
		case 2:
			mBtnScreenOriginal.setSelected(true);
			break;
		case 1:
			mBtnScreenRatio.setSelected(true);
			break;
		case 0:
			mBtnScreenFull.setSelected(true);
			break;
		}
	}
}
