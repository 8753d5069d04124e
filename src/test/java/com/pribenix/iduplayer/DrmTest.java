/*
 * Checks that picking a video whose file carries a marker opens a refusal dialog with a message
 * for that marker, that an empty video gets a toast instead, and that none of the picks starts an
 * activity.
 */
package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class DrmTest {
	/** Clicks the row of the given title and returns the message that the refusal dialog shows. */
	private static String refusal(MovieListActivity list, String title) {
		// The row is looked up among the laid-out children, so its position for the click is its
		// child index.
		ListView view = list.findViewById(R.id.MediaListView);
		view.performItemClick(ListTest.row(view, title), view.indexOfChild(ListTest.row(view, title)), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
		// The left button is pressed only after the message has been read off the dialog.
		dialog.findViewById(R.id.btn_left).performClick();
		return message;
	}

	@Test
	public void drmFilesGetTheLibrarysRefusalAndNothingPlays() throws Exception {
		Lists.write("Movies/locked.ned", 4000, "NETSYNCDRM");
		try (RandomAccessFile ms = new RandomAccessFile(Lists.write("Movies/locked2.ms", 4000, ""), "rw")) {
			// The marker is written 24 bytes before offset 4000, here at 3976, not at the start of
			// the file.
			ms.seek(4000 - 24);
			ms.write("TERUTENPMP".getBytes("US-ASCII"));
		}
		Lists.write("Movies/empty.ned", 0, "");
		MovieListActivity list = Lists.open().get();

		assertEquals(list.getString(R.string.alert_period_of_this_content_is_expired), refusal(list, "locked"));
		assertEquals(list.getString(R.string.alert_teruten_expired_period), refusal(list, "locked2"));
		ListView view = list.findViewById(R.id.MediaListView);
		view.performItemClick(ListTest.row(view, "empty"), view.indexOfChild(ListTest.row(view, "empty")), 0);
		assertEquals(list.getString(R.string.alert_cannot_read_video_file), ShadowToast.getTextOfLatestToast());
		// None of the three clicks started an activity.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
