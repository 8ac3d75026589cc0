/*
 * Callback that receives the adapter position of a clicked row.
 */
package app.media.ui;

public interface OnItemClickListener {
    void onItemClick(int position);
}
