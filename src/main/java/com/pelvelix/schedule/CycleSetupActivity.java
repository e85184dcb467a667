/*
 * The schedule setup screen. It loads ScheduleConfig and edits it in place: the shifts through an
 * editor (each shift also kept in ShiftTypes and as a "custom_shift_<id>" alarm), the cycle of
 * days, the date range with the kinds of day to schedule, specific dates and statistics. It
 * applies the setup to the range as day plans, clears a range, and saves, loads or resets the
 * setup as JSON files through ConfigStore. The shift rows use ShiftRowClickListener and
 * ShiftRowLongClickListener, which call the two static methods below.
 */
package com.pelvelix.schedule;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CycleSetupActivity extends Activity {
    private ScheduleConfig config;
    private EditText nameEdit;
    private EditText timeEdit;
    private EditText leadEdit;
    private Switch alarmSwitch;
    /** Id of the shift loaded into the editor; null while the editor holds a new shift. */
    private String editingId;
    private final Runnable[] editHolder = {this::refresh};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cycle_setup);
        config = ScheduleConfig.load(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        LinearLayout editor = DialogHelper.card(this);
        nameEdit = edit(editor, "班次名称");
        timeEdit = edit(editor, "时间，如 08:00-16:00");
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        alarmSwitch = new Switch(this);
        alarmSwitch.setText("上班提醒");
        line.addView(alarmSwitch, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(label("提前"));
        leadEdit = edit(line, "分钟");
        leadEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        line.addView(label("分钟"));
        editor.addView(line);
        View add = findViewById(R.id.btn_add_shift);
        ViewGroup shiftSection = (ViewGroup) add.getParent();
        shiftSection.addView(editor, shiftSection.indexOfChild(add));
        add.setOnClickListener(v -> saveShift());
        shiftSection.addView(button("平均分配时间", v -> {
            config.redistributeTimes();
            shiftsChanged();
            refresh();
        }));

        RadioGroup range = findViewById(R.id.rg_range_type);
        range.setOnCheckedChangeListener((group, id) -> {
            int type = id == R.id.rb_year ? 1 : id == R.id.rb_custom ? 2 : 0;
            if (type == config.rangeType) return;
            config.rangeType = type;
            if (type < 2) setRange(Prefs.parseDate(config.startDate));
            changed();
        });
        findViewById(R.id.btn_date_prev).setOnClickListener(v -> step(-1));
        findViewById(R.id.btn_date_next).setOnClickListener(v -> step(1));
        findViewById(R.id.btn_start_date).setOnClickListener(v -> pickDate(true));
        findViewById(R.id.btn_end_date).setOnClickListener(v -> pickDate(false));
        check(R.id.cb_var_workday).setOnCheckedChangeListener((b, on) -> { config.varWorkday = on; changed(); });
        check(R.id.cb_var_weekend).setOnCheckedChangeListener((b, on) -> { config.varWeekend = on; changed(); });
        check(R.id.cb_var_holiday).setOnCheckedChangeListener((b, on) -> { config.varHoliday = on; changed(); });
        check(R.id.cb_var_specific).setOnCheckedChangeListener((b, on) -> { config.varSpecific = on; changed(); });
        findViewById(R.id.btn_scope_pick).setOnClickListener(v -> pickMonth());

        View apply = findViewById(R.id.btn_apply_config);
        apply.setOnClickListener(v -> apply());
        ViewGroup actions = (ViewGroup) apply.getParent();
        actions.addView(button("清空排班", v -> clearRange()), actions.indexOfChild(apply) + 1);
        findViewById(R.id.btn_save_config).setOnClickListener(v -> saveFile());
        findViewById(R.id.btn_load_config).setOnClickListener(v -> loadFile());
        findViewById(R.id.btn_reset_default).setOnClickListener(v -> confirm("恢复默认设置",
                new String[]{"班次、循环和范围都回到默认值"}, () -> {
                    replaceConfig(ScheduleConfig.defaults());
                    toast("已恢复默认设置");
                }));
        bind();
    }

    /** Row click: loads the shift into the editor, so that saving updates it. */
    static void onShiftRowClick(CycleSetupActivity a, EditText name, String shiftId,
                                EditText time, Runnable[] editHolder, View view) {
        ScheduleConfig.Shift shift = a.config.findShift(shiftId);
        a.editingId = shiftId;
        name.setText(shift.name);
        time.setText(shift.time);
        a.alarmSwitch.setChecked(shift.alarmEnabled);
        a.leadEdit.setText(String.valueOf(shift.alarmLead));
    }

    /** Row long click: deletes the shift and its alarm after a confirmation. */
    static boolean onShiftRowLongClick(CycleSetupActivity a, EditText name, String shiftId,
                                       EditText time, Runnable[] editHolder, View view) {
        a.confirm("删除班次", new String[]{a.config.shiftName(shiftId), "它的提醒一起删除，循环里的这一班也会去掉"}, () -> {
            a.config.shifts.remove(a.config.findShift(shiftId));
            AlarmScheduler.remove(a, "custom_shift_" + shiftId);
            if (shiftId.equals(a.editingId)) a.clearEditor();
            a.shiftsChanged();
            editHolder[0].run();
        });
        return true;
    }

    private void saveShift() {
        String name = nameEdit.getText().toString().trim();
        String time = timeEdit.getText().toString().trim();
        if (name.isEmpty()) {
            toast("请填写班次名称");
            return;
        }
        if (ScheduleConfig.parseRange(time) == null) {
            toast("时间格式应为 HH:MM-HH:MM");
            return;
        }
        ScheduleConfig.Shift shift = config.findShift(editingId);
        if (shift == null) {
            shift = new ScheduleConfig.Shift("shift_" + System.currentTimeMillis(), name, "other", time,
                    ScheduleConfig.SHIFT_COLORS[config.shifts.size() % ScheduleConfig.SHIFT_COLORS.length]);
            config.shifts.add(shift);
        }
        shift.name = name;
        shift.time = time;
        shift.alarmEnabled = alarmSwitch.isChecked();
        try {
            shift.alarmLead = Integer.parseInt(leadEdit.getText().toString());
        } catch (NumberFormatException e) {
            shift.alarmLead = 15;
        }
        shiftsChanged();
        clearEditor();
        refresh();
        toast("已保存班次 " + name);
    }

    /** Keeps the round, ShiftTypes, the saved config and each shift's alarm in step with the shifts. */
    private void shiftsChanged() {
        config.syncRoundsWithShifts();
        for (ScheduleConfig.Shift shift : config.shifts) {
            int color = Color.parseColor(shift.color);
            ShiftTypes.saveDefinition(this, shift.id, shift.name, color, shift.time, shift.kind);
            String start = shift.time.split("-")[0];
            // Repeat 4 fires only on days whose plan holds this shift.
            AlarmScheduler.save(this, new AlarmItem("custom_shift_" + shift.id, shift.name, start,
                    shift.alarmEnabled, color, shift.id, shift.alarmLead, 4, "", start));
        }
        config.save(this);
        AlarmScheduler.scheduleAll(this);
    }

    /**
     * A loaded or reset setup drops the alarms of the shifts it no longer holds, then goes through
     * shiftsChanged, which rewrites and re-arms the alarms of the shifts it keeps.
     */
    private void replaceConfig(ScheduleConfig next) {
        for (ScheduleConfig.Shift shift : config.shifts) {
            if (next.findShift(shift.id) == null) AlarmScheduler.remove(this, "custom_shift_" + shift.id);
        }
        config = next;
        shiftsChanged();
        bind();
    }

    private void clearEditor() {
        editingId = null;
        nameEdit.setText("");
        timeEdit.setText("");
        alarmSwitch.setChecked(false);
        leadEdit.setText("15");
    }

    /** Picks the shift of cycle day index; an index past the end appends a day. */
    private void pickDay(int index) {
        List<String> ids = new ArrayList<>();
        for (ScheduleConfig.Shift shift : config.shifts) ids.add(shift.id);
        ids.add(ScheduleConfig.REST_ID);
        String[] names = new String[ids.size()];
        for (int i = 0; i < names.length; i++) names[i] = config.shiftName(ids.get(i));
        DialogHelper.show(this, DialogHelper.builder(this, "第 " + (index + 1) + " 天", DialogHelper.BLUE)
                .setItems(names, (d, which) -> {
                    List<String> days = config.rounds.get(0).shiftIds;
                    if (index < days.size()) days.set(index, ids.get(which));
                    else days.add(ids.get(which));
                    changed();
                }));
    }

    /** Sets startDate and endDate to the whole month, or with rangeType 1 the whole year, of day. */
    private void setRange(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        if (config.rangeType == 1) start.set(Calendar.MONTH, Calendar.JANUARY);
        Calendar end = (Calendar) start.clone();
        end.add(config.rangeType == 1 ? Calendar.YEAR : Calendar.MONTH, 1);
        end.add(Calendar.DAY_OF_MONTH, -1);
        config.startDate = Prefs.dateKey(start);
        config.endDate = Prefs.dateKey(end);
    }

    private void step(int delta) {
        Calendar day = Prefs.parseDate(config.startDate);
        day.add(config.rangeType == 1 ? Calendar.YEAR : Calendar.MONTH, delta);
        setRange(day);
        changed();
    }

    private void pickDate(boolean start) {
        Calendar day = Prefs.parseDate(start ? config.startDate : config.endDate);
        DialogHelper.show(this, new DatePickerDialog(this, (picker, y, m, d) -> {
            String key = Prefs.dateKey(new GregorianCalendar(y, m, d));
            if (start) config.startDate = key;
            else config.endDate = key;
            changed();
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
    }

    /** Months are counted as year * 12 + zero-based month, the form kept in specificMonth. */
    private static int monthIndex(String date) {
        Calendar day = Prefs.parseDate(date);
        return day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
    }

    private static String monthLabel(int month) {
        return String.format(Locale.US, "%d年%02d月", month / 12, month % 12 + 1);
    }

    /** specificMonth when it lies in the range, otherwise the range's first month. */
    private int shownMonth() {
        int first = monthIndex(config.startDate);
        int m = config.specificMonth;
        return m >= first && m <= monthIndex(config.endDate) ? m : first;
    }

    private void pickMonth() {
        int first = monthIndex(config.startDate);
        String[] months = new String[Math.max(1, monthIndex(config.endDate) - first + 1)];
        for (int i = 0; i < months.length; i++) months[i] = monthLabel(first + i);
        DialogHelper.show(this, DialogHelper.builder(this, "选择月份", DialogHelper.PURPLE)
                .setItems(months, (d, which) -> {
                    config.specificMonth = first + which;
                    changed();
                }));
    }

    private List<Calendar> rangeDays() {
        List<Calendar> days = new ArrayList<>();
        Calendar end = Prefs.parseDate(config.endDate);
        for (Calendar day = Prefs.parseDate(config.startDate); !day.after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add((Calendar) day.clone());
        }
        return days;
    }

    private void apply() {
        config.save(this);
        Calendar start = Prefs.parseDate(config.startDate);
        Calendar end = Prefs.parseDate(config.endDate);
        ScheduleConfig.autoBackup(this, config.startDate + " 至 " + config.endDate + "，"
                + config.shifts.size() + " 个班次，循环 " + config.totalDays() + " 天");
        ScheduleConfig.clearPlan(this, start, end);
        List<String> sequence = config.daySequence();
        int next = 0;
        for (Calendar day : rangeDays()) {
            if (config.isScheduledDay(day)) {
                ScheduleConfig.savePlan(this, day, sequence.get(next++ % sequence.size()));
            }
        }
        toast("已排班 " + ScheduleConfig.countScheduledDays(this, start, end) + " 天");
        ScheduleWidgetProvider.refresh(this);
        AlarmScheduler.scheduleAll(this);
        refresh();
    }

    private void clearRange() {
        confirm("清空排班", new String[]{config.startDate + " 至 " + config.endDate,
                "自动排班和手动调整都会清除，这些天不再排班"}, () -> {
                    Calendar start = Prefs.parseDate(config.startDate);
                    Calendar end = Prefs.parseDate(config.endDate);
                    ScheduleConfig.clearPlan(this, start, end);
                    Prefs.clearOverrides(this, start, end);
                    Prefs.setNoScheduleRange(this, start, end, true);
                    ScheduleWidgetProvider.refresh(this);
                    refresh();
                    toast("已清空排班");
                });
    }

    private void saveFile() {
        EditText input = new EditText(this);
        input.setText(ConfigStore.defaultConfigName());
        DialogHelper.show(this, DialogHelper.builder(this, "保存设置到文件", DialogHelper.GREEN)
                .setView(input)
                .setPositiveButton("保存", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        toast("文件名不能为空");
                        return;
                    }
                    config.save(this);
                    String path = ConfigStore.combine(ConfigStore.defaultDir(this).getAbsolutePath(), name);
                    toast(ConfigStore.write(path, ConfigStore.configText(this))
                            ? "已保存 " + ConfigStore.nameOf(path) + "\n文件夹：" + ConfigStore.dirOf(path)
                            : "保存失败");
                })
                .setNegativeButton("取消", null));
    }

    private void loadFile() {
        String dir = ConfigStore.defaultDir(this).getAbsolutePath();
        String[] names = ConfigStore.listJsonFiles(dir);
        if (names.length == 0) {
            toast("文件夹里没有设置文件");
            return;
        }
        DialogHelper.show(this, DialogHelper.builder(this, "读取设置文件", DialogHelper.BLUE)
                .setItems(names, (d, which) -> {
                    ScheduleConfig loaded;
                    try {
                        loaded = ScheduleConfig.fromJson(new JSONObject(ConfigStore.read(ConfigStore.combine(dir, names[which]))));
                    } catch (Exception e) {
                        toast("无法解析文件 " + names[which]);
                        return;
                    }
                    loaded.normalizeForLoad();
                    replaceConfig(loaded);
                    toast("已读取 " + names[which]);
                }));
    }

    private void confirm(String title, String[] lines, Runnable onOk) {
        DialogHelper.show(this, DialogHelper.builder(this, title, DialogHelper.RED)
                .setView(DialogHelper.confirmContent(this, "确定" + title + "？", lines, null, DialogHelper.RED))
                .setPositiveButton("确定", (d, w) -> onOk.run())
                .setNegativeButton("取消", null));
    }

    private void changed() {
        config.save(this);
        refresh();
    }

    /** Puts the config's range type and day kinds into their views, then redraws the rest. */
    private void bind() {
        RadioGroup range = findViewById(R.id.rg_range_type);
        range.check(config.rangeType == 1 ? R.id.rb_year : config.rangeType == 2 ? R.id.rb_custom : R.id.rb_month);
        check(R.id.cb_var_workday).setChecked(config.varWorkday);
        check(R.id.cb_var_weekend).setChecked(config.varWeekend);
        check(R.id.cb_var_holiday).setChecked(config.varHoliday);
        check(R.id.cb_var_specific).setChecked(config.varSpecific);
        clearEditor();
        refresh();
    }

    private void refresh() {
        LinearLayout shiftList = findViewById(R.id.shift_list);
        shiftList.removeAllViews();
        for (ScheduleConfig.Shift shift : config.shifts) {
            View row = getLayoutInflater().inflate(R.layout.item_shift_row, shiftList, false);
            row.findViewById(R.id.shift_color_dot).setBackground(DialogHelper.tinted(this, shift.color, 6));
            ((TextView) row.findViewById(R.id.shift_name_text)).setText(shift.name);
            ((TextView) row.findViewById(R.id.shift_time_text)).setText(shift.time + "　"
                    + ScheduleConfig.durationText(shift.time)
                    + (shift.alarmEnabled ? "　提前 " + shift.alarmLead + " 分提醒" : ""));
            row.setOnClickListener(new ShiftRowClickListener(this, nameEdit, shift.id, timeEdit, editHolder));
            row.setOnLongClickListener(new ShiftRowLongClickListener(this, nameEdit, shift.id, timeEdit, editHolder));
            shiftList.addView(row);
        }
        text(R.id.tv_shift_count, "共 " + config.shifts.size() + " 个");

        LinearLayout roundList = findViewById(R.id.round_list);
        roundList.removeAllViews();
        List<String> days = config.daySequence();
        for (int i = 0; i < days.size(); i++) {
            int index = i;
            DialogHelper.row(this, roundList, "第 " + (i + 1) + " 天　" + config.shiftName(days.get(i)),
                    config.shiftColor(days.get(i)), 15);
            View entry = roundList.getChildAt(i);
            entry.setPadding(0, ShiftTypes.dp(this, 5), 0, ShiftTypes.dp(this, 5));
            entry.setOnClickListener(v -> pickDay(index));
            entry.setOnLongClickListener(v -> {
                List<String> ids = config.rounds.get(0).shiftIds;
                // The cycle keeps at least one day, as normalize does.
                if (ids.size() > 1) {
                    ids.remove(index);
                    changed();
                }
                return true;
            });
        }
        TextView addDay = label("＋ 添加一天");
        addDay.setTextColor(Color.parseColor(DialogHelper.GREEN));
        addDay.setPadding(0, ShiftTypes.dp(this, 8), 0, ShiftTypes.dp(this, 4));
        addDay.setOnClickListener(v -> pickDay(days.size()));
        roundList.addView(addDay);
        text(R.id.tv_round_count, "共 " + config.totalDays() + " 天");

        int type = config.rangeType;
        Calendar start = Prefs.parseDate(config.startDate);
        text(R.id.month_text, monthLabel(monthIndex(config.startDate))).setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        text(R.id.year_text, start.get(Calendar.YEAR) + "年").setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_date_prev).setVisibility(type < 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_date_next).setVisibility(type < 2 ? View.VISIBLE : View.GONE);
        text(R.id.btn_start_date, "开始 " + config.startDate).setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        text(R.id.btn_end_date, "结束 " + config.endDate).setVisibility(type == 2 ? View.VISIBLE : View.GONE);

        LinearLayout grid = findViewById(R.id.specific_date_grid);
        grid.removeAllViews();
        int month = shownMonth();
        text(R.id.btn_scope_pick, monthLabel(month) + " ▾");
        LinearLayout row = row(grid);
        for (String weekday : new String[]{"一", "二", "三", "四", "五", "六", "日"}) cell(row, weekday);
        Calendar day = new GregorianCalendar(month / 12, month % 12, 1);
        int blanks = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int max = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < (blanks + max + 6) / 7 * 7; i++) {
            if (i % 7 == 0) row = row(grid);
            TextView cell = cell(row, "");
            int date = i - blanks + 1;
            if (date < 1 || date > max) continue;
            day.set(Calendar.DAY_OF_MONTH, date);
            String key = Prefs.dateKey(day);
            if (config.isSpecific(key)) {
                ScheduleConfig.SpecificDate specific = config.findSpecific(key);
                cell.setText(date + "\n" + specific.typeLabel());
                cell.setBackground(DialogHelper.tinted(this, specific.work ? "#D6F0DF" : "#FBE1E1", 6));
            } else {
                cell.setText(String.valueOf(date));
            }
            cell.setOnClickListener(v -> {
                config.cycleSpecific(key);
                changed();
            });
        }

        int scheduled = 0;
        for (Calendar d : rangeDays()) if (config.isScheduledDay(d)) scheduled++;
        text(R.id.stat_title, "统计　" + config.startDate + " 至 " + config.endDate);
        String[] stats = {"班次", String.valueOf(config.shifts.size()), "循环天数", String.valueOf(config.totalDays()),
                "指定排班", String.valueOf(config.specificWorkCount()), "指定不排班", String.valueOf(config.specificOffCount()),
                "可排班日", String.valueOf(scheduled), "已排班",
                String.valueOf(ScheduleConfig.countScheduledDays(this, start, Prefs.parseDate(config.endDate)))};
        LinearLayout statGrid = findViewById(R.id.stat_grid);
        statGrid.removeAllViews();
        for (int i = 0; i < stats.length; i += 2) {
            if (i % 6 == 0) row = row(statGrid);
            cell(row, stats[i] + "\n" + stats[i + 1]).setBackground(DialogHelper.tinted(this, "#F6FAF7", 8));
        }
    }

    private CheckBox check(int id) {
        return findViewById(id);
    }

    private TextView text(int id, String value) {
        TextView view = findViewById(id);
        view.setText(value);
        return view;
    }

    private TextView label(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(15);
        return view;
    }

    private EditText edit(LinearLayout parent, String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setSingleLine();
        parent.addView(edit);
        return edit;
    }

    private Button button(String value, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(value);
        button.setOnClickListener(listener);
        return button;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        parent.addView(row);
        return row;
    }

    /** A grid cell: one seventh or one third of its row, text centred. */
    private TextView cell(LinearLayout row, String value) {
        TextView cell = label(value);
        cell.setTextSize(13);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, ShiftTypes.dp(this, 6), 0, ShiftTypes.dp(this, 6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        int m = ShiftTypes.dp(this, 2);
        params.setMargins(m, m, m, m);
        row.addView(cell, params);
        return cell;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
