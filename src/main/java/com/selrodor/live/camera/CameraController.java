package com.selrodor.live.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The camera of the camera screens, on android.hardware.Camera: preview on a texture, photo,
 * video, and the LED as torch and strobe. Type 1 is the front camera, -1 the back one (the one
 * with the LED). Torch and strobe calls do nothing while no camera is open. Timed calls run on
 * the main thread.
 */
@SuppressWarnings("deprecation")
public class CameraController {

    private static final String TAG = "CameraController";

    /**
     * Receives a photo from {@link #capturePhoto}, on the main thread.
     */
    public interface CameraControllerListener {
        void onShutter();

        void onPictureTaken(byte[] jpeg, int rotation);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Camera camera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean capture;
    private boolean recorder;
    private boolean previewing;
    private int displayRotation;

    private MediaRecorder mediaRecorder;
    private File recordingFile;

    private boolean torchOn;
    private int strobePeriod = 50;

    private final Runnable strobeStep = new Runnable() {
        @Override
        public void run() {
            setTorch(!torchOn);
            handler.postDelayed(this, Math.max(1, strobePeriod));
        }
    };

    private final Runnable strobeStop = this::stopStrobe;

    private final Runnable torchOnStep = () -> setTorch(true);

    private final Runnable torchOffStep = () -> setTorch(false);

    public CameraController() {
    }

    /**
     * Opens the front (type 1) or back (type -1) camera; throws a RuntimeException when there is
     * none or it can't be opened.
     */
    public void open(Context context, int type, boolean capture, boolean recorder) {
        release();

        final int facing = type == 1
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) throw new RuntimeException("No camera of type " + type);

        camera = Camera.open(cameraId);
        this.capture = capture;
        this.recorder = recorder;
    }

    public void openCamera(Context context, int type, boolean capture, boolean recorder) {
        open(context, type, capture, recorder);
    }

    /**
     * Points the preview at the texture, turned for the display rotation (a Surface.ROTATION_*
     * value), with the supported preview size closest to width x height.
     */
    public void setPreviewTexture(SurfaceTexture texture, int width, int height, int rotation,
                                  boolean autoFocus) {
        if (camera == null) return;
        displayRotation = rotation;
        camera.setDisplayOrientation(previewOrientation());

        final Camera.Parameters parameters = camera.getParameters();
        final Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), width, height);
        if (size != null) parameters.setPreviewSize(size.width, size.height);

        final List<String> focusModes = parameters.getSupportedFocusModes();
        final String focusMode = recorder
                ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if (autoFocus && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        applyParameters(parameters);

        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            throw new RuntimeException("Fail to set the preview texture", e);
        }
    }

    public void startPreview(SurfaceTexture texture, int width, int height, int rotation,
                             boolean autoFocus) {
        setPreviewTexture(texture, width, height, rotation, autoFocus);
        startPreview();
    }

    public void startPreview() {
        if (camera == null) return;
        camera.startPreview();
        previewing = true;
    }

    /**
     * Makes sure the preview runs, so that a photo can be taken.
     */
    public void startCapture() {
        if (camera != null && !previewing) startPreview();
    }

    /**
     * Stops the capture and closes the camera.
     */
    public void stopCapture() {
        release();
    }

    public void release() {
        reset();
        if (mediaRecorder != null) stopRecording();
        if (camera != null) {
            if (previewing) camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * Stops the strobe and the torch timers and turns the torch off.
     */
    public void reset() {
        handler.removeCallbacks(strobeStep);
        handler.removeCallbacks(strobeStop);
        handler.removeCallbacks(torchOnStep);
        handler.removeCallbacks(torchOffStep);
        setTorch(false);
    }

    /**
     * Takes a JPEG photo; the listener gets the shutter and the photo with its rotation, on the
     * main thread. The preview stops with it: startPreview restarts it.
     */
    public void capturePhoto(final CameraControllerListener listener) {
        if (camera == null || !capture) return;
        final int rotation = pictureRotation();
        previewing = false;
        camera.takePicture(
                () -> handler.post(listener::onShutter),
                null,
                (data, cam) -> handler.post(() -> listener.onPictureTaken(data, rotation)));
    }

    public void takePicture(CameraControllerListener listener) {
        capturePhoto(listener);
    }

    /**
     * Whether a photo or a video can be taken now.
     */
    public boolean prepare() {
        return camera != null && capture;
    }

    /**
     * Records video and sound from the open camera into the file.
     */
    public void startRecording(File file) {
        if (camera == null || !recorder || mediaRecorder != null) return;
        final MediaRecorder mr = new MediaRecorder();
        try {
            camera.unlock();
            mr.setCamera(camera);
            mr.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setOutputFile(file.getPath());
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOrientationHint(pictureRotation());
            mr.prepare();
            mr.start();
            mediaRecorder = mr;
            recordingFile = file;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Fail to start recording", e);
            mr.release();
            camera.lock();
        }
    }

    /**
     * @return the recorded file, or null when nothing was recorded
     */
    public Uri stopRecording() {
        if (mediaRecorder == null) return null;
        Uri result = Uri.fromFile(recordingFile);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded; the file is then useless
            Log.w(TAG, "Fail to stop recording", e);
            result = null;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        recordingFile = null;
        if (camera != null) camera.lock();
        return result;
    }

    public void turnOnTorch() {
        cancelTorchTimers();
        setTorch(true);
    }

    public void turnOffTorch() {
        cancelTorchTimers();
        setTorch(false);
    }

    public void turnFlashOn() {
        turnOnTorch();
    }

    public void turnFlashOff() {
        turnOffTorch();
    }

    /**
     * Torch on now, off again after the given milliseconds.
     */
    public void turnOnTorchFor(long duration) {
        turnOnTorch();
        handler.postDelayed(torchOffStep, duration);
    }

    /**
     * Torch off now, on again after the given milliseconds.
     */
    public void turnOffTorchFor(long duration) {
        turnOffTorch();
        handler.postDelayed(torchOnStep, duration);
    }

    /**
     * @param period milliseconds between two flips of the strobing torch
     */
    public void setStrobePeriod(int period) {
        strobePeriod = period;
    }

    /**
     * Starts strobing after the given delay in milliseconds.
     */
    public void startStrobe(long delay) {
        handler.removeCallbacks(strobeStep);
        handler.removeCallbacks(strobeStop);
        handler.postDelayed(strobeStep, delay);
    }

    public void startStrobe(int delay, int duration, int period) {
        setStrobePeriod(period);
        startStrobe(delay);
        stopStrobeAt(delay + duration);
    }

    public void stopStrobe() {
        handler.removeCallbacks(strobeStep);
        handler.removeCallbacks(strobeStop);
        setTorch(false);
    }

    /**
     * Stops the strobe the given milliseconds from now.
     */
    public void stopStrobeAt(long time) {
        handler.removeCallbacks(strobeStop);
        handler.postDelayed(strobeStop, time);
    }

    private void cancelTorchTimers() {
        handler.removeCallbacks(torchOnStep);
        handler.removeCallbacks(torchOffStep);
    }

    private void setTorch(boolean on) {
        torchOn = on;
        if (camera == null) return;
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on
                ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_OFF);
        applyParameters(parameters);
    }

    private void applyParameters(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // a camera refuses parameters it doesn't support (e.g. no LED)
            Log.w(TAG, "Camera parameters refused", e);
        }
    }

    private int displayDegrees() {
        return (displayRotation & 3) * 90;
    }

    private int previewOrientation() {
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + displayDegrees()) % 360) % 360;
        }
        return (cameraInfo.orientation - displayDegrees() + 360) % 360;
    }

    private int pictureRotation() {
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation + displayDegrees()) % 360;
        }
        return (cameraInfo.orientation - displayDegrees() + 360) % 360;
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || width <= 0 || height <= 0) return null;
        // camera sizes are landscape
        final int w = Math.max(width, height);
        final int h = Math.min(width, height);
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            final long diff = Math.abs((long) size.width * size.height - (long) w * h)
                    + Math.abs((long) size.width * h - (long) size.height * w);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
