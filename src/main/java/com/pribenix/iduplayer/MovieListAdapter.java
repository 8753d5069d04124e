/*
 * Queries the device media store for videos, keeps those whose file extension passes
 * Util.checkPlayerMine, and shows each one as a list row with its thumbnail, title, modified date,
 * resume position and duration. makeMediaItem fills two lists with matching indices: MediaItem
 * rows that back this adapter, and VideoItem entries in the caller's list. It also records unseen
 * video ids in DBVideoHelper, then starts MakeAllThumbThread. That thread walks mMediaItemSource
 * by index, stores each thumbnail on the shared item and broadcasts ACTION_UPDATE_LIST with the
 * position, while getView reads cached bitmaps from the file cache. makeMediaItem and clearItems
 * stop the thread through endMakeAllThumbThread before they change the lists.
 */
package com.pribenix.iduplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iduplayer.db.DBVideoHelper;
import com.pribenix.iduplayer.db.VideoFile;
import com.pribenix.iduplayer.util.Util;
import com.pribenix.iduplayer.util.VideoItem;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class MovieListAdapter extends BaseAdapter {

	private static final boolean DEBUG = false;
	private static final String TAG = "MovieListAdapter";
	/**
	 * Rows shown by the adapter; MakeAllThumbThread reads and writes these items from its own
	 * thread, by index.
	 */
	public ArrayList<MediaItem> mMediaItemSource;
	/**
	 * The caller's list, cleared and refilled in place by makeMediaItem; entry n always describes
	 * the same file as mMediaItemSource entry n.
	 */
	private ArrayList<VideoItem> mVideoItemList;
	private LayoutInflater mInflater;
	private Context mContext;
	private int mCount = 0;
	private ContentResolver mCr;
	private Cursor mCursor;
	private int mLayout;
	private int mCountItem = 0;

	private Formatter mFormatter;
	private StringBuilder mFormatBuilder;
	private SimpleDateFormat mDateFormat;
	private TimeZone mTimeZone;
	private static final String ACTION_UPDATE_LIST = "com.pribenix.iduplayer.action.UPDATE_LIST_ACTION";
	private static final String ACTION_UPDATE_MAKE_LIST = "com.pribenix.iduplayer.action.UPDATE_MAKE_LIST_ACTION"; 
	private int mHolerCount = 0;
	/**
	 * Maps a holder id to the item position it shows; ThumbsAsyncTask reads it to drop a result
	 * whose row now shows another item, and its size limits holder ids to 0 through 9.
	 */
	private int [] mArrayHoderInfo = new int[10]; 
	
	private static final int THREAD_MAX = 5;
	private MakeAllThumbThread mMakeAllThumbThread = null;
	/**
	 * Cached child views of one row, kept as the row's tag so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView ivThum;
		TextView tvTitle;
		TextView tvCreateTime;
		TextView tvLastTime;
		TextView tvTotalTime;
	}
	
	/**
	 * The constructor calls makeMediaItem at once, so building the adapter queries the media
	 * store, opens each file to read its duration, fills vlist in place and starts the thumbnail
	 * thread.
	 */
	public MovieListAdapter(Context context, int layout, ArrayList<VideoItem> vlist) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMediaItemSource = new ArrayList<MediaItem>();  // list
		
		this.mLayout = layout;
		mVideoItemList = vlist;
		mFormatBuilder = new StringBuilder();
		// mFormatter writes into mFormatBuilder, which stringForTime empties before each use so
		// earlier results don't pile up.
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
		this.makeMediaItem();
	}

	/**
	 * Reads the duration of a media file.
	 * 
	 * @param strPath path of the media file
	 * @return duration in milliseconds, or 0 if it cannot be read
	 */
	private int getDuration(String strPath) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		int value = 0;
		try {
			mmr.setDataSource(strPath);
			String durationstr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// extractMetadata can return null; parseInt then throws NumberFormatException, a
			// RuntimeException, so the method returns 0.
			value = Integer.parseInt(durationstr);
		} catch (RuntimeException e) {
			Log.d(TAG, "Cannot open file : " + strPath);
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
			}
		}

		return value;
	}
	
	/**
	 * Rebuilds the item lists from the media store and starts thumbnail creation.
	 */
	public int makeMediaItem() {
		MediaItem mediaItem;
		Bitmap thumbnailImage = null;
		int nIndex = 0;
		String strThumnailName;
		int nVideoId;
		
		Uri queryURI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 

		String[] projection = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DATE_MODIFIED,
				MediaStore.Video.Media.BOOKMARK };
	
		Cursor cursor = mContext.getContentResolver().query(queryURI, projection, null, null, null);
		
		// The running thread must stop before the lists are cleared, or it could index into a list
		// that is being emptied.
		endMakeAllThumbThread();
		// source data clear
		if (mMediaItemSource != null && mMediaItemSource.size() > 0) {
			mMediaItemSource.clear();
		}
		
		if (mVideoItemList != null && mVideoItemList.size() > 0) {
			mVideoItemList.clear();
		}
		
		if (cursor != null) {
			DBVideoHelper videoDB = new DBVideoHelper(mContext);
			while (cursor.moveToNext()) {
				// mime type check
				String strFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
				// The type comes only from the extension: "/sdcard/Movies/Clip.MP4" gives
				// "video/mp4", and a path with no dot gives -1 from lastIndexOf, so the whole path
				// follows "video/".
				String contentMineType = "video/" + strFilePath.substring(strFilePath.lastIndexOf(".")+1, strFilePath.length()).toLowerCase();
				nVideoId = Util.getColumnInt(cursor, MediaStore.Video.Media._ID);
				strThumnailName = Util.getThumbnailFileName(Util.getColumnInt(cursor,MediaStore.Video.Media._ID), Util.getTitle(strFilePath));
				 
				// Skipped rows don't advance nIndex, so kept items stay numbered 0, 1, 2 with no
				// gaps in both lists.
				boolean bRet = Util.checkPlayerMine(contentMineType);
				if (bRet == false) {
					continue;
				}
				
				// thumbnailImage is still null here, so every item starts without a bitmap until
				// getView finds it in the cache or the thread makes it.
				mediaItem = new MediaItem(
						nIndex,
						Util.getTitle(strFilePath),
						strThumnailName,
						thumbnailImage,
						strFilePath,
						Util.getColumnInt(cursor, MediaStore.Video.Media.DATE_MODIFIED),
						// last time
						Util.getColumnInt(cursor, MediaStore.Video.Media.BOOKMARK),
						getDuration(strFilePath),
						nVideoId
				);			
				
				this.mMediaItemSource.add(mediaItem);
				if (mVideoItemList != null) {
					File f = new File(strFilePath);
					VideoItem vItem = new VideoItem(
							nIndex,
							Uri.fromFile(f),
							f.getPath(),
							f.getName(),
							nVideoId
					);
					mVideoItemList.add(vItem);
					if (videoDB != null) {
						// A row is added only for an id not already stored, so rebuilding the list
						// does not duplicate database entries.
						if (videoDB.getVideoFile(nVideoId) == null) {
							videoDB.addVideoFile(
									new VideoFile(nVideoId,
										strFilePath,
										f.getName(), 
										null, 
										0, 
										0));
						}
					}
				}
				nIndex++;
			}

			mMakeAllThumbThread = null;
			// The thread gets the kept count as its upper index; with 0 items it finds the list
			// empty and ends at once.
			mMakeAllThumbThread = new MakeAllThumbThread(nIndex);
			mMakeAllThumbThread.start();

			cursor.moveToFirst();
			cursor.close();
		} else {
			Log.d(TAG, "no query result");
			return 0;
		}
		return nIndex;
	}

	/**
	 * Ends a running thumbnail thread and waits for it, so that no thread walks the lists while
	 * they change. A zero count ends it after its current item without ACTION_UPDATE_MAKE_LIST,
	 * which would rebuild the list once more.
	 */
	private void endMakeAllThumbThread() {
		if (mMakeAllThumbThread != null) {
			mMakeAllThumbThread.mCount = 0;
			try {
				mMakeAllThumbThread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stops and waits for the thumbnail thread first, then empties both lists.
	 */
	public void clearItems() {
		endMakeAllThumbThread();
		if (this.mMediaItemSource != null) this.mMediaItemSource.clear();
		if (this.mVideoItemList != null) this.mVideoItemList.clear();
	}
	
	/**
	 * Either way one ACTION_UPDATE_MAKE_LIST broadcast follows: a live thread sends it itself
	 * after release, otherwise it is sent here.
	 */
	public void stopAllThumbThread () {
		if (mMakeAllThumbThread != null && mMakeAllThumbThread.isAlive()) {
			mMakeAllThumbThread.release();
		} else {
			Intent itUpdate = new Intent(ACTION_UPDATE_MAKE_LIST);
			mContext.sendBroadcast(itUpdate);
		}
	}

	public void clearAdapter() {
		if (mCursor != null) {
			mCursor.close();
		}

		// release only asks the thread to stop and, unlike endMakeAllThumbThread, does not wait
		// for it to finish.
		if (mMakeAllThumbThread != null && mMakeAllThumbThread.isAlive()) {
			mMakeAllThumbThread.release();
			mMakeAllThumbThread = null;
		}
	}

	public int getCount() {
		return mMediaItemSource.size();
	}
	
	public Object getItem(int position) {
		return mMediaItemSource.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public boolean getItemRun(int position) {
		return mMediaItemSource.get(position).mIsRun;
	}

	/**
	 * Example: 3725000 ms is 3725 s, giving 01:02:05; hours don't wrap, so 100 hours shows as
	 * 100:00:00.
	 */
	public String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
	}
	
	/**
	 * nTime is in milliseconds since the epoch and is formatted as "yyyy.MM.dd HH:mm" in the
	 * formatter's default time zone.
	 */
	public String stringForDate(long nTime) {
		Date date = new Date(nTime);

		return  mDateFormat.format(date.getTime());
	}
	
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(mLayout, parent, false);

			holder.ivThum = (ImageView)view.findViewById(R.id.thumbNailImgView);// icon
			
			holder.tvTitle = (TextView) view.findViewById(R.id.mediaTitle);// title
			holder.tvCreateTime = (TextView) view.findViewById(R.id.mediaCreateTime);// modified date
			holder.tvLastTime = (TextView) view.findViewById(R.id.mediaLastTime);// last position
			holder.tvTotalTime = (TextView) view.findViewById(R.id.mediaTotalTime);// duration
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Without a bitmap the row tries the file cache by video id; a hit is stored on the item
		// so later binds skip the read, and a miss shows list_load until a later bind finds it.
		if (mMediaItemSource.get(position).mThumbNail == null) {
			int nVideoId = mMediaItemSource.get(position).mId;
			Bitmap map = Util.roadBitmapToFileCache(mContext, nVideoId);
			if (map != null) {
				mMediaItemSource.get(position).mThumbNail = map;
				holder.ivThum.setImageBitmap(map);
				mMediaItemSource.get(position).mIsRun = false;
			} else {
				holder.ivThum.setImageResource(R.drawable.list_load);
			}
		} else {
			holder.ivThum.setImageBitmap(mMediaItemSource.get(position).mThumbNail);
			mMediaItemSource.get(position).mIsRun = false;
		}
		
		holder.tvTitle.setText(mMediaItemSource.get(position).mTitle);
		// DATE_MODIFIED is in seconds; widening to long before multiplying avoids int overflow,
		// since 1500000000 s is 1500000000000 ms, far above the int maximum.
		long nCreateTime = (long)mMediaItemSource.get(position).mCreateTime * 1000;
		holder.tvCreateTime.setText(stringForDate(nCreateTime));
		int nLastTime = mMediaItemSource.get(position).mLastTime;
		holder.tvLastTime.setText(this.stringForTime(nLastTime));
		int nTotalTime = mMediaItemSource.get(position).mTotalTime;
		holder.tvTotalTime.setText(this.stringForTime(nTotalTime));
		return view;
	}
	
	public class MediaItem {

		int mIndex;
		String mTitle;
		String mThumFileName;
		Bitmap mThumbNail;
		String mPath;
		int mCreateTime; //seconds
		int mLastTime; //milliseconds
		int mTotalTime; //milliseconds
		int mId; //video id
		/**
		 * True while a thumbnail is being made for this item; getItemRun exposes it, and getView
		 * clears it once a bitmap is shown.
		 */
		boolean mIsRun;
		
		MediaItem(int index, 
				String title,
				String thumFileName,
				Bitmap thumbNail,
				String path,
				int createTime,
				int lastTime,
				int totalTime,
				int nId) {
			this.mIndex = index;
			
			if (title != null) {
				this.mTitle = title;
			}
			
			if (thumFileName != null) {
				this.mThumFileName = thumFileName;
			}
			
			if (thumbNail != null) {
				this.mThumbNail = thumbNail;
			}
			
			if (path != null) {
				this.mPath = path;
			}
			this.mCreateTime = createTime;
			
			this.mLastTime = lastTime;
			this.mTotalTime = totalTime;
			this.mId = nId;
			mIsRun = false;
		}
		
		@Override
		public String toString() {
			return ("MediaItem index : " + mIndex + " Title : " + mTitle);
		}
	}

	class ThumbnailsInfo {
		int itemPos;
		int holderId;
		ImageView ivThum;
	}
	
	/**
	 * Makes one row's thumbnail off the UI thread and sets it on the row's ImageView in
	 * onPostExecute; only the first ThumbnailsInfo argument is read.
	 */
	class ThumbsAsyncTask extends AsyncTask<ThumbnailsInfo, Integer, Bitmap> {
		private int nItemPos;
		private int nHolerId;
		private ImageView ivThum;
		private boolean isCanceled = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(ThumbnailsInfo... thumInfo) {
			this.nItemPos = thumInfo[0].itemPos;
			mMediaItemSource.get(nItemPos).mIsRun	= true;
			this.ivThum = thumInfo[0].ivThum;
			this.nHolerId = thumInfo[0].holderId;
			return getThumbnailImage(nItemPos);
		}

		@Override
		protected void onPostExecute(Bitmap thumb) {
			// only apply the thumbnail if the holder still shows this item
			if (ivThum != null && isCanceled != true && mArrayHoderInfo[nHolerId] == nItemPos) {
				ivThum.setImageBitmap(thumb);
				mMediaItemSource.get(nItemPos).mThumbNail	= thumb;
			}
			super.onPostExecute(thumb);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isCanceled = true;
		}

		/**
		 * Tries the file cache, then builds a MICRO_KIND thumbnail from the file path, scales it
		 * to 135 by 75 and saves it, so the next lookup hits the cache. When no frame comes back,
		 * the list_no_thumbnail drawable is saved instead.
		 */
		private Bitmap getThumbnailImage(int itemPos) {
			Bitmap map = null;
			if (isCanceled) {
				return map;
			}
			int nVideoId = mMediaItemSource.get(itemPos).mId;

			map = Util.roadBitmapToFileCache(mContext, nVideoId);

			if (map == null) {
				
				try {
					map = ThumbnailUtils.createVideoThumbnail(mMediaItemSource.get(itemPos).mPath,MediaStore.Images.Thumbnails.MICRO_KIND);
					if (map != null) {
						map = Bitmap.createScaledBitmap(map, 135, 75, true);
					} else {
						map = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.list_no_thumbnail);
					}
					Util.saveBitmapToFileCache(mContext, nVideoId, map);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return map;
		}
	}
	
	/**
	 * Fills in every missing thumbnail one item at a time, in list order, until mCount items are
	 * done or release is called.
	 */
	class MakeAllThumbThread extends Thread {
		/**
		 * Cleared by release; ends the loop and makes run send ACTION_UPDATE_MAKE_LIST.
		 */
		private volatile boolean loopEnable = true;
		/**
		 * Index limit; endMakeAllThumbThread sets it to 0 so the loop ends after its current item.
		 */
		private volatile int mCount = 0;
		private int mId = 0;
		
		public MakeAllThumbThread(int count) {
			mCount = count; 
		}
		
		public void run() {
			int i = 0;
			while (loopEnable) {
				try {
					// A 100 ms pause comes before each item, so with 50 items the walk takes at
					// least 5 seconds.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (mMediaItemSource.size() > 0) {
					// Items that already have a bitmap are passed over without a broadcast.
					if (mMediaItemSource.get(i).mThumbNail == null) {
						mMediaItemSource.get(i).mIsRun	= true;
						Bitmap map = getThumbnailImage(i);
						mMediaItemSource.get(i).mThumbNail = map;
						mMediaItemSource.get(i).mIsRun	= false;
						Intent itUpdate = new Intent(ACTION_UPDATE_LIST);
						// The extra key is spelled "itemPostion"; receivers must use that exact
						// key.
						itUpdate.putExtra("itemPostion", i);
						mContext.sendBroadcast(itUpdate);
					}
					i = i + 1;		
				} else {
					break;
				}
				// With 3 items, i takes 0, 1 and 2, then reaches 3 and the loop ends.
				if (i >= mCount)
					break;
			}
			
			// Only a stop through release reaches this broadcast; a natural end or a zero count
			// sends nothing.
			if (loopEnable == false) {
				Intent itUpdate = new Intent(ACTION_UPDATE_MAKE_LIST);
				mContext.sendBroadcast(itUpdate);
			}
			
		}
		
		/**
		 * Unlike the task's version, this one asks the media store for a MINI_KIND thumbnail by
		 * video id; once released it returns null, which run still stores and broadcasts.
		 */
		private Bitmap getThumbnailImage(int itemPos) {
			Bitmap map = null;
			if (loopEnable == false) {
				return map;
			}
			int nVideoId = mMediaItemSource.get(itemPos).mId;
			map = Util.roadBitmapToFileCache(mContext, nVideoId);

			if (map == null) {
				try {
					map = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), nVideoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
					if (map != null) {
						map = Bitmap.createScaledBitmap(map, 135, 75, true);
					} else {
						map = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.list_no_thumbnail);
					}
					Util.saveBitmapToFileCache(mContext, nVideoId, map);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return map;
		}
		
		public void release() {
			loopEnable = false;
		}
	} // class MakeAllThumbThread
}// class MovieListAdapter
