/*
 * Drives the video list screen under Robolectric: a row for each .ned and .ms file with its times,
 * the notice when there are none, the tab, sort and menu buttons, and rebuilds that run while
 * thumbnails are made in the background. The row helper is also used by DrmTest.
 */
package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.pribenix.iduplayer.db.DBVideoHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row of the list that shows the given title. */
	static View row(ListView view, String title) {
		// Only the children of the list are searched; a title that is not among them fails the
		// test with an AssertionError naming it.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (text(view.getChildAt(i), R.id.mediaTitle).equals(title)) {
				return view.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void listsOneRowPerNedOrMsVideoWithTitleDateAndDuration() throws Exception {
		// 65000 shows as 00:01:05, that is 65 seconds; 3725000 is 3725 seconds, one hour, two
		// minutes and five seconds, hence 01:02:05 below.
		Lists.write("Movies/lesson1.ned", 65000, "");
		Lists.write("Movies/lesson2.ms", 3725000, "");
		Lists.write("Movies/clip.mp4", 1000, "");
		MovieListActivity list = Lists.open().get();

		ListView view = list.findViewById(R.id.MediaListView);
		assertEquals(View.VISIBLE, view.getVisibility());
		// Two rows, because the .mp4 file is not listed.
		assertEquals(2, view.getAdapter().getCount());
		View first = row(view, "lesson1");
		assertEquals("00:01:05", text(first, R.id.mediaTotalTime));
		assertEquals("00:00:00", text(first, R.id.mediaLastTime));
		// Only the length of the creation time is checked: 16 characters.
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

	@Test
	public void tabsSelectOneAtATimeAndSortAndMenuPicksShowTheirToasts() throws Exception {
		MovieListActivity list = Lists.open().get();
		Button video = list.findViewById(R.id.btn_video);
		Button scrap = list.findViewById(R.id.btn_scrap);
		assertTrue(video.isSelected());
		scrap.performClick();
		assertTrue(scrap.isSelected());
		assertFalse(video.isSelected());

		list.findViewById(R.id.btn_sort).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView sort = popup.getContentView().findViewById(R.id.sort_list);
		assertEquals(4, sort.getAdapter().getCount());
		// Picking position 2 with id 2 gives a toast built from both numbers, and the pick closes
		// the popup.
		sort.performItemClick(null, 2, 2);
		assertEquals("position:2id:2", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isShowing());

		list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(list).getOptionsMenu().findItem(R.id.action_search));
		// The expected toast joins the item's title with the numeric resource id.
		assertEquals("Selected Item: Search" + R.id.action_search, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRefreshWhileThumbnailsAreMadeEndsAndAGoneVideoLosesItsRowAndThumbnail() throws Exception {
		for (int i = 1; i <= 6; i++) {
			Lists.write("Movies/lesson" + i + ".ned", 4000 + 1000 * i, "");
		}
		MovieListActivity list = Lists.start().get();
		Button refresh = list.findViewById(R.id.btn_refresh);
		ListView view = list.findViewById(R.id.MediaListView);
		// the second thumbnail is made, the last ones not yet
		assertTrue(Lists.waitFor(() -> ((MovieListAdapter) view.getAdapter()).mMediaItemSource.get(1).mThumbNail != null, 5000));
		// a rebuild ends the running thumbnail thread before it changes the list
		List<Thread> running = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof MovieListAdapter.MakeAllThumbThread).collect(Collectors.toList());
		// The thumbnail threads are collected before the broadcast, so the check after idling is
		// on those threads and not on any the rebuild starts.
		assertFalse(running.isEmpty());
		list.sendBroadcast(new Intent("com.pribenix.iduplayer.action.UPDATE_MAKE_LIST_ACTION"));
		// Idling the main looper delivers the broadcast; by then each collected thread has ended.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(running.stream().noneMatch(Thread::isAlive));
		assertTrue(Lists.waitFor(() -> ((MovieListAdapter) view.getAdapter()).mMediaItemSource.get(1).mThumbNail != null, 5000));
		refresh.performClick();
		// Each poll advances the main looper by 100 ms, letting work posted to it run until the
		// button is enabled again.
		assertTrue(Lists.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return refresh.isEnabled();
		}, 10000));
		Lists.settle(list);
		assertEquals(6, view.getAdapter().getCount());

		// The thumbnail file of database entry 2 must exist before its video is removed.
		File thumbs = new File("data/data/com.pribenix.iduplayer/image");
		DBVideoHelper db = new DBVideoHelper(list);
		File gone = new File(thumbs, db.getVideoFile(2).getThumbnailName());
		assertTrue(gone.isFile());

		// Deleting the media store entry by its path makes the list drop the thumbnail file and
		// the database entry, with refresh disabled meanwhile.
		list.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?",
				new String[] { db.getVideoFile(2).getFilePath() });
		assertTrue(Lists.waitFor(() -> !gone.exists(), 5000));
		assertNull(db.getVideoFile(2));
		assertFalse(refresh.isEnabled());
		// Refresh is enabled again after four seconds of main-looper time, and the list then has
		// five rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(refresh.isEnabled());
		Lists.settle(list);
		assertEquals(5, ((ListView) list.findViewById(R.id.MediaListView)).getAdapter().getCount());
	}
}
