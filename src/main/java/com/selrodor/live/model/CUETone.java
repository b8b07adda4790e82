package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Represents saved tone ID
 */
@Keep
public class CUETone implements Parcelable {
    @Keep
    public static final String EMPTY_TONE = "";
    @Keep
    public static final int DEMO_ID     =  0;
    @Keep
    public static final int UNKNOWN_ID  = -2;    // not supported service or something went wrong
    @Keep
    public static final int LIVE_ID     = -1;
    @Keep
    public static final int IGNORE_ID   = -3;    // ignored trigger

    @Keep
    private static final int MIN_ID = -3;

    public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {
        public CUETone createFromParcel(Parcel source) {
            return new CUETone(source);
        }

        public CUETone[] newArray(int size) {
            return new CUETone[size];
        }
    };

    // Message identifier
    @SerializedName("id")
    private final int mId;
    // Tone user guid
    @SerializedName("tone")
    private final String mTone;
    // Type of tone message
    @SerializedName("type")
    private final int mType;
    // Timestamp of the tone detection
    @SerializedName("timestamp")
    private final long mTimestamp;
    // Detection latency of this tone
    @SerializedName("detectionLatency")
    private final long mDetectionLatency;
    // Flag means that this tone was forced
    @SerializedName("forced")
    private final boolean mForced;

    /**
     * Creates tone for demo trigger
     */
    public static CUETone demo(CUETriggerable trigger, String guid, long latency, long time) {
        return new CUETone(CUETone.DEMO_ID, guid, trigger.getType(), time, latency, false);
    }

    /**
     * Creates fake CUETone with pre-defined constants
     * @param id Fake service ID from CUETone constants
     * @param tone Tone guid
     * @param type Tone type
     * @return CUETone representation
     */
    public static CUETone fromLightShow(int id, String tone, int type) {
        return new CUETone(id, tone, type, System.currentTimeMillis(), 0, true);
    }

    /**
     * Creates token for incoming tone
     */
    public static CUETone fromTrigger(CUETriggerable trigger, String guid, long latency, long time) {
        return new CUETone(trigger.getService().getId(), guid, trigger.getType(), time, latency, false);
    }

    /**
     * Creates ignored cue tone token although it was detected
     */
    public static CUETone ignore(CUETriggerable trigger, String guid) {
        return new CUETone(IGNORE_ID, guid, trigger.getType(), System.currentTimeMillis(), 0, false);
    }

    /**
     * Creates empty tone with current timestamp
     */
    public static CUETone empty(String guid) {
        return new CUETone(UNKNOWN_ID, guid, 0, System.currentTimeMillis(), 0, false);
    }

    /**
     * Creates CUETone instance for live show,
     * Type value would be always the live type
     * @param id Tone guid
     */
    public static CUETone live(String id) {
        return new CUETone(CUETone.LIVE_ID, id, 5, System.currentTimeMillis(), 0, false);
    }
    // END of create methods

    private CUETone(int id, String tone, int type, long time, long latency, boolean forced) {
        mId = id;
        mTone = tone;
        mType = type;
        mTimestamp = time;
        mDetectionLatency = latency;
        mForced = forced;
    }

    private CUETone(Parcel in) {
        mId = in.readInt();
        mTone = in.readString();
        mType = in.readInt();
        mTimestamp = in.readLong();
        mDetectionLatency = in.readLong();
        mForced = in.readInt() == 1;
    }

    @Override
    public String toString() {
        return "CUETone{"
            + "id=" + mId
            + ", tone='" + mTone + '\''
             + ", type=" + mType
             + ", timestamp=" + mTimestamp
             + ", detectionLatency=" + mDetectionLatency
             +'}';
    }

    @Keep
    public long getDetectionLatency() {
        return mDetectionLatency;
    }

    @Keep
    public int getId() {
        return mId;
    }

    @Keep
    public long getTimestamp() {
        return mTimestamp;
    }

    @Keep
    public String getTrigger() {
        return mTone;
    }

    @Keep
    public int getType() {
        return mType;
    }

    public boolean isDemo() {
        return mId == DEMO_ID;
    }

    @Keep
    public boolean isForced() {
        return mForced;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mTone);
        dest.writeInt(mType);
        dest.writeLong(mTimestamp);
        dest.writeLong(mDetectionLatency);
        dest.writeInt(mForced ? 1 : 0);
    }
}
