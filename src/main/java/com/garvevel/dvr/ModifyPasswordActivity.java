/*
 * Checks a new Wi-Fi password, asks the user to confirm, then sends two camera commands in a row
 * through one shared listener. The password is stored only after both commands succeed. The
 * listener tells the steps apart by the what code: a good 3004 reply triggers 3018, and a good
 * 3018 reply saves the password, shows success and sends the user home marked as disconnected. A
 * parse failure, a non-zero status or a failed request at either step ends in the same failure
 * notice.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.CameraCommands;
import app.net.Logger2;
import app.net.ResponseParser;

import com.garvevel.BaseActivity;
import com.garvevel.cckit.CCKit;
import com.garvevel.model.ParseResult;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * The Wi-Fi password of the 192.168.1.254 camera, with the amdaDvr screen's layout, rules and
 * dialogs: the new password goes out with set-passphrase (3004) and the camera's Wi-Fi reconnect
 * (3018) applies it.
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used both as the current password when none is stored and as a value the new password may
     * not take.
     */
    private final String defaultPassword = "123456789";

    private SharedPreferences prefs;
    /**
     * Kept in a field because the listener saves it only after the 3018 reply, long after
     * submitPassword has returned.
     */
    private String newPassword = "";

    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    private LoadingDialog progressDialog;
    private ConfirmDialog confirmDialog;

    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            Logger2.debug("ModifyPassword what:" + what + ", result:\n" + response.get());
            ParseResult result = ResponseParser.parseStatus(response.get());
            // A reply that does not parse counts as a failure, and so does any status other than
            // the exact text "0".
            if (result == null || !"0".equals(result.status)) {
                showFailure();
            } else if (what == 3004) {
                // The same what code and the same listener are passed on, so the 3018 reply comes
                // back here and takes the final branch.
                CameraCommands.sendCommand(3018, 3018, responseListener);
            } else {
                dismissProgress();
                // commit writes synchronously, so the next change compares against the new
                // password.
                prefs.edit().putString("password", newPassword).commit();
                ConfirmDialog dialog = new ConfirmDialog(ModifyPasswordActivity.this,
                        getString(R.string.setting_suc),
                        getString(R.string.reconnect_new_password),
                        getString(R.string.ok));
                dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog2) {
                        // The camera's Wi-Fi restarts with the new password: the user reconnects
                        // from the home screen.
                        CCKit.getInstance().setConnected(false);
                        startActivity(new Intent(ModifyPasswordActivity.this, MainActivity.class));
                        finish();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            Logger2.error("ModifyPassword what:" + what + " failed");
            showFailure();
        }

        @Override
        public void onFinish(int what) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        prefs = getSharedPreferences("myPref", MODE_PRIVATE);
        newPasswordEdit = (EditText) findViewById(R.id.newPsw_edt);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirmPwd_edt);
        findViewById(R.id.sure_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure_btn:
                submitPassword();
                break;
            case R.id.back_btn:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Returns 1001 to the caller and finishes directly, without the base class's back
        // handling.
        setResult(1001);
        finish();
    }

    /** The amdaDvr screen's checks, in its order; the first that fails is shown. */
    private void submitPassword() {
        // With no stored password, the default counts as the current one.
        String currentPassword = prefs.getString("password", defaultPassword);
        newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        // Example: new and confirm both "abc" pass the first three checks and fail the length
        // check, which shows the 8–15 notice. "abcd_1234" fails the same check because of the
        // underscore.
        if (newPassword.length() == 0 || confirmPassword.length() == 0) {
            showNotice(R.string.new_password_insufficient_length);
        } else if (!newPassword.equals(confirmPassword)) {
            showNotice(R.string.password_and_confirm_password_not_same);
        } else if (newPassword.equals(defaultPassword)) {
            showNotice(R.string.not_same_default_pw);
        } else if (newPassword.length() < 8 || newPassword.length() > 15
                || !newPassword.matches("[a-zA-Z0-9]+")) {
            showNotice(R.string.create_password_815_characters);
        } else if (currentPassword.equals(newPassword)) {
            showNotice(R.string.not_same_old_pw);
        } else if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new ConfirmDialog(this, getString(R.string.warn),
                    getString(R.string.change_wifi_password_confirm),
                    getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    // The loading dialog stays up until dismissProgress runs on failure or on the
                    // final success.
                    progressDialog = new LoadingDialog(ModifyPasswordActivity.this);
                    progressDialog.setMessage(getString(R.string.processing));
                    progressDialog.show();
                    CameraCommands.sendCommandWithString(3004, 3004, newPassword, responseListener);
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            confirmDialog.show();
        }
    }

    private void showNotice(int message) {
        new ConfirmDialog(this, getString(message), getString(R.string.ok)).show();
    }

    private void showFailure() {
        dismissProgress();
        showNotice(R.string.setting_fail);
    }

    private void dismissProgress() {
        // progressDialog is null until the user confirms, and a closing screen is left alone.
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
