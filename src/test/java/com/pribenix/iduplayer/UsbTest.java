/*
 * Checks how the app reacts to the USB_STATE broadcast and to ServiceUsbMonitor's scan action. On
 * connection, the list view hides, the USB notice shows, the open player finishes and the monitor
 * service is asked for. On disconnection the list comes back, and the two fixed files at the
 * storage root leave the media store two seconds later. The scan test checks that files at the
 * root and under system/ are indexed, while a file under other/ is not.
 */
package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
	/**
	 * Files at the storage root, indexed before the test and deleted after it.
	 */
	private static final File[] FIXED = { new File("/storage/sdcard0/timerec.dat"), new File("/storage/sdcard0/synclog.dat") };

	/**
	 * Counts media store rows whose _data equals the path; in these tests that is 0 or 1.
	 */
	private static int indexed(Context context, String path) {
		try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
				new String[] { "_id" }, "_data=?", new String[] { path }, null)) {
			return c.getCount();
		}
	}

	private static Intent usbState(boolean on) {
		return new Intent("com.pribenix.iduplayer.hardware.USB_STATE").putExtra("Connected", on).putExtra("Configured", on);
	}

	@After
	public void removeFixedFiles() {
		for (File f : FIXED) {
			f.delete();
		}
	}

	@Test
	public void usbConnectionHidesTheListAndClosesPlaybackAndDisconnectionBringsItBack() throws Exception {
		// Clears the static running flag, which lasts as long as the process, so the connection
		// starts the service afresh.
		ServiceUsbMonitor.mIamRunning = false;
		Lists.write("Movies/lesson1.ned", 60000, "");
		MovieListActivity list = Lists.open().get();
		for (File f : FIXED) {
			f.getParentFile().mkdirs();
			f.createNewFile();
			// The scan_file call indexes each file, which the next line checks.
			list.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", f.getPath(), null);
			assertEquals(1, indexed(list, f.getPath()));
		}
		ListView view = list.findViewById(R.id.MediaListView);
		view.performItemClick(view.getChildAt(0), 0, 0);
		MovieActivity movie = Device.<MovieActivity>startAskedActivity(list).get();

		list.sendBroadcast(usbState(true));
		// A real-time wait of 100 ms for background work, then 1.5 s of looper time for the
		// delayed steps.
		Lists.waitFor(() -> false, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.Inform_usb).getVisibility());
		assertTrue(movie.isFinishing());
		// The connection asked for ServiceUsbMonitor to start, and startAskedService builds it.
		assertTrue(Device.startAskedService() instanceof ServiceUsbMonitor);

		list.sendBroadcast(usbState(false));
		Lists.settle(list);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.Inform_usb).getVisibility());
		// the receiver returns at once and the fixed paths leave the media store 2 s later
		for (File f : FIXED) {
			assertEquals(1, indexed(list, f.getPath()));
		}
		// Only after two seconds of looper time are both rows gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (File f : FIXED) {
			assertEquals(0, indexed(list, f.getPath()));
		}
	}

	@Test
	public void scanHandsRootAndSystemFilesToTheMediaScanner() throws Exception {
		MovieListActivity list = Lists.open().get();
		// startCommand(flags 0, startId 1) runs the service, so its receiver for ACTION_SCAN is in
		// place.
		Robolectric.buildService(ServiceUsbMonitor.class).create().startCommand(0, 1);
		File root = Lists.write("lesson3.ned", 3000, "");
		File system = Lists.write("system/log.dat", 10, "");
		File other = Lists.write("other/skip.dat", 10, "");
		assertEquals(0, indexed(list, root.getPath()));

		list.sendBroadcast(new Intent(ServiceUsbMonitor.ACTION_SCAN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Indexing may finish on another thread, so the check retries for up to 5 s.
		assertTrue(Lists.waitFor(() -> indexed(list, root.getPath()) == 1 && indexed(list, system.getPath()) == 1, 5000));
		assertEquals(0, indexed(list, other.getPath()));
	}
}
