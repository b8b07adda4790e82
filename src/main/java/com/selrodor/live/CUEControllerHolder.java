package com.selrodor.live;

/**
 * Implemented by the screen that owns the CUEController (CUEFragment, and the demo list for the
 * screens it hosts); the camera screens reach the tone listening through it.
 */
public interface CUEControllerHolder {
    void setMode(@CUEController.Mode int mode);

    void startToneListening();

    void stopToneListening();
}
