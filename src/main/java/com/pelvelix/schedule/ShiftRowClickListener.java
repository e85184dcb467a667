/*
 * Click listener holding the same five values as the long-click listener: a CycleSetupActivity,
 * two EditText fields, a string and a Runnable array. Each click forwards them with the clicked
 * view to a static method of CycleSetupActivity.
 */
package com.pelvelix.schedule;

import android.view.View;
import android.widget.EditText;

public final class ShiftRowClickListener implements View.OnClickListener {
    public final CycleSetupActivity activity;
    public final EditText nameEdit;
    public final String shiftId;
    public final EditText timeEdit;
    public final Runnable[] editHolder;

    public ShiftRowClickListener(CycleSetupActivity activity, EditText nameEdit, String shiftId, EditText timeEdit, Runnable[] editHolder) {
        this.activity = activity;
        this.nameEdit = nameEdit;
        this.shiftId = shiftId;
        this.timeEdit = timeEdit;
        this.editHolder = editHolder;
    }

    @Override
    public final void onClick(View view) {
        CycleSetupActivity.onShiftRowClick(this.activity, this.nameEdit, this.shiftId, this.timeEdit, this.editHolder, view);
    }
}
