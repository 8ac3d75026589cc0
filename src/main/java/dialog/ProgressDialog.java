/*
 * Keeps the views of one progress layout and fills them from two update paths, updateProgress and
 * update, which both end in setPercent. The size line is switched on by one path and off by the
 * other, so the dialog can move between them. The cancel button's visibility follows whether a
 * listener is set.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samoon.c004.cardvr.R;

/**
 * Progress of a download or an upgrade: a message, a bar from 0 to 100 and the percent. For
 * downloads it also shows the sizes and which file of how many is running. The cancel button
 * shows only once a cancel listener is set, and pressing it leaves closing the dialog to that
 * listener.
 */
public class ProgressDialog extends Dialog {

    private TextView messageView;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView sizeView;
    private Button cancelButton;

    private CancelListener cancelListener;

    public ProgressDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    /**
     * Any theme can be passed; the one-argument form uses the app's dialog style. Outside touches
     * never close it.
     */
    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);

        messageView = (TextView) findViewById(R.id.progress_message);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        percentView = (TextView) findViewById(R.id.progress_percent);
        sizeView = (TextView) findViewById(R.id.progress_size);
        cancelButton = (Button) findViewById(R.id.progress_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener the dialog stays open until the listener dismisses it; without
                // one the button just dismisses.
                if (cancelListener != null) {
                    cancelListener.onCancel(ProgressDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        // Passing null hides the button again.
        cancelButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Download progress: completed and total size as the downloader formats them (in MB, "--"
     * before the first bytes), the percent of the current file, and file index of count.
     */
    public void updateProgress(String completed, String total, int percent, int index, int count) {
        // Formats the string resource with index and count as its arguments, in that order.
        messageView.setText(getContext().getString(R.string.dialog_downloading, index, count));
        sizeView.setText(getContext().getString(R.string.dialog_progress_size, completed, total));
        // Made visible on every call, since update hides it.
        sizeView.setVisibility(View.VISIBLE);
        setPercent(percent);
    }

    /**
     * A message of the caller's own with the percent, e.g. for a firmware upgrade.
     */
    public void update(String message, int percent) {
        messageView.setText(message);
        sizeView.setVisibility(View.GONE);
        setPercent(percent);
    }

    /**
     * The bar and the text both take the value as given; e.g. 42 becomes "42%".
     */
    private void setPercent(int percent) {
        progressBar.setProgress(percent);
        percentView.setText(percent + "%");
    }

    public interface CancelListener {
        void onCancel(DialogInterface dialog);
    }
}
