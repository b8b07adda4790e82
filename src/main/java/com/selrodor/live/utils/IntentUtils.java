package com.selrodor.live.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Class IntentUtils provide methods for creating and manipulating with the {@link Intent} objects.
 * @see Intent
 */
public final class IntentUtils {

    public static final IntentUtils INSTANCE = new IntentUtils();

    private IntentUtils() {}

    /**
     * Create a map intent to the specific location.
     * @param latitude latitude position
     * @param longitude longitude position
     * @param label label of the location
     * @param title not used
     * @return {@link Intent} an intent
     */
    public static final Intent createMapIntent(double latitude, double longitude,
                                               String label,
                                               String title) {
        // The 0,0 centre with a q query puts a pin at the given point; e.g. 1.5, 2.0 and label "A
        // B" give "geo:0,0?q=1.5,2.0(A%20B)".
        Uri geoLocation = Uri.parse("geo:0,0?q=" + latitude + "," + longitude
                + (!TextUtils.isEmpty(label) ? "(" + Uri.encode(label) + ")" : ""));
        return new Intent(Intent.ACTION_VIEW, geoLocation);
    }

    /**
     * Create an intent for the link: sms and mailto links get their own intents,
     * any other link is opened in the browser.
     * @param url string representation of the link
     * @param title title of the chooser
     * @return {@link Intent} an intent or null if the link has no recipient
     */
    public static final Intent createLinkIntent(String url,
                                                String title) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // For sms links the number sits in the scheme-specific part; an optional "&body=" segment
        // follows it, e.g. "sms:123&body=hi" gives phone "123" and body "hi".
        if ("sms".equals(scheme)) {
            String host = uri.getSchemeSpecificPart();
            if (host == null) {
                return null;
            }
            List<String> data = kotlin.text.StringsKt.split(host, new String[]{"&"}, false, 0);
            Log.d("boom", data.toString());
            // The split always has at least one part, so index 0 is present.
            String phone = data.get(0);
            // Only the first "body=" is stripped; anything after a second "&" is dropped.
            String body = data.size() > 1 ? kotlin.text.StringsKt.replace(data.get(1), "body=", "", false) : null;
            return createSmsIntent(phone, body, title);
        } else if ("mailto".equals(scheme)) {
            // mailto links need a "to" query parameter; without it no intent is built and null is
            // returned. A mailto uri is opaque, so its query is read from a hierarchical copy.
            uri = Uri.parse("mailto://" + uri.getEncodedSchemeSpecificPart());
            String email = uri.getQueryParameter("to");
            if (email == null) {
                return null;
            }
            String subject = uri.getQueryParameter("subject");
            return createEmailIntent(email, subject, title);
        } else {
            // Any other scheme, including none, falls back to the browser.
            return createBrowserIntent(url, title);
        }
    }

    /**
     * Create a browser intent by the specific url.
     * @param url string representation of the target
     * @param title title of the chooser
     * @return {@link Intent} an intent
     */
    public static final Intent createBrowserIntent(String url,
                                                   String title) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Intent.createChooser(browserIntent, title);
    }

    /**
     * Create email intent
     * @param email address of the recipient
     * @param subject subject of the email
     * @param title title of the chooser
     * @return {@link Intent} an intent
     */
    public static final Intent createEmailIntent(String email,
                                                 String subject,
                                                 String title) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return Intent.createChooser(emailIntent, title);
    }

    /**
     * Create sms intent
     * @param phone string representation of the phone number
     * @param body text of the message
     * @param title title of the chooser
     * @return {@link Intent} an intent
     */
    public static final Intent createSmsIntent(String phone,
                                               String body,
                                               String title) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + phone));
        smsIntent.putExtra("sms_body", body);
        return Intent.createChooser(smsIntent, title);
    }
}
