package com.seltetec.tvsyncapi.utilities.avprocessor;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

// the class to communicate with FAAC JNI and a helper to call encode function
public class AacEncoder {
    // listener notified with the volume level of each fed PCM block
    public interface VolumeListener {
        public void onVolume(float v);
    }

    // whether now the encoder is on process
    private boolean encoding = false;

    // PCM buffer and its position, for preparing the full sized data
    private short[] buffer;
    private int bufferPos = 0;

    // AAC encoder runnable and its thread
    private EncoderThread encoderThread;
    private Thread thread;

    // Volume listener instance
    private VolumeListener listener;

    // constructor
    public AacEncoder(VolumeListener listener) {
        this.listener = listener;

        // A block is queued before a write would reach this length, so every queued block holds
        // fewer than 64000 samples.
        buffer = new short[64000];
        encoderThread = new EncoderThread();
        thread = new Thread(encoderThread);
        // Each instance starts its own encoder thread, and it runs until stop() is called.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Leaves listener, buffer and encoderThread null, so feedSamples and takeEncodedData need the
     * other constructor.
     */
    public AacEncoder() {}

    // get an already encoded AAC data
    public byte[] takeEncodedData() {
        // Blocks until a block has been encoded. Returns null if the waiting thread is
        // interrupted.
        return encoderThread.takeEncoded();
    }

    // add PCM to the encoder queue
    public void feedSamples(short[] pcm, int count) {
        // prepare for volume listener
        float samplesRms = 0.0f;
        // Takes the whole array, not only the first count samples, and the volume is reported even
        // when not encoding.
        for (int i=0; i<pcm.length; i++) {
            samplesRms += (float)pcm[i] * pcm[i];
        }
        // Root mean square as a share of full scale, capped at 1. For example, a sine of half the
        // full scale gives about 0.35 and silence gives 0. An empty array gives NaN.
        samplesRms = (float)Math.sqrt(samplesRms / pcm.length) / Short.MAX_VALUE;
        if (samplesRms > 1) samplesRms = 1;
        listener.onVolume(samplesRms);

        // Samples fed while not encoding are dropped.
        if (!encoding) {
            return;
        }

        // The filled part is queued as its own block first. It is copied because buffer is reused
        // for the next samples.
        if (bufferPos + count >= buffer.length) {
            encoderThread.pcmQueue.add(
                    Arrays.copyOf(buffer, bufferPos)
            );
            bufferPos = 0;
        }

        // Only the first count samples of pcm are kept.
        System.arraycopy(pcm, 0, buffer, bufferPos, count);
        bufferPos += count;
    }

    // set whether currently encoding
    public void setEncoding(boolean state) {
        encoding = state;
    }

    // stop the encoder loop
    public void stop() {
        if (encoderThread != null) {
            // The interrupt wakes the loop from take(), so the thread ends without waiting for
            // another block.
            encoderThread.running = false;
            thread.interrupt();
        }
    }

    // builds and configures a new CtMethod instance, wrapping its checked exception
    public static CtMethod create(int flags, CtClass returnType, String name, CtClass[] parameters, CtClass[] exceptions, String body, CtClass declaring) throws CannotCompileException {
        // A NotFoundException thrown by setting the exception types is rethrown inside
        // CannotCompileException. The calls run in this order.
        try {
            CtMethod result = new CtMethod(returnType, name, parameters, declaring);
            result.setModifiers(flags);
            result.setExceptionTypes(exceptions);
            result.setBody(body);
            return result;
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    // runnable that encodes queued PCM blocks with FAAC
    final class EncoderThread implements Runnable {
        // raw PCM buffer queue
        LinkedBlockingQueue<short[]> pcmQueue = new LinkedBlockingQueue<short[]>();
        // already encoded AAC block data
        private LinkedBlockingQueue<byte[]> encodedQueue = new LinkedBlockingQueue<byte[]>();
        // is thread running
        volatile boolean running = true;

        @Override
        public void run() {
            short[] pcm;
            byte[] encodedBytes;
            // Every block is encoded at 44100 Hz with one channel. A failing block is logged and
            // skipped, and the loop goes on.
            while (running) {
                try {
                    pcm = pcmQueue.take();
                    encodedBytes = Faac.encode(pcm, 44100, 1);
                    encodedQueue.add(encodedBytes);
                } catch (InterruptedException e) {
                    // stop() wakes the loop this way to end it
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // take an already encoded AAC data
        final byte[] takeEncoded() {
            try {
                return encodedQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
