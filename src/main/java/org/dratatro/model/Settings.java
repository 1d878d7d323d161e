/*
 * Reads user preferences from the private "myPrefs" shared preferences on each call and returns
 * the listed default when a key is absent. Nothing is cached, so a change shows on the next read.
 */
package org.dratatro.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, stored by the settings screen in "myPrefs"
 */
public class Settings {
    private final SharedPreferences preferences;

    public Settings(Context context) {
        this.preferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    public boolean isPlayerRadio() {
        return preferences.getBoolean("player_radio", false);
    }

    public int getHistorySize() {
        // Numeric settings are stored as strings; a value that is not an integer makes parseInt
        // throw NumberFormatException to the caller.
        return Integer.parseInt(preferences.getString("history_size", "50"));
    }

    public boolean autoCapSentences() {
        return preferences.getBoolean("auto_cap_sentences", false);
    }

    public boolean imeExtract() {
        return preferences.getBoolean("ime_extract", true);
    }

    public boolean isReconnectEnabled() {
        return preferences.getBoolean("reconnect", true);
    }

    /**
     * Whether a toast tells of a new private chat
     */
    public boolean isNotificar() {
        return preferences.getBoolean("notificar", true);
    }

    /**
     * Whether new private chats are refused
     */
    public boolean isPrivado() {
        return preferences.getBoolean("privado", false);
    }

    public boolean isNegrito() {
        return preferences.getBoolean("negrito", false);
    }

    /**
     * The mIRC colour number of the text
     */
    public int getCorTexto() {
        // Defaults to 1, and the number is returned as stored, without a range check.
        return Integer.parseInt(preferences.getString("cor_texto", "1"));
    }

    /**
     * The mIRC colour number of the text's background
     */
    public int getCorFundoTexto() {
        // Defaults to 0 and is read the same way as the text colour.
        return Integer.parseInt(preferences.getString("cor_fundo_texto", "0"));
    }
}
