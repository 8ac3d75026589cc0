/*
 * Lets the user change the Wi-Fi password on the connected device and sends the result back to the
 * caller. onCreate registers this activity with CCKit so device replies reach handle. The sure
 * button runs submitPassword, which checks the input through a chain of one-button dialogs, each
 * ending the method early. After a final confirmation it calls setWifiPassword. handle then runs
 * on the UI thread and, for what == 41, either saves the new password and restarts Wi-Fi, or reads
 * AP_PASSWD from the reply into currentPassword. currentPassword and newPassword are shared
 * between submitPassword and handle, and back passes currentSsid and currentPassword out with
 * result code 1001.
 */
package com.garvevel.amdaDvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.net.Logger2;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.dvr.MainActivity;
import com.samoon.c004.cardvr.R;

//修改密码
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener,ResultCallback {
    /**
     * Opened as "myPref". Its "password" key supplies the old password when none is known and is
     * written after a successful change.
     */
    private SharedPreferences prefs;
    private String currentSsid = ""; // 当前 SSID
    private String currentPassword = ""; // 当前密码
    private String newPassword = ""; // 设置密码
    /**
     * Used when "password" has never been saved.
     */
    private final String defaultPassword = "123456789"; // 默认密码

    private TextView sureButton = null;
    private ImageButton backButton = null;
    private EditText spareEdit = null;
    private EditText newPasswordEdit = null;
    private EditText confirmPasswordEdit = null;

    /**
     * Created each time the user confirms, and dismissed in handle when the what == 41 reply
     * arrives.
     */
    private LoadingDialog progressDialog;
    /**
     * Kept in a field so a second tap while it is still showing does not open another one (see
     * submitPassword).
     */
    private ConfirmDialog confirmDialog;

    private boolean isSceneSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        CCKit.getInstance().setResultCallback(this);
        prefs = getSharedPreferences("myPref", MODE_PRIVATE);
        bindViews();
    }

    private void bindViews() {


        sureButton = (TextView) findViewById(R.id.sure_btn);
        backButton = (ImageButton) findViewById(R.id.back_btn);
        newPasswordEdit = (EditText) findViewById(R.id.newPsw_edt);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirmPwd_edt);

        sureButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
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
        // The caller reads "curSSID" and "curPassword" from the extras under result code 1001.
        // super is not called, so this result and closeActivity are the only back handling.
        Intent intent = new Intent();
        //要传递的值
        Bundle bundle = new Bundle();
        bundle.putString("curSSID", currentSsid);
        bundle.putString("curPassword", currentPassword);
        intent.putExtras(bundle);
        setResult(1001, intent);
        closeActivity();
    }

    private void submitPassword() {
        // currentPassword may already hold the device value taken from an AP_PASSWD line in
        // handle; only when it is still empty does it fall back to the saved or default password.
        if (currentPassword == null || currentPassword.equals("")) {
            currentPassword = prefs.getString("password", defaultPassword);
        }
        newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        Log.e("logan","newpsw length =="+newPassword.length());
        // Empty fields are checked first, so a blank entry gets the insufficient-length message
        // and never the 8 to 15 character message.
        if (newPassword.length() == 0 || confirmPassword.length() == 0) {
            final ConfirmDialog dialog=new ConfirmDialog(ModifyPasswordActivity.this,
                    getString(R.string.new_password_insufficient_length),
                    getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {

                }
            });
            dialog.show();
            return;
        }
        // The match is case-sensitive, so "Abcdefgh1" and "abcdefgh1" count as different, and
        // newPassword is sent with the case as typed.
        if (!newPassword.equals(confirmPassword)) {
            final ConfirmDialog dialog=new ConfirmDialog(ModifyPasswordActivity.this,
                    getString(R.string.password_and_confirm_password_not_same),
                    getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {

                }
            });
            dialog.show();
            return;
        }
        // This is the same literal as defaultPassword, so the factory password cannot be chosen
        // again.
        if(newPassword.equals("123456789")){
            final ConfirmDialog dialog=new ConfirmDialog(ModifyPasswordActivity.this,
                    getString(R.string.not_same_default_pw),
                    getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {

                }
            });
            dialog.show();
            return;
        }
        // Accepts 8 to 15 characters, ASCII letters and digits only. For example "abcd1234"
        // passes, "abc_1234" fails on the underscore and a 16-character entry fails on length. The
        // two fields already match here, so the confirm checks give the same answer.
        if (newPassword.length() < 8 || confirmPassword.length() < 8||
                newPassword.length() > 15 || confirmPassword.length() > 15 ||
                !newPassword.matches("[a-zA-Z0-9]+")) {
            final ConfirmDialog dialog=new ConfirmDialog(ModifyPasswordActivity.this,
                    getString(R.string.create_password_815_characters),
                    getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();
            return;
        }

        // Compared with the saved, default or device-reported password chosen at the top of this
        // method.
        if(currentPassword.equals(newPassword)){
            final ConfirmDialog dialog=new ConfirmDialog(ModifyPasswordActivity.this,
                    getString(R.string.not_same_old_pw),
                    getString(R.string.ok));
            dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {

                }
            });
            dialog.show();
            return;
        }


        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Stops a double tap from stacking two confirmation dialogs and sending the password
        // twice.
        if(confirmDialog!=null && confirmDialog.isShowing()) return;
        confirmDialog= new ConfirmDialog(this,getString(R.string.warn),getString(R.string.change_wifi_password_confirm),
                getString(R.string.cancel),getString(R.string.ok));
        confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(DialogInterface dialog) {
                progressDialog=new LoadingDialog(ModifyPasswordActivity.this);
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.show();
                // setWifiPassword is the call that sends the new password. The device replies
                // through handle() with what == 41.
                CCKit.getInstance().setWifiPassword(newPassword);
            }

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        confirmDialog.show();

    }

    /**
     * Every exit from this screen by back goes through here after the result is set.
     */
    private void closeActivity() {
        finish();
    }

    @Override
    public void handle(final int what, final Object bean, final String... param) {
        // The dialogs and views below are touched only inside runOnUiThread. Replies with any code
        // other than 41 are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(what == 41)
                {
                    // Avoids dismissing a dialog whose window is going away with a finishing
                    // activity.
                    if (!ModifyPasswordActivity.this.isFinishing()
                            && progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final String data = (String) bean;
                    // A null bean is handled as success. Any string bean is parsed as a reply
                    // listing device values.
                    if (data == null) {

                        //设置成功提示
                        prefs.edit().putString("password", newPassword).commit();
                        // Nothing else happens until the user closes this dialog. Its dismiss
                        // listener then leaves the screen.
                        final ConfirmDialog dialog=new ConfirmDialog(ModifyPasswordActivity.this,
                                getString(R.string.setting_suc),
                                getString(R.string.reconnect_new_password),
                                getString(R.string.ok));
                        dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog2) {
                                // Wi-Fi is restarted and the link marked disconnected before
                                // MainActivity opens, so the new screen starts unconnected and the
                                // user must rejoin with the new password.
                                CCKit.getInstance().restartWifi();
                                CCKit.getInstance().setConnected(false);
                                Intent intent = new Intent(ModifyPasswordActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        dialog.show();
                        return;

                    }else {
                        // For example "AP_SSID=cam\nAP_PASSWD=abcd1234" sets currentPassword to
                        // "abcd1234". The first line containing AP_PASSWD wins. The value starts
                        // after the first "=", or is the whole line when there is none, and it is
                        // not written to prefs.
                        String[] result = data.split("\\n");
                        Logger2.log("ModifyPassword","onChannelEvent, lines: "+result.length);
                        for (String str : result) {
                            if (str.contains("AP_PASSWD")) {
                                currentPassword = str.substring(str.indexOf("=")+1, str.length());
                                Logger2.log("---- ", "AP_PASSWD updated");
                                return;
                            }

                        }
                    }
                }

            }
        });

    }

}
