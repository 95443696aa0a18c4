package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CameraStandIn;

/** Job 6, the video query, from createQuery to didEndQuery. */
@RunWith(RobolectricTestRunner.class)
public class VideoQueryTest extends StandInHost {

    @Test
    public void previewFramesBecomeSamplesASecondApart() throws Exception {
        CameraStandIn.setScene(0x2040c8);
        ConnectTest.connect(this, "key-1", config());
        CameraRecorder recorder = new CameraRecorder();
        TVSYNCQuery query = create(TVSYNCQueryType.TVSYNCQueryTypeVideo, recorder).query;
        query.startQuery();
        await("TVSYNCQueryNotReady", () -> recorder.has("error TVSYNCQueryNotReady"));
        recorder.startCamera(query);
        long start = System.currentTimeMillis();
        query.startQuery();
        await("didEndQuery", () -> recorder.has("end"));

        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(recorder.has("client 3") && recorder.has("server 3"));
        assertEquals(3, recorder.count("client"));
        assertTrue(recorder.events.indexOf("timeout") < recorder.events.indexOf("end"));
        assertEquals("tv-0002", recorder.results.get(0).getString("content_id"));
    }
}
