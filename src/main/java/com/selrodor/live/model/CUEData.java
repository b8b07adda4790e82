/*
 * Gson fills each field from the JSON key in its @SerializedName, and most getters return the
 * field as parsed. Absent keys leave object fields null and primitive fields false or 0. Only
 * getServices, getMenuTexts and getInstructions never return null, and getClientThemeColor parses
 * its string on every call instead of storing a colour. No method here writes a field.
 */
package com.selrodor.live.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The whole event data as the server sends it (and as it is cached in CUEDataV2.json).
 * JSON keys are the member names, except the drawer texts, which use CueMenu's keys.
 */
public class CUEData {

    /**
     * May be null after parsing; getServices hides that by returning an empty object.
     */
    @SerializedName("services")
    private CUEServices services;

    // demo
    @SerializedName("demoApiKey")
    private String demoApiKey;
    @SerializedName("demoTrackUrl")
    private String demoTrackUrl;
    @SerializedName("demoTriggerLightShow")
    private String demoTriggerLightShow;
    @SerializedName("demoTriggerSelfieCam")
    private String demoTriggerSelfieCam;
    @SerializedName("demoTriggerTrivia")
    private String demoTriggerTrivia;
    /**
     * The demo flags are boxed Booleans, so an absent key stays null and can be told apart from
     * false; unboxing one without a null check throws NullPointerException when the key was
     * missing.
     */
    @SerializedName("demoLightShow")
    private Boolean demoLightShow;
    @SerializedName("demoSelfieCam")
    private Boolean demoSelfieCam;
    @SerializedName("demoTrivia")
    private Boolean demoTrivia;
    @SerializedName("demoMessaging")
    private Boolean demoMessaging;
    @SerializedName("demoDJMode")
    private Boolean demoDJMode;

    // client branding and drawer
    @SerializedName("clientImageUrl")
    private String clientImageUrl;
    /**
     * Kept as the raw string; getClientThemeColor parses it again on each read.
     */
    @SerializedName("clientThemeColor")
    private String clientThemeColor;
    @SerializedName("menuTextOne")
    private String menuTextOne;
    @SerializedName("menuTextTwo")
    private String menuTextTwo;
    @SerializedName("menuTextThree")
    private String menuTextThree;
    @SerializedName("menuTextFour")
    private String menuTextFour;
    @SerializedName("menuTextFive")
    private String menuTextFive;
    /**
     * customMenu, faqs and versions are returned as the parsed arrays themselves: null when
     * absent, and writing into a returned array changes this object.
     */
    @SerializedName("customMenu")
    private CUEMenuItem[] customMenu;

    // help
    @SerializedName("faqs")
    private CUEFaq[] faqs;
    @SerializedName("instructions")
    private CUEInstruction[] instructions;
    @SerializedName("email")
    private String email;

    // info screen
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("body")
    private String body;
    @SerializedName("fomo")
    private String fomo;
    @SerializedName("fomoButton")
    private String fomoButton;
    @SerializedName("footerLeftTitle")
    private String footerLeftTitle;
    @SerializedName("footerCenterTitle")
    private String footerCenterTitle;
    @SerializedName("footerRightTitle")
    private String footerRightTitle;
    @SerializedName("footerLeftBody")
    private String footerLeftBody;
    @SerializedName("footerCenterBody")
    private String footerCenterBody;
    @SerializedName("footerRightBody")
    private String footerRightBody;
    @SerializedName("linkUrl")
    private String linkUrl;

    // light show screen
    @SerializedName("directions")
    private String directions;
    @SerializedName("versions")
    private String[] versions;
    /**
     * Primitive, so a payload without this key reads as false, the same as an explicit false; the
     * same holds for the other primitive booleans below.
     */
    @SerializedName("sectionSelectorEnabled")
    private boolean sectionSelectorEnabled;
    @SerializedName("shareToVideoboardText")
    private String shareToVideoboardText;

    // triggers and relays
    @SerializedName("usesMqtt")
    private boolean usesMqtt;
    @SerializedName("usesMqttDryRun")
    private boolean usesMqttDryRun;
    @SerializedName("bleRelayEnabled")
    private boolean bleRelayEnabled;
    @SerializedName("requestReviewEnabled")
    private boolean requestReviewEnabled;

    // trivia (times in milliseconds)
    @SerializedName("disableTriviaFlash")
    private boolean disableTriviaFlash;
    @SerializedName("triviaPercentage")
    private boolean triviaPercentage;
    /**
     * An absent delay, interval or timeout reads as 0 ms, and callers cannot tell that apart from
     * an explicit 0.
     */
    @SerializedName("rankQueryDelayTime")
    private long rankQueryDelayTime;
    @SerializedName("rankQueryRetryInterval")
    private long rankQueryRetryInterval;
    @SerializedName("rankerQueryTimeout")
    private long rankerQueryTimeout;
    @SerializedName("triviaMaxDelayTime")
    private long triviaMaxDelayTime;
    @SerializedName("instructionalViewTitle")
    private String instructionalViewTitle;
    @SerializedName("instructionalViewBodyLeft1")
    private String instructionalViewBodyLeft1;
    @SerializedName("instructionalViewBodyLeft2")
    private String instructionalViewBodyLeft2;
    @SerializedName("instructionalViewBodyLeft3")
    private String instructionalViewBodyLeft3;
    @SerializedName("instructionalViewBodyRight1")
    private String instructionalViewBodyRight1;
    @SerializedName("instructionalViewBodyRight2")
    private String instructionalViewBodyRight2;
    @SerializedName("instructionalViewBodyRight3")
    private String instructionalViewBodyRight3;

    /** Never null: missing services give an empty CUEServices. */
    public CUEServices getServices() {
        // When the key was absent, each call builds a new empty CUEServices, so changes made to
        // the returned object are not kept between calls.
        return services != null ? services : new CUEServices();
    }

    /**
     * This getter and the demo string getters after it return the field as parsed, null when the
     * key was absent.
     */
    public String getDemoApiKey() {
        return demoApiKey;
    }

    public String getDemoTrackUrl() {
        return demoTrackUrl;
    }

    public String getDemoTriggerLightShow() {
        return demoTriggerLightShow;
    }

    public String getDemoTriggerSelfieCam() {
        return demoTriggerSelfieCam;
    }

    public String getDemoTriggerTrivia() {
        return demoTriggerTrivia;
    }

    /**
     * Returns the Boolean as parsed, which is null when the key was absent.
     */
    public Boolean getDemoLightShow() {
        return demoLightShow;
    }

    public Boolean getDemoSelfieCam() {
        return demoSelfieCam;
    }

    public Boolean getDemoTrivia() {
        return demoTrivia;
    }

    public Boolean getDemoMessaging() {
        return demoMessaging;
    }

    public Boolean getDemoDJMode() {
        return demoDJMode;
    }

    public String getClientImageUrl() {
        return clientImageUrl;
    }

    /** The theme colour parsed from its string ("#RRGGBB"), or null when absent or unreadable. */
    public Integer getClientThemeColor() {
        // TextUtils.isEmpty is true for both null and a zero-length string, so neither one reaches
        // parseColor.
        if (TextUtils.isEmpty(clientThemeColor)) {
            return null;
        }
        try {
            // Color.parseColor makes a six-digit value opaque: "#FF8000" gives 0xFFFF8000. A
            // malformed string such as "#12" throws IllegalArgumentException, which the catch
            // below turns into null.
            return Color.parseColor(clientThemeColor);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Never null: one entry per drawer item (menuTextOne..Five), null where not given. */
    public String[] getMenuTexts() {
        // Builds a new array on each call. It always has length 5, from index 0 for menuTextOne to
        // index 4 for menuTextFive, and writing into it leaves the fields unchanged.
        return new String[]{menuTextOne, menuTextTwo, menuTextThree, menuTextFour, menuTextFive};
    }

    public CUEMenuItem[] getCustomMenu() {
        return customMenu;
    }

    public CUEFaq[] getFaqs() {
        return faqs;
    }

    /** Never null: missing instructions give an empty array. */
    public CUEInstruction[] getInstructions() {
        // When the key was absent, each call returns a new zero-length array, so callers can loop
        // over the result without a null check.
        return instructions != null ? instructions : new CUEInstruction[0];
    }

    public String getEmail() {
        return email;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getFomo() {
        return fomo;
    }

    public String getFomoButton() {
        return fomoButton;
    }

    public String getFooterLeftTitle() {
        return footerLeftTitle;
    }

    public String getFooterCenterTitle() {
        return footerCenterTitle;
    }

    public String getFooterRightTitle() {
        return footerRightTitle;
    }

    public String getFooterLeftBody() {
        return footerLeftBody;
    }

    public String getFooterCenterBody() {
        return footerCenterBody;
    }

    public String getFooterRightBody() {
        return footerRightBody;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getDirections() {
        return directions;
    }

    public String[] getVersions() {
        return versions;
    }

    public boolean isSectionSelectorEnabled() {
        return sectionSelectorEnabled;
    }

    public String getShareToVideoboardText() {
        return shareToVideoboardText;
    }

    /**
     * getUsesMqtt and getUsesMqttDryRun are read on their own; nothing here links the dry run flag
     * to usesMqtt.
     */
    public boolean getUsesMqtt() {
        return usesMqtt;
    }

    public boolean getUsesMqttDryRun() {
        return usesMqttDryRun;
    }

    public boolean isBleRelayEnabled() {
        return bleRelayEnabled;
    }

    public boolean isRequestReviewEnabled() {
        return requestReviewEnabled;
    }

    public boolean getDisableTriviaFlash() {
        return disableTriviaFlash;
    }

    public boolean getTriviaPercentage() {
        return triviaPercentage;
    }

    /**
     * Returned as parsed in milliseconds; no minimum is applied, so 0 or a negative value passes
     * straight through.
     */
    public long getRankQueryDelayTime() {
        return rankQueryDelayTime;
    }

    public long getRankQueryRetryInterval() {
        return rankQueryRetryInterval;
    }

    public long getRankerQueryTimeout() {
        return rankerQueryTimeout;
    }

    public long getTriviaMaxDelayTime() {
        return triviaMaxDelayTime;
    }

    /**
     * The instructional view texts below are returned as parsed and are null for any key the
     * payload lacks.
     */
    public String getInstructionalViewTitle() {
        return instructionalViewTitle;
    }

    public String getInstructionalViewBodyLeft1() {
        return instructionalViewBodyLeft1;
    }

    public String getInstructionalViewBodyLeft2() {
        return instructionalViewBodyLeft2;
    }

    public String getInstructionalViewBodyLeft3() {
        return instructionalViewBodyLeft3;
    }

    public String getInstructionalViewBodyRight1() {
        return instructionalViewBodyRight1;
    }

    public String getInstructionalViewBodyRight2() {
        return instructionalViewBodyRight2;
    }

    public String getInstructionalViewBodyRight3() {
        return instructionalViewBodyRight3;
    }
}
