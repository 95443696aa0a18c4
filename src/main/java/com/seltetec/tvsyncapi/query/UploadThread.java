/*
 * Submits encoded audio for an AudioQuery on a background thread. The thread spins while the query
 * is QUERYING, and each time sampleRequested is set it takes the encoder's data, clears the flag
 * and submits the data with the request id, configuration and current time. The submit callback
 * posts progress or an error to the query's handler and decides whether to ask for another sample.
 */
package com.seltetec.tvsyncapi.query;

import com.seltetec.tvsyncapi.TVSYNCError;
import com.seltetec.tvsyncapi.TVSYNCErrorCode;
import com.seltetec.tvsyncapi.query2.SampleSubmitter;

import java.util.Date;

/**
 * Submits encoded audio samples while the query is running.
 */
final class UploadThread extends Thread {
    final AudioQuery audioQuery;
    UploadThread(AudioQuery ac) {
        super();
        audioQuery = ac;
    }
    @Override
    public final void run() {
        while (audioQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
            if (audioQuery.sampleRequested) {
                final byte[] sampleData = audioQuery.audioEncoder.takeEncodedData();
                // With the flag cleared, the next take waits until this submission's callback sets
                // it again.
                audioQuery.sampleRequested = false;
                if (audioQuery.sampleUploader != null) {
                    audioQuery.sampleUploader.submit(sampleData, audioQuery.requestID, audioQuery.configuration, new Date(), new SampleSubmitter.SubmitCallback() {
                        @Override
                        public final void onResult(int count, Exception ex) {
                            // On failure the flag stays clear, so this thread submits nothing
                            // more. The error is posted as message 0 only if the query is still
                            // QUERYING.
                            if (ex != null) {
                                if (audioQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
                                    audioQuery.handler.sendMessage(audioQuery.handler.obtainMessage(0, new TVSYNCError(TVSYNCErrorCode.TVSYNCQueryUploadFailed, ex.getMessage())));
                                }
                            } else {
                                audioQuery.sampleIndex++;
                                // Each post re-checks the status, so nothing reaches the handler
                                // once the query has left QUERYING.
                                if (audioQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
                                    audioQuery.handler.sendMessage(audioQuery.handler.obtainMessage(32, audioQuery.sampleIndex));
                                }
                                if (audioQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
                                    audioQuery.handler.sendMessage(audioQuery.handler.obtainMessage(31, count));
                                }
                                // Duration counts samples here. With duration 3, uploads 1 and 2
                                // ask for more, and upload 3 posts message 2 instead. With
                                // duration 0, samples keep being requested until the status
                                // changes.
                                if (audioQuery.sampleIndex < audioQuery.configuration.getDuration() || audioQuery.configuration.getDuration() == 0) {
                                    audioQuery.sampleRequested = true;
                                } else {
                                    if (audioQuery.sampleIndex == audioQuery.configuration.getDuration() && audioQuery.sampleIndex != 0) {
                                        if (audioQuery.queryStatus == BaseQuery.QueryStatus.QUERYING) {
                                            audioQuery.handler.sendEmptyMessage(2);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

            }
        }
    }
}
