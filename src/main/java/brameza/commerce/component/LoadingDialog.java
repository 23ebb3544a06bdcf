/*
 * A spinner dialog in the app's light dialog theme that a touch outside cannot close; the back key
 * is not blocked here.
 */
package brameza.commerce.component;

import android.app.Dialog;
import android.content.Context;

import brameza.commerce.R;

/**
 * A small "loading" dialog with a spinner.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.Theme_Light_Dialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
