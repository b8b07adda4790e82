package com.selrodor.live.model.settings;

import com.google.gson.u.c_2;

/**
 * Menu text and visibility flags bound from settings JSON; missing booleans default to false.
 */
public class CueMenu {

    @c_2("menuTextOne")
    private String mOne;

    @c_2("menuTextTwo")
    private String mTwo;

    @c_2("menuTextThree")
    private String mThree;

    @c_2("menuTextFour")
    private String mFour;

    @c_2("menuTextFive")
    private String mFive;

    @c_2("hideDemo")
    private boolean mHideDemo;

    @c_2("showMicView")
    private boolean mShowMic;

    @c_2("showInstructional")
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

    /**
     * The getter keeps the field's spelling, so callers must use this exact name.
     */
    public boolean isInsctuctional() {
        return mInsctuctional;
    }

    public boolean isShowMic() {
        return mShowMic;
    }

}
