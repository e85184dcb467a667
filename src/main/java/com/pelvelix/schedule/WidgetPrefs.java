/*
 * Keeps the single-row widget's appearance settings in a private SharedPreferences file and
 * applies them to RemoteViews. Settings are stored as small indexes, not raw values. save and
 * saveStroke clamp them into range, reset writes defaults, and the getters fall back to those same
 * defaults when a key is absent. ScheduleWidgetProvider calls applyRoot once per widget and
 * applyDay once per day cell. Both turn the indexes into drawable ids, colors, sp sizes and pixel
 * padding through lookup tables and switch methods.
 */
package com.pelvelix.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.RemoteViews;

/** 单排小工具的可调项偏好 + 应用：字号、行距、背景透明度与外框。 */
final class WidgetPrefs {
    private static final String PREFS = "pelvelix_schedule_widget_prefs";
    private static final String KEY_TEXT_SCALE = "text_scale";   // 0..4
    private static final String KEY_BG_ALPHA = "bg_alpha";       // 0..5（map drawable）
    private static final String KEY_SPACING = "spacing";         // 0..2
    private static final String KEY_STROKE_ON = "stroke_on";
    private static final String KEY_STROKE_COLOR = "stroke_color";
    private static final String KEY_STROKE_WIDTH = "stroke_width";
    private static final String KEY_STROKE_ALPHA = "stroke_alpha";

    static final int DEFAULT_SCALE_INDEX = 2;
    static final int DEFAULT_ALPHA_INDEX = 0;
    static final int DEFAULT_SPACING_INDEX = 1;

    static final String[] SCALE_LABELS = {"特小", "小", "标准", "大", "特大"};
    static final String[] ALPHA_LABELS = {"100%", "80%", "60%", "40%", "20%", "0%"};
    static final String[] SPACING_LABELS = {"紧凑", "标准", "宽松"};

    /**
     * These counts bound the clamps in save and match the lengths of the label arrays above.
     */
    static final int SCALE_COUNT = 5;
    static final int ALPHA_COUNT = 6;
    static final int SPACING_COUNT = 3;
    static final int STROKE_WIDTH_COUNT = 3;
    static final int STROKE_ALPHA_COUNT = 5;

    /**
     * The stroke color index selects from this table; index 0 is the default used by the getter
     * and by reset.
     */
    static final int[] STROKE_COLORS = {
            0xFFFFFFFF, // 白
            0xFF000000, // 黑
            0xFFFF5252, // 红
            0xFFFFC107, // 黄
            0xFF4CAF50, // 绿
            0xFF2196F3, // 蓝
            0xFF9C27B0, // 紫
            0xFFFF9800, // 橙
    };
    static final String[] STROKE_COLOR_LABELS = {"白色", "黑色", "红色", "黄色", "绿色", "蓝色", "紫色", "橙色"};
    static final String[] STROKE_WIDTH_LABELS = {"细", "中", "粗"};
    static final String[] STROKE_ALPHA_LABELS = {"100%", "80%", "60%", "40%", "20%"};
    /**
     * Alpha bytes for the stroke fade levels, from 255 at index 0 down to 51 at index 4, aligned
     * with STROKE_ALPHA_LABELS.
     */
    private static final int[] STROKE_ALPHA_VALUES = {255, 204, 153, 102, 51};

    // 外框 drawable：下标 = 粗细档 * 5 + 透明度档
    private static final int[] STROKE_DRAWABLES = new int[]{
            R.drawable.widget_stroke_w1_a0, R.drawable.widget_stroke_w1_a1,
            R.drawable.widget_stroke_w1_a2, R.drawable.widget_stroke_w1_a3,
            R.drawable.widget_stroke_w1_a4,
            R.drawable.widget_stroke_w2_a0, R.drawable.widget_stroke_w2_a1,
            R.drawable.widget_stroke_w2_a2, R.drawable.widget_stroke_w2_a3,
            R.drawable.widget_stroke_w2_a4,
            R.drawable.widget_stroke_w3_a0, R.drawable.widget_stroke_w3_a1,
            R.drawable.widget_stroke_w3_a2, R.drawable.widget_stroke_w3_a3,
            R.drawable.widget_stroke_w3_a4,
    };

    // 背景透明度档位 → drawable
    private static final int[] BG_DRAWABLES = new int[]{
            R.drawable.widget_bg,
            R.drawable.widget_bg_80,
            R.drawable.widget_bg_60,
            R.drawable.widget_bg_40,
            R.drawable.widget_bg_20,
            R.drawable.widget_bg_0,
    };

    private WidgetPrefs() {}

    private static SharedPreferences prefs(Context ctx) {
        // Every read and write goes through this one file, so all instances of the widget share
        // the same settings.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int textScaleIndex(Context ctx) {
        // Values written by save and reset are already in range; the getters return stored values
        // unchanged.
        return prefs(ctx).getInt(KEY_TEXT_SCALE, DEFAULT_SCALE_INDEX);
    }

    static int bgAlphaIndex(Context ctx) {
        return prefs(ctx).getInt(KEY_BG_ALPHA, DEFAULT_ALPHA_INDEX);
    }

    static int spacingIndex(Context ctx) {
        return prefs(ctx).getInt(KEY_SPACING, DEFAULT_SPACING_INDEX);
    }

    /**
     * Stroke defaults are off, first color, middle width and full opacity, the same values reset
     * writes.
     */
    static boolean strokeOn(Context c) { return prefs(c).getBoolean(KEY_STROKE_ON, false); }
    static int strokeColorIndex(Context c) { return prefs(c).getInt(KEY_STROKE_COLOR, 0); }
    static int strokeWidthIndex(Context c) { return prefs(c).getInt(KEY_STROKE_WIDTH, 1); }
    static int strokeAlphaIndex(Context c) { return prefs(c).getInt(KEY_STROKE_ALPHA, 0); }

    static void save(Context ctx, int scaleIndex, int alphaIndex, int spacingIndex) {
        // Out-of-range indexes are clamped, not rejected: a scale of 7 is stored as 4, and -1 as
        // 0. apply() updates the in-memory values at once and writes to disk later, so a refresh
        // right after sees the new values.
        prefs(ctx).edit()
                .putInt(KEY_TEXT_SCALE, clamp(scaleIndex, 0, SCALE_COUNT - 1))
                .putInt(KEY_BG_ALPHA, clamp(alphaIndex, 0, ALPHA_COUNT - 1))
                .putInt(KEY_SPACING, clamp(spacingIndex, 0, SPACING_COUNT - 1))
                .apply();
    }

    static void saveStroke(Context c, boolean on, int colorIdx, int widthIdx, int alphaIdx) {
        // Width is clamped to 0..2 and fade to 0..4, matching the three widths and five fades of
        // the stroke drawable table.
        prefs(c).edit().putBoolean(KEY_STROKE_ON, on)
                .putInt(KEY_STROKE_COLOR, Math.max(0, Math.min(STROKE_COLORS.length - 1, colorIdx)))
                .putInt(KEY_STROKE_WIDTH, Math.max(0, Math.min(2, widthIdx)))
                .putInt(KEY_STROKE_ALPHA, Math.max(0, Math.min(4, alphaIdx)))
                .apply();
    }

    static void reset(Context ctx) {
        // Writes every default explicitly, so the file reads the same as one where no setting was
        // ever saved.
        prefs(ctx).edit()
                .putInt(KEY_TEXT_SCALE, DEFAULT_SCALE_INDEX)
                .putInt(KEY_BG_ALPHA, DEFAULT_ALPHA_INDEX)
                .putInt(KEY_SPACING, DEFAULT_SPACING_INDEX)
                .putBoolean(KEY_STROKE_ON, false)
                .putInt(KEY_STROKE_COLOR, 0)
                .putInt(KEY_STROKE_WIDTH, 1)
                .putInt(KEY_STROKE_ALPHA, 0)
                .apply();
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static float textScaleFactor(Context ctx) {
        return textScaleFactorFor(textScaleIndex(ctx));
    }

    /** 日期数字、班次名上方的额外间距（sp）。 */
    static float spacingExtraSp(Context ctx) {
        // Index 0 adds no gap, 2 adds 2.5sp, and 1 or any other value adds 1sp.
        switch (spacingIndex(ctx)) {
            case 0: return 0f;
            case 2: return 2.5f;
            default: return 1f;
        }
    }

    static int strokeColorWithAlpha(int colorIdx, int fadeIdx) {
        // Combines the fade's alpha byte with the color's RGB, e.g. color 2 (0xFFFF5252) at fade 1
        // gives 204 shifted into the top byte, 0xCCFF5252. Both indexes are clamped first.
        int i = Math.max(0, Math.min(4, fadeIdx));
        return (STROKE_ALPHA_VALUES[i] << 24)
                | (STROKE_COLORS[clamp(colorIdx, 0, STROKE_COLORS.length - 1)] & 0x00FFFFFF);
    }

    static void applyRoot(RemoteViews views, Context ctx) {
        try {
            // Indexes BG_DRAWABLES with the stored value directly; any exception here is
            // swallowed, so the stroke settings below still get applied.
            views.setInt(R.id.widget_root, "setBackgroundResource", BG_DRAWABLES[bgAlphaIndex(ctx)]);
        } catch (Exception ignored) {}

        // 外框：开关 + 细/中/粗 + 透明度
        try {
            if (strokeOn(ctx)) {
                // Visibility is set in both branches, so the result does not depend on the
                // layout's default.
                views.setViewVisibility(R.id.widget_stroke, android.view.View.VISIBLE);
                int w = Math.max(0, Math.min(2, strokeWidthIndex(ctx)));
                int f = Math.max(0, Math.min(4, strokeAlphaIndex(ctx)));
                // The drawable index is width * 5 + fade, e.g. width 1 and fade 2 pick entry 7;
                // the chosen color is then applied as a color filter on that image.
                views.setImageViewResource(R.id.widget_stroke, STROKE_DRAWABLES[w * STROKE_ALPHA_COUNT + f]);
                int borderColor = STROKE_COLORS[Math.max(0, Math.min(STROKE_COLORS.length - 1, strokeColorIndex(ctx)))];
                views.setInt(R.id.widget_stroke, "setColorFilter", borderColor);
            } else {
                views.setViewVisibility(R.id.widget_stroke, android.view.View.GONE);
            }
        } catch (Exception ignored) {}
    }

    static void applyDay(RemoteViews views, Context ctx) {
        float scale = textScaleFactor(ctx);
        // Base sizes are 10, 17 and 11 sp for the week label, date and shift, all multiplied by
        // one factor, e.g. index 4 makes the date 17 × 1.18 = 20.06sp.
        views.setTextViewTextSize(R.id.widget_week, TypedValue.COMPLEX_UNIT_SP, 10f * scale);
        views.setTextViewTextSize(R.id.widget_day, TypedValue.COMPLEX_UNIT_SP, 17f * scale);
        views.setTextViewTextSize(R.id.widget_shift, TypedValue.COMPLEX_UNIT_SP, scale * 11f);
        // Converts the extra sp to pixels using the display metrics and rounds, e.g. 2.5sp at a
        // scaled density of 3 gives 7.5, rounded to 8. It is set as top padding on both the date
        // and the shift text.
        int gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spacingExtraSp(ctx),
                ctx.getResources().getDisplayMetrics()));
        views.setViewPadding(R.id.widget_day, 0, gap, 0, 0);
        views.setViewPadding(R.id.widget_shift, 0, gap, 0, 0);
    }

    static float textScaleFactorFor(int index) {
        // Index 2 and any out-of-range index map to 1.0; the other steps are about 9% apart on
        // either side.
        switch (index) {
            case 0: return 0.82f;
            case 1: return 0.91f;
            case 3: return 1.09f;
            case 4: return 1.18f;
            default: return 1.0f;
        }
    }
}
