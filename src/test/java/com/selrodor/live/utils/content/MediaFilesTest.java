package com.selrodor.live.utils.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The rule of a saved photo: cropped to the 4:5 frame, turned upright and mirrored. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {

    @Test
    public void aFrontCameraPhotoIsCroppedRotatedAndMirrored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a landscape frame as the front camera stores it: quadrants red, blue / green, yellow
        // and a black band of 12 px at the left and right edges
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
        }
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 12, 300, paint);
        canvas.drawRect(388, 0, 400, 300, paint);
        File photo = new File(context.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Uri saved = MediaFiles.processPhoto(context, Uri.fromFile(photo), null, 270, 4, 5);

        assertNotNull(saved);
        assertTrue(saved.getPath().matches(".*/files/CUELive/cue-[0-9-]+\\.jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        // upright 300x400, the height cut to 300 / 4 * 5 = 375 around the middle
        assertEquals(300, result.getWidth());
        assertEquals(375, result.getHeight());
        // turned a quarter clockwise and mirrored: the stored left half is on top, the stored
        // top half on the left; the black bands are cut away
        assertColor(Color.RED, result.getPixel(75, 80));
        assertColor(Color.GREEN, result.getPixel(225, 80));
        assertColor(Color.BLUE, result.getPixel(75, 240));
        assertColor(Color.YELLOW, result.getPixel(225, 240));
        assertColor(Color.RED, result.getPixel(75, 2));
        assertColor(Color.BLUE, result.getPixel(75, 372));

        // upright as stored, 400x300: the width is cut to 300 / 5 * 4 = 240
        Bitmap wide = BitmapFactory.decodeFile(MediaFiles.processPhoto(context, Uri.fromFile(photo), null, 0, 4, 5).getPath());
        assertEquals(240, wide.getWidth());
        assertEquals(300, wide.getHeight());
    }

    @Test
    public void aPhotoProcessedRightAfterItsSaveKeepsItsOwnFile() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);

        MediaFiles.SelfieCamPhoto photo = MediaFiles.savePhotoBytes(context, jpeg.toByteArray(), 270);
        Uri processed = MediaFiles.processPhoto(context, photo.getUri(), null, 270, 4, 5);

        assertNotEquals(photo.getUri(), processed);
        assertEquals(400, BitmapFactory.decodeFile(photo.getUri().getPath()).getWidth());
    }

    private static void assertColor(int expected, int actual) {
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), distance < 90);
    }
}
