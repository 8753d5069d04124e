/*
 * Top info bar of the player, showing the video's file name and the screen-lock button. The view
 * is inflated in the two-argument constructor and its children are looked up in onFinishInflate. A
 * status-bar spacer is shown or hidden by device size, and the parent supplies the lock button's
 * click listener. setTitle and setBtnClickListener work only after onFinishInflate has run.
 */
package com.pribenix.iduplayer.control;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iduplayer.R;
import com.pribenix.iduplayer.util.Util;

public class PlayerInfo extends RelativeLayout {

    private final String TAG = "PlayerInfo";
    private Context mContext;
    private View mRoot;
    
    private View mStatusBarTemp;
    private TextView mFileName;

    private Button mLock;

    public PlayerInfo(Context context) {
        super(context);
        mContext = context;
    }

    public PlayerInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        addView(makeView());
    }

    private View makeView() {
        mRoot = ((LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.player_info, null);
        return mRoot;
    }

    private void initViews(View root) {
        mLock = (Button)root.findViewById(R.id.player_screen_lock);
        mFileName = (TextView)root.findViewById(R.id.player_file_name);
        mStatusBarTemp = root.findViewById(R.id.player_status_bar);

        // Only a device reported as 10-inch hides the spacer; 7-inch and every other size keep it
        // visible. mContext must be an Activity.
        int nDeviceInch = Util.getDeviceInch((Activity) mContext);
        if (nDeviceInch == Util.DEVICE_INCH_7)
            mStatusBarTemp.setVisibility(View.VISIBLE);
        else if (nDeviceInch == Util.DEVICE_INCH_10)
            mStatusBarTemp.setVisibility(View.GONE);
        else
            mStatusBarTemp.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        mFileName.setText(title);
    }

    /**
     * A null listener is ignored, so any listener set earlier stays attached.
     */
    public void setBtnClickListener(OnClickListener listener) {
        if (listener != null) {
            mLock.setOnClickListener(listener);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Log.d(TAG, "onFinishInflate");

        if (mRoot != null)
            initViews(mRoot);
    }

}
