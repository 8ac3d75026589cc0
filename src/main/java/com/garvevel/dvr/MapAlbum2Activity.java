/*
 * Shows local photos as clustered markers on a Google map, with a horizontal list of the photos in
 * the last clicked cluster. Control runs from getMapAsync to onMapReady, which builds the cluster
 * manager and starts a background scan that centres the camera on the first photo. onMapReady also
 * posts moveCameraTask, which reads the camera and rescans; the UI thread then replaces the
 * clustered items. Tapping a list item opens ImageDetailActivity; a reported deletion relaunches
 * this screen with the accumulated deleted paths, and leaving returns them to the caller with
 * result code 1002.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.net.Logger2;

import dialog.ConfirmDialog;

import app.cluster.ClusterItemAdapter;
import clustering.MarkerCluster;
import cluster.ClusterManager;
import renderer.ClusterRenderer;
import app.photo2.PhotoMarker;
import app.geo.Point;
import app.media.CoordinateConverter;
import app.media.PhotoScanner;

import com.garvevel.BaseActivity;
import com.garvevel.model.MediaFile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.samoon.c004.cardvr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MapAlbum2Activity extends BaseActivity implements OnMapReadyCallback {

    MapView mapView;
    /**
     * Assigned on the main thread in onMapReady and read from posted runnables; volatile makes
     * that write visible to other threads, and null means the map is not ready yet.
     */
    volatile GoogleMap googleMap;

    /**
     * Last camera position read by moveCameraTask; cleared in onDestroy.
     */
    CameraPosition cameraPosition;

    /**
     * Null until onMapReady and again after onDestroy; the UI runnables check for null, so late
     * scan results are dropped.
     */
    private ClusterManager<PhotoMarker> clusterManager;

    private RecyclerView recyclerView;
    private ClusterItemAdapter adapter;

    /**
     * Shared by reference with the adapter: the cluster click listener refills it in place and
     * then notifies the adapter, so it must not be replaced with a new list.
     */
    private ArrayList<PhotoMarker> pictures = new ArrayList<>();

    private boolean pending = false;

    /**
     * hasPhotoDelete decides whether finishWithResult sets a result; isConnect comes from the
     * launching intent and is passed on to the detail screen as "isConnected".
     */
    private boolean hasPhotoDelete = false, isConnect = false;
    /**
     * Sent back in finishWithResult; filled from the detail screen's deletions and carried across
     * restarts of this screen.
     */
    private ArrayList<String> deletedFiles = new ArrayList<>();

    int runCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_album2);


        // The map view's saved state lives in a nested bundle under "MapViewBundleKey", the same
        // key onSaveInstanceState writes; the bundle is null on a fresh start.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }
        mapView = (MapView) findViewById(R.id.mMapView);
        mapView.onCreate(mapViewBundle);

        // Map loading is asynchronous, so everything that needs the map waits for onMapReady.
        mapView.getMapAsync(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Read back so that a relaunch after a deletion keeps its state; missing boolean keys
            // read as false.
            isConnect = b.getBoolean("isConnect");
            hasPhotoDelete = b.getBoolean("hasPhotoDelete");
            ArrayList<String> files = b.getStringArrayList("deleteFiles");
            if (files != null) {
                deletedFiles = files;
            }
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.left_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.map_album));

        initRecyclerView();
        Logger2.logDebug("是否支持googleplay ："+isGooglePlayAvailable() );
        // GoogleMap needs Google Play services, so without them a dialog is shown and its
        // dismissal closes the screen without a result.
        if(!isGooglePlayAvailable())
        {
            ConfirmDialog dialog = new ConfirmDialog(MapAlbum2Activity.this,
                    getString(R.string.google_play_not_support) );
            dialog.setDismissListener(new ConfirmDialog.DismissListener()
            {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                     finish();
                }
            });
            dialog.show();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a nested bundle if one is already present, so the map view writes its state where
        // onCreate later reads it.
        Bundle mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }

    // attaches the cluster manager to the loaded map and fills the list when a cluster is clicked
    private void initClusterManager() {
        // The same instance acts as camera-idle and marker-click listener, so the cluster manager
        // sees every camera stop and marker tap; loadLocationPictures starts the first scan once
        // the map is attached.
        clusterManager = new ClusterManager<PhotoMarker>(this, googleMap);
        clusterManager.setRenderer(new ClusterRenderer(this, googleMap, clusterManager));

        googleMap.setOnCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterManager);
        googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterManager);
        loadLocationPictures();
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PhotoMarker>() {
            @Override
            public boolean onClusterClick(MarkerCluster<PhotoMarker> cluster) {
                pictures.clear();
                for (PhotoMarker item : cluster.getItems()) {
                    pictures.add(item);
                }
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(ll);

        adapter = new ClusterItemAdapter(this, pictures);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.setOnItemClickListener(new ClusterItemAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(int position) {
                // Builds the detail list from the current cluster's photos, skipping those without
                // a MediaFile. It opens the detail screen at the tapped position with request code
                // 1003, and deletions made there come back to onActivityResult.
                ArrayList<MediaFile> mediaFiles = new ArrayList<>();
                for (PhotoMarker photoItem : pictures) {
                    MediaFile mediaFile = photoItem.getMedia();
                    if (mediaFile != null)
                        mediaFiles.add(mediaFile);
                }

                Log.d("dev", "onClick: " + position);
                Intent intent = new Intent(MapAlbum2Activity.this, ImageDetailActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("isLocal", true);
                b.putBoolean("isConnected", isConnect);
                b.putInt("curPos", position);
                b.putParcelableArrayList("list", mediaFiles);
                intent.putExtras(b);
                startActivityForResult(intent, 1003);
            }
        });
    }
    /**
     * query picture in visible bounds
     *
     * @param zoom   the map's zoom
     * @param bounds the map's visible bounds
     */
    public void loadPicturesInBounds(final float zoom, final LatLngBounds bounds) {
        // The scan runs on a new thread and its result is also delivered on a new thread, so
        // showPictures moves to the UI thread before touching the cluster manager.
        Observable.fromCallable(new Callable<ArrayList<PhotoMarker>>() {
            @Override
            public ArrayList<PhotoMarker> call() throws Exception {
                return queryPicturesInBounds();
            }

            private ArrayList<PhotoMarker> queryPicturesInBounds() {
                double gridSize = ClusterManager.GRID_SIZE;
                // Margin in projected units: GRID_SIZE / 2^zoom / 256 * 2, so at zoom 8 it is
                // GRID_SIZE / 32768, and each further zoom level halves it.
                double pixel = gridSize /
                        Math.pow(2, zoom) / 256 * 2;// *2 magic parameter
                Point no = ClusterManager.PROJECTION.toPoint(bounds.northeast);
                Point sw = ClusterManager.PROJECTION.toPoint(bounds.southwest);
                Point newNo = new Point(no.x + pixel, no.y - pixel);
                Point newSw = new Point(sw.x - pixel, sw.y + pixel);
                LatLng northeast = ClusterManager.PROJECTION.toLatLng(newNo);
                LatLng soutwest = ClusterManager.PROJECTION.toLatLng(newSw);
                LatLngBounds visibleBounds = new LatLngBounds.Builder()
                        .include(northeast).include(soutwest).build();
                // The widened bounds feed only these log calls; the list returned below is the
                // full result of PhotoScanner.scanPhotos.
                CoordinateConverter.logCoordinate(visibleBounds.northeast.longitude, visibleBounds.northeast.latitude);
                CoordinateConverter.logCoordinate(visibleBounds.southwest.longitude, visibleBounds.southwest.latitude);
                return PhotoScanner.scanPhotos(MapAlbum2Activity.this);
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe(new Action1<ArrayList<PhotoMarker>>() {
            @Override
            public void call(ArrayList<PhotoMarker> items) {
                showPictures(items);
            }


            private void showPictures(final ArrayList<PhotoMarker> picture) {
                String log = "markerGetAndSet";
                Logger2.logInfo(log + "4");
                Logger2.logDebug(log + " picture.size ==" + picture.size());

                // Skipped once the activity is finishing; inside the runnable, the null check
                // covers a cluster manager already released in onDestroy.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (clusterManager == null)
                                return;
                            clusterManager.clear();
                            clusterManager.addItems(picture);
                            // Clusters with the zoom captured when the task ran but with the
                            // bounds visible now, since the camera may have moved during the scan.
                            clusterManager.cluster(zoom, googleMap.getProjection().getVisibleRegion().latLngBounds);
                        }
                    });
                }

            }
        });
    }


    @Override
    protected void onPause() {
        // The MapView receives each lifecycle call: pause is forwarded before the activity pauses,
        // and resume before the activity resumes.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the map before the map view is destroyed and drops the cluster manager, so
        // runnables that arrive later see null and return.
        if (googleMap != null) {
            googleMap.clear();
        }
        mapView.onDestroy();
        if (clusterManager != null) {
            clusterManager.clear();
            clusterManager = null;
        }
        cameraPosition = null;
        super.onDestroy();
    }

    /**
     * Posted 500 ms after onMapReady and again after the camera centres on the first photo, so it
     * can run twice. It returns when the screen is finishing or the map is missing; otherwise it
     * starts a scan for the current zoom and bounds.
     */
    private Runnable moveCameraTask = new Runnable() {

        @Override
        public void run() {
            runCount++;
            if (isFinishing())
                return;
            if(googleMap == null)
                return;

            Logger2.logDebug( "load image1" );

            cameraPosition = googleMap.getCameraPosition();
            LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

            loadPicturesInBounds(cameraPosition.zoom, visibleBounds);


        }
    };


    /**
     * Scans photos off the main thread only to place the camera. An empty result, or a null first
     * element, shows a toast and returns without posting the bounds scan.
     */
    public void loadLocationPictures() {
        Observable.fromCallable(new Callable<List<PhotoMarker>>() {
            @Override
            public List<PhotoMarker> call() throws Exception {
                return queryLocationPictures();
            }

            private List<PhotoMarker> queryLocationPictures() {
                return PhotoScanner.scanPhotos(MapAlbum2Activity.this);
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe(new Action1<List<PhotoMarker>>() {
            @Override
            public void call(List<PhotoMarker> items) {
                showLocationPictures(items);
            }

            private void showLocationPictures(final List<PhotoMarker> picture) {
                if (picture.isEmpty() || picture.get(0) == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_picture_with_map),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                Logger2.logDebug("location picture.size ==" + picture.size());
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(googleMap != null)
                            {
                                // Centres on the first photo at zoom level 8; the cluster task is
                                // posted after the move, so it reads the new camera.
                                googleMap.moveCamera( CameraUpdateFactory.newLatLngZoom(picture.get(0).getPosition(), 8) );
                            }

                            // load the pictures once the camera has moved
                            recyclerView.postDelayed(moveCameraTask, 500);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles the detail screen's result. When it reports a deleted path with RESULT_OK, the path
     * is added and this screen restarts with the full list. FLAG_ACTIVITY_FORWARD_RESULT hands
     * this screen's result target to the new instance, so its finishWithResult reaches the
     * original caller; after two deletions over two restarts, the caller receives both paths.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("dev", "onActivityResult: resultcode ==" + requestCode);

        if(data != null) {
            String item = data.getStringExtra("deleteItem");
            // Any other result code, or a missing "deleteItem", leaves the screen as it is.
            if (resultCode == RESULT_OK && item != null) {
                hasPhotoDelete = true;
                deletedFiles.add(item);
                Intent intent = new Intent(this, MapAlbum2Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isConnect", isConnect);
                bundle.putBoolean("hasPhotoDelete", hasPhotoDelete);
                bundle.putStringArrayList("deleteFiles", deletedFiles);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Without a deletion, the screen finishes with no result set, so the caller sees
     * RESULT_CANCELED; otherwise it returns code 1002 with the flag and every deleted path.
     */
    private void finishWithResult() {
        if (!hasPhotoDelete) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("hasPhotoDelete", hasPhotoDelete);
            intent.putStringArrayListExtra("deleteFiles", deletedFiles);
            setResult(1002, intent);
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.e("dev", "onMapLoaded: ");
        // The map must be stored before initClusterManager, which passes it to the cluster manager
        // and renderer.
        googleMap = map;
        initClusterManager();
        recyclerView.postDelayed(moveCameraTask, 500);
    }

    /**
     * check if the googleplay is availble
     *
     * @return true if the googleplay is availble ,otherwise false
     */
    private boolean isGooglePlayAvailable() {
        // Only SUCCESS counts; any other status, such as missing services or services that need an
        // update, is treated as unavailable.
        int result = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return (result == ConnectionResult.SUCCESS);
    }

}
