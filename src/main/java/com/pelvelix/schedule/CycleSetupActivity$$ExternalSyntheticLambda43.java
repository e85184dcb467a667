/*
 * Click listener holding the same five values as the long-click listener: a CycleSetupActivity,
 * two EditText fields, a string and a Runnable array. Each click forwards them with the clicked
 * view to a static method of CycleSetupActivity.
 */
package com.pelvelix.schedule;

import android.view.View;
import android.widget.EditText;

public final class CycleSetupActivity$$ExternalSyntheticLambda43 implements View.OnClickListener {
    public final CycleSetupActivity f$0;
    public final EditText f$1;
    public final String f$2;
    public final EditText f$3;
    public final Runnable[] f$4;

    public CycleSetupActivity$$ExternalSyntheticLambda43(CycleSetupActivity activity, EditText editText, String shiftId, EditText editText2, Runnable[] editHolder) {
        this.f$0 = activity;
        this.f$1 = editText;
        this.f$2 = shiftId;
        this.f$3 = editText2;
        this.f$4 = editHolder;
    }

    @Override
    public final void onClick(View view) {
        CycleSetupActivity.$r8$lambda$POD8B45C2pUv7KFEBmFAdDDWWag(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
