/*
 * The placed widget shows five days from yesterday, takes WidgetPrefs' look, and its taps
 * open the app and the widget settings.
 */
package com.pelvelix.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetProviderTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Plans cover yesterday through the day after tomorrow, and the third day ahead has none; the
     * renamed 长白班 shows as 长白, and both rest and an empty day show "/".
     */
    @Test
    public void fiveDaysLookAndClicks() {
        ScheduleConfig config = ScheduleConfig.defaults();
        config.shifts.get(0).name = "长白班";
        config.save(c);
        String[] plans = {"day", "front", "rest", "back"};
        for (int i = 0; i < plans.length; i++) ScheduleConfig.savePlan(c, day(i - 1), plans[i]);
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(c));
        int id = wm.createWidget(ScheduleWidgetProvider.class, R.layout.widget_5x1);
        assertDays(wm.getViewFor(id));

        // After new WidgetPrefs values, refresh redraws the placed widget, which must show the
        // background, the stroke drawable and the color filter these values map to.
        WidgetPrefs.save(c, 2, 5, 1);
        WidgetPrefs.saveStroke(c, true, 5, 0, 4);
        ScheduleWidgetProvider.refresh(c);
        View w = wm.getViewFor(id);
        assertDays(w);
        assertEquals(R.drawable.widget_bg_0, shadowOf(w.getBackground()).getCreatedFromResId());
        ImageView stroke = w.findViewById(R.id.widget_stroke);
        assertEquals(View.VISIBLE, stroke.getVisibility());
        assertEquals(R.drawable.widget_stroke_w1_a4, shadowOf(stroke.getDrawable()).getCreatedFromResId());
        assertEquals(0xFF2196F3, ((android.graphics.PorterDuffColorFilter) stroke.getColorFilter()).getColor());

        // Each getNextStartedActivity call takes the next started intent, so the two taps are
        // checked in order.
        w.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), started());
        w.findViewById(R.id.widget_btn_settings).performClick();
        assertEquals(WidgetSettingsActivity.class.getName(), started());
    }

    private void assertDays(View w) {
        ViewGroup days = w.findViewById(R.id.widget_days);
        String[] labels = {"昨天", "今天", "明天", "后天", "大后天"};
        String[] shifts = {"长白", "前夜", "/", "后夜", "/"};
        assertEquals(5, days.getChildCount());
        for (int i = 0; i < 5; i++) {
            View cell = days.getChildAt(i);
            assertEquals(labels[i], text(cell, R.id.widget_week));
            // The day number is padded to two digits, and Locale.US keeps the digits ASCII.
            assertEquals(String.format(Locale.US, "%02d", day(i - 1).get(Calendar.DAY_OF_MONTH)),
                    text(cell, R.id.widget_day));
            assertEquals(shifts[i], text(cell, R.id.widget_shift));
        }
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static Calendar day(int offset) {
        // Adding to DAY_OF_MONTH rolls into the next or previous month or year when needed.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    private String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
