/*
 * Handles each fired alarm broadcast. It looks the alarm up by the id extra, arms that alarm's
 * next occurrence through AlarmScheduler, and posts a reminder only when the repeat rule accepts
 * the current moment; the reminder opens MainActivity.
 */
package com.pelvelix.schedule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "pelvelix_shift_alarms";

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmItem item = AlarmScheduler.find(context, intent.getStringExtra(AlarmScheduler.EXTRA_ID));
        // A null item means no listed alarm has this id, or the extra is missing, so nothing is
        // re-armed and the chain stops.
        if (item == null) return;
        // Re-arm the next alarm before deciding whether to notify for this one.
        AlarmScheduler.scheduleNext(context, item);
        // Checked against the delivery time, so a rule that excludes today still leaves the next
        // alarm armed while posting nothing.
        if (!AlarmScheduler.matchesRepeat(context, item, Calendar.getInstance())) return;
        showNotification(context, item);
    }

    private void showNotification(Context context, AlarmItem item) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Channels exist only from API 26; creating one with an existing id is allowed, so this
        // runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "班次提醒", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("叮当排班的班次提醒");
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        PendingIntent open = PendingIntent.getActivity(context, 1001,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(item.name)
                .setContentText("叮当小狗提醒你：" + item.time + " 的班次快到啦")
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 300, 150, 300});
        builder.setCategory(Notification.CATEGORY_REMINDER);
        // The low 16 bits give a non-negative id that is stable per alarm, so a later fire of the
        // same alarm replaces its earlier notification.
        manager.notify(item.id.hashCode() & 0xFFFF, builder.build());
    }
}
