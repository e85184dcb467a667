/*
 * Keeps one shift schedule in memory and in Prefs: the shift definitions, a single ordered cycle
 * of shift ids, a date range, flags that decide which kinds of day get scheduled, and per-date
 * overrides. load tries the current key, then the older key, then a migration from the
 * "cycle.modes" list, and finally the built-in defaults. Every loaded config passes through
 * normalize, which removes rest-like shifts, repairs rounds and keeps the one round in step with
 * the shift list through roundSignature. Static helpers read and write per-day plans stored as
 * "team|shiftId" items under "plan." keys, resolve a day's effective shift, count or clear plans
 * over date ranges, and copy all prefs into an auto backup.
 */
package com.pelvelix.schedule;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScheduleConfig {
    /**
     * load reads this key first and falls back to LEGACY_KEY only when this one is empty; both are
     * parsed by the same fromJson.
     */
    static final String KEY = "schedule.config.v3";
    /**
     * autoBackup writes these keys and skips every key starting with
     * "backup.auto", so a backup never contains an earlier backup.
     */
    static final String KEY_AUTO_DATA = "backup.auto.data";
    static final String KEY_AUTO_SUMMARY = "backup.auto.summary";
    static final String KEY_AUTO_TIME = "backup.auto.time";
    static final String LEGACY_KEY = "schedule.config.v2";
    static final String PLAN_PREFIX = "plan.";
    /**
     * Pseudo shift id for a day off: normalize removes any shift with this id, findShift returns
     * null for it, and its name and color come from REST_NAME and REST_COLOR.
     */
    static final String REST_ID = "rest";
    static final String REST_NAME = "\u4f11\u606f";
    static final String REST_COLOR = "#AAB4BC";
    /**
     * defaults takes indexes 0 to 2, and Shift.fromJson falls back to index 0 when a stored shift
     * has no color.
     */
    static final String[] SHIFT_COLORS = new String[]{"#67B746", "#4A6FE8", "#8A5CE0", "#23B3AB", "#FF9F1C", "#E05C5C", "#3D9BD1", "#C77D3A", "#7B6CD8", "#4FA58B"};

    String name = "\u6211\u7684\u6392\u73ed";
    final List<Shift> shifts = new ArrayList<>();
    /**
     * After normalize, exactly one round remains, because syncRoundsWithShifts merges all rounds
     * into the first.
     */
    final List<Round> rounds = new ArrayList<>();
    /**
     * Stored and migrated as is; defaults and fromJson both use 0.
     */
    int rangeType = 0;
    /**
     * Date strings in Prefs.dateKey form; normalize fills both with the current month when either
     * is empty.
     */
    String startDate = "";
    String endDate = "";
    /**
     * These four flags are read only by isScheduledDay, one for each kind of day it tells apart.
     */
    boolean varWorkday = true;
    boolean varWeekend = true;
    boolean varHoliday = true;
    boolean varSpecific = true;
    /**
     * Holds at most one entry per date, because fromJson skips repeated dates and cycleSpecific
     * removes the old entry before adding a new one.
     */
    final List<SpecificDate> specificDates = new ArrayList<>();
    String updatedAt = "";
    /**
     * Stored and restored with -1 as the default; nothing in this class reads it otherwise.
     */
    int specificMonth = -1;
    /**
     * Comma-joined shift ids as they were at the last sync; while it equals shiftsSignature(),
     * syncRoundsWithShifts leaves the round as it is.
     */
    String roundSignature = "";

    /**
     * Instances come only from defaults, fromJson and migrateLegacy.
     */
    private ScheduleConfig() {
    }

    /**
     * Builds three shifts that split the day into 8-hour blocks and one 4-day round of day, front,
     * back and rest. The signature is set to the current shift ids so that the first sync does not
     * change that round. The range covers the current month.
     */
    static ScheduleConfig defaults() {
        ScheduleConfig config = new ScheduleConfig();
        config.name = "\u6211\u7684\u6392\u73ed";
        config.shifts.add(new Shift("day", "\u767d\u73ed", "day", "08:00-16:00", SHIFT_COLORS[0]));
        config.shifts.add(new Shift("front", "\u524d\u591c", "front", "16:00-00:00", SHIFT_COLORS[1]));
        config.shifts.add(new Shift("back", "\u540e\u591c", "back", "00:00-08:00", SHIFT_COLORS[2]));
        Round round = new Round("round_default", "\u9ed8\u8ba4\u8f6e\u6b21");
        round.shiftIds.add("day");
        round.shiftIds.add("front");
        round.shiftIds.add("back");
        round.shiftIds.add(REST_ID);
        config.rounds.add(round);
        config.roundSignature = config.shiftsSignature();
        Calendar now = Calendar.getInstance();
        config.rangeType = 0;
        // Calendar.MONTH is zero-based, the same base GregorianCalendar expects, so it is passed
        // on unchanged.
        fillRangeDates(config, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        config.updatedAt = Prefs.dateKey(now);
        return config;
    }

    /**
     * The range runs from day 1 to getActualMaximum of the same month, so a 30-day month ends on
     * day 30 and February gets 28 or 29 days as the calendar gives.
     */
    private static void fillRangeDates(ScheduleConfig config, int year, int month) {
        Calendar start = new GregorianCalendar(year, month, 1);
        Calendar end = new GregorianCalendar(year, month, start.getActualMaximum(Calendar.DAY_OF_MONTH));
        config.startDate = Prefs.dateKey(start);
        config.endDate = Prefs.dateKey(end);
    }

    static ScheduleConfig load(Context context) {
        String raw = Prefs.get(context, KEY, "");
        if (raw.isEmpty()) {
            raw = Prefs.get(context, LEGACY_KEY, "");
        }
        // A parse failure is swallowed and control falls through to migration and then defaults;
        // the bad stored string is not overwritten here.
        if (!raw.isEmpty()) {
            try {
                ScheduleConfig config = fromJson(new JSONObject(raw));
                normalize(config);
                if (!config.shifts.isEmpty() && !config.rounds.isEmpty()) {
                    return config;
                }
            } catch (Exception ignored) {
            }
        }
        // On success migrateLegacy has already saved under KEY, so the next load reads that key
        // directly.
        ScheduleConfig migrated = migrateLegacy(context);
        if (migrated != null) {
            return migrated;
        }
        return defaults();
    }

    /**
     * Repairs a config in place. It renames the old default titles, removes shifts that stand for
     * rest, makes sure shifts and rounds are non-empty, and then syncs the round with the shift
     * list. It also fills an empty date range.
     */
    private static void normalize(ScheduleConfig config) {
        if ("\u6807\u51c6\u56db\u73ed\u8f6e".equals(config.name)) {
            config.name = "\u6211\u7684\u6392\u73ed";
        }
        for (Round round : config.rounds) {
            if ("\u6807\u51c6\u56db\u73ed\u8f6e".equals(round.name)) {
                round.name = "\u9ed8\u8ba4\u8f6e\u6b21";
            }
        }
        // Walks backwards so that removing an item does not shift the indexes still to be visited.
        for (int i = config.shifts.size() - 1; i >= 0; i--) {
            Shift shift = config.shifts.get(i);
            if (REST_ID.equals(shift.id) || "holiday_rest".equals(shift.id)
                    || REST_NAME.equals(shift.name) || "\u6cd5\u5b9a\u4f11".equals(shift.name)) {
                config.shifts.remove(i);
            }
        }
        // Every shift may have been removed as rest-like; the three default shifts are then copied
        // in so that shifts.get(0) below is valid.
        if (config.shifts.isEmpty()) {
            config.shifts.addAll(defaults().shifts);
        }
        // Rewrites legacy "holiday_rest" ids to REST_ID, and gives an empty round the first shift
        // so that every round spans at least one day.
        for (Round round : config.rounds) {
            for (int i = 0; i < round.shiftIds.size(); i++) {
                if ("holiday_rest".equals(round.shiftIds.get(i))) {
                    round.shiftIds.set(i, REST_ID);
                }
            }
            if (round.shiftIds.isEmpty()) {
                round.shiftIds.add(config.shifts.get(0).id);
            }
        }
        // defaults() is called twice, and each call builds a fresh instance. The copied signature
        // "day,front,back" matches only when the shifts are the defaults; otherwise the sync below
        // prunes and extends the round.
        if (config.rounds.isEmpty()) {
            config.rounds.addAll(defaults().rounds);
            config.roundSignature = defaults().roundSignature;
        }
        // Runs after the repairs above, so it sees non-empty shifts and rounds with REST_ID
        // already mapped.
        config.syncRoundsWithShifts();
        if (config.startDate.isEmpty() || config.endDate.isEmpty()) {
            Calendar now = Calendar.getInstance();
            fillRangeDates(config, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        }
    }

    /**
     * Lets code that builds a config through fromJson apply the same repairs that load applies,
     * since fromJson does none of them.
     */
    void normalizeForLoad() {
        normalize(this);
    }

    /**
     * Converts only the first entry of "cycle.modes". Each slot becomes a shift and a round entry,
     * except rest slots, which add only REST_ID to the round. Returns null when there is nothing
     * to migrate or on any exception, and load then uses defaults.
     */
    private static ScheduleConfig migrateLegacy(Context context) {
        String rawModes = Prefs.get(context, "cycle.modes", "");
        if (rawModes.isEmpty()) {
            return null;
        }
        try {
            JSONArray modes = new JSONArray(rawModes);
            if (modes.length() == 0) {
                return null;
            }
            JSONObject legacyMode = modes.getJSONObject(0);
            JSONArray slots = legacyMode.optJSONArray("slots");
            if (slots == null || slots.length() == 0) {
                return null;
            }
            ScheduleConfig config = new ScheduleConfig();
            config.name = legacyMode.optString("name", "\u6211\u7684\u6392\u73ed");
            Round round = new Round("round_migrated", config.name);
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                // Slots with no id get "shift_" plus their index, so the third slot becomes
                // "shift_2".
                String id = slot.optString("id", "shift_" + i);
                String kind = slot.optString("kind", "other");
                if (REST_ID.equals(id) || REST_ID.equals(kind)) {
                    round.shiftIds.add(REST_ID);
                    continue;
                }
                Shift shift = new Shift(id, slot.optString("name", "\u73ed\u6b21" + (i + 1)), kind,
                        slot.optString("time", "08:00-16:00"), hex(CycleMode.colorForKind(kind)));
                config.shifts.add(shift);
                round.shiftIds.add(id);
            }
            config.rounds.add(round);
            config.rangeType = legacyMode.optInt("rangeType", 0);
            // The fallbacks here are the empty field values, so missing dates are filled with the
            // current month by normalize.
            config.startDate = legacyMode.optString("startDate", config.startDate);
            config.endDate = legacyMode.optString("endDate", config.endDate);
            normalize(config);
            // Saving under KEY makes later loads succeed before reaching migration, so the
            // conversion runs once.
            config.save(context);
            return config;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Stamps updatedAt with the current day key before writing, so the stored JSON always carries
     * the date of its last save.
     */
    void save(Context context) {
        updatedAt = Prefs.dateKey(Calendar.getInstance());
        Prefs.put(context, KEY, toJson().toString());
    }

    /**
     * Writes every field that fromJson reads. Specific dates are written with a "type" label
     * instead of a boolean, and fromJson accepts both forms.
     */
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("updatedAt", updatedAt);
            object.put("rangeType", rangeType);
            object.put("startDate", startDate);
            object.put("endDate", endDate);
            object.put("varWorkday", varWorkday);
            object.put("varWeekend", varWeekend);
            object.put("varHoliday", varHoliday);
            object.put("varSpecific", varSpecific);
            object.put("specificMonth", specificMonth);
            object.put("roundSignature", roundSignature);
            JSONArray shiftArray = new JSONArray();
            for (Shift shift : shifts) {
                shiftArray.put(shift.toJson());
            }
            object.put("shifts", shiftArray);
            JSONArray roundArray = new JSONArray();
            for (Round round : rounds) {
                roundArray.put(round.toJson());
            }
            object.put("rounds", roundArray);
            JSONArray specificArray = new JSONArray();
            for (SpecificDate item : specificDates) {
                specificArray.put(item.toJson());
            }
            object.put("specificDates", specificArray);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Reads every field with a default but applies no repairs; call normalize or normalizeForLoad
     * before use. When the same date appears more than once in specificDates, the first entry
     * wins.
     */
    static ScheduleConfig fromJson(JSONObject object) {
        ScheduleConfig config = new ScheduleConfig();
        config.name = object.optString("name", "\u6211\u7684\u6392\u73ed");
        config.updatedAt = object.optString("updatedAt", "");
        config.rangeType = object.optInt("rangeType", 0);
        config.startDate = object.optString("startDate", "");
        config.endDate = object.optString("endDate", "");
        config.varWorkday = object.optBoolean("varWorkday", true);
        config.varWeekend = object.optBoolean("varWeekend", true);
        config.varHoliday = object.optBoolean("varHoliday", true);
        config.varSpecific = object.optBoolean("varSpecific", true);
        config.specificMonth = object.optInt("specificMonth", -1);
        config.roundSignature = object.optString("roundSignature", "");
        JSONArray shiftArray = object.optJSONArray("shifts");
        if (shiftArray != null) {
            for (int i = 0; i < shiftArray.length(); i++) {
                config.shifts.add(Shift.fromJson(shiftArray.optJSONObject(i)));
            }
        }
        JSONArray roundArray = object.optJSONArray("rounds");
        if (roundArray != null) {
            for (int i = 0; i < roundArray.length(); i++) {
                config.rounds.add(Round.fromJson(roundArray.optJSONObject(i)));
            }
        }
        JSONArray specificArray = object.optJSONArray("specificDates");
        if (specificArray != null) {
            for (int i = 0; i < specificArray.length(); i++) {
                SpecificDate item = SpecificDate.fromJson(specificArray.opt(i));
                if (item != null && config.findSpecific(item.date) == null) {
                    config.specificDates.add(item);
                }
            }
        }
        return config;
    }

    /**
     * Returns null for REST_ID and for unknown ids; otherwise it scans the list in order and
     * returns the first shift with that id.
     */
    Shift findShift(String id) {
        if (REST_ID.equals(id)) {
            return null;
        }
        for (Shift shift : shifts) {
            if (shift.id.equals(id)) {
                return shift;
            }
        }
        return null;
    }

    /**
     * Unknown ids get a fixed placeholder name instead of null, so the result can be shown
     * directly.
     */
    String shiftName(String id) {
        if (REST_ID.equals(id)) {
            return REST_NAME;
        }
        Shift shift = findShift(id);
        return shift == null ? "\u672a\u8bbe\u7f6e" : shift.name;
    }

    /**
     * Unknown ids get a fixed grey fallback color instead of null.
     */
    String shiftColor(String id) {
        if (REST_ID.equals(id)) {
            return REST_COLOR;
        }
        Shift shift = findShift(id);
        return shift == null ? "#9AA8A0" : shift.color;
    }

    /**
     * Joins the ids in list order, so the default shifts give "day,front,back". Reordering the
     * shifts changes the signature too.
     */
    String shiftsSignature() {
        StringBuilder signature = new StringBuilder();
        for (Shift shift : shifts) {
            if (signature.length() > 0) {
                signature.append(",");
            }
            signature.append(shift.id);
        }
        return signature.toString();
    }

    /**
     * First merges all rounds into the first one in order: rounds [a,b] and [c] become [a,b,c]. If
     * the shift ids are unchanged since the last sync it stops there, so the user's order, repeats
     * and removals in the round survive. Otherwise it drops ids of deleted shifts, appends new
     * shifts at the end and makes sure rest appears.
     */
    void syncRoundsWithShifts() {
        if (rounds.size() > 1) {
            Round merged = rounds.get(0);
            for (int i = 1; i < rounds.size(); i++) {
                merged.shiftIds.addAll(rounds.get(i).shiftIds);
            }
            // Removes from the end, leaving only the merged first round.
            while (rounds.size() > 1) {
                rounds.remove(rounds.size() - 1);
            }
        }
        String signature = shiftsSignature();
        if (signature.equals(roundSignature)) {
            return;
        }
        for (Round round : rounds) {
            for (int i = round.shiftIds.size() - 1; i >= 0; i--) {
                String id = round.shiftIds.get(i);
                // REST_ID is kept even though findShift returns null for it.
                if (!REST_ID.equals(id) && findShift(id) == null) {
                    round.shiftIds.remove(i);
                }
            }
        }
        if (!rounds.isEmpty()) {
            Round round = rounds.get(0);
            // Example: with round [day,front,back,rest] and a new shift "night", the round becomes
            // [day,front,back,rest,night]; rest is already present, so it is not added again.
            for (Shift shift : shifts) {
                if (!round.shiftIds.contains(shift.id)) {
                    round.shiftIds.add(shift.id);
                }
            }
            if (!round.shiftIds.contains(REST_ID)) {
                round.shiftIds.add(REST_ID);
            }
        }
        // Recording the signature means later calls skip the pruning until the shift list changes
        // again.
        roundSignature = signature;
    }

    /**
     * Each entry is one day of the cycle, rest included; a null round counts as 0.
     */
    int roundDays(Round round) {
        if (round == null) {
            return 0;
        }
        return round.shiftIds.size();
    }

    /**
     * Sums the days of all rounds; after normalize there is one round, so this equals its length.
     */
    int totalDays() {
        int total = 0;
        for (Round round : rounds) {
            total += roundDays(round);
        }
        return total;
    }

    /**
     * Returns a new list each call, so callers can change it without touching the rounds.
     */
    List<String> daySequence() {
        List<String> days = new ArrayList<>();
        for (Round round : rounds) {
            days.addAll(round.shiftIds);
        }
        return days;
    }

    /**
     * Turns "HH:MM-HH:MM" into minutes from midnight: "08:30-16:00" gives [510, 960]. Returns null
     * when there is no dash, a colon part is missing or a number does not parse. Parts after the
     * second are ignored, and values are not range-checked, so "24:00" gives 1440.
     */
    static int[] parseRange(String time) {
        try {
            String[] parts = time.split("-");
            if (parts.length < 2) {
                return null;
            }
            int[] range = new int[2];
            String[] start = parts[0].split(":");
            String[] end = parts[1].split(":");
            range[0] = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]);
            range[1] = Integer.parseInt(end[0]) * 60 + Integer.parseInt(end[1]);
            return range;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A zero or negative difference is read as crossing midnight. "16:00-00:00" gives 0 - 960 =
     * -960, plus 1440 = 480, which is 8 hours. Equal start and end counts as 24 hours. Minutes are
     * added to the text only when they are not zero.
     */
    static String durationText(String time) {
        int[] range = parseRange(time);
        if (range == null) {
            return "";
        }
        int diff = range[1] - range[0];
        if (diff <= 0) {
            diff += 24 * 60;
        }
        int hours = diff / 60;
        int minutes = diff % 60;
        if (minutes == 0) {
            return hours + " \u5c0f\u65f6";
        }
        return hours + " \u5c0f\u65f6 " + minutes + " \u5206";
    }

    /**
     * Scans the list and matches the exact string, so dates must use the Prefs.dateKey format.
     */
    SpecificDate findSpecific(String date) {
        for (SpecificDate item : specificDates) {
            if (item.date.equals(date)) {
                return item;
            }
        }
        return null;
    }

    boolean isSpecific(String date) {
        return findSpecific(date) != null;
    }

    /**
     * Steps through three states: no entry, then work, then off, then no entry again. The
     * replacement goes to the end of the list, so list order follows the latest change.
     */
    void cycleSpecific(String date) {
        SpecificDate existing = findSpecific(date);
        if (existing == null) {
            specificDates.add(new SpecificDate(date, true));
        } else if (existing.work) {
            specificDates.remove(existing);
            specificDates.add(new SpecificDate(date, false));
        } else {
            specificDates.remove(existing);
        }
    }

    int specificWorkCount() {
        int count = 0;
        for (SpecificDate item : specificDates) {
            if (item.work) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every entry is either work or off, so off is the remainder.
     */
    int specificOffCount() {
        return specificDates.size() - specificWorkCount();
    }

    /**
     * Precedence runs specific date, then holiday rest, then weekend, then ordinary weekday. An
     * off entry is never scheduled, and a work entry counts only when varSpecific is on. A make-up
     * workday counts as an ordinary weekday, so varWorkday decides it even on a Saturday or Sunday.
     */
    boolean isScheduledDay(Calendar day) {
        String key = Prefs.dateKey(day);
        SpecificDate specific = findSpecific(key);
        if (specific != null) {
            return specific.work && varSpecific;
        }
        if (HolidayData.isHolidayRest(day)) {
            return varHoliday;
        }
        int dow = day.get(Calendar.DAY_OF_WEEK);
        boolean weekend = (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)
                && !HolidayData.isMakeupWorkday(day);
        if (weekend) {
            return varWeekend;
        }
        return varWorkday;
    }

    /**
     * Replaces the day's whole assignment list with one item for team 0, for example "0|day".
     */
    static void savePlan(Context context, Calendar day, String shiftId) {
        Prefs.put(context, PLAN_PREFIX + Prefs.dateKey(day), 0 + "|" + shiftId);
    }

    /**
     * Splits the stored value on commas into "team|shiftId" items and silently drops items that do
     * not parse. Returns an empty new list when no plan is stored.
     */
    static List<Assignment> plan(Context context, Calendar day) {
        List<Assignment> assignments = new ArrayList<>();
        String raw = Prefs.get(context, PLAN_PREFIX + Prefs.dateKey(day), "");
        if (raw.isEmpty()) {
            return assignments;
        }
        for (String item : raw.split(",")) {
            Assignment assignment = Assignment.parse(item);
            if (assignment != null) {
                assignments.add(assignment);
            }
        }
        return assignments;
    }

    /**
     * A non-empty Prefs.getShift value wins; otherwise the first plan assignment is used.
     */
    static String effectiveShift(Context context, Calendar day) {
        String override = Prefs.getShift(context, day);
        if (override != null && !override.isEmpty()) {
            return override;
        }
        List<Assignment> assignments = plan(context, day);
        if (!assignments.isEmpty()) {
            return assignments.get(0).shiftId;
        }
        return "";
    }

    static void clearPlan(Context context, Calendar day) {
        Prefs.remove(context, PLAN_PREFIX + Prefs.dateKey(day));
    }

    /**
     * Works on clones so the caller's calendars are not moved. Both ends are included, and the
     * day's "noschedule." key is removed along with its plan. If start is after end, nothing is
     * removed.
     */
    static void clearPlan(Context context, Calendar start, Calendar end) {
        Calendar day = (Calendar) start.clone();
        Prefs.normalize(day);
        Calendar end2 = (Calendar) end.clone();
        Prefs.normalize(end2);
        while (!day.after(end2)) {
            Prefs.remove(context, PLAN_PREFIX + Prefs.dateKey(day));
            Prefs.remove(context, "noschedule." + Prefs.dateKey(day));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Counts the days in the inclusive range that have at least one parsed plan assignment or a
     * non-empty "override." value; each day counts once even when it has both.
     */
    static int countScheduledDays(Context context, Calendar start, Calendar end) {
        Calendar day = (Calendar) start.clone();
        Prefs.normalize(day);
        Calendar end2 = (Calendar) end.clone();
        Prefs.normalize(end2);
        int count = 0;
        while (!day.after(end2)) {
            String key = Prefs.dateKey(day);
            boolean hasPlan = !plan(context, day).isEmpty();
            String override = Prefs.get(context, "override." + key, "");
            if (hasPlan || !override.isEmpty()) {
                count++;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return count;
    }

    static boolean hasShiftOnDate(Context context, Calendar day, String shiftId) {
        // shiftId must not be null, since equals is called on it. The override is checked before
        // any plan assignment.
        if (shiftId.equals(Prefs.getShift(context, day))) {
            return true;
        }
        for (Assignment assignment : plan(context, day)) {
            if (assignment.shiftId.equals(shiftId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every pref except the backup keys into a flat map of strings. String.valueOf turns
     * numbers, booleans and sets into text, so their types are not kept. Each call replaces the
     * previous backup, its localized timestamp and its summary, with null stored as "".
     */
    static void autoBackup(Context context, String summary) {
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, ?> entry : Prefs.all(context).entrySet()) {
            if (entry.getKey().startsWith("backup.auto")) {
                continue;
            }
            data.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Prefs.put(context, KEY_AUTO_DATA, new JSONObject(data).toString());
        Prefs.put(context, KEY_AUTO_TIME,
                DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
        Prefs.put(context, KEY_AUTO_SUMMARY, summary == null ? "" : summary);
    }

    /**
     * Splits 1440 minutes evenly in list order, and the last shift ends at 24:00 and takes the
     * rounding remainder. Three shifts give 00:00-08:00, 08:00-16:00 and 16:00-24:00. Seven shifts
     * give a step of 205, so shift 0 runs 00:00-03:25 and the last runs 20:30-24:00 (210 minutes).
     */
    void redistributeTimes() {
        int count = shifts.size();
        if (count <= 0) {
            return;
        }
        int step = 24 * 60 / count;
        for (int i = 0; i < count; i++) {
            int start = i * step;
            int end = i == count - 1 ? 24 * 60 : (i + 1) * step;
            shifts.get(i).time = minutesText(start) + "-" + minutesText(end);
        }
    }

    /**
     * Wraps any value into 0 to 1439, negative values included: -30 becomes 1410, which is
     * "23:30". Exactly 1440 prints "24:00" so that a shift ending at midnight reads as the end of
     * the day, and parseRange reads it back as 1440; 2880 prints "00:00".
     */
    static String minutesText(int minutes) {
        int normalized = ((minutes % (24 * 60)) + (24 * 60)) % (24 * 60);
        if (minutes == 24 * 60) {
            return "24:00";
        }
        return String.format(Locale.US, "%02d:%02d", normalized / 60, normalized % 60);
    }

    /**
     * Drops the alpha byte and keeps the low 24 bits as six uppercase hex digits, so 0xFF67B746
     * becomes "#67B746".
     */
    static String hex(int argb) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & argb);
    }

    /**
     * A shift's id is what rounds and plans store. alarmLead defaults to 15 and is never negative
     * after fromJson.
     */
    static final class Shift {
        String id;
        String name;
        String kind;
        String time;
        String color;
        boolean alarmEnabled = false;
        int alarmLead = 15;

        Shift(String id, String name, String kind, String time, String color) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.time = time;
            this.color = color;
        }

        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", id);
                object.put("name", name);
                object.put("kind", kind);
                object.put("time", time);
                object.put("color", color);
                object.put("alarmEnabled", alarmEnabled);
                object.put("alarmLead", alarmLead);
            } catch (JSONException ignored) {
            }
            return object;
        }

        static Shift fromJson(JSONObject object) {
            // A missing id is replaced with one built from the current time in milliseconds.
            Shift shift = new Shift(object.optString("id", "shift_" + System.currentTimeMillis()),
                    object.optString("name", "\u73ed\u6b21"),
                    object.optString("kind", "other"),
                    object.optString("time", "08:00-16:00"),
                    object.optString("color", SHIFT_COLORS[0]));
            shift.alarmEnabled = object.optBoolean("alarmEnabled", false);
            shift.alarmLead = object.optInt("alarmLead", 15);
            // Negative stored leads are clamped to 0.
            if (shift.alarmLead < 0) {
                shift.alarmLead = 0;
            }
            return shift;
        }
    }

    /**
     * An ordered list of shift ids, one per day of the cycle; ids may repeat and may include
     * REST_ID.
     */
    static final class Round {
        String id;
        String name;
        final List<String> shiftIds = new ArrayList<>();

        Round(String id, String name) {
            this.id = id;
            this.name = name;
        }

        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("id", id);
                object.put("name", name);
                JSONArray array = new JSONArray();
                for (String shiftId : shiftIds) {
                    array.put(shiftId);
                }
                object.put("shiftIds", array);
            } catch (JSONException ignored) {
            }
            return object;
        }

        static Round fromJson(JSONObject object) {
            Round round = new Round(object.optString("id", "round_" + System.currentTimeMillis()),
                    object.optString("name", "\u8f6e\u6b21"));
            JSONArray array = object.optJSONArray("shiftIds");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String shiftId = array.optString(i);
                    // Empty entries are skipped, so they never become days in the cycle.
                    if (!shiftId.isEmpty()) {
                        round.shiftIds.add(shiftId);
                    }
                }
            }
            return round;
        }
    }

    /**
     * Immutable; cycleSpecific changes a date by replacing its entry.
     */
    static final class SpecificDate {
        final String date;
        final boolean work;

        SpecificDate(String date, boolean work) {
            this.date = date;
            this.work = work;
        }

        /**
         * The off label starts with a character that fromJson checks for, and the work label
         * contains neither checked character, so toJson and fromJson keep the work value.
         */
        String typeLabel() {
            return work ? "\u6392\u73ed" : "\u4e0d\u6392\u73ed";
        }

        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("date", date);
                object.put("type", typeLabel());
            } catch (JSONException ignored) {
            }
            return object;
        }

        /**
         * Accepts a plain date string, read as a work day, or an object. For an object the "type"
         * label is used first, then a "work" boolean, then an inverted "off" boolean. Empty dates
         * and any other input type give null.
         */
        static SpecificDate fromJson(Object raw) {
            if (raw instanceof String) {
                String date = (String) raw;
                if (!date.isEmpty()) {
                    return new SpecificDate(date, true);
                }
                return null;
            }
            if (raw instanceof JSONObject) {
                JSONObject object = (JSONObject) raw;
                String date = object.optString("date", "");
                if (date.isEmpty()) {
                    return null;
                }
                String type = object.optString("type", "");
                boolean work;
                if (!type.isEmpty()) {
                    work = !(type.contains("\u4e0d") || type.contains("\u4f11"));
                } else if (object.has("work")) {
                    work = object.optBoolean("work", true);
                } else {
                    work = !object.optBoolean("off", false);
                }
                return new SpecificDate(date, work);
            }
            return null;
        }
    }

    /**
     * One team's shift for a day; savePlan always writes team 0.
     */
    static final class Assignment {
        final int teamIndex;
        final String shiftId;

        Assignment(int teamIndex, String shiftId) {
            this.teamIndex = teamIndex;
            this.shiftId = shiftId;
        }

        @Override
        public String toString() {
            return teamIndex + "|" + shiftId;
        }

        /**
         * Needs exactly two parts with a numeric first part: "0|day" gives team 0 with shift
         * "day". Both "x|day" and "0|a|b" give null, and so does "0|", because split drops the
         * trailing empty part.
         */
        static Assignment parse(String raw) {
            String[] parts = raw.split("\\|");
            if (parts.length != 2) {
                return null;
            }
            try {
                return new Assignment(Integer.parseInt(parts[0]), parts[1]);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }
}
