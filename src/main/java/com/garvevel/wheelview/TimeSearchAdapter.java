/*
 * Holds a fixed array of row texts for WheelView. A null array reads as zero rows, and getItemText
 * expects an index below getItemsCount.
 */
package com.garvevel.wheelview;

import android.content.Context;

/**
 * The time ranges of the camera file search, one text per wheel row.
 */
public class TimeSearchAdapter {
    private String[] items;

    public TimeSearchAdapter(Context context, String[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    public String getItemText(int index) {
        return items[index];
    }
}
