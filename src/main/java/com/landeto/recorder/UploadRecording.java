/*
 * Uploads one recording file to an S3 bucket with short-lived session credentials on a background
 * thread, either as a fresh upload or by resuming from a serialized transfer state, and reports
 * progress to the ModelHandler as it goes. The class is its own S3 progress listener: the SDK
 * hands it resume information through onPersistableTransfer, and progressChanged turns byte counts
 * into percentages and saves that resume information once mid-upload. On a client-side failure, on
 * interupt, or on completion, the resume state and the bytes sent so far go back through
 * saveRecord. Sleep mode is blocked for the whole transfer.
 */
package com.landeto.recorder;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableUpload;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

public class UploadRecording extends AsyncTask<Void, Void, Boolean>
	implements S3ProgressListener
{
	private static final String TAG = "Recorder";
	/**
	 * Running byte total from progress callbacks; on a resume it restarts at zero, so it counts
	 * only what this task has sent.
	 */
	private long                mBytesTransferred;
	/**
	 * Counts progress callbacks that arrive after mBytesTransferred reaches mSendPart; it
	 * throttles UI updates, logging and the mid-upload save.
	 */
	private int                 mCounter;
	/**
	 * Bytes already sent according to the saved state; it stays 0 for a fresh upload.
	 */
	private int                 mSendPart;
	private Upload              mUpload;
	/**
	 * Latest resume information from the SDK, set in onPersistableTransfer and read when progress
	 * is saved.
	 */
	private PersistableUpload   mInfoToResume;
	private String              mName;
	private String              mKey;
	private String              mBucketName;
	private String              mRegionName;
	private String				mPersistableUploadString;
	private Globals             mGlobals;
	private BasicSessionCredentials mSessionCredentials;
	private ModelHandler        mModelHandler;
	private File                recordingFile;

	private long mBytesTransferredDownload;

	public UploadRecording(
		ModelHandler handler,
		DataStructure ds,
		String saved,
		int sendPart
	) {
		mModelHandler = handler;
		// The extension depends only on isVideo, so a video recording becomes prefix + ".mp4".
		mKey = ds.getKeyPrefix() + (ds.isVideo()?".mp4":".m4a" );

		mGlobals = MainManager.getInstance().getGlobals();
		mName = mGlobals.getName();
		mPersistableUploadString = saved;
		if(mPersistableUploadString != null){
			mSendPart = sendPart;
			recordingFile = new File(mName);
			if (recordingFile.exists()) {
				// The 100L keeps the multiply in long arithmetic so large files can't overflow
				// int; for example, 5,000,000 bytes sent of 20,000,000 shows 25%.
				mModelHandler.setUploadProgress((int) (mSendPart * 100L / recordingFile.length()));
			}
		}
		mSessionCredentials = new BasicSessionCredentials(
			ds.getAccessKey(),
			ds.getSecretKey(),
			ds.getSessionToken()
		);
		mRegionName = ds.getRegion();
		mBucketName = ds.getContainer();
	}

	protected Boolean doInBackground(Void... v){
		// Released after the transfer, one second after doInBackground finishes, from a separate
		// thread.
		mGlobals.blockSleepMode(true);

		boolean uploadSuccess = true;
		Log.i(TAG, "UR:  upload " + mName);
		TransferManager tm = null;

		try {
			tm = new TransferManager(mSessionCredentials);
			if (mRegionName != null && !mRegionName.isEmpty()) {
				AmazonS3 s3 = tm.getAmazonS3Client();
				s3.setRegion(Region.getRegion(Regions.fromName(mRegionName)));
			}

			recordingFile = new File(mGlobals.getName());
			// A saved string of "{}" is treated as having no resume state, so a fresh upload
			// starts.
			if (mPersistableUploadString != null && !mPersistableUploadString.equals("{}")) {
				PersistableUpload upload = PersistableUpload.deserializeFrom(mPersistableUploadString);
				mUpload = tm.resumeUpload(upload);
		        mUpload.addProgressListener(this);
			} else {
				// This listener also receives the resume information once a multipart upload has started.
				mUpload = tm.upload(new PutObjectRequest(mBucketName, mKey, recordingFile), this);
			}
	        // Blocks this background thread until the upload finishes or throws.
	        mUpload.waitForUploadResult();
		} catch (AmazonServiceException e) {
			uploadSuccess = false;
			Log.w(TAG, "UR:  upload1 " + e);
		} catch (AmazonClientException e) {
			uploadSuccess = false;
			Log.w(TAG, "UR:  upload2 " + e);
			try {
				// Only client-side failures save resume state; service errors and interrupts end
				// without saving.
				PersistableUpload upload = mUpload.pause();
				mModelHandler.saveRecord(upload.serialize(),(int)mBytesTransferred);
			} catch (Exception pe) {}
		} catch (InterruptedException e) {
			uploadSuccess = false;
			Log.i(TAG, "UR:  upload3 " + e);
		} catch (Exception e) {
			uploadSuccess = false;
			Log.e(TAG, "UR:  upload4 " + e);
		} finally {
			// mUpload is still null if the failure came before the upload was created.
			if (mUpload != null) mUpload.removeProgressListener(this);
			// On success, the stored resume information is saved together with the transfer's own
			// final byte count instead of the running total.
			if (uploadSuccess && mUpload.getState() == Transfer.TransferState.Completed) {
				PersistableUpload persistableUpload = mInfoToResume;
				if ( persistableUpload != null ) {
					mModelHandler.saveRecord(
						persistableUpload.serialize(),
						(int)mUpload.getProgress().getBytesTransferred()
					);
				}
			}
			// shutdownNow releases the manager's threads; it runs on every path, failures
			// included.
			if (tm != null) tm.shutdownNow();
		}

		new Thread(new Runnable() {
			public void run() {
				try { Thread.sleep(1000); } catch (InterruptedException ie) {}
				mGlobals.blockSleepMode(false);
			}
		}).start();

		System.gc();
		Log.i(TAG, "UR:  upload done " + uploadSuccess);
		// Called on the background thread, so the handler must not touch views directly.
		mModelHandler.recorderCompleted(uploadSuccess);
		return uploadSuccess;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}


	public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
		mInfoToResume = (PersistableUpload) persistableTransfer;
	}

	public void progressChanged(ProgressEvent progressEvent) {
		mBytesTransferred += progressEvent.getBytesTransferred();
		// On a resume, callbacks are ignored until the running total passes the bytes already sent
		// according to the saved state.
		if (mBytesTransferred >= mSendPart){
			mCounter++;
			// Only every 10th counted callback with event code 0 updates the display.
			if( mCounter/10*10==mCounter
				&& progressEvent.getEventCode() == 0 ) {
				float precision = 10;
				// Rounds to one decimal: 37.46 becomes 374.6 + 0.5 = 375.1, then 375, then 37.5,
				// and the handler receives (int) 37.
				float p =
					( (int)((mUpload.getProgress().getPercentTransferred()*precision)+0.5))/precision;
				if( mCounter/40*40==mCounter ) {
					Log.d(TAG, "UR:  progressChanged " 
						+ progressEvent.getEventCode()
						+ ", " + progressEvent.getBytesTransferred()
						+ " ==> " + mBytesTransferred
						+ ", " + p + "%"
					);
				}
				mModelHandler.setUploadProgress((int)p);
				// The check is for equality, so the resume state is saved at most once, on the
				// 500th counted callback, which is also a multiple of 10.
				if( mCounter == 500 ) {
					PersistableUpload persistableUpload = mInfoToResume;
					if( persistableUpload == null ) {
						Log.w(TAG, "UR:  cun't save recording, empty persistable information " + mCounter);
					} else {
						mModelHandler.saveRecord(
							persistableUpload.serialize(),
							(int)mBytesTransferred 
						);
					}
				}
			}
		}
	}

	/**
	 * Fetches the object under mKey from the given bucket into download.mp4 in the app directory,
	 * then logs the local size next to fileLen. Failures are only logged.
	 */
	void download(String bucket, long fileLen) {
		TransferManager tm = new TransferManager(mSessionCredentials);
		String localDirectoryName = mGlobals.getDirectory().getPath();
		String localFileName      = localDirectoryName + "/" + "download.mp4";

		File downloadFile = new File(localFileName);

		Download download =
			tm.download(bucket, mKey, downloadFile);

		// Log the download progress
		download.addProgressListener(new ProgressListener() {
			public void progressChanged(ProgressEvent progressEvent) {
				mBytesTransferredDownload += progressEvent.getBytesTransferred();
				Log.d(TAG, "UR: download progressChanged " + progressEvent.getEventCode() +
					", " + progressEvent.getBytesTransferred() +
					" ==> " + mBytesTransferredDownload);
			}
		});

		try {
			// Block the current thread until the transfer completes.
			// If the transfer fails, this method will throw an
			// AmazonClientException or AmazonServiceException.
			download.waitForCompletion();
		} catch (AmazonServiceException e) {
			Log.w(TAG, "UR: download " + e);
		} catch (AmazonClientException e) {
			Log.w(TAG, "UR: download " + e);
		} catch (InterruptedException e) {
			Log.i(TAG, "UR: download " + e);
		}

		Log.i(TAG, "UR: file " + downloadFile.length() + " = " + fileLen);
		tm.shutdownNow();
	}

	/**
	 * Any exception is ignored, including the one thrown when no upload has been created yet.
	 */
	public void abort() {
		try{
			mUpload.abort();
		}catch (Exception e) {}
	}
	public void interupt() {
		try{
			// Pausing returns the state needed to resume; it is saved with the bytes sent so far
			// so a later UploadRecording can continue.
			PersistableUpload persistableUpload = mUpload.pause();
			if( persistableUpload == null ) {
				Log.w(TAG, "UR:  cun't save recording, empty persistable information " + mCounter);
			} else {
				mModelHandler.saveRecord(
					persistableUpload.serialize(),
					(int)mBytesTransferred 
				);
			}
		}catch (Exception e) {}
	}
}
