/*
 * Runs photo work on the disk executor and hands each result back through a single-event LiveData
 * that is returned before the work finishes. A photo given by Uri is processed with a filter and
 * rotation, and the caller's key comes back paired with the new Uri. Raw camera bytes are saved
 * with their rotation. A separate helper echoes a string back after a five-second delay on the
 * main looper.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;

import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.MediaFiles;
import com.selrodor.live.utils.content.MediaFiles.SelfieCamPhoto;
import com.selrodor.live.viewmodel.events.SingleLiveEvent;

public class ImageRepository {

    /**
     * The key is passed through untouched into the posted Pair, so the caller can tell which
     * request a processed Uri belongs to.
     */
    public static class ImageRequest {
        final String key;
        final Uri uri;
        final String filter;
        final int rotation;

        public ImageRequest(String key, Uri uri, String filter, int rotation) {
            this.key = key;
            this.uri = uri;
            this.filter = filter;
            this.rotation = rotation;
        }
    }

    public static class RawImage {
        final byte[] bytes;

        final int rotation;

        public RawImage(byte[] bytes, int rotation) {
            this.bytes = bytes;
            this.rotation = rotation;
        }
    }

    private final Context appContext;

    public ImageRepository(Context context) {
        // The context is kept as passed, not converted to the application context, so it lives as
        // long as this repository.
        this.appContext = context;
    }

    public LiveData<Pair<String, Uri>> loadImageUri(ImageRequest request) {
        final SingleLiveEvent<Pair<String, Uri>> result = new SingleLiveEvent<>();
        // The lambda captures request and result, and the event is returned at once with no value
        // yet.
        AppExecutors.getInstance().getDiskIO().execute(() -> postImageUri(request, result));
        return result;
    }

    public LiveData<SelfieCamPhoto> loadImageBytes(RawImage photo) {
        final SingleLiveEvent<SelfieCamPhoto> event = new SingleLiveEvent<>();
        AppExecutors.getInstance().getDiskIO().execute(() -> postImageBytes(photo, event));
        return event;
    }

    /**
     * Null is posted immediately. Any other value is posted on the main looper after 5000 ms, so
     * observers see nothing for five seconds.
     */
    public LiveData<String> delayedValue(String value) {
        final SingleLiveEvent<String> result = new SingleLiveEvent<>();
        if (value == null) {
            result.postValue(null);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> result.postValue(value), 5000L);
        }
        return result;
    }

    private void postImageUri(ImageRequest request, SingleLiveEvent<Pair<String, Uri>> event) {
        // The photo is cropped to a 4:5 aspect ratio.
        Uri uri = MediaFiles.processPhoto(appContext, request.uri, request.filter, request.rotation, 4, 5);
        // When processing yields null, nothing is posted, and observers get no event for that
        // request.
        if (uri != null) {
            event.postValue(new Pair<>(request.key, uri));
        }
    }

    private void postImageBytes(RawImage photo, SingleLiveEvent<SelfieCamPhoto> event) {
        // Posts whatever savePhotoBytes returns, including null.
        event.postValue(MediaFiles.savePhotoBytes(appContext, photo.bytes, photo.rotation));
    }
}
