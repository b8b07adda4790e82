/*
 * Maps CUE resource URLs to packaged resources or loads them through Fresco. A URL that starts
 * with the bundle prefix, read from a string resource, names a drawable or raw resource in the
 * app. Every other URL is fetched remotely. The kind of file is judged only from the last four
 * characters of the URL. loadDrawable passes bundled drawables straight to its callback and sends
 * remote images through ImageLoadSubscriber. prefetch blocks the caller until Fresco has
 * disk-cached an image, using PrefetchListener and a latch, while audio is downloaded in the
 * background.
 */
package com.selrodor.live.utils.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.selrodor.live.StringRes
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.utils.IoUtils
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object CUEResourcesUtils {

    private val DEBUG = false

    // Looks for the given extensions in the last four characters of the name.
    private fun hasExtension(file: String, vararg exts: String): Boolean {
        // Names of three characters or fewer never match; otherwise the tail only has to contain
        // an extension, so "a.png" gives ".png", which contains "png", and "x.jpeg" gives "jpeg".
        return if (file.length > 3) {
            val ext = file.substring(file.length - 4).lowercase(Locale.ROOT)
            exts.any { ext.contains(it) }
        } else {
            false
        }
    }

    private fun getBundleFilename(context: Context): String {
        return context.getString(StringRes.cue_bundle_filename)
    }

    @JvmStatic
    fun getResourceType(url: String): String {
        // Image is tested before audio, and the strings returned are the same resource type names
        // that getResourceId passes to getIdentifier.
        return if (isImageFile(url)) "drawable"
        else if (isAudioFile(url)) "raw" else "unknown"
    }

    private fun isImageFile(url: String?): Boolean {
        return url != null && hasExtension(url, "gif", "png", "jpg", "jpeg")
    }

    @JvmStatic
    fun isBundleResource(context: Context, url: String?): Boolean {
        // A plain prefix comparison, so the bundle prefix must appear exactly at the start of the
        // URL.
        return url != null && url.startsWith(getBundleFilename(context))
    }

    private fun isAudioFile(url: String?): Boolean {
        return url != null && hasExtension(url, "wav", "mp3")
    }

    @JvmStatic
    fun loadDrawable(context: Context, url: String, callback: ((Drawable?) -> Unit)) {
        if (isBundleResource(context, url)) {
            // A bundled resource that is missing or of an unknown type gives null.
            callback(getResourceId(context, url).takeIf { it != 0 }?.let { context.resources.getDrawable(it) })
        } else {
            // Any URL without the bundle prefix is treated as a remote image, whatever its
            // extension.
            loadImage(context, url, callback)
        }
    }

    private fun loadImage(context: Context, url: String, callback: ((Drawable?) -> Unit)) {
        // Asks Fresco to downsample the decoded image towards 1920 by 1920.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()

        val imagePipeline = Fresco.getImagePipeline()
        val dataSource = imagePipeline.fetchDecodedImage(request, null)
        // CallerThreadExecutor runs the subscriber on whatever thread delivers the result, so the
        // callback is not guaranteed to run on the main thread.
        dataSource.subscribe(ImageLoadSubscriber(dataSource, callback, context), CallerThreadExecutor.getInstance())

    }

    /**
     * Keeps its own reference to the data source because onNewResultImpl receives only the bitmap,
     * yet it must check whether the source is finished and then close it.
     */
    class ImageLoadSubscriber(
        private val source: DataSource<CloseableReference<CloseableImage>>,
        private val callback: ((Drawable?) -> Unit),
        private val context: Context
    ) : BaseBitmapDataSubscriber() {

        // Delivers no drawable and releases the data source.
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            callback(null)
            dataSource.close()
        }

        // Delivers the final bitmap as a drawable.
        override fun onNewResultImpl(bitmap: Bitmap?) {
            // The callback fires only once the source reports its result; an image without a
            // static bitmap, such as an animated one, delivers null.
            if (source.isFinished) {
                callback(bitmap?.let { BitmapDrawable(context.resources, it) })
                source.close()
            }
        }
    }

    @JvmStatic
    fun getResourceId(context: Context, url: String): Int {
        if (TextUtils.isEmpty(url)) return 0
        val bundleFilename = getBundleFilename(context)
        if (!url.startsWith(bundleFilename)) return 0

        // Because of the startsWith check above, this is simply the text after the prefix, for
        // example "My-Icon.png".
        val filenameWithExt = url.substring(url.indexOf(bundleFilename) + bundleFilename.length)
        if (filenameWithExt.isEmpty()) return 0

        val defType = when {
            isImageFile(url) -> "drawable"
            isAudioFile(url) -> "raw"
            else -> {
                // An unrecognised extension is reported to analytics and gives 0, the value
                // getIdentifier also returns for a missing resource.
                Analytics.trackError(context, "Unknown resource type: $url")
                return 0
            }
        }

        // Drops everything from the last dot, lowercases the rest and removes hyphens, so
        // "My-Icon.png" is looked up as drawable "myicon" in this package.
        return context.resources.getIdentifier(
            filenameWithExt.substring(
                0,
                filenameWithExt.lastIndexOf('.')
            ).lowercase(Locale.ROOT).replace("-", ""), defType,
            context.packageName
        )
    }

    /**
     * @param context The context.
     * @param url     The remote url of the resource.
     * @return False if the url is empty, bundled or of an unknown type, true otherwise.
     */
    @JvmStatic
    fun prefetch(context: Context, url: String): Boolean {
        if (url.isEmpty()) return false
        if (isBundleResource(context, url)) return false
        if (DEBUG) Log.d("CUEResourcesUtils", "Pre-fetch.. $url")
        // Audio is checked before image. The true from prefetchMedia only means a download was
        // started.
        return when {
            isAudioFile(url) -> prefetchMedia(context, url)
            isImageFile(url) -> prefetchImage(url)
            else -> {
                if (DEBUG) Log.w("CUEResourcesUtils", "Unknown resource type: $url")
                Analytics.trackError(context, "Unknown resource type: $url")
                return false
            }
        }
    }

    /**
     * Waits until the image is cached, unless it already was.
     *
     * @param url The url of the image-file.
     * @return Always true.
     */
    private fun prefetchImage(url: String): Boolean {

        // Built the same way as the request in loadImage.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()
        // Released once by PrefetchListener on success, failure or cancellation.
        val latch = CountDownLatch(1)
        val pipeline = Fresco.getImagePipeline()
        // An image already in the disk cache returns at once, without a fetch.
        if (pipeline.isInDiskCacheSync(request)) {
            if (DEBUG) {
                Log.i("CUEResourcesUtils", "Image cache already exists: $url")
            }
            return true
        }

        val preCacheDataSource = pipeline.prefetchToDiskCache(request, null)
        preCacheDataSource.subscribe(PrefetchListener(url, latch), CallerThreadExecutor.getInstance())
        try {
            // Blocks the calling thread until caching ends. An interrupt also ends the wait, and
            // true is still returned.
            latch.await()
        } catch (e: InterruptedException) {
        }
        return true
    }

    class PrefetchListener(private val url: String, private val latch: CountDownLatch) :
        DataSubscriber<Void> {

        // Caching failed.
        override fun onFailure(dataSource: DataSource<Void>) {
            if (DEBUG) {
                Log.w("CUEResourcesUtils", "Image cache failed: $url")
            }
            dataSource.close()
            latch.countDown()
        }

        // Caching was cancelled.
        override fun onCancellation(dataSource: DataSource<Void>) {
            if (DEBUG) {
                Log.w("CUEResourcesUtils", "Image cache canceled: $url")
            }
            latch.countDown()
        }

        /**
         * Progress does not release the latch; only the terminal callbacks do.
         */
        override fun onProgressUpdate(dataSource: DataSource<Void>) {
            //NOOP
        }

        // Caching succeeded.
        override fun onNewResult(dataSource: DataSource<Void>) {
            if (DEBUG) {
                Log.i("CUEResourcesUtils", "Image cache success: $url")
            }
            dataSource.close()
            latch.countDown()
        }

    }

    /**
     * @param url The url of the media-file.
     */
    private fun prefetchMedia(context: Context, url: String): Boolean {
        // Runs in a new scope on the IO dispatcher that is not tied to any lifecycle, and the
        // outcome of the download is not reported back.
        CoroutineScope(Dispatchers.IO).launch {
            val cacheFilePath = LightShowUtils.buildTrackPath(context, url)
            val cacheFile = File(cacheFilePath)
            IoUtils.downloadFile(url, cacheFile)
        }
        // Returned as soon as the coroutine is launched, before any data has been downloaded.
        return true
    }

}
