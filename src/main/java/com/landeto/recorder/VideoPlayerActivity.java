/*
 * Plays one recording through the base activity's player wrapper and media controller: video on a
 * SurfaceView scaled to fit its container, or audio with an amplitude visualizer whose cursor
 * follows the playback position. Preparation runs in mediaPlayerPrepare and does nothing until the
 * surface exists, so surfaceCreated drives it and onStart/onResume only repeat it later.
 * onPrepared either starts at once when the requested start time is near the beginning, or waits
 * until buffering reaches a target percent, stalls, or goes quiet for six seconds, and then seeks
 * to the start time. Playback itself starts only in startVideoPlayback, which waits until the
 * initial seek is done, nothing is playing and, for video, the frame size is known; onPrepared,
 * onSeekComplete and onVideoSizeChanged all call it, so whichever satisfies the last condition
 * starts playback. mIsPrepared, mIsInitialSeekUnstarted and mIsVideoSizeKnown are shared by these
 * callbacks and reset on each prepare with a surface.
 */
package com.landeto.recorder;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VideoPlayerActivity extends BasePlayerActivity implements MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener,
                                                                 MediaPlayer.OnBufferingUpdateListener, SurfaceHolder.Callback
{
	/**
	 * Stays 0 until onCompletion stores the position reached there; from then on the visualizer
	 * treats that position as 100 percent instead of asking the player for its duration.
	 */
	private int mDuration;
	/**
	 * If no buffering update arrives within this many milliseconds while the initial seek is
	 * pending, mStoppedBufferingTask starts the seek anyway.
	 */
	private static final int	WITHIN_MSEC_BUFFERING_STOPPED = 6000;
	private static final int	STALLED_TIMES = 6; // how many times we end up with same percentage.
	private SurfaceHolder		mHolder;
	private Handler				mStoppedBufferingHandler;
	/**
	 * Buffer percent that onPrepared requires before the initial seek; onBufferingUpdate compares
	 * each report against it.
	 */
	private int					mBufferedEnough;
	/**
	 * Counts buffering reports that repeat the previous percent below the target; a different
	 * percent resets it, and so does mediaPlayerPrepare.
	 */
	private int					mStalledCount;
	/**
	 * While true, startVideoPlayback refuses to start; it is cleared when the initial seek
	 * completes, when onPrepared skips the seek, or when resuming in the paused state.
	 */
	protected boolean			mIsInitialSeekUnfinished = true;
	/**
	 * While true, buffering reports and the timeout may still trigger the seek; startInitialSeek
	 * clears it so the seek is issued only once per prepare.
	 */
	protected boolean			mIsInitialSeekUnstarted = true;
	private Handler mVisualizerHandler; 
	private VisualizerView 		mVisualizerView;
	/**
	 * Last cursor value drawn, so the view is redrawn only when the whole-percent value changes.
	 */
	private float 	mPlaybackPercent;
	protected int 				mPrevBufferPercent;
	
	/**
	 * Runs on the main thread through mStoppedBufferingHandler; each buffering report below target
	 * removes and re-posts it, so it fires only after a quiet period.
	 */
	private Runnable			mStoppedBufferingTask = new Runnable()
								{
									@Override
									public void run()
									{
										Log.d(TAG, "mStoppedBufferingTask");
										if (mIsInitialSeekUnstarted)
											startInitialSeek();
									}
								};

    /**
     * Reposts itself every 60 ms whether or not a player exists; only onDestroy stops the loop.
     */
    private Runnable	updateVisualizer = new Runnable() {
        @Override
        public void run() 
        {
        	if (mMediaPlayer.isMediaPlayerExist())
        	{
            	int duration = mDuration > 0 ? mDuration : mMediaPlayer.getDuration();   
                // Integer division happens before the float conversion, so the cursor moves in
                // whole percents; the position times 100 is computed in int. A player that reports
                // no duration leaves the cursor at 0.
                float percent = duration > 0 ? (mMediaPlayer.getCurrentPosition() * 100) / (duration) : 0;
                // Caps the cursor when the reported position passes the duration being used.
                if (percent > 100) percent = 100;
                if (mPlaybackPercent != percent)
                {
                    mVisualizerView.setCurser(percent);
                    mVisualizerView.invalidate();
                    mPlaybackPercent = percent;
                }
        	}
        	mVisualizerHandler.postDelayed(this, 60);
        }
    };
	
	@Override
    public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
        setContentView(R.layout.video_player);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface);
	    // All view and player wiring depends on the controller the base class created; without it
	    // the holder, handlers and visualizer stay null.
	    if (mMediaController != null)
	    {
			View videoContainer = findViewById(R.id.video_container);
			TextView title = (TextView) findViewById(R.id.image_title);
			title.setText("Preview");
	        mMediaController.setMediaPlayer(this);
	        mMediaController.setAnchorView((FrameLayout) videoContainer);
	        surfaceView.setOnClickListener(this);
	        surfaceView.setOnLongClickListener(this);
	        // Registering this activity as the holder callback is what later triggers
	        // mediaPlayerPrepare through surfaceCreated.
	        mHolder = surfaceView.getHolder();
	        mHolder.addCallback(this);
	        mMediaPlayer.setSurfaceHolder(mHolder);

			mStoppedBufferingHandler = new Handler();
			
			//for sound
			if (!mIsVideo)
			{ 
		        // Audio only: the visualizer is filled with the stored amplitudes and the cursor
		        // loop starts at once.
		        mVisualizerView = (VisualizerView) findViewById(R.id.visualizer_player_view);
		        mVisualizerView.setAmplitudes(MainManager.getInstance().getModelHandler().getAmplitudes());
		        mVisualizerView.invalidate();
				mVisualizerHandler = new Handler();
		        mVisualizerHandler.post(updateVisualizer);
			}
			setupActionBar(R.string.Preview, true);
					
	    }
    }
	    
	/**
	 * mIsSurfaceCreated gates mediaPlayerPrepare; mIsVideoSizeKnown gates startVideoPlayback for
	 * video.
	 */
	private boolean 		mIsVideoSizeKnown = false;
	private boolean 		mIsSurfaceCreated = false;
	private boolean 		mIsSurfaceDestroed = false;
	private boolean 		mIsPrepared = false;
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		super.onPrepared(mp);
		// We give the mediaplayer good 5% to buffer after prepared before starting.
		
		mIsPrepared = true;
		
		int startTimeMsec = mMediaPlayer.getStartTimeMsec();
		// A start time below the base class threshold plays from zero with no seek, so both
		// initial-seek flags are cleared before starting.
		if (startTimeMsec < WITHIN_MSEC_DONT_SEEK)
		{
			//if you are selecting start time in the beginning, no need to start play back from server.
			Log.d(TAG, "onPrepared skipping seek. startTimeMsec=" + startTimeMsec);
			mIsInitialSeekUnfinished = false;
			mIsInitialSeekUnstarted = false; 
			mMediaPlayer.setStartTimeMsec(0);
			startVideoPlayback();
		}
		else
		{
			int overallMovieLengthMsec = mMediaPlayer.getDuration();
			// Target is the start time's share of the length plus 5 points, e.g. 30,000 of 120,000
			// ms gives 25 + 5 = 30 percent; a length of 0 gives 5, and a start near the end, such
			// as 118,000 of 120,000 (98 + 5), is capped to 99.
			mBufferedEnough = overallMovieLengthMsec != 0 ? startTimeMsec * 100 / overallMovieLengthMsec + 5 : 5;
			if (mBufferedEnough > 99)
				mBufferedEnough = 99;
			Log.d(TAG, "onPrepared buffering to " + mBufferedEnough + "%, later seeking to startTimeMsec=" + startTimeMsec + " of " + overallMovieLengthMsec);
			// Arms the quiet-period timeout in case no buffering reports arrive at all.
			mStoppedBufferingHandler.postDelayed(mStoppedBufferingTask, WITHIN_MSEC_BUFFERING_STOPPED);
		}
		
		// Clearing mIsInitialSeekUnfinished here means onSeekComplete will not start playback, and
		// startVideoPlayback no longer waits for the seek.
		if (mExtras.getBoolean(IS_PAUSING))
		{
			mIsInitialSeekUnfinished = false;
			if (isPlaying())
				mMediaController.updatePausePlay();
			else
			{
				mMediaController.updatePausePlay();
				mMediaController.updatePausePlay();
			}
		}
			
	}
	
	@Override
    protected void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart");
		if (mIsSurfaceDestroed)
		{
			mIsSurfaceDestroed = false;	
		}
		// Does nothing until the surface exists; on first start surfaceCreated performs the
		// prepare.
		mediaPlayerPrepare();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		if (!mMediaPlayer.isMediaPlayerExist())
			mediaPlayerPrepare();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The visualizer handler exists only for audio, so only that case has a loop to remove.
		if (!mIsVideo)
			mVisualizerHandler.removeCallbacks(updateVisualizer);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		mDuration = mMediaPlayer.getCurrentPosition();
		super.onCompletion(mp);
	}
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mMediaPlayer.isMediaPlayerExist())
		{
			// On devices whose manufacturer name does not match this prefix, the player is rebuilt
			// at the current position and re-attached to the same surface.
			if (!(android.os.Build.MANUFACTURER.startsWith("sams")))
			{
				int pos = mMediaPlayer.getCurrentPosition();
				mMediaController.updatePausePlay();
				mMediaPlayer.release();
				onCreateMediaPlayer();
				mMediaPlayer.setStartTimeMsec(pos);
				mMediaPlayer.setSurfaceHolder(mHolder);
				Log.d(TAG, "restart devise " + android.os.Build.MODEL + ", version " + android.os.Build.VERSION.SDK_INT);
			}
		}
		else
		{
	        // With no player, the activity relaunches itself with the same URL, start time and
	        // buffer flag, then finishes.
	        Intent intent = new Intent(this, VideoPlayerActivity.class);
	        intent.putExtra(URL_TAG, mExtras.getString(URL_TAG));
	        intent.putExtra(START_TIME_TAG, mExtras.getInt(START_TIME_TAG));
	        intent.putExtra(BUFFER_TAG, mExtras.getBoolean(BUFFER_TAG));
	        startActivityForResult(intent, 21);
			finish();
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (mIsVideo)
		{
	        int orientation = newConfig.orientation;
	        try
	        {
	        	boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
	        	int vw = mMediaPlayer.getVideoWidth();
	        	int vh = mMediaPlayer.getVideoHeight();
	        	int vcw = getResources().getDisplayMetrics().widthPixels;
	        	// In portrait the video area is taken as 35 percent of the screen height, e.g.
	        	// 1920 * 35 / 100 = 672 px; landscape uses the full height.
	        	int vch = isLandscape ? getResources().getDisplayMetrics().heightPixels : getResources().getDisplayMetrics().heightPixels * 35 / 100;
	        	if (android.os.Build.MANUFACTURER.startsWith("Amazon"))
	        	{
	        		// Devices matching this manufacturer prefix get 20 pixels less height.
	        		vch -= 20;
	        	}
		        onVideoSizeChanged(vw, vh, vcw, vch);
	        }
	        catch (Exception x)
	        {
	        	Log.e(TAG, "onConfigurationChanged", x);
	        }
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// A zero or negative size would divide by zero in the scaling below, so such reports are
		// only logged.
		if (width > 0 && height > 0)
		{
			View videoContainer = findViewById(R.id.video_container);
			int containerWidth = videoContainer.getWidth();
			int containerHeight = videoContainer.getHeight();
			
			onVideoSizeChanged(width, height, containerWidth, containerHeight);
			
			// Knowing the size satisfies the last condition of startVideoPlayback for video.
			startVideoPlayback();
		}
		else
		{
			Log.w(TAG, "onVideoSizeChanged invalid width or height");
		}
	}

	private void onVideoSizeChanged(int width, int height, int containerWidth, int containerHeight)
	{
		// Fits the video inside the container with its aspect kept by using the smaller ratio:
		// 1280x720 in 1080x1920 gives ratios 0.84375 and about 2.67, so the surface becomes
		// 1080x607 (607.5 truncated).
		double widthRatio = (double)containerWidth / width;
		double heightRatio = (double)containerHeight / height;
		double ratio = Math.min(widthRatio, heightRatio);
		
		int newWidth = (int)(width * ratio);
		int newHeight = (int)(height * ratio);
		
		FrameLayout surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
		FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		surfaceContainer.setLayoutParams(fllp);
		
		mIsVideoSizeKnown = true;
		
		Log.d(TAG, "onVideoSizeChanged"
					+" width="+width+" height="+height
					+" containerWidth="+containerWidth+" containerHeight="+containerHeight
					+" newWidth="+newWidth+" newHeight="+newHeight
				);
		
		// Plays for about 360 msec and then pauses on the main thread, so a frame shows on the
		// resized surface.
		if (mMediaPlayer.isMediaPlayerExist() && !mMediaPlayer.isPlaying())
		{
			start();
			new Thread(new Runnable()
			{
			    public void run() 
			    {
			    	try
			    	{
			    		Thread.sleep(360);
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								pause();
							}
						});
					}
			    	catch (Exception x)
			    	{
			    		// Ignore
			    	}
			    }
			  }
			).start();
		}
	}

	// called to update the display of a segmented bar on the media controller
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Reports before onPrepared are only logged and do not drive the initial seek.
		if (mIsPrepared == false)
			Log.w(TAG, "Weird. onBufferingUpdate while !isPrepared");
			
		else if (mIsInitialSeekUnstarted)
		{
			// Each report cancels the pending timeout; it is re-armed below unless the seek starts
			// now.
			mStoppedBufferingHandler.removeCallbacks(mStoppedBufferingTask);
			boolean reset = true;
			
			if (percent >= mBufferedEnough)
			{
				// Once we're buffered enough somehow mStoppedBufferingHandler seems to be closely
				// following in which case we are done.
				Log.d(TAG, "onBufferingUpdate bufferedEnough=" + mBufferedEnough + " percent=" + percent);
				reset = false;
			}
			else if (percent == mPrevBufferPercent)
			{
				// Skip if buffer stalling for a while (the site in the sky isn't buffering)
				mStalledCount++;
				// Six repeated reports in a row at the same percent count as a stall, and the seek
				// starts without reaching the target.
				if (mStalledCount >= STALLED_TIMES)
				{
					Log.d(TAG, "onBufferingUpdate stalled " + mStalledCount + " times at percent=" + percent);
					reset = false;
				}
			}
			else
				mStalledCount = 0;
			
			if (reset)
			{
				Log.v(TAG, "onBufferingUpdate mStoppedBufferingHandler.postDelayed");
				mStoppedBufferingHandler.postDelayed(mStoppedBufferingTask, WITHIN_MSEC_BUFFERING_STOPPED);						
			
			}
			else
			{
				startInitialSeek();
			}
		}
		
		// Logs at debug level when a 20-percent boundary is crossed, e.g. 38 to 41 gives 1 then 2;
		// other changes log at verbose level, except a report of 100.
		if (percent / 20 > mPrevBufferPercent / 20)
			Log.d(TAG, "onBufferingUpdate percent=" + percent);
		
		else if (percent != 100)
			Log.v(TAG, "onBufferingUpdate percent=" + percent);
		
		mPrevBufferPercent = percent;
		// The stored percent feeds getBufferPercentage, which the refreshed controller reads.
		refreshMediaController();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Log.d(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceDestroyed");
		mIsSurfaceCreated = false;
		// With the flag cleared, mediaPlayerPrepare does nothing until the surface is created
		// again.
		mIsSurfaceDestroed = true;
		if (mMediaPlayer.isMediaPlayerExist())
		{
			// The position is kept in mExtras under START_TIME_TAG while the surface is gone.
			mExtras.putInt(START_TIME_TAG, getCurrentPosition());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceCreated");
		mIsSurfaceCreated = true;
		mediaPlayerPrepare();
	}
	
	/**
	 * MediaPlayerControl functions
	 * @see MediaPlayerControl
	 */
	@Override
	public int getBufferPercentage()
	{
		// When the buffer flag is set and a player exists, the controller shows the buffer as
		// full; otherwise it shows the last reported percent.
		return mMediaPlayer.isMediaPlayerExist() && mExtras.getBoolean(BUFFER_TAG) ? 100 : mPrevBufferPercent;
	}
	
	@Override
	public void preview()
	{
		
	}
	

	@Override
	public void next()
	{
		
	}
	@Override
	public void pause()
	{
		// Checking mIsPlaying keeps that flag in step with the player, so pausing twice does
		// nothing.
		if (mMediaPlayer.isMediaPlayerExist() && mIsPlaying)
		{
			Log.d(TAG, "pause");
			mIsPlaying = false;
			mMediaPlayer.pause();
		}
	}
	
	@Override
	public void seekTo(int pos)
	{
		if (mMediaPlayer.isMediaPlayerExist())
		{
			Log.d(TAG, "seekTo " + pos + " currentPosition=" + mMediaPlayer.getCurrentPosition());
			mMediaPlayer.seekTo(pos);
		}
	}

	@Override
	public void start()
	{
		if (mMediaPlayer.isMediaPlayerExist() && !mIsPlaying)
		{
			Log.d(TAG, "start");
			startVideoPlayback();
		}
		// The visualizer is redrawn even when playback could not start.
		if (mVisualizerView != null)
			mVisualizerView.invalidate();
	}

	protected void startInitialSeek()
	{
		if (mMediaPlayer.isMediaPlayerExist())
		{
			// If no player exists, the flag stays set so a later buffering report or timeout can
			// retry; the seek's completion reaches onSeekComplete.
			mIsInitialSeekUnstarted = false;
			mMediaPlayer.seekTo(mMediaPlayer.getStartTimeMsec());
		}
	}
	
	/**
	 * MediaPlayer event listeners 
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		Log.d(TAG, "onSeekComplete startTimeMsec=" + mMediaPlayer.getStartTimeMsec()
				 + " currentPosition=" + mp.getCurrentPosition() + ";" + mMediaPlayer.getCurrentPosition()
				 + " isMpPlaying=" + mp.isPlaying() + " isPlaying=" + mIsPlaying);
		// Only the completion of the initial seek starts playback; seeks made later through the
		// controller leave the play state alone.
		if (mIsInitialSeekUnfinished)
		{
			mIsInitialSeekUnfinished = false;
			startVideoPlayback();							
		}
	}

	public void mediaPlayerPrepare()
	{
		if (mIsSurfaceCreated)
		{
			// Resets the per-prepare state that onPrepared and onBufferingUpdate depend on.
			mPrevBufferPercent = 0;
			mStalledCount = 0;
			mIsPrepared = false;
			mIsInitialSeekUnstarted = true;
			mIsVideoSizeKnown = false;
							
			if (mExtras.getBoolean(BUFFER_TAG))
			{
				if (isVideo())
				{
					startPlayback(true);
					try 
					{
						// Blocks the calling thread for 100 ms between start and pause, so
						// playback runs briefly before it is paused.
						Thread.sleep(100);
					} 
					catch (InterruptedException e) {}
					pause();
				}
				else
				{
					if (!mMediaPlayer.isMediaPlayerExist() && !mIsPlaying)
					{
						startPlayback(false);
					}
				}
			}
			else
			{
				try
				{
					mMediaPlayer.setListener(true);
				}
				catch (IllegalStateException ex)
				{
					Log.w(TAG, "connot prepare - wrong state "+ex.getMessage());
					// Marks the player as prepared and leaves without loading when the listener
					// cannot be set in the player's current state.
					mIsPrepared = true;
					return;
				}
				if (!mMediaPlayer.isMediaPlayerExist())
				{
					// The source is the movie string with a progressive-download query appended;
					// if loading fails, the activity finishes.
					if (!mMediaPlayer.setDataSourcePrepare(mMovieString + "?ProgressiveDownload=true"))
					{
						finish();
					}
					mIsPlaying = false;
					// Ensures playback waits for onPrepared, or for the seek it schedules, before
					// starting.
					mIsInitialSeekUnfinished = true;
				}
				else
				{
					// In Android the intermediate screenshots dont' disappear for a seemingly very very long time
					// until an extra intermediate frame arrives into the SurfaceHolder. This was already true for
					// startPlayback.
					mIsVideoSizeKnown = true;
					startVideoPlayback();
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) {}
					pause();
				}
			}
		}
	}
	
	protected void startVideoPlayback()
	{
		// For audio, mIsVideo being false means the frame size does not need to be known.
		if (!mIsInitialSeekUnfinished && !mIsPlaying && (mIsVideoSizeKnown || !mIsVideo))
		{
			Log.d(TAG, "startVideoPlayback full video"); 
			mIsPlaying = true;
			mMediaPlayer.start();
		}
	}
	
	private boolean isIncomingCall = false; 
	public void call(boolean startCall)
	{
		// A relaunch happens only when a call's start was seen first; it keeps the current
		// position and the paused state.
		if (startCall)
		{
			isIncomingCall = true;
		}
		else if (isIncomingCall)
		{
			finish();
	        Intent intent = new Intent(this, VideoPlayerActivity.class);
	        intent.putExtra(URL_TAG, mExtras.getString(URL_TAG));
	        intent.putExtra(START_TIME_TAG, getCurrentPosition());
	        intent.putExtra(BUFFER_TAG, mExtras.getBoolean(BUFFER_TAG));
	        intent.putExtra(IS_PAUSING, mExtras.getBoolean(IS_PAUSING));
	        startActivity(intent);
		}
	}
	
	@Override
	protected void clean()
	{
		// Cancels any pending buffering timeout so it cannot start a seek after cleanup.
		mStoppedBufferingHandler.removeCallbacks(mStoppedBufferingTask);
	}
}
