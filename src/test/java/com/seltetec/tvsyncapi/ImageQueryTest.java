package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.CameraStandIn;

/** Job 4, the image query, from createQuery to didEndQuery. */
@RunWith(RobolectricTestRunner.class)
public class ImageQueryTest extends StandInHost {

    /**
     * Every step waits on the recorder because the camera and network callbacks arrive later on
     * the main looper. The scene is set first because CameraStandIn paints every picture in that
     * colour.
     */
    static JSONObject recognise(StandInHost host, int scene) throws Exception {
        CameraStandIn.setScene(scene);
        ConnectTest.connect(host, "key-1", config());
        CameraRecorder recorder = new CameraRecorder();
        TVSYNCQuery query = create(TVSYNCQueryType.TVSYNCQueryTypeImage, recorder).query;
        recorder.startCamera(query);
        query.captureImage();
        await("didCaptureImage", () -> recorder.has("captured"));
        query.startQuery();
        query.captureImage(); // ignored: startQuery has released the camera
        await("didReceiveQueryResult", () -> recorder.has("result"));
        query.stopQuery();
        await("didEndQuery", () -> recorder.has("end"));
        // Disconnecting at the end means the next call of recognise, as in
        // aCapturedSceneIsRecognised, starts from a disconnected service.
        TVSYNCService.sharedService().disconnect();
        return recorder.results.get(0);
    }

    /**
     * Searches content_attrs in order and returns the value of the first entry with that name, or
     * null when no entry has it. getJSONArray and getString throw JSONException if the array or a
     * field is missing.
     */
    static String attr(JSONObject content, String name) throws Exception {
        JSONArray attrs = content.getJSONArray("content_attrs");
        for (int i = 0; i < attrs.length(); i++) {
            if (attrs.getJSONObject(i).getString("name").equals(name)) {
                return attrs.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    @Test
    public void aCapturedSceneIsRecognised() throws Exception {
        JSONObject red = recognise(this, 0xc82020);
        assertEquals("tv-0001", red.getString("content_id"));
        assertEquals("Evening News", attr(red, "title"));
        assertEquals("0", attr(red, "reference_offset"));
        assertEquals("tv-0002", recognise(this, 0x2040c8).getString("content_id"));
    }

    @Test
    public void persianDigitsAndUnmountedStorageStillGiveAResult() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so the finally block restores it; otherwise the
        // Persian locale would carry into later tests.
        Locale.setDefault(new Locale("fa"));
        // Storage is left unmounted here, and startHost mounts it again before the next test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            assertEquals("tv-0001", recognise(this, 0xc82020).getString("content_id"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void wrongOrderAndWrongTypeAreReported() throws Exception {
        ConnectTest.connect(this, "key-1", config());
        // the user leaves the screen before the preview has started
        CameraRecorder unstarted = new CameraRecorder();
        // initialize without startCamera leaves the preview surface uncreated, and disconnect is
        // still expected to end this query with didEndQuery.
        create(TVSYNCQueryType.TVSYNCQueryTypeImage, unstarted).query.initialize();
        TVSYNCService.sharedService().disconnect();
        await("didEndQuery", () -> unstarted.has("end"));

        CameraRecorder recorder = new CameraRecorder();
        TVSYNCQuery image = create(TVSYNCQueryType.TVSYNCQueryTypeImage, recorder).query;
        recorder.startCamera(image);
        // Starting before any capture is expected to fail with ImageNotTaken.
        image.startQuery();
        await("TVSYNCQueryImageNotTaken", () -> recorder.has("error TVSYNCQueryImageNotTaken"));
        // the user leaves the screen right after a capture: the camera's callbacks are dropped
        image.captureImage();
        image.stopQuery();
        await("didEndQuery", () -> recorder.has("end"));
        // a stopped query stays stopped
        image.startQuery();
        await("TVSYNCQueryNotReady", () -> recorder.has("error TVSYNCQueryNotReady"));
        // A count of one shows that the stopped query's startQuery reports NotReady and does not
        // repeat ImageNotTaken.
        assertEquals(1, recorder.count("error TVSYNCQueryImageNotTaken"));

        Recorder audioRecorder = new Recorder();
        TVSYNCQuery audio = create(TVSYNCQueryType.TVSYNCQueryTypeAudio, audioRecorder).query;
        // An image-only call on an audio query reports IncorrectTypeInvocation. The audio query
        // was never initialised, so its startQuery is not ready either.
        audio.captureImage();
        await("TVSYNCQueryIncorrectTypeInvocation", () -> audioRecorder.has("error TVSYNCQueryIncorrectTypeInvocation"));
        audio.startQuery();
        await("TVSYNCQueryNotReady", () -> audioRecorder.has("error TVSYNCQueryNotReady"));
    }
}
