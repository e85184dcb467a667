/*
 * Maps a shift kind to a fixed display color: "front", "back", "rest" and "other" each have their
 * own, and any other kind gets the default color.
 */
package com.pelvelix.schedule;

import android.graphics.Color;

final class CycleMode {
    private CycleMode() {}

    static int colorForKind(String kind) {
        switch (kind) {
            case "front": return Color.parseColor("#4A6FE8");
            case "back": return Color.parseColor("#8A5CE0");
            case "rest": return Color.parseColor("#AAB4BC");
            case "other": return Color.parseColor("#FF9F1C");
            default: return Color.parseColor("#67B746");
        }
    }
}
