/*
 * Resolves the display name, color and time of each shift id. Each value comes from an override
 * stored through Prefs, with a fallback to built-in defaults. IDS, DEFAULT_COLORS and
 * DEFAULT_NAMES are parallel arrays indexed through indexOf, so they must keep the same order and
 * length. saveDefinition writes the overrides that name, color and time read back, and pill wraps
 * a resolved color in a rounded background.
 */
package com.pelvelix.schedule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;
import java.util.List;

/** 班次颜色/名称的读写位置。
 *  存储键为 shift.name.&lt;id&gt; / shift.color.&lt;id&gt;。 */
final class ShiftTypes {
    static final String[] IDS = {"day", "front", "back", "rest"};
    static final int[] DEFAULT_COLORS = {
            Color.parseColor("#67B746"), Color.parseColor("#4A6FE8"),
            Color.parseColor("#8A5CE0"), Color.parseColor("#AAB4BC")};
    private static final String[] DEFAULT_NAMES = {"白班", "前夜", "后夜", "休息"};
    /**
     * List view over IDS so indexOf can use List.indexOf; an unknown id gives -1.
     */
    private static final List<String> ID_LIST = Arrays.asList(IDS);

    private ShiftTypes() {}

    static String name(Context c, String id) {
        return Prefs.get(c, "shift.name." + id, defaultName(id));
    }

    static int color(Context c, String id) {
        // The rest id always gets the fixed grey and ignores any stored color. Other ids try the
        // stored hex, then their default, then Color.GRAY if the id is unknown; an unparsable
        // stored string falls through silently.
        if ("rest".equals(id)) {
            return Color.parseColor("#AAB4BC");
        }
        int i = indexOf(id);
        String hex = Prefs.get(c, "shift.color." + id, null);
        if (hex != null) {
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException ignored) {}
        }
        return i >= 0 ? DEFAULT_COLORS[i] : Color.GRAY;
    }

    static String colorHex(int color) {
        // Drops the alpha byte and prints six uppercase hex digits: 0xFF67B746 becomes #67B746, so
        // a stored color always parses back fully opaque.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    static int indexOf(String id) {
        return ID_LIST.indexOf(id);
    }

    static String defaultName(String id) {
        int i = indexOf(id);
        // Ids outside IDS get one shared generic name.
        return i >= 0 ? DEFAULT_NAMES[i] : "班次";
    }

    /** 彩色圆角胶囊背景（dimmed=true 为淡色版）。 */
    static GradientDrawable pill(Context c, String id, boolean dimmed) {
        GradientDrawable g = new GradientDrawable();
        // Radius is 6dp rounded to whole pixels; all eight values (x and y for each corner) are
        // equal.
        float r = dp(c, 6);
        g.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        g.setColor(color(c, id));
        if (dimmed) g.setAlpha(105); // ~40%
        return g;
    }

    // ---- 自定义班次的全局定义（存进 shift.* 偏好）----

    static String time(Context c, String id) {
        return Prefs.get(c, "shift.time." + id, "");
    }

    static void saveDefinition(Context c, String id, String name, int color, String time, String category) {
        Prefs.put(c, "shift.name." + id, name);
        Prefs.put(c, "shift.color." + id, colorHex(color));
        // Null time and category are stored as an empty string and "other", so later reads always
        // find a value.
        Prefs.put(c, "shift.time." + id, time == null ? "" : time);
        Prefs.put(c, "shift.kind." + id, category == null ? "other" : category);
    }

    static int dp(Context c, float v) {
        // Rounds to the nearest pixel, e.g. 6dp at density 2.75 is 16.5, which rounds to 17.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
