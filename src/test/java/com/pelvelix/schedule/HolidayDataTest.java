/* Tests HolidayData: holiday ranges inclusive at both ends, makeup workdays matched exactly. */
package com.pelvelix.schedule;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

public class HolidayDataTest {
    @Test
    public void holidayRangesInclusive() {
        // Calendar months count from zero, so month 8 is September and month 9 is October; the
        // 23:59 time checks that even the last minute before the range is not matched.
        assertNull(HolidayData.holidayName(new GregorianCalendar(2026, 8, 30, 23, 59)));
        assertEquals("国庆节", HolidayData.holidayName(new GregorianCalendar(2026, 9, 1)));
        // 2026-10-07 at 23:59 still counts as rest and 2026-10-08 at midnight does not, so the end
        // date covers its whole day.
        assertTrue(HolidayData.isHolidayRest(new GregorianCalendar(2026, 9, 7, 23, 59)));
        assertFalse(HolidayData.isHolidayRest(new GregorianCalendar(2026, 9, 8)));
    }

    @Test
    public void makeupWorkdaysExact() {
        // 2026-10-10 matches late in the day, while the days on either side and the holiday itself
        // do not.
        assertTrue(HolidayData.isMakeupWorkday(new GregorianCalendar(2026, 9, 10, 23, 59)));
        assertFalse(HolidayData.isMakeupWorkday(new GregorianCalendar(2026, 9, 9)));
        assertFalse(HolidayData.isMakeupWorkday(new GregorianCalendar(2026, 9, 11)));
        assertFalse(HolidayData.isMakeupWorkday(new GregorianCalendar(2026, 9, 1)));
    }
}
