// Stand-in for the audio player library (nl.changer.audiowife), written for this project from
// its callers: one player for a local audio file with a play/pause button, a progress bar and
// the elapsed time, built in code.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AudioWife {
    private static AudioWife instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Button playPause;
    private SeekBar seekBar;
    private TextView time;

    private final Runnable progress = new Runnable() {
        public void run() {
            if (player == null) return;
            int position = player.getCurrentPosition() / 1000;
            if (seekBar != null) seekBar.setProgress(player.getCurrentPosition());
            if (time != null) time.setText(String.format("%d:%02d", position / 60, position % 60));
            if (player.isPlaying()) handler.postDelayed(this, 500);
        }
    };

    public static synchronized AudioWife getInstance() {
        if (instance == null) instance = new AudioWife();
        return instance;
    }

    public AudioWife init(Context context, Uri uri) {
        release();
        player = MediaPlayer.create(context, uri);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (playPause != null) playPause.setText("Tocar");
                    progress.run();
                }
            });
        }
        return this;
    }

    /**
     * The inflater is ignored and the row is built in code, whereas the library inflates its
     * bundled player layout with it.
     */
    public AudioWife useDefaultUi(ViewGroup container, LayoutInflater inflater) {
        Context context = container.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        playPause = new Button(context);
        playPause.setText("Tocar");
        playPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    player.pause();
                    playPause.setText("Tocar");
                } else {
                    play();
                }
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setMax(player != null ? player.getDuration() : 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(value);
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        time = new TextView(context);
        time.setText("0:00");
        row.addView(playPause);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(time);
        container.addView(row);
        return this;
    }

    public void play() {
        if (player == null) return;
        player.start();
        if (playPause != null) playPause.setText("Pausar");
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    public void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
    }
}
