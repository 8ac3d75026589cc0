/*
 * Checks the map albums reached from LocalActivity's map button and the clustering beneath them.
 * The two activity tests follow the album, then the started intent, then the activity built from
 * it. They read map state by reflection (the GoogleMap's private markers list, the Baidu map's
 * overlays list) and poll with waitFor, because markers arrive asynchronously. The clustering test
 * needs no activity. It feeds Spot items to a ClusterManager with a Recorder renderer and reads
 * back the latest clusters. Spots are placed by grid cell through the manager's own projection, so
 * cell boundaries are known exactly.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.PhoneAlbum.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.garvevel.model.MediaFile;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.map.MapMarker;
import cluster.ClusterManager;
import clustering.MarkerCluster;

/**
 * Issue 8, jobs 4 and 5: the map albums LocalActivity opens (Google: MapAlbum2Activity, Baidu:
 * MapAlbumActivity) on the album's geotagged photos, and the grid clustering of ClusterManager
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAlbumTest {

    @Test
    public void googleAlbumClustersThePhotosAndAClusterTapListsThem() throws Exception {
        PhoneAlbum.placeSampleFiles();
        LocalActivity album = PhoneAlbum.openFromHome();
        album.findViewById(R.id.tv_map_album).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(MapAlbum2Activity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("isConnect", true));

        final MapAlbum2Activity map = Robolectric.buildActivity(MapAlbum2Activity.class, intent).setup().get();
        // googleMap stays null until the activity has its map, so nothing about markers can be
        // read before this.
        PhoneAlbum.waitFor("the map", () -> map.googleMap != null);
        // The list is the map's live field, so waitFor sees markers as they are added.
        final List<Marker> markers = markers(map.googleMap);
        // A single marker means the three photos were drawn as one cluster.
        PhoneAlbum.waitFor("the photos' cluster", () -> markers.size() == 1);
        // The camera is on the newest photo at zoom 8, where the three photos fall in one cell.
        assertEquals(8f, map.googleMap.getCameraPosition().zoom, 0f);

        // A tap on the cluster lists its photos; a photo opens in ImageDetailActivity.
        Point at = map.googleMap.getProjection().toScreenLocation(markers.get(0).getPosition());
        // The tap goes 10 px above the marker's projected screen position.
        tap(map.mapView, at.x, at.y - 10);
        RecyclerView strip = map.findViewById(R.id.recycle_view);
        assertEquals(3, strip.getAdapter().getItemCount());
        // Running the clock binds the strip's rows; findViewHolderForAdapterPosition returns null
        // for an unbound position.
        PhoneAlbum.run(100);
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_img).performClick();
        Intent open = shadowOf(map).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen receives the cluster's three photos and the tapped index, not the
        // album's whole list.
        ArrayList<MediaFile> shown = open.getParcelableArrayListExtra("list");
        assertEquals(3, shown.size());
        assertEquals(1, open.getIntExtra("curPos", -1));

        // Deleting it there deletes the file; the map album starts again without it.
        Activity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.tv_delete).performClick();
        confirm();
        String deleted = shadowOf(detail).getResultIntent().getStringExtra("deleteItem");
        assertEquals(shown.get(1).path, deleted);
        assertFalse(new File(deleted).exists());
        // On the delete result, the map album starts a fresh copy of itself and finishes this one.
        shadowOf(map).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(MapAlbum2Activity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void baiduAlbumShowsAMarkerPerPhoto() throws Exception {
        PhoneAlbum.placeSampleFiles();
        LocalActivity album = PhoneAlbum.openFromHome();
        album.getSharedPreferences("map_setting", Context.MODE_PRIVATE).edit().putBoolean("isGoogleMode", false).commit();
        album.findViewById(R.id.tv_map_album).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(MapAlbumActivity.class.getName(), intent.getComponent().getClassName());

        Activity map = Robolectric.buildActivity(MapAlbumActivity.class, intent).setup().get();
        com.baidu.mapapi.map.MapView mapView = map.findViewById(R.id.mMapView);
        // Reads the Baidu map's private overlays list by name; the list is live, so the poll below
        // sees markers as they come.
        final List<?> overlays = (List<?>) field(mapView.getMap(), "overlays");
        // Three overlays, all markers: the Baidu album places one marker per photo without
        // clustering.
        PhoneAlbum.waitFor("the photos' markers", () -> overlays.size() == 3);
        for (Object overlay : overlays) {
            assertTrue(overlay instanceof com.baidu.mapapi.map.Marker);
        }

        // A photo deleted meanwhile; back: the album reloads its photos.
        assertTrue(new File(com.garvevel.cckit.CameraConfig.thirdKey, "20240101_120400A.JPG").delete());
        map.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The album gets no data intent, so it can learn of the deletion only by rescanning the
        // files.
        shadowOf(album).receiveResult(intent, Activity.RESULT_OK, null);
        // Both conditions are polled together because the reload runs asynchronously after the
        // result.
        PhoneAlbum.waitFor("the photos reloaded", () -> !album.isFinishing()
                && com.garvevel.model.LocalMediaManager.getInstance().getPhotos().size() == 4);
        // Switches to the photo tab so the shown list holds photos before it is counted.
        album.findViewById(R.id.txt_photo).performClick();
        PhoneAlbum.idle();
        assertEquals(4, PhoneAlbum.shownList(album).getAdapter().getItemCount());
    }

    /** Grid clustering: squares of GRID_SIZE dp at the zoom, the items of one square in one cluster. */
    @Test
    public void clustersByGridCellsOfTheZoom() {
        Recorder renderer = new Recorder();
        ClusterManager<Spot> manager = new ClusterManager<>(null, null);
        manager.setRenderer(renderer);

        // At zoom 10 a square is 100 / (256 * 2^10) of the world: two spots inside one square
        // make one cluster at their centre, a spot in the next square its own.
        double span = ClusterManager.GRID_SIZE / Math.pow(2, 10) / 256;
        // The cell containing (31.2, 121.4) is found by flooring its projected coordinates divided
        // by the span. The spots below are placed relative to that cell.
        double column = Math.floor(ClusterManager.PROJECTION.toPoint(new LatLng(31.2, 121.4)).x / span);
        double row = Math.floor(ClusterManager.PROJECTION.toPoint(new LatLng(31.2, 121.4)).y / span);
        // a and b sit at fractions 0.2 and 0.8 of that cell's width, c at 1.2, which is past the
        // border in the next column. All are at mid-row.
        Spot a = spot(column + 0.2, row + 0.5, span);
        Spot b = spot(column + 0.8, row + 0.5, span);
        Spot c = spot(column + 1.2, row + 0.5, span);
        List<Spot> spots = new ArrayList<>();
        spots.add(a);
        spots.add(b);
        spots.add(c);
        manager.addItems(spots);
        LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
        manager.cluster(10, world);
        // Exactly two clusters are reported. Index 0 is taken to be the shared one, so the test
        // relies on the renderer receiving cells in that order.
        assertEquals(2, renderer.clusters.size());
        MarkerCluster<Spot> first = renderer.clusters.get(0);
        assertEquals(2, first.getSize());
        assertTrue(first.getItems().contains(a) && first.getItems().contains(b));
        // The expected position, column plus 0.5, is both the cell's middle and the mean of a and
        // b (0.2 and 0.8). So it holds under either placement rule.
        LatLng centre = spot(column + 0.5, row + 0.5, span).getPosition();
        assertEquals(centre.latitude, first.getPosition().latitude, 1e-9);
        assertEquals(centre.longitude, first.getPosition().longitude, 1e-9);
        assertEquals(1, renderer.clusters.get(1).getSize());

        // The album's photos (Shanghai, up to 7 km apart): one cluster at zoom 8, three at 14.
        manager.clear();
        // After clear(), clustering still reports to the renderer, with an empty collection.
        manager.cluster(10, world);
        assertEquals(0, renderer.clusters.size());
        List<Spot> photos = new ArrayList<>();
        photos.add(new Spot(new LatLng(31.2358, 121.4876)));
        photos.add(new Spot(new LatLng(31.2419, 121.4985)));
        photos.add(new Spot(new LatLng(31.1981, 121.4357)));
        manager.addItems(photos);
        // At zoom 8 each cell side is 4 times the zoom-10 side, wide enough to hold all three
        // photos; at zoom 14 it is 16 times smaller, so each photo is alone.
        manager.cluster(8, world);
        assertEquals(1, renderer.clusters.size());
        assertEquals(3, renderer.clusters.get(0).getSize());
        manager.cluster(14, world);
        assertEquals(3, renderer.clusters.size());

        // Only spots in the bounds, widened by one square, are clustered.
        LatLngBounds west = new LatLngBounds(new LatLng(30, 100), new LatLng(32, 110));
        // These bounds span longitudes 100 to 110, far from 121.4. Even widened by one zoom-14
        // square they contain none of the photos, so the renderer gets nothing.
        manager.cluster(14, west);
        assertEquals(0, renderer.clusters.size());
    }

    private static Spot spot(double column, double row, double span) {
        // Turns fractional cell coordinates back into a position by scaling by the span and
        // inverting the manager's projection. A spot therefore lands exactly where its cell
        // arithmetic says.
        return new Spot(ClusterManager.PROJECTION.toLatLng(new app.geo.Point(column * span, row * span)));
    }

    static class Spot implements MapMarker {
        /**
         * Fixed at construction, so a Spot never moves between cluster calls.
         */
        private final LatLng position;

        Spot(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }
    }

    static class Recorder implements ClusterManager.Renderer<Spot> {
        /**
         * Replaced on every callback, so it holds only the clusters from the latest cluster call.
         */
        List<MarkerCluster<Spot>> clusters = new ArrayList<>();

        @Override
        public void onClustersChanged(Collection<MarkerCluster<Spot>> changed) {
            clusters = new ArrayList<>(changed);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returns false, leaving marker clicks to the default handling.
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(GoogleMap map) throws Exception {
        // Reads GoogleMap's private markers field by name; the cast is unchecked because the
        // field's element type cannot be verified.
        return (List<Marker>) field(map, "markers");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        // Idling, rather than running a fixed time, lets the posted click handling complete before
        // the strip is read.
        PhoneAlbum.idle();
    }
}
