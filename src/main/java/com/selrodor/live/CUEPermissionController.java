/*
 * Callbacks a host implements so that screens can report granted permissions or ask for them.
 */
package com.selrodor.live;

import androidx.annotation.Keep;

@Keep
public interface CUEPermissionController {
    @Keep
    public void onPermissionsAccepted();
    @Keep
    public void requestPermissions(final String[] permissions);
}
