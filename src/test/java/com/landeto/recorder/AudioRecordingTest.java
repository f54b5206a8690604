/*
 * Drives the audio recorder under Robolectric. Each test opens a RecorderActivity from a session
 * link through Session.launch, clicks the start and stop buttons, and then checks the activity's
 * Recorder and the shadowed MediaRecorder behind it. The FailingRecorder shadow replaces
 * MediaRecorder only in tests configured with it. Its static sFails picks which of prepare, start
 * or stop throws, so each of those tests sets it before launching. Time moves forward by idling
 * the paused main looper, except in the duration-limit test, which also sleeps in real time.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTest {

	@Test
	public void recordsAacWithAWaveformThenOffersPlayAndSave() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		assertTrue(recorder.mRecorder.isRecording());
		// The MediaRecorder is kept in the recorder's private field mMediaRecorder. Shadow.extract
		// gives its Robolectric shadow, which remembers the encoder, output path and limit the app
		// set.
		ShadowMediaRecorder mediaRecorder = Shadow.extract(Session.field(recorder.mRecorder, "mMediaRecorder"));
		assertEquals(MediaRecorder.AudioEncoder.AAC, mediaRecorder.getAudioEncoder());
		assertEquals(MainManager.getInstance().getGlobals().getName(), mediaRecorder.getOutputPath());
		// The link carries maxDuration=30 in seconds, while the limit is set in milliseconds: 30 ×
		// 1000 = 30000.
		assertEquals(30000, mediaRecorder.getMaxDuration());

		// Moves the looper clock 20 s ahead so scheduled amplitude sampling runs. By then the
		// waveform must hold more samples than it is pixels wide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		VisualizerView waveform = recorder.findViewById(R.id.visualizer_view);
		assertTrue(waveform.isShown());
		int samples = waveform.getAmplitudesFull().size();
		assertTrue(samples > waveform.getWidth());

		recorder.findViewById(R.id.stop_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// stopping hides the top panel, so the waveform grows taller and keeps every sample
		assertEquals(samples, waveform.getAmplitudesFull().size());
		assertFalse(recorder.mRecorder.isRecording());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, recorder.findViewById(R.id.stop_button1).getVisibility());
		assertTrue(recorder.getActionBar().isShowing());
		assertEquals(View.VISIBLE, recorder.getActionBar().getCustomView().findViewById(R.id.action_bar_done).getVisibility());
	}

	@Test
	public void stopsAtTheMaximumDurationWithAToast() throws Exception {
		// With maxDuration=1 the limit is one second, and the toast text is expected to read "1
		// seconds".
		RecorderActivity recorder = Session.launch(Session.LINK.replace("maxDuration=30", "maxDuration=1"));
		recorder.findViewById(R.id.start_button1).performClick();
		// Waits 1700 ms of real time, 700 ms past the one-second limit. It then idles the main
		// looper so that posted work runs before the checks.
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recorder.mRecorder.isRecording());
		assertEquals("Record is limited to 1 seconds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void aRecorderThatCannotStartShowsTheFailureAndDoesNotRecord() throws Exception {
		// Runs the same scenario twice, once failing prepare and once failing start. The step name
		// is the assertion message, so a failure shows which step broke.
		for (String step : new String[] {"prepare", "start"}) {
			FailingRecorder.sFails = step;
			// Clears dialogs from the previous round so that getLatestDialog returns the one this
			// launch shows.
			ShadowAlertDialog.reset();
			RecorderActivity recorder = Session.launch(Session.LINK);
			recorder.findViewById(R.id.start_button1).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(step, recorder.mRecorder.isRecording());
			assertEquals(step, View.GONE, recorder.findViewById(R.id.stop_button1).getVisibility());
			assertEquals(recorder.getString(R.string.Cannot_start_to_record),
					shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		}
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void aRecordingTooShortToStopIsStillReleased() throws Exception {
		// Only stop fails here. The MediaRecorder must still end up released.
		FailingRecorder.sFails = "stop";
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		// The shadow is taken while recording is under way, so its state can still be read after
		// the stop click.
		ShadowMediaRecorder mediaRecorder = Shadow.extract(Session.field(recorder.mRecorder, "mMediaRecorder"));
		recorder.findViewById(R.id.stop_button1).performClick();
		assertFalse(recorder.mRecorder.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());

		// Second case: the recording is left running and the activity is taken through pause, stop
		// and destroy with the controller Session kept. sFails is still "stop", and the
		// MediaRecorder must be released then too.
		recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		mediaRecorder = Shadow.extract(Session.field(recorder.mRecorder, "mMediaRecorder"));
		Session.sRecorder.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());
	}

	/** The device's recorder failing at one step: an unwritable file, a busy microphone, a recording with no data yet. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * Holds "prepare", "start" or "stop". Any other value, null included, lets every step pass
		 * through to ShadowMediaRecorder. Nothing in the class resets it, so each test using the
		 * shadow sets it first.
		 */
		static String sFails;

		@Override
		@Implementation
		protected void prepare() {
			if ("prepare".equals(sFails)) {
				// This override cannot declare IOException, so sneak throws it without the
				// compiler seeing a checked exception.
				AudioRecordingTest.<RuntimeException>sneak(new IOException("open failed: EACCES"));
			}
			super.prepare();
		}

		@Override
		@Implementation
		protected void start() {
			if ("start".equals(sFails)) {
				// start fails with an unchecked IllegalStateException, so no sneak is needed.
				throw new IllegalStateException();
			}
			super.start();
		}

		@Override
		@Implementation
		protected void stop() {
			if ("stop".equals(sFails)) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	/** Throws a checked exception from a method that does not declare it, as MediaRecorder.prepare's IOException. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void sneak(Throwable e) throws E {
		// At the call site E is inferred as RuntimeException, and the cast is erased at run time.
		// The IOException is therefore thrown unchanged.
		throw (E) e;
	}
}
