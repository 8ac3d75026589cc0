/*
 * Builds the dialog from one layout in the five-argument constructor, which the shorter ones call
 * with null for the title or the cancel text. A null hides that view, and a null cancel text also
 * hides the divider beside the buttons. Button clicks come to onClick, which dismisses first and
 * then calls whichever listeners are set.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samoon.c004.cardvr.R;

/**
 * The app's message dialog: an optional title, a message and an ok button, with a cancel button
 * beside it when a cancel text is given. A null title hides the title line. Either button closes
 * the dialog and then reports to the listeners that are set.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * Hears both buttons: onConfirm for ok, onCancel for cancel.
     */
    private ConfirmListener confirmListener;
    /**
     * Hears ok only, and runs after confirmListener when both are set.
     */
    private OkListener okListener;

    /**
     * A message with a single ok button.
     */
    public ConfirmDialog(Context context, String message) {
        // The ok text comes from the app's string resources.
        this(context, null, message, null, context.getString(R.string.ok));
    }

    public ConfirmDialog(Context context, String message, String okText) {
        this(context, null, message, null, okText);
    }

    public ConfirmDialog(Context context, String title, String message, String okText) {
        this(context, title, message, null, okText);
    }

    public ConfirmDialog(Context context, String title, String message, String cancelText, String okText) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_confirm);

        TextView titleView = (TextView) findViewById(R.id.dialog_title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) findViewById(R.id.dialog_message)).setText(message);

        Button okButton = (Button) findViewById(R.id.dialog_ok);
        okButton.setText(okText);
        // The ok button always gets this dialog as its listener; the cancel button gets it only
        // when it is shown.
        okButton.setOnClickListener(this);

        Button cancelButton = (Button) findViewById(R.id.dialog_cancel);
        if (cancelText == null) {
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.dialog_button_divider).setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setOnClickListener(this);
        }
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void setListener(OkListener listener) {
        this.okListener = listener;
    }

    /**
     * Runs whenever the dialog closes, by a button, by back or by dismiss().
     */
    public void setDismissListener(DismissListener listener) {
        // DismissListener is an OnDismissListener, so this sets the dialog's single dismiss
        // listener and replaces any earlier one.
        setOnDismissListener(listener);
    }

    @Override
    public void onClick(View v) {
        // The dialog is already dismissed when any listener runs; closing by back reaches none of
        // these listeners, only the dismiss listener.
        dismiss();
        if (v.getId() == R.id.dialog_ok) {
            if (confirmListener != null) {
                confirmListener.onConfirm(this);
            }
            if (okListener != null) {
                okListener.onOk(this);
            }
        } else if (v.getId() == R.id.dialog_cancel) {
            if (confirmListener != null) {
                confirmListener.onCancel(this);
            }
        }
    }

    public interface ConfirmListener {
        void onConfirm(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }

    public interface OkListener {
        void onOk(DialogInterface dialog);
    }

    public interface DismissListener extends DialogInterface.OnDismissListener {
    }
}
