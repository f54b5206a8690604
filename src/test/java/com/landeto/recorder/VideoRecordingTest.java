/*
 * Exercises video recording with two shadow cameras, back as id 0 and front as id 1. They are
 * registered in @Before before each launch with a VIDEO link. Tests fire the camera surface's
 * callbacks through Session.createSurface, then read the Camera from the recorder's private
 * mCamera field with camera(). They check preview, MediaRecorder settings, flash and camera
 * switching. CamerasInUse makes opening listed ids throw; its static sInUse must be set before the
 * first open, because open reads it every time.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

	private RecorderActivity mRecorder;

	@Before
	public void launch() throws Exception {
		// Id 0 faces back and id 1 faces front; the switching tests rely on this order.
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
		mRecorder = Session.launch(Session.LINK.replace("AUDIO", "VIDEO"));
	}

	@Test
	public void opensTheCameraOnItsSurfaceAndRecordsMp4() throws Exception {
		// The camera is opened only after surfaceCreated fires, and preview must be running then.
		Session.createSurface((SurfaceView) mRecorder.findViewById(R.id.surface_camera));
		Camera camera = camera();
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isPreviewing());

		mRecorder.findViewById(R.id.start_button1).performClick();
		assertTrue(mRecorder.mRecorder.isRecording());
		ShadowMediaRecorder mediaRecorder = Shadow.extract(Session.field(mRecorder.mRecorder, "mMediaRecorder"));
		assertEquals(camera, mediaRecorder.getCamera());
		assertEquals(MediaRecorder.VideoEncoder.H264, mediaRecorder.getVideoEncoder());
		// A sampling rate of 44100 Hz and a video width of 320 are what the link's quality is
		// expected to produce.
		assertEquals(44100, mediaRecorder.getAudioSamplingRate());
		assertEquals(320, mediaRecorder.getVideoWidth()); // quality=LOW
		assertEquals(MainManager.getInstance().getGlobals().getName(), mediaRecorder.getOutputPath());
		// The camera-switch button is hidden while recording.
		assertEquals(View.GONE, mRecorder.findViewById(R.id.camera_type).getVisibility());

		mRecorder.findViewById(R.id.stop_button1).performClick();
		assertFalse(mRecorder.mRecorder.isRecording());
		// Stopping releases the camera and shows the video preview in place of the live camera
		// surface.
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isReleased());
		assertEquals(View.VISIBLE, mRecorder.findViewById(R.id.video_preview).getVisibility());
		assertEquals(View.GONE, mRecorder.findViewById(R.id.surface_camera).getVisibility());
		assertEquals(View.VISIBLE, mRecorder.findViewById(R.id.play_button).getVisibility());
	}

	@Test
	public void switchesCameraAndFlashMode() throws Exception {
		// The flash button depends on the device reporting a flash feature and supported flash
		// modes; both are set before the click.
		shadowOf(mRecorder.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		SurfaceView surface = mRecorder.findViewById(R.id.surface_camera);
		Session.createSurface(surface);
		Camera.Parameters parameters = camera().getParameters();
		((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
				Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		// Writes the edited parameters back so the camera offers OFF and TORCH.
		camera().setParameters(parameters);
		ImageButton flash = mRecorder.findViewById(R.id.flash);
		// The first click turns on torch and shows ic_flash_on; the second click turns it back
		// off.
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

		ImageButton cameraType = mRecorder.findViewById(R.id.camera_type);
		// Switching opens camera 1, the front one. The flash button must then be INVISIBLE, and
		// the switch icon shows ic_camera_back.
		cameraType.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(R.drawable.ic_camera_back, shadowOf(cameraType.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, flash.getVisibility());
		cameraType.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(R.drawable.ic_camera_forward, shadowOf(cameraType.getDrawable()).getCreatedFromResId());
	}

	@Test
	@Config(shadows = CamerasInUse.class)
	public void aCameraThatCannotOpenOnASwitchLeavesNoCrash() throws Exception {
		// Only the front camera is busy.
		CamerasInUse.sInUse = Arrays.asList(1);
		Session.createSurface((SurfaceView) mRecorder.findViewById(R.id.surface_camera));
		// The switch to the front camera fails. The recorder must stay on camera 0 with preview
		// running and must hide the switch button.
		mRecorder.findViewById(R.id.camera_type).performClick();
		assertFalse(((VideoRecorder) mRecorder.mRecorder).isFrontCamera());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((ShadowCamera) Shadow.extract(camera())).isPreviewing());
		assertEquals(View.GONE, mRecorder.findViewById(R.id.camera_type).getVisibility());

		// Builds a fresh activity for the next case.
		launch();
		Session.createSurface((SurfaceView) mRecorder.findViewById(R.id.surface_camera));
		// With both cameras busy, the click leaves no camera held, yet the activity stays open.
		// Once none are busy, another click reopens the back camera with preview.
		CamerasInUse.sInUse = Arrays.asList(0, 1);
		mRecorder.findViewById(R.id.camera_type).performClick();
		assertNull(camera());
		assertFalse(mRecorder.isFinishing());
		CamerasInUse.sInUse = Arrays.asList();
		mRecorder.findViewById(R.id.camera_type).performClick();
		assertFalse(((VideoRecorder) mRecorder.mRecorder).isFrontCamera());
		assertTrue(((ShadowCamera) Shadow.extract(camera())).isPreviewing());
	}

	/** A device whose cameras other apps hold: opening one fails as Camera.open does. */
	@Implements(Camera.class)
	public static class CamerasInUse extends ShadowCamera {
		/**
		 * Ids whose open throws; an empty list lets every open succeed. It stays null until a test
		 * sets it.
		 */
		static List<Integer> sInUse;

		@Implementation
		protected static Camera open() {
			// The no-argument open goes to id 0, so it also follows sInUse.
			return open(0);
		}

		@Implementation
		protected static Camera open(int cameraId) {
			if (sInUse.contains(cameraId)) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Otherwise ShadowCamera's own open runs.
			return ShadowCamera.open(cameraId);
		}
	}

	private Camera camera() throws Exception {
		// Returns null while the recorder holds no camera, which one test checks for.
		return (Camera) Session.field(mRecorder.mRecorder, "mCamera");
	}

	private static Camera.CameraInfo info(int facing) {
		// Both infos share an orientation of 90; only facing differs.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		return info;
	}
}
