/*
 * Device stand-in for the microphone, handed to Robolectric with ShadowAudioRecord.setSource:
 * Robolectric's own microphone gives silence at once. This one gives a sine tone of the amplitude
 * set (0 is silence), paced at the real time the samples last at 44100 Hz.
 */
package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

public final class MicrophoneStandIn implements ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 44100;
    private final double amplitude;
    private long position;

    public MicrophoneStandIn(double amplitude) {
        this.amplitude = amplitude;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++, position++) {
            buffer[offset + i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * position / RATE));
        }
        try {
            // isBlocking is ignored, so every read sleeps, whereas a real non-blocking AudioRecord
            // read returns at once with what is buffered.
            Thread.sleep(size * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
