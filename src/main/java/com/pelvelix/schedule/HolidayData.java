/*
 * Answers whether a calendar day lies inside a statutory holiday range, and whether it is a
 * weekend day scheduled as a workday. It does this by turning the day into a Prefs.dateKey string
 * and scanning two static tables.
 */
package com.pelvelix.schedule;

import java.util.Calendar;

/**
 * 法定节假日与调休补班数据。
 * 这是硬编码静态表，目前只含 2026 年；用到新年份的假日时在此追加即可。
 */
final class HolidayData {

    // 每条：{假日名, 开始日期, 结束日期}，"yyyy-MM-dd"，用字符串比较日期段
    private static final String[][] HOLIDAYS = {
            // —— 2026 年 ——
            {"元旦", "2026-01-01", "2026-01-03"},
            {"春节", "2026-02-15", "2026-02-23"},
            {"清明节", "2026-04-04", "2026-04-06"},
            {"劳动节", "2026-05-01", "2026-05-05"},
            {"端午节", "2026-06-19", "2026-06-21"},
            {"中秋节", "2026-09-25", "2026-09-27"},
            {"国庆节", "2026-10-01", "2026-10-07"},
    };

    // 2026 年调休补班日（周末被安排上班），格式 "yyyy-MM-dd"
    private static final String[] MAKEUP_WORKDAYS = {
            "2026-01-04", // 周日
            "2026-02-14", // 周六
            "2026-02-28", // 周六
            "2026-05-09", // 周六
            "2026-09-20", // 周日
            "2026-10-10", // 周六
    };

    private HolidayData() {
    }

    /** 该日是否为法定节假日休息日。调休补班日不算。 */
    static boolean isHolidayRest(Calendar day) {
        return holidayName(day) != null;
    }

    /** 该日所属节假日名称，不是假日返回 null */
    static String holidayName(Calendar day) {
        String key = Prefs.dateKey(day);
        for (String[] h : HOLIDAYS) {
            // Ranges are inclusive at both ends, and string comparison matches date order because
            // keys are zero-padded year-month-day; the first matching row supplies the name.
            if (key.compareTo(h[1]) >= 0 && key.compareTo(h[2]) <= 0) return h[0];
        }
        return null;
    }

    /** 该日是否为调休补班日（值周六/周日却需要上班） */
    static boolean isMakeupWorkday(Calendar day) {
        String key = Prefs.dateKey(day);
        // Only an exact key match counts; the holiday table is not consulted here.
        for (String s : MAKEUP_WORKDAYS) if (key.equals(s)) return true;
        return false;
    }
}
