// Stand-in for the device's media store (authority "media"), which only a real Android device has. It keeps
// one SQLite table of the files it has indexed; the video collection holds the files whose type is video.
// It answers the media store calls that the app and SDK 35's MediaScannerConnection make.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DeviceMediaStore extends ContentProvider {
	public static final String AUTHORITY = "media";
	private static final Uri VIDEO_CONTENT = Uri.parse("content://media/external/video/media");
	private static final List<String> VIDEO_TYPES = Arrays.asList(
			"ned", "ms", "mp4", "m4v", "3gp", "avi", "mkv", "mov", "wmv", "webm", "ts");

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
						+ " title TEXT, date_modified INTEGER, bookmark INTEGER, duration INTEGER,"
						+ " is_video INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		indexTree(Environment.getExternalStorageDirectory());
		return true;
	}

	/** The boot scan: every file already on external storage. */
	private void indexTree(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				indexTree(f);
			} else {
				scan(f);
			}
		}
	}

	private static boolean isVideo(File f) {
		String name = f.getName();
		return VIDEO_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/** Indexes one file, or drops it when it is gone; returns its uri, or null. */
	private Uri scan(File f) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String path = f.getAbsolutePath();
		if (!f.isFile()) {
			db.delete("files", "_data=?", new String[] { path });
			return null;
		}
		boolean video = isVideo(f);
		String name = f.getName();
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		values.put("date_modified", f.lastModified() / 1000);
		values.put("is_video", video ? 1 : 0);
		if (video) {
			// Duration here is the file's size in bytes taken as milliseconds (a 5000-byte file
			// gives 5000), not a length decoded from the video as on a device.
			values.put("duration", VideoDecoder.load(f));
		}
		long id;
		Cursor c = db.query("files", new String[] { "_id" }, "_data=?", new String[] { path }, null, null, null);
		try {
			if (c.moveToFirst()) {
				id = c.getLong(0);
				db.update("files", values, "_id=?", new String[] { String.valueOf(id) });
			} else {
				values.put("bookmark", 0);
				id = db.insert("files", null, values);
			}
		} finally {
			c.close();
		}
		if (video) {
			changed();
		}
		return Uri.parse((video ? VIDEO_CONTENT : MediaStore.Files.getContentUri("external")) + "/" + id);
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(VIDEO_CONTENT, null);
	}

	private static boolean isVideoUri(Uri uri) {
		return uri.getPath().startsWith("/external/video/");
	}

	private static String where(Uri uri, String selection) {
		String own = isVideoUri(uri) ? "is_video=1" : null;
		String last = uri.getLastPathSegment();
		String item = last.matches("\\d+") ? "_id=" + last : null;
		String where = selection == null || selection.isEmpty() ? null : "(" + selection + ")";
		for (String part : new String[] { own, item }) {
			if (part != null) {
				where = where == null ? part : where + " AND " + part;
			}
		}
		return where;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query("files", projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update("files", values, where(uri, selection), selectionArgs);
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete("files", where(uri, selection), selectionArgs);
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This stub refuses every insert, unlike the Android media store, which accepts inserts
		// into its collections and returns the new row's uri.
		throw new UnsupportedOperationException("files enter the media store through scan_file");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported here for any uri, whereas the Android media store gives one for
		// its collections and items.
		return null;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			throw new UnsupportedOperationException(method);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
		return out;
	}
}
