/*
 * Ties a camera preview to the TextureView with id cue_texture_view. onViewCreated registers the
 * fragment as that view's texture listener. When a texture becomes available, or is already
 * available in onStart, the shared CameraController is opened with the subclass's camera type and
 * flags and bound to the texture with the display rotation, and then onCameraReady starts the
 * preview. onStop and texture destruction release the camera, while onResume and onPause start and
 * stop tone listening through the CUEControllerHolder resolved in onAttach.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.selrodor.live.CUEControllerHolder;
import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.IdRes;
import com.selrodor.live.InitState;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.utils.SupportFragmentUtils;

public abstract class BaseCameraFragment extends ToneFragment implements TextureView.SurfaceTextureListener {
	private final static String TAG = BaseCameraFragment.class.getSimpleName();
	private final static boolean DEBUG = false;

	protected static final String[] CAPTURE_PERMISSIONS = new String[] {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CAMERA
	};

	/**
	 * Lives as long as the fragment; it is opened again in onSurfaceTextureAvailable after every
	 * release in onStop or onSurfaceTextureDestroyed.
	 */
	private final CameraController mCameraController = new CameraController();
	private CUEPermissionController mPermissionController;
	private CUEControllerHolder mCueControllerHolder;

	protected CameraController getCameraController() {
		return mCameraController;
	}

	protected CUEControllerHolder getCueControllerHolder() {
		return mCueControllerHolder;
	}

	protected CUEPermissionController getPermissionController() {
		return mPermissionController;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both collaborators are resolved from the host on attach; the tone start and stop methods
		// below call the holder directly, so they depend on onAttach having run first.
		mPermissionController = SupportFragmentUtils.getListener(this, CUEPermissionController.class);
		mCueControllerHolder = SupportFragmentUtils.getListener(this, CUEControllerHolder.class);
	}

	/**
	 * Subclasses that override this without calling super never start the preview.
	 */
	protected void onCameraReady(SurfaceTexture texture) {
		mCameraController.startPreview();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so tone listening runs only while the fragment is resumed.
		stopToneListening();
	}

	@Override
	public void onResume() {
		super.onResume();
		startToneListening();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A texture that outlived the stop is not announced again: the camera is opened on it here.
		final TextureView textureView = requireView().findViewById(IdRes.cue_texture_view);
		// The texture is reused only when it is ready and the view is visible; otherwise the
		// camera waits for the listener callback.
		if (textureView != null && textureView.isAvailable() && textureView.getVisibility() == View.VISIBLE) {
			onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
		}
	}

	@Override
	public void onStop() {
		// The camera is left to other apps while the screen is in the background.
		mCameraController.release();
		super.onStop();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		// Integer.MIN_VALUE means "no camera"; it is used in test mode (InitState.testMode) or
		// when a subclass returns it from getCameraType.
		final int cameraType = !InitState.testMode.get()
				? getCameraType()
				: Integer.MIN_VALUE;

		if (cameraType == Integer.MIN_VALUE) {
			// If we should not use the camera
			return;
		}

		// Init the main camera object
		try {
			// open throws RuntimeException when the camera cannot be taken; the fragment then
			// shows an error and skips the preview setup.
			mCameraController.open(requireContext(), cameraType,  isCaptureEnabled(), hasRecorder());
		} catch (final RuntimeException re) {
			Log.e(TAG, "Could not initialize camera");
			displayGenericErrorMessage();
			return;
		}

		// The display rotation lets the controller orient the preview to the current screen
		// orientation.
		final int rotation = requireActivity().getWindowManager()
				.getDefaultDisplay().getRotation();
		boolean hasAutoFocus = hasAutoFocus();
		mCameraController.setPreviewTexture(texture, width, height, rotation, hasAutoFocus);

		// Can proceed
		onCameraReady(texture);
	}

	protected boolean hasAutoFocus() {
		return false; // by default
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning true tells TextureView that nothing will render into the texture anymore, so
		// it releases the SurfaceTexture itself.
		mCameraController.release();
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		// Ignored
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		// Ignored
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final TextureView textureView = view.findViewById(IdRes.cue_texture_view);
		if (textureView != null) {
			// From here on, the TextureView reports availability and destruction to this fragment.
			textureView.setSurfaceTextureListener(this);
		} else {
			Log.w(TAG, "Fail to get TextureView by R.id.cue_texture_view ID");
		}
	}

	protected void startToneListening() {
		mCueControllerHolder.startToneListening();
	}

	protected void stopToneListening() {
		mCueControllerHolder.stopToneListening();
	}

	/**
	 * Returning Integer.MIN_VALUE makes onSurfaceTextureAvailable skip opening any camera.
	 */
	protected abstract int getCameraType();

	protected boolean isCaptureEnabled() {
		return false;
	}

	protected boolean hasRecorder() {
		return false;
	}

}
