/*
 * A MediaPlayer that adds up wall-clock play time and pause time across start, pause and stop,
 * connects its callbacks to a BasePlayerActivity, and passes playback errors on to it. A non-zero
 * mStartPlayTime marks an open play span, and a non-zero mStartPauseTime marks an open pause span;
 * each change of state adds the open span to its total and resets the marker to 0. Call init, then
 * setSurfaceHolder for video, then setListener, before setDataSourcePrepare. release clears the
 * activity reference so later errors are dropped.
 */
package com.landeto.recorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class ExtendMediaPlayer extends MediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	protected static final String TAG = "ExtendMediaPlayer";
	
	private long mTotalPlayTime; // we start from zero here
	/**
	 * Start of the current play span; 0 when none is open.
	 */
	private long mStartPlayTime;
	/**
	 * Start of the current pause span; 0 when not paused.
	 */
	private long mStartPauseTime;
	private long mTotalPauseTime; // we start from zero here
	/**
	 * The value most recently returned by getTotalPlayTime.
	 */
	private long mLastTotalPlayTime;
	/**
	 * Set only through setPrepared and cleared by release.
	 */
	protected boolean mIsPrepared = false;
	protected SurfaceHolder mSurfaceHolder;
	protected Context mContext;
	protected BasePlayerActivity mBasePlayer;
	protected int mStartTimeMsec;


	public ExtendMediaPlayer() {
		super();
	}

	public void init(BasePlayerActivity basePlayer, Context context) {
		mContext = context;

		mBasePlayer = basePlayer;
	}

	@Override
	public void start() {
		super.start();
		// Closes any pause span: paused at 10000 and started at 13000 adds 3000 to the pause
		// total.
		mStartPlayTime = System.currentTimeMillis();
		if (mStartPauseTime != 0) {
			mTotalPauseTime += System.currentTimeMillis() - mStartPauseTime;
			mStartPauseTime = 0;
		}
	}

	@Override
	public void stop() {
		try {
			// mStartPauseTime is set while paused, so a paused player is stopped too.
			if (isPlaying() || mStartPauseTime != 0) {
				Log.i(TAG, "Stop Player");
				// Adds the open play span before stopping, so time played up to the stop is
				// counted.
				if (mStartPlayTime != 0) {
					mTotalPlayTime += System.currentTimeMillis() - mStartPlayTime;
					mStartPlayTime = 0;
				}
				super.stop();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "No items in Media player List, " + e.getMessage());
		}

	}

	public void onDestroy() {
		// Stops playback but does not release the native player.
		stop();
		// Just make sure everything gets freed
		System.runFinalization();

	}

	@Override
	public void pause() {
		super.pause();
		// Also closes the open play span, so play time stops growing while paused.
		mStartPauseTime = System.currentTimeMillis();
		if (mStartPlayTime != 0) {
			mTotalPlayTime += System.currentTimeMillis() - mStartPlayTime;
			mStartPlayTime = 0;
		}
	}

	public long getLastTotalPlayTime()
	{
		return mLastTotalPlayTime;
	}

	/**
	 * Adds the open span and restarts it at the current time, so repeated calls do not count it
	 * twice: started at 1000, a call at 4000 adds 3000, and a call at 6000 adds 2000 more.
	 */
	public long getTotalPlayTime() {
		if (mStartPlayTime != 0) {
			mTotalPlayTime += System.currentTimeMillis() - mStartPlayTime;
			mStartPlayTime = System.currentTimeMillis();
		}
		mLastTotalPlayTime = mTotalPlayTime;
		return mTotalPlayTime;
	}

	public long getTotalPauseTime() {
		if (mStartPauseTime != 0) {
			mTotalPauseTime += System.currentTimeMillis() - mStartPauseTime;
			mStartPauseTime = System.currentTimeMillis();
		}
		return mTotalPauseTime;
	}

	/**
	 * Returns true once preparation is queued, not once it has finished; completion arrives
	 * through the OnPreparedListener set in setListener. Any exception from setDataSource or
	 * prepareAsync gives false.
	 */
	public boolean setDataSourcePrepare(String movieString) {
		boolean toReturn = false;
		try {
			setDataSource(movieString);
			prepareAsync(); // prepare the Movie Playback surface.
			toReturn = true;

		}
		catch (Exception e) {
			Log.e(TAG, "setDataSource", e);
			toReturn = false;
		}

		return toReturn;
	}


	public void setSurfaceHolder(SurfaceHolder holder) {
		mSurfaceHolder = holder;
	}


	/** Set the player listeners and the audio stream type for this session to play back. */
	public void setListener(boolean isFullVideo)
	{
		// Registers a callback to be invoked when media player is done playing current song.
		setOnCompletionListener(mBasePlayer);
		setOnPreparedListener(mBasePlayer);

		// Registers a callback to be invoked when an error has happened during an asynchronous operation.
		setOnErrorListener(this);
		// Info and error callbacks stay in this class, while the others go to the activity.
		setOnInfoListener(this);
		setOnSeekCompleteListener(mBasePlayer);

		setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The video branch casts mBasePlayer to VideoPlayerActivity and uses the holder from
		// setSurfaceHolder, so both must be in place first.
		if (isFullVideo) {
			setDisplay(mSurfaceHolder);
			setOnBufferingUpdateListener((VideoPlayerActivity)mBasePlayer);
			// Registers a callback for video size change events
			setOnVideoSizeChangedListener((VideoPlayerActivity)mBasePlayer);
			setScreenOnWhilePlaying(true);
		}
		else {
			// Keep the screen bright while playing the audio file.
			setWakeMode(mBasePlayer, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
		}
	}

	public void releaseListener()
	{
		// Completion, error and info listeners are left registered.
		setOnPreparedListener(null);
		setOnSeekCompleteListener(null);
		if (mBasePlayer instanceof VideoPlayerActivity)
		{
			setOnBufferingUpdateListener(null);
			setDisplay(null);
			setOnVideoSizeChangedListener(null);
		}
	}


	/** {@inheritDoc} */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		String reason;
		// Only logs; returning false reports the info as not handled.
		switch(what) {
			case MediaPlayer.MEDIA_INFO_UNKNOWN: reason = "Unspecified media player info"; break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: reason = "Video is too complex for the decoder; can't decode frames fast enough"; break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: reason = "Media has been improperly interleaved, e.g. all the video samples first then all the audio ones"; break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: reason = "Media cannot be seeked, e.g. live stream"; break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: reason = "A new set of metadata is available"; break;
			default: reason = "???";
		}
		Log.i(TAG, "onInfo what=" + what + " extra=" + extra + " reason=" + reason);
		return false;
	}


	/** {@inheritDoc} */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		String reason;
		switch(what) {
			case MEDIA_ERROR_UNKNOWN:
				reason = "Unspecified media player error";
				break;
			case MEDIA_ERROR_SERVER_DIED:
				reason = "Media server died";
				break;
			case MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			case 800:
			case 801:
			case 802:
				reason = "";
				break;

			default:
				reason = "???";
		}
		Log.e(TAG, "onError what=" + what + " extra=" + extra + " reason=" + reason);

		// Every error code, known or not, reaches the activity as PLAYBACK_ERROR. Returning false
		// also makes MediaPlayer call the OnCompletionListener.
		runError(GuiEventListener.PLAYBACK_ERROR);
		return false;
	}

	void runError(int guiEvenType)
	{
		// Drops the error before init and after release, since release nulls mBasePlayer.
		if (mContext != null && mBasePlayer != null)
		{
			mBasePlayer.onError(guiEvenType);
		}
	}

	public void setStartTimeMsec(int startTimeMsec)
	{
		mStartTimeMsec = startTimeMsec;
	}

	public int getStartTimeMsec()
	{
		return mStartTimeMsec;
	}

	public boolean isMediaPlayerExist()
	{
		return mIsPrepared;
	}

	public void setPrepared()
	{
		mIsPrepared = true;
	}

	@Override
	public void prepare() throws IOException {
		try {
			super.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare", e);
			throw e;
		}
	}

	@Override
	public void release()
	{
		// Cleared before the native release so that a late onError no longer reaches the activity.
		mBasePlayer = null;

		mIsPrepared = false;
		super.release();
	}
}
