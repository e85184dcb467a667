/*
 * Drives CycleSetupActivity as a user does: shifts, cycle, range with its day kinds, specific
 * dates with statistics, apply and clear, save, load and reset with the shift alarms that a load
 * or reset brings, a shift alarm from the editor to the posted notification, and the refused file
 * name with the unparsable file.
 */
package com.pelvelix.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CycleSetupActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private CycleSetupActivity a;

    @Before
    public void open() {
        // setup() drives the activity through creation to resumed, so its views exist before any
        // click.
        a = Robolectric.buildActivity(CycleSetupActivity.class).setup().get();
    }

    @Test
    public void shiftsAreAddedEditedSplitAndDeleted() {
        // A blank name is refused with a toast. The text "6点" is not a time, so no shift is added
        // and three remain.
        saveShift("", "06:00-14:00", false, "15");
        assertEquals("请填写班次名称", toast());
        saveShift("早班", "6点", false, "15");
        assertEquals(3, cfg().shifts.size());
        saveShift("早班", "06:00-14:00", false, "20");
        ViewGroup list = a.findViewById(R.id.shift_list);
        assertEquals("共 4 个", text(R.id.tv_shift_count));
        ScheduleConfig.Shift s = cfg().shifts.get(3);
        // The fourth shift takes the fourth colour of SHIFT_COLORS, and its time is also stored
        // where ShiftTypes.time reads it.
        assertEquals(ScheduleConfig.SHIFT_COLORS[3], s.color);
        assertEquals("06:00-14:00", ShiftTypes.time(ctx, s.id));
        // Clicking a row loads that shift into the editor, whose first EditText then holds its
        // name.
        list.getChildAt(3).performClick();
        assertEquals("早班", views(root(), EditText.class).get(0).getText().toString());
        // Saving while a shift is loaded edits it instead of adding one. 07:00 to 16:00 shows as 9
        // hours.
        saveShift("早班", "07:00-16:00", true, "20");
        assertTrue(((TextView) list.getChildAt(3).findViewById(R.id.shift_time_text)).getText().toString()
                .startsWith("07:00-16:00　9 小时"));
        // This fits four shifts sharing 24 hours in 6-hour slots, the fourth getting 18:00-24:00
        // both in the config and in ShiftTypes.
        find(root(), "平均分配时间").performClick();
        assertEquals("18:00-24:00", cfg().shifts.get(3).time);
        assertEquals("18:00-24:00", ShiftTypes.time(ctx, s.id));
        // The long click reports itself consumed and opens a confirmation. Accepting it removes
        // the row, the shift's place in the cycle and its alarm.
        assertTrue(list.getChildAt(3).performLongClick());
        ok();
        assertEquals(3, list.getChildCount());
        assertFalse(cfg().daySequence().contains(s.id));
        assertEquals(null, AlarmScheduler.find(ctx, "custom_shift_" + s.id));
    }

    @Test
    public void cycleDaysArePickedRemovedAndAdded() {
        // The first day's picker sets item 3, a long click removes the second day, and the last
        // child adds a day picked as item 1.
        ViewGroup days = a.findViewById(R.id.round_list);
        days.getChildAt(0).performClick();
        pick(3);
        days.getChildAt(1).performLongClick();
        days.getChildAt(days.getChildCount() - 1).performClick();
        pick(1);
        assertEquals(Arrays.asList("rest", "back", "rest", "front"), cfg().daySequence());
        assertTrue(find(days.getChildAt(0), "第 1 天　休息") != null);
        assertEquals("共 4 天", text(R.id.tv_round_count));
    }

    @Test
    public void rangeDayKindsSpecificDatesAndStatistics() {
        // Choosing whole year and stepping forward selects next year, so the range becomes its 1
        // January to 31 December.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        click(R.id.rb_year);
        click(R.id.btn_date_next);
        assertEquals(year + "年", text(R.id.year_text));
        assertEquals(year + "-01-01", cfg().startDate);
        assertEquals(year + "-12-31", cfg().endDate);
        // The click flips the weekend option, which the saved config later shows as false.
        click(R.id.cb_var_weekend);
        click(R.id.btn_scope_pick);
        pick(1);
        // The chosen month is stored as year × 12 plus the 0-based month. Picking item 1
        // (February) in 2027 gives 24325, which is why the dates below are in February.
        assertEquals(year * 12 + 1, cfg().specificMonth);
        View grid = a.findViewById(R.id.specific_date_grid);
        // A first tap marks 3 February as a work day and relabels the cell "3\n排班". A second tap
        // marks it as not scheduled.
        find(grid, "3").performClick();
        assertTrue(cfg().findSpecific(year + "-02-03").work);
        find(grid, "3\n排班").performClick();
        assertFalse(cfg().findSpecific(year + "-02-03").work);
        assertTrue(find(grid, "3\n不排班") != null);
        ScheduleConfig c = cfg();
        assertFalse(c.varWeekend);
        int scheduled = 0;
        // The expected count of schedulable days is taken from the config itself, walking the
        // range while the year stays the same.
        for (Calendar d = Prefs.parseDate(c.startDate); d.get(Calendar.YEAR) == year; d.add(Calendar.DAY_OF_MONTH, 1)) {
            if (c.isScheduledDay(d)) scheduled++;
        }
        List<String> stats = new ArrayList<>();
        for (TextView t : views(a.findViewById(R.id.stat_grid), TextView.class)) stats.add(t.getText().toString());
        assertEquals(Arrays.asList("班次\n3", "循环天数\n4", "指定排班\n0", "指定不排班\n1", "可排班日\n" + scheduled, "已排班\n0"), stats);
    }

    @Test
    public void applyPlansScheduledDaysInCycleOrderAndClearEmptiesTheRange() {
        // A placed 5x1 widget lets the test check that applying the plan redraws it.
        var widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int widget = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_5x1);
        click(R.id.cb_var_weekend);
        click(R.id.btn_apply_config);
        ScheduleConfig c = cfg();
        List<String> sequence = c.daySequence();
        Calendar start = Prefs.parseDate(c.startDate), end = Prefs.parseDate(c.endDate);
        int n = 0;
        for (Calendar day = (Calendar) start.clone(); !day.after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
            List<ScheduleConfig.Assignment> plan = ScheduleConfig.plan(ctx, day);
            // Scheduled days take the cycle in order and wrap around. With four cycle days, the
            // fifth scheduled day gets the first entry again. Every other day has an empty plan.
            if (c.isScheduledDay(day)) assertEquals(sequence.get(n++ % sequence.size()), plan.get(0).shiftId);
            else assertTrue(plan.isEmpty());
        }
        assertEquals("已排班 " + n + " 天", toast());
        assertFalse(Prefs.get(ctx, ScheduleConfig.KEY_AUTO_SUMMARY, "").isEmpty());
        // The five cells run from yesterday. A cell shows "/" for no shift or rest, and otherwise
        // the shift's name.
        ViewGroup cells = widgets.getViewFor(widget).findViewById(R.id.widget_days);
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DAY_OF_MONTH, -1);
        for (int i = 0; i < 5; i++, d.add(Calendar.DAY_OF_MONTH, 1)) {
            String id = ScheduleConfig.effectiveShift(ctx, d);
            assertEquals(id.isEmpty() || id.equals("rest") ? "/" : c.shiftName(id),
                    ((TextView) cells.getChildAt(i).findViewById(R.id.widget_shift)).getText().toString());
        }
        // A shift is set on the start day so that clearing has something to remove. Afterwards the
        // range holds no scheduled day and the end date carries its noschedule flag.
        Prefs.setShift(ctx, start, "day");
        find(root(), "清空排班").performClick();
        ok();
        assertEquals(0, ScheduleConfig.countScheduledDays(ctx, start, end));
        assertTrue(Prefs.getBool(ctx, "noschedule." + c.endDate, false));
    }

    @Test
    public void setupIsSavedToAFileResetAndLoadedBackWithItsShiftAlarms() throws Exception {
        click(R.id.cb_var_holiday);
        // Clicking the first shift row loads it, so the next save edits it with its alarm on. The
        // following save adds 巡检 as a fourth shift with a 25-minute lead.
        a.<ViewGroup>findViewById(R.id.shift_list).getChildAt(0).performClick();
        saveShift("白班", "08:00-16:00", true, "15");
        saveShift("巡检", "07:15-15:45", true, "25");
        String patrol = "custom_shift_" + cfg().shifts.get(3).id;
        planOnlyTheNewShiftTodayAndTomorrow();
        var alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        // Two alarms are armed at this point.
        assertEquals(2, alarms.getScheduledAlarms().size());
        saveFile("甲");
        File file = new File(ConfigStore.defaultDir(ctx), "甲.json");
        assertEquals("已保存 甲.json\n文件夹：" + file.getParent(), toast());
        // The saved file records the holiday option as false, since that click turned it off.
        assertFalse(ScheduleConfig.fromJson(new JSONObject(ConfigStore.read(file.getPath()))).varHoliday);
        // Resetting restores the holiday option, drops the added shift's alarm, leaves each
        // default shift's alarm disabled and disarms everything.
        click(R.id.btn_reset_default);
        ok();
        assertTrue(cfg().varHoliday);
        assertTrue(a.<CheckBox>findViewById(R.id.cb_var_holiday).isChecked());
        assertEquals(null, AlarmScheduler.find(ctx, patrol));
        for (ScheduleConfig.Shift s : cfg().shifts) assertFalse(AlarmScheduler.find(ctx, "custom_shift_" + s.id).enabled);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        click(R.id.btn_load_config);
        // The file is picked at the index listJsonFiles gives 甲.json, matching the order of the
        // load list.
        pick(Arrays.asList(ConfigStore.listJsonFiles(file.getParent())).indexOf("甲.json"));
        assertFalse(cfg().varHoliday);
        assertFalse(a.<CheckBox>findViewById(R.id.cb_var_holiday).isChecked());
        AlarmItem loaded = AlarmScheduler.find(ctx, patrol);
        assertTrue(loaded.enabled);
        assertEquals(25, loaded.advanceMinutes);
        click(R.id.btn_apply_config);
        // Applying again arms the patrol shift at 06:50: 07:15 less its 25-minute lead.
        assertEquals(nextFire(6, 50), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void emptyFileNameIsRefusedAndUnparsableFileIsReported() {
        // A blank name is refused and no file is written.
        saveFile(" ");
        assertEquals("文件名不能为空", toast());
        String dir = ConfigStore.defaultDir(ctx).getPath();
        assertEquals(0, ConfigStore.listJsonFiles(dir).length);
        ConfigStore.write(dir + "/坏.json", "这不是设置");
        click(R.id.cb_var_workday);
        click(R.id.btn_load_config);
        // The load fails with a toast, and the config keeps the value the checkbox click set.
        pick(0);
        assertEquals("无法解析文件 坏.json", toast());
        assertFalse(cfg().varWorkday);
    }

    @Test
    public void shiftAlarmIsArmedBeforeItsNextDayAndPostsTheNotification() {
        saveShift("早班", "09:00-17:00", true, "30");
        planOnlyTheNewShiftTodayAndTomorrow();
        var alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        var alarm = alarms.peekNextScheduledAlarm();
        // 09:00 less the 30-minute lead gives 08:30. Firing the alarm and running the main looper
        // posts one notification titled with the shift name.
        assertEquals(nextFire(8, 30), alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        idle();
        var posted = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("早班", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Cuts the cycle down to the last added shift and applies it to today and tomorrow. */
    private void planOnlyTheNewShiftTodayAndTomorrow() {
        ViewGroup days = a.findViewById(R.id.round_list);
        while (days.getChildCount() > 2) days.getChildAt(0).performLongClick();
        click(R.id.rb_custom);
        Calendar day = Calendar.getInstance();
        // The start date is today and the end date tomorrow, both set through the date pickers
        // before applying.
        date(R.id.btn_start_date, day);
        day.add(Calendar.DAY_OF_MONTH, 1);
        date(R.id.btn_end_date, day);
        click(R.id.btn_apply_config);
    }

    /** The next time of day hour:minute from now: today's, or tomorrow's once today's has passed. */
    private static long nextFire(int hour, int minute) {
        Calendar fire = Calendar.getInstance();
        Prefs.normalize(fire);
        fire.set(Calendar.HOUR_OF_DAY, hour);
        fire.set(Calendar.MINUTE, minute);
        // A time not after now is moved a day on. At 10:00, for example, 08:30 has passed, so
        // tomorrow's 08:30 is returned.
        if (!fire.after(Calendar.getInstance())) fire.add(Calendar.DAY_OF_MONTH, 1);
        return fire.getTimeInMillis();
    }

    private ScheduleConfig cfg() {
        return ScheduleConfig.load(ctx);
    }

    private static void idle() {
        // This runs the tasks queued on the main looper, so dialogs, toasts and posted work take
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void saveShift(String name, String time, boolean alarm, String lead) {
        // The editor's fields are taken by tree order: name, time, lead, then the first Switch as
        // the alarm toggle.
        List<EditText> edits = views(root(), EditText.class);
        edits.get(0).setText(name);
        edits.get(1).setText(time);
        edits.get(2).setText(lead);
        views(root(), Switch.class).get(0).setChecked(alarm);
        click(R.id.btn_add_shift);
    }

    private void saveFile(String name) {
        click(R.id.btn_save_config);
        // The file name goes into the first EditText of the dialog that the save button opens.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText(name);
        ok();
    }

    private void date(int button, Calendar day) {
        click(button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's date is set, then its positive button confirms it as a user's tap would.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void ok() {
        // Idling first lets the dialog appear; idling after lets what the button started finish.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pick(int item) {
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static TextView find(View root, String value) {
        // contentEquals compares the text whatever CharSequence type the view holds. null is
        // returned when no view matches.
        for (TextView view : views(root, TextView.class)) if (value.contentEquals(view.getText())) return view;
        return null;
    }

    private View root() {
        return a.getWindow().getDecorView();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The search is depth-first and includes the root itself, so the order follows the view tree,
     * which saveShift's indexes depend on.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }
}
