/*
 * Runs one query end to end against a Robolectric host and prints every callback it gets. play()
 * sets up the host, connects, then polls the main looper until a callback sets finished or 60
 * seconds pass, and disconnects in either case. Work moves through the callbacks:
 * onServiceConnected creates the query, onQueryCreated initialises it and, for camera queries,
 * fires surfaceCreated. Then didInitializeCamera or didInitializeAudioWithQuery starts it, and
 * didEndQuery or a connect or create failure ends the run. The type is read from the "type" system
 * property, and the key from "apiKey".
 */
package com.seltetec.tvsyncapi.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCQuery;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.TVSYNCQueryType;
import com.seltetec.tvsyncapi.TVSYNCService;

import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.CameraStandIn;
import stubs.MicrophoneStandIn;

/**
 * An app that connects, creates the query named by -Dtype (image, audio or video), drives it and
 * prints every callback. Robolectric is its Android host, with the device stand-ins of stubs/;
 * the host part (permission, storage, the preview's surface, the main looper) is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp extends TVSYNCQueryActivityCallbacks
        implements TVSYNCService.OnConnectListener, TVSYNCService.OnQueryCreateListener {

    /**
     * Handed to the library through cameraPreviewFrame; play() measures and lays it out at 480x640
     * before connecting, so the preview views put inside it get that size.
     */
    private final FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
    private TVSYNCQuery query;
    /**
     * Set only by onConnectionFailed, onCreationFailed and didEndQuery; it is the polling loop's
     * exit condition.
     */
    private boolean finished;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new MicrophoneStandIn(0.5));
        CameraStandIn.setScene(0xc82020);
        frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 480, 640);

        System.out.println("TVSYNC library " + TVSYNCService.version());
        // The API key falls back to "example-key" when -DapiKey is absent; the outcome comes back
        // through onServiceConnected or onConnectionFailed on this object.
        TVSYNCService.sharedService().connectService(app, System.getProperty("apiKey", "example-key"),
                new FileInputStream("example/tvsync-config.xml"), "example-user", this);
        // A 60 second cap, so a query that never reaches didEndQuery still lets play() disconnect
        // and return.
        long end = System.currentTimeMillis() + 60000;
        while (!finished && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Callbacks posted to the main looper run only while it is idled here, on the test
            // thread, so every listener method in this class runs inside this loop.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        TVSYNCService.sharedService().disconnect();
    }

    @Override public void onServiceConnected() {
        System.out.println("connected");
        String type = System.getProperty("type", "image");
        // Any value other than "audio" or "video" picks the image query; for example -Dtype=foo
        // runs an image query.
        TVSYNCQueryType queryType = type.equals("audio") ? TVSYNCQueryType.TVSYNCQueryTypeAudio
                : type.equals("video") ? TVSYNCQueryType.TVSYNCQueryTypeVideo : TVSYNCQueryType.TVSYNCQueryTypeImage;
        // This object serves as both the query callbacks and the create listener, so the result
        // arrives in onQueryCreated or onCreationFailed.
        TVSYNCService.sharedService().createQuery(queryType, this, null, this);
    }

    @Override public void onConnectionFailed(TVSYNCError error) {
        System.out.println("connection failed: " + error.errorCode + " " + error.description);
        finished = true;
    }

    @Override public void onQueryCreated(TVSYNCQuery created) {
        System.out.println("query created: " + created.getQueryType());
        query = created;
        // initialize must come first, because the code below expects frame's first child to be a
        // ViewGroup whose first child is the preview SurfaceView; the casts fail if those views
        // are not there yet.
        query.initialize();
        if (query.getQueryType() != TVSYNCQueryType.TVSYNCQueryTypeAudio) {
            // the window creates the preview's surface
            SurfaceView surface = (SurfaceView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
            SurfaceHolder holder = surface.getHolder();
            // Calling surfaceCreated on every callback registered with the fake holder does the
            // window's part, since no real surface is created under Robolectric; audio queries
            // have no preview and skip this.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
    }

    @Override public void onCreationFailed(TVSYNCError error) {
        System.out.println("query creation failed: " + error.errorCode + " " + error.description);
        finished = true;
    }

    @Override public FrameLayout cameraPreviewFrame(TVSYNCQuery q) {
        return frame;
    }

    @Override public void didInitializeCamera(TVSYNCQuery q) {
        System.out.println("camera initialized");
        // An image query captures a frame first and is started from didCaptureImage; a video query
        // starts at once.
        if (q.getQueryType() == TVSYNCQueryType.TVSYNCQueryTypeImage) q.captureImage(); else q.startQuery();
    }

    @Override public void didCaptureImage(TVSYNCQuery q, Bitmap image) {
        System.out.println("image captured: " + image.getWidth() + "x" + image.getHeight());
        q.startQuery();
    }

    @Override public void didInitializeAudioWithQuery(TVSYNCQuery q) {
        System.out.println("audio initialized");
        q.startQuery();
    }

    @Override public void didStartQuery(TVSYNCQuery q) {
        System.out.println("query started");
    }

    @Override public void didUpdateAudioMetering(TVSYNCQuery q, float volume) {
        System.out.println("audio metering: " + volume);
    }

    @Override public void clientProgress(TVSYNCQuery q, int index) {
        System.out.println("client progress: " + index);
    }

    @Override public void serverProgress(TVSYNCQuery q, int index) {
        System.out.println("server progress: " + index);
    }

    @Override public void didReceiveQueryResult(TVSYNCQuery q, JSONObject result) {
        System.out.println("result: " + result);
        // Only the image query is stopped after its result; audio and video queries run until the
        // library ends them, which reaches didEndQuery and sets finished.
        if (q.getQueryType() == TVSYNCQueryType.TVSYNCQueryTypeImage) q.stopQuery();
    }

    @Override public void queryDidTimeout(TVSYNCQuery q) {
        // A timeout does not set finished; the loop keeps waiting for didEndQuery.
        System.out.println("query timed out");
    }

    @Override public void didEndQuery(TVSYNCQuery q, long duration) {
        System.out.println("query ended after " + duration + " ms");
        finished = true;
    }

    @Override public void didFailWithError(TVSYNCQuery q, TVSYNCError error) {
        // Query errors are only printed; finished stays false, so the run ends through didEndQuery
        // or the 60 second cap.
        System.out.println("query error: " + error.errorCode + " " + error.description);
    }
}
