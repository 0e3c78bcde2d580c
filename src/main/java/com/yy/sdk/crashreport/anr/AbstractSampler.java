/*
 * Runs doSample() again and again on one named background thread, sleeping the interval after each
 * call, from start() until stop(). Both methods are synchronized, so the thread field changes only
 * under the lock, and a second start() while running does nothing.
 */
package com.yy.sdk.crashreport.anr;

/**
 * Calls doSample() on a thread of its own every sampleInterval ms, from start() until stop().
 */
abstract class AbstractSampler {
    private final long mSampleInterval;
    private Thread mSampleThread;

    AbstractSampler(long sampleInterval) {
        mSampleInterval = sampleInterval;
    }

    public synchronized void start() {
        if (mSampleThread != null) {
            return;
        }
        mSampleThread = new Thread(() -> {
            try {
                // An interrupt during sleep ends the loop through the exception; an interrupt that
                // arrives during doSample() is caught by this check instead.
                while (!Thread.currentThread().isInterrupted()) {
                    doSample();
                    Thread.sleep(mSampleInterval);
                }
            } catch (InterruptedException ignored) {
            }
        }, "StackSampler");
        mSampleThread.start();
    }

    /**
     * Waits for the sampling thread to end, so no sample comes after this returns.
     */
    public synchronized void stop() {
        if (mSampleThread == null) {
            return;
        }
        mSampleThread.interrupt();
        try {
            mSampleThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared so that a later start() creates a fresh thread.
        mSampleThread = null;
    }

    protected abstract void doSample();
}
