/*
 * Runs three independent image flows, each a request MutableLiveData switch-mapped onto an
 * ImageRepository call. addSample loads image bytes with rotation, upload resolves an image
 * request to a name and URI pair, and setName gets a delayed value back. A new request replaces
 * the repository LiveData being followed, so observers only see the latest request's result.
 * saveTo instead schedules a file upload directly through FileSaver.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.repository.ImageRepository;
import com.selrodor.live.utils.content.FileSaver;
import com.selrodor.live.utils.content.MediaFiles;

/**
 * ViewModel class that processes images and uploads through {@link ImageRepository}.
 */
public class MediaViewModel extends AndroidViewModel {

    private final MutableLiveData<ImageRepository.RawImage> sampleRequests;
    private final LiveData<MediaFiles.SelfieCamPhoto> sampleResult;
    private final MutableLiveData<ImageRepository.ImageRequest> uploadRequests;
    private final LiveData<Pair<String, Uri>> uploadResult;

    private final MutableLiveData<String> nameRequests;
    private final LiveData<String> nameResult;

    /**
     * Assigned last in the constructor; the switchMap functions read it only when a request is
     * handled, by which time it is set.
     */
    private ImageRepository repository;

    public MediaViewModel(Application application) {
        super(application);

        sampleRequests = new MutableLiveData<>();
        // Like the other switchMaps, this runs only while its result has an active observer, so a
        // request set with no observer waits until one attaches.
        sampleResult = Transformations.switchMap(sampleRequests, new Function<ImageRepository.RawImage, LiveData<MediaFiles.SelfieCamPhoto>>() {
            @Override
            public LiveData<MediaFiles.SelfieCamPhoto> apply(ImageRepository.RawImage input) {
                return repository.loadImageBytes(input);
            }
        });
        uploadRequests = new MutableLiveData<>();
        uploadResult = Transformations.switchMap(uploadRequests, new Function<ImageRepository.ImageRequest, LiveData<Pair<String, Uri>>>() {
            @Override
            public LiveData<Pair<String, Uri>> apply(ImageRepository.ImageRequest input) {
                return repository.loadImageUri(input);
            }
        });
        nameRequests = new MutableLiveData<>();
        nameResult = Transformations.switchMap(nameRequests, new Function<String, LiveData<String>>() {
            @Override
            public LiveData<String> apply(String input) {
                return repository.delayedValue(input);
            }
        });
        repository = new ImageRepository(application);
    }

    public LiveData<MediaFiles.SelfieCamPhoto> getSampleResult() {
        return sampleResult;
    }

    public LiveData<Pair<String, Uri>> getUploadResult() {
        return uploadResult;
    }

    public LiveData<String> getNameResult() {
        return nameResult;
    }

    public void upload(String pictureType, Uri photo, String filter, int rotation) {
        // Bundles the four upload arguments into one request object, so they reach the repository
        // together.
        final ImageRepository.ImageRequest imageRequest = new ImageRepository.ImageRequest(pictureType, photo, filter, rotation);
        // setValue must run on the main thread; the new request also drops the previous upload's
        // LiveData from uploadResult.
        uploadRequests.setValue(imageRequest);
    }

    /**
     * rotation is passed to the repository along with the bytes; the byte array itself is handed
     * over as-is.
     */
    public void addSample(byte[] rawBytes, int rotation) {
        final ImageRepository.RawImage rawImage = new ImageRepository.RawImage(rawBytes, rotation);
        sampleRequests.setValue(rawImage);
    }

    public void saveTo(int serviceId, Uri target) {
        // Schedules the upload job for the file at once, unlike the other actions, which go
        // through LiveData.
        FileSaver.scheduleUpload(getApplication(), serviceId, target);
    }

    public void setName(String name) {
        // Setting an equal name again still triggers a new delayedValue call, since
        // MutableLiveData does not compare values.
        nameRequests.setValue(name);
    }
}
