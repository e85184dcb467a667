/*
 * Renders a five-day shift strip for every placed instance of this widget. Both onUpdate and
 * refresh get their content from buildViews, which loads settings and adds one day cell per
 * OFFSETS entry through buildDay. It then adds the click intents and the WidgetPrefs root styling.
 * OFFSETS, LABELS and STYLES are parallel arrays read with one loop counter, so they must keep the
 * same length and order.
 */
package com.pelvelix.schedule;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleWidgetProvider extends AppWidgetProvider {

    /**
     * Day offsets from the base day, so index 1 (offset 0) is the base day itself.
     */
    private static final int[] OFFSETS = new int[]{-1, 0, 1, 2, 3};
    private static final String[] LABELS = new String[]{"昨天", "今天", "明天", "后天", "大后天"};
    /**
     * Style codes read by buildDay: 0 dims all text, 1 uses the highlight layout with a yellow
     * date, 2 uses the highlight layout with white text, and 3 is the plain layout in white.
     */
    private static final int[] STYLES = new int[]{0, 1, 2, 3, 3};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int id : appWidgetIds) {
            // Builds a separate RemoteViews for each id, whereas refresh builds one and shares it.
            appWidgetManager.updateAppWidget(id, buildViews(context));
        }
    }

    /**
     * Pushes a rebuilt widget to every placed instance outside the system update broadcast. When
     * no instance exists it returns before loading any settings.
     */
    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, ScheduleWidgetProvider.class));
        if (ids.length == 0) {
            return;
        }
        // One tree serves all ids because nothing in buildViews depends on the widget id.
        RemoteViews views = buildViews(context);
        for (int id : ids) {
            manager.updateAppWidget(id, views);
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_5x1);
        ConfigStore.ensureDefaultSettings(context);
        ScheduleConfig config = ScheduleConfig.load(context);
        Calendar base = Calendar.getInstance();
        Prefs.normalize(base);
        // Removes any children the container already holds, so only the five cells added below
        // appear.
        views.removeAllViews(R.id.widget_days);
        for (int i = 0; i < OFFSETS.length; i++) {
            // Each day is cloned from the untouched base, so offsets never accumulate: index 0
            // gives base minus one day and index 4 gives base plus three.
            Calendar day = (Calendar) base.clone();
            day.add(Calendar.DAY_OF_MONTH, OFFSETS[i]);
            views.addView(R.id.widget_days, buildDay(context, config, day, LABELS[i], STYLES[i]));
        }
        views.setImageViewResource(R.id.widget_title_en, R.drawable.widget_schedule_title);
        views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context));
        views.setOnClickPendingIntent(R.id.widget_btn_settings, openSettingsIntent(context));
        WidgetPrefs.applyRoot(views, context);
        return views;
    }

    private static RemoteViews buildDay(Context context, ScheduleConfig config, Calendar day,
                                        String label, int style) {
        int layout = style == 1 || style == 2
                ? R.layout.widget_day_item_highlight : R.layout.widget_day_item;
        RemoteViews item = new RemoteViews(context.getPackageName(), layout);
        item.setTextViewText(R.id.widget_week, label);
        item.setTextViewText(R.id.widget_day, String.format(Locale.US, "%02d", day.get(Calendar.DAY_OF_MONTH)));
        // Only style 0 gets translucent white (alpha 150 of 255) for all three texts; only style 1
        // overrides the date with yellow.
        int white = style == 0 ? Color.argb(150, 255, 255, 255) : Color.WHITE;
        int dayColor = style == 1 ? Color.parseColor("#FFE01A") : white;
        item.setInt(R.id.widget_week, "setTextColor", white);
        item.setInt(R.id.widget_day, "setTextColor", dayColor);
        item.setInt(R.id.widget_shift, "setTextColor", white);

        String shift = ScheduleConfig.effectiveShift(context, day);
        String text;
        // A missing or empty value and the three rest-like values all show a slash instead of a
        // shift name.
        if (shift == null || shift.isEmpty() || "rest".equals(shift)
                || "休息".equals(shift) || "法定休".equals(shift)) {
            text = "/";
        } else {
            text = config.shiftName(shift);
            // Names are cut to their first two characters to fit the cell; a three-character name
            // keeps only its first two.
            if (text.length() > 2) {
                text = text.substring(0, 2);
            }
        }
        item.setTextViewText(R.id.widget_shift, text);
        WidgetPrefs.applyDay(item, context);
        return item;
    }

    private static PendingIntent openAppIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 201 and 202 differ, so the two PendingIntents stay separate entries.
        return PendingIntent.getActivity(context, 201, intent, immutableFlags());
    }

    private static PendingIntent openSettingsIntent(Context context) {
        Intent intent = new Intent(context, WidgetSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 202, intent, immutableFlags());
    }

    private static int immutableFlags() {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE keeps the widget host from changing the intent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
