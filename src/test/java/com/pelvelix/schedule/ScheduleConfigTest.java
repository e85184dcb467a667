/* Tests ScheduleConfig: load fallbacks, normalize and round sync, JSON round trip, day rules, time ranges, plans. */
package com.pelvelix.schedule;

import static org.junit.Assert.*;

import android.content.Context;

import com.pelvelix.schedule.ScheduleConfig.SpecificDate;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleConfigTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private static Calendar d(int m, int day) {
        return new GregorianCalendar(2026, m - 1, day);
    }

    private static ScheduleConfig json(String s) throws Exception {
        return ScheduleConfig.fromJson(new JSONObject(s));
    }

    /**
     * Joins the shift ids of the first round only.
     */
    private static String round(ScheduleConfig x) {
        return String.join(",", x.rounds.get(0).shiftIds);
    }

    private static boolean work(String s) throws Exception {
        return SpecificDate.fromJson(new JSONObject(s)).work;
    }

    /**
     * Empty prefs give the defaults, and the legacy key is read only while KEY is absent. Broken
     * JSON under KEY falls through to migrating cycle.modes: the slot with id a keeps it, the rest
     * slot becomes a rest step in the round, and the slot without an id gets shift_2. Removing
     * cycle.modes afterwards still loads 旧, so the migrated result outlives the old key.
     */
    @Test
    public void loadFallsBackThroughKeysMigrationAndDefaults() throws Exception {
        ScheduleConfig x = ScheduleConfig.load(c);
        assertEquals("day,front,back", x.shiftsSignature());
        assertEquals("day,front,back,rest", round(x));
        Prefs.put(c, "cycle.modes", "[{\"name\":\"旧\",\"startDate\":\"2026-10-01\",\"endDate\":\"2026-10-31\","
                + "\"slots\":[{\"id\":\"a\",\"kind\":\"front\"},{\"kind\":\"rest\"},{\"name\":\"B\"}]}]");
        Prefs.put(c, ScheduleConfig.LEGACY_KEY, "{\"name\":\"v2\"}");
        assertEquals("v2", ScheduleConfig.load(c).name);
        Prefs.put(c, ScheduleConfig.KEY, "{\"name\":\"v3\"}");
        assertEquals("v3", ScheduleConfig.load(c).name);
        Prefs.put(c, ScheduleConfig.KEY, "{");
        x = ScheduleConfig.load(c);
        assertEquals("旧", x.name);
        assertEquals("a,shift_2", x.shiftsSignature());
        assertEquals("a,rest,shift_2", round(x));
        assertEquals("#4A6FE8|2026-10-31", x.findShift("a").color + "|" + x.endDate);
        Prefs.remove(c, "cycle.modes");
        assertEquals("旧", ScheduleConfig.load(c).name);
    }

    @Test
    public void normalizeDropsRestLikeShiftsAndSyncsRound() throws Exception {
        ScheduleConfig x = json("{\"shifts\":[{\"id\":\"rest\"},{\"id\":\"a\"},{\"id\":\"holiday_rest\"},"
                + "{\"id\":\"r\",\"name\":\"休息\"},{\"id\":\"h\",\"name\":\"法定休\"},{\"id\":\"b\"}],"
                + "\"rounds\":[{\"shiftIds\":[\"a\",\"holiday_rest\"]},{\"shiftIds\":[\"b\",\"gone\",\"a\"]}]}");
        x.normalizeForLoad();
        assertEquals("a,b", x.shiftsSignature());
        assertEquals(1, x.rounds.size());
        assertEquals("a,rest,b,a", round(x));
        x.shifts.remove(0);
        x.shifts.add(new ScheduleConfig.Shift("c", "C", "other", "08:00-16:00", "#000000"));
        x.syncRoundsWithShifts();
        assertEquals("rest,b,c", round(x));
        x.rounds.get(0).shiftIds.remove("rest");
        x.syncRoundsWithShifts();
        assertEquals("b,c", round(x));
    }

    /**
     * Each field set here must survive a toJson and fromJson round trip, including the alarm
     * values of the first shift and both specific dates.
     */
    @Test
    public void jsonKeepsEveryField() throws Exception {
        ScheduleConfig x = ScheduleConfig.defaults();
        x.name = "n";
        x.updatedAt = "u";
        x.rangeType = 2;
        x.startDate = "s";
        x.endDate = "e";
        x.varWorkday = x.varWeekend = x.varHoliday = x.varSpecific = false;
        x.specificMonth = 9;
        x.roundSignature = "sig";
        x.shifts.get(0).alarmEnabled = true;
        x.shifts.get(0).alarmLead = 40;
        x.specificDates.add(new SpecificDate("2026-10-01", true));
        x.specificDates.add(new SpecificDate("2026-10-02", false));
        ScheduleConfig y = json(x.toJson().toString());
        assertEquals("n|u|2|s|e|false|false|false|false|9|sig", String.join("|", y.name, y.updatedAt,
                "" + y.rangeType, y.startDate, y.endDate, "" + y.varWorkday, "" + y.varWeekend,
                "" + y.varHoliday, "" + y.varSpecific, "" + y.specificMonth, y.roundSignature));
        ScheduleConfig.Shift s = y.shifts.get(0);
        assertEquals("day|白班|day|08:00-16:00|#67B746|true|40", String.join("|", s.id, s.name, s.kind,
                s.time, s.color, "" + s.alarmEnabled, "" + s.alarmLead));
        assertEquals("round_default|默认轮次|day,front,back,rest", y.rounds.get(0).id + "|" + y.rounds.get(0).name
                + "|" + round(y));
        assertEquals(2, y.specificDates.size());
        assertTrue(y.findSpecific("2026-10-01").work);
        assertFalse(y.findSpecific("2026-10-02").work);
    }

    /**
     * A bare date string means a work day, and an empty string or an object without a date gives
     * null; type 休息, work false or off true each make the date a non-work day, even when work is
     * true.
     */
    @Test
    public void specificDateForms() throws Exception {
        assertTrue(SpecificDate.fromJson("2026-10-01").work);
        assertNull(SpecificDate.fromJson(""));
        assertNull(SpecificDate.fromJson(new JSONObject("{\"work\":true}")));
        assertFalse(work("{\"date\":\"d\",\"type\":\"休息\",\"work\":true}"));
        assertFalse(work("{\"date\":\"d\",\"work\":false,\"off\":false}"));
        assertFalse(work("{\"date\":\"d\",\"off\":true}"));
    }

    /**
     * October 12 is a Monday marked off and October 17 a Saturday marked work, so specific dates
     * beat the weekday rules. October 3 is a Saturday inside the holiday, October 10 a makeup
     * Saturday and October 13 a plain Tuesday. With only varWeekend on, neither the specific
     * Saturday, the holiday nor the makeup Saturday is scheduled.
     */
    @Test
    public void isScheduledDayPrecedence() {
        ScheduleConfig x = ScheduleConfig.defaults();
        x.specificDates.add(new SpecificDate("2026-10-12", false));
        x.specificDates.add(new SpecificDate("2026-10-17", true));
        x.varWeekend = false;
        assertFalse(x.isScheduledDay(d(10, 12)));
        assertTrue(x.isScheduledDay(d(10, 17)));
        assertTrue(x.isScheduledDay(d(10, 3)));
        assertTrue(x.isScheduledDay(d(10, 10)));
        assertTrue(x.isScheduledDay(d(10, 13)));
        x.varWeekend = true;
        x.varWorkday = x.varHoliday = x.varSpecific = false;
        assertFalse(x.isScheduledDay(d(10, 17)));
        assertFalse(x.isScheduledDay(d(10, 1)));
        assertFalse(x.isScheduledDay(d(10, 10)));
    }

    /**
     * 22:00 is 1320 minutes and 06:30 is 390; when the end is earlier the range wraps midnight:
     * 1440 - 1320 + 390 = 510 minutes, shown as 8 小时 30 分. Equal ends count as a full 24 hours.
     */
    @Test
    public void rangeAndDurationAcrossMidnight() {
        assertArrayEquals(new int[]{1320, 390}, ScheduleConfig.parseRange("22:00-06:30"));
        assertEquals("8 小时 30 分", ScheduleConfig.durationText("22:00-06:30"));
        assertEquals("8 小时", ScheduleConfig.durationText("08:00-16:00"));
        assertEquals("24 小时", ScheduleConfig.durationText("08:00-08:00"));
        assertNull(ScheduleConfig.parseRange("08:00"));
        assertNull(ScheduleConfig.parseRange("08-16"));
        assertEquals("", ScheduleConfig.durationText("x"));
    }

    /**
     * The form is "index|shiftId"; a non-numeric index, a third part, an empty id or a missing
     * separator are each refused.
     */
    @Test
    public void assignmentParseRefusals() {
        for (String bad : new String[]{"x|day", "0|a|b", "0|", "day"}) {
            assertNull(bad, ScheduleConfig.Assignment.parse(bad));
        }
        assertEquals("1|day", ScheduleConfig.Assignment.parse("1|day").toString());
    }

    /**
     * Within October 1 to 5, inclusive: the 1st has a plan and an override and counts once, the
     * 2nd counts from its override, the 3rd's malformed plan and the 4th's empty override do not
     * count, and the 5th counts, giving 3; the 6th lies outside the range.
     */
    @Test
    public void countScheduledDaysCountsADayOnce() {
        ScheduleConfig.savePlan(c, d(10, 1), "day");
        Prefs.put(c, "override.2026-10-01", "front");
        Prefs.put(c, "override.2026-10-02", "back");
        Prefs.put(c, "plan.2026-10-03", "x|day");
        Prefs.put(c, "override.2026-10-04", "");
        ScheduleConfig.savePlan(c, d(10, 5), "day");
        ScheduleConfig.savePlan(c, d(10, 6), "day");
        assertEquals(3, ScheduleConfig.countScheduledDays(c, d(10, 1), d(10, 5)));
    }
}
