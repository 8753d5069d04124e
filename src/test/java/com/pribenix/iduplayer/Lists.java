package com.pribenix.iduplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import host.Device;

/** Test helper: video files on external storage, and the list opened behind the device check. */
final class Lists {
	static final String QUERY = "com.pribenix.iduplayer.action.QUERY_MEDIA_STORE_ACTION";

	private Lists() {
	}

	/** Writes a file of the given length under external storage, starting with head. */
	static File write(String path, int length, String head) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		byte[] data = new byte[length];
		byte[] h = head.getBytes("US-ASCII");
		System.arraycopy(h, 0, data, 0, Math.min(h.length, length));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** Opens the list as {@link #start} does and waits for its rows. */
	static ActivityController<MovieListActivity> open() {
		ActivityController<MovieListActivity> list = start();
		settle(list.get());
		return list;
	}

	/** Boots the device stand-ins, opens the list and sends what the intro sends on success. */
	static ActivityController<MovieListActivity> start() {
		Device.boot();
		ActivityController<MovieListActivity> list = Robolectric.buildActivity(MovieListActivity.class).setup();
		shadowOf(list.get()).getNextStartedActivity();
		list.get().sendBroadcast(new Intent(QUERY));
		return list;
	}

	/** Lets the main looper and the app's background work run until the list rows are laid out. */
	static void settle(MovieListActivity list) {
		ListView view = list.findViewById(R.id.MediaListView);
		waitFor(() -> false, 100);
		if (!waitFor(() -> ((MovieListAdapter) view.getAdapter()).mMediaItemSource.stream()
				.allMatch(item -> item.mThumbNail != null && !item.mIsRun), 10000)) {
			throw new AssertionError("thumbnails not made");
		}
		view.measure(1280, 720);
		view.layout(0, 0, 1280, 720);
	}

	static boolean waitFor(BooleanSupplier done, int millis) {
		long end = SystemClock.uptimeMillis() + millis;
		long wall = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > wall) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
