/*
 * Shows a playback control bar for a MediaPlayerControl. setAnchorView inflates the bar into a
 * parent view, finds the pause button, seek bar and time labels through the hosting Activity, and
 * starts a background polling thread. Every 100 ms that thread refreshes the seek bar and time
 * labels on the UI thread. It fades the bar out and hides it about three seconds after the last
 * show or seek. setMediaPlayer must be called before setAnchorView, because the thread reads the
 * player at once, and onDestroy stops the thread.
 */
package com.landeto.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MediaController
{

	protected static final String TAG = "MediaController";

	/**
	 * The controller drives these playback operations. Position and duration use the same unit,
	 * and getBufferPercentage is shown as the seek bar's secondary progress, read on a 0 to 100
	 * scale.
	 */
	public interface MediaPlayerControl
	{
		void start();

		void pause();

		void preview();
		
		void next();

		boolean isVideo();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();
	}

	private SeekBar mProgressSeekBar;

	private ImageButton mPauseButton;

	private MediaPlayerControl mPlayer;

	private Context mContext;

	private View mMediaControllerView;

	private TextView mCurrentTime, mEndTime;

	private int mProgressSeekBarWidth;

	private LinearLayout mLinearLayoutVideoControl;

	/**
	 * True while the user drags the seek bar, so the polling thread does not move the thumb under
	 * the finger.
	 */
	private boolean mIsInActivity = false;

	public static final int ANIMATION_TIME = 500;

	/**
	 * Milliseconds after the last show or seek before the fade-out starts; the bar is hidden
	 * ANIMATION_TIME later.
	 */
	public static final int MAX_TIME_TO_HIDE = 3000;

	/**
	 * Timestamp in milliseconds set on the UI thread and read by the polling thread to time the
	 * auto-hide.
	 */
	long mCurrentTimeShow;

	public MediaController(Context context)
	{
		mContext = context;
	}

	public void setMediaPlayer(MediaPlayerControl player)
	{
		mPlayer = player;

	}

	@SuppressLint("InflateParams")
	public void setAnchorView(ViewGroup view)
	{
		// Nothing is found by id in the layout until it is added below, because the lookups go
		// through the Activity's view tree.
		mMediaControllerView = LayoutInflater.from(mContext).inflate(R.layout.media_controller, null);
		view.addView(mMediaControllerView);
		initControllers();
	}

	private void initControllers()
	{
		// Requires the Context to be an Activity and the inflated layout to be already attached.
		mLinearLayoutVideoControl = (LinearLayout) ((Activity) mContext).findViewById(R.id.video_control_layout);
		mPauseButton = (ImageButton) ((Activity) mContext).findViewById(R.id.pause);
		mPauseButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				updatePausePlay();
			}
		});

		mCurrentTime = (TextView) ((Activity) mContext).findViewById(R.id.time_current);
		mProgressSeekBar = (SeekBar) ((Activity) mContext).findViewById(R.id.mediacontroller_progress);
		mProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				int persentage = seekBar.getProgress();
				// Maps the 0 to 100 thumb position back to a player position; with a duration of
				// 60000 and a progress of 25 it gives 15000. The product is an int, so duration
				// times 100 must fit in an int.
				int position = (mPlayer.getDuration() * persentage) / 100;
				mPlayer.seekTo(position);
				// Passing true restarts the auto-hide timer, so the bar stays up for a full
				// interval after a seek.
				setProgress(true);
				mIsInActivity = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				mIsInActivity = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});
		mEndTime = (TextView) ((Activity) mContext).findViewById(R.id.time);

		// Starts the hide timer, so the bar fades about three seconds after creation unless shown
		// again.
		mCurrentTimeShow = System.currentTimeMillis();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				progressLoop();
			}
		}).start();

		// Shrinks the bar once at setup if it is wider than the display.
		if (toRescaleScreenSize())
			fitSize();
		mProgressSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				if (mProgressSeekBarWidth != mProgressSeekBar.getWidth())
				{
					mProgressSeekBarWidth = mProgressSeekBar.getWidth();
				}
			}
		});
	}

	private boolean mIsScreenSizeSmall = false;

	public boolean toRescaleScreenSize()
	{
		// Compares the display width with the control bar width for the current size mode
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		ViewGroup.LayoutParams fdc = mLinearLayoutVideoControl.getLayoutParams();
		Point point = new Point();
		defaultDisplay.getSize(point);

		// In normal mode a rescale is needed when the display is narrower than the bar; in small
		// mode it is needed when the display has become wider than the bar.
		if (mIsScreenSizeSmall)
			return (point.x > fdc.width);
		else
			return (point.x < fdc.width);
	}

	/**
	 * Scales the bar by 0.82 and then by 0.8, or by their inverses, and flips the mode. For
	 * example, 1000 becomes 820 and then 656, and going back gives 800 and then 1000. Integer
	 * truncation can leave a pixel of drift.
	 */
	public void fitSize()
	{
		ViewGroup.LayoutParams fdc = mLinearLayoutVideoControl.getLayoutParams();
		mLinearLayoutVideoControl.setBackgroundResource(R.drawable.bg_player);
		if (mIsScreenSizeSmall)
		{
			fdc.width = (int) (fdc.width/0.82);
			fdc = mLinearLayoutVideoControl.getLayoutParams();
			fdc.width = (int) (fdc.width/0.8);
		} else
		{
			fdc.width = (int) (fdc.width*0.82);
			fdc = mLinearLayoutVideoControl.getLayoutParams();
			fdc.width = (int) (fdc.width*0.8);
		}
		mIsScreenSizeSmall = !mIsScreenSizeSmall;
	}

	public boolean isShowing()
	{
		return mMediaControllerView.getVisibility() == View.VISIBLE;
	}

	public void show()
	{
		// Only video shows the bar; showing it also restarts the hide timer.
		if (mPlayer.isVideo())
		{
			setProgress(true);
			mMediaControllerView.setVisibility(View.VISIBLE);
		}
	}

	public void hide()
	{
		if (mPlayer.isVideo())
		{
			// INVISIBLE keeps the bar's layout space, so the video does not shift when it hides.
			mMediaControllerView.setVisibility(View.INVISIBLE);
		}
	}

	public void updatePausePlay()
	{
		if (mPauseButton == null)
			return;

		// The icon shows the action of the next tap: the play icon while paused, the pause icon
		// while playing.
		if (mPlayer.isPlaying())
		{
			mPauseButton.setImageResource(R.drawable.play);
			mPlayer.pause();
		} else
		{
			mPauseButton.setImageResource(R.drawable.pause);
			mPlayer.start();
		}
	}

	volatile boolean mProgressLoop = true;

	public void onDestroy()
	{
		// Ends the polling thread within about one 100 ms sleep; the field is volatile, so the
		// thread sees the change.
		mProgressLoop = false;
	}
	
	private void progressLoop()
	{
		int oldPosition = mPlayer.getCurrentPosition();
		while (mProgressLoop)
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
			}
			if (mMediaControllerView.getVisibility() == View.VISIBLE)
			{
				if (mPlayer.isVideo())
				{
					// This 100 ms window matches the sleep, so the fade normally starts on a
					// single tick.
					if (System.currentTimeMillis() - mCurrentTimeShow >= MAX_TIME_TO_HIDE && System.currentTimeMillis() - mCurrentTimeShow < MAX_TIME_TO_HIDE + 100)
					{
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
								fadeOut.setInterpolator(new AccelerateInterpolator());
								fadeOut.setDuration(ANIMATION_TIME);

								AnimationSet animationSetFadeOut = new AnimationSet(false);
								animationSetFadeOut.addAnimation(fadeOut);
								mLinearLayoutVideoControl.startAnimation(animationSetFadeOut);
							}
						});
					}

					// Once the fade has had time to finish, the bar is hidden. The continue skips
					// the progress refresh; later ticks find the bar no longer visible.
					if (System.currentTimeMillis() - mCurrentTimeShow >= MAX_TIME_TO_HIDE + ANIMATION_TIME)
					{
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mLinearLayoutVideoControl.clearAnimation();

								hide();
							}
						});
						continue;
					}
				}
				// The bar is also refreshed when paused if the position moved, for example after a
				// seek.
				if (mPlayer.isPlaying() || oldPosition != mPlayer.getCurrentPosition())
				{
					if (!mIsInActivity)
					{
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Checked again because the user may start dragging between
								// posting this and running it.
								if (!mIsInActivity)
									setProgress(false);
							}
						});

					}
				}
				oldPosition = mPlayer.getCurrentPosition();
			}
		}
	}

	private void setProgress(boolean toUpdateTimeToHide)
	{
		if (toUpdateTimeToHide)
			mCurrentTimeShow = System.currentTimeMillis();
		if (mPlayer == null)
			return;
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (mProgressSeekBar != null)
		{
			if (duration > 0)
			{
				// Converts the position to a percentage; position 30000 of 60000 gives 50.25,
				// which becomes 50. A duration of zero skips the update to avoid dividing by zero.
				long pos = (long) ((100.5f * position) / duration);
				mProgressSeekBar.setProgress((int) pos);
			}
			int percent = mPlayer.getBufferPercentage();
			mProgressSeekBar.setSecondaryProgress(percent);
		}

		if (mCurrentTime != null)
			mCurrentTime.setText(Globals.stringForTime(position));
		if (mEndTime != null)
			mEndTime.setText(Globals.stringForTime(duration - position));
	}

}
