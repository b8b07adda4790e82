/*
 * Image helpers that encode a file to Base64 JPEG text, write a bitmap to a JPEG file, and load an
 * image URI into an ImageView through the Fresco pipeline. The two file helpers log failures and
 * return null instead of throwing, and they close their streams through IoUtils.closeQuietly.
 * loadImage delivers its decoded bitmap on the network pool from AppExecutors, so
 * AppExecutors.init must have run first.
 */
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

    public static String encodeFileToBase64(String path) {
        String base64 = null;
        ByteArrayOutputStream baos = null;
        try {
            // For an unreadable path decodeFile gives null, so compress throws. The catch logs the
            // error and the method returns null.
            Bitmap bm = BitmapFactory.decodeFile(path);
            baos = new ByteArrayOutputStream();
            // Quality 100 re-encodes with the least loss. The bitmap is recycled right after
            // because only the JPEG bytes are needed from here on.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] jpegBytes = baos.toByteArray();
            bm.recycle();
            // Base64.DEFAULT inserts line breaks into the encoded text.
            base64 = Base64.encodeToString(jpegBytes, Base64.DEFAULT);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Fail to encode image ot Base64", ex);
        } finally {
            IoUtils.closeQuietly(baos);
        }
        return base64;
    }

    public static Uri saveBitmapToFile(Bitmap bitmap, File file) {
        Uri retUri = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Writes JPEG at quality 90. Only a file that cannot be opened is caught. The Uri is
            // built only after compress returns, so a failed open yields null.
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
        com.facebook.imagepipeline.request.ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false).build();

        com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
        // The view is passed as the caller context. The decoded result arrives asynchronously at
        // the subscriber below.
        com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource =
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(imageRequest, view);

        com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber dataSubscriber =
                new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                    // On failure nothing is done, so the view keeps whatever image it already
                    // shows.
                    @Override
                    protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                    }

                    @Override
                    protected void onNewResultImpl(final Bitmap bitmap) {
                        // The subscriber runs on a network pool thread, so setting the bitmap is
                        // posted to the view's thread.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                };
        // Getting the pool throws if AppExecutors.init was never called.
        dataSource.subscribe(dataSubscriber, AppExecutors.getInstance().getNetworkIO());
    }
}
