/*
 * Builds the styled dialog pieces used across the app: a colored title bar with rounded top
 * corners, a white rounded window background, light rounded content cards with dotted text rows,
 * and a tinted warning label. A caller usually gets a builder from builder() and sets its content,
 * for example from confirmContent. It then shows it through a show overload so decorate runs on
 * the shown dialog. Sizes all go through ShiftTypes.dp, and colors are hex strings read with
 * Color.parseColor.
 */
package com.pelvelix.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 美化版对话框工具：彩色标题条 + 圆角内容卡片。
 */
final class DialogHelper {
    private DialogHelper() {}

    // 预设主题色
    static final String BLUE = "#4A6FE8";
    /**
     * GREEN is also the fallback title color in titleView and the dot color of the info card in
     * confirmContent.
     */
    static final String GREEN = "#35B86B";
    static final String ORANGE = "#FF9F1C";
    static final String RED = "#E05C5C";
    static final String PURPLE = "#8A5CE0";
    static final String CYAN = "#23B3AB";

    /** 彩色标题条 */
    static TextView titleView(Context context, String title, String colorHex) {
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(19);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ShiftTypes.dp(context, 18);
        tv.setPadding(pad, ShiftTypes.dp(context, 13), pad, ShiftTypes.dp(context, 13));
        GradientDrawable bg = new GradientDrawable();
        int c;
        // A bad or null colorHex makes Color.parseColor throw, which is caught here so the title
        // falls back to GREEN. The other helpers in this class parse colors without this guard.
        try { c = Color.parseColor(colorHex); } catch (Exception e) { c = Color.parseColor(GREEN); }
        bg.setColor(c);
        float r = ShiftTypes.dp(context, 14);
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded and the bottom edge meets the content square.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        tv.setBackground(bg);
        return tv;
    }

    /** 带彩色标题的 AlertDialog.Builder */
    static AlertDialog.Builder builder(Context context, String title, String colorHex) {
        // The colored bar is installed as the custom title; content and buttons are left for the
        // caller to add.
        return new AlertDialog.Builder(context).setCustomTitle(titleView(context, title, colorHex));
    }

    /** 让 Dialog 根窗口背景是圆角白卡 */
    static void decorate(Context context, AlertDialog dialog) {
        // A dialog without a window is returned from undecorated rather than failing.
        if (dialog.getWindow() == null) return;
        GradientDrawable root = new GradientDrawable();
        root.setColor(Color.WHITE);
        root.setCornerRadius(ShiftTypes.dp(context, 14));
        int m = ShiftTypes.dp(context, 2);
        // The InsetDrawable leaves a margin of m on every side between the window edge and the
        // white rounded card.
        dialog.getWindow().setBackgroundDrawable(new InsetDrawable(root, m));
    }

    /**
     * Shows the builder's dialog first and restyles its window afterwards, returning the shown
     * dialog.
     */
    static AlertDialog show(Context context, AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        decorate(context, dialog);
        return dialog;
    }

    /**
     * Same order for an already created dialog: show, then decorate.
     */
    static AlertDialog show(Context context, AlertDialog dialog) {
        dialog.show();
        decorate(context, dialog);
        return dialog;
    }

    /* ---------- 内部工具 ---------- */

    /** 圆角浅底内容卡 */
    static LinearLayout card(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F6FAF7"));
        bg.setCornerRadius(ShiftTypes.dp(context, 10));
        box.setBackground(bg);
        int pad = ShiftTypes.dp(context, 12);
        box.setPadding(pad, ShiftTypes.dp(context, 10), pad, ShiftTypes.dp(context, 10));
        // The card fills the parent's width and wraps its height. The bottom margin keeps stacked
        // cards apart, and these params assume a LinearLayout parent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ShiftTypes.dp(context, 8);
        box.setLayoutParams(lp);
        return box;
    }

    /** 一列带彩点的说明行 */
    static void row(Context context, LinearLayout box, String text, String dot, int textSize) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView pt = new TextView(context);
        pt.setText("●");
        pt.setTextSize(10);
        pt.setTextColor(Color.parseColor(dot));
        line.addView(pt, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(textSize);
        tv.setTextColor(Color.parseColor("#33443A"));
        // Zero width with weight 1 gives the text all the width left after the dot, so long lines
        // wrap instead of running past the row.
        line.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        tv.setPadding(ShiftTypes.dp(context, 6), ShiftTypes.dp(context, 2), 0, ShiftTypes.dp(context, 2));
        box.addView(line);
    }

    /** 确认对话框的美化内容区：标题 + 列表卡，外加可选的信息卡 */
    static LinearLayout confirmContent(Context context, String warningTitle, String[] lines, String info,
                                       String mainColor) {
        LinearLayout host = new LinearLayout(context);
        host.setOrientation(LinearLayout.VERTICAL);
        int pad = ShiftTypes.dp(context, 18);
        host.setPadding(pad, ShiftTypes.dp(context, 4), pad, 0);
        LinearLayout list = card(context);
        TextView head = new TextView(context);
        head.setText(warningTitle);
        head.setTextSize(15);
        head.setTextColor(Color.parseColor(mainColor == null ? RED : mainColor));
        head.setTypeface(null, Typeface.BOLD);
        list.addView(head);
        // Each entry becomes one dotted row in the accent color; lines must not be null, and an
        // empty array leaves a card holding only the heading.
        for (String s : lines) row(context, list, s, mainColor == null ? RED : mainColor, 12);
        host.addView(list);
        // The second card is added only when info has text; null or empty info leaves just the
        // list card.
        if (info != null && !info.isEmpty()) {
            LinearLayout stats = card(context);
            row(context, stats, info, GREEN, 12);
            host.addView(stats);
        }
        return host;
    }

    /**
     * Returns a label with a fixed notice prefix on a lightly tinted background with 8 dp corners
     * from tinted.
     */
    static TextView warning(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText("注意：" + text);
        tv.setTextSize(14);
        tv.setTextColor(Color.parseColor("#B23B3B"));
        tv.setBackground(tinted(context, "#FDEDED", 8));
        tv.setPadding(ShiftTypes.dp(context, 10), ShiftTypes.dp(context, 8),
                ShiftTypes.dp(context, 10), ShiftTypes.dp(context, 8));
        return tv;
    }

    /**
     * Shared factory for a solid rounded background; radiusDp goes through ShiftTypes.dp before
     * use.
     */
    static GradientDrawable tinted(Context context, String color, int radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(color));
        bg.setCornerRadius(ShiftTypes.dp(context, radiusDp));
        return bg;
    }
}
