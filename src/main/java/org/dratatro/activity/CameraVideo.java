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
import android.view.Window;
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
    private int cameraId;
    private int orientation;
    private MediaRecorder recorder;
    private boolean recording = false;
    private SurfaceHolder holder;
    private Button btGravar;
    private File outfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_video);

        int facing = getIntent().getIntExtra("camera", 0) == 1
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId == -1) {
                throw new RuntimeException("no camera");
            }
            camera = Camera.open(cameraId);
            orientation = info.orientation;
            camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - orientation) % 360 : orientation);
        } catch (RuntimeException e) {
            Toast.makeText(this, getString(R.string.camera_indisponivel), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        outfile = new File(dir, "video.mp4");

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        holder = preview.getHolder();
        holder.addCallback(this);

        btGravar = (Button) findViewById(R.id.btGravar);
        btGravar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!recording) {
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
        releaseCamera();
        finish();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.camera_indisponivel), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startRecord() {
        if (camera == null) {
            return;
        }
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            int quality = CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
            CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
            if (profile != null) {
                recorder.setProfile(profile);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOrientationHint(orientation);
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
            recording = true;
            btGravar.setText(getString(R.string.parar));
        } catch (Exception e) {
            releaseRecorder();
            Toast.makeText(this, getString(R.string.camera_indisponivel), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Stops the recording; when it is to be kept, returns its path and finishes
     */
    private void stopRecord(boolean keep) {
        if (!recording) {
            return;
        }
        recording = false;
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
                Intent resultIntent = new Intent();
                resultIntent.putExtra("data", outfile.getAbsolutePath());
                setResult(RESULT_OK, resultIntent);
            }
            finish();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
