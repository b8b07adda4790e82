/*
 * Holds menu settings that Gson fills from JSON: five menu texts and three display flags. Absent
 * keys leave the texts null and the flags false. Each getter returns its field unchanged.
 */
package com.selrodor.live.model.settings;

import com.google.gson.annotations.SerializedName;

public class CueMenu {

    @SerializedName("menuTextOne")
    private String mOne;

    @SerializedName("menuTextTwo")
    private String mTwo;

    @SerializedName("menuTextThree")
    private String mThree;

    @SerializedName("menuTextFour")
    private String mFour;

    @SerializedName("menuTextFive")
    private String mFive;

    @SerializedName("hideDemo")
    private boolean mHideDemo;

    /**
     * The JSON key showMicView maps to mShowMic, which is read through isShowMic.
     */
    @SerializedName("showMicView")
    private boolean mShowMic;

    /**
     * The field and its getter isInsctuctional keep this spelling, while the key is
     * showInstructional. Renaming the field is harmless because of SerializedName, but renaming
     * the getter affects its callers.
     */
    @SerializedName("showInstructional")
    private boolean mInsctuctional;

    public String getFive() {
        return mFive;
    }

    public String getFour() {
        return mFour;
    }

    public String getOne() {
        return mOne;
    }

    public String getThree() {
        return mThree;
    }

    public String getTwo() {
        return mTwo;
    }

    public boolean isHideDemo() {
        return mHideDemo;
    }

    public boolean isInsctuctional() {
        return mInsctuctional;
    }

    public boolean isShowMic() {
        return mShowMic;
    }

}
