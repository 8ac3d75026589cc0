/*
 * Shows the connected camera's firmware version, total storage and free storage. onCreate fills
 * the firmware field from CCKit, registers this screen as CCKit's result callback and requests the
 * total space. handle receives the total as event 138, shows it and only then requests the free
 * space, which arrives as event 139, so the two replies come in that order. responseListener reads
 * XML replies for the same three values by request code and formats sizes with formatSize, while
 * handle uses formatBytes.
 */
package com.garvevel.amdaDvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import settings.AppConstants;

import app.net.Logger2;
import app.net.ResponseParser;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.model.ParseResult;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.text.DecimalFormat;
import java.util.Locale;

public class DeviceInfoActivity extends BaseActivity implements ResultCallback {
    private TextView fwVersionTv = null;
    private TextView spaceTv = null;
    private TextView totalSpaceTv = null;
    /**
     * Last raw values parsed in responseListener.
     */
    private String fw_version = "";
    private String space_value = "";
    private String total_space_value = "";
    private TextView toolbarTitle;
    private ImageButton backButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.device_information));
        backButton = (ImageButton) findViewById(R.id.left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fwVersionTv = (TextView) findViewById(R.id.fw_version_tv);
        spaceTv = (TextView) findViewById(R.id.space_tv);
        totalSpaceTv = (TextView) findViewById(R.id.total_space_tv);

        // Placeholder text until the replies arrive; the firmware field is replaced straight away
        // from CCKit.
        fwVersionTv.setText(getString(R.string.processing));
        spaceTv.setText(getString(R.string.processing));
        totalSpaceTv.setText(getString(R.string.processing));

        fwVersionTv.setText(CCKit.getInstance().getFirmwareVersion());
        CCKit.getInstance().setResultCallback(this);
        CCKit.getInstance().requestTotalSpace();
    }

    /**
     * Divides the byte count by 1024 up to three times and reports it in GB if that is at least 1,
     * else in MB if that is at least 1, else in KB. 1610612736 gives "1.5 GB" and 5242880 gives
     * "5.0 MB". A non-numeric string makes parseDouble throw.
     */
    private String formatSize(String size) {
        Double bytesValue;
        Double kbValue, mbValue;
        Double gbValue;
        bytesValue = Double.parseDouble(size);
        kbValue = bytesValue / 1024;
        mbValue = kbValue / 1024;
        gbValue = mbValue / 1024;

        if (gbValue < 1) {
            if (mbValue < 1) {
                return getFormatString(kbValue, " KB");
            } else {
                return getFormatString(mbValue, " MB");
            }
        } else {
            return getFormatString(gbValue, " GB");
        }
    }

    /**
     * Truncates rather than rounds, by cutting the decimal text two digits after the point: 2.3456
     * becomes "2.34", and 1.5 stays "1.5".
     */
    private String getFormatString(Double num, String unitChar) {
        String originalVal = String.valueOf(num);
        int index = originalVal.indexOf(".");
        StringBuilder newVal = new StringBuilder();
        Logger2.debug("getFormatString num:" + num + ", originalValue:" + originalVal);
        if (index != -1) {
            newVal.append(originalVal.substring(0, index));
            if (originalVal.length() - index < 3) {
                newVal.append(originalVal.substring(index));
            } else {
                newVal.append(originalVal.substring(index, index + 3));
            }
        } else {
            newVal.append(originalVal);
        }
        return newVal.append(unitChar).toString();
    }

    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            Logger2.debug("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();// 服务器响应码
            String result = response.get();// 服务器响应内容
            // Summarises the response code and network time for the log line below.
            String headResult = String.format(Locale.getDefault(), "{\u54cd\u5e94\u7801:%1$d, \u8017\u65f6:%2$d\u6beb\u79d2}", responseCode, response.getNetworkMillis());

            Logger2.debug("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
            // what names the request: 3012 fills the firmware field, 3017 the free space and 8012
            // the total space. Each reply is used only when its body contains <Status>0</Status>.
            switch (what) {
                case 3012:
                    if (result.contains("<Status>0</Status>")) {
                        ParseResult parseResult = ResponseParser.parse(result);
                        fw_version = parseResult.getStrValue();
                        fwVersionTv.setText(fw_version);
                    }
                    break;
                case 3017: {
                    if (result.contains("<Status>0</Status>")) {
                        ParseResult parseResult = ResponseParser.parse(result);
                        space_value = parseResult.value;
                        spaceTv.setText(formatSize(space_value));
                    }
                    break;
                }

                case 8012: {
                    if (result.contains("<Status>0</Status>")) {
                        ParseResult parseResult = ResponseParser.parse(result);
                        total_space_value = parseResult.value;
                        totalSpaceTv.setText(formatSize(total_space_value));
                        // Case 8012 also resets the firmware field from
                        // AppConstants.firmwareVersion.
                        fwVersionTv.setText(AppConstants.firmwareVersion);
                    }
                }
                break;

                default:
                    break;
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            Exception exeption = response.getException();
            Logger2.warn("onResponseListener Error:" + exeption.getMessage());
        }

        @Override
        public void onFinish(int what) {
            Logger2.debug("onFinish what:" + what);
        }
    };


    @Override
    public void handle(final int event, final Object data, String... host) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == 138) {
                    String variable = (String) data;
                    totalSpaceTv.setText(formatBytes(variable));
                    CCKit.getInstance().requestFreeSpace();
                } else if (event == 139) {
                    String variable = (String) data;
                    spaceTv.setText(formatBytes(variable));
                }
            }
        });
    }

    /**
     * An empty string shows "0.00". Otherwise the value is divided by 1024 once or twice and
     * printed with DecimalFormat "#.##", which rounds to two decimals and drops trailing zeros: a
     * quotient of 1.5 prints "1.5", and 2.0 prints "2".
     */
    private String formatBytes(String bytes) {
        Double bytesVal;
        Double KBS, MBS;
        if (bytes.equals("")) {
            return "0.00";
        } else {
            bytesVal = Double.parseDouble(bytes);
            KBS = (bytesVal / 1024);
            MBS = (KBS / 1024);
            if (MBS < 1) {
                if (KBS < 1) {
                    String formatBytes = new DecimalFormat("#.##").format(bytesVal);
                    return formatBytes + " KB";
                } else {
                    String formatBytes = new DecimalFormat("#.##").format(KBS);
                    return formatBytes + " MB";
                }
            } else {
                String formatBytes = new DecimalFormat("#.##").format(MBS);
                return formatBytes + " GB";
            }
        }
    }
}
