package com.valreria.pvtai.common;

/**
 * A sample rate and the buffer size in bytes that goes with it.
 */
public class DeviceValues {
    private final int sampleRate;
    private final int bufferSize;

    public DeviceValues(int sampleRate, int bufferSize) {
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
