package com.garvevel.amdaDvr;

import org.junit.After;
import org.junit.Before;

import camerastub.CameraStandIn;
import camerastub.JsonCamera;

/**
 * What the first family's camera tests do around each test: start the stand-in and join the
 * camera's Wi-Fi before, drop the app's session and stop the stand-in after. With wholeStandIn
 * (the album's tests) both families' stand-ins run and the phone's storage is set up too.
 */
public abstract class Family1CameraCase {
    private final boolean wholeStandIn;
    CameraStandIn standIn;
    JsonCamera camera;

    protected Family1CameraCase() {
        this(false);
    }

    protected Family1CameraCase(boolean wholeStandIn) {
        this.wholeStandIn = wholeStandIn;
    }

    @Before
    public void startCamera() throws Exception {
        if (wholeStandIn) {
            standIn = Family1Camera.start();
            camera = standIn.jsonCamera();
        } else {
            camera = Family1Camera.startCamera();
        }
        Family1Camera.joinCameraWifi();
        if (wholeStandIn) {
            Family1Camera.phoneStorage();
        }
    }

    @After
    public void stopCamera() {
        if (wholeStandIn) {
            // stop(CameraStandIn) also clears the app's session, so CCKit is reset in both
            // branches.
            Family1Camera.stop(standIn);
        } else {
            Family1Camera.stop(camera);
        }
    }
}
