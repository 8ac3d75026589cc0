/*
 * Gives each second-family camera test a fresh camera from Family2Camera.start before it runs,
 * joins that camera's Wi-Fi unless the subclass passed false, and hands the camera to
 * Family2Camera.stop after the test.
 */
package com.garvevel.dvr;

import org.junit.After;
import org.junit.Before;

import camerastub.HttpCamera;

/**
 * What the second family's camera tests do around each test: start the stand-in and (unless
 * told otherwise) join the camera's Wi-Fi before, drop the queued requests and stop it after.
 */
public abstract class Family2CameraCase {
    private final boolean onCameraWifi;
    /**
     * Package-private so the tests in this package can reach it; it is replaced before every test
     * and is null until startCamera has run.
     */
    HttpCamera camera;

    protected Family2CameraCase() {
        this(true);
    }

    protected Family2CameraCase(boolean onCameraWifi) {
        this.onCameraWifi = onCameraWifi;
    }

    @Before
    public void startCamera() throws Exception {
        camera = Family2Camera.start();
        if (onCameraWifi) {
            Family2Camera.joinCameraWifi();
        }
    }

    @After
    public void stopCamera() {
        Family2Camera.stop(camera);
    }
}
