/*
 * Long-click listener holding a CycleSetupActivity, two EditText fields, a string and a Runnable
 * array from its constructor. Each long click passes them and the pressed view to a static method
 * of CycleSetupActivity and returns its boolean, which tells Android whether the long click was
 * consumed.
 */
package com.pelvelix.schedule;

import android.view.View;
import android.widget.EditText;

public final class CycleSetupActivity$$ExternalSyntheticLambda42 implements View.OnLongClickListener {
    public final CycleSetupActivity f$0;
    public final EditText f$1;
    public final String f$2;
    public final EditText f$3;
    public final Runnable[] f$4;

    public CycleSetupActivity$$ExternalSyntheticLambda42(CycleSetupActivity activity, EditText editText, String shiftId, EditText editText2, Runnable[] editHolder) {
        this.f$0 = activity;
        this.f$1 = editText;
        this.f$2 = shiftId;
        this.f$3 = editText2;
        this.f$4 = editHolder;
    }

    @Override
    public final boolean onLongClick(View view) {
        return CycleSetupActivity.$r8$lambda$psVU8ueMqwhlDENY9KqXgeoKWn8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
