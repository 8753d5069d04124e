/*
 * Plays lesson videos written by Lists through the whole player activity, starting each one from a
 * click on its list row. Device.startAskedActivity then builds the MovieActivity that the click
 * asked for. Time moves only when the main looper is idled, so each helper that taps, clicks,
 * touches or presses a key idles a little afterwards to let the posted work run. The list, the
 * player controller and its MovieView are shared by the helpers and are replaced every time play
 * runs. A test can call newProcess partway through to begin again without the in-memory mode
 * settings, as a restart would.
 */
package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iduplayer.util.ModeGolbals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.Device;

/** The player jobs, each from a click on a plain .ned row; videos are 1 ms a byte. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PlayerTest {
	/**
	 * The list activity from the latest open; play clicks its rows, and stored and the title
	 * lookups go through it.
	 */
	private MovieListActivity list;
	/**
	 * Controller of the player that play started last; tests end it with pause, stop and destroy
	 * to drive the store-on-leave paths.
	 */
	private ActivityController<MovieActivity> movie;
	/**
	 * Player surface of the current MovieView, read for position, playing state and measured size.
	 */
	private MovieView mv;

	/** ModeGolbals lives as long as the process: each test, and a restart, begins without it. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(ModeGolbals.class, "instance", null);
	}

	/**
	 * Moves the main looper's clock forward and runs all work that falls due in that span; the
	 * tests expect playback positions to advance by about the same amount.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Writes lesson1, lesson2, ... of the given lengths and opens the list. */
	private void open(int... lengths) throws Exception {
		// Index i gives lesson(i+1), so open(30000, 30000, 30000) writes lesson1 to lesson3 with
		// 30000 bytes each.
		for (int i = 0; i < lengths.length; i++) {
			Lists.write("Movies/lesson" + (i + 1) + ".ned", lengths[i], "");
		}
		// Lists.open returns only after every row has its thumbnail, so rows exist when play looks
		// for one.
		list = Lists.open().get();
	}

	/** Clicks the row (again while its thumbnail is being made) and lets the player run for a second. */
	private void play(String title) {
		ListView rows = list.findViewById(R.id.MediaListView);
		// The click is repeated inside the wait because a click may not start the player while the
		// row is still busy; the loop ends as soon as the queued intent names MovieActivity, or
		// fails the test after 5 s.
		assertTrue(Lists.waitFor(() -> {
			View row = ListTest.row(rows, title);
			rows.performItemClick(row, rows.getPositionForView(row), 0);
			// peek leaves the intent queued, so Device.startAskedActivity can still take it on the
			// next line.
			Intent asked = shadowOf(list).peekNextStartedActivity();
			return asked != null && asked.getComponent().getClassName().equals(MovieActivity.class.getName());
		}, 5000));
		movie = Device.startAskedActivity(list);
		// A second of playback before any check; a video with a 20000 ms bookmark is therefore
		// checked at about 20900.
		idle(1000);
		mv = movie.get().findViewById(R.id.surface_view);
	}

	private View view(int id) {
		return movie.get().findViewById(id);
	}

	/** A user's click: the controls are brought up by a tap first when the button is hidden. */
	private void click(int id) {
		// When the control is hidden, a tap brings the controls up; the assertion then fails if
		// the control is still hidden or disabled.
		if (!view(id).isShown()) {
			tap();
		}
		assertTrue(view(id).isShown() && view(id).isEnabled());
		view(id).performClick();
		idle(10);
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle(10);
	}

	/** The position, give or take the few milliseconds that the test's own events take. */
	private void at(int millis) {
		// Allows 100 ms either way.
		assertEquals(millis, mv.getCurrentPosition(), 100);
	}

	private String title() {
		return ((TextView) view(R.id.player_file_name)).getText().toString();
	}

	/** One touch event with a finger at each x, y pair. */
	private void touch(int action, float... xy) {
		// xy holds x, y pairs, so pointer i takes xy[2i] and xy[2i+1]; an odd last value is
		// dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time both come from uptimeMillis, the same clock that idle moves
		// forward.
		long now = SystemClock.uptimeMillis();
		movie.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
		idle(10);
	}

	/** A tap, and a pause after it so that the next one is not a double tap. */
	private void tap() {
		// The middle of the 800 by 480 landscape screen set in @Config.
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		touch(MotionEvent.ACTION_UP, 400, 240);
		// 400 ms of quiet after the tap, so the next tap is not read as a double tap.
		idle(400);
	}

	/** Presses and releases a key. */
	private void key(int code) {
		movie.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		movie.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(10);
	}

	/** The media store's value of a column for the video of the title. */
	private int stored(String title, String column) {
		// Matches on the title column and reads the first row's single requested column as an int.
		try (Cursor c = list.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { column }, "title=?", new String[] { title }, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void aRowPlaysFromItsBookmarkAndPauseStoresTheTimesTheListShows() throws Exception {
		// One 65 s video, whose row gets a 20000 ms bookmark and a duration of 0 in the media
		// store.
		open(65000);
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark", 20000);
		// Starting from 0 means the later duration check of 65000 can only pass if pausing writes
		// the length back.
		bookmark.put("duration", 0);
		list.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bookmark, "title=?",
				new String[] { "lesson1" });
		// Waits again so the list has caught up with the update before the row is clicked.
		Lists.settle(list);
		play("lesson1");
		assertEquals("lesson1", title());
		assertTrue(mv.isPlaying());
		at(20900);

		// Five more seconds take the position from about 20900 to about 25900; the row shows
		// 00:00:25, so it keeps whole seconds only.
		idle(5000);
		int pos = mv.getCurrentPosition();
		movie.pause();
		assertEquals(pos, stored("lesson1", "bookmark"));
		assertEquals(65000, stored("lesson1", "duration"));
		Lists.settle(list);
		View row = ListTest.row(list.findViewById(R.id.MediaListView), "lesson1");
		assertEquals("00:00:25", ((TextView) row.findViewById(R.id.mediaLastTime)).getText().toString());
	}

	@Test
	public void buttonsJumpSeekAndMoveOnWithWrapAroundAndCompletion() throws Exception {
		// Three 30 s videos, with titles read from the first three laid-out rows, because the list
		// decides their order.
		open(30000, 30000, 30000);
		ListView rows = list.findViewById(R.id.MediaListView);
		String[] titles = new String[3];
		for (int i = 0; i < 3; i++) {
			titles[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.mediaTitle)).getText().toString();
		}
		play(titles[0]);
		click(R.id.player_control_pause);
		assertFalse(mv.isPlaying());
		click(R.id.player_control_play);
		assertTrue(mv.isPlaying());
		int pos = mv.getCurrentPosition();
		// Forward and rewind each move 5000 ms while no time setting has been chosen.
		click(R.id.player_control_forward);
		at(pos + 5000);
		click(R.id.player_control_rewind);
		at(pos);

		View bar = view(R.id.player_status_seek);
		int[] xy = new int[2];
		bar.getLocationInWindow(xy);
		// The middle of the bar's track, without its padding, so the tap seeks to half of 30000
		// ms, which is 15000.
		float x = xy[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		touch(MotionEvent.ACTION_DOWN, x, xy[1] + bar.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, x, xy[1] + bar.getHeight() / 2f);
		at(15000);

		// Previous from the first row wraps round to the last one, and next from the last wraps
		// back to the first.
		click(R.id.player_control_previous);
		idle(1000);
		assertEquals(titles[2], title());
		click(R.id.player_control_next);
		idle(1000);
		assertEquals(titles[0], title());
		assertTrue(mv.isPlaying());
		// Thirty-one seconds run past the 30 s end, and completion goes on to playing the second
		// title.
		idle(31000);
		assertEquals(titles[1], title());
		assertTrue(mv.isPlaying());

		// next onto a video whose file has gone: nothing plays, nothing throws
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/" + titles[2] + ".ned").delete());
		click(R.id.player_control_next);
		idle(1000);
		assertFalse(mv.isPlaying());
	}

	@Test
	public void speedScreenAndJumpDialogsChangeThePlayerAndAreKept() throws Exception {
		open(60000);
		play("lesson1");
		click(R.id.btn_menu_speed);
		Dialog speed = ShadowDialog.getLatestDialog();
		// the bar dragged to its end
		View bar = speed.findViewById(R.id.sb_timesetting);
		// MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): x = 10000 lies far
		// past the bar's width, so the thumb ends at its maximum, read back as speed 2.0.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10000, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 10, 0));
		// The player is a private field of MovieView, read through reflection.
		MediaPlayer player = ReflectionHelpers.getField(mv, "mMediaPlayer");
		assertEquals(2.0f, player.getPlaybackParams().getSpeed(), 0.001f);
		click(speed, R.id.btn_speed_16);
		assertEquals(1.6f, player.getPlaybackParams().getSpeed(), 0);
		click(speed, R.id.btn_speed_exit);

		click(R.id.btn_menu_screen);
		// Four by three, which fills 640 by 480 in an 800 by 480 window.
		click(ShadowDialog.getLatestDialog(), R.id.btn_screen_4_3);
		click(ShadowDialog.getLatestDialog(), R.id.btn_screen_exit);
		click(R.id.btn_menu_timesetting);
		Dialog jump = ShadowDialog.getLatestDialog();
		ListView times = jump.findViewById(R.id.list_time);
		// Chooses row 1 of the time list; after it, forward moves 10000 ms instead of 5000.
		times.performItemClick(times.getChildAt(1), 1, 1);
		click(jump, R.id.btn_left);
		int pos = mv.getCurrentPosition();
		click(R.id.player_control_forward);
		at(pos + 10000);
		assertEquals(640, mv.getMeasuredWidth());

		// Ending the player writes the settings to VIDEO_SETTING: speed 1.6, screen mode 3 (the
		// position of 4:3 in the screen dialog) and time setting 1.
		movie.pause().stop().destroy();
		SharedPreferences prefs = list.getSharedPreferences("VIDEO_SETTING", Context.MODE_PRIVATE);
		assertEquals(1.6f, prefs.getFloat("SpeedMode", 0), 0);
		assertEquals(3, prefs.getInt("ScreenMode", 0));
		assertEquals(1, prefs.getInt("TimeSet", 0));

		// With the in-memory modes cleared, the screen mode and the 10 s jump on the next play can
		// come only from the saved preferences.
		newProcess();
		play("lesson1");
		assertEquals(3, ModeGolbals.getInstance().getScreen());
		assertEquals(640, mv.getMeasuredWidth());
		tap();
		pos = mv.getCurrentPosition();
		click(R.id.player_control_forward);
		at(pos + 10000);
	}

	@Test
	public void abRepeatLoopsAndTheMenuSavesItForTheNextPlayAndDeletesIt() throws Exception {
		// Play's one second plus four more sets A near 5000 ms, and five more seconds set B near
		// 10000.
		open(60000);
		play("lesson1");
		idle(4000);
		click(R.id.player_control_scrap_a);
		idle(5000);
		click(R.id.player_control_scrap_b);
		// Setting B sends playback back to A.
		at(5000);
		// Without the loop the position would be about 11000 after six seconds; under 8000 shows
		// that it went back to A.
		idle(6000);
		assertTrue(mv.isPlaying());
		assertTrue(mv.getCurrentPosition() < 8000);

		click(R.id.btn_menu_scrap);
		assertEquals(list.getString(R.string.scrap_save_info), ShadowToast.getTextOfLatestToast());
		movie.pause().stop().destroy();
		// The replay begins at the saved A, so after play's one-second idle it is about one second
		// past A.
		play("lesson1");
		at(5900);
		idle(6000);
		assertTrue(mv.getCurrentPosition() < 8000);

		// The second menu click deletes the pair, so six more seconds carry playback past 10000.
		click(R.id.btn_menu_scrap);
		assertEquals(list.getString(R.string.scrap_delete_info), ShadowToast.getTextOfLatestToast());
		idle(6000);
		assertTrue(mv.getCurrentPosition() > 10000);

		// Plays on to 58000 ms, 2 s before the 60 s end, where setting A is refused with the error
		// toast.
		idle(58000 - mv.getCurrentPosition());
		click(R.id.player_control_scrap_a);
		assertEquals(list.getString(R.string.scrap_error_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapTogglesTheControlsLockLeavesUnlockAndAPinchZooms() throws Exception {
		open(60000);
		play("lesson1");
		View info = view(R.id.player_info);
		View unlock = view(R.id.player_screen_nulock);
		// A tap shows the controls and the next one hides them.
		tap();
		assertTrue(info.isShown());
		tap();
		assertFalse(info.isShown());

		// Once locked, a tap shows only the unlock button; unlocking brings the controls back.
		click(R.id.player_screen_lock);
		tap();
		assertFalse(info.isShown());
		assertTrue(unlock.isShown());
		click(R.id.player_screen_nulock);
		assertTrue(info.isShown());
		assertFalse(unlock.isShown());

		int width = mv.getWidth();
		// A pinch: the two fingers start 200 px apart and end 600 px apart, and the check expects
		// the picture's width to double.
		touch(MotionEvent.ACTION_DOWN, 300, 240);
		// Pointer index 1 is shifted into the action bits, so the second finger is the one going
		// down; the matching shift on POINTER_UP lifts it.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 240, 500, 240);
		touch(MotionEvent.ACTION_MOVE, 250, 240, 550, 240);
		touch(MotionEvent.ACTION_MOVE, 100, 240, 700, 240);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 240, 700, 240);
		touch(MotionEvent.ACTION_UP, 100, 240);
		assertEquals(2 * width, mv.getWidth());
	}

	@Test
	public void mediaKeyPausesAndResumesBackAndPowerStoreAndCloseWheelSetsVolume() throws Exception {
		open(60000);
		play("lesson1");
		// The media play/pause key toggles playback both ways.
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(mv.isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(mv.isPlaying());

		AudioManager audio = (AudioManager) list.getSystemService(Context.AUDIO_SERVICE);
		// From volume 5, one wheel notch up gives 6.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		// A positive vertical scroll axis value on a mouse-sourced ACTION_SCROLL, delivered as a
		// generic motion event.
		coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, 1);
		movie.get().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, props, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// With play's second, 3.5 more seconds put the position near 4500, which the row shows as
		// 00:00:04 after back is pressed.
		idle(3500);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(movie.get().isFinishing());
		movie.pause().stop().destroy();
		Lists.settle(list);
		View row = ListTest.row(list.findViewById(R.id.MediaListView), "lesson1");
		assertEquals("00:00:04", ((TextView) row.findViewById(R.id.mediaLastTime)).getText().toString());

		play("lesson1");
		int pos = mv.getCurrentPosition();
		// The power key also ends the player and stores the bookmark, within 100 ms of the
		// position read just before it.
		key(KeyEvent.KEYCODE_POWER);
		assertTrue(movie.get().isFinishing());
		assertEquals(pos, stored("lesson1", "bookmark"), 100);
	}

	@Test
	public void eachScreenModeSizesThePictureIn800By480() throws Exception {
		open(60000);
		play("lesson1");
		click(R.id.btn_menu_screen);
		Dialog screen = ShadowDialog.getLatestDialog();
		int[] buttons = { R.id.btn_screen_full, R.id.btn_screen_ratio, R.id.btn_screen_original,
				R.id.btn_screen_4_3, R.id.btn_screen_16_9, R.id.btn_screen_235_1 };
		// the decoder's picture is 352 x 288
		int[][] sizes = { { 800, 480 }, { 587, 480 }, { 352, 288 }, { 640, 480 }, { 800, 450 }, { 800, 340 } };
		// From the 352 by 288 picture: ratio keeps 352:288 at a height of 480, and 480 × 352 / 288
		// = 586.7 rounds to 587; 2.35:1 at a width of 800 gives 800 / 2.35 = 340.4, so 340.
		for (int mode = 0; mode < 6; mode++) {
			click(screen, buttons[mode]);
			assertEquals("mode " + mode, sizes[mode][0] + "x" + sizes[mode][1],
					mv.getMeasuredWidth() + "x" + mv.getMeasuredHeight());
		}
	}
}
