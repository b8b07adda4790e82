package com.selrodor.live.utils.fcm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.selrodor.live.StringRes;

/**
 * Saves the messaging token where the user can take it: the clipboard, with a toast telling so.
 */
public final class FcmTokenSaver {
    private FcmTokenSaver() {
    }

    public static void save(String token, Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(StringRes.cue_fcm_token_label), token));
        Toast.makeText(context, StringRes.cue_fcm_token_copied, Toast.LENGTH_SHORT).show();
    }
}
