/*
 * The widget settings screen, driven as a user does: pick a look and save it, then reset.
 */
package com.pelvelix.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenReset() {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(c));
        // The widget is created before the activity so that saving has an installed widget to
        // redraw. The later checks read its view by this id.
        int id = wm.createWidget(ScheduleWidgetProvider.class, R.layout.widget_5x1);
        WidgetSettingsActivity a = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        // Scale 4, alpha 3 and spacing 2 are the choices that the checks below tie to factor 1.18,
        // background widget_bg_40 and a 2.5 sp gap.
        pick(a.scale, 4);
        pick(a.alpha, 3);
        pick(a.spacing, 2);
        a.strokeOn.performClick();
        pick(a.strokeColor, 2);
        pick(a.strokeWidth, 2);
        pick(a.strokeAlpha, 1);
        // The preview changes on each pick, before saving: 17 sp times 1.18 gives 20.06 sp of day
        // text.
        assertEquals(sp(17 * 1.18f), a.previewDay.getTextSize(), 0.01f);
        a.save.performClick();
        assertEquals(4, WidgetPrefs.textScaleIndex(c));
        assertEquals(2, WidgetPrefs.strokeColorIndex(c));
        assertWidget(wm.getViewFor(id), R.drawable.widget_bg_40, View.VISIBLE, 1.18f, 2.5f);
        ImageView stroke = wm.getViewFor(id).findViewById(R.id.widget_stroke);
        // Width index 2 and alpha index 1 select widget_stroke_w3_a1.
        assertEquals(R.drawable.widget_stroke_w3_a1, shadowOf(stroke.getDrawable()).getCreatedFromResId());
        // Color index 2 is applied as a PorterDuff tint of 0xFFFF5252.
        assertEquals(0xFFFF5252, ((android.graphics.PorterDuffColorFilter) stroke.getColorFilter()).getColor());

        // Reset clears three things, each checked below: the radio groups, the stored prefs and
        // the drawn widget.
        a.reset.performClick();
        assertEquals(WidgetPrefs.DEFAULT_SCALE_INDEX, checked(a.scale));
        assertEquals(WidgetPrefs.DEFAULT_ALPHA_INDEX, checked(a.alpha));
        assertEquals(WidgetPrefs.DEFAULT_SPACING_INDEX, checked(a.spacing));
        assertEquals(false, a.strokeOn.isChecked());
        assertEquals(WidgetPrefs.DEFAULT_SCALE_INDEX, WidgetPrefs.textScaleIndex(c));
        assertEquals(false, WidgetPrefs.strokeOn(c));
        // The defaults are the plain background, a hidden stroke, unscaled text and a 1 sp gap.
        assertWidget(wm.getViewFor(id), R.drawable.widget_bg, View.GONE, 1f, 1f);
    }

    /**
     * Clicking a child button checks it through its group, just as a tap does, so the activity's
     * listeners run. Index i is taken as the child's position.
     */
    private static void pick(RadioGroup g, int i) {
        g.getChildAt(i).performClick();
    }

    private static int checked(RadioGroup g) {
        return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
    }

    /**
     * The sp value is converted to pixels with the app's own display metrics, so it compares
     * directly with TextView.getTextSize.
     */
    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, c.getResources().getDisplayMetrics());
    }

    private void assertWidget(View w, int bg, int strokeVisibility, float factor, float gapSp) {
        // getCreatedFromResId tells which drawable resource the background was loaded from.
        assertEquals(bg, shadowOf(w.findViewById(R.id.widget_root).getBackground()).getCreatedFromResId());
        assertEquals(strokeVisibility, w.findViewById(R.id.widget_stroke).getVisibility());
        // Only the first day cell is checked, so widget_days must have at least one child.
        View cell = ((android.view.ViewGroup) w.findViewById(R.id.widget_days)).getChildAt(0);
        TextView day = cell.findViewById(R.id.widget_day);
        assertEquals(sp(17 * factor), day.getTextSize(), 0.01f);
        assertEquals(sp(10 * factor), ((TextView) cell.findViewById(R.id.widget_week)).getTextSize(), 0.01f);
        // The gap is set as the day's top padding, in whole pixels, so the expected value is
        // rounded too.
        assertEquals(Math.round(sp(gapSp)), day.getPaddingTop());
    }
}
