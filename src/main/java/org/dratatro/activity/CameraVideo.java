/*
 * Opens the front or back camera chosen by the caller and shows its preview on a surface. When the
 * button is pressed, it records to one fixed file in the cache directory. startRecord hands the
 * unlocked camera to a MediaRecorder; stopRecord ends it on a second press, at the duration limit
 * or when the screen is left, and releaseRecorder locks the camera back. Only a kept, non-empty
 * recording sets RESULT_OK with the path; every other exit finishes without a result.
 */
package org.dratatro.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import org.dratatro.R;

/**
 * Records a video of at most 60 s from the camera named by the "camera" extra (0 back, 1 front)
 * and returns the file's path in the "data" extra
 */
public class CameraVideo extends AppCompatActivity implements SurfaceHolder.Callback {
    private Camera camera;
    /**
     * -1 until a camera with the wanted facing is found.
     */
    private int cameraId = -1;
    /**
     * The sensor orientation of that camera in degrees, reused later as the recording's
     * orientation hint.
     */
    private int orientation;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private Button btGravar;
    private File outfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_video);

        int facing = getIntent().getIntExtra("camera", 0) == 1
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first camera with the wanted facing, so info still holds that
        // camera's data afterwards.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        try {
            camera = Camera.open(cameraId);
            orientation = info.orientation;
            // The front preview is mirrored, so its rotation is counted the other way: a sensor
            // orientation of 270 gives (360 - 270) % 360 = 90, and the modulo keeps 0 at 0.
            camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - orientation) % 360 : orientation);
        } catch (RuntimeException e) {
            falhou();
            return;
        }
        // The same name is used every time, so a new recording overwrites the last one.
        outfile = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "video.mp4");
        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        holder.addCallback(this);
        btGravar = (Button) findViewById(R.id.btGravar);
        btGravar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button toggles: no recorder means idle, so a press starts recording;
                // otherwise the press stops and keeps the file.
                if (recorder == null) {
                    startRecord();
                } else {
                    stopRecord(true);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the recording and frees the camera
        stopRecord(false);
        if (camera != null) {
            camera.release();
            camera = null;
        }
        finish();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can start only once the surface exists, so it is started here and not in
            // onCreate.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            falhou();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void falhou() {
        Toast.makeText(this, getString(R.string.camera_indisponivel), Toast.LENGTH_LONG).show();
        finish();
    }

    private void startRecord() {
        try {
            // MediaRecorder can use the camera only after it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // Both sources are set before setProfile, which needs them and then sets format,
            // encoders and frame size.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // 480p when this camera supports it; otherwise the lowest profile.
            recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW));
            recorder.setOrientationHint(orientation);
            // At 60000 ms the info listener below stops the recording and keeps the file, as if
            // the button had been pressed.
            recorder.setMaxDuration(60000);
            recorder.setOutputFile(outfile.getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord(true);
                    }
                }
            });
            recorder.prepare();
            recorder.start();
            btGravar.setText(getString(R.string.parar));
        } catch (Exception e) {
            // Any failure during setup releases the recorder and leaves the screen with a toast.
            releaseRecorder();
            falhou();
        }
    }

    /**
     * Stops the recording; when it is to be kept, returns its path and finishes
     */
    private void stopRecord(boolean keep) {
        // Returns at once when nothing is recording, so onPause can call this after a button press
        // has already stopped the recording.
        if (recorder == null) {
            return;
        }
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any frame was recorded
            recorded = false;
        }
        releaseRecorder();
        if (keep) {
            if (recorded) {
                // Without this line the caller gets the default cancelled result.
                setResult(RESULT_OK, new Intent().putExtra("data", outfile.getAbsolutePath()));
            }
            finish();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            // Locking again gives the camera back to this activity, so onPause can release it.
            camera.lock();
        }
    }
}
