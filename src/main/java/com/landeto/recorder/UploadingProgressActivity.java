/*
 * Displays the progress of the running upload as a read-only bar and a percent label, and turns
 * every way of leaving the screen into the cancel-upload dialog. It registers itself with
 * MainManager as a GUI event listener, which is how onProgress gets its values. When the screen is
 * created, it also sends an analytics event with the recording's length in whole seconds, read
 * from the recording file.
 */
package com.landeto.recorder;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Shows upload progress. Back, Home and Cancel all open the CANCEL_UPLOAD dialog instead of
 * leaving the screen.
 */
public class UploadingProgressActivity extends BaseActivity
	implements GuiEventListener
{
	public  static final String TAG = "UploadingProgressActivity";
	private SeekBar             mSeekBar;
	private TextView            mUploadPercentView;
	private Button        mCancelUpload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar(R.string.Uploading,false);
		setContentView(R.layout.uploading_progress_view);
		
		mSeekBar = (SeekBar) findViewById(R.id.uploading_progress);
		// The seek bar is only a display, so the user can't drag it.
		mSeekBar.setEnabled(false);

		mUploadPercentView = (TextView) findViewById(R.id.uploading_percent);

		mCancelUpload   = (Button) findViewById(R.id.cancel_upload);
		mCancelUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFregmatDialog(CANCEL_UPLOAD);
			}
		});
		MainManager.getInstance().register(this);

		//track recording duration
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The duration is already whole seconds; it becomes a long to serve as the event value.
		Long duration = (long) getRecordDuration();
		easyTracker.send(MapBuilder
				.createEvent(
						DataStructure.getAccountName(),
						"TegrityRecordingAPI.Save",
						"Recording Duration",
						duration).build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			showFregmatDialog(CANCEL_UPLOAD);
		}
		return super.onOptionsItemSelected(item);
	}

	public void onProgress(final int progress) {
		mSeekBar.setProgress(progress);
		// The label is set through runOnUiThread because progress may come from a background
		// thread.
		runOnUiThread(new Runnable() {public void run() {
			mUploadPercentView.setText(progress + "%");
		}});
		Log.i(TAG, "show download progress " + progress);
	}

	@Override
	public void onBackPressed() {
		showFregmatDialog(CANCEL_UPLOAD);
	}

	//get recording duration
	private int getRecordDuration(){
		int duration = 0;
		MediaPlayer player = null;
		try {
			String fileName = MainManager.getInstance().getGlobals().getName();
			player = new MediaPlayer();
			player.setDataSource(fileName);
			player.prepare();
			// getDuration gives milliseconds, and integer division truncates, so 2,999 ms becomes
			// 2 seconds.
			duration = player.getDuration()/1000;
		} catch (Exception e) {
			// Any failure, such as a missing or unreadable file, leaves the duration at 0 and the
			// event still goes out.
			Log.e(TAG, "prepare() failed ", e);
		} finally {
			// Released in finally so the native player resources are freed on every path.
			if (player != null)
				player.release();
		}
		return duration;
	}
}
