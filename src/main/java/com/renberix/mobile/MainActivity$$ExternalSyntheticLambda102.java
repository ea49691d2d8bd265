package com.renberix.mobile;

import android.view.View;
import android.widget.EditText;

/**
 * Click listener that passes the view and the four constructor values to MainActivity's
 * showEditDialog handler. The arrays are kept by reference, so later writes to them are visible.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda102 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ String[] f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda102(MainActivity mainActivity, EditText editText, EditText editText2, String[] strArr, String[] strArr2) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = strArr;
        this.f$4 = strArr2;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showEditDialog$15$com_renberix_mobile_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
