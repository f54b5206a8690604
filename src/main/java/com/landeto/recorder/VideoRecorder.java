/*
 * Drives camera preview and video recording for its host activity, serving both as the preview
 * surface's callback and as the activity's Recorder. The surface callbacks own the camera.
 * surfaceCreated opens one for the side in the static facing flag and falls back to the other
 * side. surfaceChanged sets the orientation and flash and starts the preview, and surfaceDestroyed
 * releases the camera. startRecording hands the unlocked camera to a new MediaRecorder and arms a
 * fallback timer; stopRecording tears down the recorder and camera and asks the media scanner to
 * index the file. The facing and flash choices are static, so they carry over to later instances.
 */
package com.landeto.recorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class VideoRecorder implements SurfaceHolder.Callback, RecorderActivity.Recorder
{

    public final static String TAG = "VideoRecorder";
    private static final int FRAME_RATE = 15;
    private static final int AUDIO_BIT_RATE = 64000;
    private static final int AUDIO_SAMPLING_RATE = 44100;
    /**
     * Chosen in startRecording when mQuality equals DataStructure.LOW, ignoring case; any other
     * quality value gets the medium rate together with the 720x480 size.
     */
    private static final int VIDIO_BIT_RATE_LOW = 600000;
    private static final int VIDIO_BIT_RATE_MIDIUM = 400000;
    private static final int X_SIZE_MIDIUM = 720;
    private static final int Y_SIZE_MIDIUM = 480;
    private static final int X_SIZE_LOW = 320;
    private static final int Y_SIZE_LOW = 240;

    private Chronometer mChronometer;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;

    private SurfaceHolder mSurfaceHolder;
    private String mQuality;
    private SurfaceView mSurfaceView;
    private boolean mIsRecording = false;
    private File mRecordedFile;
    private Handler mHandler;
    private Activity mActivity;
    private ImageButton mCameraFacingType;
    private ImageButton mCameraFlashMode;

    /**
     * Milliseconds, the unit MediaRecorder.setMaxDuration takes; the default 10801000 is 10801
     * seconds, and setMaxDuration replaces it before the next start.
     */
    private int mMaxRecordDuration = 10801000;
    /**
     * Static, so the chosen side outlives this object; swithCamera flips it and surfaceCreated,
     * startRecording and setCameraDisplayOrientation read it.
     */
    private static boolean sIsFacingFront = false;
    /**
     * Static like the facing flag; surfaceCreated compares it with == against the
     * Camera.Parameters constants to choose the flash button icon.
     */
    private static String sFlashMode = Camera.Parameters.FLASH_MODE_OFF;


    /**
     * Posted by startRecording 500 ms past the limit; if recording is still on when it runs, it
     * stops through the activity and shows the limit in seconds, e.g. 10801000 shows 10801.
     * stopRecording removes it.
     */
    private Runnable timeLimit = new Runnable()
    {
        @Override
        public void run()
        {
            if ( mIsRecording )
            {
                ((RecorderActivity) mActivity).stop();
                Toast reached = Toast.makeText( mActivity.getApplicationContext(), "Record is limited to " + mMaxRecordDuration / 1000 + " seconds", Toast.LENGTH_LONG );
                reached.show();
            }
        }
    };

    /**
     * Looks up the preview surface, chronometer and both buttons in the activity's layout, so the
     * activity's content view must already be set. Because this object registers as the surface
     * callback, the camera is opened only once the surface exists. The facing button is hidden
     * when the device reports exactly one camera.
     */
    public VideoRecorder (Activity activity)
    {
        mActivity = activity;
        mSurfaceView = (SurfaceView) mActivity.findViewById( R.id.surface_camera );
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback( this );

        mChronometer = (Chronometer) mActivity.findViewById( R.id.chronometer_recorder );
        mHandler = new Handler();
        mCameraFacingType = (ImageButton) activity.findViewById( R.id.camera_type );
        mCameraFlashMode = (ImageButton) activity.findViewById( R.id.flash );

        if ( Camera.getNumberOfCameras() == 1 )
            mCameraFacingType.setVisibility( View.GONE );
    }

    /**
     * stop() throws IllegalStateException when the recorder is not recording, and a RuntimeException
     * when it has recorded no data yet. The catch keeps teardown from crashing, and release still
     * runs.
     */
    @Override
    public void onDestroy ()
    {
        if ( mMediaRecorder != null )
        {
            try
            {
                mMediaRecorder.stop();
            }
            catch ( RuntimeException e )
            {
                Log.w( TAG, e );
            }
            // Released whether or not stop succeeded, then nulled so stopRecording and
            // surfaceDestroyed skip it.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    public void setMaxDuration (int maxDuration)
    {
        mMaxRecordDuration = maxDuration;
    }

    @Override
    public void setQuality (String quality)
    {
        mQuality = quality;
    }

    @Override
    public boolean isRecording ()
    {
        return mIsRecording;
    }


    @Override
    public void startRecording ()
    {
        try
        {
            try
            {
                // MediaRecorder.setCamera needs an unlocked camera; a failure here is only logged
                // and setup carries on.
                mCamera.unlock();
            }
            catch ( RuntimeException re )
            {
                Log.w( TAG, "start", re );
            }

            mMediaRecorder = new MediaRecorder();


            // The hint rotates the recorded file, not the preview. Portrait gives 90 for the back
            // camera and 270 for the front, and reverse portrait swaps them. Landscape gives 0 and
            // reverse landscape 180; any other orientation value leaves 0.
            int orientation = MainManager.getInstance().getGlobals().getScreenOrientation();
            int orientationAngle = 0;
            switch ( orientation )
            {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    if ( sIsFacingFront )
                        orientationAngle = 270;
                    else
                        orientationAngle = 90;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    orientationAngle = 0;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    orientationAngle = 180;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    if ( sIsFacingFront )
                        orientationAngle = 90;
                    else
                        orientationAngle = 270;
                    break;
            }
            mMediaRecorder.setOrientationHint( orientationAngle );

            mMediaRecorder.setCamera( mCamera );

            // MediaRecorder needs the sources set before the output format, and the encoders,
            // sizes, rates and output file after it, all before prepare.
            mMediaRecorder.setAudioSource( MediaRecorder.AudioSource.MIC );
            mMediaRecorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
            mMediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
            mMediaRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
            mMediaRecorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );

            // The path comes from the shared globals; stopRecording later passes this same File to
            // the media scanner.
            mRecordedFile = new File( MainManager.getInstance().getGlobals().getName() );

            mMediaRecorder.setVideoFrameRate( FRAME_RATE );
            mMediaRecorder.setAudioEncodingBitRate( AUDIO_BIT_RATE );
            mMediaRecorder.setAudioSamplingRate( AUDIO_SAMPLING_RATE );
            mMediaRecorder.setVideoEncodingBitRate( mQuality.equalsIgnoreCase( DataStructure.LOW ) ? VIDIO_BIT_RATE_LOW : VIDIO_BIT_RATE_MIDIUM );

            mMediaRecorder.setPreviewDisplay( mSurfaceHolder.getSurface() );
            // The recorder enforces this limit itself; the timeLimit runnable posted below is a
            // separate stop through the activity.
            mMediaRecorder.setMaxDuration( mMaxRecordDuration );

            if ( mQuality.equalsIgnoreCase( DataStructure.LOW ) )
                mMediaRecorder.setVideoSize( X_SIZE_LOW, Y_SIZE_LOW );
            else
                mMediaRecorder.setVideoSize( X_SIZE_MIDIUM, Y_SIZE_MIDIUM );

            mMediaRecorder.setOutputFile( mRecordedFile.getPath() );


            // prepare must follow every setter and come before start; the recording flag is set
            // and the chronometer reset to now only after start succeeds.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording = true;
            mChronometer.setBase( SystemClock.elapsedRealtime() );
            mChronometer.start();
            // Fires 500 ms after the limit, e.g. after 10801500 ms with the default.
            mHandler.postDelayed( timeLimit, mMaxRecordDuration + 500 );
        }
        catch ( Exception e )
        {
            // Any failure in the setup above ends here: the camera failure dialog is shown, and
            // the activity is asked to stop and then to run its onCreate again.
            Log.e( TAG, "start", e );
            mActivity.showDialog( BaseActivity.ACTIVATE_CAMERA_FAIL );
            ((RecorderActivity) mActivity).stop();
            ((RecorderActivity) mActivity).onCreate();
        }
    }

    @Override
    public void stopRecording ()
    {
        // stop throws if the recorder never started or captured no data; the exception is logged
        // so reset and release still run.
        if ( mMediaRecorder != null )
        {
            try
            {
                mMediaRecorder.stop();
            }
            catch ( Exception e )
            {
                Log.w( TAG, "stop failed " + e.getMessage() );
            }
            // Resetting returns the recorder to its idle state; the next recording creates a
            // new one, so this one is released.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // The fallback timer of this recording must not fire during a later one.
        mHandler.removeCallbacks( timeLimit );

        try
        {
            // The camera is released but mCamera keeps its reference; any failure is only logged,
            // so the flag, chronometer and media scan below still run.
            mCamera.stopPreview();
            mCamera.release();
        }
        catch ( Exception e )
        {
            Log.e( TAG, "stop", e );
        }
        mIsRecording = false;
        mChronometer.stop();

        // Scan video file to show in gallery
        Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
        // mRecordedFile is null until startRecording first reaches the line that builds it; after
        // that, the latest path is broadcast so the gallery can list the file.
        if ( mRecordedFile != null )
        {
            mediaScanIntent.setData( Uri.fromFile( mRecordedFile ) );
            mActivity.sendBroadcast( mediaScanIntent );
        }
    }

    /**
     * Scans every camera through reflection and opens the first one whose facing field reports
     * front. It returns null when no front camera exists or when any reflective call fails.
     */
    private Camera openFrontFacingCameraByReflection ()
    {
        int cameraCount = 0;
        Camera cam = null;

        try
        {
            Class<?> cameraClass = Class.forName( "android.hardware.Camera" );
            Object cameraInfo = null;
            Field field = null;

            Method cameraGetNumberOfCamerasMethod = cameraClass.getMethod( "getNumberOfCameras" );

            if ( cameraGetNumberOfCamerasMethod != null )
            {
                // A static method is invoked with a null target; the returned Integer is unboxed
                // into the count.
                cameraCount = (Integer) cameraGetNumberOfCamerasMethod.invoke( null, (Object[]) null );
            }

            Class<?> cameraInfoClass = Class.forName( "android.hardware.Camera$CameraInfo" );

            if ( cameraInfoClass != null )
            {
                // A single CameraInfo instance is reused, and getCameraInfo overwrites its fields
                // for each index.
                cameraInfo = cameraInfoClass.newInstance();
            }

            if ( cameraInfo != null )
            {
                field = cameraInfo.getClass().getField( "facing" );
            }

            Method cameraGetCameraInfoMethod = cameraClass.getMethod( "getCameraInfo", Integer.TYPE, cameraInfoClass );

            if ( cameraGetCameraInfoMethod != null && cameraInfoClass != null && field != null )
            {
                for ( int camIdx = 0; camIdx < cameraCount; camIdx++ )
                {
                    cameraGetCameraInfoMethod.invoke( null, camIdx, cameraInfo );
                    int facing = field.getInt( cameraInfo );
                    // The cam == null check keeps the first front camera that opens; later front
                    // cameras are skipped, but the loop still runs to the end.
                    if ( facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cam == null )
                    {
                        try
                        {
                            Method cameraOpenMethod = cameraClass.getMethod( "open", Integer.TYPE );

                            if ( cameraOpenMethod != null )
                            {
                                cam = (Camera) cameraOpenMethod.invoke( null, camIdx );
                            }
                        }
                        catch ( RuntimeException e )
                        {
                            // A failed open leaves cam null, so the next front camera in the loop
                            // is still tried.
                            Log.e( TAG, "Camera failed to open: " + e.getLocalizedMessage() );
                        }
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "openFrontFacingCamera " + e.getLocalizedMessage() );
            return cam;
        }

        return cam;
    }

    /**
     * With more than one camera, the cameras are scanned for the front-facing one. With a single
     * camera, camera 0 is checked and opened only if it faces front.
     */
    private Camera openFrontFacingCamera ()
    {
        Camera cam = null;
        if ( Camera.getNumberOfCameras() > 1 )
        {
            cam = openFrontFacingCameraByReflection();
        }
        else
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // CAMERA_FACING_BACK is 0, so this reads the info of camera index 0 and does not
            // search for a back camera.
            Camera.getCameraInfo( Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
            {
                cam = openFrontFacingCameraByReflection();
            }
        }
        return cam;
    }

    /**
     * Flips the static flag, releases the current camera and opens the chosen side. If that side
     * cannot be opened, the other side is opened instead, the activity is told through
     * switchCamera, and the facing button is hidden. The flash button is shown and the flash mode
     * applied when the camera comes from Camera.open; it is hidden for a front camera.
     */
    public void swithCamera ()
    {
        sIsFacingFront = !sIsFacingFront;

        try
        {
            // Release comes before any open because Camera.open fails on a camera that is still
            // held; a release failure is only logged.
            mCamera.release();
            mCamera = null;
        }
        catch ( Exception e )
        {
            Log.w( TAG, "swithCamera " + e.getMessage() );
        }

        if ( !sIsFacingFront )
        {
            try
            {
                // Camera.open() with no id opens the first back-facing camera and returns null
                // when there is none; the null check below handles that.
                mCamera = Camera.open();
                mCameraFlashMode.setVisibility( View.VISIBLE );
                setFalshMode();
            }
            catch ( Exception e )
            {
                Log.w( TAG, "Camera.open " + e.getMessage() );
            }

            if ( mCamera == null )
            {
                mCamera = openFrontFacingCamera();
                if ( mCamera != null )
                {
                    ((RecorderActivity) mActivity).switchCamera();
                    mCameraFacingType.setVisibility( View.GONE );
                    mCameraFlashMode.setVisibility( View.INVISIBLE );
                }
            }
        }
        else
        {
            mCamera = openFrontFacingCamera();
            if ( mCamera == null )
            {
                try
                {
                    mCamera = Camera.open();
                }
                catch ( RuntimeException e )
                {
                    Log.e( TAG, "Camera failed to open " + e.getLocalizedMessage() );
                }

                if ( mCamera != null )
                {
                    ((RecorderActivity) mActivity).switchCamera();
                    mCameraFacingType.setVisibility( View.GONE );
                    mCameraFlashMode.setVisibility( View.VISIBLE );
                    setFalshMode();
                }
            }
            else
            {
                mCameraFlashMode.setVisibility( View.INVISIBLE );
            }
        }
        // Neither side could be opened: there is no camera to preview.
        if ( mCamera == null )
            return;
        try
        {
            // The surface must be attached before startPreview; the display orientation is set
            // afterwards from the current facing flag.
            mCamera.setPreviewDisplay( mSurfaceHolder );
            mCamera.startPreview();
        }
        catch ( IOException e )
        {
            Log.e( TAG, "swithCamera", e );
        }
        setCameraDisplayOrientation();
    }

    public boolean isFrontCamera ()
    {
        return sIsFacingFront;
    }


    /**
     * The camera id is that of the first camera facing the chosen side. Front example: sensor 270
     * and display rotation 90 give (270+90)%360=0, then the mirror step gives (360-0)%360=0. Back
     * example: sensor 90 and rotation 90 give (90-90+360)%360=0.
     */
    public void setCameraDisplayOrientation ()
    {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // If no camera faces the chosen side, the loop finds none and camera 0 is used.
        int cameraId = 0;
        for ( int i = 0; i < Camera.getNumberOfCameras(); i++ )
        {
            android.hardware.Camera.getCameraInfo( i, info );
            if ( info.facing == (sIsFacingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK) )
            {
                cameraId = i;
                break;
            }
        }

        android.hardware.Camera.getCameraInfo( cameraId, info );

        // Maps the display's rotation constant to degrees for the formula below.
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch ( rotation )
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
        {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        }
        else
        {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // Rotates only the preview; the recorded file's rotation comes from setOrientationHint in
        // startRecording.
        mCamera.setDisplayOrientation( result );
    }

    /**
     * Stores the mode in the static field first, so it also applies to cameras opened later, then
     * applies it to the current camera.
     */
    public void setFalshMode (String flashMode)
    {
        sFlashMode = flashMode;
        setFalshMode();
    }

    /**
     * Writes the stored mode to the current camera only when it differs from the camera's mode.
     * Without the flash feature the button is hidden and nothing is written. Torch falls back to
     * on when only on is supported; a mode that matches neither leaves the camera's mode
     * unchanged, though setParameters still runs.
     */
    public void setFalshMode ()
    {
        Camera.Parameters parameters = mCamera.getParameters();
        Log.d( TAG, "parameters.getFlashMode() " + parameters.getFlashMode() );
        if ( !sFlashMode.equals( parameters.getFlashMode() ) )
        {
            List<String> flashModes = parameters.getSupportedFlashModes();

            if ( !mActivity.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FLASH ) )
            {
                mCameraFlashMode.setVisibility( View.INVISIBLE );
            }
            else
            {
                if ( flashModes.contains( sFlashMode ) )
                {
                    parameters.setFlashMode( sFlashMode );
                }
                else if ( sFlashMode.equals( Camera.Parameters.FLASH_MODE_TORCH ) && flashModes.contains( Camera.Parameters.FLASH_MODE_ON ) )
                {
                    parameters.setFlashMode( Camera.Parameters.FLASH_MODE_ON );
                }
                mCamera.setParameters( parameters );
            }
        }
    }

    public String getFlashMode ()
    {
        return sFlashMode;
    }


    /**
     * Runs after surfaceCreated and again on every size change. It rotates the preview from the
     * saved screen orientation, attaches the surface, applies the flash mode and starts the
     * preview. Unlike startRecording, the portrait angles here do not depend on the facing side.
     * Any failure is only logged.
     */
    @Override
    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
    {
        try
        {
            Camera.Parameters param = mCamera.getParameters();

            int orientation = MainManager.getInstance().getGlobals().getScreenOrientation();
            int orientationAngle = 0;
            switch ( orientation )
            {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    orientationAngle = 90;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    orientationAngle = 0;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    orientationAngle = 180;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    orientationAngle = 270;
                    break;
            }
            mCamera.setDisplayOrientation( orientationAngle );
            // The parameters are written back unchanged; setFalshMode below reads them again on
            // its own.
            mCamera.setParameters( param );
            mCamera.setPreviewDisplay( holder );
            setFalshMode();
            mCamera.startPreview();
        }
        catch ( Exception e )
        {
            Log.w( TAG, "surfaceChanged " + e.getMessage() );
        }
    }

    /**
     * Opens a camera when the surface appears: the chosen side first, then the other side, in
     * which case the activity is told and the facing button is hidden. After that, the flash
     * button icon is set from the stored mode. If no camera opened, a toast is shown and the
     * activity finishes.
     */
    @Override
    public void surfaceCreated (SurfaceHolder surfaceHolder)
    {
        try
        {
            if ( !sIsFacingFront )
            {
                try
                {
                    mCamera = Camera.open();
                }
                catch ( Exception e )
                {
                    Log.w( TAG, "Camera.open " + e.getMessage() );
                }
                if ( mCamera == null )
                {
                    mCamera = openFrontFacingCamera();
                    if ( mCamera != null )
                    {
                        ((RecorderActivity) mActivity).switchCamera();
                        mCameraFacingType.setVisibility( View.GONE );
                        mCameraFlashMode.setVisibility( View.INVISIBLE );
                        // The preview starts here only when a front camera is opened; a back
                        // camera gets its preview in surfaceChanged.
                        mCamera.setPreviewDisplay( mSurfaceHolder );
                        mCamera.startPreview();
                    }
                }
            }
            else
            {
                if ( mCamera == null )
                {
                    mCamera = openFrontFacingCamera();
                    if ( mCamera != null )
                    {
                        mCamera.setPreviewDisplay( mSurfaceHolder );
                        mCamera.startPreview();
                    }
                }

                if ( mCamera == null )
                {
                    try
                    {
                        mCamera = Camera.open();

                    }
                    catch ( RuntimeException e )
                    {
                        Log.e( TAG, "Camera failed to open " + e.getLocalizedMessage() );
                    }

                    if ( mCamera != null )
                    {
                        ((RecorderActivity) mActivity).switchCamera();
                        mCameraFacingType.setVisibility( View.GONE );
                        mCameraFlashMode.setVisibility( View.INVISIBLE );
                    }
                }
                else
                {
                    // While the front camera is in use, the facing button shows the back icon.
                    mCameraFacingType.setImageResource( R.drawable.ic_camera_back );
                }
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "surfaceChanged", e );
        }

        // Set camera mode button image upon enter the page
        int drawable;
        // Any mode other than auto, torch or on gets the off icon.
        if ( sFlashMode == Camera.Parameters.FLASH_MODE_AUTO )
        {
            drawable = R.drawable.ic_flash_auto;
        }
        else if ( sFlashMode == Camera.Parameters.FLASH_MODE_TORCH || sFlashMode == Camera.Parameters.FLASH_MODE_ON )
        {
            drawable = R.drawable.ic_flash_on;
        }
        else
        {
            // sFlashMode == FLASH_MODE_OFF
            drawable = R.drawable.ic_flash_off;
        }
        mCameraFlashMode.setImageResource( drawable );

        // No path produced a camera, so the user is told and the activity is closed.
        if ( mCamera == null )
        {
            Toast toast = Toast.makeText( mActivity.getApplicationContext(), "Camera is not available!", Toast.LENGTH_SHORT );
            toast.setDuration( Toast.LENGTH_LONG );
            toast.show();
            mActivity.finish();
        }
    }

    /**
     * While recording, teardown goes through the activity's stop. Otherwise the preview is
     * stopped, and the camera and any recorder are released and nulled, so surfaceCreated opens a
     * fresh camera.
     */
    @Override
    public void surfaceDestroyed (SurfaceHolder surfaceHolder)
    {
        try
        {
            if ( mIsRecording )
            {
                ((RecorderActivity) mActivity).stop();
            }
            else
            {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                if ( mMediaRecorder != null )
                {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            }
        }
        catch ( Exception e )
        {
            Log.w( TAG, "surfaceDestroyed " + e.getMessage() );
        }
    }
}
