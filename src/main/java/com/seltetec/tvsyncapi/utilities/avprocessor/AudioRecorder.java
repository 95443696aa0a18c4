/*
 * Records 44.1 kHz mono 16-bit PCM from the microphone on whichever thread runs it, and hands each
 * block it reads to a SampleListener. The thread waits on a lock until setRecording(true), then
 * reads until setRecording(false). After that, run returns and the recorder is released, so each
 * thread serves one recording session.
 */
package com.seltetec.tvsyncapi.utilities.avprocessor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// audio recorder implementation which is constantly running
// call setRecording to control the state of recording
public final class AudioRecorder implements Runnable {
    // receives the PCM samples read by the recorder thread
    public interface SampleListener {
        public void onSamples(short[] sampleBuffer, int sz);
    }

    private int sampleRate = 44100;
    private int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    private SampleListener listener;

    private final Object lock = new Object();
    private volatile boolean recording;

    public AudioRecorder(SampleListener listener) {
        this.listener = listener;
    }

    public final void run() {
        synchronized (lock) {
            // The loop guards against spurious wakeups, and an interrupt while waiting ends the
            // thread with an exception.
            while (! recording) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Wait() interrupted!", e);
                }
            }
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int minSz = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, minSz);
        // One array is reused for every read, so its contents are overwritten by the next block
        // and a listener that keeps the data has to copy it before returning; sz is the number of
        // samples read.
        short[] buffer = new short[minSz];

        try {
            record.startRecording();

            while (recording) {
                int sz = record.read(buffer, 0, buffer.length);

                if (sz == AudioRecord.ERROR_INVALID_OPERATION) {
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                } else if (sz == AudioRecord.ERROR_BAD_VALUE) {
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                } else if (sz < 0) {
                    throw new IllegalStateException("read() returned error " + sz);
                }

                listener.onSamples(buffer, sz);
            }

            record.stop();
            record.release();
        } catch (Exception e) {
            // A read error or a listener exception ends the thread after logging, and the
            // microphone is released.
            e.printStackTrace();
            record.release();
        }
    }

    public final void setRecording(boolean recording) {
        synchronized(lock) {
            this.recording = recording;

            if (this.recording) {
                // notify wakes the thread waiting in run, while setting false only ends the read
                // loop once the current read returns.
                lock.notify();
            }
        }
    }
}
