/*
 * Shows the camera's firmware version and its storage card's free and total space. onCreate fills
 * the three labels with a "processing" placeholder, puts the saved firmware version from
 * AppConstants on the firmware label, and sends commands 3017 and 8012 through CameraCommands. One
 * shared listener then takes each reply, tells the replies apart by `what`, and checks for a zero
 * status. It pulls out the value with ResponseParser, and formatBytes and formatWithUnit turn the
 * byte counts into short KB, MB or GB strings.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import settings.AppConstants;

import app.net.Logger2;
import app.net.CameraCommands;
import app.net.ResponseParser;

import com.garvevel.BaseActivity;
import com.garvevel.model.ParseResult;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Locale;

/**
 * 设备信息页，包括
 * 1.设备固件版本
 * 2.SD卡剩余空间
 * 3.TF卡总空间
 *
 */
public class DeviceInfoActivity extends BaseActivity {

    /**固件版本**/
    private TextView firmwareVersionView = null;
    /**sd卡剩余空间**/
    private TextView spaceView = null;
    /**sd卡总空间**/
    private TextView totalSpaceView = null;

    private ImageButton backButton;
    private TextView titleView;

    /**
     * Last raw values taken from the camera's replies, kept as the strings the parser returned;
     * the labels show the formatted form.
     */
    private String firmwareVersion = "";
    private String freeSpace = "";
    private String totalSpace = "";

    /**
     * One listener serves every request; the switch matches `what` against the command numbers
     * that onCreate passes to sendCommand.
     */
    private OnResponseListener<String> responseListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
            Logger2.debug("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            final int responseCode = response.getHeaders().getResponseCode();
            final String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis());
            final String result = response.get();
            Logger2.debug("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);

            // Each reply case writes only its own labels, so the space replies can arrive in
            // either order.
            switch (what){
                case 8012:    //返回存储卡总空间
                    // Success is found by a plain substring match; any other status leaves the
                    // label showing the "processing" placeholder.
                    if (result.contains("<Status>0</Status>")){

                        ParseResult parseResult= ResponseParser.parse(result);
                        totalSpace=parseResult.value;

                        totalSpaceView.setText(formatBytes(totalSpace));
                        // The firmware label is set again from the saved AppConstants value, which
                        // replaces any version a 3012 reply put there earlier.
                        firmwareVersionView.setText(AppConstants.firmwareVersion);


                    }
                    break;
            case 3017:    //返回存储卡当前剩余空间
                if (result.contains("<Status>0</Status>")){
                    ParseResult parseResult=ResponseParser.parse(result);
                    freeSpace=parseResult.value;
                    spaceView.setText(formatBytes(freeSpace));

                }
                break;

                case 3012://返回固件版本
                    if(result.contains("<Status>0</Status>")){
                        ParseResult parseResult=ResponseParser.parse(result);
                        // Unlike the space cases, this case reads the value with getStrValue
                        // rather than the raw value field.
                        firmwareVersion =parseResult.getStrValue();
                        firmwareVersionView.setText(firmwareVersion);
                     }
                    break;

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            // Failures are only logged, so the affected label keeps its placeholder.
            Logger2.error("onResponseListener Error:" + response.getException().getMessage());
        }

        @Override
        public void onFinish(int what) {
            Logger2.debug("onFinish what:" + what);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.device_information));
        backButton = (ImageButton) findViewById(R.id.left_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        firmwareVersionView = (TextView)findViewById(R.id.fw_version_tv);
        spaceView = (TextView)findViewById(R.id.space_tv);
        totalSpaceView = (TextView)findViewById(R.id.total_space_tv);

        // The firmware placeholder is replaced at once by the next statement, so only the two
        // space labels stay on "processing" until their replies arrive.
        firmwareVersionView.setText(getString(R.string.processing));
        spaceView.setText(getString(R.string.processing));
        totalSpaceView.setText(getString(R.string.processing));

        firmwareVersionView.setText(AppConstants.firmwareVersion);  //显示已保存的固件版本

        // Both requests use the same listener, and their replies go to the 3017 and 8012 cases.
        CameraCommands.sendCommand(3017, 3017, responseListener);  //获取剩余空间
        CameraCommands.sendCommand(8012, 8012, responseListener);  //获取总空间

    }

    /**
     * Divides by 1024 three times and picks the largest unit that is at least 1. For example,
     * "1610612736" gives 1572864 KB, then 1536 MB, then 1.5 GB, so the result is "1.5 GB". For
     * "524288", mbNum is 0.5, so the KB branch gives "512.0 KB". A non-numeric string makes
     * Double.parseDouble throw NumberFormatException.
     */
    private String formatBytes(String bytes) {
        final Double defaultScale = 1024d;
        String formatString;
        Double num = Double.parseDouble(bytes);
        Double kbNum = num / defaultScale;
        Double mbNum = kbNum / defaultScale;
        Double gbNum = mbNum / defaultScale;

        if (gbNum < 1) {
            if (mbNum < 1) {
                final String sizeKBString = " KB";
                formatString = formatWithUnit(kbNum, sizeKBString);
            } else {
                final String sizeMBString = " MB";
                formatString = formatWithUnit(mbNum, sizeMBString);
            }
        } else {
            final String sizeGBString = " GB";
            formatString = formatWithUnit(gbNum, sizeGBString);
        }
        return formatString;
    }

    /**
     * Cuts the decimal text of num to at most two digits after the point, without rounding:
     * 1.23789 becomes "1.23", and 2.5 keeps "2.5" because fewer than three characters follow the
     * separator.
     */
    private String formatWithUnit(Double num, String unitString) {
        String originalValue = String.valueOf(num);
        int seperatorIndex = originalValue.indexOf(".");
        StringBuilder builder = new StringBuilder();
        Logger2.debug("getFormatString num:" + num + ", originalValue:" + originalValue);
        if (seperatorIndex != -1) {
            builder.append(originalValue.substring(0, seperatorIndex));
            // The length from the separator on counts the point itself, so a value under 3 means
            // at most one digit follows it.
            if ((originalValue.length() - seperatorIndex) < 3) {
                builder.append(originalValue.substring(seperatorIndex));
            } else {
                builder.append(originalValue.substring(seperatorIndex, seperatorIndex + 3));
            }
        } else {
            builder.append(originalValue);
        }
        builder.append(unitString);
        return builder.toString();
    }
}
