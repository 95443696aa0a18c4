package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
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
        TVSYNCService.sharedService().disconnect();
    }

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
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }
}
