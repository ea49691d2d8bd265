package com.renberix.mobile;

import android.widget.EditText;

/**
 * Dialog action holding an account, five EditTexts and two String arrays. run() hands them to
 * MainActivity's showEditDialog handler in constructor order. That order must match the handler's
 * parameter list, or the fields get swapped silently.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda103 implements NiceDialog.Action {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AccountStore.Account f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ String[] f$6;
    public final /* synthetic */ String[] f$7;
    public final /* synthetic */ EditText f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda103(MainActivity mainActivity, AccountStore.Account account, EditText editText, EditText editText2, EditText editText3, EditText editText4, String[] strArr, String[] strArr2, EditText editText5) {
        this.f$0 = mainActivity;
        this.f$1 = account;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = strArr;
        this.f$7 = strArr2;
        this.f$8 = editText5;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showEditDialog$16$com_renberix_mobile_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
