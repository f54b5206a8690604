package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTest {

	@Test
	public void recordsAacWithAWaveformThenOffersPlayAndSave() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		assertTrue(recorder.mRecorder.isRecording());
		ShadowMediaRecorder mediaRecorder = Shadow.extract(Session.field(recorder.mRecorder, "mMediaRecorder"));
		assertEquals(MediaRecorder.AudioEncoder.AAC, mediaRecorder.getAudioEncoder());
		assertEquals(MainManager.getInstance().getGlobals().getName(), mediaRecorder.getOutputPath());
		assertEquals(30000, mediaRecorder.getMaxDuration());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		VisualizerView waveform = recorder.findViewById(R.id.visualizer_view);
		assertTrue(waveform.isShown());
		assertTrue(waveform.getAmplitudesFull().size() >= 5);

		recorder.findViewById(R.id.stop_button1).performClick();
		assertFalse(recorder.mRecorder.isRecording());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.play_button).getVisibility());
		assertEquals(View.GONE, recorder.findViewById(R.id.stop_button1).getVisibility());
		assertTrue(recorder.getActionBar().isShowing());
		assertEquals(View.VISIBLE, recorder.getActionBar().getCustomView().findViewById(R.id.action_bar_done).getVisibility());
	}

	@Test
	public void stopsAtTheMaximumDurationWithAToast() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK.replace("maxDuration=30", "maxDuration=1"));
		recorder.findViewById(R.id.start_button1).performClick();
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recorder.mRecorder.isRecording());
		assertEquals("Record is limited to 1 seconds", ShadowToast.getTextOfLatestToast());
	}
}
