package com.selrodor.live.utils.content;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.io.FileOutputStream;

/** The rule of a saved photo: cropped to the 4:5 frame, turned upright and mirrored. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {

    @Test
    public void aFrontCameraPhotoIsCroppedRotatedAndMirrored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a landscape frame as the front camera stores it: quadrants red, blue / green, yellow
        // and a black band of 40 px at the left and right edges
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
        }
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, 40, 300, paint);
        canvas.drawRect(360, 0, 400, 300, paint);
        File photo = new File(context.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Uri saved = MediaFiles.processPhoto(context, Uri.fromFile(photo), null, 270, 4, 5);

        assertNotNull(saved);
        assertTrue(saved.getPath().matches(".*/files/CUELive/cue-[0-9-]+\\.jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        // upright 300x400, the height cut to 400 / 5 * 4 = 320 around the middle
        assertEquals(300, result.getWidth());
        assertEquals(320, result.getHeight());
        // turned a quarter clockwise and mirrored: the stored left half is on top, the stored
        // top half on the left; the black bands are cut away
        assertColor(Color.RED, result.getPixel(75, 80));
        assertColor(Color.GREEN, result.getPixel(225, 80));
        assertColor(Color.BLUE, result.getPixel(75, 240));
        assertColor(Color.YELLOW, result.getPixel(225, 240));
        assertColor(Color.RED, result.getPixel(75, 2));
        assertColor(Color.BLUE, result.getPixel(75, 317));
    }

    private static void assertColor(int expected, int actual) {
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), distance < 90);
    }
}
