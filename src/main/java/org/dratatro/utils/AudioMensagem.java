/*
 * Activity that downloads the audio named by the "URL_AUDIO" extra into a temporary file in
 * app-private storage and plays it with AudioWife's default player UI. onCreate goes on only when
 * server 1, its binder and its service all exist; it then stops any running RadioManager radio and
 * posts a runnable. That runnable shows a progress dialog and starts a worker thread, which copies
 * the stream to the file and then builds the player on the UI thread. onDestroy releases the
 * player and deletes the file named by path.
 */
package org.dratatro.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

import co.mobiwise.library.radio.RadioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import nl.changer.audiowife.AudioWife;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.model.Server;

public class AudioMensagem extends Activity {

    /**
     * Bound to the main thread's looper when the activity is built, so posted runnables run on the
     * UI thread.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog dialog;
    private Context context;
    private Runnable runnable;
    private int volume_radio;
    /**
     * Replaced in onCreate by the "URL_AUDIO" extra before any download starts.
     */
    private String url = "http://www.botecodigital.info/exemplos/audio/battlestargalatica_main_tite.mp3";
    /**
     * Absolute path of the downloaded copy; set only after the whole stream has been written.
     */
    private String path = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Server server = Dratatro.getInstance().getServerById(1);
        if(server!=null && server.binder!=null && server.binder.getService()!=null) {
            context = server.context;
            url = getIntent().getExtras().getString("URL_AUDIO");
            if(RadioManager.getService()!=null) {
                RadioManager.with(getApplicationContext()).stopRadio();
            }
        } else {
            // Returns with no content view and no download, so the screen stays blank until
            // closed.
            return;
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                 // The dialog is attached to the server's context, not to this activity.
                 dialog = ProgressDialog.show(context, "",getString(R.string.carregando)+" áudio...", true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                             URL audioUrl = new URL(url);
                             // Opening the connection blocks until the response arrives, which is
                             // why it runs on this worker thread; the dialog closes only after
                             // that.
                             InputStream streamAudio = audioUrl.openConnection().getInputStream();

                            // fecha janela de carregando:
                            if (dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                            // fecha janela de carregando.

                            if (streamAudio != null){

                                // Replaces the process-wide VM policy with one built from an empty
                                // builder, which enables no checks.
                                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                StrictMode.setVmPolicy(builder.build());

                                // Each playback creates a new uniquely named file in the app's
                                // private "filez" directory, deleted in onDestroy.
                                File convertedFile = File.createTempFile("convertedFile", ".dat", getDir("filez", Context.MODE_PRIVATE));
                                FileOutputStream out = new FileOutputStream(convertedFile);

                                // Copies in 16 KB chunks; read returns -1 at end of stream, and
                                // each partial count is written as is.
                                final int BUFFER_SIZE = 16384;
                                byte[] buffer = new byte[BUFFER_SIZE];
                                int bytesIn = 0;
                                while ((bytesIn = streamAudio.read(buffer)) != -1) {
                                    out.write(buffer, 0, bytesIn);
                                }
                                // Set before the streams are closed, so if close throws, onDestroy
                                // still deletes the file.
                                path = convertedFile.getAbsolutePath();
                                out.close();
                                streamAudio.close();
                            }
                            // Views may only be changed on the UI thread, so the player setup is
                            // posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(R.layout.aw_player);
                                    LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    ViewGroup mPlayerContainer = (ViewGroup) findViewById(R.id.player_layout);
                                    // Clears the container so AudioWife's default controls are the
                                    // only views inside it.
                                    mPlayerContainer.removeAllViews();
                                    AudioWife.getInstance().init(context, Uri.parse(path)).useDefaultUi(mPlayerContainer, mLayoutInflater).play();
                                }
                            });
                        } catch (Exception e) {
                            // Any failure closes the progress dialog and finishes the screen, whose
                            // onDestroy releases the AudioWife instance.
                            if (dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                            finish();
                        }
                    }
                }).start();
            }
        };
        // Posting runs the dialog and download after onCreate returns, on the UI thread.
        mHandler.post(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioWife.getInstance().release();
        // Deletes the temporary copy, which is created anew for each playback.
        new File(path).delete();
    }
}
