/*
 * Shows a full-screen translucent dialog with a title, a message and one button, and reports
 * back-key and button presses to an IInfoDialogInterface. The five-argument constructor inflates
 * the given layout, binds its views and fills the texts. That layout must hold tv_title,
 * tv_content, btn_left and btn_right. The one-argument constructor binds no views, so every setter
 * does nothing on such an instance.
 */
package com.pribenix.iduplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribenix.iduplayer.R;

public class InfoDialog extends Dialog {

	/**
	 * May be null; every callback site checks it first.
	 */
	private IInfoDialogInterface mDialogInterface;

	private TextView mTitleView;
	private TextView mContentView;
	private Button mLeftButton;
	private Button mRightButton;

	private String mTitle;
	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public InfoDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	public InfoDialog(Context context, int layoutID, String title, String content, IInfoDialogInterface dialogInterface) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mTitle = title;
		mContent = content;
		mDialogInterface = dialogInterface;
		// Must come before the findViewById calls, which would otherwise return null.
		setContentView(layoutID);
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mContentView = (TextView) findViewById(R.id.tv_content);
		mLeftButton = (Button) findViewById(R.id.btn_left);
		mRightButton = (Button) findViewById(R.id.btn_right);
		// Field initializers run before this constructor body, so both listeners already exist
		// here.
		mLeftButton.setOnClickListener(mLeftClickListener);
		mRightButton.setOnClickListener(mRightClickListener);
		// Only the left button shows; the right one has an empty listener.
		mRightButton.setVisibility(View.GONE);
		setTitle(mTitle);
		setContent(mContent);
	}

	@Override
	public void onBackPressed() {
		// The base handling runs first and closes the dialog when it can be cancelled, then the
		// caller is told.
		super.onBackPressed();
		if (mDialogInterface != null)
			mDialogInterface.onBackey(this);
	}

	public void setTitle(String title) {
		if (mTitleView != null)
			mTitleView.setText(title);
	}

	public void setContent(String content) {
		if (mContentView != null)
			mContentView.setText(content);
	}

	public void setTextLeftButton(String content) {
		if (mLeftButton != null)
			mLeftButton.setText(content);
	}

	public void setTextRightButton(String content) {
		if (mRightButton != null)
			mRightButton.setText(content);
	}

	private View.OnClickListener mLeftClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Does not close the dialog itself, so onOkClick must dismiss it if needed.
			if (mDialogInterface != null)
				mDialogInterface.onOkClick(InfoDialog.this);
		}
	};
	private View.OnClickListener mRightClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
}
