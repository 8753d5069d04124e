/*
 * Shows a full-screen translucent dialog where the user picks one time-setting entry, taken from a
 * string-array resource, in a single-choice radio list. The constructor builds the list and then
 * preselects the index read from ModeGolbals.getInstance().getTimeSet(). Row clicks and radio
 * checks both go through chaneDrawItem, which records the pending index in mTimeSet and redraws
 * the rows. The OK button copies the pending index into mSaveTimeSet before dismissing, and cancel
 * does not. dismiss writes mSaveTimeSet back to ModeGolbals and reports it to the callback, so
 * cancel writes back the index that was current when the dialog opened.
 */
package com.pribenix.iduplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pribenix.iduplayer.R;

import java.util.ArrayList;

public class PlayerTimeSetDialog extends Dialog {

	/**
	 * Receives onTimeSetChange and onDismiss(false) from dismiss. It stays null when the
	 * one-argument constructor is used, and then dismiss only stores the value.
	 */
	private ICustomDialogInterface mDialogInterface = null;

	private ListView mList;
	ArrayList<ListItem> mArrayItems;
	private MyListAdapter mMyAdapter;
	private ArrayAdapter<String> mAdapter;
	private String mTitle, mContent;

	/**
	 * mTimeSet is the row currently checked on screen. mSaveTimeSet is the value dismiss commits:
	 * it equals the opening index until OK copies mTimeSet into it.
	 */
	private int mTimeSet = 0;
	private int mSaveTimeSet = 0;

	// layout variables
	private TextView mTitleView, mContentView;

	private Button mLeftButton;
	private Button mRightButton;

	private AdapterView.OnItemClickListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Sets only the theme: no layout, list or listeners are created here, so mList stays null and
	 * setAdapter does nothing.
	 */
	public PlayerTimeSetDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public PlayerTimeSetDialog(Context context,
			ICustomDialogInterface dialogInterface) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mDialogInterface = dialogInterface;

		// The content view must be set before the findViewById calls below, because they look up
		// views inside this layout.
		setContentView(R.layout.custom_dialog_timesetting);

		// set contents
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mTitleView.setText(context.getResources().getString(
				R.string.player_menu_timesetting));

		mLeftButton = (Button) findViewById(R.id.btn_left);
		mLeftButton.setOnClickListener(okClickListener);

		mRightButton = (Button) findViewById(R.id.btn_right);
		mRightButton.setOnClickListener(cancelClickListener);

		mList = (ListView) findViewById(R.id.list_time);

		String[] strItems = context.getResources().getStringArray(
				R.array.timesetting_list_arrays);

		// Builds one ListItem per string-array entry, all unchecked. The adapter shares this same
		// list object, so checks set through the adapter are seen here.
		mArrayItems = new ArrayList<ListItem>();
		for (int i = 0; i < strItems.length; i++) {
			ListItem item = new ListItem();
			item.name = strItems[i].toString();
			item.isChecked = false;
			mArrayItems.add(item);
		}

		mMyAdapter = new MyListAdapter(context,
				R.layout.custom_timesetting_list_item, mArrayItems);

		mList.setAdapter(mMyAdapter);

		mList.setOnItemClickListener(mItemClickListener);

		// Reads the stored index and makes it both the pending and the committed value, so a
		// cancel writes the same index back.
		mTimeSet = ModeGolbals.getInstance().getTimeSet();
		mSaveTimeSet = mTimeSet;
		chaneDrawItem(mTimeSet);
	}

	public void setAdapter(MyListAdapter Adapter) {
		if (mList != null) {
			mList.setAdapter(Adapter);
		}
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			
			chaneDrawItem(position);
			
		}
	};
	
	/**
	 * Makes position the only checked row. With 4 items and position 2, rows 0, 1 and 3 are set
	 * false, row 2 is set true, and then the list is redrawn. A position outside 0..size-1 leaves
	 * every row unchecked but is still stored in mTimeSet.
	 */
	private void chaneDrawItem(int position) {
		mTimeSet = position;
		
		for(int i = 0; i < mArrayItems.size(); i++) {
			
			if(i == position) {
				mMyAdapter.setItemCheckd(i, true);
			} else {
				mMyAdapter.setItemCheckd(i, false);
			}
		}
		
		mMyAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Binds each ListItem to a row with a radio button and a label. The checked flag lives in the
	 * ListItem, not in the view, so recycled rows are redrawn from the data.
	 */
	class MyListAdapter extends BaseAdapter {
		Context maincon;
		LayoutInflater Inflater;
		ArrayList<ListItem> mListItem;
		int mLayout;

		public MyListAdapter(Context context, int layout,
				ArrayList<ListItem> listItem) {
			maincon = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListItem = listItem;
			mLayout = layout;
		}

		public int getCount() { // Listitem Count;
			return mListItem.size();
		}

		public String getItem(int position) {
			return mListItem.get(position).name;
		}

		public long getItemId(int position) {

			return position;
		}

		public void setItemCheckd(int position, boolean option) {
			mListItem.get(position).isChecked = option;
		}

		public boolean getItemCheckd(int position) {
			return mListItem.get(position).isChecked;
		}

		/**
		 * Reuses a recycled row when one is passed in. Its two child views are cached in a
		 * ViewHolder tag so they are not looked up again.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = Inflater.inflate(mLayout, parent, false);

				holder.rdBtnTime = (RadioButton) convertView
						.findViewById(R.id.rb_time);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The listener is replaced on every bind so that it captures this row's pos; otherwise
			// a recycled view would report the position it was first bound to. It is attached
			// before the setChecked call below, so checking a row here also calls chaneDrawItem
			// for the same pos.
			holder.rdBtnTime
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (isChecked == true) {
								chaneDrawItem(pos);
							}

						}
					});

			holder.tvTime.setText(getItem(pos));

			// The label's selected state follows the radio button, so the layout can style the
			// chosen row.
			if (getItemCheckd(pos) == true) {
				holder.rdBtnTime.setChecked(true);
				holder.tvTime.setSelected(true);
			} else {
				holder.rdBtnTime.setChecked(false);
				holder.tvTime.setSelected(false);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		RadioButton rdBtnTime;
		TextView tvTime;
	}

	class ListItem {
		String name;
		boolean isChecked;
	}

	private android.view.View.OnClickListener okClickListener = new android.view.View.OnClickListener() {

		// Commits the pending choice before dismiss; this copy is the only thing that makes OK
		// differ from cancel.
		public void onClick(View v) {
			mSaveTimeSet = mTimeSet;
			dismiss();
		}
	};

	private android.view.View.OnClickListener cancelClickListener = new android.view.View.OnClickListener() {

		public void onClick(View v) {
			dismiss();
		}
	};

	@Override
	public void dismiss() {
		super.dismiss();

		ModeGolbals.getInstance().setTimeSet(mSaveTimeSet);

		if (mDialogInterface != null) {
			mDialogInterface.onTimeSetChange(mSaveTimeSet);
			mDialogInterface.onDismiss(false);
		}
	}
}
