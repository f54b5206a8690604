package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

	private RecorderActivity mRecorder;

	@Before
	public void launch() throws Exception {
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
		mRecorder = Session.launch(Session.LINK.replace("AUDIO", "VIDEO"));
	}

	@Test
	public void opensTheCameraOnItsSurfaceAndRecordsMp4() throws Exception {
		Session.createSurface((SurfaceView) mRecorder.findViewById(R.id.surface_camera));
		Camera camera = camera();
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isPreviewing());

		mRecorder.findViewById(R.id.start_button1).performClick();
		assertTrue(mRecorder.mRecorder.isRecording());
		ShadowMediaRecorder mediaRecorder = Shadow.extract(Session.field(mRecorder.mRecorder, "mMediaRecorder"));
		assertEquals(camera, mediaRecorder.getCamera());
		assertEquals(MediaRecorder.VideoEncoder.H264, mediaRecorder.getVideoEncoder());
		assertEquals(MainManager.getInstance().getGlobals().getName(), mediaRecorder.getOutputPath());
		assertEquals(View.GONE, mRecorder.findViewById(R.id.camera_type).getVisibility());

		mRecorder.findViewById(R.id.stop_button1).performClick();
		assertFalse(mRecorder.mRecorder.isRecording());
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isReleased());
		assertEquals(View.VISIBLE, mRecorder.findViewById(R.id.video_preview).getVisibility());
		assertEquals(View.GONE, mRecorder.findViewById(R.id.surface_camera).getVisibility());
		assertEquals(View.VISIBLE, mRecorder.findViewById(R.id.play_button).getVisibility());
	}

	@Test
	public void switchesCameraAndFlashMode() throws Exception {
		shadowOf(mRecorder.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		SurfaceView surface = mRecorder.findViewById(R.id.surface_camera);
		Session.createSurface(surface);
		Camera.Parameters parameters = camera().getParameters();
		((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
				Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera().setParameters(parameters);
		ImageButton flash = mRecorder.findViewById(R.id.flash);
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

		ImageButton cameraType = mRecorder.findViewById(R.id.camera_type);
		cameraType.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(R.drawable.ic_camera_back, shadowOf(cameraType.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, flash.getVisibility());
		cameraType.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(R.drawable.ic_camera_forward, shadowOf(cameraType.getDrawable()).getCreatedFromResId());
	}

	private Camera camera() throws Exception {
		return (Camera) Session.field(mRecorder.mRecorder, "mCamera");
	}

	private static Camera.CameraInfo info(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		return info;
	}
}
