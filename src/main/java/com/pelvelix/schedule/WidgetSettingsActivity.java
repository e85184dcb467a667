/*
 * Settings screen for the home-screen widget's look, built in code. It shows WidgetPrefs' stored
 * choices as radio groups (text size, background opacity, spacing, border colour, width and
 * opacity) plus a border switch, and a preview of one day cell that follows the current choices.
 * 保存 stores them through WidgetPrefs and redraws every placed widget; 恢复默认 writes the defaults,
 * shows them and redraws the widget.
 */
package com.pelvelix.schedule;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class WidgetSettingsActivity extends Activity {
    RadioGroup scale, alpha, spacing, strokeColor, strokeWidth, strokeAlpha;
    CheckBox strokeOn;
    Button save, reset;
    TextView previewWeek, previewDay, previewShift;
    private LinearLayout preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The same 14 dp value pads the whole page, and the preview cell uses it again with half
        // of it top and bottom.
        int pad = ShiftTypes.dp(this, 14);
        root.setPadding(pad, pad, pad, pad);
        root.addView(DialogHelper.titleView(this, "小组件设置", DialogHelper.GREEN));
        scale = group(root, "字号", WidgetPrefs.SCALE_LABELS);
        alpha = group(root, "背景透明度", WidgetPrefs.ALPHA_LABELS);
        spacing = group(root, "行距", WidgetPrefs.SPACING_LABELS);
        strokeOn = new CheckBox(this);
        strokeOn.setText("显示外框");
        // Ticking the box only redraws the preview. Nothing reaches WidgetPrefs until 保存 is
        // pressed.
        strokeOn.setOnCheckedChangeListener((v, on) -> updatePreview());
        root.addView(strokeOn);
        strokeColor = group(root, "外框颜色", WidgetPrefs.STROKE_COLOR_LABELS);
        strokeWidth = group(root, "外框粗细", WidgetPrefs.STROKE_WIDTH_LABELS);
        strokeAlpha = group(root, "外框透明度", WidgetPrefs.STROKE_ALPHA_LABELS);

        // The preview is the cell whose background updatePreview swaps on each change, and its
        // three texts are the ones it resizes.
        preview = new LinearLayout(this);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setGravity(Gravity.CENTER_HORIZONTAL);
        preview.setPadding(pad, pad / 2, pad, pad / 2);
        previewWeek = previewText(preview, "今天");
        // The day of the month is zero-padded to two digits, so the 5th shows as "05". Locale.US
        // keeps the digits ASCII.
        previewDay = previewText(preview, String.format(Locale.US, "%02d",
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        previewShift = previewText(preview, "白班");
        LinearLayout previewBox = DialogHelper.card(this);
        previewBox.setGravity(Gravity.CENTER_HORIZONTAL);
        // WRAP_CONTENT makes the drawn border hug the three texts instead of stretching across the
        // card.
        previewBox.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(previewBox);

        save = new Button(this);
        save.setText("保存");
        save.setOnClickListener(v -> {
            // Indexes are stored, not sizes or colours. WidgetPrefs turns them back into values
            // when the widget is drawn.
            WidgetPrefs.save(this, index(scale), index(alpha), index(spacing));
            WidgetPrefs.saveStroke(this, strokeOn.isChecked(), index(strokeColor),
                    index(strokeWidth), index(strokeAlpha));
            // The widgets are refreshed after both stores, so the redraw reads the new stroke
            // values as well as scale, alpha and spacing.
            ScheduleWidgetProvider.refresh(this);
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        });
        reset = new Button(this);
        reset.setText("恢复默认");
        reset.setOnClickListener(v -> {
            // The defaults are written first so that showStored then checks the default buttons
            // and redraws the preview from them.
            WidgetPrefs.reset(this);
            showStored();
            ScheduleWidgetProvider.refresh(this);
        });
        root.addView(save);
        root.addView(reset);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // This runs last because checking a button fires updatePreview, which needs the preview
        // texts, the preview layout and strokeOn to exist already.
        showStored();
    }

    /** A titled card holding one row of choices; the row scrolls sideways when it is too wide. */
    private RadioGroup group(LinearLayout root, String title, String[] labels) {
        LinearLayout box = DialogHelper.card(this);
        TextView head = new TextView(this);
        head.setText(title);
        head.setTextColor(Color.parseColor("#33443A"));
        box.addView(head);
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        // There is one button per label, in label order, so a button's position in the group
        // equals the index stored for that label.
        for (String label : labels) {
            RadioButton button = new RadioButton(this);
            button.setText(label);
            group.addView(button);
        }
        // This fires on every change of the checked button, including the ones select makes from
        // showStored, so the preview always tracks the buttons.
        group.setOnCheckedChangeListener((g, id) -> updatePreview());
        // A row of buttons wider than the screen scrolls sideways instead of being cut off.
        HorizontalScrollView row = new HorizontalScrollView(this);
        row.addView(group);
        box.addView(row);
        root.addView(box);
        return group;
    }

    private TextView previewText(LinearLayout cell, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        cell.addView(tv);
        return tv;
    }

    /**
     * The checked button's id is mapped back to its position among the group's children, which is
     * the index WidgetPrefs works with. With nothing checked the id is -1, no child matches, and
     * the result is -1.
     */
    private static int index(RadioGroup group) {
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    /**
     * The index must be a valid child position. Checking the button unchecks the group's previous
     * choice and fires the group's listener.
     */
    private static void select(RadioGroup group, int index) {
        ((RadioButton) group.getChildAt(index)).setChecked(true);
    }

    /**
     * Each group is set to its stored choice. The final updatePreview covers the case where every
     * stored choice was already checked, so no listener fired.
     */
    private void showStored() {
        select(scale, WidgetPrefs.textScaleIndex(this));
        select(alpha, WidgetPrefs.bgAlphaIndex(this));
        select(spacing, WidgetPrefs.spacingIndex(this));
        strokeOn.setChecked(WidgetPrefs.strokeOn(this));
        select(strokeColor, WidgetPrefs.strokeColorIndex(this));
        select(strokeWidth, WidgetPrefs.strokeWidthIndex(this));
        select(strokeAlpha, WidgetPrefs.strokeAlphaIndex(this));
        updatePreview();
    }

    /** Sizes the cell's texts as WidgetPrefs.applyDay does and draws the chosen border round it. */
    private void updatePreview() {
        // The base sizes 10, 17 and 11 sp are each multiplied by one factor. For example, a factor
        // of 1.2 makes the day number 20.4 sp.
        float factor = WidgetPrefs.textScaleFactorFor(index(scale));
        previewWeek.setTextSize(10f * factor);
        previewDay.setTextSize(17f * factor);
        previewShift.setTextSize(11f * factor);
        // A fresh drawable is built on each call, so switching the border off leaves no stroke
        // from an earlier preview.
        GradientDrawable bg = DialogHelper.tinted(this, "#4A5A50", 8);
        if (strokeOn.isChecked()) {
            // The width is the chosen index plus one in dp: the first choice draws 1 dp and the
            // third 3 dp. The colour combines the colour and opacity choices.
            bg.setStroke(ShiftTypes.dp(this, index(strokeWidth) + 1),
                    WidgetPrefs.strokeColorWithAlpha(index(strokeColor), index(strokeAlpha)));
        }
        preview.setBackground(bg);
    }
}
