/*
 * A Robolectric test of CUEInfoFragment, run in CUEHelpFragmentTest's host. It feeds the fragment
 * data that has only a title, then checks the title and that the email button falls back to the
 * support address string. It taps the version view nine times with a looper drain after each tap
 * and confirms the clipboard is still empty. A tenth tap follows, and the test waits until the
 * clipboard holds the token saved in Firebase Messaging's preferences file and a toast reports the
 * copy.
 */
package com.selrodor.live.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selrodor.live.CUEStartTest;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the info texts with their defaults; ten quick taps on the version save the messaging token. */
@RunWith(RobolectricTestRunner.class)
public class CUEInfoFragmentTest {

    @Test
    public void tenTapsOnTheVersionSaveTheToken() throws Exception {
        CUEHelpFragmentTest.Host host = Robolectric.buildActivity(CUEHelpFragmentTest.Host.class).setup().get();
        CUEInfoFragment info = CUEInfoFragment.newInstance();
        // This literal is the container id set by CUEHelpFragmentTest.Host; any other value would
        // find no view to add the fragment to.
        host.getSupportFragmentManager().beginTransaction().add(0x7f7f0002, info).commitNow();
        info.onCUEDataUpdate(new Gson().fromJson("{\"title\":\"Sample Arena\"}", CUEData.class));
        View view = info.requireView();
        assertEquals("Sample Arena", ((TextView) view.findViewById(R.id.cueinfo_titleTV)).getText().toString());
        // The data has no email, so the button shows the support address string instead.
        assertEquals(host.getString(R.string.cue_support_email),
                ((TextView) view.findViewById(R.id.cueinfo_emailButton)).getText().toString());

        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        View version = view.findViewById(R.id.cueinfo_version);
        // quick taps: the app counts those of the last two seconds (of real time)
        for (int i = 0; i < 9; i++) {
            version.performClick();
            // Draining after each tap lets whatever each click posted run before the next tap, as
            // separate real taps would.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After nine taps nothing has been copied yet, which shows that only the tenth tap starts
        // the copy.
        assertNull(clipboard.getPrimaryClip());
        version.performClick();

        // The copy arrives some time after the tap, so the test polls with CUEStartTest.await
        // rather than asserting at once.
        CUEStartTest.await("the saved token", () -> clipboard.getPrimaryClip() != null);
        String token = host.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        // The clipboard must hold exactly the value stored under "token", not just any text.
        assertEquals(token, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // ShadowToast records the text of the most recent toast, which is compared to the
        // copied-message string.
        assertEquals(host.getString(R.string.cue_fcm_token_copied), ShadowToast.getTextOfLatestToast());
    }
}
