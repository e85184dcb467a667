/*
 * The start: Robolectric hosts the app. It launches the three screens and places one widget, then
 * writes each as a PNG under target/screens/. Run by the README's start command.
 */
package com.pelvelix.schedule;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The qualifiers fix a 400 by 800 dp screen at xhdpi, which is 800 by 1600 pixels, so each
 * activity's decor view has that size. NATIVE graphics mode makes view.draw paint real pixels into
 * the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class ScreensExample {
    @Test
    public void start() throws Exception {
        write(screen(MainActivity.class), "main");
        write(screen(CycleSetupActivity.class), "cycle_setup");
        write(screen(WidgetSettingsActivity.class), "widget_settings");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        // The widget view is not attached to any window, so nothing lays it out, unlike the
        // activity views.
        View widget = widgets.getViewFor(widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_5x1));
        // Without measure and layout its width and height stay 0, and Bitmap.createBitmap in write
        // would throw on that size. 800 pixels matches the screen's 400 dp width at xhdpi.
        widget.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 800, 220);
        write(widget, "widget");
    }

    private static View screen(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view is already laid out to the window when write reads its size.
        return Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
    }

    private static void write(View view, String name) throws Exception {
        // The bitmap takes its size from the view's current layout, so write must only get views
        // that have already been laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory of the test run.
        File file = new File("target/screens", name + ".png");
        // mkdirs creates target/screens on the first run. Its result is ignored, and an existing
        // folder is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
