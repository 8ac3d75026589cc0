/*
 * Wraps each album test: before it, it checks the app's camera address and mounts the phone's
 * storage; after it, it stops whatever server the test put in camera.
 */
package com.garvevel.dvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import camerastub.HttpCamera;

/**
 * What the camera-album and time-search tests do around each test: the phone's storage before
 * (the app pointing at the stand-in), the stand-in a test started stopped after.
 */
public abstract class AlbumCameraCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until a test starts a server.
     */
    HttpCamera camera;

    @Before
    public void phoneStorage() {
        Family2Camera.assertAtStandIn();
        AlbumCamera.phoneStorage();
    }

    @After
    public void stopCamera() {
        AlbumCamera.stop(camera);
    }
}
