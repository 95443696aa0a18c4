package com.seltetec.tvsyncapi.utilities.avprocessor;

// JNI bridge to the native FAAC AAC encoder
class Faac {
    // load the native library when the class is loaded
    static {
        // Throws UnsatisfiedLinkError when the class is first used if the native library cannot be
        // loaded.
        System.loadLibrary("faac");
    }

    // expose encode function to JNI
    static native byte[] encode(short[] pcm, int samplerate, int channel);
}
