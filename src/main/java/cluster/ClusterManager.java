/*
 * Keeps every added marker as an Entry in a quad tree over the projected 1 x 1 world. Each cluster
 * call searches the widened view, restores the order in which items were added, and buckets the
 * entries into grid squares keyed by packed column and row. The result goes to the renderer. Items
 * and the order counter persist between calls until clear.
 */
package cluster;

import android.content.Context;

import app.geo.Bounds;
import app.geo.MercatorProjection;
import app.geo.Point;
import app.geo.index.QuadTree;
import app.map.MapMarker;

import clustering.MarkerCluster;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups map markers by a grid: at the given zoom the Mercator world (1 x 1) is cut into squares
 * GRID_SIZE dp wide, and the markers inside one square make one cluster, drawn at their centre.
 * Only markers within the visible bounds widened by one square are clustered; the quad tree finds
 * them. As the map's camera-idle listener it clusters again after each camera move; as its
 * marker-click listener it hands taps to the renderer, which knows the cluster behind a marker.
 */
public class ClusterManager<T extends MapMarker> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener {

    /** Side of one grid square in dp, the map's tiles being 256 dp wide. */
    public static final int GRID_SIZE = 100;

    /** Projects positions onto the 1 x 1 world the grid lies on. */
    public static final MercatorProjection PROJECTION = new MercatorProjection(1);

    public interface OnClusterClickListener<T extends MapMarker> {
        boolean onClusterClick(MarkerCluster<T> cluster);
    }

    /** Draws the clusters and tells which cluster a tapped marker shows. */
    public interface Renderer<T extends MapMarker> extends GoogleMap.OnMarkerClickListener {
        void onClustersChanged(Collection<MarkerCluster<T>> clusters);
    }

    private final GoogleMap map;
    /**
     * The tree's bounds are the whole projected world, 0 to 1 on both axes, so every projected
     * position falls inside it.
     */
    private final QuadTree<Entry<T>> tree = new QuadTree<Entry<T>>(0, 1, 0, 1);
    /** Order in which items were added; a cluster lists its items in this order. */
    private int added;
    private Renderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(Renderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.onClusterClickListener = listener;
    }

    public OnClusterClickListener<T> getOnClusterClickListener() {
        return onClusterClickListener;
    }

    /** Forgets every item; the markers drawn stay until the next cluster(). */
    public void clear() {
        // Resetting the counter as well means items added after a clear are numbered from 0 again.
        tree.clear();
        added = 0;
    }

    public void addItems(Collection<T> items) {
        for (T item : items) {
            // The counter grows with each insertion. The same item added twice is stored twice,
            // under two orders.
            tree.insert(new Entry<T>(item, PROJECTION.toPoint(item.getPosition()), added++));
        }
    }

    /**
     * Clusters the items in and around bounds for zoom, and hands the clusters to the renderer.
     */
    public void cluster(float zoom, LatLngBounds bounds) {
        // GRID_SIZE dp in world units: the world is 256 * 2^zoom dp wide
        double span = GRID_SIZE / Math.pow(2, zoom) / 256;
        // For example, at zoom 10 a square is 100 / 1024 / 256, about 0.000381 world units. At
        // zoom 0 it is about 0.39.
        Point ne = PROJECTION.toPoint(bounds.northeast);
        Point sw = PROJECTION.toPoint(bounds.southwest);
        // y grows southward, so the north-east corner holds the smaller y. The y range therefore
        // runs from the north edge minus one square to the south edge plus one square.
        double minY = ne.y - span;
        double maxY = sw.y + span;
        // A set collects the results, so an entry found by both searches in the meridian case is
        // counted once.
        Set<Entry<T>> found = new HashSet<Entry<T>>();
        if (sw.x <= ne.x) {
            found.addAll(tree.search(new Bounds(sw.x - span, ne.x + span, minY, maxY)));
        } else {
            // the bounds cross the 180th meridian
            found.addAll(tree.search(new Bounds(sw.x - span, 1, minY, maxY)));
            found.addAll(tree.search(new Bounds(0, ne.x + span, minY, maxY)));
        }
        List<Entry<T>> entries = new ArrayList<Entry<T>>(found);
        // The set loses insertion order. Sorting by order restores it, so items in a cluster and
        // the clusters in the map follow the order in which items were added.
        Collections.sort(entries, new Comparator<Entry<T>>() {
            @Override
            public int compare(Entry<T> a, Entry<T> b) {
                // Orders are non-negative ints below the counter, so this subtraction cannot
                // overflow.
                return a.order - b.order;
            }
        });

        Map<Long, GridCluster<T>> cells = new LinkedHashMap<Long, GridCluster<T>>();
        for (Entry<T> entry : entries) {
            // Squares are counted from the world origin, not from the view, so at one zoom a
            // marker stays in the same square while the map pans. For example, x = 0.5 with span
            // 0.000381 gives column 1310.
            long column = (long) Math.floor(entry.point.x / span);
            long row = (long) Math.floor(entry.point.y / span);
            // The column goes into the high 32 bits and the row into the low 32 bits. For example,
            // column 1310 and row 2 give 1310 * 2^32 + 2. The mask stops a row's sign bits from
            // spilling into the column.
            Long cell = (column << 32) | (row & 0xffffffffL);
            GridCluster<T> cluster = cells.get(cell);
            if (cluster == null) {
                cluster = new GridCluster<T>();
                cells.put(cell, cluster);
            }
            cluster.add(entry);
        }
        // Without a renderer, the clusters are built and then dropped.
        if (renderer != null) {
            renderer.onClustersChanged(new ArrayList<MarkerCluster<T>>(cells.values()));
        }
    }

    @Override
    public void onCameraIdle() {
        // Reads the zoom and the visible bounds from the map as they stand after the move.
        cluster(map.getCameraPosition().zoom, map.getProjection().getVisibleRegion().latLngBounds);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Without a renderer, the tap is reported as not handled, so the map's default handling
        // applies.
        return renderer != null && renderer.onMarkerClick(marker);
    }

    /** An item with its world point, as the quad tree keeps it. */
    private static class Entry<T extends MapMarker> implements QuadTree.QuadTreeItem {
        final T item;
        final Point point;
        final int order;

        Entry(T item, Point point, int order) {
            this.item = item;
            this.point = point;
            this.order = order;
        }

        @Override
        public Point getLocation() {
            return point;
        }
    }

    /** The items of one grid square, shown at the mean of their world points. */
    private static class GridCluster<T extends MapMarker> implements MarkerCluster<T> {
        private final List<T> items = new ArrayList<T>();
        private double sumX;
        private double sumY;

        /**
         * The sums grow with every item, so the position is always the mean of everything added so
         * far.
         */
        void add(Entry<T> entry) {
            items.add(entry.item);
            sumX += entry.point.x;
            sumY += entry.point.y;
        }

        @Override
        public LatLng getPosition() {
            // The mean is taken in projected world coordinates and then converted back to LatLng,
            // so it is the centre on the flat map rather than an average of latitudes.
            return PROJECTION.toLatLng(new Point(sumX / items.size(), sumY / items.size()));
        }

        @Override
        public Collection<T> getItems() {
            // The live list itself is returned, not a copy.
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
