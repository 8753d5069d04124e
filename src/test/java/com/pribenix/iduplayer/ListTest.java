package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row of the list that shows the given title. */
	static View row(ListView view, String title) {
		for (int i = 0; i < view.getChildCount(); i++) {
			if (text(view.getChildAt(i), R.id.mediaTitle).equals(title)) {
				return view.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void listsOneRowPerNedOrMsVideoWithTitleDateAndDuration() throws Exception {
		Lists.write("Movies/lesson1.ned", 65000, "");
		Lists.write("Movies/lesson2.ms", 3725000, "");
		Lists.write("Movies/clip.mp4", 1000, "");
		MovieListActivity list = Lists.open().get();

		ListView view = list.findViewById(R.id.MediaListView);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(2, view.getAdapter().getCount());
		View first = row(view, "lesson1");
		assertEquals("00:01:05", text(first, R.id.mediaTotalTime));
		assertEquals("00:00:00", text(first, R.id.mediaLastTime));
		assertEquals(16, text(first, R.id.mediaCreateTime).length());
		assertEquals("01:02:05", text(row(view, "lesson2"), R.id.mediaTotalTime));
	}

	@Test
	public void showsTheNoFileNoticeWithoutVideos() throws Exception {
		Lists.write("Movies/clip.mp4", 1000, "");
		MovieListActivity list = Lists.open().get();

		assertEquals(View.GONE, list.findViewById(R.id.MediaListView).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.Inform_nofile).getVisibility());
	}
}
