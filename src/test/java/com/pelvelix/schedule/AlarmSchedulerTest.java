/*
 * Tests AlarmScheduler: repeat rules, the next fire time, the custom id list with the alarms
 * scheduleAll arms, and parseClock's fallback.
 */
package com.pelvelix.schedule;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    private final Context c = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));

    private static AlarmItem item(String id, String time, int advance, int repeat, String weekdays) {
        return new AlarmItem(id, "n", time, true, 0, "day", advance, repeat, weekdays, null);
    }

    /**
     * The month is 1-based here and Calendar's is 0-based, so on(work, 10, 1, 8, 0) tests 08:00 on
     * 2026-10-01.
     */
    private boolean on(AlarmItem it, int m, int day, int h, int min) {
        return AlarmScheduler.matchesRepeat(c, it, new GregorianCalendar(2026, m - 1, day, h, min));
    }

    /**
     * This arms the item, reads the trigger time the shadow alarm manager recorded, and requires
     * it to fall strictly between the two bounds.
     */
    private Calendar fire(AlarmItem it, long earliest, long latest) {
        AlarmScheduler.scheduleNext(c, it);
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(am.getNextScheduledAlarm().triggerAtTime);
        assertTrue(t.getTimeInMillis() > earliest && t.getTimeInMillis() < latest);
        return t;
    }

    @Test
    public void repeatByDayKind() {
        // Repeat 1 accepts 10-10 and 10-12 and rejects 10-01 and 10-17. Repeat 2 does the
        // opposite. With repeat 3, weekdays "27" are DAY_OF_WEEK digits: 10-12 is a Monday (2) and
        // 10-17 a Saturday (7), while 10-11 is a Sunday and is rejected.
        AlarmItem work = item("w", "08:00", 0, 1, "");
        assertFalse(on(work, 10, 1, 8, 0));
        assertTrue(on(work, 10, 10, 8, 0));
        assertFalse(on(work, 10, 17, 8, 0));
        assertTrue(on(work, 10, 12, 8, 0));
        AlarmItem rest = item("r", "08:00", 0, 2, "");
        assertTrue(on(rest, 10, 1, 8, 0));
        assertTrue(on(rest, 10, 17, 8, 0));
        assertFalse(on(rest, 10, 12, 8, 0));
        assertFalse(on(rest, 10, 10, 8, 0));
        AlarmItem chosen = item("c", "08:00", 0, 3, "27");
        assertTrue(on(chosen, 10, 12, 8, 0));
        assertTrue(on(chosen, 10, 17, 8, 0));
        assertFalse(on(chosen, 10, 11, 8, 0));
    }

    @Test
    public void repeatByLinkedShiftChecksTheShiftsDay() {
        // The cycle is switched off so that only the shift set directly on 2026-10-11 counts.
        Prefs.put(c, "cycle.enabled", "false");
        Prefs.setShift(c, new GregorianCalendar(2026, 9, 11), "day");
        AlarmItem it = item("custom_shift_day", "00:20", 30, 4, "");
        // 23:50 on 10-10 is the 00:20 alarm's 30-minute lead before 10-11, the day that holds
        // shift day, so it matches. 23:20 is not that lead moment, so it does not.
        assertTrue(on(it, 10, 10, 23, 50));
        assertFalse(on(it, 10, 10, 23, 20));
    }

    @Test
    public void scheduleNextFireTime() {
        long now = Calendar.getInstance().getTimeInMillis();
        // 00:20 less 30 minutes gives 23:50. The hour and minute are joined without padding, so
        // "23:50" compares exactly.
        Calendar t = fire(item("custom_a", "00:20", 30, 0, ""), now, now + 2 * DAY);
        assertEquals("23:50", t.get(Calendar.HOUR_OF_DAY) + ":" + t.get(Calendar.MINUTE));
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Today's 00:00 has already passed, so a weekly rule on today's weekday next fires a week
        // from today's midnight, between 6 and 8 days from now.
        t = fire(item("custom_b", "00:00", 0, 3, "" + dow), now + 6 * DAY, now + 8 * DAY);
        assertEquals(dow + " 0", t.get(Calendar.DAY_OF_WEEK) + " " + t.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void saveAndRemoveKeepCustomIds() {
        AlarmScheduler.save(c, item("custom_1", "07:00", 0, 0, ""));
        AlarmScheduler.save(c, item("custom_2", "07:00", 0, 0, ""));
        // Saving custom_1 again replaces its time to 08:00 without a second entry in the id list.
        // The item day is kept out of alarm.custom_ids.
        AlarmScheduler.save(c, item("custom_1", "08:00", 0, 0, ""));
        AlarmScheduler.save(c, item("day", "08:00", 0, 0, ""));
        assertEquals("custom_1,custom_2", Prefs.get(c, "alarm.custom_ids", ""));
        assertEquals("08:00", AlarmScheduler.find(c, "custom_1").time);
        // With these three items saved, scheduleAll arms exactly two alarms.
        AlarmScheduler.scheduleAll(c);
        assertEquals(2, am.getScheduledAlarms().size());
        // Removal drops the id from the list, deletes its stored keys and cancels its alarm,
        // leaving one armed.
        AlarmScheduler.remove(c, "custom_1");
        assertEquals("custom_2", Prefs.get(c, "alarm.custom_ids", ""));
        assertNull(AlarmScheduler.find(c, "custom_1"));
        assertNull(Prefs.get(c, "alarm.custom_1.time", null));
        assertEquals(1, am.getScheduledAlarms().size());
    }

    @Test
    public void parseClockFallsBackTo0800() {
        // Single-digit parts parse without padding. A null input, a missing minute part or
        // non-numbers all fall back to 8:00.
        assertArrayEquals(new int[]{7, 5}, AlarmScheduler.parseClock("7:5"));
        for (String bad : new String[]{null, "7", "a:b"}) {
            assertArrayEquals(new int[]{8, 0}, AlarmScheduler.parseClock(bad));
        }
    }
}
