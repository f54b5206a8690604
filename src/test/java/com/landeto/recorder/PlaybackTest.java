/*
 * Records, writes bytes to the output file, and plays them in a VideoPlayerActivity built from the
 * intent the play button started. ShadowMediaPlayer's media info provider sets the duration every
 * data source reports: 10 s in one test, 0 in the other. Session.createSurface fires the surface
 * callbacks the player waits for. The wait loops mix real sleeps with looper idling, and a fixed
 * number of rounds bounds them.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Test
	public void playsTheRecordingWithPausePlayAndAMovingCursor() throws Exception {
		// Every data source reports 10000 ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		recorder.findViewById(R.id.stop_button1).performClick();
		// Puts 4096 bytes at the output path so the player has a real file at the URL it is given.
		Session.writeRecording(4096);

		recorder.findViewById(R.id.play_button).performClick();
		Intent play = shadowOf(recorder).getNextStartedActivity();
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		Session.createSurface((SurfaceView) player.findViewById(R.id.surface));
		// Polls up to 50 times at 20 ms, about one second of real time, until the player reports
		// that it is playing.
		for (int i = 0; i < 50 && !player.isPlaying(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		MediaPlayer mediaPlayer = player.mMediaPlayer;
		assertTrue(player.isPlaying());
		assertTrue(mediaPlayer.isPlaying());
		assertEquals(MainManager.getInstance().getGlobals().getName(), ((StreamingMediaPlayer) mediaPlayer).getUrl());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		VisualizerView waveform = player.findViewById(R.id.visualizer_player_view);
		// After 5000 ms of a 10000 ms recording, which is halfway, the private field mCurser must
		// lie between 40 and 60.
		float cursor = (Float) Session.field(waveform, "mCurser");
		assertTrue("cursor " + cursor, cursor >= 40 && cursor <= 60);
		// An extra 300 ms of real time plus an idle lets the time label catch up to 00:05.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:05", ((TextView) player.findViewById(R.id.time_current)).getText().toString());

		ImageButton pause = player.findViewById(R.id.pause);
		pause.performClick();
		assertFalse(mediaPlayer.isPlaying());
		// The same button toggles: it shows the play drawable while paused and the pause drawable
		// while playing.
		assertEquals(R.drawable.play, shadowOf(pause.getDrawable()).getCreatedFromResId());
		pause.performClick();
		assertTrue(mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(pause.getDrawable()).getCreatedFromResId());

		// The action bar's home item closes the player.
		shadowOf(player).clickMenuItem(android.R.id.home);
		assertTrue(player.isFinishing());
	}

	@Test
	public void aRecordingThatReportsNoDurationPreviewsWithoutACrash() throws Exception {
		// A zero duration checks that the preview copes with a recording of no length. The test
		// only requires that the MediaPlayer exists and the activity does not finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
		RecorderActivity recorder = Session.launch(Session.LINK);
		recorder.findViewById(R.id.start_button1).performClick();
		recorder.findViewById(R.id.stop_button1).performClick();
		Session.writeRecording(16);
		recorder.findViewById(R.id.play_button).performClick();
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(recorder).getNextStartedActivity()).setup().get();
		Session.createSurface((SurfaceView) player.findViewById(R.id.surface));
		// Waits up to about one second of real time until the StreamingMediaPlayer reports that
		// its MediaPlayer exists.
		for (int i = 0; i < 50 && !player.mMediaPlayer.isMediaPlayerExist(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(player.mMediaPlayer.isMediaPlayerExist());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(player.isFinishing());
	}
}
