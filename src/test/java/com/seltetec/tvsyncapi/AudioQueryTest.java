package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.MicrophoneStandIn;

/** Job 5, the audio query, from createQuery to didEndQuery. */
@RunWith(RobolectricTestRunner.class)
public class AudioQueryTest extends StandInHost {

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void encodedChunksAreUploadedUntilTheDuration() throws Exception {
        ShadowAudioRecord.setSource(new MicrophoneStandIn(0.5));
        ConnectTest.connect(this, "key-1", config());
        Recorder recorder = new Recorder();
        TVSYNCQuery query = create(TVSYNCQueryType.TVSYNCQueryTypeAudio, recorder).query;
        query.initialize();
        await("didInitializeAudioWithQuery", () -> recorder.has("audio"));
        await("didUpdateAudioMetering", () -> recorder.count("meter") > 0);
        // a sine of half the full scale has a root mean square of about 0.35
        assertEquals(0.35, Float.parseFloat(recorder.events.stream().filter(e -> e.startsWith("meter")).findFirst().get().substring(6)), 0.02);

        query.startQuery();
        await("first chunk", () -> recorder.has("client 1") && recorder.has("server 1"));
        query.pauseQuery();
        // While paused for three seconds, at most two client progress events may have been
        // recorded, and the total is checked after resume.
        Thread.sleep(3000);
        long uploaded = recorder.count("client");
        assertTrue(uploaded <= 2);
        query.resumeQuery();
        await("didEndQuery", () -> recorder.has("end"));

        assertTrue(recorder.has("result"));
        // Three chunks in total, each reported by both client and server progress.
        assertEquals(3, recorder.count("client"));
        assertTrue(recorder.has("client 3") && recorder.has("server 3"));
        assertTrue(recorder.events.indexOf("timeout") < recorder.events.indexOf("end"));
    }
}
