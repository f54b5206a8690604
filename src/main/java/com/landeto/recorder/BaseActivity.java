/*
 * Base activity that registers itself with the MainManager while it exists, so GUI events such as
 * errors reach it. It also builds the app's alert dialogs by integer id. Dialogs are shown through
 * the platform's managed showDialog, which calls onCreateDialog to build one dialog per id.
 * onError reuses the same ids as error types: it swaps out any current dialog and shows the
 * matching one on the UI thread. setupActionBar installs a custom action bar whose done button can
 * start an upload and open the progress screen.
 */
package com.landeto.recorder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class BaseActivity extends FragmentActivity implements GuiEventListener {
	
	/**
	 * These ids serve both as dialog ids for onCreateDialog and as error types passed to onError.
	 */
	public static final int ACTIVATE_CAMERA_FAIL	= 1;
	public static final int UPLOAD_FAIL				= 2;
	public static final int CANCEL_UPLOAD			= 3;
	public static final int CANCEL_PLAYBACK			= 4;
	public static final int CANCEL_RUNNABLE			= 5;
	public static final int FAIL_START_RECORD_AUDIO = 6;

	
	/**
	 * Last dialog id onCreateDialog was asked to build; dismissFregmatDialog(int) compares against
	 * it.
	 */
	protected Dialog mCurrentDialog;
	protected int mErrorType;
	protected int mDialogId;
	protected int mDialogId2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so the manager can deliver events here; removed in onDestroy before the
		// platform teardown.
		MainManager.getInstance().register(this);
	}



	@Override
	public void onDestroy() {
		MainManager.getInstance().remove(this);
		super.onDestroy();
	}

	
	// ////////////////////////////////////////////
	// ////////////////////// Fregmat dialogs
	// ////////////////////////////////////////////
	/**
	 * Shows the dialog with the given id.
	 * @param id
	 */
	public void showFregmatDialog(int id) {
		// The platform caches managed dialogs per id, so onCreateDialog, and with it the mDialogId
		// assignment, runs only the first time each id is shown.
		showDialog(id);
	}
	

	
	
	
	
	public void dismissFregmatDialog(int id) {
		// Dismisses only when the id matches the last one built; any other id is a no-op. It
		// expects mCurrentDialog to be set.
		if (id == mDialogId) {
			mCurrentDialog.dismiss();
			mCurrentDialog = null;
		} 
	}
	
	public void dismissFregmatDialog() {
		// Unconditional, so callers must first check that a dialog is current, as onError does.
		mCurrentDialog.dismiss();
		mCurrentDialog = null;
	}
	
	public Dialog getDialog() {
		return mCurrentDialog;					
	}

	
	/**
	 * Creates the basic alert dialogs by id.
	 * 
	 * @param id
	 * 
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		// An exception while building is logged and falls through to return null, the same result
		// as an unknown id.
		try {
			// Recorded before building, so it holds the id even if building then fails.
			mDialogId = id;

			if (id == ACTIVATE_CAMERA_FAIL) {
				return new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.error_activate_camera)
						.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// user clicked OK
								dialog.dismiss();
							}
						})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
									}
								}).create();

			} else if (id == UPLOAD_FAIL) {
				// Both the OK button and cancelling report FAILED to the model handler's callback,
				// so the outcome is the same either way.
				return new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.error_upload)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// user clicked OK
										MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.FAILED);
									}
								})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											
											@Override
											public void onCancel(DialogInterface dialog) {
												MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.FAILED);
											}
										}).create();
			} else if (id == CANCEL_UPLOAD) {
				// Only OK reports CANCELLED; the Cancel button and back leave the upload
				// untouched.
				return new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.recording_will_be_delete)
						.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// user clicked OK		
								MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.CANCELLED);
							}
						})
						.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// user clicked cancel
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						}).create();
			} else if (id == CANCEL_PLAYBACK) {
				// Valid only when this activity is a RecorderActivity, because OK casts to it. OK
				// unlocks orientation, stops any active recording, reruns the recorder setup and
				// sends a re-record analytics event.
				return new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.recording_will_be_delete)
						.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// user clicked OK
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

								if (((RecorderActivity)BaseActivity.this).mRecorder.isRecording()) {
									((RecorderActivity)BaseActivity.this).mRecorder.stopRecording();
								}

								((RecorderActivity)BaseActivity.this).onCreate();
								
								// Sends an analytics event whose category is the account name.
								EasyTracker easyTracker = EasyTracker.getInstance(BaseActivity.this);
								easyTracker.send(MapBuilder.createEvent(DataStructure.getAccountName(),
										 "TegrityRecordingAPI.ReRecord",
								         null,     // Event label
								         null).build());

							}
						})
						.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// user clicked cancel
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						}).create();
			} else if (id == CANCEL_RUNNABLE ) {
				// Same behaviour as CANCEL_UPLOAD, under a different title.
				return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.cancel_runnable)
				.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						// user clicked OK		
						MainManager.getInstance().getModelHandler().activeCallbackURL(ModelHandler.CANCELLED);
					}
				})
				.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						// user clicked cancel
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				}).create();
			} else if (id == FAIL_START_RECORD_AUDIO) {
				// Informational only; both handlers do nothing beyond the default dismissal.
				return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.Cannot_start_to_record)
				.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {

					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				}).create();
			}
	
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "onCreateDialog id " + id, e);
		}
		return null;
	}



	@Override
	public void onError(int errorComunicationType) {
		// Example: a second UPLOAD_FAIL while its dialog is current is ignored. CANCEL_UPLOAD
		// arriving while that dialog is current dismisses it and shows the new one.
		Log.i(this.getClass().getName(), "onNoCommunication error type " + errorComunicationType + ", mErrorType " + mErrorType);

		// 	if this error's dialog is not already shown
		if (mErrorType != errorComunicationType || getDialog() == null) {
			if (getDialog() != null) {
				dismissFregmatDialog();
			}
			if (this.isFinishing()) {
				// A finishing activity gets no dialog, and mErrorType stays unchanged.
				return;
			}
			mErrorType = errorComunicationType;
			
			// Posted to the UI thread because onError may be called from another thread.
			BaseActivity.this.runOnUiThread(new  Runnable() {
				
				@Override
				public void run() {
					// Reads the field when the runnable runs, so a newer onError in between wins.
					showFregmatDialog(mErrorType);
				}
			});
		}
	}

	@Override
	public void onProgress(int pros) {

	}
	
	// ////////////////////////////////////////////
	// ////////////////////// Action bar
	// ////////////////////////////////////////////
	protected void setupActionBar(int id, boolean saveButton) {
		// The id is a string resource for the title; saveButton decides whether the done button
		// uploads or is hidden.
		ActionBar actionBar = getActionBar();
		// Passing a throwaway parent with attach set to false lets the layout parameters resolve
		// without attaching the view.
		View res = getLayoutInflater().inflate(R.layout.action_bar_options_custom,new LinearLayout(this), false);
		actionBar.setCustomView(res, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		// The two flags are distinct bits, so this mask holds both.
		int mask = ActionBar.DISPLAY_SHOW_CUSTOM
					^ ActionBar.DISPLAY_HOME_AS_UP;
		// XOR with the mask flips both bits from their current state; e.g. with neither set, both
		// custom view and home-as-up turn on.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ mask, mask);
		TextView actionBarTitle = ((TextView) res.findViewById(R.id.action_bar_title));
		actionBarTitle.setText(id);
		actionBar.show();
		Button actionBarDone = ((Button) res.findViewById(R.id.action_bar_done));
		if (saveButton) {
			actionBarDone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Log.i(this.getClass().getName(), "save");
					// Starts the upload, then opens the progress screen. A player activity
					// finishes so back does not return to it.
					MainManager.getInstance().getModelHandler().uploadRecording();
					Intent intent = new Intent(BaseActivity.this, UploadingProgressActivity.class);
					startActivityForResult(intent, CANCEL_UPLOAD); //just arbitrary constant 
					if (BaseActivity.this instanceof BasePlayerActivity) {
						finish();
					}
				}
			});
		
		} else {
			actionBarDone.setVisibility(View.GONE);
		}
	}
}
