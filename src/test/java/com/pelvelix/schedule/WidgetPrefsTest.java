/* Tests WidgetPrefs: save and saveStroke clamp their indexes into range. */
package com.pelvelix.schedule;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPrefsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * The three look indexes are joined as scale,alpha,spacing so that one assertEquals checks all
     * of them.
     */
    private String look() {
        return WidgetPrefs.textScaleIndex(c) + "," + WidgetPrefs.bgAlphaIndex(c) + "," + WidgetPrefs.spacingIndex(c);
    }

    private String stroke() {
        return WidgetPrefs.strokeOn(c) + "," + WidgetPrefs.strokeColorIndex(c) + ","
                + WidgetPrefs.strokeWidthIndex(c) + "," + WidgetPrefs.strokeAlphaIndex(c);
    }

    @Test
    public void saveClamps() {
        // Too high is cut to the top index: scale 5 becomes 4, alpha 6 becomes 5 and spacing 3
        // becomes 2.
        WidgetPrefs.save(c, 5, 6, 3);
        assertEquals("4,5,2", look());
        // Negative indexes are raised to 0.
        WidgetPrefs.save(c, -1, -1, -1);
        assertEquals("0,0,0", look());
    }

    @Test
    public void saveStrokeClamps() {
        // Color 8 becomes 7, width 3 becomes 2 and alpha 5 becomes 4. The on flag is stored as
        // given.
        WidgetPrefs.saveStroke(c, true, 8, 3, 5);
        assertEquals("true,7,2,4", stroke());
        WidgetPrefs.saveStroke(c, false, -1, -1, -1);
        assertEquals("false,0,0,0", stroke());
    }
}
