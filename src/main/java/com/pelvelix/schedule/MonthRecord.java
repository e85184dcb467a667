/*
 * Archives one month's schedule as a text report plus a PNG snapshot of the calendar view, both
 * written to ConfigStore.defaultDir. save builds the report from ScheduleConfig and Prefs, renders
 * the image, and sets a per-month done flag in Prefs. ensureSaved uses that flag so each month is
 * archived automatically at most once. Both files share a base name made from year and month, so
 * saving a month again overwrites them. Months are zero-based as in Calendar and shown plus one.
 */
package com.pelvelix.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 月度排班归档：同时保存「排班实录.txt」和「最终排班图.png」。
 * ensureSaved 在当月最后一天保存当月，或在当月 3 号前补存上个月；
 * 也可随时调用 forceSave 保存指定月份（不受防重复标记限制）。
 */
final class MonthRecord {

    private MonthRecord() {
    }

    /** 自动补存：当月最后一天存当月，当月 ≤3 号时补存上个月；该月已存过就不再存 */
    static Result ensureSaved(Context context, View monthView) {
        // Example: on day 2 with no done flag for the previous month, the first branch is skipped
        // and the previous month is found by stepping back from day 1. In January this crosses
        // into December of the prior year.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int today = now.get(Calendar.DAY_OF_MONTH);
        int actualLast = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);

        // On the last day only the current month is considered; a null result means nothing was
        // due, the month was already done, or saving failed.
        if (today == actualLast && !isDone(context, year, month)) {
            return save(context, year, month, monthView);
        }
        if (today <= 3) {
            Calendar prev = new GregorianCalendar(year, month, 1);
            prev.add(Calendar.MONTH, -1);
            int py = prev.get(Calendar.YEAR);
            int pm = prev.get(Calendar.MONTH);
            if (!isDone(context, py, pm)) return save(context, py, pm, monthView);
        }
        return null;
    }

    /** 手动保存，成功后标记已存档 */
    static Result forceSave(Context context, int year, int month, View monthView) {
        Result r = save(context, year, month, monthView);
        if (r != null) markDone(context, year, month);
        return r;
    }

    private static boolean isDone(Context context, int year, int month) {
        // The key uses the unpadded one-based month, so month index 0 produces a key ending in -1.
        return Prefs.getBool(context, "monthrecord.done." + year + "-" + (month + 1), false);
    }

    private static void markDone(Context context, int year, int month) {
        Prefs.put(context, "monthrecord.done." + year + "-" + (month + 1), "true");
    }

    /** 实际写文件。任何一步失败返回 null。 */
    static Result save(Context context, int year, int month, View monthView) {
        String base = year + "年" + (month + 1) + "月排班实录";
        File dir = ConfigStore.defaultDir(context);
        File txt = new File(dir, base + ".txt");
        File png = new File(dir, base + ".png");

        // The text is written first. If the image then fails, the text file stays on disk but the
        // month is not flagged, so a later ensureSaved call tries both again.
        if (!ConfigStore.write(txt.getAbsolutePath(), buildText(context, year, month))) return null;
        if (!writeImage(png.getAbsolutePath(), year, month, monthView)) return null;
        markDone(context, year, month);

        Result result = new Result();
        result.dirPath = dir.getAbsolutePath();
        result.baseName = base;
        result.textPath = txt.getAbsolutePath();
        result.imagePath = png.getAbsolutePath();
        return result;
    }

    private static String buildText(Context context, int year, int month) {
        ScheduleConfig config = ScheduleConfig.load(context);
        StringBuilder sb = new StringBuilder();
        sb.append("叮当排班 · ").append(year).append("年").append(month + 1)
                .append("月排班实录\n生成时间：")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()))
                .append("\n========================================\n【自动排班设置】\n");
        // toString(2) gives indented JSON; if it throws, the compact form is used so the report
        // still includes the settings.
        try {
            sb.append(config.toJson().toString(2));
        } catch (Exception exception) {
            sb.append(config.toJson().toString());
        }
        sb.append("\n周期起点：").append(Prefs.get(context, "cycle.start", ""))
                .append("   终点：").append(Prefs.get(context, "cycle.end", ""))
                .append("\n轮转顺序：").append(Prefs.get(context, "cycle.order", ""))
                .append("\n========================================\n【最终排班表】\n");

        int days = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, hence the -1 index into this
        // Sunday-first array.
        String[] weeks = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        for (int day = 1; day <= days; day++) {
            Calendar d = new GregorianCalendar(year, month, day);
            String shiftId = effectiveShift(context, d);
            // An empty effective shift prints as no shift with no time; otherwise the name and
            // optional time come from the config first and ShiftTypes second.
            String shiftText = shiftId.isEmpty() ? "无班" : shiftName(context, config, shiftId);
            String time = shiftId.isEmpty() ? "" : shiftTime(context, config, shiftId);
            sb.append(String.format(Locale.CHINA, "%02d-%02d", month + 1, day))
                    .append(' ').append(weeks[d.get(Calendar.DAY_OF_WEEK) - 1])
                    .append("  ").append(shiftText);
            if (!time.isEmpty()) sb.append("  (").append(time).append(')');
            String note = Prefs.getNote(context, d);
            if (!note.isEmpty()) sb.append("\n    备注：").append(note.replace("\n", " / "));
            sb.append('\n');
        }

        sb.append("========================================\n【所有手动修改记录】\n");
        List<String> manual = new ArrayList<>();
        // Matches this month's note keys only; substring(5) drops the note. prefix and leaves the
        // date first. Sorting therefore orders entries by day and then by line text, and only note
        // lines containing 手动 are listed.
        String prefix = String.format(Locale.US, "note.%04d-%02d-", year, month + 1);
        for (Map.Entry<String, ?> entry : Prefs.all(context).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            for (String line : String.valueOf(entry.getValue()).split("\n")) {
                if (line.contains("手动")) manual.add(entry.getKey().substring(5) + "  " + line.trim());
            }
        }
        Collections.sort(manual);
        if (manual.isEmpty()) {
            sb.append("（本月暂无手动修改记录）\n");
        } else {
            for (String item : manual) sb.append(item).append('\n');
        }
        return sb.toString();
    }

    /** 有效班次：已有班次优先，无则取排班计划的第一项 */
    private static String effectiveShift(Context context, Calendar date) {
        String manual = Prefs.getShift(context, date);
        // An empty or missing stored shift falls back to the first assignment of
        // ScheduleConfig.plan for the date; with an empty plan the result is the empty string.
        if (manual == null || manual.isEmpty()) {
            Iterator<ScheduleConfig.Assignment> plan = ScheduleConfig.plan(context, date).iterator();
            if (plan.hasNext()) return plan.next().shiftId;
        }
        return manual == null ? "" : manual;
    }

    private static String shiftName(Context context, ScheduleConfig config, String id) {
        // rest is handled before any lookup; an id unknown to both the config and ShiftTypes shows
        // a fixed placeholder name.
        if ("rest".equals(id)) return "休息";
        ScheduleConfig.Shift shift = config.findShift(id);
        if (shift != null) return shift.name;
        String name = ShiftTypes.name(context, id);
        return name == null || name.isEmpty() ? "未设置" : name;
    }

    private static String shiftTime(Context context, ScheduleConfig config, String id) {
        if ("rest".equals(id)) return "";
        ScheduleConfig.Shift shift = config.findShift(id);
        if (shift != null && shift.time != null) return shift.time;
        return ShiftTypes.time(context, id);
    }

    /** 把日历视图画进一张图里（顶部加标题和署名） */
    private static boolean writeImage(String path, int year, int month, View monthView) {
        if (monthView == null) return false;
        // Measured size is preferred, and laid-out size is used when the view has not been
        // measured; zero on both fails the save.
        int width = monthView.getMeasuredWidth() > 0 ? monthView.getMeasuredWidth() : monthView.getWidth();
        int bodyHeight = monthView.getMeasuredHeight() > 0 ? monthView.getMeasuredHeight() : monthView.getHeight();
        if (width <= 0 || bodyHeight <= 0) return false;

        int headerHeight = ShiftTypes.dp(monthView.getContext(), 92);
        // RGB_565 has no alpha channel, so the canvas is filled white before anything is drawn.
        Bitmap bitmap = Bitmap.createBitmap(width, bodyHeight + headerHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.parseColor("#243229"));
        p.setTextSize(ShiftTypes.dp(monthView.getContext(), 21));
        // Text is centered horizontally, with baselines at 62% and 92% of the header height for
        // the title and the signature line.
        canvas.drawText(year + "年" + (month + 1) + "月排班实录 · 最终排班图",
                width / 2f, headerHeight * 0.62f, p);
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(ShiftTypes.dp(monthView.getContext(), 12));
        p.setColor(Color.parseColor("#7C8B82"));
        canvas.drawText("叮当排班 · 自动生成", width / 2f, headerHeight * 0.92f, p);

        canvas.save();
        // Translating by the header height draws the view below the header; save and restore keep
        // that offset from leaking into later drawing.
        canvas.translate(0, headerHeight);
        monthView.draw(canvas);
        canvas.restore();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect; a failed compress or write returns false,
        // which makes save return null.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
        return ConfigStore.writeBytes(path, out.toByteArray());
    }

    static final class Result {
        String dirPath;
        String baseName;
        String textPath;
        String imagePath;
    }
}
