/*
 * Shows a playback-speed picker whose seek bar and five preset buttons stay in step. It sends the
 * chosen speed to a callback and to the shared ModeGolbals store. The constructor reads the stored
 * speed, keeps a copy for the back button and marks the matching preset. Clicking a preset moves
 * the seek bar, and the bar's change listener recomputes the speed, shows it and reselects a
 * preset. Releasing the bar or clicking a preset reports the speed, and dismissing the dialog also
 * notifies the callback.
 */
package com.pribenix.iduplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribenix.iduplayer.R;

public class PlayerSpeedDialog extends Dialog {

	private SeekBar mSeekBarSpeed;
	private TextView mTextViewSpeedValue;

	private Button mBtnBack;
	private Button mBtnExit;

	private Button mBtnSpeed08;
	private Button mBtnSpeed10;
	private Button mBtnSpeed12;
	private Button mBtnSpeed16;
	private Button mBtnSpeed20;

	private float mSpeed;

	private ICustomDialogInterface mDialogInterface;

	/**
	 * Speed at seek bar progress 0; the listener adds 0.1x for each step above it.
	 */
	private static final float PROGRESS_PULS_VALUE = 0.4f;
	/**
	 * Speed read at construction, which the back button restores.
	 */
	private float mSpeedBack;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_speed_back:
				// Restores the speed the dialog opened with, moves the bar and preset to match,
				// and reports it as the new speed.
				cleanButton();
				mSpeed = mSpeedBack;
				selectBtnforId(mSpeed);
				setSpeedChange(mSpeed);
				break;
			case R.id.btn_speed_exit:
				dismiss();
				break;
			case R.id.btn_speed_08:
				mSpeed = 0.8f;
				drawProgressBar(mSpeed);
				// Selection must follow drawProgressBar, because moving the bar runs the change
				// listener, which clears every preset button.
				selecButton(v);

				setSpeedChange(mSpeed);
				break;
			case R.id.btn_speed_10:
				mSpeed = 1.0f;
				drawProgressBar(mSpeed);
				selecButton(v);

				setSpeedChange(mSpeed);

				break;
			case R.id.btn_speed_12:
				mSpeed = 1.2f;
				drawProgressBar(mSpeed);
				selecButton(v);

				setSpeedChange(mSpeed);
				break;
			case R.id.btn_speed_16:
				mSpeed = 1.6f;
				drawProgressBar(mSpeed);
				selecButton(v);

				setSpeedChange(mSpeed);
				break;
			case R.id.btn_speed_20:
				mSpeed = 2.0f;
				drawProgressBar(mSpeed);

				selecButton(v);

				setSpeedChange(mSpeed);

				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public PlayerSpeedDialog(Context context, ICustomDialogInterface dialogInterface) {
		// The translucent, no-title theme lets the content layout set its own look.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mDialogInterface = dialogInterface;

		setContentView(R.layout.player_speed);

		mBtnBack = (Button) findViewById(R.id.btn_speed_back);
		mBtnExit = (Button) findViewById(R.id.btn_speed_exit);
		mBtnSpeed08 = (Button) findViewById(R.id.btn_speed_08);
		mBtnSpeed10 = (Button) findViewById(R.id.btn_speed_10);
		mBtnSpeed12 = (Button) findViewById(R.id.btn_speed_12);
		mBtnSpeed16 = (Button) findViewById(R.id.btn_speed_16);
		mBtnSpeed20 = (Button) findViewById(R.id.btn_speed_20);

		mTextViewSpeedValue = (TextView) findViewById(R.id.tv_current_time);
		mSeekBarSpeed = (SeekBar) findViewById(R.id.sb_timesetting);
		mSeekBarSpeed.setOnSeekBarChangeListener(mSeekBarChangeListener);

		mBtnBack.setOnClickListener(mOnClickListener);
		mBtnExit.setOnClickListener(mOnClickListener);
		mBtnSpeed08.setOnClickListener(mOnClickListener);
		mBtnSpeed10.setOnClickListener(mOnClickListener);
		mBtnSpeed12.setOnClickListener(mOnClickListener);
		mBtnSpeed16.setOnClickListener(mOnClickListener);
		mBtnSpeed20.setOnClickListener(mOnClickListener);

		mSpeed = ModeGolbals.getInstance().getSpeed();
		// Kept apart from mSpeed, which changes as the user drags or clicks.
		mSpeedBack = mSpeed;
		selectBtnforId(mSpeed);
	}

	SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// mSpeed holds the last value drawProgressNum set while dragging, so only the value at
			// release is reported.
			setSpeedChange(mSpeed);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			cleanButton();
			// each progress step is 0.1x, starting at 0.4x
			float speed = (float) (progress * 0.1 + PROGRESS_PULS_VALUE);

			drawProgressNum(speed);
			// Worked example: progress 4 gives 0.4 + 0.4, which casts to 0.8f and equals the 0.8
			// preset, so that button is marked again.
			selectBtnforId(speed);

		}
	};

	public void setSpeedChange(float speedChange) {
		// With no callback, the shared store is not updated either.
		if (mDialogInterface != null) {

			mDialogInterface.onSpeedChange(speedChange);
			ModeGolbals.getInstance().setSpeed(speedChange);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();

		// The callback learns of every dismissal, including the one from the exit button.
		if (mDialogInterface != null) {
			mDialogInterface.onDismiss(true);
		}

	}

	private void selecButton(View v) {
		// Clears all five presets first so that only one stays selected.
		cleanButton();
		v.setSelected(true);
	}

	private void cleanButton() {
		mBtnSpeed08.setSelected(false);
		mBtnSpeed10.setSelected(false);
		mBtnSpeed12.setSelected(false);
		mBtnSpeed16.setSelected(false);
		mBtnSpeed20.setSelected(false);
	}

	private void selectBtnforId(float innerSpeed) {
		drawProgressBar(innerSpeed);
		// These are exact float comparisons, so a slider speed that matches none of the five
		// presets leaves every button cleared.
		if (innerSpeed == 0.8f) {
			mBtnSpeed08.setSelected(true);
		} else if (innerSpeed == 1.0f) {
			mBtnSpeed10.setSelected(true);
		} else if (innerSpeed == 1.2f) {
			mBtnSpeed12.setSelected(true);
		} else if (innerSpeed == 1.6f) {
			mBtnSpeed16.setSelected(true);
		} else if (innerSpeed == 2.0f) {
			mBtnSpeed20.setSelected(true);
		}

	}

	private void drawProgressNum(float innerSpeed) {
		// The slider changes mSpeed only here, through the change listener.
		mSpeed = innerSpeed;
		String strSpeed = String.format("%.1f", innerSpeed);
		if (mTextViewSpeedValue != null) {
			mTextViewSpeedValue.setText(strSpeed);
		}
	}

	private void drawProgressBar(float innerSpeed) {
		// Reverses the listener's formula, subtracting the 0.4 base and scaling by ten, then
		// truncates to an int progress value.
		int progress = (int) ((innerSpeed - PROGRESS_PULS_VALUE) * 10);
		if (mSeekBarSpeed != null) {
			mSeekBarSpeed.setProgress(progress);
		}
	}

}
