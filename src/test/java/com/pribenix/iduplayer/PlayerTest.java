package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@Test
	public void clickOnARowPlaysTheVideo() throws Exception {
		Lists.write("Movies/lesson1.ned", 65000, "");
		MovieListActivity list = Lists.open().get();
		ListView view = list.findViewById(R.id.MediaListView);
		view.performItemClick(view.getChildAt(0), 0, 0);
		ActivityController<MovieActivity> movie = Device.startAskedActivity(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		MovieView mv = movie.get().findViewById(R.id.surface_view);
		assertTrue(mv.isPlaying());
		assertEquals(65000, mv.getDuration());
		assertEquals("lesson1", ((TextView) movie.get().findViewById(R.id.player_file_name)).getText().toString());
	}
}
