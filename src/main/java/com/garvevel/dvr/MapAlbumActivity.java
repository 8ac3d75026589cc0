/*
 * Puts the phone's photos that have a position on a Baidu map as thumbnail markers, and fills a
 * horizontal strip with the photos at a tapped spot. onCreate wires the marker taps and the strip.
 * loadPictures then lists the photos on a worker thread, and showPictures rebuilds every marker
 * back on the UI thread. Three collections share state: images holds every listed photo,
 * markerImages maps each marker to its photo, and pictures is the strip adapter's list, refilled
 * on each tap. A strip tap opens the detail screen for request 1003, and a deletion reported back
 * there runs loadPictures again.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.media.ui.ImageAdapter;
import app.photo.PhotoFileLister;
import entity.ImageItem;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.garvevel.BaseActivity;
import com.garvevel.map.baidu.ui.TextBubble;
import com.garvevel.model.MediaFile;
import com.samoon.c004.cardvr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map album on the Baidu map: one marker per photo that carries a position, showing its
 * thumbnail. A tap on a marker lists the photos at that spot in the strip below; a tap on one
 * opens it in ImageDetailActivity. The album screens start it for a result and reload their
 * photos when it returns.
 */
public class MapAlbumActivity extends BaseActivity {

    private MapView mapView;
    private BaiduMap baiduMap;

    private RecyclerView recyclerView;
    private ImageAdapter adapter;

    /** Every photo with a position, as listed. */
    private ArrayList<ImageItem> images = new ArrayList<>();
    /** The photos of the tapped marker, shown in the strip. */
    private ArrayList<ImageItem> pictures = new ArrayList<>();
    /**
     * Filled only by showPictures, and cleared together with the map overlays, so a marker from an
     * earlier load never resolves to a photo.
     */
    private Map<Marker, ImageItem> markerImages = new HashMap<>();

    /**
     * Read from the caller's "isConnect" extra and used only to pass on to the detail screen,
     * under the key "isConnected".
     */
    private boolean isConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_album);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            isConnect = b.getBoolean("isConnect");
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.left_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.map_album));

        mapView = (MapView) findViewById(R.id.mMapView);
        baiduMap = mapView.getMap();
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker missing from markerImages returns false, which leaves the tap to the
                // map's default handling.
                ImageItem tapped = markerImages.get(marker);
                if (tapped == null) {
                    return false;
                }
                pictures.clear();
                for (ImageItem item : images) {
                    // Photos are grouped by exact coordinate equality. For example, with two
                    // photos at (31.2, 121.4) and one at (31.2, 121.5), tapping either of the
                    // first two markers lists both, and the third photo is listed alone.
                    if (item.lat == tapped.lat && item.lng == tapped.lng) {
                        pictures.add(item);
                    }
                }
                // pictures is only ever cleared and refilled, never reassigned, so notifying the
                // adapter built over it redraws the strip.
                adapter.notifyDataSetChanged();
                return true;
            }
        });

        // The adapter must exist before loadPictures, because showPictures and the marker listener
        // both call it.
        initRecyclerView();
        loadPictures();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(ll);

        adapter = new ImageAdapter(this, pictures);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ImageAdapter.OnImageClickListener() {
            @Override
            public void onItemClick(int position) {
                // The detail list is built from the strip in strip order, so curPos indexes the
                // same photo. Position 2 opens the third photo at that spot.
                ArrayList<MediaFile> mediaFiles = new ArrayList<>();
                for (ImageItem item : pictures) {
                    mediaFiles.add(item.getMediaFile());
                }
                Intent intent = new Intent(MapAlbumActivity.this, ImageDetailActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("isLocal", true);
                b.putBoolean("isConnected", isConnect);
                b.putInt("curPos", position);
                b.putParcelableArrayList("list", mediaFiles);
                intent.putExtras(b);
                // 1003 is the request code that onActivityResult checks before reloading.
                startActivityForResult(intent, 1003);
            }
        });
    }

    /** Lists the photos off the main thread, then puts their markers on the map. */
    private void loadPictures() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listing the photos runs on this worker thread, so the UI thread is not blocked
                // while files are read.
                final ArrayList<ImageItem> items = PhotoFileLister.listPhotos(MapAlbumActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the map work when the screen is already closing, since the listing
                        // can finish after the user has left.
                        if (!isFinishing()) {
                            showPictures(items);
                        }
                    }
                });
            }
        }).start();
    }

    private void showPictures(List<ImageItem> items) {
        // Everything is cleared first, so a reload after a deletion neither stacks new markers on
        // the old ones nor leaves the deleted photo in the strip.
        baiduMap.clear();
        markerImages.clear();
        images.clear();
        images.addAll(items);
        pictures.clear();
        adapter.notifyDataSetChanged();

        // With no located photos the toast is shown, and the map stays empty and unmoved.
        if (images.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_picture_with_map),
                    Toast.LENGTH_LONG).show();
            return;
        }
        for (ImageItem item : images) {
            // addOverlay returns the general overlay type; it is cast because MarkerOptions
            // produces a Marker.
            Marker marker = (Marker) baiduMap.addOverlay(new MarkerOptions()
                    .position(new LatLng(item.lat, item.lng))
                    .icon(iconOf(item)));
            // The returned marker object is the key that onMarkerClick looks up later.
            markerImages.put(marker, item);
        }
        // Centres on the newest photo.
        ImageItem first = images.get(0);
        // Zoom level 12 around the first listed photo.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(first.lat, first.lng), 12));
    }

    /** The photo's thumbnail in a bubble. */
    private BitmapDescriptor iconOf(ImageItem item) {
        TextBubble bubble = new TextBubble(this);
        // Inflated with no parent, only so it can be drawn into the bubble's bitmap.
        View view = getLayoutInflater().inflate(R.layout.multi_profile, null, false);
        ((ImageView) view.findViewById(R.id.image)).setImageDrawable(item.getDrawable());
        bubble.setContent(view);
        Bitmap bitmap = bubble.toBitmap();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        bitmap.recycle();
        return icon;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo deleted in the detail screen leaves the map: list the photos again.
        if (requestCode == 1003 && resultCode == RESULT_OK && data != null
                && data.getStringExtra("deleteItem") != null) {
            loadPictures();
        }
    }

    @Override
    public void onBackPressed() {
        // The album screens reload their photos on any result of this screen.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // The MapView receives the activity's resume, pause and destroy calls here and in the two
        // methods below, so the map follows the screen's lifecycle.
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
