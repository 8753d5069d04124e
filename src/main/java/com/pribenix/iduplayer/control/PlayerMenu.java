/*
 * A menu of player buttons, inflated from the player_menu layout only when the view is built with
 * attributes, as from XML. Once inflation finishes, the speed, screen, time-setting, scrap and
 * subtitle buttons are looked up. Callers then attach one shared click listener and can toggle or
 * relabel single buttons. Every touch-down that passes through the menu first calls the parent
 * layout's removeCallbackHider.
 */
package com.pribenix.iduplayer.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pribenix.iduplayer.R;

public class PlayerMenu extends LinearLayout {
    private final String TAG = "PlayerMenu";

    private Context mContext;
    /**
     * Root of the inflated layout; it stays null with the one-argument constructor, and
     * onFinishInflate then leaves every button null.
     */
    private View mRoot;

    private Button mBtnSpeed, mBtnScreen, mBtnTimeSet, mBtnScrap, mBtnCapture, mBtnSubtitle;

    private PlayerControlBaseLayout mParent;
    private PlayerController mController;

    public PlayerMenu(Context context) {
        super(context);

        mContext = context;
    }

    public PlayerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Adding the inflated tree as a child is what lets findViewById on this view reach the
        // buttons later.
        View v = makeView();
        addView(v);
    }

    private View makeView() {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.player_menu, null);

        return mRoot;
    }

    /**
     * Method that initialize layout variables
     */
    private void initViews(View v) {
        // Searches this view's own children, not v; this works because mRoot was added as a child
        // in the constructor.
        mBtnSpeed = (Button)findViewById(R.id.btn_menu_speed);
        mBtnScreen = (Button)findViewById(R.id.btn_menu_screen);
        mBtnTimeSet = (Button)findViewById(R.id.btn_menu_timesetting);
        mBtnScrap = (Button)findViewById(R.id.btn_menu_scrap);
        mBtnSubtitle = (Button)findViewById(R.id.btn_menu_subtitle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        Log.d(TAG, "onFinishInflate");
        if (mRoot != null) {
            initViews(mRoot);
        }
    }

    /**
     * Sets the player controller base layout.
     * @param parent player controller base layout class
     */
    public void setParent(PlayerControlBaseLayout parent) {
        // A null argument is ignored, so an earlier parent stays.
        if (parent != null)
            mParent = parent;
    }

    /**
     * Sets the player controller.
     * @param pc player controller
     */
    public void setController(PlayerController pc) {
        if (pc != null)
            mController = pc;
    }

    /**
     * The buttons are only set after onFinishInflate, so call this after inflation; all five
     * buttons share the one listener.
     */
    public void setBtnClickListener(OnClickListener listener) {
        if (listener == null)
            return;

        mBtnSpeed.setOnClickListener(listener);
        mBtnScreen.setOnClickListener(listener);
        mBtnTimeSet.setOnClickListener(listener);
        mBtnScrap.setOnClickListener(listener);
        mBtnSubtitle.setOnClickListener(listener);
    }

    public void setEnabledScrap(boolean bEnabled) {
        if (mBtnScrap != null)
            mBtnScrap.setEnabled(bEnabled);
    }

    public void setTextScrap(int nResId) {
        if (mBtnScrap != null) {
            mBtnScrap.setText(nResId);
        }
    }

    public void setEnabledSubtitle(boolean bEnabled) {
        if (mBtnSubtitle != null)
            mBtnSubtitle.setEnabled(bEnabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a touch-down the parent is told before any button sees the event; the event is still
        // passed on and its result returned.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mParent != null)
                mParent.removeCallbackHider();
        }
        return super.dispatchTouchEvent(ev);
    }

}
