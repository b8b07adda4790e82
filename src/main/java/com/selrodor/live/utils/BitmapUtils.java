package com.selrodor.live.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtils {

    private static final String LOG_TAG = "BitmapUtils";

    /**
     * Returns null when the file cannot be decoded or any step fails, since decodeFile yields null
     * and compress then throws inside the try.
     */
    public static String encodeFileToBase64(String path) {
        String base64 = null;
        ByteArrayOutputStream baos = null;
        try {
            Bitmap bm = BitmapFactory.decodeFile(path);
            baos = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 100, so the Base64 text is of a JPEG even for a PNG
            // source.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            // The bitmap is recycled once its bytes are copied out; it must not be used
            // afterwards.
            bm.recycle();
            base64 = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Fail to encode image ot Base64", ex);
        } finally {
            IoUtils.closeQuietly(baos);
        }
        return base64;
    }

    /**
     * Returns null when the file cannot be opened; a failed compress still returns the file's Uri.
     */
    public static Uri saveBitmapToFile(Bitmap bitmap, File file) {
        Uri retUri = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            retUri = Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found: " + file.getPath(), e);
        } finally {
            IoUtils.closeQuietly(fos);
        }
        return retUri;
    }

    public static void loadImage(final ImageView view, String uriStr) {
        Uri uri = Uri.parse(uriStr);
        com.facebook.imagepipeline.request.a imageRequest = ImageRequestBuilder
                .r(uri)
                .v(true)
                .w(com.facebook.imagepipeline.request.a.c_2.FULL_FETCH)
                .y(false).a();

        d.b.g.b.a.c_2.h().C(imageRequest).a();
        d.b.e.c_2<com.facebook.common.references.a<d.b.j.h.c_2>> dataSourceG =
                d.b.g.b.a.c_2.a().b(imageRequest, view);

        d.b.j.e.b_2 dataSubscriber =
                new d.b.j.e.b_2() {
                    @Override
                    protected void e(d.b.e.c_2<com.facebook.common.references.a<d.b.j.h.c_2>> dataSource) {
                    }

                    @Override
                    protected void g(final Bitmap bitmap) {
                        // The subscriber runs on the network executor, so the bitmap is handed to
                        // the view's thread before being set.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                };
        // AppExecutors must be initialised before images are loaded.
        dataSourceG.h(dataSubscriber, AppExecutors.getInstance().getNetworkIO());
    }
}
