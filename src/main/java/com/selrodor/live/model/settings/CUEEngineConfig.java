package com.selrodor.live.model.settings;

import com.google.gson.u.c_2;

/**
 * Engine settings bound from JSON; every value, numeric ones included, is kept as a string and has
 * no getter here.
 */
public class CUEEngineConfig {

    @c_2("name")
    private String mName;

    @c_2("DECODER")
    private String mDecoder;

    @c_2("GENERATOR")
    private String mGenerator;

    /**
     * The JSON key contains a plus sign, which works only because the name is given explicitly in
     * the annotation.
     */
    @c_2("GENERATOR+DECODER")
    private String mGeneratorDecoder;

    @c_2("fs_fft")
    private String mFsFtt;

    @c_2("fs_gen")
    private String mFsGen;

    @c_2("minFreq")
    private String mMinFreq;

    @c_2("maxFreq")
    private String mMaxFreq;

    @c_2("gridOrder")
    private String mGridOrder;

    @c_2("fftOrder")
    private String mFftOrder;

    @c_2("windowBeta")
    private String mWindowBeta;

    @c_2("overlap")
    private String mOverlap;

    @c_2("avgHistory")
    private String mAvgHistory;

    @c_2("nBits")
    private String mBits;

    @c_2("nOnes")
    private String mOnes;

    @c_2("tone_volume")
    private String mToneVolume;

    @c_2("ramp_ms")
    private String mRamp;

    @c_2("silence_ms")
    private String mSilence;

    @c_2("duration_ms")
    private String mDuration;

    @c_2("tonesPerTrigger")
    private String mTonesPerTrigger;

    @c_2("ratioThreshold")
    private String mRatioThreshold;

    @c_2("ratioThresh_falsePos")
    private String mRatioThreshFalsePositive;

    @c_2("framesConsecRequired")
    private String mFramesConsecRequired;
}
