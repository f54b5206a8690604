/*
 * Runs one audio or video recording session, configured by a URI that another activity stores in
 * the static sUri before launching this one. onCreateStart sends a launch event and parses the URI
 * into a DataStructure. A missing URI or failed validation leads to a no-scheme screen; otherwise
 * a VideoRecorder or AudioRecorder is built and the start, stop, cancel, play, camera and flash
 * buttons are wired to it. start and stop swap the visible controls, set orientation and sleep
 * blocking, and send analytics events. When sToStart is set, onResume tears the session down and
 * runs the setup again.
 */
package com.landeto.recorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * The main activity of Recorder app. Create a Recorder determine by pass
 * parameters.
 */
public class RecorderActivity extends BaseActivity {
	
	public static final String TAG = "RecorderActivity";
	/**
	 * Always false, so every start and stop click handler runs; if it were true, those buttons
	 * would do nothing.
	 */
	public static final boolean TO_NOT_RECORD = false;
	private Globals mGlobals;
	private DataStructure mDataStructure;
	protected Recorder mRecorder;
	private EasyTracker mEasyTracker;
	private ImageButton mButtonStart1;
	private ImageButton mButtonStart2;
	private ImageButton mButtonStop1;
	private ImageButton mButtonStop2;
	private ImageButton mButtonCancel1;
	private ImageButton mButtonCancel2;
	private ImageButton mButtonPlay;
	private ImageButton mCameraFacingType;
	private ImageButton mCameraFlashMode;
	/**
	 * Set false when the recorder screen is built and true in stop; onBackPressed uses it to ask
	 * for confirmation instead of cancelling straight away.
	 */
	private boolean mIsRecordCompleted;
	/**
	 * SchemaActivity sets this when it stores a new URI; onResume then rebuilds the session, and
	 * onCreateStart clears it again.
	 */
	static boolean sToStart = false;
	/**
	 * Static, so SchemaActivity can set it before this activity starts; null selects the no-scheme
	 * screen, and onStop then finishes the activity.
	 */
	static Uri sUri;
	
	/**
	 * Base contract of Recorder.
	 */
	interface Recorder {
		/**
		 * Set timer to stop record.
		 * 
		 * @param maxDurationMsec
		 *            - in milliseconds.
		 */
		void setMaxDuration(int maxDurationMsec);

		/**
		 * @param quality
		 *            - if it is Low, Medium or High (depend case it is used for
		 *            bitrate or video scale size)
		 */
		void setQuality(String quality);

		/**
		 * Start recording.
		 */
		void startRecording();

		/**
		 * Stop recording.
		 */
		void stopRecording();

		/**
		 * @return true if recording is started.
		 */
		boolean isRecording();

		/**
		 * This functions should be called on activity's onDestroyed function.
		 */
		void onDestroy();
	}

	/**
	 * All setup lives in onCreateStart so that onResume can repeat it when a new URI arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateStart();
	}
	
	void onCreateStart() {
            	// Cleared first so the onResume that follows creation does not rebuild the screen
            	// a second time.
            	sToStart = false;
        		mEasyTracker = EasyTracker.getInstance(RecorderActivity.this);
        		mEasyTracker.activityStart(RecorderActivity.this);
        		// With no URI there is nothing to record: only the no-scheme view is shown, locked
        		// to portrait, and a launch event with empty label values is sent.
        		if (sUri == null) {
        			setContentView(R.layout.no_scheme_view);
    				getActionBar().hide();
                    //set orientation by portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Uses the same key order as the label in the other branch, but with every
                    // value left empty.
                    String lebel = "account: " + "; recorderType: " + "; quality: "
							+ "; maxDuration: " + ";";
                    mEasyTracker.send(MapBuilder
							.createEvent( DataStructure.getAccountName(),
									"TegrityRecordingAPI.AppLaunch", lebel, null)
							.build());
        		} else {
                    Log.i(TAG, "mUri " + sUri);

                    // The parsed values feed the launch label, the model handler and the
                    // validation check below.
                    mDataStructure = new DataStructure();
        			mDataStructure.init(sUri);
                    String lebel = "account: " + DataStructure.getAccountName() + "; recorderType: "
                            + (mDataStructure.isVideo() ? DataStructure.VIDEO : DataStructure.AUDIO) + "; quality: "
                            + mDataStructure.getQuality() + "; maxDuration: "
                            + mDataStructure.getMaxDuration() + ";";
                    mEasyTracker.send(MapBuilder
                            .createEvent( DataStructure.getAccountName(),
                                    "TegrityRecordingAPI.AppLaunch", lebel, null)
                            .build());
                    
                    // MainManager must be initialised with this activity before its model handler
                    // and globals are used.
                    MainManager.getInstance().init(RecorderActivity.this);
					MainManager.getInstance().getModelHandler().init(mDataStructure);

					// Invalid parameters fall back to the same screen as a missing URI, and no
					// recorder is created.
					if (!mDataStructure.validateParameters()) {
						setContentView(R.layout.no_scheme_view);
						getActionBar().hide();
						//set orientation by portrait
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						mGlobals = MainManager.getInstance()
								.getGlobals();
						// The output file name depends on video versus audio; the play button and
						// the thumbnail read it back through getName.
						mGlobals.setFileName(mDataStructure.isVideo());

						VersionCheck versionCheck = new VersionCheck(RecorderActivity.this,
								mGlobals.getVersion());
						// The version check runs asynchronously, using the app version held by
						// globals.
						versionCheck.execute((Void) null, (Void) null, (Void) null);
						
						setupActionBar(R.string.Preview, true);
                        getActionBar().setIcon(R.drawable.ic_blank);
						// Builds the recorder screen, which needs mDataStructure and mGlobals set
						// above.
						onCreate();
					}

                }
	}

	/**
	 * Builds the recording screen and a new recorder from mDataStructure and mGlobals; onResume
	 * destroys the previous recorder before this can run again.
	 */
	public void onCreate() {
		setContentView(R.layout.recorder_view);
		getActionBar().hide();
		mIsRecordCompleted = false;

		// For video, the camera surface is shown, while the audio middle panel and the preview
		// image stay hidden until stop.
		if (mDataStructure.isVideo()) {
			mRecorder = new VideoRecorder(this);
			findViewById(R.id.middle_panel_layout).setVisibility(View.GONE);
			findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
			findViewById(R.id.video_preview).setVisibility(View.GONE);
		} else {
			mRecorder = new AudioRecorder(this);
			findViewById(R.id.middle_panel_layout).setVisibility(View.VISIBLE);
		}

		// The maximum duration is stored in seconds and the recorder takes milliseconds, so 60
		// becomes 60000.
		mRecorder.setMaxDuration(mDataStructure.getMaxDuration() * 1000);
		mRecorder.setQuality(mDataStructure.getQuality());
		mButtonStart1 = (ImageButton) findViewById(R.id.start_button1);
		mButtonStart1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TO_NOT_RECORD) {
					start();
				}
			}
		});
		mButtonStart2 = (ImageButton) findViewById(R.id.start_button2);
		mButtonStart2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TO_NOT_RECORD) {
					start();
				}
			}
		});

		mButtonCancel1 = (ImageButton) findViewById(R.id.cancel1);
		mButtonCancel1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancelling does not close the activity here; it passes CANCELLED to the model
				// handler's activeCallbackURL.
				MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.CANCELLED);
			}
		});
		mButtonCancel2 = (ImageButton) findViewById(R.id.cancel2);
		mButtonCancel2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.CANCELLED);
			}
		});

		mButtonStop1 = (ImageButton) findViewById(R.id.stop_button1);
		mButtonStop1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TO_NOT_RECORD) {
					stop();
				}
			}
		});

		mButtonStop2 = (ImageButton) findViewById(R.id.stop_button2);
		mButtonStop2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TO_NOT_RECORD) {
					stop();
				}
			}
		});

		mButtonPlay = (ImageButton) findViewById(R.id.play_button);
		if (mGlobals.isTablet()) {
            mButtonPlay.setImageResource(R.drawable.ic_play_circle);
		}

		mButtonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "mButtonPlay");
				// Opens playback of the file just recorded, passing its name both as URL and as
				// file name, with request code 3.
				Intent intent = new Intent(RecorderActivity.this, VideoPlayerActivity.class);
				intent.putExtra(BasePlayerActivity.URL_TAG, mGlobals.getName());
				intent.putExtra(BasePlayerActivity.IS_VIDEO, mDataStructure.isVideo());
				intent.putExtra(BasePlayerActivity.FILE_NAME, mGlobals.getName());
				intent.putExtra(BasePlayerActivity.BUFFER_TAG, true);
				startActivityForResult(intent, 3);
				mEasyTracker.send(MapBuilder.createEvent( DataStructure.getAccountName(),
						"TegrityRecordingAPI.Play", null, null).build());
			}
		});

		// The camera and flash buttons cast the recorder to VideoRecorder, so they only work in a
		// video session.
		mCameraFacingType = (ImageButton) findViewById(R.id.camera_type);
		mCameraFacingType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	Log.i(TAG, "mCameraType");
				switchCamera();
			}
		});

		mCameraFlashMode = (ImageButton) findViewById(R.id.flash);
		mCameraFlashMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	Log.i(TAG, "flash mode");
				switchFlashMode();
			}
		});

		// Any requested orientation other than portrait or reverse portrait counts as landscape
		// here.
		int orientation = mGlobals.getScreenOrientation();
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			if (!mDataStructure.isVideo()) {
				ImageView arrowImageView = (ImageView) findViewById(R.id.bottom_arrow);
				arrowImageView.setImageResource(R.drawable.ic_arrow_right);
			}

			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			RelativeLayout topPanelLayout = (RelativeLayout) findViewById(R.id.top_panel_layout);
			// In landscape the top panel takes 42% of the display width: on a 1280 px wide display
			// that is (int) 537.6 = 537.
			topPanelLayout.getLayoutParams().width = (int) (size.x * 0.42);
		} else {
			// In portrait the first control panel is shown and the second one is hidden.
			findViewById(R.id.controll_panel1).setVisibility(View.VISIBLE);
			findViewById(R.id.controll_panel2).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		// A new URI from SchemaActivity replaces the session: the current recorder is released,
		// then the whole setup runs again.
		if (sToStart) {
			if (mRecorder != null) {
				mRecorder.onDestroy();
			}
			onCreateStart();
		}
		
        // If the GUI listener is an UploadingProgressActivity, its screen is opened again so the
        // upload stays in view.
        if (MainManager.getInstance().getGuiListener() instanceof UploadingProgressActivity) {
            Intent intent = new Intent(this, UploadingProgressActivity.class);
            startActivityForResult(intent, CANCEL_UPLOAD);
            Log.i(TAG, "onResume startActivity UploadingProgressActivity");
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mEasyTracker.activityStop(this);
		// A session without a URI or video id is finished when it leaves the screen, rather than
		// being kept in the back stack.
		if (sUri == null || mDataStructure == null || mDataStructure.getVideoId() == null) {
		    finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when no valid session was set up, such as on the no-scheme screen.
		if (mRecorder != null) {
			mRecorder.onDestroy();
		}
	}

	// start recording

	public void start() {
        mRecorder.startRecording();
        // A recorder that failed to start has already shown its failure and stopped.
        if (!mRecorder.isRecording())
            return;

		// For audio, the middle panel is hidden; for video, the camera switch is removed and the
		// flash button is made invisible but keeps its space.
		if (!mDataStructure.isVideo()) {
			findViewById(R.id.middle_panel_layout).setVisibility(View.GONE);
		} else {
			mCameraFacingType.setVisibility(View.GONE);
			mCameraFlashMode.setVisibility(View.INVISIBLE);
		}

		mButtonStart1.setVisibility(View.GONE);
		mButtonStart2.setVisibility(View.GONE);
		mButtonStop1.setVisibility(View.VISIBLE);
		mButtonStop2.setVisibility(View.VISIBLE);

		int orientation = mGlobals.getScreenOrientation();
        // Fixes the requested orientation to the value from globals, so rotating the device does
        // not change the layout during recording.
        setRequestedOrientation(orientation);
		// Keeps the device awake while recording; stop releases this first.
		mGlobals.blockSleepMode(true);
		mEasyTracker.send(MapBuilder.createEvent( DataStructure.getAccountName(),
				"TegrityRecordingAPI.Record", mDataStructure.isVideo() ? DataStructure.VIDEO
						: DataStructure.AUDIO, null).build());
	}

	// stop recording
	public void stop() {
		mGlobals.blockSleepMode(false);
		mRecorder.stopRecording();
		// Once set, back and home ask for confirmation instead of cancelling straight away.
		mIsRecordCompleted = true;
		mButtonCancel1.setVisibility(View.GONE);
		mButtonCancel2.setVisibility(View.GONE);
		mButtonStop1.setVisibility(View.GONE);
		mButtonStop2.setVisibility(View.GONE);
		// Recording controls give way to the play button, and the screen returns to portrait with
		// the action bar shown.
		findViewById(R.id.top_panel_layout).setVisibility(View.GONE);
		mButtonPlay.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().show();
		
		if (mDataStructure.isVideo()) {
			findViewById(R.id.surface_camera).setVisibility(View.GONE);
			ImageView imageView = (ImageView) findViewById(R.id.video_preview);
			imageView.setVisibility(View.VISIBLE);
			// Builds a mini-size thumbnail from the recorded file to replace the camera surface;
			// if no frame can be decoded the bitmap is null and the image stays empty.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
					mGlobals.getName(), Thumbnails.MINI_KIND);
			imageView.setImageBitmap(bitmap);
		}

		mEasyTracker.send(MapBuilder.createEvent( DataStructure.getAccountName(),
				"TegrityRecordingAPI.Stop", null, null).build());
	}

	// toggle front and rear camera modes
	public void switchCamera() {
		((VideoRecorder) mRecorder).swithCamera();
		// The icon follows the camera now in use: ic_camera_back when the front camera is active,
		// ic_camera_forward otherwise.
		mCameraFacingType
				.setImageResource(((VideoRecorder) mRecorder).isFrontCamera() ? R.drawable.ic_camera_back
						: R.drawable.ic_camera_forward);
	}

	// toggle flash modes
	public void switchFlashMode() {
		int modeIconId;
		String mode;
		String type = ((VideoRecorder) mRecorder).getFlashMode();
		// Torch or on switches to off with the off icon; off, or any other mode such as auto,
		// switches to torch with the on icon.
		if (type == Camera.Parameters.FLASH_MODE_TORCH
				|| type == Camera.Parameters.FLASH_MODE_ON) {
			modeIconId = R.drawable.ic_flash_off;
			mode = Camera.Parameters.FLASH_MODE_OFF;
		} else if (type == Camera.Parameters.FLASH_MODE_OFF) {
			modeIconId = R.drawable.ic_flash_on;
			mode = Camera.Parameters.FLASH_MODE_TORCH;
		} else {
			modeIconId = R.drawable.ic_flash_on;
			mode = Camera.Parameters.FLASH_MODE_TORCH;
		}
		((VideoRecorder) mRecorder).setFalshMode(mode);
		mCameraFlashMode.setImageResource(modeIconId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Home asks for confirmation through the CANCEL_PLAYBACK dialog, and the default
			// handling still runs afterwards.
			showFregmatDialog(CANCEL_PLAYBACK);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		RelativeLayout topPanelLayout = (RelativeLayout) findViewById(R.id.top_panel_layout);
		// Reads the orientation from the current resources rather than from newConfig.
		boolean isLandscapeScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Landscape shows the second control panel, turns the audio arrow to the right and sets
		// the top panel to 42% of the width.
		if (isLandscapeScreen) {
			findViewById(R.id.controll_panel1).setVisibility(View.GONE);
			findViewById(R.id.controll_panel2).setVisibility(View.VISIBLE);
			if (!mDataStructure.isVideo()) {
				ImageView arrowImageView = (ImageView) findViewById(R.id.bottom_arrow);
				arrowImageView.setImageResource(R.drawable.ic_arrow_right);
			}
			topPanelLayout.getLayoutParams().width = (int) (size.x * 0.42);
		} else {
            // In portrait, a session without a URI or video id skips the layout changes and is
            // only passed to the base class.
            if (sUri == null || mDataStructure == null || mDataStructure.getVideoId() == null) {
                super.onConfigurationChanged(newConfig);
                return;
            }
			findViewById(R.id.controll_panel1).setVisibility(View.VISIBLE);
			findViewById(R.id.controll_panel2).setVisibility(View.GONE);
			if (!mDataStructure.isVideo()) {
				ImageView arrowImageView = (ImageView) findViewById(R.id.bottom_arrow);
				arrowImageView.setImageResource(R.drawable.ic_arrow_down);
			}
			// In portrait the top panel takes the full display width.
			topPanelLayout.getLayoutParams().width = size.x;
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
        // Without a valid session, back behaves as default and the activity is finished.
        if (sUri == null || mDataStructure == null || mDataStructure.getVideoId() == null) {
            super.onBackPressed();
            finish();
        } else {
            Log.i(TAG, "onBackPressed");
            // Once recording is complete or in progress, back asks for confirmation; before
            // recording starts it cancels at once through the callback.
            if (mIsRecordCompleted) {
                showFregmatDialog(CANCEL_PLAYBACK);
            }
            else if (mRecorder != null && mRecorder.isRecording()) {
                showFregmatDialog(CANCEL_PLAYBACK);
            } else {
                MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.CANCELLED);
            }
        }
	}

}
