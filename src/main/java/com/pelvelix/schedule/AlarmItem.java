/*
 * Immutable value for one alarm's settings, built from preferences and written back by
 * AlarmScheduler; the constructor turns a null shift id into "day", null weekdays into an empty
 * string and a null base time into the alarm time.
 */
package com.pelvelix.schedule;

final class AlarmItem {
    final String id;
    final String name;
    final String time;
    final boolean enabled;
    final int color;
    final String shiftId;
    final int advanceMinutes;
    final int repeat;
    final String weekdays;
    final String baseTime;

    AlarmItem(String id, String name, String time, boolean enabled, int color,
              String shiftId, int advanceMinutes, int repeat, String weekdays, String baseTime) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.enabled = enabled;
        this.color = color;
        this.shiftId = shiftId == null ? "day" : shiftId;
        this.advanceMinutes = advanceMinutes;
        this.repeat = repeat;
        this.weekdays = weekdays == null ? "" : weekdays;
        this.baseTime = baseTime == null ? time : baseTime;
    }
}
