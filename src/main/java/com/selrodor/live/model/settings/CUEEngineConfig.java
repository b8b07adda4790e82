/*
 * Carries engine settings that Gson reads from JSON: a name, decoder and generator entries,
 * sample-rate, frequency, FFT, tone, timing and threshold parameters. Every value, numeric ones
 * included, is kept as a String, so any code that uses them must parse them itself. The class
 * declares no accessors.
 */
package com.selrodor.live.model.settings;

import com.google.gson.annotations.SerializedName;

public class CUEEngineConfig {

    @SerializedName("name")
    private String mName;

    @SerializedName("DECODER")
    private String mDecoder;

    @SerializedName("GENERATOR")
    private String mGenerator;

    /**
     * The key contains a plus sign, so it can only be mapped through SerializedName and not
     * through a field name.
     */
    @SerializedName("GENERATOR+DECODER")
    private String mGeneratorDecoder;

    @SerializedName("fs_fft")
    private String mFsFft;

    @SerializedName("fs_gen")
    private String mFsGen;

    @SerializedName("minFreq")
    private String mMinFreq;

    @SerializedName("maxFreq")
    private String mMaxFreq;

    @SerializedName("gridOrder")
    private String mGridOrder;

    @SerializedName("fftOrder")
    private String mFftOrder;

    @SerializedName("windowBeta")
    private String mWindowBeta;

    @SerializedName("overlap")
    private String mOverlap;

    @SerializedName("avgHistory")
    private String mAvgHistory;

    /**
     * The keys nBits and nOnes map to mBits and mOnes.
     */
    @SerializedName("nBits")
    private String mBits;

    @SerializedName("nOnes")
    private String mOnes;

    @SerializedName("tone_volume")
    private String mToneVolume;

    /**
     * These keys end in _ms, but the values stay as unparsed strings here with no unit conversion.
     */
    @SerializedName("ramp_ms")
    private String mRamp;

    @SerializedName("silence_ms")
    private String mSilence;

    @SerializedName("duration_ms")
    private String mDuration;

    @SerializedName("tonesPerTrigger")
    private String mTonesPerTrigger;

    @SerializedName("ratioThreshold")
    private String mRatioThreshold;

    /**
     * This is mapped from "ratioThresh_falsePos"; the key differs from the field name, so keep the
     * annotation if you rename the field.
     */
    @SerializedName("ratioThresh_falsePos")
    private String mRatioThreshFalsePositive;

    @SerializedName("framesConsecRequired")
    private String mFramesConsecRequired;
}
