/*
 * MainActivity's jobs as a user runs them: start and the calendar, hand settings, notes, the month
 * archive, backup and restore, data files and the initial state.
 */
package com.pelvelix.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Read once when the test object is built, so every date check in a test compares against this
     * same instant.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * Set by start(); the text(int) and cell helpers read views from it, so a test calls start()
     * before them.
     */
    private MainActivity a;

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before any assertion.
     */
    private MainActivity start() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    /**
     * Walks each row of the day grid and returns the first child whose day_number text equals the
     * day; children without a day_number view are skipped.
     */
    private View cell(int day) {
        ViewGroup grid = a.findViewById(R.id.day_grid);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);
                if (v.findViewById(R.id.day_number) != null && text(v, R.id.day_number).equals("" + day)) return v;
            }
        }
        // Fails the test when the shown month has no cell for that day.
        throw new AssertionError("no cell " + day);
    }

    /**
     * Clicks the options menu item with this id and returns the most recently shown dialog, which
     * is the previous one if the item opens none.
     */
    private AlertDialog menu(int item) {
        shadowOf(a).clickMenuItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the list entry whose text equals item, then returns the latest dialog, the one that
     * click opened if it opened any.
     */
    private AlertDialog pick(AlertDialog dialog, String item) {
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Expects the dialog's custom view to be the EditText itself.
     */
    private void type(AlertDialog dialog, String value) {
        ((EditText) shadowOf(dialog).getView()).setText(value);
        ok(dialog);
    }

    /**
     * Idling the main looper runs work the click posted, so results are in place before the test
     * asserts.
     */
    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dir() {
        return ConfigStore.defaultDir(c).getAbsolutePath();
    }

    /**
     * The plan and the alarm are saved before start so the first launch picks them up; widget
     * child 1 is today because the widget row begins with yesterday.
     */
    @Test
    public void opensOnTodaysMonthWithShiftsAlarmsAndWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        int widget = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_5x1);
        ScheduleConfig.savePlan(c, today, "front");
        AlarmScheduler.save(c, new AlarmItem("custom_shift_front", "前夜", "16:00", true, 0, "front", 15, 0, "", "16:00"));
        start();
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", text(R.id.tv_date_month));
        assertEquals("前夜", text(cell(today.get(Calendar.DAY_OF_MONTH)), R.id.shift_label));
        assertEquals("本月  前夜 1 天", text(R.id.tv_summary));
        assertTrue(new File(ConfigStore.defaultSettingsPath(c)).exists());
        assertNotNull(shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals("前夜", text(((ViewGroup) widgets.getViewFor(widget).findViewById(R.id.widget_days)).getChildAt(1),
                R.id.widget_shift));
        // The automatic archive runs once laid out, on the last day of a month or for the month before by the 3rd.
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Besides the settings file, any extra data file is taken as the archive; e.g. on the 2nd
        // day or the 31st of a 31-day month one must exist.
        boolean due = day <= 3 || day == today.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(due, ConfigStore.listDataFiles(dir()).length > 1);
    }

    @Test
    public void browsesMonthsShowsDayDetailAndReturnsToToday() {
        ScheduleConfig.savePlan(c, new GregorianCalendar(2026, 9, 1), "front");
        start();
        // Months from today to October 2026; e.g. from March 2025 that is (2026-2025)*12 + 9 - 2 =
        // 19 presses of next, and a negative count presses prev instead.
        int steps = (2026 - today.get(Calendar.YEAR)) * 12 + 9 - today.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(steps); i++) a.findViewById(steps < 0 ? R.id.btn_date_prev : R.id.btn_date_next).performClick();
        assertEquals("2026年10月", text(R.id.tv_date_month));
        // October 10 is a makeup workday and its sub label reads 班.
        assertEquals("班", text(cell(10), R.id.day_sub));
        cell(1).performClick();
        // The front shift runs 16:00 to midnight, so its duration is shown as 8 hours.
        assertEquals("2026年10月1日 周四 · 国庆节", text(R.id.detail_date_text));
        assertEquals("前夜  16:00-00:00（8 小时）", text(R.id.detail_shift_text));
        assertEquals(c.getString(R.string.add_note), text(R.id.detail_note_text));
        // Only October 1 has a plan here, so after returning to today the detail shows the
        // no_shift text.
        a.findViewById(R.id.return_today_text).performClick();
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", text(R.id.tv_date_month));
        assertEquals(c.getString(R.string.no_shift), text(R.id.detail_shift_text));
    }

    /**
     * The four picks set 后夜 by hand, go back to automatic (the planned 白班), set no shift, then
     * pick automatic again; the last pick leaves the label empty and both the noschedule and
     * override keys removed.
     */
    @Test
    public void setsDayByHandNoShiftAndBackToAutomaticLoggingEachInTheNote() {
        ScheduleConfig.savePlan(c, today, "day");
        start();
        String[] shown = new String[4];
        String[] choices = {"后夜", MainActivity.AUTO, c.getString(R.string.no_shift), MainActivity.AUTO};
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.fab_edit).performClick();
            pick(ShadowAlertDialog.getLatestAlertDialog(), choices[i]);
            shown[i] = text(cell(today.get(Calendar.DAY_OF_MONTH)), R.id.shift_label);
            // Right after the no-shift pick, the choice is stored as the string "true" under the
            // date's noschedule key.
            if (i == 2) assertEquals("true", Prefs.get(c, "noschedule." + Prefs.dateKey(today), ""));
        }
        assertEquals(Arrays.asList("后夜", "白班", "", ""), Arrays.asList(shown));
        assertFalse(Prefs.sp(c).contains("noschedule." + Prefs.dateKey(today)));
        assertFalse(Prefs.sp(c).contains("override." + Prefs.dateKey(today)));
        // Each pick appends one line "手动：old→new" to the day's note, in the order the picks were
        // made.
        assertEquals("手动：白班→后夜\n手动：后夜→白班\n手动：白班→无班次\n手动：无班次→无班次", Prefs.getNote(c, today));
    }

    /**
     * The note is trimmed before saving, and blank input removes the note key so the add_note hint
     * shows again.
     */
    @Test
    public void writesAndClearsTheNote() {
        start();
        a.findViewById(R.id.note_row).performClick();
        type(ShadowAlertDialog.getLatestAlertDialog(), " 带伞 ");
        assertEquals("带伞", Prefs.getNote(c, today));
        assertEquals("带伞", text(R.id.detail_note_text));
        a.findViewById(R.id.note_row).performClick();
        type(ShadowAlertDialog.getLatestAlertDialog(), "  ");
        assertFalse(Prefs.sp(c).contains("note." + Prefs.dateKey(today)));
        assertEquals(c.getString(R.string.add_note), text(R.id.detail_note_text));
    }

    /**
     * Menu item 2 writes a text report and a PNG named from the shown year and month; substring(5)
     * drops the "yyyy-" part of the date key, so today's line must read "MM-dd 周X  白班
     * (08:00-16:00)" and the note must appear in the manual-changes section.
     */
    @Test
    public void savesTheShownMonthsArchiveOnDemand() throws Exception {
        ScheduleConfig.savePlan(c, today, "day");
        Prefs.setNote(c, today, "手动：前夜→白班");
        start();
        menu(2);
        String base = dir() + "/" + today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月排班实录";
        String report = ConfigStore.read(base + ".txt");
        String day = Prefs.dateKey(today).substring(5);
        assertTrue(report, report.matches("(?s).*\\n" + day + " 周.  白班  \\(08:00-16:00\\)\\n.*"));
        assertTrue(report, report.contains("【所有手动修改记录】\n" + Prefs.dateKey(today) + "  手动：前夜→白班"));
        assertTrue(new File(base + ".png").length() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(base + ".png"));
    }

    /**
     * Menu item 3 backs up and its toast "已备份到 <path>" yields the file name; menu item 4 restores
     * the picked file, refuses one that is not JSON with a toast, and restoring the default
     * settings file leaves the changed note as it is.
     */
    @Test
    public void backsUpAndRestoresRefusingAFileThatIsNotABackup() {
        Prefs.put(c, "note.2026-01-05", "原备注");
        start();
        menu(3);
        String backup = ConfigStore.nameOf(ShadowToast.getTextOfLatestToast().substring("已备份到 ".length()));
        Prefs.put(c, "note.2026-01-05", "改过");
        pick(menu(4), backup);
        assertEquals("原备注", Prefs.get(c, "note.2026-01-05", ""));
        Prefs.put(c, "note.2026-01-05", "改过");
        ConfigStore.write(dir() + "/坏.json", "不是 JSON");
        pick(menu(4), "坏.json");
        assertEquals("不是备份文件：坏.json", ShadowToast.getTextOfLatestToast());
        pick(menu(4), ConfigStore.DEFAULT_SETTINGS_NAME);
        assertEquals("改过", Prefs.get(c, "note.2026-01-05", ""));
    }

    /**
     * Menu item 5 lists data files, and each one offers 重命名 and 删除; a blank new name is refused
     * with a toast, and deleting takes a confirming OK.
     */
    @Test
    public void renamesRefusesAnEmptyNameAndDeletesDataFiles() {
        start();
        ConfigStore.write(dir() + "/a.txt", "x");
        type(pick(pick(menu(5), "a.txt"), "重命名"), "b.txt");
        assertTrue(new File(dir(), "b.txt").exists());
        type(pick(pick(menu(5), "b.txt"), "重命名"), " ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法重命名"));
        ok(pick(pick(menu(5), "b.txt"), "删除"));
        assertFalse(new File(dir(), "b.txt").exists());
    }

    /**
     * The count is taken before the reset, settings file included, and the toast reports it;
     * afterwards notes are gone, cycle.enabled reads "false" and the settings file is the only
     * data file left.
     */
    @Test
    public void restoresTheInitialState() {
        start();
        Prefs.setNote(c, today, "备注");
        ConfigStore.write(dir() + "/a.txt", "x");
        int files = ConfigStore.listDataFiles(dir()).length;
        ok(menu(6));
        assertEquals("已恢复初始状态，删除了 " + files + " 个文件", ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.getNote(c, today));
        assertEquals("false", Prefs.get(c, "cycle.enabled", ""));
        assertEquals(Arrays.asList(ConfigStore.DEFAULT_SETTINGS_NAME), Arrays.asList(ConfigStore.listDataFiles(dir())));
    }
}
