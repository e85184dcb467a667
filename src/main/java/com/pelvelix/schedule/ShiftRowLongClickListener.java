/*
 * Long-click listener holding a CycleSetupActivity, two EditText fields, a string and a Runnable
 * array from its constructor. Each long click passes them and the pressed view to a static method
 * of CycleSetupActivity and returns its boolean, which tells Android whether the long click was
 * consumed.
 */
package com.pelvelix.schedule;

import android.view.View;
import android.widget.EditText;

public final class ShiftRowLongClickListener implements View.OnLongClickListener {
    public final CycleSetupActivity activity;
    public final EditText nameEdit;
    public final String shiftId;
    public final EditText timeEdit;
    public final Runnable[] editHolder;

    public ShiftRowLongClickListener(CycleSetupActivity activity, EditText nameEdit, String shiftId, EditText timeEdit, Runnable[] editHolder) {
        this.activity = activity;
        this.nameEdit = nameEdit;
        this.shiftId = shiftId;
        this.timeEdit = timeEdit;
        this.editHolder = editHolder;
    }

    @Override
    public final boolean onLongClick(View view) {
        return CycleSetupActivity.onShiftRowLongClick(this.activity, this.nameEdit, this.shiftId, this.timeEdit, this.editHolder, view);
    }
}
