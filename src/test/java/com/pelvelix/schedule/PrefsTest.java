/* Tests Prefs.getShift's precedence and the clearing of setShift and setNote on empty input. */
package com.pelvelix.schedule;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private static Calendar d(int m, int day) {
        // Months are given from one here and turned into Calendar's zero-based month.
        return new GregorianCalendar(2026, m - 1, day);
    }

    private String shift(int m, int day) {
        return Prefs.getShift(c, d(m, day));
    }

    /**
     * With the cycle starting October 1 on the default four-step round, October 6 (offset 5, 5 mod
     * 4 = 1) is front and October 31 (offset 30, 30 mod 4 = 2) is back. An order of only blanks
     * keeps the default, and a,b,c gives c (5 mod 3 = 2). An override beats noschedule, an empty
     * override yields no shift, and a disabled cycle blanks the days but keeps overrides.
     */
    @Test
    public void getShiftPrecedence() {
        Prefs.put(c, "cycle.start", "2026-10-01");
        Prefs.put(c, "cycle.end", "2026-10-31");
        assertEquals("front", shift(10, 6));
        assertEquals("back", shift(10, 31));
        assertEquals("", shift(9, 30));
        assertEquals("", shift(11, 1));
        Prefs.put(c, "cycle.order", ",,,");
        assertEquals("front", shift(10, 6));
        Prefs.put(c, "cycle.order", "a,b,c");
        assertEquals("c", shift(10, 6));
        Prefs.setNoSchedule(c, d(10, 7), true);
        assertEquals("", shift(10, 7));
        Prefs.put(c, "override.2026-10-07", "x");
        assertEquals("x", shift(10, 7));
        Prefs.put(c, "override.2026-10-08", "");
        assertEquals("", shift(10, 8));
        Prefs.put(c, "cycle.enabled", "false");
        assertEquals("", shift(10, 9));
        assertEquals("x", shift(10, 7));
    }

    /**
     * Setting an empty shift drops the override, so October 2 (offset 1) falls back to the cycle's
     * front.
     */
    @Test
    public void setShiftAndNoteClearOnEmpty() {
        Prefs.put(c, "cycle.start", "2026-10-01");
        Prefs.setShift(c, d(10, 2), "back");
        assertEquals("back", shift(10, 2));
        Prefs.setShift(c, d(10, 2), "");
        assertEquals("front", shift(10, 2));
        Prefs.setNote(c, d(10, 2), " hi ");
        assertEquals("hi", Prefs.getNote(c, d(10, 2)));
        Prefs.setNote(c, d(10, 2), "  ");
        assertFalse(Prefs.sp(c).contains("note.2026-10-02"));
    }
}
