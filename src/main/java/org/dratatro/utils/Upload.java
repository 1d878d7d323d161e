/*
 * Uploads a file to the media site on a background thread and, for chats, sends the returned link
 * over IRC. The five public entry points differ only in the tipo value and extra parameters, and
 * all end in enviar. enviar reads the file, shrinking plain photos with reduzir, posts the bytes
 * with post, relays the link, then reports back on the main thread. Every send goes through
 * connection 1 and server 1.
 */
package org.dratatro.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dratatro.Dratatro;
import org.dratatro.R;
import org.dratatro.irc.IRCBinder;
import org.dratatro.irc.IRCConnection;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Conversation;
import org.dratatro.model.Message;

/**
 * Sends a photo, video or audio to the media site and the returned link to the recipient
 */
public class Upload {
    /**
     * The upload type is appended right after this prefix, and the other parameters follow as
     * URL-encoded query values.
     */
    private static final String URL_UPLOAD = "https://midias.example/upload.php?tipo=";
    private static final int MAX_LADO = 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends the photo that becomes the sender's profile photo
     */
    public void ImagePerfilUploadToServerFunction(IRCBinder binder, Context context, String path, String ident,
            String mascara, String remetente, String senha) {
        // No recipient is given, which enviar takes as a profile update: no IRC message is sent,
        // and a success toast is shown instead.
        enviar(binder, context, path, "perfil", remetente, null, senha, "&mascara=" + encode(mascara) + "&ident=" + encode(ident));
    }

    /**
     * Sends a photo scaled down to at most 1024 px on its longest side; the others go as they are
     */
    public void ImageUploadToServerFunction(IRCBinder binder, Context context, String path, String remetente,
            String destinatario, String senha) {
        enviar(binder, context, path, "foto", remetente, destinatario, senha, "");
    }

    public void ImageHighUploadToServerFunction(IRCBinder binder, Context context, String path, String remetente,
            String destinatario, String senha) {
        enviar(binder, context, path, "fotohd", remetente, destinatario, senha, "");
    }

    public void ImageUploadToServerFunctionVideo(IRCBinder binder, Context context, Uri video, String remetente,
            String destinatario, String senha) {
        // Only the Uri's path is passed on, and ler opens it as a plain file path.
        enviar(binder, context, video.getPath(), "video", remetente, destinatario, senha, "");
    }

    public void ImageUploadToServerFunctionAudio(IRCBinder binder, Context context, Uri audio, String remetente,
            String destinatario, String senha) {
        enviar(binder, context, audio.getPath(), "audio", remetente, destinatario, senha, "");
    }

    private static String encode(String value) {
        // Null becomes an empty value, so a profile upload still sends an empty destinatario
        // parameter.
        return value == null ? "" : Uri.encode(value);
    }

    /**
     * Posts the file on a worker thread; with a recipient, the answered link is sent to it and shown
     */
    private void enviar(final IRCBinder binder, final Context context, final String path, final String tipo,
                        final String remetente, final String destinatario, final String senha, final String extra) {
        // ProgressDialog.show has to run on the UI thread, so enviar must be called there; the
        // dialog is dismissed later through handler.
        final ProgressDialog dialog = ProgressDialog.show(context, "", context.getString(R.string.enviando), true);
        new Thread(new Runnable() {
            public void run() {
                boolean enviado = false;
                try {
                    byte[] dados = ler(path);
                    // Only "foto" is shrunk; "fotohd", "perfil", video and audio bytes are sent
                    // unchanged.
                    if (tipo.equals("foto")) {
                        dados = reduzir(dados);
                    }
                    String link = post(URL_UPLOAD + tipo + "&remetente=" + encode(remetente) + "&destinatario="
                            + encode(destinatario) + "&senha=" + encode(senha) + extra, dados);
                    if (destinatario != null) {
                        // Any failure from here on, including a null service or connection, lands
                        // in the catch and shows the failure toast, even after the upload itself
                        // succeeded.
                        IRCConnection connection = binder.getService().getConnection(1);
                        connection.sendMessage(destinatario, link);
                        Conversation conversation = Dratatro.getInstance().getServerById(1).getConversation(destinatario);
                        if (conversation != null) {
                            // The link is stored as a line from our own nickname, and the
                            // broadcast tells open screens to redraw that conversation.
                            conversation.addMessage(new Message(link, connection.getNick()));
                            binder.getService().sendBroadcast(Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, 1, destinatario));
                        }
                    }
                    enviado = true;
                } catch (Exception e) {
                    // the Toast below tells the user
                }
                // Copied to a final local so the main-thread runnable can read it.
                final boolean ok = enviado;
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Swallowing the exception lets the toast below still run.
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            // the screen that showed the dialog is gone
                        }
                        if (!ok) {
                            Toast.makeText(context, context.getString(R.string.falha_no_envio), Toast.LENGTH_LONG).show();
                        } else if (destinatario == null) {
                            Toast.makeText(context, context.getString(R.string.foto_perfil_atualizada), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] ler(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        // Reads in 16 KiB chunks until read returns -1, so the whole file is held in memory.
        for (int lidos; (lidos = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, lidos);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] reduzir(byte[] dados) throws IOException {
        BitmapFactory.Options opcoes = new BitmapFactory.Options();
        opcoes.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dados, 0, dados.length, opcoes);
        int maior = Math.max(opcoes.outWidth, opcoes.outHeight);
        opcoes.inJustDecodeBounds = false;
        opcoes.inSampleSize = 1;
        // Doubles the sample size while the halved side would still reach 1024: for a 4000x3000
        // photo, 4000/2 >= 1024 gives 2, then 4000/4 < 1024 stops, so about 2000x1500 is decoded.
        while (maior / (opcoes.inSampleSize * 2) >= MAX_LADO) {
            opcoes.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(dados, 0, dados.length, opcoes);
        // decodeByteArray returns null for data it cannot decode, and the IOException turns that
        // into the failure toast.
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        int lado = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (lado > MAX_LADO) {
            // Scales the longest side to exactly 1024 and keeps the proportions, so 2000x1500
            // becomes 1024x768.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_LADO / lado, bitmap.getHeight() * MAX_LADO / lado, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The result is always JPEG at quality 80, whatever the source format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private static String post(String url, byte[] dados) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        // Fixed-length streaming sends the body with a Content-Length equal to the byte count.
        connection.setFixedLengthStreamingMode(dados.length);
        // Waits up to 20 s to connect and 60 s for each read.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        OutputStream out = connection.getOutputStream();
        out.write(dados);
        out.close();
        // Only the first line of the reply is taken as the link; a blank or missing line counts as
        // a failed upload.
        String link = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
        connection.disconnect();
        if (link == null || link.trim().length() == 0) {
            throw new IOException("no link");
        }
        return link.trim();
    }
}
