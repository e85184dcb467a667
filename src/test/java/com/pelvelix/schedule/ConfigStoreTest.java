/* Tests ConfigStore: path combining, rename/delete refusals, UTF-8 files, backup text and the initial-state restore. */
package com.pelvelix.schedule;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Files are written under the app's default config folder, and p is its path for building file
     * names.
     */
    private final File dir = ConfigStore.defaultDir(c);
    private final String p = dir.getPath();

    @Test
    public void combineAndNormalize() {
        // The name is trimmed and given .json, then joined to the folder. A name starting with "/"
        // is kept as given, and its .JSON ending is not extended. A backslash name is not joined
        // to the folder but still gets .json.
        assertEquals("/data/plan.json", ConfigStore.combine("/data", " plan "));
        assertEquals("/x/y.JSON", ConfigStore.combine("/data", "/x/y.JSON"));
        assertEquals("a\\b.json", ConfigStore.combine("/data", "a\\b"));
        assertEquals("a.txt.json", ConfigStore.normalize("a.txt"));
        assertEquals("", ConfigStore.normalize(" "));
    }

    @Test
    public void renameAndDeleteRefuseSeparatorsAndExistingTargets() {
        ConfigStore.write(p + "/a.json", "a");
        ConfigStore.write(p + "/b.json", "b");
        ConfigStore.write(p + "/sub/s.json", "s");
        // Rename is refused when the target holds "/" or "\", when the source lies in a subfolder,
        // or when the target exists; b.json keeps its text after the refusal.
        assertFalse(ConfigStore.rename(p, "a.json", "sub/x.json"));
        assertFalse(ConfigStore.rename(p, "a.json", "x\\y.json"));
        assertFalse(ConfigStore.rename(p, "sub/s.json", "x.json"));
        assertFalse(ConfigStore.rename(p, "a.json", "b.json"));
        assertEquals("b", ConfigStore.read(p + "/b.json"));
        assertTrue(ConfigStore.rename(p, "a.json", "c.json"));
        assertEquals("a", ConfigStore.read(p + "/c.json"));
        // Delete is refused for a path in a subfolder and for a folder. The nested file survives
        // both attempts.
        assertFalse(ConfigStore.delete(p, "sub/s.json"));
        new File(dir, "e").mkdir();
        assertFalse(ConfigStore.delete(p, "e"));
        assertTrue(new File(dir, "sub/s.json").exists());
        assertTrue(ConfigStore.delete(p, "c.json"));
        assertFalse(new File(dir, "c.json").exists());
    }

    @Test
    public void readWriteRoundTripInUtf8() {
        String path = p + "/新/排班.json";
        // Writing creates the missing 新 folder. The shorter second write leaves a file exactly its
        // own UTF-8 length, so no bytes remain from the first. Reading a missing file gives null.
        assertTrue(ConfigStore.write(path, "排班设置很长"));
        assertTrue(ConfigStore.write(path, "排班✓"));
        assertEquals("排班✓".getBytes(StandardCharsets.UTF_8).length, new File(path).length());
        assertEquals("排班✓", ConfigStore.read(path));
        assertNull(ConfigStore.read(p + "/none.json"));
    }

    @Test
    public void backupTextLeavesOutAutoBackup() throws Exception {
        Prefs.put(c, "cycle.order", "day");
        // The auto backup is stored, yet the backup text holds exactly one key, cycle.order.
        ScheduleConfig.autoBackup(c, "s");
        JSONObject j = new JSONObject(ConfigStore.backupText(c));
        assertEquals(1, j.length());
        assertEquals("day", j.getString("cycle.order"));
    }

    @Test
    public void restoreInitialStateKeepsOnlyDefaults() throws Exception {
        // An armed alarm, an extra file and non-default widget choices are set up first, so the
        // restore has each of them to undo.
        AlarmItem a = new AlarmItem("custom_shift_x", "n", "08:00", true, 0, "day", 0, 0, "", null);
        AlarmScheduler.save(c, a);
        AlarmScheduler.scheduleNext(c, a);
        ConfigStore.write(p + "/x.json", "{}");
        WidgetPrefs.save(c, 4, 5, 0);
        // The restore returns 1 here. Afterwards only the default settings file remains, and it
        // parses to three shifts.
        assertEquals(1, ConfigStore.restoreInitialState(c));
        assertArrayEquals(new String[]{ConfigStore.DEFAULT_SETTINGS_NAME}, dir.list());
        assertEquals(3, ScheduleConfig.fromJson(new JSONObject(ConfigStore.read(
                ConfigStore.defaultSettingsPath(c)))).shifts.size());
        // Only cycle.enabled survives in Prefs, set to false. The widget scale is back at its
        // default and no alarm is armed.
        assertEquals(1, Prefs.all(c).size());
        assertEquals("false", Prefs.get(c, "cycle.enabled", ""));
        assertEquals(WidgetPrefs.DEFAULT_SCALE_INDEX, WidgetPrefs.textScaleIndex(c));
        assertTrue(Shadows.shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }
}
