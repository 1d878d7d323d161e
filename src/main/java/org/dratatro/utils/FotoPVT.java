/*
 * Fetches a user's photo from a URL built from the lowercased tab nickname and shows it
 * right-aligned at one sixth of the bitmap's size, treated as dp. It does so only if the pager's
 * current tab title still equals that nickname when loading ends; tapping the image opens it at
 * full size in a transparent dialog. Each mostrarFotoPVT call interrupts the previous worker
 * thread and starts a new one. The bitmap, the checado flag and the URL are instance fields shared
 * by these threads and the UI callbacks, and finalize recycles any bitmap left when the object is
 * collected.
 */
package org.dratatro.utils;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FotoPVT extends ListActivity {
    /**
     * Becomes true once a bitmap with non-zero height has decoded; reset at the start of every
     * call.
     */
    private boolean checado=false;
    private String facebook;
    private String url_brazink;
    private Bitmap bmp;
    /**
     * Current time in 30-second buckets, appended to the URL as a query value.
     */
    private long unix_timestamp;
    private String nickname;
    private String nome;
    private String apelido;
    private ImageView foto_view;
    private Drawable d;
    private String mascara;
    private Thread thread;
    @Override
    protected void finalize() {
        // Recycles the bitmap when this object is garbage collected, if it was not already
        // recycled.
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
        }
    }

    public void mostrarFotoPVT(final ViewPager pager, final ImageView fotoview, final String apelidoAba, String ident, String mascara, final Context context) {
        checado=false;
        // Example: 1,000,000,000,000 ms gives 33333333, so the URL changes at most every 30
        // seconds and repeated requests inside one window share the same address.
        unix_timestamp = System.currentTimeMillis() / (30000);
        foto_view = fotoview;
        apelido=apelidoAba;
        // Example: tab "Ana" gives ".../chat/u/ana.jpg?i=" followed by the bucket value.
        url_brazink ="https://chat-site.example/chat/u/"+apelido.toLowerCase()+".jpg?i="+unix_timestamp;
        if(thread!=null) {
            // The runnable never checks the interrupt flag, so an earlier download may still
            // finish; the tab-title check on the UI thread keeps its photo off other tabs.
            thread.interrupt();
        }
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (!checado) {
                        try {
                            URL imageUrl = new URL(url_brazink);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            InputStream streamimagem = imageUrl.openConnection().getInputStream();
                            // essa exception é para não dar erro de OutOfMemory
                            try {
                                // Catching OutOfMemoryError here keeps a large image from ending
                                // the thread; bmp is left null and a collection is requested.
                                bmp = BitmapFactory.decodeStream(streamimagem, null, options);
                            } catch (java.lang.OutOfMemoryError e) {
                                System.gc();
                                bmp = null;
                            }
                            streamimagem.close();
                        } catch (IOException e) {
                            // A failed download leaves bmp null, so nothing is posted to the UI.
                            bmp = null;
                        }
                        if (bmp != null && bmp.getHeight() > 0) {
                            checado = true;
                        }
                        if (bmp != null && checado) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies the photo only if the user is still on the tab it
                                    // was requested for.
                                    if(pager.getAdapter().getPageTitle(pager.getCurrentItem()).equals(apelidoAba)) {
                                        fotoview.setImageBitmap(bmp);
                                        fotoview.setVisibility(View.VISIBLE);
                                        // Integer division comes before scaling: a 605x480 bitmap
                                        // gives 100x80 dp, i.e. 150x120 px at density 1.5.
                                        int largura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (bmp.getWidth() / 6), pager.getResources().getDisplayMetrics());
                                        int altura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (bmp.getHeight() / 6), pager.getResources().getDisplayMetrics());
                                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(largura, altura);
                                        // Aligns the thumbnail to the right inside its
                                        // LinearLayout parent.
                                        parms.gravity = Gravity.RIGHT;
                                        fotoview.setLayoutParams(parms);
                                        fotoview.setClickable(true);
                                        fotoview.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // A later call whose download fails sets bmp to
                                                // null, and the click then does nothing.
                                                if (bmp == null) {
                                                    return;
                                                }
                                                // The full-size view uses the bitmap's whole width
                                                // and height, treated as dp.
                                                int largura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (bmp.getWidth()), pager.getResources().getDisplayMetrics());
                                                int altura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (bmp.getHeight()), pager.getResources().getDisplayMetrics());
                                                Dialog fotoDialog = new Dialog(context);
                                                fotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                fotoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                // Nothing is recycled on dismiss, because the
                                                // thumbnail still displays the same bitmap.
                                                fotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialogInterface) {

                                                    }
                                                });
                                                ImageView imageView = new ImageView(context);
                                                imageView.setImageBitmap(bmp);
                                                fotoDialog.addContentView(imageView, new RelativeLayout.LayoutParams(largura, altura));
                                                fotoDialog.show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any other failure in the worker is only printed, so the thumbnail stays as
                    // it was.
                    e.printStackTrace();
                }
            }
        });
        // A new thread is started on every call, whether or not the previous one finished.
        thread.start();
    }
}
