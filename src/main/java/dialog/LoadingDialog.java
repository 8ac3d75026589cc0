/*
 * Inflates the loading layout once in the constructor and keeps its text view, so setMessage can
 * change the line while the dialog shows.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.samoon.c004.cardvr.R;

/**
 * A spinner with one line of text, shown while a request runs. Touching outside does not close
 * it; back does, unless the caller turns that off with setCancelable(false).
 */
public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.loading_text);
    }

    /**
     * Works before or after show(), since the view exists from the constructor on.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
