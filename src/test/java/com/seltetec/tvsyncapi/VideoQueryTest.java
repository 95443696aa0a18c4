/*
 * Checks the video query. startQuery before the camera is up reports NotReady, and the upright
 * preview keeps its 3:4 shape inside a taller frame. After startQuery, the preview frames from
 * CameraStandIn become three samples, one second apart, within the three-second duration that
 * config gives video. The query then times out before didEndQuery and returns the tv-0002 content.
 */
package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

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
        // the frame grows taller: the 640x480 preview, shown upright, keeps its 3:4 shape
        recorder.frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recorder.frame.layout(0, 0, 480, 800);
        View surface = ((ViewGroup) recorder.frame.getChildAt(0)).getChildAt(0);
        // In a 480x800 frame, a 480-wide upright 3:4 preview is 640 tall and centred: (800 - 640)
        // / 2 = 80, so it spans from 80 to 720.
        assertEquals(Arrays.asList(0, 80, 480, 720), Arrays.asList(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
        long start = System.currentTimeMillis();
        query.startQuery();
        await("didEndQuery", () -> recorder.has("end"));

        // Three samples a second apart span at least two seconds, from the first sample to the
        // third.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(recorder.has("client 3") && recorder.has("server 3"));
        assertEquals(3, recorder.count("client"));
        // The timeout must come before the end of the query.
        assertTrue(recorder.events.indexOf("timeout") < recorder.events.indexOf("end"));
        assertEquals("tv-0002", recorder.results.get(0).getString("content_id"));
    }
}
