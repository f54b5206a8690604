/*
 * Checks which screen and Recorder a session link produces. recorderType picks AudioRecorder or
 * VideoRecorder, with video when the parameter is absent, and the output name ends in .m4a or .mp4
 * to match. Without a link, or with a link lacking videoId, only a portrait placeholder is shown
 * and mRecorder stays null. One test sends a second link while an activity runs and checks that
 * the recorder is rebuilt on resume.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void audioLinkShowsTheAudioRecorder() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.middle_panel_layout).getVisibility());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.start_button1).getVisibility());
		assertEquals(View.INVISIBLE, recorder.findViewById(R.id.flash).getVisibility());
		assertTrue(recorder.mRecorder instanceof AudioRecorder);
		assertTrue(MainManager.getInstance().getGlobals().getName().endsWith("recording.m4a"));
	}

	@Test
	public void videoLinkShowsTheCameraPreview() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK.replace("AUDIO", "VIDEO"));
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.surface_camera).getVisibility());
		assertEquals(View.GONE, recorder.findViewById(R.id.middle_panel_layout).getVisibility());
		assertTrue(recorder.mRecorder instanceof VideoRecorder);
		assertTrue(MainManager.getInstance().getGlobals().getName().endsWith("recording.mp4"));
	}

	@Test
	public void aLinkWithoutRecorderTypeShowsTheVideoRecorder() throws Exception {
		// Removing "&recorderType=AUDIO" leaves no type at all, and video is the expected default.
		RecorderActivity recorder = Session.launch(Session.LINK.replace("&recorderType=AUDIO", ""));
		assertTrue(recorder.mRecorder instanceof VideoRecorder);
	}

	@Test
	public void aNewLinkRebuildsTheRunningRecorderWhenItResumes() throws Exception {
		RecorderActivity recorder = Session.launch(Session.LINK);
		// The new link goes through SchemaActivity again, but no new RecorderActivity is built.
		// The running one must pick up the link on pause and resume, leaving sToStart false.
		Robolectric.buildActivity(SchemaActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse(Session.LINK.replace("AUDIO", "VIDEO")))).setup();
		Session.sRecorder.pause().resume();
		assertTrue(recorder.mRecorder instanceof VideoRecorder);
		assertFalse(RecorderActivity.sToStart);
	}

	@Test
	public void withoutALinkOnlyThePlaceholderShowsAndLeavingClosesIt() throws Exception {
		// Clears the statics so no link from an earlier test remains. The activity is then built
		// with no intent.
		Session.reset();
		ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class).setup();
		RecorderActivity recorder = controller.get();
		assertNull(recorder.mRecorder);
		assertNull(recorder.findViewById(R.id.start_button1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, recorder.getRequestedOrientation());
		// Pausing and stopping alone are expected to finish the placeholder screen.
		controller.pause().stop();
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void aLinkWithoutVideoIdGetsThePlaceholder() throws Exception {
		// Removes only "videoId=v1&"; every other parameter stays.
		RecorderActivity recorder = Session.launch(Session.LINK.replace("videoId=v1&", ""));
		assertNull(recorder.mRecorder);
		assertNull(recorder.findViewById(R.id.start_button1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, recorder.getRequestedOrientation());
	}
}
