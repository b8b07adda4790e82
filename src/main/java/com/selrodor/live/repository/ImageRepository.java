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

    public static class ImageRequest {
        final String key;
        final Uri uri;
        final String label;
        final int size;

        public ImageRequest(String key, Uri uri, String label, int size) {
            this.key = key;
            this.uri = uri;
            this.label = label;
            this.size = size;
        }
    }

    public static class RawImage {
        final byte[] bytes;

        final int type;

        public RawImage(byte[] bytes, int type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final Context appContext;

    public ImageRepository(Context context) {
        this.appContext = context;
    }

    /**
     * Saves the image on the disk executor; if saving fails no value is ever posted, so observers
     * simply see nothing.
     */
    public LiveData<Pair<String, Uri>> loadImageUri(ImageRequest request) {
        final SingleLiveEvent<Pair<String, Uri>> result = new SingleLiveEvent<>();
        AppExecutors.getInstance().getDiskIO().execute(() -> postImageUri(request, result));
        return result;
    }

    public LiveData<SelfieCamPhoto> loadImageBytes(RawImage photo) {
        final SingleLiveEvent<SelfieCamPhoto> event = new SingleLiveEvent<>();
        AppExecutors.getInstance().getDiskIO().execute(() -> postImageBytes(photo, event));
        return event;
    }

    /**
     * A non-null value arrives about 5 seconds later via the main looper; null is posted at once.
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
        // The 4 and 5 are passed to processPhoto as given.
        Uri uri = MediaFiles.processPhoto(appContext, request.uri, request.label, request.size, 4, 5);
        if (uri != null) {
            event.postValue(new Pair<>(request.key, uri));
        }
    }

    private void postImageBytes(RawImage photo, SingleLiveEvent<SelfieCamPhoto> event) {
        // Posts whatever savePhotoBytes returns, including null.
        event.postValue(MediaFiles.savePhotoBytes(appContext, photo.bytes, photo.type));
    }
}
