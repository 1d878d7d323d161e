// Stand-in for the radio streaming library (co.mobiwise.library.radio), written for this
// project from its callers: one manager that plays a stream URL with MediaPlayer. The library's
// bound service is replaced by the manager itself, which getService() returns while connected.
package co.mobiwise.library.radio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one shared manager, and with() ignores its context argument. connect() sets a static flag
 * that getService() checks, then reports onRadioConnected at once. startRadio() first stops any
 * current player, reports onRadioLoading, and reports onRadioStarted only after asynchronous
 * preparation; a failure releases the player and reports onError.
 */
public class RadioManager {
    private static RadioManager instance;
    private static boolean connected;
    private final List<RadioListener> listeners = new ArrayList<RadioListener>();
    private MediaPlayer player;

    public static synchronized RadioManager with(Context context) {
        if (instance == null) instance = new RadioManager();
        return instance;
    }

    public static RadioManager getService() {
        return connected ? instance : null;
    }

    public void registerListener(RadioListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(RadioListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        connected = true;
        for (RadioListener l : listeners) l.onRadioConnected();
    }

    public void disconnect() {
        connected = false;
    }

    public void startRadio(String url) {
        stopRadio();
        for (RadioListener l : listeners) l.onRadioLoading();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                for (RadioListener l : listeners) l.onRadioStarted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failed();
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            failed();
        }
    }

    public void stopRadio() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
        for (RadioListener l : listeners) l.onRadioStopped();
    }

    private void failed() {
        if (player != null) player.release();
        player = null;
        for (RadioListener l : listeners) l.onError();
    }
}
