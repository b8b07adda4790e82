/*
 * Manages photo files for the camera feature. It creates timestamped JPEG paths in a private
 * "CUELive" folder and turns captured photos into finished files: decoding, cropping, rotating and
 * mirroring them, and optionally drawing a filter overlay from a drawable resource or an image
 * fetched through Fresco. The resulting file Uris then go to the gallery, viewer or share helpers.
 * savePhotoBytes or processPhoto runs first to produce a file, then insertIntoGallery, viewPicture
 * or sharePicture consumes its Uri. All file names come from one shared static formatter.
 */
package com.selrodor.live.utils.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.selrodor.live.StringRes;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.utils.BitmapUtils;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSources;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MediaFiles {
    private MediaFiles() {
    }

    /**
     * The formatter has one-millisecond resolution, so two files created within the same
     * millisecond get the same name and resolve to the same File path.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    public static final MediaFiles INSTANCE = new MediaFiles();

    /**
     * Only ensures the folder exists; it does not create the file. It returns null when the folder
     * cannot be made. The extension is appended verbatim, so callers pass the dot, e.g. ".jpg"
     * gives "cue-<timestamp>.jpg".
     */
    public final static File createImageFile(Context context, String extension) {
        File dir = new File(context.getFilesDir(), "CUELive");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        String filename = "cue-" + dateFormat.format(new Date()) + extension;
        return new File(dir, filename);
    }

    public static final void scanMediaFile(Context context, String file) {
        // Scanning is asynchronous and its result is only logged. A null MIME array lets the
        // scanner infer the type from the extension.
        MediaScannerConnection.scanFile(context, new String[]{file}, null, MediaFiles::onMediaScanned);
    }

    private static final void onMediaScanned(String path, Uri uri) {
        Log.i("SelfieCamUtils", "Scanned " + path + ":");
        Log.i("SelfieCamUtils", "-> uri=" + uri);
    }

    /**
     * Reads the photo through photo.getPath(), so the Uri must point to a local file that decodes
     * to a bitmap. It returns the Uri of a newly written JPEG, or null when no file can be created
     * or the filter cannot be loaded.
     */
    public static final Uri processPhoto(@NotNull Context context, @NotNull Uri photo, String filter, int rotation, int aspectRatioWidth, int aspectRatioHeight) {
        Bitmap src = BitmapFactory.decodeFile(photo.getPath(), new BitmapFactory.Options());
        int width = src.getWidth();
        int height = src.getHeight();
        // A 90/270 rotation with a stored image wider than tall means the upright picture is
        // transposed, so width and height are swapped to compute output dimensions in the upright
        // frame.
        boolean isPortraitLandscape = (rotation == 90 || rotation == 270) && width > height;
        int srcWidth, srcHeight;
        if (isPortraitLandscape) {
            srcWidth = height;
            srcHeight = width;
        } else {
            srcWidth = width;
            srcHeight = height;
        }
        Log.d("SelfieCamUtils", "Initial photo size: " + width + "x" + height + " rotation=" + rotation);
        // The widest aspectRatioWidth:aspectRatioHeight rectangle that fits the source. Integer
        // division runs before multiplication, and neither ratio part may be zero. Example: a
        // 750x1200 source with ratio 3:4 gives 750 wide and 750/3*4 = 1000 high.
        int outWidth = Math.min(srcWidth, srcHeight / aspectRatioHeight * aspectRatioWidth);
        int outHeight = outWidth / aspectRatioWidth * aspectRatioHeight;
        // The cut is centred on both axes: (1200-1000)/2 = 100 off the top in the example above.
        int offsetX = (srcWidth - outWidth) / 2;
        int offsetY = (srcHeight - outHeight) / 2;
        Log.d("SelfieCamUtils", "Source size: " + width + "x" + height + " rotation=" + rotation);
        Log.d("SelfieCamUtils", "Rotated size: " + srcWidth + "x" + srcHeight);
        Log.d("SelfieCamUtils", "Output size: " + outWidth + "x" + outHeight);
        Log.d("SelfieCamUtils", "Offset: " + offsetX + "x" + offsetY);

        Matrix matrix = new Matrix();
        // Rotates by the negative angle, then mirrors horizontally. createBitmap applies this
        // matrix to the cropped region with filtering.
        matrix.postRotate(-rotation);
        matrix.postScale(-1, 1);
        Bitmap img;
        // The crop rectangle is in unrotated source coordinates, so in the transposed case x/y and
        // width/height are passed swapped.
        if (isPortraitLandscape) {
            img = Bitmap.createBitmap(
                    src, offsetY, offsetX, outHeight, outWidth, matrix, true
            );
        } else {
            img = Bitmap.createBitmap(
                    src, offsetX, offsetY, outWidth, outHeight, matrix, true
            );
        }
        src.recycle();

        // Without a filter, the transformed bitmap is saved as-is.
        if (filter == null) {
            // Save image
            File imageFile = MediaFiles.createImageFile(context, ".jpg");
            if (imageFile == null) {
                return null;
            } else {
                return BitmapUtils.saveBitmapToFile(img, imageFile);
            }
        } else {
            Canvas canvas = new Canvas(img);
            Drawable drawable;
            CloseableReference<CloseableImage> imageReference = null;
            // The filter string is first looked up as a resource name. A positive id means a
            // bundled drawable; otherwise the string is parsed as an image Uri.
            int resId = CUEResourcesUtils.getResourceId(context, filter);
            if (resId > 0) {
                drawable = context.getResources().getDrawable(resId);
            } else {
                // Asks the pipeline for the image resized to the output size. waitForFinalResult
                // blocks the calling thread until loading ends.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(filter)).setResizeOptions(new ResizeOptions(outWidth, outHeight)).build();
                DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                try {
                    imageReference = DataSources.waitForFinalResult(dataSource);
                    if (imageReference != null) {
                        CloseableImage image = imageReference.get();
                        if (image instanceof com.facebook.imagepipeline.image.CloseableBitmap) {
                            Bitmap bitmap = ((com.facebook.imagepipeline.image.CloseableBitmap) image).getUnderlyingBitmap();
                            drawable = new BitmapDrawable(context.getResources(), bitmap);
                        } else {
                            Log.w("SelfieCamUtils", "Fail to read bitmap");
                            CloseableReference.closeSafely(imageReference);
                            return null;
                        }
                    } else {
                        Log.w("SelfieCamUtils", "Fail to read filter");
                        return null;
                    }
                } catch (Throwable t) {
                    Analytics.trackErrorWithThrowable(context, "Fail to read datasource: " + filter, t);
                    t.printStackTrace();
                    return null;
                } finally {
                    dataSource.close();
                }
            }

            // The overlay is stretched over the whole output rectangle, whatever its own size, and
            // drawn onto the photo bitmap.
            drawable.setBounds(0, 0, outWidth, outHeight);
            drawable.draw(canvas);
            CloseableReference.closeSafely(imageReference);

            File imageFile = MediaFiles.createImageFile(context, ".jpg");
            if (imageFile == null) {
                return null;
            } else {
                return BitmapUtils.saveBitmapToFile(img, imageFile);
            }
        }
    }

    /**
     * Immutable record of a saved photo: its file Uri, decoded size and the rotation reported at
     * capture. equals and hashCode cover all four fields, so two records match only when every one
     * is equal.
     */
    public static final class SelfieCamPhoto {
        @NotNull
        private final Uri uri;
        private final int width;

        private final int height;

        private final int rotation;

        public SelfieCamPhoto(@NotNull Uri uri, int width, int height, int rotation) {
            this.uri = uri;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        public final int getRotation() {
            return rotation;
        }

        @NotNull
        public final Uri getUri() {
            return uri;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof SelfieCamPhoto)) return false;

            SelfieCamPhoto that = (SelfieCamPhoto) obj;
            if (!uri.equals(that.uri)) return false;
            if (width != that.width) return false;
            if (height != that.height) return false;
            return rotation == that.rotation;
        }

        @Override
        public int hashCode() {
            int result = uri.hashCode();
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + rotation;

            return result;
        }

        @NotNull
        @Override
        public String toString() {
            return "Image(uri=" + uri + ", width=" + width + ", height=" + height + ", rotation=" + rotation + ")";
        }
    }

    @Nullable
    public static final SelfieCamPhoto savePhotoBytes(@NotNull Context context, @NotNull byte[] photo, int rotation) {
        File imageFile = createImageFile(context, ".jpg");
        if (imageFile == null) {
            return null;
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            if (bitmap == null) {
                Analytics.trackError(context, "Fail to decode image");
                return null;
            }

            Log.i("SelfieCamUtils", "Save photo: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            Uri uri = BitmapUtils.saveBitmapToFile(bitmap, imageFile);
            if (uri == null) {
                return null;
            } else {
                return new SelfieCamPhoto(uri, bitmap.getWidth(), bitmap.getHeight(), rotation);
            }
        }
    }

    /**
     * Returns URI pointing to inserted media file or null if operation failed
     */
    @Nullable
    public static final Uri insertIntoGallery(
            @NotNull Context context, @NotNull Uri photo,
            String title,
            @Nullable String description
    ) {
        // A null title falls back to "CUELive"; a null description is passed through.
        if (title == null) {
            title = "CUELive";
        }

        // Stores the image
        try {
            // MediaStore copies the file at the path into the gallery. A null result is reported
            // to analytics, while a missing file is only logged.
            String fileUrl = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), photo.getPath(), title, description
            );
            if (fileUrl == null) {
                Analytics.trackError(context, "Fail to save picture: " + photo);
                return null;
            } else {
                return Uri.parse(fileUrl);
            }
        } catch (FileNotFoundException e) {
            Log.e("SelfieCamUtils", "Can't save picture: " + photo, e);
            return null;
        }
    }

    /**
     * Throws if no app can handle the Uri.
     */
    public final void openUrl(@NotNull Context context, @NotNull String url) {
        context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        );
    }

    public final void viewPicture(@NotNull Context context, @NotNull Uri photo) {
        Log.d("SelfieCamUtils", "Media URI: " + photo);
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        fileIntent.setDataAndType(photo, "image/jpg");
        // NEW_TASK allows starting from a non-activity context; the read grant lets the viewer
        // open a content Uri.
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(fileIntent);
    }

    @Nullable
    public final Uri sharePicture(@NotNull Fragment fragment, @NotNull Uri photo, String title, String text, int requestCode) {
        Context context = fragment.requireContext();
        String photoPath = photo.getEncodedPath();
        if (photoPath == null) {
            Analytics.trackError(context, "Invalid saved picture path: " + photo);
            return null;
        }

        File photoFile = new File(photoPath);
        Uri uri = null;
        try {
            // The authority is the package name plus ".cue.provider". An IllegalArgumentException,
            // raised when the file lies outside the provider's configured paths, is reported and
            // handled by the fallback below.
            uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".cue.provider",
                    photoFile
            );
        } catch (java.lang.IllegalArgumentException e) {
            Analytics.trackErrorWithThrowable(fragment.requireContext(), "Fail to generate file path from a provider: " + photo, e);
        }

        if (uri == null) {
            uri = Uri.fromFile(photoFile);
        }

        Log.d("SelfieCamUtils", "Picture public URI: " + uri);

        Intent shareIntent = ShareCompat.IntentBuilder.from(fragment.requireActivity())
                .setType("image/jpg")
                .setSubject(title)
                .setText(text)
                .setStream(uri)
                .setChooserTitle(StringRes.selfie_cam_share_action_title)
                .createChooserIntent()
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // The chooser result returns to this fragment's onActivityResult under requestCode.
        fragment.startActivityForResult(shareIntent, requestCode);

        return uri;
    }
}
