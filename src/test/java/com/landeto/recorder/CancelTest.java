/*
 * Checks how the recorder screen is left or started over: the cancel button on an idle recorder,
 * and the back key after or during a recording, which brings up a confirmation dialog. Outcomes
 * are read from the intents Session.nextStarted returns and from the activity's mRecorder. That
 * reference is compared before and after the dialog.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CancelTest {

	@Test
	public void cancelOnAnIdleRecorderReportsCancelledThroughTheCallbackLink() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.cancel1).performClick();
		Intent callback = Session.nextStarted();
		assertEquals(Intent.ACTION_VIEW, callback.getAction());
		// The callbackUrl template in the link gets {{STATUS}} filled with CANCELLED and
		// {{VIDEOID}} filled with the link's videoId, v1.
		assertEquals("host://done?status=CANCELLED&id=v1", callback.getData().toString());
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void backAfterARecordingAsksAndOkRebuildsTheRecorder() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		recorder.findViewById(R.id.stop_button1).performClick();
		// Kept so the test can show that, after OK, mRecorder points to a new Recorder rather than
		// the stopped one.
		RecorderActivity.Recorder first = recorder.mRecorder;

		recorder.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets work posted by the dialog's button run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotSame(first, recorder.mRecorder);
		assertFalse(recorder.isFinishing());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.start_button1).getVisibility());
		assertEquals(View.GONE, recorder.findViewById(R.id.play_button).getVisibility());
	}

	@Test
	public void backDuringARecordingStopsItOnOk() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		RecorderActivity.Recorder first = recorder.mRecorder;
		recorder.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both the old recorder and whatever mRecorder holds now must be idle.
		assertFalse(first.isRecording());
		assertFalse(recorder.mRecorder.isRecording());
	}
}
