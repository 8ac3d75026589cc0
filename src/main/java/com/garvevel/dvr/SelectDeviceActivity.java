/*
 * Lets the user pick which dashcam model the app talks to and hands that choice back to the
 * calling screen as a result. On creation it fills a list with three fixed devices and reads the
 * saved Wi-Fi name and model from the "myPref" preferences. If a Wi-Fi name is saved, the list
 * starts hidden and the screen shows that name, whether the phone is on it, and an image for the
 * saved model. The connect button returns the saved model. Tapping a list row returns that row's
 * mapped model. Both paths finish with result code 3 and the "DEV_MODEL" extra.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.net.Logger2;
import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceActivity extends BaseActivity {
    private ListView deviceListView;
    private TextView wifiNameView, wifiConnectView, showSelectView;
    private Button connectButton;
    /**
     * Stays null when no Wi-Fi name has been saved; in that case the list stays visible and the
     * Wi-Fi name and status texts are left as the layout sets them.
     */
    private String ssid = null;
    private DeviceAdapter adapter;
    private List<DeviceItem> deviceList;
    private SharedPreferences prefs;
    /**
     * Defaults to the empty string, so the model switch below falls to its default branch when
     * nothing is saved.
     */
    private String deviceModel = "";
    private ImageView wifiImageView;
    private RelativeLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deviceListView = (ListView) findViewById(R.id.select_itm);
        listLayout = (RelativeLayout) findViewById(R.id.rly_itm);
        // Rows appear in this order. The adapter reads this list directly, so its size is the row
        // count.
        deviceList = new ArrayList<>();
        deviceList.add(new DeviceItem(R.mipmap.ic_device_01, "3H2H"));
        deviceList.add(new DeviceItem(R.mipmap.ic_device_02, "C003"));
        deviceList.add(new DeviceItem(R.mipmap.ic_device_03, "L180"));
        adapter = new DeviceAdapter();
        deviceListView.setAdapter(adapter);


        wifiNameView = (TextView) findViewById(R.id.wifi_name);
        wifiConnectView = (TextView) findViewById(R.id.wifi_connect);
        connectButton = (Button) findViewById(R.id.connect);
        showSelectView = (TextView) findViewById(R.id.show_select);
        wifiImageView = (ImageView) findViewById(R.id.wifi_img);
        Logger2.debug("SelectDeviceActivity onCreate");
        prefs = getSharedPreferences("myPref", MODE_PRIVATE);//0:private
        ssid = prefs.getString("ssid", null);
        deviceModel = prefs.getString("DEV_MODEL", "");
        // A saved Wi-Fi name means a device was chosen before, so the list is collapsed until the
        // user taps the show-select view.
        if (ssid != null) {
            listLayout.setVisibility(View.GONE);
            wifiNameView.setText(ssid);
            if (isConnectedToWifi()) {
                wifiConnectView.setText(getString(R.string.connected));
            } else {
                wifiConnectView.setText(getString(R.string.unconnected));
            }
        }
        // Several model codes can share one image: "SA", "NBDVR612" and "1S" all use the third
        // picture. Any unknown or empty model gets the first picture, the same as "3H2H".
        switch (deviceModel) {
            case "3H2H":
                wifiImageView.setBackgroundResource(R.mipmap.ic_device_se01);
                break;
            case "C003":
                wifiImageView.setBackgroundResource(R.mipmap.ic_device_se02);
                break;
            case "SA":
            case "NBDVR612":
            case "1S":
                wifiImageView.setBackgroundResource(R.mipmap.ic_device_se03);
                break;
            default:
                wifiImageView.setBackgroundResource(R.mipmap.ic_device_se01);
                break;
        }

        // Returns the previously saved model unchanged. If none was saved, the caller receives "".
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("DEV_MODEL", deviceModel);
                setResult(3, intent);
                finish();
            }
        });
        // Shows the collapsed list again so the user can choose a different device.
        showSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns true only if Wi-Fi is enabled, the active network is Wi-Fi, and the reported SSID
     * equals the saved one exactly. Otherwise it returns false, including when nothing is saved
     * and ssid is null.
     */
    private boolean isConnectedToWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Logger2.debug("isAvailable:" + networkInfo.isAvailable() + ", type:" + networkInfo.getType());
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String mSsid = wifiInfo.getSSID();
                    Logger2.debug("checkWifi SSID:" + mSsid);
                    if (mSsid != null && mSsid.equals(ssid))
                        return true;
                }
            }
        }
        return false;
    }

    public class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return deviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as its id, since the list is fixed and never reordered.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceItem item = (DeviceItem) getItem(i);
            // Inflates a new row on every call rather than reusing the passed-in view, then binds
            // the item to it.
            view = View.inflate(SelectDeviceActivity.this,
                    R.layout.select_device_list, null);
            bindItem(view, item);
            return view;
        }

        /**
         * Sets the row's text and left icon and attaches the click handler that ends the screen
         * with this row's model.
         */
        void bindItem(View v, final DeviceItem item) {
            TextView textView = (TextView) v.findViewById(R.id.select_itm);
            textView.setText(item.getName());
            Drawable drawable = getResources().getDrawable(item.getIconRes());
            // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to
            // its minimum width and height first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String selectItem;
                    // Converts the displayed name into the model code the caller expects. For
                    // example, tapping "L180" returns "1S", which the model switch in onCreate
                    // maps to the third image. Names without their own case are returned as they
                    // are.
                    switch (item.getName()) {
                        case "3H2H":
                            selectItem = "3H2H";
                            break;

                        case "L180":
                            selectItem ="1S";
                            break;

                        case "C003":
                            selectItem = "C003";
                            break;

                        case "NBDVR612":
                            selectItem = "NBDVR612";
                            break;

                        case "1S":
                            selectItem = "1S";
                            break;
                        default:
                            selectItem = item.getName();
                            break;
                    }
                    Logger2.info(" SelectItm = " + selectItem);
                    Intent intent = new Intent();
                    intent.putExtra("DEV_MODEL", selectItem);
                    // Uses the same result code and extra key as the connect button, so the caller
                    // handles both paths the same way.
                    setResult(3, intent);
                    finish();
                }
            });
        }
    }

    public class DeviceItem {
        int iconRes;
        String name;

        DeviceItem(int iconRes, String name) {
            this.iconRes = iconRes;
            this.name = name;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getName() {
            return name;
        }
    }
}
