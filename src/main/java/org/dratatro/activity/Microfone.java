/*
 * Records up to 60 seconds of microphone audio as AAC in an MPEG-4 file named audio.m4a in the
 * external cache directory. The first button tap stops any radio playback, starts the recorder and
 * starts a once-per-second countdown shown on the button. The second tap stops recording and
 * returns the file path under the "data" extra with RESULT_OK. Pausing the screen stops recording
 * and the timer and finishes without setting a result.
 */
package org.dratatro.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import co.mobiwise.library.radio.RadioManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.dratatro.R;

/**
 * Activity that records a short audio clip from the microphone.
 */
public class Microfone extends AppCompatActivity {
    private static final String APP_TAG = "com.papoula.chat";
    private MediaRecorder recorder      = null;
    /**
     * Set true only after prepare and start succeed. The button uses it to choose between starting
     * and sending.
     */
    private boolean recording       = false;
    private File outfile            = null;
    private Button btRecord;
    private Timer timer;
    private Uri caminho;
    /**
     * Seconds left on the countdown. Its 60 matches the recorder's 60000 ms limit.
     */
    private int count = 60;
    
    @Override
    public void onPause() {
      super.onPause();
      if (recording) {
        stopRecord();
      }
      if (timer != null) timer.cancel();
      // Leaving the screen always stops any recording and its countdown and finishes, so neither
      // outlives the activity.
      finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.microfone);
        // Keeps the display on so the screen is not paused mid-recording.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        btRecord     = (Button) findViewById(R.id.btRecord);
        btRecord.setOnClickListener(handleRecordClick);
      }
        private final View.OnClickListener handleRecordClick = new View.OnClickListener() {
        public void onClick(View view) {
                if (!recording) {
                  startRecord();
                  // Countdown shown on the button, one tick per second
                  timer = new Timer();
                  // The first tick comes after one second. Trace: tick 1 shows "60" and drops
                  // count to 59. Tick 60 shows "1", count reaches 0, and the button switches to
                  // "Enviar".
                  timer.scheduleAtFixedRate(new TimerTask() {
                  @Override
                  public void run() {
                    // TimerTask runs on the timer's own thread, so button and title changes are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                    public void run() {
                    btRecord.setText(""+count);
                    if (count>0) count--;
                    if (count ==0) {
                      setTitle("Áudio gravado");
                      btRecord.setText("Enviar");
                    }
                    }
                    });
                  }
                     }, 1000, 1000);
                 }
                else {
                  stopRecord();
                  Intent resultIntent = new Intent();
                  // Rebuilds the same path given to setOutputFile in startRecord, so the caller
                  // receives the file just written.
                  resultIntent.putExtra("data", getExternalCacheDir().getAbsolutePath() + "/audio.m4a");
                  setResult(RESULT_OK, resultIntent);
                  finish();
                  }
        }
    };
    private void startRecord() {

      // Stops radio playback, if the radio service is running, before recording begins.
      if (RadioManager.getService()!=null) RadioManager.with(getApplicationContext()).stopRadio(); 
      recorder = new MediaRecorder();
        
      AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      audioManager.setSpeakerphoneOn(true);
      audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
      
      // MediaRecorder requires this order: source, then output format, then encoder and the other
      // settings, all before prepare. Otherwise it throws IllegalStateException.
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setMaxDuration(60000);
      recorder.setAudioChannels(2);
      recorder.setAudioSamplingRate(44100);
      recorder.setAudioEncodingBitRate(96000);
      // Every recording overwrites the same cache file.
      recorder.setOutputFile(getExternalCacheDir().getAbsolutePath() + "/audio.m4a");
      try {
        recorder.prepare();
        recorder.start();
        recording = true;
        setTitle("Gravando áudio");
      }
      catch (IllegalStateException e) {
        e.printStackTrace();
        // A failed prepare or start leaves recording false, releases the recorder and ends the
        // screen.
        recorder.release();
        finish();
      }
      catch (IOException e) {
        e.printStackTrace();
        recorder.release();
        finish();
      }
    }

    private void stopRecord() {
      try{
      // If stop throws, as MediaRecorder does when no valid audio was captured, reset, release and
      // the flag update are skipped and the exception is ignored.
      recorder.stop();
      recorder.reset();   // You can reuse the object by going back to setAudioSource() step
      recorder.release(); // Now the object cannot be reused
      recording = false;
      }catch(Exception ignore){
      }
    }

    private void printResult(String resultPath) {
    }
}
