/*
 * Records microphone audio as AAC in an MPEG-4 file at the path held by the global name, running a
 * chronometer and feeding amplitudes to a visualizer. startRecording builds and starts a
 * MediaRecorder, posts the visualizer loop, and starts a watchdog thread. The watchdog sleeps past
 * the maximum duration and asks the activity to stop if the same recorder is still current.
 * stopRecording and onDestroy tear down in reverse: cancel the loop, stop and release the
 * recorder, null it, and interrupt the watchdog. The activity passed in must be a
 * RecorderActivity, because the error and time-limit paths cast to it.
 */
package com.landeto.recorder;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.Toast;

import java.io.File;

public class AudioRecorder implements RecorderActivity.Recorder{
	public static final String TAG = "AudioRecording";
	private boolean mIsRecording;
	private MediaRecorder mMediaRecorder;
	private VisualizerView mVisualizerView;
	/**
	 * Milliseconds; the default 10801000 is 10801 seconds.
	 */
	private int mMaxRecordDuration = 10801000;
	private Chronometer mChronometer;
	private Activity mActivity;
	private Handler mHandler;
	private Thread mWatchdog;
	
	public AudioRecorder(Activity activity) {
		mActivity = activity;
		mVisualizerView = (VisualizerView) activity.findViewById(R.id.visualizer_view);
		activity.findViewById(R.id.flash).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.camera_type).setVisibility(View.INVISIBLE);
		mChronometer = (Chronometer) activity.findViewById(R.id.chronometer_recorder);
		// Binds to the constructing thread's looper, so the visualizer loop runs on that thread.
		mHandler = new Handler();
	}

	@Override
	public void setMaxDuration(int maxDuration) {
		mMaxRecordDuration = maxDuration;
	}
	
	@Override
	public void setQuality(String quality) {
		//TODO not in use for AudioRecorder
	}
	@Override
	public boolean isRecording() {
		return mIsRecording;
	}
	@Override
	public void onDestroy() {
		Log.d(TAG , "onDestroy");
		// Cancelled first so no queued tick polls the recorder while it is being torn down.
		mHandler.removeCallbacks(updateVisualizer);
		if (mVisualizerView != null) {
			mVisualizerView.clear();
		}
		if (mMediaRecorder != null) {
			try {
				// Stop can throw when the recorder never started or captured nothing; catching it
				// lets release still run.
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.w(TAG, e);
			}
			try {
				mMediaRecorder.release();
			} catch (IllegalStateException e) {
				Log.w(TAG, e);
			}
			// Nulling makes later teardown calls and visualizer ticks skip the recorder.
			mMediaRecorder = null;
		}
		if (mWatchdog != null) mWatchdog.interrupt();
	}
	@Override
	public void startRecording() {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		File recordedFile = new File(MainManager.getInstance().getGlobals().getName());
		mMediaRecorder.setOutputFile(recordedFile.getPath());
		// The limit is set on the recorder itself; the watchdog below handles the activity side.
		mMediaRecorder.setMaxDuration(mMaxRecordDuration);

		// Any failure in setup, prepare or start lands in the catch below (64 kbps, 44.1 kHz,
		// mono).
		try {
			mMediaRecorder.setAudioEncodingBitRate(64000);
			mMediaRecorder.setAudioSamplingRate(44100);
			mMediaRecorder.setAudioChannels(1);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "startRecording", e);
			((RecorderActivity) mActivity).stop();
			((RecorderActivity) mActivity).showFregmatDialog(BaseActivity.FAIL_START_RECORD_AUDIO);
			// Returning here skips the chronometer, the flag and the watchdog, so isRecording
			// stays false.
			return;
		} 
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		mIsRecording = true;
		mHandler.post(updateVisualizer);
		Log.d(TAG , "mHandler.post(updateVisualizer)");
		// Captured so the watchdog can compare identity with whatever recorder is current when it
		// wakes.
		final MediaRecorder mediaRecorder = mMediaRecorder;
		// stops the recording once the max duration has passed, unless a new recording has started since
		mWatchdog = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Sleeps 400 ms past the limit. An interrupt only ends the sleep early; the
					// identity check below still decides.
					Thread.sleep(mMaxRecordDuration + 400);
				} catch (InterruptedException e) {
				}
				if (mediaRecorder == mMediaRecorder) {
					timeLimit();
				}
			}
		});
		mWatchdog.start();
	}
	@Override
	public void stopRecording() {
		Log.d(TAG, "stopRecording");
		mChronometer.stop();
		mHandler.removeCallbacks(updateVisualizer);
		// The amplitude history is handed to the model before the recorder is released.
		MainManager.getInstance().getModelHandler().setAmplitudes(mVisualizerView.getAmplitudesFull());
		if (mMediaRecorder != null) {
			// A stop that throws, as for a recording with no data yet, still releases the recorder.
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.w(TAG, e);
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		mIsRecording = false;
		// Wakes the watchdog, which then finds its recorder gone and ends.
		if (mWatchdog != null) mWatchdog.interrupt();
	}
	
	
	/**
	 * Polls the peak amplitude every 60 ms and reposts itself. Once the flag is false or the
	 * recorder is null, it stops rescheduling.
	 */
	private Runnable updateVisualizer = new Runnable() {
		@Override
		public void run() {
			if (mIsRecording && mMediaRecorder != null) {
				int x = mMediaRecorder.getMaxAmplitude();
				mVisualizerView.addAmplitude(x);
				mVisualizerView.invalidate();
				mHandler.postDelayed(this, 60L);
			}
		}
	};

	/**
	 * Runs on the watchdog thread, so the stop and the toast are posted to the UI thread.
	 */
	private void timeLimit() {
		if (mIsRecording) {
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((RecorderActivity) mActivity).stop();
					// Integer division gives whole seconds, e.g. 10801000 / 1000 = 10801.
					Toast toast = Toast.makeText(mActivity.getApplicationContext(), "Record is limited to " + mMaxRecordDuration / 1000 + " seconds", Toast.LENGTH_LONG);
					toast.show();
				}
			});
			
		}
	}
}
