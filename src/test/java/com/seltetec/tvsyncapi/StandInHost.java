package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertTrue;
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

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.RecognitionService;

/**
 * The host part of the tests: the recognition service stand-in, a configuration for it, the
 * phone-state permission, mounted storage and the main looper turned in real time.
 */
public abstract class StandInHost {
    static RecognitionService server;

    protected Application app;

    @Before
    public void startHost() throws Exception {
        // Created lazily by the first test and never stopped here.
        if (server == null) {
            server = new RecognitionService(0, 0, 3600);
        }
        // each test starts from a new service, as a newly started app does
        ReflectionHelpers.setStaticField(TVSYNCService.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopHost() {
        // Disconnecting after every test keeps a query or session left behind by a failing test
        // from reaching the next test. sharedService still returns the instance the test used,
        // because the singleton is cleared only in startHost.
        TVSYNCService.sharedService().disconnect();
    }

    /** Records every callback of a query as one line of text. */
    static class Recorder extends TVSYNCQueryActivityCallbacks {
        /**
         * The copy-on-write lists let has and count iterate while callbacks append, without a
         * ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<JSONObject> results = new CopyOnWriteArrayList<>();

        @Override public void didStartQuery(TVSYNCQuery q) { events.add("start"); }
        @Override public void didInitializeCamera(TVSYNCQuery q) { events.add("camera"); }
        @Override public void didInitializeAudioWithQuery(TVSYNCQuery q) { events.add("audio"); }
        @Override public void didCaptureImage(TVSYNCQuery q, Bitmap image) { events.add("captured"); }
        @Override public void didUpdateAudioMetering(TVSYNCQuery q, float volume) { events.add("meter " + volume); }
        @Override public void clientProgress(TVSYNCQuery q, int index) { events.add("client " + index); }
        @Override public void serverProgress(TVSYNCQuery q, int index) { events.add("server " + index); }
        @Override public void didReceiveQueryResult(TVSYNCQuery q, JSONObject result) { results.add(result); events.add("result"); }
        @Override public void queryDidTimeout(TVSYNCQuery q) { events.add("timeout"); }
        @Override public void didEndQuery(TVSYNCQuery q, long duration) { events.add("end"); }
        /**
         * Errors are stored as "error " followed by the code, so the tests match whole lines such
         * as "error TVSYNCQueryNotReady".
         */
        @Override public void didFailWithError(TVSYNCQuery q, TVSYNCError e) { events.add("error " + e.errorCode); }

        /**
         * has matches a whole event, so has("client") would not match "client 3"; count matches
         * prefixes, so count("client") counts every client progress line.
         */
        boolean has(String event) { return events.contains(event); }

        long count(String prefix) { return events.stream().filter(e -> e.startsWith(prefix)).count(); }
    }

    /** Records what one createQuery reports. */
    static final class Creation implements TVSYNCService.OnQueryCreateListener {
        /**
         * Both fields stay null until one of the two listener methods sets one; create waits until
         * either field is set.
         */
        TVSYNCQuery query;
        TVSYNCError error;

        @Override public void onQueryCreated(TVSYNCQuery q) { query = q; }
        @Override public void onCreationFailed(TVSYNCError e) { error = e; }
    }

    static Creation create(TVSYNCQueryType type, TVSYNCQueryActivityCallbacks callbacks) throws InterruptedException {
        Creation creation = new Creation();
        TVSYNCService.sharedService().createQuery(type, callbacks, null, creation);
        // If neither listener method is called within await's 40 seconds, the test fails with
        // "timed out waiting for query creation".
        await("query creation", () -> creation.query != null || creation.error != null);
        return creation;
    }

    /**
     * Callbacks that show the camera preview in a laid-out frame; startCamera then creates the
     * preview's surface, as the window would.
     */
    static class CameraRecorder extends Recorder {
        final FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());

        /**
         * The frame is measured and laid out at 480x640 when it is constructed, so the preview
         * added under it has a real size from its first layout instead of 0x0.
         */
        CameraRecorder() {
            frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            frame.layout(0, 0, 480, 640);
        }

        @Override public FrameLayout cameraPreviewFrame(TVSYNCQuery q) { return frame; }

        /**
         * initialize must put a ViewGroup holding a SurfaceView as the frame's first child, or the
         * casts and getChildAt below fail. Robolectric never creates surfaces on its own, so
         * surfaceCreated is called by hand on every registered callback, after which the camera is
         * expected to report didInitializeCamera.
         */
        void startCamera(TVSYNCQuery query) throws InterruptedException {
            query.initialize();
            SurfaceView surface = (SurfaceView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            await("didInitializeCamera", () -> has("camera"));
        }
    }

    /**
     * Builds the XML in memory, inserting host and ports unescaped, so they must not contain
     * markup. Audio and video get a Duration of 3, and the image query gets none.
     */
    static InputStream config(String host, int port, int sslPort) {
        String xml = "<Configuration><MajorVersion>1</MajorVersion><MinorVersion>0</MinorVersion>"
                + "<ServiceHost>" + host + "</ServiceHost><ServicePort>" + port + "</ServicePort>"
                + "<ServiceSSLPort>" + sslPort + "</ServiceSSLPort>"
                + "<Query><Type>image</Type></Query>"
                + "<Query><Type>audio</Type><Duration>3</Duration></Query>"
                + "<Query><Type>video</Type><Duration>3</Duration></Query></Configuration>";
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    static InputStream config() {
        return config("localhost", server.httpPort(), server.sslPort());
    }

    /** Turns the main looper, its clock kept with real time, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 40 seconds after the call.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }
}
