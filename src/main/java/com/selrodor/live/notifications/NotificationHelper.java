/*
 * Sets up the app's single high-importance notification channel and posts a notification whose tap
 * launches a given intent. On Android 8 and later, createChannels must run before show, because
 * the builder names that channel by id and the system drops notifications sent to a channel that
 * does not exist. Both methods read the id from one string resource, so the two always match.
 */
package com.selrodor.live.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selrodor.live.DimenRes;
import com.selrodor.live.DrawableRes2;
import com.selrodor.live.StringRes;

/**
 * The app's notifications: the channel made at start, and a notification whose tap starts the
 * given intent (CUEActivity with the trigger to run).
 */
public final class NotificationHelper {
    private NotificationHelper() {
    }

    public static void createChannels(Context context) {
        // Channels exist only from API 26; older versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationChannel channel = new NotificationChannel(
                context.getString(StringRes.cue_notification_channel_id),
                context.getString(StringRes.cue_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void show(Context context, String title, String text, Intent intent) {
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Every call uses request code 0, so with FLAG_UPDATE_CURRENT a later matching intent
        // replaces the earlier one's extras.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags);
        final Notification notification = new NotificationCompat.Builder(context,
                context.getString(StringRes.cue_notification_channel_id))
                .setSmallIcon(DrawableRes2.cue_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // The id is a fixed resource value, so each call replaces the notification already shown.
        NotificationManagerCompat.from(context)
                .notify(context.getResources().getInteger(DimenRes.cue_notification_id), notification);
    }
}
