/*
 * Delivering a stored alarm posts its reminder only when the repeat rule accepts the moment,
 * and always arms the next fire; an unknown id does nothing.
 */
package com.pelvelix.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric supplies the notification and alarm managers whose shadows record what the receiver
 * posts and arms.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * These shadows are read to count posted notifications and to fetch the next armed alarm.
     */
    private final ShadowNotificationManager nm = shadowOf(c.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));

    @Test
    public void deliveryNotifiesWhenRuleAcceptsAndAlwaysRearms() {
        // No item was saved under this id, so nothing is posted and no alarm is armed.
        deliver("custom_shift_none");
        assertEquals(0, nm.size());
        assertNull(am.getNextScheduledAlarm());

        // Repeat 3 is given only tomorrow's DAY_OF_WEEK number. Delivering today is therefore
        // rejected, yet the next fire is still armed, at 07:30 tomorrow: 08:00 less the 30-minute
        // advance.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        save(3, String.valueOf(tomorrow.get(Calendar.DAY_OF_WEEK)));
        deliver("custom_shift_day");
        assertEquals(0, nm.size());
        assertArmedAt0730(tomorrow);

        // Repeat 0 with no weekdays accepts the moment, so a notification is posted. Its title is
        // the item name and its tap opens MainActivity.
        save(0, "");
        deliver("custom_shift_day");
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("白班提醒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Calendar next = Calendar.getInstance();
        // This compares minutes since midnight. At 09:00 that is 540, which is at least 450
        // (07:30), so the expected fire moves to tomorrow.
        if (next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE) >= 7 * 60 + 30) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertArmedAt0730(next);
    }

    /**
     * Every save reuses the id custom_shift_day, so each call overwrites the same item with a new
     * repeat rule and weekdays.
     */
    private void save(int repeat, String weekdays) {
        AlarmScheduler.save(c, new AlarmItem("custom_shift_day", "白班提醒", "08:00", true, 0,
                "day", 30, repeat, weekdays, null));
    }

    private void deliver(String id) {
        new AlarmReceiver().onReceive(c, new Intent().putExtra(AlarmScheduler.EXTRA_ID, id));
    }

    private void assertArmedAt0730(Calendar day) {
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        // The armed PendingIntent must carry the item's id back, since the receiver looks the item
        // up by that extra.
        assertEquals("custom_shift_day",
                shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmScheduler.EXTRA_ID));
    }
}
