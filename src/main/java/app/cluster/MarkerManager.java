/*
 * Tracks Google Map markers in groups so that clicks and removals are routed per group. A
 * MarkerGroup adds markers to the map and records each in the shared groupsByMarker index.
 * onMarkerClick uses that index to hand a click to the owning group's listener, and removeMarker
 * uses it to let the owning group delete the marker. onMarkerClick runs only if this manager is
 * set as the map's marker click listener.
 */
package app.cluster;

import app.net.Logger2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MarkerManager implements GoogleMap.OnMarkerClickListener {
    private final Map<String, MarkerGroup> groupsByTitle = new HashMap<>();
    private final Map<Marker, MarkerGroup> groupsByMarker = new HashMap<>();

    private final GoogleMap map;
    /**
     * Taken by addMarker and by the manager's removeMarker around their updates to the marker
     * index.
     */
    private final Lock lock = new ReentrantLock();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public MarkerGroup newGroup() {
        return new MarkerGroup();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        MarkerGroup group = groupsByMarker.get(marker);
        // Returning false lets the map apply its default click behaviour for markers with no group
        // or no listener.
        if (group == null || group.listener == null) return false;
        return group.listener.onMarkerClick(marker);
    }

    public boolean removeMarker(Marker marker){
        boolean remove = false;
        lock.lock();
        MarkerGroup markerGroup = groupsByMarker.get(marker);
        // A marker that belongs to no group gives false without touching the map.
        remove = markerGroup != null && markerGroup.removeMarker(marker);
        lock.unlock();
        return remove;

    }

    public class MarkerGroup {
        private final Set<Marker> markers = new HashSet<>();
        private GoogleMap.OnMarkerClickListener listener;

        public Marker addMarker(MarkerOptions opts) {
            MarkerManager.this.lock.lock();
            Logger2.debug("addMarker");
            Marker marker = map.addMarker(opts);
            markers.add(marker);
            groupsByMarker.put(marker, this);
            MarkerManager.this.lock.unlock();
            return marker;
        }


        public boolean removeMarker(Marker marker){
            // The marker leaves the map only if it belonged to this group, so a second call for
            // the same marker returns false.
            boolean removed=markers.remove(marker);
            if(removed) {
                groupsByMarker.remove(marker);
                marker.remove();
            }
            return removed;

        }

        public void clear() {
            // Each marker is taken off the map and out of the shared index before the set is
            // emptied; the group can still add markers afterwards.
            for (Marker marker : markers) {
                marker.remove();
                groupsByMarker.remove(marker);
            }
            markers.clear();
        }

        public void setListener(GoogleMap.OnMarkerClickListener listener) {
            this.listener = listener;
        }
    }
}
