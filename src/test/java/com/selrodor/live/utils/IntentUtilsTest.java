/*
 * Passes sms and mailto links to IntentUtils.createLinkIntent, unwraps the intent under
 * EXTRA_INTENT of the result, and checks its action, data and extras.
 */
package com.selrodor.live.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sms and mailto links of UPN buttons, in the opaque form that IntentUtils' comments give.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    @Test
    public void anSmsLinkGivesTheNumberAndTheBody() {
        // The link's own intent sits under EXTRA_INTENT of the returned one.
        final Intent sms = (Intent) IntentUtils.createLinkIntent("sms:123&body=hi", "Text us")
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // "sms:123&body=hi" splits at "&body=": 123 becomes the data smsto:123 and hi becomes the
        // sms_body extra.
        assertEquals("smsto:123", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aMailtoLinkGivesItsRecipientAndSubjectOrNothingWithoutOne() {
        final Intent mail = (Intent) IntentUtils.createLinkIntent("mailto:?to=fans@example.com&subject=Hi", "Mail us")
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"fans@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Without a to= recipient, createLinkIntent returns null rather than an intent.
        assertNull(IntentUtils.createLinkIntent("mailto:?subject=Hi", "Mail us"));
    }
}
