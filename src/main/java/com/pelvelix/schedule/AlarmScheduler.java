/*
 * Keeps the alarm list in preferences under keys "alarm.<id>.<field>", with four built-in presets
 * plus custom ids stored comma-separated in "alarm.custom_ids", and arms them with AlarmManager
 * one occurrence at a time. scheduleNext picks the next matching fire time and sets a one-shot
 * broadcast to AlarmReceiver, which calls it again when that alarm fires. matchesRepeat is the
 * shared filter, used both when picking the time and on delivery. Each PendingIntent uses a
 * request code derived from the alarm id, so scheduling and cancelling one id address the same
 * alarm.
 */
package com.pelvelix.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

final class AlarmScheduler {
    static final String ACTION = "com.pelvelix.schedule.ALARM";
    static final String EXTRA_ID = "alarm_id";

    /**
     * Indexed by ShiftTypes.indexOf(id) in fromPrefs, so these arrays must follow that list's
     * order.
     */
    private static final String[] DEFAULT_IDS = {"day", "front", "back", "rest"};
    private static final String[] DEFAULT_TIMES = {"07:30", "15:00", "21:30", "09:00"};
    private static final String[] DEFAULT_ENABLED = {"true", "true", "false", "false"};

    private AlarmScheduler() {}

    /**
     * Presets always come first, then custom ids in stored order; empty pieces are skipped, so
     * ",custom_1," yields one custom item.
     */
    static List<AlarmItem> all(Context c) {
        List<AlarmItem> items = new ArrayList<>();
        for (String id : DEFAULT_IDS) items.add(fromPrefs(c, id));
        String customIds = Prefs.get(c, "alarm.custom_ids", "");
        if (!customIds.isEmpty()) {
            for (String id : customIds.split(",")) if (!id.isEmpty()) items.add(fromPrefs(c, id));
        }
        return items;
    }

    private static AlarmItem fromPrefs(Context c, String id) {
        // Ids that are not built-in shift types take their default name and color from the "day" preset.
        int di = ShiftTypes.indexOf(id);
        String safeId = di >= 0 ? id : "day";
        String defaultName = ShiftTypes.name(c, safeId) + "闹钟";
        // Ids outside the built-in shift types default to 08:00 and enabled.
        String defaultTime = di >= 0 ? DEFAULT_TIMES[di] : "08:00";
        boolean defaultEnabled = di < 0 || Boolean.parseBoolean(DEFAULT_ENABLED[di]);
        String name = Prefs.get(c, "alarm." + id + ".name", defaultName);
        String time = Prefs.get(c, "alarm." + id + ".time", defaultTime);
        boolean enabled = Prefs.getBool(c, "alarm." + id + ".enabled", defaultEnabled);
        String colorHex = Prefs.get(c, "alarm." + id + ".color", null);
        int color = ShiftTypes.color(c, safeId);
        // A stored color that Color.parseColor rejects is ignored, leaving the shift's color.
        if (colorHex != null) {
            try { color = Color.parseColor(colorHex); } catch (IllegalArgumentException ignored) {}
        }
        String shift = Prefs.get(c, "alarm." + id + ".shift", safeId);
        // Missing or non-numeric values fall back, e.g. stored "abc" gives 30 minutes of advance.
        int advance = parseInt(Prefs.get(c, "alarm." + id + ".advance", "30"), 30);
        int repeat = parseInt(Prefs.get(c, "alarm." + id + ".repeat", "0"), 0);
        String weekdays = Prefs.get(c, "alarm." + id + ".weekdays", "");
        String base = Prefs.get(c, "alarm." + id + ".base", time);
        return new AlarmItem(id, name, time, enabled, color, shift, advance, repeat, weekdays, base);
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    /**
     * Rebuilds the whole list from preferences on each call; returns null when nothing matches,
     * including for a null id.
     */
    static AlarmItem find(Context c, String id) {
        for (AlarmItem item : all(c)) if (item.id.equals(id)) return item;
        return null;
    }

    static void save(Context c, AlarmItem item) {
        Prefs.put(c, "alarm." + item.id + ".name", item.name);
        Prefs.put(c, "alarm." + item.id + ".time", item.time);
        Prefs.put(c, "alarm." + item.id + ".enabled", Boolean.toString(item.enabled));
        Prefs.put(c, "alarm." + item.id + ".color", ShiftTypes.colorHex(item.color));
        Prefs.put(c, "alarm." + item.id + ".shift", item.shiftId);
        Prefs.put(c, "alarm." + item.id + ".advance", String.valueOf(item.advanceMinutes));
        Prefs.put(c, "alarm." + item.id + ".repeat", String.valueOf(item.repeat));
        Prefs.put(c, "alarm." + item.id + ".weekdays", item.weekdays);
        Prefs.put(c, "alarm." + item.id + ".base", item.baseTime);
        if (item.id.startsWith("custom_")) {
            List<String> ids = new ArrayList<>(Arrays.asList(
                    Prefs.get(c, "alarm.custom_ids", "").split(",")));
            if (!ids.contains(item.id)) {
                // Splitting an empty string yields one empty element; dropping it turns "" into
                // "custom_1" rather than ",custom_1".
                ids.remove("");
                ids.add(item.id);
                Prefs.put(c, "alarm.custom_ids", String.join(",", ids));
            }
        }
    }

    static void remove(Context c, String id) {
        // Cancelling comes first while the id is still listed, since find only sees listed ids;
        // for a built-in id, deleting its keys brings back the preset defaults.
        cancel(c, find(c, id));
        for (String k : new String[]{".name", ".time", ".enabled", ".color", ".shift",
                ".advance", ".repeat", ".weekdays", ".base"}) {
            Prefs.remove(c, "alarm." + id + k);
        }
        List<String> ids = new ArrayList<>(Arrays.asList(
                Prefs.get(c, "alarm.custom_ids", "").split(",")));
        ids.remove(id);
        Prefs.put(c, "alarm.custom_ids", String.join(",", ids));
    }

    static void cancelAll(Context c) {
        for (AlarmItem item : all(c)) cancel(c, item);
    }

    static void scheduleAll(Context c) {
        for (AlarmItem item : all(c)) {
            // Only enabled custom alarms, whose ids start with "custom_" as save lists them, are
            // armed; the four presets are cancelled.
            if (item.id.startsWith("custom_")) {
                if (item.enabled) scheduleNext(c, item);
                else cancel(c, item);
            } else {
                cancel(c, item);
            }
        }
    }

    static void scheduleNext(Context c, AlarmItem item) {
        if (item == null) return;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int[] hm = parseClock(item.time);
        Calendar base = Calendar.getInstance();
        base.set(Calendar.HOUR_OF_DAY, hm[0]);
        base.set(Calendar.MINUTE, hm[1]);
        // The fire time is the alarm time minus the advance, with a negative advance treated as
        // zero; e.g. "07:30" with 30 gives 07:00.
        base.add(Calendar.MINUTE, -Math.max(0, item.advanceMinutes));
        // Only hour and minute are kept, so a fire time crossing midnight wraps: "00:20" with
        // advance 30 gives 23:50.
        int fireHour = base.get(Calendar.HOUR_OF_DAY);
        int fireMinute = base.get(Calendar.MINUTE);

        // Scan the next 60 days for the earliest upcoming fire time that the repeat rule lets through.
        Calendar now = Calendar.getInstance();
        for (int offset = 0; offset < 60; offset++) {
            Calendar candidate = (Calendar) now.clone();
            candidate.add(Calendar.DAY_OF_MONTH, offset);
            candidate.set(Calendar.HOUR_OF_DAY, fireHour);
            candidate.set(Calendar.MINUTE, fireMinute);
            candidate.set(Calendar.SECOND, 0);
            candidate.set(Calendar.MILLISECOND, 0);
            // Today's slot is skipped once it has passed; if no day in the 60-day window matches,
            // no alarm is set.
            if (candidate.after(now) && matchesRepeat(c, item, candidate)) {
                // AlarmManager replaces any alarm already set with an equal PendingIntent, so each
                // id has at most one pending fire, which may be delivered in idle mode.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, candidate.getTimeInMillis(),
                        pendingIntent(c, item));
                return;
            }
        }
    }

    static boolean matchesRepeat(Context c, AlarmItem item, Calendar when) {
        switch (item.repeat) {
            case 1: { // workdays
                // Holiday rest overrides everything, and a makeup workday counts even when it
                // falls on a weekend.
                if (HolidayData.isHolidayRest(when)) return false;
                int day = when.get(Calendar.DAY_OF_WEEK);
                return HolidayData.isMakeupWorkday(when)
                        || (day != Calendar.SATURDAY && day != Calendar.SUNDAY);
            }
            case 2: { // rest days
                // A makeup workday is not a rest day even when it falls on a weekend.
                int day = when.get(Calendar.DAY_OF_WEEK);
                return HolidayData.isHolidayRest(when) || (!HolidayData.isMakeupWorkday(when)
                        && (day == Calendar.SATURDAY || day == Calendar.SUNDAY));
            }
            case 3: // chosen weekdays
                // Matches digits of Calendar.DAY_OF_WEEK, where Sunday is 1; e.g. weekdays "27"
                // accepts Monday and Saturday.
                return item.weekdays.contains(String.valueOf(when.get(Calendar.DAY_OF_WEEK)));
            case 4: { // days with the linked shift
                Calendar shiftDay = (Calendar) when.clone();
                // Adds the advance back to reach the shift's own time, so a 23:00 fire for a 00:30
                // shift checks the next day's schedule.
                shiftDay.add(Calendar.MINUTE, Math.max(0, item.advanceMinutes));
                return ScheduleConfig.hasShiftOnDate(c, shiftDay, item.shiftId);
            }
            default:
                // Repeat 0 and any unknown value fire every day.
                return true;
        }
    }

    static int[] parseClock(String value) {
        // A null value, missing colon or non-numeric part yields 08:00; e.g. "7:5" gives {7, 5}.
        String[] hm = value == null ? new String[0] : value.split(":");
        try { return new int[]{Integer.parseInt(hm[0]), Integer.parseInt(hm[1])}; }
        catch (Exception ignored) { return new int[]{8, 0}; }
    }

    static void cancel(Context c, AlarmItem item) {
        if (item == null) return;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pendingIntent(c, item));
    }

    private static PendingIntent pendingIntent(Context c, AlarmItem item) {
        Intent intent = new Intent(c, AlarmReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra(EXTRA_ID, item.id);
        return PendingIntent.getBroadcast(c, requestCode(item.id), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int requestCode(String id) {
        // A given id always maps to the same code, which cancel needs in order to match the
        // pending alarm.
        return id.hashCode() & 0xFFFF;
    }
}
