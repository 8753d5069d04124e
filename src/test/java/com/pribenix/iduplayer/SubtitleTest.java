/*
 * Writes a subtitle file beside a 65 s caption.ned, plays that video from the list, and checks the
 * subtitle view as the main looper's clock moves. The SMI test covers line breaks, colored text,
 * two language classes and the subtitle dialog's color, size, sync, language and off buttons. The
 * SRT test reads cues from a file named .smi. Another test destroys the player while a 20000-cue
 * file is still loading, then waits for the serial AsyncTask executor to drain and checks that no
 * thread threw. After each test the player, when still open, is ended and the subtitle file is
 * deleted.
 */
package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
	private File mFile;
	private ActivityController<MovieActivity> mMovie;
	private MovieView mView;
	private TextView mSubtitle;

	/** Saves the subtitle where the player looks for it and plays caption.ned from its list row. */
	private void play(String subtitleName, String content, String charset) throws Exception {
		// The fixed path of external storage's Movies folder, the same folder where Lists writes
		// caption.ned.
		mFile = new File("/storage/sdcard0/Movies/" + subtitleName);
		mFile.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(mFile)) {
			out.write(content.getBytes(charset));
		}
		Lists.write("Movies/caption.ned", 65000, "");
		MovieListActivity list = Lists.open().get();
		ListView rows = list.findViewById(R.id.MediaListView);
		// Row 0 is the only video.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		mMovie = Device.startAskedActivity(list);
		mView = mMovie.get().findViewById(R.id.surface_view);
		mSubtitle = mMovie.get().findViewById(R.id.subtitle);
	}

	/** Plays on to the position, then waits for the once-a-second subtitle tick to show the text. */
	private void at(int position, String text) {
		// Idles by the distance from the current position to the target, so at(1500) and then
		// at(3000) each land near their own time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(position - mView.getCurrentPosition()));
		// The wait's result is ignored; the assertion after it reports the text actually shown.
		Lists.waitFor(() -> text.equals(mSubtitle.getText().toString()), 5000);
		assertEquals(text, mSubtitle.getText().toString());
	}

	private String click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Runs the work posted by the click before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return mSubtitle.getText().toString();
	}

	@After
	public void stopAndRemove() {
		// Null when the test has already destroyed the player itself.
		if (mMovie != null) {
			mMovie.pause().stop().destroy();
		}
		mFile.delete();
	}

	@Test
	public void smiLinesFollowPlaybackAndTheDialogChangesThem() throws Exception {
		play("caption.smi", "<SAMI><BODY>\r\n<!-- <SYNC Start=100><P Class=KRCC>none -->\r\n"
				+ "<SYNC Start=1000><P Class=KRCC>안녕하세요<BR><FONT color=\"#ff0000\">둘째 줄</FONT>\r\n"
				+ "<SYNC Start=1000><P Class=ENCC>Hello\r\n"
				// decimal milliseconds, leading zero or not
				+ "<SYNC Start=05000><P Class=KRCC>다음\r\n<SYNC Start=05000><P Class=ENCC>Next\r\n</BODY></SAMI>\r\n",
				"EUC-KR");
		// BR becomes a newline, and the commented-out 100 ms SYNC never shows.
		at(3000, "안녕하세요\n둘째 줄");
		Spanned shown = (Spanned) mSubtitle.getText();
		ForegroundColorSpan font = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals(0xffff0000, font.getForegroundColor());
		// The span starts at 6: the five characters of the first line plus the newline.
		assertEquals(6, shown.getSpanStart(font));
		at(6000, "다음");

		View menu = mMovie.get().findViewById(R.id.btn_menu_subtitle);
		assertTrue(menu.isEnabled());
		menu.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, R.id.btn_font_color_red);
		assertEquals(Color.parseColor("#dd5353"), mSubtitle.getCurrentTextColor());
		click(dialog, R.id.btn_font_plus);
		// One step up gives a 30 px text size.
		assertEquals(30f, mSubtitle.getTextSize(), 0f);
		// Four sync steps shift the timing far enough that, at about the same position, the 1000
		// ms cue shows again instead of the 5000 ms one.
		for (int i = 0; i < 3; i++) {
			click(dialog, R.id.btn_sync_minus);
		}
		assertEquals("안녕하세요\n둘째 줄", click(dialog, R.id.btn_sync_minus));
		// The second language switches to the ENCC lines of the same cue.
		assertEquals("Hello", click(dialog, R.id.btn_language_2));
		click(dialog, R.id.btn_off);
		assertEquals(View.GONE, mSubtitle.getVisibility());
	}

	@Test
	public void leavingThePlayerWhileALongSubtitleLoadsEndsTheLoadWithoutAFault() throws Exception {
		// Twenty thousand cues 10 ms apart make a long load, which the player's destroy interrupts
		// 100 ms after play.
		StringBuilder smi = new StringBuilder("<SAMI><BODY>\r\n");
		for (int i = 0; i < 20000; i++) {
			smi.append("<SYNC Start=").append(i * 10).append("><P Class=KRCC>line ").append(i).append("\r\n");
		}
		List<Throwable> faults = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records uncaught throwables from any thread, including the background load; finally puts
		// the previous handler back.
		Thread.setDefaultUncaughtExceptionHandler((thread, fault) -> faults.add(fault));
		try {
			play("caption.smi", smi.append("</BODY></SAMI>\r\n").toString(), "EUC-KR");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			mMovie.pause().stop().destroy();
			mMovie = null;
			// the subtitle task is done once the serial executor runs what comes after it
			FutureTask<Void> after = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(after);
			// Waits at most 30 s, and throws TimeoutException if the queue does not drain in that
			// time.
			after.get(30, TimeUnit.SECONDS);
			// Runs whatever the finished load posted to the main thread, so any fault from it is
			// raised before the check.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), faults);
	}

	@Test
	public void srtCuesShowFromTheirStartToTheirEnd() throws Exception {
		// SRT text in a file named caption.ned.smi: the cue numbers and time lines set when each
		// cue shows.
		play("caption.ned.smi", "1\r\n00:00:01,000 --> 00:00:02,500\r\nFirst\r\nline\r\n\r\n"
				+ "2\r\n00:00:04,000 --> 00:00:05,000\r\nLast\r\n\r\n"
				// a line that ends with a closing tag goes on to the next line of its cue
				+ "3\r\n00:00:06,000 --> 00:00:07,000\r\n<font color=\"red\">빨강</font>\r\n그리고 흰색\r\n", "UTF-8");
		at(1500, "First\nline");
		// At 3000 the first cue ended at 2500 and the next starts at 4000, so nothing shows.
		at(3000, "");
		at(4500, "Last");
		at(5500, "");
		at(6500, "빨강\n그리고 흰색");
		Spanned shown = (Spanned) mSubtitle.getText();
		ForegroundColorSpan red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals(0xffff0000, red.getForegroundColor());
		// The red span ends at 2, the length of its two-character word.
		assertEquals(2, shown.getSpanEnd(red));
	}
}
