/*
 * Asks for a device serial number and returns it to the caller under the "sn" extra with
 * RESULT_OK. Entries that are not exactly 20 characters long are refused. The scan button hands
 * the request on to QrScanActivity instead.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dialog.ConfirmDialog;

import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

public class EnterSNActivity extends BaseActivity implements View.OnClickListener {

    private EditText snInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_sn);
        initViews();
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.enter_serial_number));
        Button sureBtn = (Button) findViewById(R.id.btn_sure);
        sureBtn.setOnClickListener(this);
        sureBtn.setVisibility(View.VISIBLE);
        snInput = (EditText) findViewById(R.id.enter);
        findViewById(R.id.btn_scan_sn).setOnClickListener(this);
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    public void onBackKeyPress(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                String sn = snInput.getText().toString();
                // Only the length is checked, not the characters; a 19-character entry shows the
                // error dialog and keeps the screen open.
                if (sn.length() != 20) {
                    new ConfirmDialog(this, null, getString(R.string.enter_number_error), getString(R.string.ok)).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("sn", sn);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.btn_scan_sn:
                // The scan answers the caller in this screen's place (RESULT_OK + "sn").
                startActivity(new Intent(this, QrScanActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                // Closing this screen right after the hand-off means the scan screen returns its
                // result directly to the caller.
                finish();
                break;
        }
    }
}
