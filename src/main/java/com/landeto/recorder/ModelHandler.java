/*
 * Runs the upload of a recording and what follows it. uploadRecording starts an UploadRecording
 * task on the thread pool with the saved resume string and part counter. setUploadProgress,
 * saveRecord and recorderCompleted are where progress, resume state and the result come back. On
 * failure the upload is retried after a doubling delay, and the tenth failure shows a failure
 * dialog. On success the result goes to analytics, the callback URL opens with its placeholders
 * filled, and the app finishes through MainManager.
 */
package com.landeto.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.List;

public class ModelHandler
{
	public static final String TAG = "ModelHandler";

	public static final String UPLOADED = "UPLOADED";

	public static final String CANCELLED = "CANCELLED";

	public static final String FAILED = "FAILED";

	public static int RECORDER_PUT_COMPLETED = 4;

	public static int STATE_UPLOAD = 5;

	private List<Float> mAmplitudes;

	private UploadRecording uploadRecording;
	/**
	 * Last part number reported, handed to the next task so a retry can resume from there.
	 */
	private int mSendPart;
	private String mPersistableUploadString;
	private DataStructure mDataStructure;
	/**
	 * Counts failed attempts across retries; nothing in this class resets it.
	 */
	private int mSendCounter = 0;	
	
	public void init(DataStructure dataStructure)
	{
		mDataStructure = dataStructure;
	}

	public void uploadRecording()
	{		
		uploadRecording = new UploadRecording(this,mDataStructure, mPersistableUploadString, mSendPart);
		// The thread pool executor lets the upload run alongside other AsyncTasks instead of
		// queuing on the serial default.
		uploadRecording.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void abortUploadRecording()
	{
		if (uploadRecording != null){
			uploadRecording.abort();
		}
	}
	
	public void stopUploadRecording()
	{
		if (uploadRecording != null){
			uploadRecording.interupt();
		}
	}
	
  
	public void recorderCompleted(boolean isSuccess)
	{
		if (!isSuccess)
		{
			mSendCounter++;
			Log.i(TAG, "fail to send the recording. counter is " + mSendCounter);
			// Only the tenth failure gives up; earlier ones retry after a delay.
			if (mSendCounter == 10)
				recorderFail();
			else {
					try {
						final GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();
						((Activity)guiEventListener).runOnUiThread(
								new Runnable() {
								  @Override
								  public void run() {
									  	Toast toast = Toast.makeText(((Activity) guiEventListener), "Fail to upload, will try again", Toast.LENGTH_LONG);
							    		toast.show();
		
								  }
							    }
						); 						
						// The random factor is 1 or 2, times 2 to the power of the failure count.
						// After one failure the wait is 2 or 4 seconds; after nine it is 512 or
						// 1024. The sleep blocks whichever thread called this method.
						int timeToRetray = (int) ((Math.random() * ((2 - 1) + 1))+1) * (int) Math.pow(2, mSendCounter);
						Log.d(TAG, "sleep " + timeToRetray);
						Thread.sleep(timeToRetray*1000);
					} catch (InterruptedException e1) {}
					
					// Retries only while MainManager still holds a model handler.
					if (MainManager.getInstance().getModelHandler() != null)
						uploadRecording();
		    }
		} else
			activeCallbackURL(UPLOADED);
	}

	private void recorderFail()
	{
		// show failure dialog
		final GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();
		if (guiEventListener != null)
		{
			((Activity) guiEventListener).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						((Activity) guiEventListener).showDialog(BaseActivity.UPLOAD_FAIL);
					} catch (Exception e)
					{
						Log.w(TAG, "showDialog", e);
					}
				}
			});
		}
	}

	public void setUploadProgress(int sendPart)
	{
		mSendPart = sendPart;
		MainManager.getInstance().getGuiListener().onProgress(sendPart);
	}

	public void saveRecord(String persistableUpload, int sendPart)
	{
		mPersistableUploadString = persistableUpload;
	}

	public void setPersistableUploadString(String persistableUploadString)
	{
		mPersistableUploadString = persistableUploadString;
	}

	public void activeCallbackURL(String status)
	{

		// Report the exit status to analytics
		EasyTracker easyTracker = EasyTracker.getInstance((Context) MainManager.getInstance().getGuiListener());
		easyTracker.send(MapBuilder.createEvent(DataStructure.getAccountName(), "TegrityRecordingAPI.AppExit", status, null).build());

		// For example, status UPLOADED replaces {{STATUS}}, and the video id replaces {{VIDEOID}}.
		String callbackUrl = mDataStructure.getCallbackUrl();
		 if (callbackUrl != null && !callbackUrl.isEmpty())  
		{
		        callbackUrl = callbackUrl.replace("{{STATUS}}", status);
		        callbackUrl = callbackUrl.replace("{{VIDEOID}}", mDataStructure.getVideoId());
		        Log.i(TAG, "go to the callback activity " + callbackUrl);

		        Uri uriData = Uri.parse(callbackUrl);
		        final Intent intent = new Intent(Intent.ACTION_VIEW, uriData);

		        GuiEventListener guiEventListener = MainManager.getInstance().getGuiListener();

		        if (guiEventListener != null)
		                ((Activity) guiEventListener).startActivity(intent);
		}

		// Finishes whether or not a callback URL was opened.
		MainManager.getInstance().finish();

	}

	public void setAmplitudes(List<Float> amplitudes){
		mAmplitudes = amplitudes;
	}
	
	public List<Float> getAmplitudes(){
		return mAmplitudes;
	}
}
