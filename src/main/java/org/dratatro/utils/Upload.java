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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.dratatro.Dratatro;
import org.dratatro.R;
import org.dratatro.irc.IRCBinder;
import org.dratatro.irc.IRCConnection;
import org.dratatro.irc.IRCService;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Conversation;
import org.dratatro.model.Message;
import org.dratatro.model.Server;

/**
 * Sends a photo, video or audio to the media site and the returned link to the recipient
 */
public class Upload {
    private static final String URL_UPLOAD = "https://midias.example/upload.php";
    private static final int MAX_LADO = 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends the photo that becomes the sender's profile photo
     */
    public void ImagePerfilUploadToServerFunction(IRCBinder binder, Context context, String path, String ident,
                                                  String mascara, String remetente, String senha) {
        String url = URL_UPLOAD + "?tipo=perfil&remetente=" + encode(remetente) + "&destinatario=&senha=" + encode(senha)
                + "&mascara=" + encode(mascara) + "&ident=" + encode(ident);
        enviar(binder, context, Uri.fromFile(new File(path)), false, "image/jpeg", url, null);
    }

    /**
     * Sends a photo scaled down to at most 1024 px on its longest side
     */
    public void ImageUploadToServerFunction(IRCBinder binder, Context context, String path, String remetente,
                                            String destinatario, String senha) {
        enviar(binder, context, Uri.fromFile(new File(path)), true, "image/jpeg", url("foto", remetente, destinatario, senha), destinatario);
    }

    /**
     * Sends a photo as it is
     */
    public void ImageHighUploadToServerFunction(IRCBinder binder, Context context, String path, String remetente,
                                                String destinatario, String senha) {
        enviar(binder, context, Uri.fromFile(new File(path)), false, "image/jpeg", url("fotohd", remetente, destinatario, senha), destinatario);
    }

    public void ImageUploadToServerFunctionVideo(IRCBinder binder, Context context, Uri video, String remetente,
                                                 String destinatario, String senha) {
        enviar(binder, context, video, false, "video/mp4", url("video", remetente, destinatario, senha), destinatario);
    }

    public void ImageUploadToServerFunctionAudio(IRCBinder binder, Context context, Uri audio, String remetente,
                                                 String destinatario, String senha) {
        enviar(binder, context, audio, false, "audio/mp4", url("audio", remetente, destinatario, senha), destinatario);
    }

    private static String url(String tipo, String remetente, String destinatario, String senha) {
        return URL_UPLOAD + "?tipo=" + tipo + "&remetente=" + encode(remetente) + "&destinatario=" + encode(destinatario)
                + "&senha=" + encode(senha);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Posts the file on a worker thread; with a recipient, the answered link is sent to it
     * and shown in its conversation, else the sender's profile photo was replaced
     */
    private void enviar(final IRCBinder binder, final Context context, final Uri arquivo, final boolean reduzir,
                        final String tipo, final String url, final String destinatario) {
        final ProgressDialog dialog = ProgressDialog.show(context, "", context.getString(R.string.enviando), true);
        new Thread(new Runnable() {
            public void run() {
                String link = null;
                try {
                    byte[] dados = ler(context, arquivo);
                    if (reduzir) {
                        dados = reduzir(dados);
                    }
                    link = post(url, tipo, dados);
                    if (link != null && destinatario != null) {
                        IRCService service = binder.getService();
                        IRCConnection connection = service.getConnection(1);
                        connection.sendMessage(destinatario, link);
                        Server server = Dratatro.getInstance().getServerById(1);
                        Conversation conversation = server == null ? null : server.getConversation(destinatario);
                        if (conversation != null) {
                            conversation.addMessage(new Message(link, connection.getNick()));
                            service.sendBroadcast(Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, 1, destinatario));
                        }
                    }
                } catch (Exception e) {
                    link = null;
                }
                final boolean enviado = link != null;
                handler.post(new Runnable() {
                    public void run() {
                        if (dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                // the screen that showed the dialog is gone
                            }
                        }
                        if (!enviado) {
                            Toast.makeText(context, context.getString(R.string.falha_no_envio), Toast.LENGTH_LONG).show();
                        } else if (destinatario == null) {
                            Toast.makeText(context, context.getString(R.string.foto_perfil_atualizada), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] ler(Context context, Uri arquivo) throws IOException {
        InputStream in;
        if (arquivo.getScheme() == null || arquivo.getScheme().equals("file")) {
            in = new FileInputStream(arquivo.getPath());
        } else {
            in = context.getContentResolver().openInputStream(arquivo);
        }
        if (in == null) {
            throw new IOException("no stream");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int lidos;
            while ((lidos = in.read(buffer)) != -1) {
                out.write(buffer, 0, lidos);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The photo as JPEG with its longest side at most 1024 px
     */
    private static byte[] reduzir(byte[] dados) throws IOException {
        BitmapFactory.Options limites = new BitmapFactory.Options();
        limites.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(dados, 0, dados.length, limites);
        int maior = Math.max(limites.outWidth, limites.outHeight);
        if (maior <= 0) {
            throw new IOException("not an image");
        }
        BitmapFactory.Options opcoes = new BitmapFactory.Options();
        opcoes.inSampleSize = 1;
        while (maior / (opcoes.inSampleSize * 2) >= MAX_LADO) {
            opcoes.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(dados, 0, dados.length, opcoes);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        int largura = bitmap.getWidth();
        int altura = bitmap.getHeight();
        int lado = Math.max(largura, altura);
        if (lado > MAX_LADO) {
            Bitmap reduzido = Bitmap.createScaledBitmap(bitmap, largura * MAX_LADO / lado, altura * MAX_LADO / lado, true);
            if (reduzido != bitmap) {
                bitmap.recycle();
            }
            bitmap = reduzido;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Posts the bytes; the answer's first line is the link, null if empty
     */
    private static String post(String url, String tipo, byte[] dados) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", tipo);
            connection.setFixedLengthStreamingMode(dados.length);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            OutputStream out = connection.getOutputStream();
            out.write(dados);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String linha = reader.readLine();
            reader.close();
            if (linha == null || linha.trim().length() == 0) {
                return null;
            }
            return linha.trim();
        } finally {
            connection.disconnect();
        }
    }
}
