/*
 * Lists offline map cities from the MKOfflineMap SDK and lets the user start or pause one download
 * at a time. The user can also filter the list by typed text, or switch to a done mode where
 * tapping a row removes that city's data. loadCityList flattens the SDK city list into
 * displayItems, the one list handed to CityAdapter. Every later change clears and refills or edits
 * that same instance, then notifies the adapter. backupItems keeps the full list while search
 * results replace it, and tapping a result or switching modes copies it back. SDK progress
 * callbacks write ratio and downloading flags into both lists by city ID.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.media.ui.CityAdapter;
import app.media.ui.OnItemClickListener;

import app.net.Logger2;
import app.net.WifiUtils;

import model.CityItem;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.garvevel.BaseActivity;
import com.samoon.c004.cardvr.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

public class OfflineMapActivity extends BaseActivity implements TextWatcher,View.OnClickListener, MKOfflineMapListener {
    private TextView allTab;
    private TextView doneTab;
    private TextView searchTab;
    private View allIndicator;
    private View doneIndicator;
    private LinearLayout searchLayout;
    private EditText cityEdit;
    /**
     * Top-level records from getOfflineCityList; records with cityType 1 carry their cities in
     * childCities, which loadCityList expands into separate rows.
     */
    ArrayList<MKOLSearchRecord> offlineCities;
    private MKOfflineMap offlineMap = null;
    private SwipeMenuRecyclerView recyclerView;
    private CityAdapter listAdapter;
    /**
     * Passed to the adapter's constructor and never reassigned; the code only clears, refills or
     * edits this instance, so each change must be followed by a notify call to reach the screen.
     */
    ArrayList<CityItem> displayItems = new ArrayList<>();
    /**
     * Rebuilt from scratch on each non-empty text change, then copied into displayItems.
     */
    ArrayList<CityItem> searchResults = new ArrayList<>();
    /**
     * Snapshot of displayItems taken when the search box gains focus; onTextChanged filters from
     * it and restores it when the text becomes empty.
     */
    ArrayList<CityItem> backupItems = new ArrayList<>();
    /**
     * After loadCityList it refers to the child list of the last province record processed.
     */
    ArrayList<MKOLSearchRecord> childCities = new ArrayList<>();
    /**
     * True for the full list with download buttons; false for done mode, where a tap removes the
     * city instead of downloading it.
     */
    private boolean isNormalMode = true;
    /**
     * Set only after offlineMap.start is called; cleared by pauseDownload, by a progress update
     * reaching 100, or by removeCity when the row at selectedIndex is downloading. While true,
     * taps on other rows only show a toast.
     */
    private boolean isDownloading = false;
    /**
     * Position in displayItems of the city last tapped for download or pause. Progress callbacks
     * update the rows whose city ID matches the callback.
     */
    private int selectedIndex = 0;
    /**
     * Updated only while in normal mode, so scrolling in done mode keeps the position to return
     * to.
     */
    private int firstVisiblePosition = 0; //记录所有pos
    /**
     * Download records from the SDK, used in loadCityList to copy existing progress ratios onto
     * rows.
     */
    private ArrayList<MKOLUpdateElement> updateElements = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_download2);
        //获取离线地图控制类
        offlineMap = new MKOfflineMap();
        // init registers this activity as the listener for onGetOfflineMapState. loadCityList
        // fills displayItems before initViews builds the adapter, so the first layout shows the
        // rows without a notify call.
        offlineMap.init(this);
        loadCityList();
        initViews();
    }

    /**
     * Builds the flat row list: a province record with three children becomes four rows, one of
     * view type 106 followed by three of 105. A record of any other cityType becomes a single 105
     * row.
     */
    private  void  loadCityList(){
        updateElements = offlineMap.getAllUpdateInfo();
        if (updateElements == null) {
            updateElements = new ArrayList<MKOLUpdateElement>();
        }

        displayItems.clear();
        offlineCities  = offlineMap.getOfflineCityList();
        for (MKOLSearchRecord record : offlineCities) {
            if (record.cityType == 1) { //省份
                if (childCities != null) {
                    childCities.clear();
                }
                // A province whose childCities is null adds no row at all, not even its own
                // header.
                childCities = record.childCities;
                if (childCities != null) {
                    displayItems.add(new CityItem(record, -1, 106, false, record.dataSize));
                    for (MKOLSearchRecord childCity : childCities) {
                        displayItems.add(new CityItem(childCity, -1, 105, false, childCity.dataSize));
                    }
                }
            } else {
                displayItems.add(new CityItem(record, -1, 105, false, record.dataSize));
            }
        }

            //下载信息按照 ,如果cityid 有下载信息,找到displayItems  对应的ration
            for (MKOLUpdateElement up : updateElements){
                // Every row with a matching city ID gets the ratio, so a city listed twice in
                // displayItems shows the same progress in both places.
                for (int i =0;i<displayItems.size();i++){
                    if (displayItems.get(i).getRecord().cityID == up.cityID){
                        displayItems.get(i).setRatio(up.ratio);
                    }
                }
            }
    }

    private void initViews() {
        TextView titleTextView = (TextView)findViewById(R.id.toolbar_title);
        titleTextView.setText(getString(R.string.offline_map_manager));
        ImageButton backImageView = (ImageButton)findViewById(R.id.left_btn);
        backImageView.setOnClickListener(this);
        //顶部搜索输入框
        searchLayout = (LinearLayout)findViewById(R.id.layout_search);
        searchTab = (TextView)findViewById(R.id.tv_search);
        allTab = (TextView)findViewById(R.id.tv_all);
        doneTab = (TextView)findViewById(R.id.tv_done);
        doneIndicator = findViewById(R.id.view_done);
        allIndicator = findViewById(R.id.view_all);
        cityEdit = (EditText)findViewById(R.id.edit_city);
        cityEdit.addTextChangedListener(this);

        // Only gaining focus does anything: the current list is copied into backupItems so a later
        // search can be undone.
        cityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                final String filterStr = cityEdit.getText().toString();
                if(b){
                if (backupItems == null) {
                    backupItems = new ArrayList<>();
                }
                backupItems.clear();
                backupItems.addAll(displayItems);
            }
         }
        });

        allTab.setOnClickListener(this);
        doneTab.setOnClickListener(this);
        searchTab.setOnClickListener(this);

        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.recyclerView); // 找到控件。
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        listAdapter = new CityAdapter(displayItems);
        listAdapter.loadDrawables(this);
        listAdapter.setOnItemClickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(int pos) {
                if (isNormalMode) {
                    if (displayItems.get(pos).isSearchEntry()) {
                        cityEdit.clearFocus();
                        //搜索后进入某个城市(省份)
                        int cityId = displayItems.get(pos).getRecord().cityID;
                        displayItems.clear();
                        displayItems.addAll(backupItems);
                        backupItems.clear();
                        listAdapter.notifyDataSetChanged();
                        // 隐藏键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // Scrolls to the first restored row with that city ID; for a province this
                        // is its header row.
                        for (int i = 0 ; i < displayItems.size() ; i++){
                            if (displayItems.get(i).getRecord().cityID  == cityId){
                                    recyclerView.scrollToPosition(i);
                                   break;
                            }
                        }
                    } else {
                        // Only rows of view type 105 react; 106 rows and placeholder rows are
                        // ignored here.
                        if(displayItems.get(pos).getViewType() == 105){
                            if (!displayItems.get(pos).isDownloading()) {
                                //开始下载
                                if(displayItems.get(pos).getRatio()<100){ //下载完成的,点击不做处理
                                    if(isDownloading){
                                        Toast.makeText(OfflineMapActivity.this,getString(R.string.last_download_not_complete), Toast.LENGTH_SHORT).show();
                                    }else{
                                        // selectedIndex is set even if startDownload then refuses
                                        // for lack of network, in which case isDownloading stays
                                        // false.
                                        selectedIndex = pos;
                                        startDownload(displayItems.get(pos).getRecord().cityID);
                                    }
                                }

                            } else {
                                // pauseDownload reads selectedIndex, so it must be set before the
                                // call.
                                selectedIndex = pos;
                                //暂停下载
                                pauseDownload();
                                displayItems.get(pos).setDownloading(false);
                                listAdapter.notifyItemChanged(pos);
                            }
                        }
                    }

                } else {
                    // The row stays in the list but becomes view type 107 with ratio -1, which
                    // toggleInputMode turns back into 106 or 105 when normal mode returns.
                    removeCity(displayItems.get(pos).getRecord().cityID);
                    displayItems.get(pos).setDownloading(false);
                    displayItems.get(pos).setViewType(107);
                    displayItems.get(pos).setRatio(-1);
                    listAdapter.notifyItemChanged(pos);
                }
            }

        });
        recyclerView.setAdapter(listAdapter); // 为SwipeRecyclerView绑定数据源。

        recyclerView.addOnScrollListener(scrollListener);
        // Zero change duration, together with disabled change animations below, keeps the frequent
        // notifyItemChanged calls from progress updates from animating.
        recyclerView.getItemAnimator().setChangeDuration(0);
        // 关闭默认的Item动画，再绑定adapter。默认动画：notifyItemChanged时会闪。
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    }

    /**
     * Remembers the first visible row only in normal mode, so toggleInputMode can restore that
     * position when leaving done mode.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (isNormalMode) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                Logger2.debug("onScrolled :" + firstVisiblePosition);
            }
       }
    };
    /**
     * Switches between normal and done mode. If displayItems currently holds any search entry, the
     * full list is first restored from backupItems. In done mode every row with ratio -1 becomes
     * type 107; on return, type 107 rows become 106 for cityType 1 and 105 otherwise. For example,
     * a city with ratio 40 stays 105 in both modes, while one with ratio -1 goes 105, then 107,
     * then back to 105.
     */
    private void toggleInputMode() {
        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The loop only tests whether a search entry exists and breaks after the first one found,
        // so the restore runs at most once.
        for (CityItem it : displayItems) {
            if (!it.isSearchEntry()) {
                continue;
            }
            //还原原先的列表
            cityEdit.clearComposingText();
            displayItems.clear();
            displayItems.addAll(backupItems);
            Logger2.info("input mode change ");
            break;
        }

        this.isNormalMode = !this.isNormalMode;
        // The search box is shown only in normal mode, and the indicator under the active tab is
        // shown.
        this.searchLayout.setVisibility(this.isNormalMode ? View.VISIBLE : View.GONE);
        this.doneIndicator.setVisibility(this.isNormalMode ? View.GONE : View.VISIBLE);
        this.allIndicator.setVisibility(this.isNormalMode ? View.VISIBLE : View.GONE);
        //是否显示下载按钮
        listAdapter.setShowDownloadButton(this.isNormalMode);
        for (CityItem it : displayItems) {
            if (this.isNormalMode) {
                if (it.getViewType() == 107) {
                    if (it.getRecord().cityType == 1) {
                        it.setViewType(106);
                    } else {
                        it.setViewType(105);
                    }
                }
            } else {
                if (it.getRatio() == -1) {
                    it.setViewType(107);
                }
            }
        }
        if (this.isNormalMode) {
            //确保在另一个界面不会导致列表跳动
            recyclerView.scrollToPosition(this.firstVisiblePosition);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the SDK's matches for the current search box text.
     */
    private ArrayList<MKOLSearchRecord> searchCity() {
        String chineseKeyword = cityEdit.getText().toString();
        return offlineMap.searchCity(chineseKeyword);
    }


    public void startDownload(int cityid){
        // Refuses to start when there is no active available network or when
        // WifiUtils.isConnectedToCamera1254 reports true.
        if (!isNetworkAvailable() || WifiUtils.isConnectedToCamera1254(this)) {
            Toast.makeText(OfflineMapActivity.this,getString(R.string.please_check_network),Toast.LENGTH_SHORT).show();
            return;
        }
        offlineMap.start(cityid);
        isDownloading = true;
    }

    public void pauseDownload(){
        // Pauses the city at selectedIndex, clears its downloading flag and redraws that row.
        if(selectedIndex!=-1){
            isDownloading = false;
            offlineMap.pause(displayItems.get(selectedIndex).getRecord().cityID);
            displayItems.get(selectedIndex).setDownloading(false);
            listAdapter.notifyItemChanged(selectedIndex);
        }

    }

    public void removeCity(int cityid) {
        // A city ID of -1 is ignored and nothing is removed.
        if (cityid == -1) {
            return;
        }
        // The downloading check reads the row at selectedIndex, the last row tapped for download
        // or pause.
        if(displayItems.get(selectedIndex).isDownloading()){
             isDownloading = false;
        }
        offlineMap.remove(cityid);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

     @Override
    protected void onResume() {
        super.onResume();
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
        // Only progress updates change any state; version updates, new offline maps and network
        // errors are at most logged.
        switch (type) {
            // 版本更新提示
            case MKOfflineMap.TYPE_VER_UPDATE:
                break;

            // 下载进度变化
            case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
                // Progress goes to the rows whose city ID matches the update. Reaching 100 clears
                // both flags so that another download can start.
                MKOLUpdateElement update = offlineMap.getUpdateInfo(node);
                // The downloading flag is true only while ratio is below 100. For example, ratio
                // 57 marks matching rows downloading, and ratio 100 clears both that flag and
                // isDownloading.
                if (update != null) {
                    if(selectedIndex == -1){
                        break;
                    }
                    if (update.ratio >= 100) {
                        isDownloading = false;
                    }
                    // backupItems rows are updated without notifying, since they are not on
                    // screen; they show current progress when copied back.
                    for (CityItem it : backupItems) {
                        if (it.getRecord().cityID == update.cityID) {
                            it.setRatio(update.ratio);
                            it.setDownloading(update.ratio < 100);
                        }
                    }
                    for (int i = 0; i < displayItems.size(); i++) {
                        if (displayItems.get(i).getRecord().cityID == update.cityID) {
                            displayItems.get(i).setRatio(update.ratio);
                            displayItems.get(i).setDownloading(update.ratio < 100);
                            listAdapter.notifyItemChanged(i);
                        }
                    }
                }
                break;

            // 新安装离线地图
            case MKOfflineMap.TYPE_NEW_OFFLINE:
                Log.d("OfflineMapActivity", String.format("add offlinemap num:%d", node));
                break;

            // 网络断开
            case MKOfflineMap.TYPE_NETWORK_ERROR:
                Logger2.info("net work is error");
                break;
        }
    }
    @Override
    public void onClick(View view) {
        // tv_all toggles only from done mode and tv_done only from normal mode, so tapping the
        // already active tab does nothing.
        switch (view.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.tv_all:
                if (!this.isNormalMode) {
                    this.toggleInputMode();
                }
                break;
            case R.id.tv_done:
                if (this.isNormalMode) {
                    this.toggleInputMode();
                }
                break;
            case R.id.tv_search:
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Filtering of the list happens in onTextChanged as the text changes.
                searchCity();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs on every edit. Empty text restores backupItems and resets each row to 106 for
        // cityType 1 or 105 otherwise. Non-empty text asks the SDK for matches and keeps only
        // backupItems rows whose city ID is among them. The results follow backupItems order, not
        // SDK order, so a match missing from backupItems produces no row.
        final String filterStr = cityEdit.getText().toString();
        if (TextUtils.isEmpty(filterStr)) {
            //还原之前的列表
            displayItems.clear();
            displayItems.addAll(backupItems);
            for (int i3 = 0; i3 < displayItems.size(); i3++) {
                if (displayItems.get(i3).getRecord().cityType == 1) {
                    displayItems.get(i3).setViewType(106);
                } else {
                    displayItems.get(i3).setViewType(105);
                }
            }
        } else {

            ArrayList<MKOLSearchRecord> records = offlineMap.searchCity(filterStr);
            // With no SDK match, the list becomes a single placeholder row showing the
            // nothing_found string.
            if (records == null || records.isEmpty()) {
                if (searchResults == null) {
                    searchResults = new ArrayList<CityItem>();
                }
                searchResults.clear();
                //添加搜索项
                MKOLSearchRecord recordSearch = new MKOLSearchRecord();
                recordSearch.cityName = getString(R.string.nothing_found);
                CityItem searchEntry = new CityItem(recordSearch, -1, 106, false, -1);
                searchEntry.setSelected(true);
                searchResults.add(searchEntry);
                displayItems.clear();
                displayItems.addAll(searchResults);
            } else {
                if (searchResults == null) {
                    searchResults = new ArrayList<CityItem>();
                }
                searchResults.clear();

                for (int i3 = 0; i3 < backupItems.size(); i3++) {
                    for (MKOLSearchRecord sl : records) {
                        if (backupItems.get(i3).getRecord().cityID == sl.cityID) {
                            // Each match becomes a new type 106 item marked selected that shares
                            // the backup row's record and data size.
                            CityItem searchEntry = new CityItem(backupItems.get(i3).getRecord(), -1, 106, false, backupItems.get(i3).getDataSize());
                            searchEntry.setSelected(true);
                            searchResults.add(searchEntry);
                        }
                    }
                    // Only logs; it does not change the results.
                    if (backupItems.get(i3).isSearchEntry()) {
                        Logger2.info("record name ==" + backupItems.get(i3).getRecord().cityName);
                    }

                }
                displayItems.clear();
                displayItems.addAll(searchResults);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

        /**
         * 判断网络连接是否已开
         */
        private boolean isNetworkAvailable () {
            // Returns false when there is no active network, otherwise whether the active network
            // reports itself available.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() != null) {
                return cm.getActiveNetworkInfo().isAvailable();
            }
            return false;
        }

}
