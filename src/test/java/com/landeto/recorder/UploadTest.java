/*
 * Runs a full record-and-save flow and follows the upload to its outcome. recordAndSave launches
 * with the given link, writes the recording bytes, presses the action bar's done button, and
 * builds the UploadingProgressActivity that this started. The tests then wait with await for a
 * callback intent, a toast or a dialog. Failures come from a link naming the container Missing or
 * the region nowhere-1. failTheNextRetryForTheTenthTime raises ModelHandler's private counter so
 * the last failure arrives without the full back-off.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Uploads go to the S3 stand-in that stubs/s3/run.sh starts; its bucket Recordings is stubs/s3/work/data/Recordings. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * The recorder of the current test, kept so a test can check afterwards that it finished.
	 */
	private RecorderActivity mRecorder;
	private byte[] mRecorded;

	private UploadingProgressActivity recordAndSave(String link) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		mRecorder = Session.launch(link);
		mRecorder.findViewById(R.id.start_button1).performClick();
		mRecorder.findViewById(R.id.stop_button1).performClick();
		// 2 × 1024 × 1024 = 2097152 bytes, kept in mRecorded for comparison with the stored
		// object.
		mRecorded = Session.writeRecording(2 * 1024 * 1024);
		mRecorder.getActionBar().getCustomView().findViewById(R.id.action_bar_done).performClick();
		Intent next = shadowOf(mRecorder).getNextStartedActivity();
		return Robolectric.buildActivity(UploadingProgressActivity.class, next).setup().get();
	}

	@Test
	public void saveUploadsTheRecordingAndReportsUploaded() throws Exception {
		// A nanoTime suffix gives each run its own object key, so an object left by an earlier run
		// cannot pass the byte comparison.
		String key = "k" + System.nanoTime();
		UploadingProgressActivity progress = recordAndSave(Session.LINK.replace("keyPrefix=k", "keyPrefix=" + key));
		Intent callback = await(() -> Session.nextStarted());
		assertEquals("host://done?status=UPLOADED&id=v1", callback.getData().toString());
		assertTrue(((SeekBar) progress.findViewById(R.id.uploading_progress)).getProgress() > 0);
		// The stored object's name is the keyPrefix plus the .m4a extension.
		File object = new File("stubs/s3/work/data/Recordings/" + key + ".m4a");
		assertArrayEquals(mRecorded, Files.readAllBytes(object.toPath()));
		// The recorder screen finishes asynchronously, so this waits too. The ternary turns false
		// into null so that await keeps polling.
		await(() -> mRecorder.isFinishing() ? true : null);
	}

	@Test
	public void aFailingUploadIsRetriedAndTheTenthFailureReportsFailed() throws Exception {
		recordAndSave(Session.LINK.replace("container=Recordings", "container=Missing"));
		// await returns the first toast text that is not null; the exact wording is checked next.
		assertNotNull(await(() -> ShadowToast.getTextOfLatestToast()));
		assertEquals("Fail to upload, will try again", ShadowToast.getTextOfLatestToast());
		failTheNextRetryForTheTenthTime();
		assertEquals("host://done?status=FAILED&id=v1", Session.nextStarted().getData().toString());
	}

	@Test
	public void aFailureBeforeTheUploadIsCreatedIsRetriedToo() throws Exception {
		recordAndSave(Session.LINK.replace("region=us-east-1", "region=nowhere-1"));
		assertEquals("Fail to upload, will try again", await(() -> ShadowToast.getTextOfLatestToast()));
		failTheNextRetryForTheTenthTime();
	}

	/** The back-off doubles from 2 s: brings the failure count to nine, then answers the upload-failed dialog. */
	private static void failTheNextRetryForTheTenthTime() throws Exception {
		// Reflection is needed because the counter is private. The handler comes from the
		// MainManager singleton that Session.reset cleared at launch.
		Field counter = ModelHandler.class.getDeclaredField("mSendCounter");
		counter.setAccessible(true);
		counter.setInt(MainManager.getInstance().getModelHandler(), 9);
		// The positive button of the dialog shown after the tenth failure leads to the FAILED
		// callback that the caller checks.
		AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelOnTheProgressScreenReportsCancelledAndClosesTheScreens() throws Exception {
		mRecorder = Session.launch(Session.LINK);
		mRecorder.findViewById(R.id.start_button1).performClick();
		mRecorder.findViewById(R.id.stop_button1).performClick();
		// No bytes are written and done is never pressed; the progress screen is built directly,
		// without an intent.
		UploadingProgressActivity progress = Robolectric.setupActivity(UploadingProgressActivity.class);
		progress.findViewById(R.id.cancel_upload).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("host://done?status=CANCELLED&id=v1", Session.nextStarted().getData().toString());
		assertTrue(progress.isFinishing());
		assertTrue(mRecorder.isFinishing());
	}

	/** Runs the main looper until the condition gives a value, for at most 20 s. */
	private static <T> T await(Callable<T> condition) throws Exception {
		// 400 rounds × 50 ms of sleep = 20 s. Each round idles the main looper first, so posted
		// results are in place before the condition is read.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
