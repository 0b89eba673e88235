/*
 * Polls the vacation backend for status notifications on a repeating alarm and posts each new
 * event as a system notification. schedule registers an inexact 15-minute alarm whose broadcast
 * comes back to onReceive, and cancel removes it through the same PendingIntent. onReceive reads
 * the stored token and last-check time from the vacation_data preferences and fetches events since
 * then asynchronously. On success it advances the check time and hands the list to
 * showNotifications. Delivered event ids are kept in the same preferences, so an event returned by
 * several polls is posted only once.
 */
package de.garmebex.gante.urlaub;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class NotificationSyncReceiver extends BroadcastReceiver {
    private static final String ACTION = "de.garmebex.gante.urlaub.NOTIFICATION_SYNC";
    private static final String CHANNEL = "vacation_status";
    private static final String DELIVERED_IDS = "notification_delivered_ids";
    /**
     * Fifteen minutes in milliseconds, used both as the first delay and as the repeat interval.
     */
    private static final long INTERVAL = 15L * 60L * 1000L;

    static void schedule(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vacation_data", Context.MODE_PRIVATE);
        // With notifications off the alarm is cancelled instead of set, so calling schedule again
        // after the preference changes is enough to stop polling.
        if (!preferences.getBoolean("notifications_enabled", true)) {
            cancel(context);
            return;
        }
        // Seeds the check time only once, so the first poll asks for events from this moment on;
        // later calls keep the existing value.
        if (!preferences.contains("notification_last_check")) {
            preferences.edit().putLong("notification_last_check", System.currentTimeMillis()).apply();
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        // Elapsed-realtime wake-up alarm, first firing one interval from now; registering again
        // with an equal PendingIntent replaces the earlier alarm rather than adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pendingIntent(context));
    }

    static void cancel(Context context) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager != null) alarmManager.cancel(pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationSyncReceiver.class).setAction(ACTION);
        // Same context, class, action and request code on every call, so schedule and cancel
        // resolve to the same PendingIntent.
        return PendingIntent.getBroadcast(
            context,
            7301,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a reboot the alarm is registered again, and the method then goes on to poll at
        // once like a normal alarm tick.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) schedule(context);
        SharedPreferences preferences = context.getSharedPreferences("vacation_data", Context.MODE_PRIVATE);
        String token = preferences.getString("auth_token", "");
        // There is no poll without a stored token or with notifications off; the broadcast then
        // ends without goAsync.
        if (!preferences.getBoolean("notifications_enabled", true) || token == null || token.isEmpty()) return;
        VacationApi.setAuthToken(token);
        // The fallback to the current time applies only if schedule never seeded the value.
        long since = preferences.getLong("notification_last_check", System.currentTimeMillis());
        // Taken before the fetch starts; the success callback stores this value, not the
        // completion time.
        long requested = System.currentTimeMillis();
        // goAsync keeps the broadcast alive while the fetch runs; each callback path calls finish
        // exactly once.
        PendingResult pendingResult = goAsync();
        VacationApi.fetchNotifications(since, new VacationApi.Callback<List<VacationApi.NotificationEvent>>() {
            @Override public void onSuccess(List<VacationApi.NotificationEvent> value) {
                // The check time moves forward only on success, and only to when this poll was
                // sent, so events created while it was in flight come with the next poll.
                preferences.edit().putLong("notification_last_check", requested).apply();
                showNotifications(context, preferences, value);
                pendingResult.finish();
            }
            // On failure the check time stays put, so the next poll asks for the same window
            // again.
            @Override public void onError(String message) { pendingResult.finish(); }
        });
    }

    private static void showNotifications(
        Context context, SharedPreferences preferences, List<VacationApi.NotificationEvent> events) {
        // On Android 13 and later, without the runtime notification permission, nothing is posted
        // and no ids are recorded.
        if (Build.VERSION.SDK_INT >= 33
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Re-creating a channel that already exists does not reset it, so this runs on every
        // batch.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Status von Anträgen", NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping any of these notifications opens MainActivity; all of them share this one
        // PendingIntent.
        PendingIntent openApp = PendingIntent.getActivity(
            context,
            7302,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Set<String> stored = preferences.getStringSet(DELIVERED_IDS, Collections.emptySet());
        // The ids are copied into a LinkedHashSet so the preference's own set is never modified
        // and new additions keep their order.
        Set<String> delivered = new LinkedHashSet<>(stored == null ? Collections.<String>emptySet() : stored);
        boolean changed = false;
        for (VacationApi.NotificationEvent event : events) {
            // Skips events without an id and ones already delivered; add returns false for a
            // duplicate, which also collapses repeats within one batch.
            if (event.id == null || event.id.isEmpty() || !delivered.add(event.id)) continue;
            changed = true;
            Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(event.title)
                .setContentText(event.message)
                .setStyle(new Notification.BigTextStyle().bigText(event.message))
                .setContentIntent(openApp)
                .setAutoCancel(true);
            // The notification id comes from the event id's hash, so posting the same event again
            // replaces its notification.
            manager.notify(Math.abs(event.id.hashCode()), builder.build());
        }
        // Keep only the most recent 200 delivered ids.
        while (delivered.size() > 200) {
            // Each pass drops the first element in iteration order, where ids added by this batch
            // come last; 203 ids lose three.
            Iterator<String> iterator = delivered.iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
        // Writes back only when a new id was posted, storing the new set object rather than the
        // one that was read.
        if (changed) preferences.edit().putStringSet(DELIVERED_IDS, delivered).apply();
    }
}
