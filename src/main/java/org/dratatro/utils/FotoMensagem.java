/*
 * Downloads an image from a URL, rewritten to https, and shows it in a borderless, transparent
 * dialog. The dialog is sized from the bitmap's pixel dimensions, each treated as dp. All the work
 * starts in the constructor: with server 1, its binder and its service present, it borrows the
 * server's context and posts a runnable. That runnable shows a progress dialog and starts a thread
 * that decodes the image, closes the progress dialog and posts the photo dialog to the UI thread.
 * The bitmap is recycled when the photo dialog closes.
 */
package org.dratatro.utils;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.dratatro.Dratatro;
import org.dratatro.model.Server;

public class FotoMensagem extends ListActivity {

    /**
     * Bound to the looper of the thread that constructs this object; the posted runnable runs
     * there.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog dialog;
    private Context context;
    private Runnable runnable;
    /**
     * Written by the download thread and cleared by the photo dialog's dismiss listener.
     */
    private Bitmap bmp;

    public FotoMensagem(String url) {
        final Server server = Dratatro.getInstance().getServerById(1);
        if(server!=null && server.binder!=null && server.binder.getService()!=null) {
            context = server.context;
        } else {
            // Without a usable server nothing is posted and no download starts.
            return;
        }
        runnable = new Runnable(){
            @Override
            public void run() {
                 dialog = ProgressDialog.show(context, "", "Carregando foto...", true);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                             URL imageUrl = new URL(url.replace("http://", "https://"));
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 1 decodes at full resolution.
                            options.inSampleSize = 1;
                             InputStream stream = imageUrl.openConnection().getInputStream();
                             // decodeStream returns null for data it cannot decode; the progress
                             // dialog still closes, but no photo dialog is shown.
                             bmp = BitmapFactory.decodeStream(stream,null,options);
                             stream.close();

                            // fecha janela de carregando:
                            if (dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                            // fecha janela de carregando.
                            if(bmp!=null && bmp.getHeight()>0){
                                // Treats pixel counts as dp: a 200 px wide bitmap on a density 2.0
                                // screen gives a 400 px wide view.
                                int  largura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmp.getWidth(), context.getResources().getDisplayMetrics());
                                int  altura =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bmp.getHeight(), context.getResources().getDisplayMetrics());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dialog fotoDialog = new Dialog(context);
                                        fotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        fotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                        fotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {

                                                // Recycling frees the pixel memory once the dialog
                                                // is closed; setting bmp to null makes a second
                                                // dismiss skip this step.
                                                if (bmp != null && !bmp.isRecycled()) {
                                                    bmp.recycle();
                                                    bmp = null;
                                                }
                                            }
                                        });
                                        ImageView imageView = new ImageView(context);
                                        imageView.setImageBitmap(bmp);
                                        // Fixed layout params keep the image view at the computed
                                        // size instead of letting the dialog size it.
                                        fotoDialog.addContentView(imageView, new RelativeLayout.LayoutParams(largura, altura));
                                        fotoDialog.show();
                                    }
                                });
                            }
                     } catch (IOException e) {
                            // On an I/O failure only the progress dialog closes, and nothing else
                            // is shown.
                            if (dialog != null && dialog.isShowing()){
                                dialog.dismiss();
                            }
                        }
                    }
                }).start();
            }
        };

        // The dialog and download start only once the handler's looper runs this runnable.
        mHandler.post(runnable);
    }
}
