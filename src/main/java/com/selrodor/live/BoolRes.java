/*
 * Integer identifiers of boolean resources, read through getResources().getBoolean by the code
 * that uses them.
 */
package com.selrodor.live;

public final class BoolRes {
    public static final int abc_action_bar_embed_tabs = 0x7f050000;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f050001;
    public static final int cue_ble_notifications = 0x7f050002;
    public static final int cue_clean_fresco_cache_on_low_memory = 0x7f050003;
    public static final int cue_relay_ble = 0x7f050004;
    /**
     * CUEFragment.onPermissionsAccepted reads this flag to decide whether the microphone must
     * start listening before the light show opens.
     */
    public static final int cue_show_microphone_screen = 0x7f050005;
    public static final int cue_show_onboarding_event_screen = 0x7f050006;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f050007;
}
