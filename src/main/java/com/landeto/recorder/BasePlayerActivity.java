/*
 * Abstract base for playback screens, acting as the MediaPlayerControl behind a MediaController.
 * It reads its settings from saved state or intent extras into mExtras: video flag, file name,
 * URL, buffered mode and start time. It then creates either a streaming or a plain
 * ExtendMediaPlayer. mExtras is the single store that carries state across recreation.
 * onSaveInstanceState adds the current position and pause state, and startPlayback reads them back
 * to resume paused or playing. In streaming mode, onProgress starts playback once the download
 * completes. Subclasses supply clean(), which onDestroy calls before releasing the player.
 */
package com.landeto.recorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public abstract class BasePlayerActivity extends BaseActivity implements
		 MediaPlayer.OnSeekCompleteListener,
		 MediaPlayer.OnCompletionListener,
		 MediaPlayer.OnPreparedListener,
		 View.OnClickListener,
		 View.OnLongClickListener,
		MediaController.MediaPlayerControl {

	protected static final String TAG = "Player";
	/**
	 * Static so the choice survives recreation and applies to every player activity in the
	 * process.
	 */
	private static boolean sIsFullscreen = true;
	protected MediaController mMediaController;
	protected String mMovieString;
	protected boolean mIsPlaying = false;
	protected final static int WITHIN_MSEC_DONT_SEEK = 3*1000;
	protected ExtendMediaPlayer mMediaPlayer;
	
	protected Bundle mExtras;
	public static final String IS_VIDEO				=	"isVdeo";
	public static final String FILE_NAME			=	"fileName";
	public static final String IS_PAUSING			=	"is pausing";
	public static final String PAUSE_STATE_TAG		=	"pauseStateTime";
	public static final String NOT_FIRST_TIME_TAG	=	"notFirstTime";

	protected abstract void clean(); 
	public static final String URL_TAG = "url";
	public final static String BUFFER_TAG 			= "buffer";
	public final static String START_TIME_TAG 		= "startTimeMsec";
	protected boolean mIsVideo;

	protected String mFileName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the intent because onSaveInstanceState copies all extras into it.
		// Either source must be non-null.
		mExtras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		
		mIsVideo = mExtras.getBoolean(IS_VIDEO);
		mFileName = mExtras.getString(FILE_NAME);
				mMovieString = mExtras.getString(URL_TAG);
		if (sIsFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		mMediaController = new MediaController(this);
		Log.d(TAG, "onCreate extras.size=" + mExtras.size() + " movieString=" + mMovieString);
		onCreateMediaPlayer();
	}

	protected void onCreateMediaPlayer() {
		// Buffered mode selects StreamingMediaPlayer; startPlayback casts to that type, so it
		// needs this branch.
		if (mExtras.getBoolean(BUFFER_TAG)) {
			mMediaPlayer = new StreamingMediaPlayer();
		} else {
			mMediaPlayer = new ExtendMediaPlayer();
		}
		mMediaPlayer.init(this, this);
		// An absent key gives 0, which starts from the beginning.
		mMediaPlayer.setStartTimeMsec(mExtras.getInt(START_TIME_TAG));
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Extras are copied first so the recreated activity sees the same settings; the flags
		// below then override them.
		outState.putAll(mExtras);
		outState.putBoolean(NOT_FIRST_TIME_TAG, true);
		outState.putBoolean(PAUSE_STATE_TAG, !mIsPlaying);
		// The position is saved only when a player exists; otherwise the copied start time stays.
		if (mMediaPlayer.isMediaPlayerExist()) {
			mMediaPlayer.releaseListener();
			outState.putInt(START_TIME_TAG, getCurrentPosition());
		}
		Log.d(TAG, "onSaveInstanceState outState.size=" + outState.size() + ", time=" + mMediaPlayer.getStartTimeMsec());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlayer.setPrepared();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// The pause state is kept in extras so it is carried into later saved state.
		mExtras.putBoolean(IS_PAUSING, !isPlaying());
		if (isPlaying()) {
			mMediaController.updatePausePlay();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isMediaPlayerExist()) {
				// While a player exists, completion handling runs first. Then the subclass cleans
				// up before the player and controller are released.
				onCompletion(mMediaPlayer);
			}
			clean();
			mMediaPlayer.release();
			mMediaController.onDestroy();
		}
	}

	/**
	 * Resumes the existing player if it already holds this URL (staying paused
	 * if it was paused), otherwise starts loading the audio stream.
	 */
	protected void startPlayback(boolean isVideoPlayer ) {
		// Set up front and cleared below when resuming into a paused state.
		mIsPlaying= true;
		if (mMediaPlayer.isMediaPlayerExist() && mMovieString.equals(((StreamingMediaPlayer)mMediaPlayer).getUrl())) {

			mMediaPlayer.setListener(isVideoPlayer);

			// The saved pause flag is consumed once: cleared here so a later call plays.
			if (mExtras.getBoolean(PAUSE_STATE_TAG) ){ 
				mExtras.putBoolean( PAUSE_STATE_TAG, false);
				mIsPlaying = false;	
			} else {
				mMediaPlayer.start();
			}
		} else {
			Log.d(TAG, "startPlayback slides");
			((StreamingMediaPlayer)mMediaPlayer).initAudio(mMovieString);
		}

	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "onLowMemory");
	}


	
	public void onControllerHide() {
		try {
			mMediaController.hide();
		} catch (Exception e) {
			Log.d(TAG ,"onControllerHide" , e);
		}
	}


	/**
	 * Starts at -1 so the first computed value is always logged; later values are logged only on
	 * change.
	 */
	private int oldBufferPercentage = -1;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged " + newConfig.orientation);
	}
	
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		int percentage;
		// Buffered mode reports 100; otherwise the value is playback progress, e.g. 30000 of
		// 120000 ms gives 25. A zero duration reports 0.
		if (mMediaPlayer.isMediaPlayerExist() && mExtras.getBoolean(BUFFER_TAG)) {
			percentage = 100;
		} else {
			if (!mMediaPlayer.isMediaPlayerExist() || mMediaPlayer.getDuration() == 0){
				percentage = 0;
			} else {
				percentage = mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration();
			}	
			if (percentage != oldBufferPercentage) {
				oldBufferPercentage = percentage;
				Log.d(TAG, "getBufferPercentage=" + percentage);
			}
		}

		return percentage;
	}
	
	@Override
	public int getCurrentPosition() {
		return !mMediaPlayer.isMediaPlayerExist() ? 0 : mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return !mMediaPlayer.isMediaPlayerExist() ? 0 : mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		// Reports the activity's own flag, not the player's state, guarded by the player's
		// existence.
		return !mMediaPlayer.isMediaPlayerExist() ? false : mIsPlaying;
	}	
	@Override
	public boolean isVideo() {
		return mIsVideo;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion currentPosition=" + mMediaPlayer.getCurrentPosition());
		if (isPlaying()) {
			mMediaController.updatePausePlay();
		}
	}

	
	public void onProgress(int fileID, long read, long length ) {
		// Fires only for this URL (file id equals the URL's hash), a streaming player, a finished
		// download with non-zero length, and an idle or absent player. Example: read 5000 of
		// length 5000 proceeds, while length 0 never does.
		if (fileID == mMovieString.hashCode() && mMediaPlayer instanceof StreamingMediaPlayer && read == length && length != 0 // finish download
				&& (!mMediaPlayer.isMediaPlayerExist() || !mMediaPlayer.isPlaying()) ) {
			// createAndPlay runs off the calling thread; a false result finishes the activity.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (!((StreamingMediaPlayer)mMediaPlayer).createAndPlay()) {
						finish();
					}
				}
			}).start();
		}		
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		// A tap toggles the controller; a failing show is logged rather than propagated.
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			try {
				mMediaController.show();
			} catch (Exception e) {
				Log.i(TAG , "onClick", e);
			}
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Flips the static flag and swaps the two window flags so only one of them is set.
		sIsFullscreen = !sIsFullscreen;
		Log.i(TAG, "onLongClick isFullscreen " + sIsFullscreen);
		if (sIsFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return true;
	}


	public void refreshMediaController() {
		// Re-shows the controller only while it is visible and the player is not playing.
		if (mMediaController.isShowing()  && !mMediaPlayer.isPlaying()) {
			mMediaController.show();
		}
		
	}
    /**
     * Can check the result code to see what happened.
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.v(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

    }
	
	public void orientationChanged() {
		// Landscape switches to portrait; any other orientation switches to landscape.
		boolean isLandscape =getResources().getConfiguration().orientation== 
				Configuration.ORIENTATION_LANDSCAPE;
		setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		
	}

	

}
