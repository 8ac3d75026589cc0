/*
 * Offline map download screen with a hot city list and a full city list, each row showing name,
 * city ID and formatted size. Tapping a row copies the city name into the edit box. The search
 * button resolves that name to a city ID shown in cityIdText, and start, stop and remove all parse
 * the ID from that field before calling the SDK. After each call, refreshUpdateInfo reloads
 * updateElements, which LocalMapAdapter reads to draw the downloaded-maps list. Progress callbacks
 * update the state text and refresh that list.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;

import java.util.ArrayList;

public class OfflineMapCopyActivity extends BaseActivity implements  View.OnClickListener, MKOfflineMapListener {
    private MKOfflineMap offlineMap = null;
    private TextView stateText;
    private TextView cityIdText;
    private TextView searchButton;
    private EditText cityEdit;
    /**
     * Backs LocalMapAdapter; set to an empty list whenever the SDK returns null, because getCount
     * calls size on it.
     */
    private ArrayList<MKOLUpdateElement> updateElements = null;
    private LocalMapAdapter localMapAdapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_download);
        //获取离线地图控制类
        offlineMap = new MKOfflineMap();
        offlineMap.init(this);
        initViews();
    }

    private void initViews() {
        cityIdText = (TextView) findViewById(R.id.cityid);
        cityEdit = (EditText) findViewById(R.id.edit_city);
        stateText = (TextView) findViewById(R.id.state);
        searchButton = (TextView)findViewById(R.id.tv_search);
        searchButton.setOnClickListener(this);

        //热闹城市列表
        ListView hotCityList = (ListView) findViewById(R.id.hotcitylist);
        final ArrayList<String> hotCityStrs = new ArrayList<String>();
        final ArrayList<String> hotCityNames = new ArrayList<String>();

        // Row text and city name are added at the same index of two parallel lists, so the tapped
        // position maps straight to its name.
        ArrayList<MKOLSearchRecord> records1 = offlineMap.getHotCityList();
        if (records1 != null) {
            for (MKOLSearchRecord r : records1) {
                hotCityStrs.add(r.cityName + "(" + r.cityID + ")" + "   --"
                        + formatSize(r.dataSize));
                hotCityNames.add(r.cityName);
            }
        }
        ArrayAdapter<String> hotCityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, hotCityStrs);
        hotCityList.setAdapter(hotCityAdapter);
        hotCityList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        cityEdit.setText(hotCityNames.get(position));

                    }
                });

        // 所有支持离线地图的城市列表
        ListView allCityList = (ListView) findViewById(R.id.allcitylist);
        final ArrayList<String> allCityStrs = new ArrayList<String>();
        final ArrayList<String> allCityNames = new ArrayList<String>();

        ArrayList<MKOLSearchRecord> offlineCities = offlineMap.getOfflineCityList();
        if (offlineCities != null) {
            for (MKOLSearchRecord r : offlineCities) {
                allCityStrs.add(r.cityName + "(" + r.cityID + ")" + "   --"
                        + formatSize(r.dataSize));
                allCityNames.add(r.cityName);
            }
        }
        ArrayAdapter<String> allCityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, allCityStrs);
        allCityList.setAdapter(allCityAdapter);
        allCityList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        cityEdit.setText(allCityNames.get(position));

                    }
                });

        final LinearLayout cityListLayout = (LinearLayout) findViewById(R.id.citylist_layout);
        final LinearLayout localMapListLayout = (LinearLayout) findViewById(R.id.localmap_layout);
        // The screen opens on the city lists, with the downloaded-maps list hidden.
        localMapListLayout.setVisibility(View.GONE);
        cityListLayout.setVisibility(View.VISIBLE);

        // 获取已下过的离线地图信息
        updateElements = offlineMap.getAllUpdateInfo();
        if (updateElements == null) {
            updateElements = new ArrayList<MKOLUpdateElement>();
        }

        // 下载管理列表
        ListView localMapList = (ListView) findViewById(R.id.localmaplist);
        localMapAdapter = new LocalMapAdapter();
        localMapList.setAdapter(localMapAdapter);

    }

    /**
     * Shows the city lists and hides the downloaded-maps list.
     */
    public void clickCityListButton(View view) {
        LinearLayout cityListLayout = (LinearLayout) findViewById(R.id.citylist_layout);
        LinearLayout localMapListLayout = (LinearLayout) findViewById(R.id.localmap_layout);
        localMapListLayout.setVisibility(View.GONE);
        cityListLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the downloaded-maps list and hides the city lists.
     */
    public void clickLocalMapListButton(View view) {
        LinearLayout cityListLayout = (LinearLayout) findViewById(R.id.citylist_layout);
        LinearLayout localMapListLayout = (LinearLayout) findViewById(R.id.localmap_layout);
        localMapListLayout.setVisibility(View.VISIBLE);
        cityListLayout.setVisibility(View.GONE);
    }

    //更新ID
    private void updateCityId() {
        // The ID is updated only when the search returns exactly one record; zero or several
        // matches leave the previous ID in place.
        String chineseKeyword = cityEdit.getText().toString();
        ArrayList<MKOLSearchRecord> records = offlineMap.searchCity(chineseKeyword);
        if (records == null || records.size() != 1) {
            return;
        }
        cityIdText.setText(String.valueOf(records.get(0).cityID));
    }

    public void start(View view) {

        // cityIdText must hold an integer here, or parseInt throws NumberFormatException.
        int cityid = Integer.parseInt(cityIdText.getText().toString());
        offlineMap.start(cityid);
        // Switches to the downloaded-maps list so the new download's progress can be seen.
        clickLocalMapListButton(null);
        Toast.makeText(OfflineMapCopyActivity.this,
                "开始下载离线地图. cityid: " + cityid,
                Toast.LENGTH_SHORT).show();
        refreshUpdateInfo();
    }

    public void stop(View view) {
        int cityid = Integer.parseInt(cityIdText.getText().toString());
        // Pauses the city whose ID is currently in cityIdText.
        offlineMap.pause(cityid);
        Toast.makeText(OfflineMapCopyActivity.this,
                "暂停下载离线地图. cityid: " + cityid,
                Toast.LENGTH_SHORT).show();
        refreshUpdateInfo();
    }

    public void remove(View view) {
        int cityid = Integer.parseInt(cityIdText.getText().toString());
        // Deletes the downloaded data for the city in cityIdText, then reloads the list.
        offlineMap.remove(cityid);
        Toast.makeText(OfflineMapCopyActivity.this,
                "删除离线地图. cityid: " + cityid,
                Toast.LENGTH_SHORT).show();
        refreshUpdateInfo();
    }



    @Override
    protected void onPause() {
        // Pauses the city in cityIdText only when the SDK reports it as DOWNLOADING; this also
        // needs an integer in that field.
        int cityID = Integer.parseInt(cityIdText.getText().toString());
        MKOLUpdateElement temp = offlineMap.getUpdateInfo(cityID);
        if(temp != null && temp.status == MKOLUpdateElement.DOWNLOADING){
            offlineMap.pause(cityID);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 更新状态显示
     */
    public void refreshUpdateInfo() {
        // Replaces the field's list; the adapter reads the field on each call, so the notify makes
        // it use the new records.
        updateElements = offlineMap.getAllUpdateInfo();
        if (updateElements == null) {
            updateElements = new ArrayList<MKOLUpdateElement>();
        }
        localMapAdapter.notifyDataSetChanged();
    }

    /**
     * 格式化显示下载数据大小，将Byte转换成M比较好看
     */
    public  String formatSize(long size) {
        // Below 1 MiB the size shows as whole kilobytes, truncated: 1,536 bytes becomes 1K and
        // 999,999 becomes 976K. From 1 MiB up it shows megabytes with one decimal: 5,242,880
        // becomes 5.0M.
        String ret = "";
        if (size < (1024 * 1024)) {
            ret = String.format("%dK", size / 1024);
        } else {
            ret = String.format("%.1fM", size / (1024 * 1024.0));
        }
        return ret;
    }


    @Override
    protected void onDestroy() {
        /**
         * 退出时，销毁离线地图模块
         */
        offlineMap.destroy();
        super.onDestroy();
    }


    /**
     * 离线地图各种状态变化的反馈信息
     */
    @Override
    public void onGetOfflineMapState(int type, int node) {
        // Only progress updates change the screen; the other states are ignored or logged.
        switch (type) {
            // 版本更新提示
            case MKOfflineMap.TYPE_VER_UPDATE:
                break;

            // 下载进度变化
            case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
                MKOLUpdateElement update = offlineMap.getUpdateInfo(node);
                if (update != null) {
                    // Shows the city name and percentage, for example a ratio of 45 shows as the
                    // name followed by " : 45%".
                    stateText.setText(String.format("%s : %d%%", update.cityName,
                            update.ratio));
                    refreshUpdateInfo();
                }
                break;

            // 新安装离线地图
            case MKOfflineMap.TYPE_NEW_OFFLINE:
                Log.d("OfflineMapActivity", String.format("add offlinemap num:%d", node));
                break;

            // 网络断开
            case MKOfflineMap.TYPE_NETWORK_ERROR:
                break;
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_search:
                updateCityId();
                break;
            default:
                break;
        }
    }


    public class LocalMapAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per download record in updateElements.
            return updateElements.size();
        }

        @Override
        public Object getItem(int index) {
            return updateElements.get(index);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int index, View view, ViewGroup arg2) {
            // A new row view is inflated on every call; the recycled view passed in is not reused.
            MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);

            view = View.inflate(OfflineMapCopyActivity.this, R.layout.offline_localmap_list,
                    null);
            initViewItem(view, e);
            return view;
        }

        /**
         * Fills one row from a download record; the display button is enabled only when the ratio
         * is exactly 100.
         */
        void initViewItem(View view, final MKOLUpdateElement e) {
            Button display = (Button) view.findViewById(R.id.display);
            Button remove = (Button) view.findViewById(R.id.remove);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView update = (TextView) view.findViewById(R.id.update);
            TextView ratio = (TextView) view.findViewById(R.id.ratio);
            ratio.setText(e.ratio + "%");
            title.setText(e.cityName);
            // The label comes from the record's update flag.
            if (e.update) {
                update.setText("可更新");
            } else {
                update.setText("最新");
            }
            if (e.ratio != 100) {
                display.setEnabled(false);
            } else {
                display.setEnabled(true);
            }
            remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Removes this row's city by its own ID, not the one in cityIdText, then
                    // reloads the list.
                    offlineMap.remove(e.cityID);
                    refreshUpdateInfo();
                }
            });

            display.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Builds an intent carrying customStyle, the record's longitude as x, latitude
                    // as y and a zoom level of 13.
                    Intent i = new Intent();
                    i.putExtra("customStyle", true);
                    i.putExtra("x", e.geoPt.longitude);
                    i.putExtra("y", e.geoPt.latitude);
                    i.putExtra("level", 13f);
                    startActivity(i);

                }
            });

        }
    }
}
