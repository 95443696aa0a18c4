/*
 * Runs an audio query. A recorder thread feeds microphone samples into an AAC encoder, and while
 * the query is QUERYING an UploadThread takes the encoded data and submits it through a
 * SampleSubmitter, while listenQueryResult fetches results. Encoder volume and audio readiness
 * reach the callbacks through the query's message handler as messages 22 and 21. initialize must
 * run before startQuery, pauseQuery or resumeQuery, since they all use audioEncoder.
 * clearResources switches off recording and encoding and cancels the fetcher and the uploader.
 */
package com.seltetec.tvsyncapi.query;

import android.os.Message;

import com.seltetec.tvsyncapi.TVSYNCQuery;
import com.seltetec.tvsyncapi.TVSYNCQueryActivityCallbacks;
import com.seltetec.tvsyncapi.query2.SampleSubmitter;
import com.seltetec.tvsyncapi.utilities.avprocessor.AacEncoder;
import com.seltetec.tvsyncapi.utilities.avprocessor.AudioRecorder;
import com.seltetec.tvsyncapi.utilities.config.QueryConfig;

public final class AudioQuery extends TVSYNCQuery {
    private AudioRecorder audioRecorder;
    private Thread audioThread;
    private Thread uploadThread;
    AacEncoder audioEncoder;
    // UploadThread loops on this flag and on queryStatus, which other threads set.
    volatile boolean sampleRequested;
    public AudioQuery(String requestId, QueryConfig theConfiguration, TVSYNCQueryActivityCallbacks callbacks) {
        super(requestId, theConfiguration, callbacks);
    }
    @Override
    public final void initialize() {
        // Volume arrives on the recording side and is posted to the handler as message 22 carrying
        // the level.
        audioEncoder = new AacEncoder(new AacEncoder.VolumeListener() {
            @Override
            public final void onVolume(float level) {
                handler.sendMessage(handler.obtainMessage(22, level));
            }
        });

        // audioEncoder is created first because the recorder's listener feeds it.
        audioRecorder = new AudioRecorder(new AudioRecorder.SampleListener() {
            @Override
            public final void onSamples(short[] s, int length) {
                audioEncoder.feedSamples(s, length);
            }
        });

        audioThread = new Thread(audioRecorder);
        // Recording runs on its own thread at top priority, and clearResources later joins this
        // thread after switching recording off.
        audioThread.setPriority(Thread.MAX_PRIORITY);
        audioThread.start();
        audioRecorder.setRecording(true);
        queryStatus = QueryStatus.IDLE;

        // Message 21 reaches didInitializeAudioWithQuery through the handler below.
        handler.sendEmptyMessage(21);
    }

    @Override
    public final void startQuery() {
        // super.startQuery reports a query that is not IDLE, and it then goes no further.
        boolean idle = queryStatus == QueryStatus.IDLE;
        super.startQuery();
        if (!idle) return;
        // Progress restarts from zero on each start, and UploadThread compares this index with the
        // configured duration.
        sampleIndex = 0;
        audioEncoder.setEncoding(true);
        // startUploader raises sampleRequested, so the new UploadThread submits a first sample at
        // once.
        startUploader();
        listenQueryResult();
        handler.sendEmptyMessage(1);
    }

    @Override
    public final void pauseQuery() {
        // Pausing acts only on a running query. Once the status leaves QUERYING, the UploadThread
        // loop ends, and encoding and result fetching stop here.
        if (queryStatus == QueryStatus.QUERYING) {
            queryStatus = QueryStatus.PAUSED;
            audioEncoder.setEncoding(false);
            if (resultFetcher != null) {
                resultFetcher.cancel();
            }
        }
    }

    @Override
    public final void resumeQuery() {
        // Resume starts a fresh UploadThread, because the previous one stops looping once it sees
        // PAUSED.
        if (queryStatus == QueryStatus.PAUSED) {
            queryStatus = QueryStatus.QUERYING;
            this.audioEncoder.setEncoding(true);
            startUploader();
            listenQueryResult();
        }
    }

    @Override
    protected final void clearResources() {
        // Clearing the flag first keeps any UploadThread that is still looping from taking more
        // encoded data.
        sampleRequested = false;
        if (audioRecorder != null) {
            audioRecorder.setRecording(false);
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        // Waits for the recording thread after recording is switched off. An interrupt is printed
        // and the cleanup goes on.
        if (audioThread != null) {
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (resultFetcher != null) {
            resultFetcher.cancel();
            resultFetcher = null;
        }
        // The submitter is cancelled and dropped, so startUploader builds a new one next time.
        if (sampleUploader != null) {
            sampleUploader.cancel();
            sampleUploader = null;
        }
    }

    @Override
    protected final void createMessageHandler() {
        handler = new QueryHandler(this) {
            @Override
            public final void handleMessage(Message msg) {
                // The base handler processes every message first. Only the audio messages 22
                // (volume level as a Float) and 21 (audio ready) are added here.
                super.handleMessage(msg);
                switch (msg.what) {
                    case 22:
                        callbacks.didUpdateAudioMetering(AudioQuery.this, (Float) msg.obj);
                        break;
                    case 21:
                        callbacks.didInitializeAudioWithQuery(AudioQuery.this);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void startUploader() {
        sampleRequested = true;
        // The submitter is kept across pause and resume, and each call makes only a new thread.
        if (sampleUploader == null) {
            sampleUploader = new SampleSubmitter();
        }
        uploadThread = new UploadThread(this);
        uploadThread.start();
    }

}
