/*
 * Shows a single-choice list for one device setting, chosen by the "mode" intent extra, and
 * applies the picked value through CCKit. onCreate sets the title, shows the loading dialog and
 * asks the device for the options of that setting. handle, on what == 11, fills values with the
 * raw device strings and labels with display text at the same indexes, and marks the entry equal
 * to the incoming "value". A tap reaches applyOption through the view holder and listener, which
 * sends values[position] with setSetting. Back returns the last chosen value with RESULT_OK.
 */
package com.garvevel.amdaDvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import com.garvevel.BaseActivity;
import com.garvevel.callback.ResultCallback;
import com.garvevel.cckit.CCKit;
import com.garvevel.cckit.CameraConfig;
import com.samoon.c004.cardvr.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionSettingActivity extends BaseActivity implements ResultCallback{

    /**
     * Raw option strings from the device. Index i here matches row i in labels.
     */
    private  ArrayList<String> values = new ArrayList<>();
    /**
     * The same list object is handed to the adapter, so filling it in handle and notifying is
     * enough to show the rows.
     */
    private  ArrayList<String> labels = new ArrayList<>();
    private RecyclerView recyclerView;
    // 1005 灵敏度, 1003 录像分段, 1002 录像分辨率, 1009 录音分段
    private int mode = 0;
    /**
     * Starts as the "value" extra and is replaced by each applied option. It is sent back to the
     * caller.
     */
    private String value = null;
    private LoadingDialog progressDialog;
    private OptionAdapter adapter;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        TextView tv = (TextView)findViewById(R.id.toolbar_title);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OptionAdapter(labels);
        adapter.setClickListener(new OptionSelectListener() {
            @Override
            public void onOptionSelected(final int position) {
                // The check compares label text at row 0 only, so any mode whose first label is
                // setting_gsensor_off gets this prompt. That includes an "off" first entry in mode
                // 1003, which uses the same string.
                if(position == 0){
                    String value = labels.get(position);
                    if(value.equals(getString(R.string.setting_gsensor_off))){
                        final ConfirmDialog dialog=new ConfirmDialog(OptionSettingActivity.this, null,
                                getString(R.string.gsensor_not_triggered),
                                getString(R.string.cancel),
                                getString(R.string.ok));
                        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(DialogInterface dialog2) {
                                applyOption(position);
                            }

                            @Override
                            public void onCancel(DialogInterface dialog2) {

                            }
                        });
                        dialog.show();
                    }else{
                        applyOption(position);
                    }
                }else{
                    applyOption(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Stays up until the first handle call dismisses it.
        progressDialog = new LoadingDialog(OptionSettingActivity.this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.show();
        // When mode is 0 or any other unlisted number, no title is set and no options request is
        // sent.
        mode = getIntent().getIntExtra("mode",0);
        value = getIntent().getStringExtra("value");
        CCKit.getInstance().setResultCallback(this);
        if(mode == 1005) {
            tv.setText(R.string.sensitivity);
            // getOptions asks the device for the choices for one setting. The reply comes
            // back as what == 11.
            CCKit.getInstance().getOptions("motion_detect_sensitivity");
        }else if(mode == 1003) {
            tv.setText(R.string.video_segmentation);
            CCKit.getInstance().getOptions("clip_duration");
        }
        else if(mode == 1002) {
            tv.setText(R.string.video_resolution);
            CCKit.getInstance().getOptions("video_resolution");
        }
        else if(mode == 1009) {
            tv.setText(R.string.tape_segmentation);
            CCKit.getInstance().getOptions("audio_clip_duration");
        }
        resources = getResources();
    }

    /**
     * Passes value back under "value" and finishes. value is either the last applied option or the
     * one received on start.
     */
    public void onBackKeyPress(View view) {
		Intent intent = new Intent();
        intent.putExtra("value",value);
        setResult(RESULT_OK,intent);
        finish();
	}

    @Override
    public void onBackPressed() {
        // onBackKeyPress has already set the result and called finish before super runs.
        onBackKeyPress(null);
        super.onBackPressed();
    }

    /**
     * Builds a JSON fragment without braces. For example mode 1003 and value "2min" give
     * "type":"clip_duration","param":"2min".
     */
    public void  applyOption(final int position){
        if(progressDialog!=null) {
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.show();
        }
        value =  values.get(position);
        String command = null;
        if(mode == 1005){
            command = "\"type\":\"motion_detect_sensitivity\",\"param\":\""+value+"\"";
        }else if(mode == 1003){
            command = "\"type\":\"clip_duration\",\"param\":\""+value+"\"";
        }else if(mode == 1002){
            command = "\"type\":\"video_resolution\",\"param\":\""+value+"\"";

        }
        else if(mode == 1009){
            command = "\"type\":\"audio_clip_duration\",\"param\":\""+value+"\"";

        }
        CCKit.getInstance().setSetting(command);
        // The tick moves at once, without waiting for the device to confirm. The loading dialog
        // closes on the next handle call, whatever its code.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented in onCreate. Receives the adapter position of the tapped row from
     * OptionViewHolder.
     */
    interface OptionSelectListener{
        void onOptionSelected(int position);
    }

    @Override
    public void handle(final int what, final Object bean, final String... param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The getOptions reply is a JSONObject with an "options" array of strings. A
                // missing key or wrong type ends in the catch below.
                if(what == 11){
                    values.clear();
                    try {
                        JSONObject json = (JSONObject) bean;
                        JSONArray array = json.getJSONArray("options");
                        int len = array.length();
                        String value = null;
                        // Row 0 is marked when no option equals the incoming value. With
                        // duplicates, the last match wins.
                        int selectedPosition = 0;
                        for (int i = 0; i < len; i++) {
                            value = array.getString(i);

                            if(OptionSettingActivity.this.value.equals(value)) {
                                selectedPosition = i;
                            }
                            values.add(value);

                        }

                        // A value with no matching case gets an empty label, so labels stays
                        // aligned with values.
                        if(mode == 1005) {
                            for (String v:values) {
                                String label = "";
                                switch(v){
                                    case "off":
                                        label = getString(R.string.setting_gsensor_off);
                                        break;
                                    case "low":
                                        label = getString(R.string.setting_gsensor_low);
                                        break;
                                    case "medium":
                                        label = getString(R.string.setting_gsensor_medium);
                                        break;
                                    case "high":
                                        label = getString(R.string.setting_gsensor_high);
                                        break;
                                }
                                labels.add(label);
                            }
                        }else if(mode == 1003){
                            for (String v : values) {
                                String label = "";
                                switch(v){
                                    case "off":
                                        label = getString(R.string.setting_gsensor_off);
                                        break;
                                    case "1min":
                                        label = getString(R.string.recordmode_1min);
                                        break;
                                    case "2min":
                                        label = getString(R.string.recordmode_2min);
                                        break;
                                    case "3min":
                                        label = getString(R.string.recordmode_3min);
                                        break;
                                    case "5min":
                                        label = getString(R.string.recordmode_5min);
                                        break;
                                }
                                labels.add(label);
                            }
                        }
                        else if(mode == 1002){

                            for (String v : values) {
                                // Only the "NBDVR612" prefix shows the raw text. Other devices
                                // show the part before " 16:9", so "1080P 16:9" appears as
                                // "1080P".
                                if("NBDVR612".equals(CameraConfig.prefixSA)){
                                    labels.add(v);
                                }else{
                                    labels.add(v.substring(0,v.indexOf(" 16:9")));
                                }
                            }

                        }
                        else if(mode == 1009){
                            for (String v : values) {
                                String label = "";
                                switch(v){
                                    case "15min":
                                        label = getString(R.string.recordmode_15min);
                                        break;
                                    case "30min":
                                        label = getString(R.string.recordmode_30min);
                                        break;
                                    case "60min":
                                        label = getString(R.string.recordmode_60min);
                                        break;
                                }
                                labels.add(label);
                            }

                        }
                        // Reached only when the whole reply was parsed. After an exception the
                        // selection stays as it was.
                        adapter.setSelectedPosition(selectedPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even after an exception, so whatever labels were added are still shown.
                    adapter.notifyDataSetChanged();
                }
                // Runs for every reply code, which also closes the dialog shown by applyOption.
                if (!OptionSettingActivity.this.isFinishing()
                        && progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    /**
     * Forwards a tap on the whole row to the listener as getAdapterPosition. It holds no data of
     * its own.
     */
    static class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OptionSelectListener listener;
        private ImageView flagView;
        private TextView titleView;

        public OptionViewHolder(View itemView, OptionSelectListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.listener = clickListener;
            titleView = (TextView) itemView.findViewById(R.id.txt);
            flagView = (ImageView)itemView.findViewById(R.id.img_flag);
        }

        /**
         * Only the selected row shows img_flag. The others use GONE so the flag takes no space.
         */
        public void bindItem(String title,boolean selected) {
            titleView.setText(title);
            if(selected) {
                flagView.setVisibility(View.VISIBLE);
            }else{
                flagView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onOptionSelected(getAdapterPosition());
            }
        }

    }

    /**
     * Lists strings from the labels list it was given. It marks the row at selectedPosition, where
     * -1 marks nothing.
     */
    static class OptionAdapter extends RecyclerView.Adapter {
        private ArrayList<String> items;
        private LayoutInflater inflater;
        private OptionSelectListener clickListener;
        private int selectedPosition = -1;


        public OptionAdapter(ArrayList<String> labels) {
            this.items = labels;
        }

        public void setClickListener(OptionSelectListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Created once from the first parent's context and reused for every later row.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            return new OptionViewHolder(inflater.inflate(R.layout.item_list, parent, false), clickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((OptionViewHolder) holder, position);
        }

        /**
         * At most one row is marked, the one equal to selectedPosition.
         */
        public void bindItemHolder(OptionViewHolder holder, int position) {
            if(position == selectedPosition) {
                holder.bindItem(items.get(position),true);
            }else{
                holder.bindItem(items.get(position),false);
            }
        }

        @Override
        public int getItemCount() {
            // Zero until handle fills labels, so the list is empty while the loading dialog shows.
            return items.size();
        }
    }
}
