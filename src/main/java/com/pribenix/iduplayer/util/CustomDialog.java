/*
 * A two-button Android dialog on a translucent, title-less theme whose title, body text and
 * buttons come from a supplied layout. Only the six-argument constructor inflates that layout,
 * finds the views and wires the buttons. The other constructors leave the view fields null, so the
 * text setters then do nothing. Button taps are forwarded to DialogInterface listeners with the
 * dialog itself and a button constant, and a null right listener hides the right button.
 */
package com.pribenix.iduplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribenix.iduplayer.R;

public class CustomDialog extends Dialog {
	private TextView mTitleView;
	private TextView mContentView;
	private Button mLeftButton;
	private Button mRightButton;
	
	
	private String					mTitle;
	private String					mContent;
	private DialogInterface.OnClickListener	mLeftClickListener;
	private DialogInterface.OnClickListener	mRightClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public CustomDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public CustomDialog(Context context,
						String title, DialogInterface.OnClickListener singleListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		mTitle							= title;
		mLeftClickListener 				= singleListener;
	}
	
	public CustomDialog(Context context, int layout,
						String title, String content, 
						DialogInterface.OnClickListener leftListener, 
						DialogInterface.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mTitle						= title;
		mContent                    = content;
		mLeftClickListener 			= leftListener;
		mRightClickListener			= rightListener;

		// The layout has to be set before the findViewById lookups below, which read the tv_title,
		// tv_content, btn_left and btn_right ids from it.
		setContentView(layout);

		mTitleView                  = (TextView)findViewById(R.id.tv_title);
		mContentView                = (TextView)findViewById(R.id.tv_content);
		mLeftButton                 = (Button)findViewById(R.id.btn_left);
		mRightButton                = (Button)findViewById(R.id.btn_right);

		setTitle(mTitle);
		setContent(mContent);
		setClickListener(mLeftClickListener, mRightClickListener);
	}
	
	/**
	 * The null check makes this and the other text setters no-ops when no layout was inflated.
	 */
	public void setTitle(String title) {
		if (null != mTitleView) {
			mTitleView.setText(title);
		}
	}
	
	public void setContent(String content) {
		if (null != mContentView) {
			mContentView.setText(content);
		}
	}
	
	public void setTextLeftButton(String text) {
		if (null != mLeftButton) {
			mLeftButton.setText(text);
		}
	}
	
	public void setTextRightButton(String text) {
		if (null != mRightButton) {
			mRightButton.setText(text);
		}
	}
	
	/**
	 * Wraps each DialogInterface listener in a View listener that reports BUTTON1 for the left
	 * button and BUTTON2 for the right. With both listeners, both buttons are wired. With only a
	 * left listener, the right button is set to GONE so it takes no space. When left is null, no
	 * button gets a listener. The wrappers read the fields, which the six-argument constructor
	 * fills from the same arguments.
	 */
	private void setClickListener(OnClickListener left, OnClickListener right) {
		View.OnClickListener lleft = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLeftClickListener.onClick(CustomDialog.this, DialogInterface.BUTTON1);
			}
		};
		
		View.OnClickListener lright = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRightClickListener.onClick(CustomDialog.this, DialogInterface.BUTTON2);
			}
		};
		
		if (left != null && right != null) {
			mLeftButton.setOnClickListener(lleft);
			mRightButton.setOnClickListener(lright);
		} else if (left != null && right == null) {
			mLeftButton.setOnClickListener(lleft);
			mRightButton.setVisibility(View.GONE);
		}
	}
}
