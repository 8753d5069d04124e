/*
 * Follows the launch path: the list activity asks for the intro for a result, and the intro is
 * built from that same intent. Once its window has focus, the intro shows its version and a
 * device-check dialog. Pressing the dialog's left button sets result code 1 and finishes the
 * intro. Handing that result back to the list finishes the list too.
 */
package com.pribenix.iduplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsIntroWhoseDeviceCheckRefusesThisHostAndEndsTheList() {
		// setup runs create, start and resume, and during them the list asks for the intro with
		// startActivityForResult.
		ActivityController<MovieListActivity> list = Robolectric.buildActivity(MovieListActivity.class).setup();
		ShadowActivity.IntentForResult asked = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(MovieIntroActivity.class.getName(), asked.intent.getComponent().getClassName());

		ActivityController<MovieIntroActivity> intro = Robolectric.buildActivity(MovieIntroActivity.class, asked.intent).setup();
		// The version label and the dialog are checked only after the intro has been given window
		// focus.
		intro.windowFocusChanged(true);
		TextView version = intro.get().findViewById(R.id.tv_version_name);
		assertEquals("Ver.1.0", version.getText().toString());

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(intro.get().getString(R.string.brand_check_msg),
				((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		dialog.findViewById(R.id.btn_left).performClick();
		assertEquals(1, shadowOf(intro.get()).getResultCode());
		assertTrue(intro.get().isFinishing());

		// Sends the intro's result code and intent back to the list as its activity result.
		shadowOf(list.get()).receiveResult(asked.intent, shadowOf(intro.get()).getResultCode(),
				shadowOf(intro.get()).getResultIntent());
		assertTrue(list.get().isFinishing());
	}
}
