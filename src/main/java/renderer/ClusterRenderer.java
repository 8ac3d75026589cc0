/*
 * Keeps one map marker per photo cluster, plus a table from each marker back to the cluster it
 * shows. Every onClustersChanged call wipes the marker group and that table and rebuilds both from
 * the new clusters. Each marker's icon comes from iconOf, which draws an icon once per first-photo
 * path and icon-renderer key and keeps the descriptor for later rebuilds. Map clicks come in
 * through onMarkerClick and are handed to markerManager, whose group carries the listener set in
 * the constructor; that listener looks the marker up in the table.
 */
package renderer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import app.cluster.ClusterIconRenderer;
import app.cluster.MarkerManager;
import app.photo2.PhotoMarker;

import bitmap.BitmapProvider;

import cluster.ClusterManager;

import clustering.MarkerCluster;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import reference.SharedRef;

/**
 * Draws each photo cluster as one marker: the first photo's thumbnail in a bubble, badged with the
 * cluster's size (ClusterIconRenderer). A tap on a marker goes to the cluster manager's
 * cluster-click listener with the cluster it shows.
 */
public class ClusterRenderer implements ClusterManager.Renderer<PhotoMarker> {
    /**
     * Kept as an Activity because ClusterIconRenderer is built with it for every icon; the
     * constructor casts the context, so passing a Context that is not an Activity throws
     * ClassCastException.
     */
    private final Activity activity;
    private final ClusterManager<PhotoMarker> clusterManager;
    private final MarkerManager markerManager;
    private final MarkerManager.MarkerGroup markers;
    /**
     * Filled only by onClustersChanged and cleared with the group, so it maps exactly the markers
     * currently on the map.
     */
    private final Map<Marker, MarkerCluster<PhotoMarker>> clusters = new HashMap<>();
    /** Icons by first photo and the icon renderer's key, so equal icons are drawn once. */
    private final Map<String, BitmapDescriptor> icons = new HashMap<>();
    /**
     * One provider is shared by every icon drawn by this renderer and is passed to each process
     * call.
     */
    private final BitmapProvider bitmapProvider = new BitmapProvider();

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<PhotoMarker> clusterManager) {
        this.activity = (Activity) context;
        this.clusterManager = clusterManager;
        markerManager = new MarkerManager(map);
        // All cluster markers live in this one group, so markers.clear() removes them without
        // touching markers of other groups.
        markers = markerManager.newGroup();
        markers.setListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                MarkerCluster<PhotoMarker> cluster = clusters.get(marker);
                ClusterManager.OnClusterClickListener<PhotoMarker> listener =
                        ClusterRenderer.this.clusterManager.getOnClusterClickListener();
                // Returns false when the marker is not one of ours or no cluster listener is set;
                // with the Maps API that means the map's default click handling still runs.
                // Otherwise the listener's own answer decides.
                return cluster != null && listener != null && listener.onClusterClick(cluster);
            }
        });
    }

    @Override
    public void onClustersChanged(Collection<MarkerCluster<PhotoMarker>> newClusters) {
        // Clearing first keeps the click table from pointing old markers at clusters that are
        // gone; every call redraws all markers, not only the ones that changed.
        markers.clear();
        clusters.clear();
        for (MarkerCluster<PhotoMarker> cluster : newClusters) {
            Marker marker = markers.addMarker(new MarkerOptions()
                    .position(cluster.getPosition())
                    .icon(iconOf(cluster)));
            clusters.put(marker, cluster);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The markers and their click listener came from this manager's group, so the click is
        // passed to it rather than handled here.
        return markerManager.onMarkerClick(marker);
    }

    private BitmapDescriptor iconOf(MarkerCluster<PhotoMarker> cluster) {
        // Only the first item gives the thumbnail, so a cluster must hold at least one item; an
        // empty one makes next() throw NoSuchElementException.
        PhotoMarker first = cluster.getItems().iterator().next();
        ClusterIconRenderer iconRenderer = new ClusterIconRenderer(activity, cluster);
        // The key joins the first photo's path with the renderer's own key, so two clusters led by
        // the same photo share an icon only when their badges match as well.
        String key = first.path + "|" + iconRenderer.getCacheKey();
        BitmapDescriptor icon = icons.get(key);
        if (icon == null) {
            Bitmap thumbnail = first.getThumbnail();
            SharedRef<Bitmap> ref = iconRenderer.process(thumbnail, bitmapProvider);
            try {
                // The copy is an independent immutable bitmap made before the ref is closed, so
                // the descriptor no longer depends on the bitmap the ref owns once it is released.
                icon = BitmapDescriptorFactory.fromBitmap(ref.get().copy(Bitmap.Config.ARGB_8888, false));
            } finally {
                SharedRef.closeQuietly(ref);
            }
            // The thumbnail was only the source for process; it is recycled only after the copy
            // exists, and only when drawing succeeded, since a throw in the try skips this line.
            thumbnail.recycle();
            // The icons map is never cleared, so descriptors outlive onClustersChanged and are
            // reused when the same photo and key come back.
            icons.put(key, icon);
        }
        return icon;
    }
}
