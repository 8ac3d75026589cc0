/*
 * Binds a list of option strings to recycled rows and keeps one selected index. Each bind shows
 * the mark by comparing the row's position with that index. After a tap, notifyDataSetChanged
 * rebinds every visible row, so the old mark disappears and the new one appears.
 */
package app.media.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samoon.c004.cardvr.R;

import java.util.List;

/**
 * Rows of one camera setting's options for a ListView, with a mark on the selected row. A tap
 * moves the mark to the tapped row first and then tells the listener, so the listener already
 * reads the new position from getSelectedPosition.
 */
public class OptionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> options;
    /**
     * An index outside the list, such as -1, marks no row.
     */
    private int selectedPosition;
    private OnItemClickListener listener;

    public OptionAdapter(Context context, List<String> options, int selectedPosition, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.options = options;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list rather than failing here.
        return options == null ? 0 : options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, mark and click listener, so each of them is set again
        // below on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list, parent, false);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.txt);
        ImageView flagView = (ImageView) convertView.findViewById(R.id.img_flag);

        titleView.setText(options.get(position));
        // Both states are set explicitly, because a reused row may still show the mark from the
        // position it held before.
        flagView.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);

        // The listener is replaced on each bind, so it captures the position this row shows now
        // and not the one it showed when first inflated.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        return convertView;
    }
}
