/*
 * Keeps all schedule state as strings in one private SharedPreferences file and derives each day's
 * shift from it. Per-day keys are a prefix plus dateKey: override. for a manual shift, noschedule.
 * for a day with no shift, and note. for a note. The keys cycle.start, cycle.end, cycle.order and
 * cycle.enabled drive the repeating rotation read by getShift. Range helpers batch their edits in
 * one editor and apply once.
 */
package com.pelvelix.schedule;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

final class Prefs {
    private static final String PREFS_NAME = "pelvelix_schedule";
    private static final String DEFAULT_CYCLE_ORDER = "day,front,back,rest";

    private Prefs() {
    }

    static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String get(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    static boolean getBool(Context context, String key, boolean def) {
        // Booleans are stored as strings; a missing key yields def, and any stored text other than
        // true (case-insensitive) reads as false.
        return Boolean.parseBoolean(get(context, key, Boolean.toString(def)));
    }

    static void put(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    static Map<String, ?> all(Context context) {
        return sp(context).getAll();
    }

    /** 一次性写入多个键值，全部以 String 存取 */
    static void putAll(Context context, Map<String, String> values) {
        SharedPreferences.Editor editor = sp(context).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Zero-padded so keys compare and sort in date order as plain strings, which getShift,
     * HolidayData and the end check rely on.
     */
    static String dateKey(Calendar date) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Null or unparseable input does not throw; it yields today at midnight.
     */
    static Calendar parseDate(String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar result = Calendar.getInstance();
            result.setTime(format.parse(value));
            normalize(result);
            return result;
        } catch (ParseException | NullPointerException exception) {
            Calendar fallback = Calendar.getInstance();
            normalize(fallback);
            return fallback;
        }
    }

    static void normalize(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    static String getShift(Context context, Calendar date) {
        String key = "override." + dateKey(date);
        SharedPreferences preferences = sp(context);
        // An override wins even when its value is empty, so a stored empty override suppresses the
        // rotation for that day.
        if (preferences.contains(key)) {
            return preferences.getString(key, "");
        }
        if (getBool(context, "noschedule." + dateKey(date), false)) {
            return "";
        }
        if (!getBool(context, "cycle.enabled", true)) {
            return "";
        }
        // Without a stored start, the rotation begins on the first day of the current month.
        Calendar start = parseDate(get(context, "cycle.start", defaultCycleStart()));
        int daysFromStart = daysBetween(start, date);
        if (daysFromStart < 0) {
            return "";
        }
        String end = get(context, "cycle.end", "");
        // cycle.end is inclusive and compared as a date-key string.
        if (!end.isEmpty() && dateKey(date).compareTo(end) > 0) {
            return "";
        }
        String rawOrder = get(context, "cycle.order", DEFAULT_CYCLE_ORDER);
        // Splitting drops trailing empty strings, so an order made only of commas gives zero
        // entries and falls back to the default, while an empty stored order gives one empty
        // entry. Example: 5 days after start with the default four entries picks index 5 mod 4 =
        // 1.
        String[] order = rawOrder.split(",");
        if (order.length == 0) {
            order = DEFAULT_CYCLE_ORDER.split(",");
        }
        return order[Math.floorMod(daysFromStart, order.length)];
    }

    static void setShift(Context context, Calendar date, String shift) {
        String key = "override." + dateKey(date);
        // Clearing removes the override so the day returns to the computed rotation instead of
        // storing an empty value.
        if (shift == null || shift.isEmpty()) {
            remove(context, key);
        } else {
            put(context, key, shift);
        }
    }

    static void setNoSchedule(Context context, Calendar date, boolean value) {
        String key = "noschedule." + dateKey(date);
        if (value) {
            put(context, key, "true");
        } else {
            remove(context, key);
        }
    }

    static String getNote(Context context, Calendar date) {
        return get(context, "note." + dateKey(date), "");
    }

    static void setNote(Context context, Calendar date, String note) {
        String key = "note." + dateKey(date);
        // Blank notes are removed, and kept notes are trimmed.
        if (note == null || note.trim().isEmpty()) {
            remove(context, key);
        } else {
            put(context, key, note.trim());
        }
    }

    static int daysBetween(Calendar start, Calendar end) {
        Calendar left = (Calendar) start.clone();
        Calendar right = (Calendar) end.clone();
        normalize(left);
        normalize(right);
        long diff = right.getTimeInMillis() - left.getTimeInMillis();
        // Both dates are set to midnight and the millisecond gap is rounded, so a day that a
        // daylight-saving change makes 23 or 25 hours long still counts as one.
        return Math.round(diff / 86400000f);
    }

    private static String defaultCycleStart() {
        Calendar now = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-01", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    static void setNoScheduleRange(Context context, Calendar start, Calendar end, boolean value) {
        Calendar left = (Calendar) start.clone();
        Calendar right = (Calendar) end.clone();
        normalize(left);
        normalize(right);
        SharedPreferences.Editor editor = sp(context).edit();
        // Both ends are inclusive; if end is before start the loop never runs and an empty edit is
        // applied.
        for (Calendar cursor = (Calendar) left.clone(); !cursor.after(right); cursor.add(Calendar.DATE, 1)) {
            String key = "noschedule." + dateKey(cursor);
            if (value) {
                editor.putString(key, "true");
            } else {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    static void clearOverrides(Context context, Calendar start, Calendar end) {
        Calendar left = (Calendar) start.clone();
        Calendar right = (Calendar) end.clone();
        normalize(left);
        normalize(right);
        SharedPreferences.Editor editor = sp(context).edit();
        // Only overrides in the range are removed; noschedule flags and notes are left as they
        // are.
        for (Calendar cursor = (Calendar) left.clone(); !cursor.after(right); cursor.add(Calendar.DATE, 1)) {
            editor.remove("override." + dateKey(cursor));
        }
        editor.apply();
    }
}
