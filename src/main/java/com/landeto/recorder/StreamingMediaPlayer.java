/*
 * Plays a local media file on a background thread. initAudio stores the path and starts a thread
 * that runs createAndPlay. createAndPlay opens the file, sets its descriptor as the data source,
 * prepares synchronously, then seeks to mStartTimeMsec and starts. mStopping is checked after the
 * data source is set, so a stop raised meanwhile skips prepare and start. Failures are reported
 * through runError with PLAYBACK_ERROR.
 */
package com.landeto.recorder;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StreamingMediaPlayer extends ExtendMediaPlayer {

	public static final String BITERATE_HEADER = "icy-br"; //$NON-NLS-1$
	public static final String AUDIO_MPEG = "audio/mpeg"; //$NON-NLS-1$
	public static final String AUDIO_OCTET_STREAM = "application/octet-stream"; //$NON-NLS-1$
	private String mMediaUrl;
	private File mSessionFile;
	private boolean mStopping;

	/**
	 * mediaUrl is used as a file path; playback starts off the calling thread, so this returns at
	 * once.
	 */
	public void initAudio(String mediaUrl) {
		Log.i(TAG, "START " + mediaUrl);
		this.mMediaUrl = mediaUrl;
		mStopping = false;
		Log.i(TAG, "Run startStreaming function");
		mSessionFile = new File( mediaUrl);
		if (mSessionFile != null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					createAndPlay();
				}
			});
			thread.start();
		}
	}
	
	public boolean createAndPlay() {
		Log.d(TAG, "createAndPlay");
		// Without an owning player or a path there is nothing to play, so the player is released
		// and the call fails.
		if (mBasePlayer == null || mMediaUrl == null) {
			release();
			return false;
		}
		if (mSessionFile == null) {
			mSessionFile = new File( mMediaUrl);
			if (mSessionFile == null) {
				Log.w(TAG, "mSessionFile == null"); //$NON-NLS-1$
				release();
				return false;
			}
		}

		// Only starts when nothing is playing and no media player exists yet; otherwise it logs
		// the state and returns false.
		if (!isPlaying() && !isMediaPlayerExist()) {
			
			// The listener mode depends on whether the owner is a VideoPlayerActivity.
			if (mBasePlayer instanceof VideoPlayerActivity) {
				setListener( true);
			} else {
				setListener( false);
			}
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream( mSessionFile);
				setDataSource(fis.getFD());
				if (mStopping) {
					Log.w(TAG, "Stopping"); //$NON-NLS-1$
					return false;
				}
				Log.i(TAG, "Prepare synchronously. Start Media Player " + mSessionFile);
				prepare();
				return startMediaPlayer();
			} catch (FileNotFoundException fne) {
				Log.e(TAG, "Can't find file. Android must have deleted it on a clean up :-(", fne); //$NON-NLS-1$
				runError(GuiEventListener.PLAYBACK_ERROR);
			} catch (Exception e) {
				Log.e(TAG, "createAndPlay", e); //$NON-NLS-1$
				runError(GuiEventListener.PLAYBACK_ERROR);
			} finally {
				// The stream is closed on every path through the try, including the early return
				// when stopping.
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						Log.e(TAG, //$NON-NLS-1$
								"onPostExecute", e); //$NON-NLS-1$
					}
				}
			}
			// An error has been reported through runError, so the call reports failure.
			return false;
		} else {
			Log.w(TAG, //$NON-NLS-1$
					"isPlaying " + isPlaying() + ", isMediaPlayerExist() " + isMediaPlayerExist()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return false;
	}
	
	private boolean startMediaPlayer() {
		Log.i(TAG, "Start Player. mStartTimeMsec " + mStartTimeMsec + ", getDuration " + getDuration());
		
		// A start beyond the file's length is refused: a start of 90000 ms in a 60000 ms file
		// returns false without playing.
		if (mStartTimeMsec > getDuration()) {
			Log.w(TAG, "mStartTimeMsec > mMediaPlayer.getDuration() " + mStartTimeMsec + ", " + getDuration());
			
			return false;
		}
		
		seekTo( mStartTimeMsec);
		
		start();
		
		return true;
	}
	
	/**
	 * Returns the path last given to initAudio.
	 */
	public String getUrl() {
		return mMediaUrl;
	}

}
