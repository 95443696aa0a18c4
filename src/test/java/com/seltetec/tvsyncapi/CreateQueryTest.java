package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetec.tvsyncapi.query.AudioQuery;
import com.seltetec.tvsyncapi.query.ImageQuery;
import com.seltetec.tvsyncapi.query.PreviewQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3, create a query and disconnect, against the recognition service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateQueryTest extends StandInHost {

    @Test
    public void eachTypeGivesItsQueryOneAtATime() throws Exception {
        ConnectTest.connect(this, "key-1", config());
        Creation image = create(TVSYNCQueryType.TVSYNCQueryTypeImage, new Recorder());
        assertTrue(image.query instanceof ImageQuery);

        // A second request while the image query is still active is expected to fail with
        // ActiveQueryExists, not to replace the running query.
        Creation second = create(TVSYNCQueryType.TVSYNCQueryTypeAudio, new Recorder());
        assertEquals(TVSYNCErrorCode.TVSYNCServiceActiveQueryExists, second.error.errorCode);

        // Stopping the image query frees the single slot, so the audio request on the next line
        // succeeds.
        image.query.stopQuery();
        assertTrue(create(TVSYNCQueryType.TVSYNCQueryTypeAudio, new Recorder()).query instanceof AudioQuery);
        TVSYNCService.sharedService().disconnect();
        // After a connect and a disconnect, creation is still expected to succeed here, unlike the
        // never-connected service in the next test.
        assertTrue(create(TVSYNCQueryType.TVSYNCQueryTypeVideo, new Recorder()).query instanceof PreviewQuery);
    }

    @Test
    public void creationFailsWithoutAConnection() throws Exception {
        Creation beforeAnyConnect = create(TVSYNCQueryType.TVSYNCQueryTypeImage, new Recorder());
        assertEquals(TVSYNCErrorCode.TVSYNCServiceCreateQueryUnknownError, beforeAnyConnect.error.errorCode);
        // An empty key is expected to leave the service unconnected, so creation fails with the
        // same code as before any connect.
        ConnectTest.connect(this, "", config());
        Creation creation = create(TVSYNCQueryType.TVSYNCQueryTypeImage, new Recorder());
        assertEquals(TVSYNCErrorCode.TVSYNCServiceCreateQueryUnknownError, creation.error.errorCode);
    }

    @Test
    public void anExpiredSessionIsRefreshedAndTheQueryStillCreated() throws Exception {
        ConnectTest.connect(this, "key-1", config());
        // The count is taken after connecting, so that only the refresh caused by createQuery is
        // measured.
        int refreshes = server.calls("refresh_session");
        server.expireSessions(3600);
        Creation creation = create(TVSYNCQueryType.TVSYNCQueryTypeImage, new Recorder());
        // The failure message carries the error code and description when creation failed, and is
        // empty when it did not.
        assertTrue(creation.error == null ? "" : creation.error.errorCode + " " + creation.error.description, creation.query instanceof ImageQuery);
        assertEquals(refreshes + 1, server.calls("refresh_session"));
    }

    @Test
    public void disconnectEndsTheActiveQueryAndTheSessionIsReused() throws Exception {
        ConnectTest.connect(this, "key-1", config());
        CameraRecorder recorder = new CameraRecorder();
        TVSYNCQuery query = create(TVSYNCQueryType.TVSYNCQueryTypeImage, recorder).query;
        recorder.startCamera(query);
        query.captureImage();
        await("didCaptureImage", () -> recorder.has("captured"));
        query.startQuery(); // disconnect comes while the sample is being sent
        // init_service calls are counted before the disconnect, so the reconnect below can be
        // shown to reuse the session instead of initialising the service again.
        int initServiceCalls = server.calls("init_service");
        TVSYNCService.sharedService().disconnect();
        await("didEndQuery", () -> recorder.has("end"));

        assertEquals(1, ConnectTest.connect(this, "key-1", config()).connected);
        assertEquals(initServiceCalls, server.calls("init_service"));
        assertTrue(create(TVSYNCQueryType.TVSYNCQueryTypeImage, new Recorder()).query instanceof ImageQuery);
    }
}
