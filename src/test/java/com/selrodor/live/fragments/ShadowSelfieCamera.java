package com.selrodor.live.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's camera, but takePicture hands over a real JPEG (ShadowCamera gives an empty
 * array): a 400x300 landscape frame in four coloured quadrants (red, blue / green, yellow) with a
 * black band of 40 px at its left and right edges.
 */
@Implements(Camera.class)
public class ShadowSelfieCamera extends ShadowCamera {

    static final int WIDTH = 400;
    static final int HEIGHT = 300;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(frame(), null);
    }

    static byte[] frame() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, WIDTH / 2f, HEIGHT / 2f, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(WIDTH / 2f, 0, WIDTH, HEIGHT / 2f, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, HEIGHT / 2f, WIDTH / 2f, HEIGHT, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(WIDTH / 2f, HEIGHT / 2f, WIDTH, HEIGHT, paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 40, HEIGHT, paint);
        canvas.drawRect(WIDTH - 40, 0, WIDTH, HEIGHT, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
