/*
 * Callback for RemoteVideoAdapter taps that receives the tapped row's adapter position.
 */
package app.media.ui;

public interface OnRemoteVideoClickListener {
    void onItemClick(int position);
}
