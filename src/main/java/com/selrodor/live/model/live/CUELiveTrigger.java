/*
 * Extends CUETrigger with one flash, which Gson reads from the key "liveJson"; getFlash returns
 * null when that key is absent.
 */
package com.selrodor.live.model.live;

import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.lightshow.Flash;
import com.google.gson.annotations.SerializedName;

public class CUELiveTrigger extends CUETrigger {

    @SerializedName("liveJson")
    private Flash mFlash;

    public Flash getFlash() {
        return mFlash;
    }

}
