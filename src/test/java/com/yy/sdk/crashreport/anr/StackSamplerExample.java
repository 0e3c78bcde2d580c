/*
 * Samples the main looper's thread every 50 ms while it is kept busy for 500 ms. Then prints how
 * many thread-report and raw-frame entries fall in that window, and the first of each.
 */
package com.yy.sdk.crashreport.anr;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does against an ANR: samples the busy main thread, then reads that window's
 * samples. Run with: mvn -B test -Dtest=StackSamplerExample
 */
@RunWith(RobolectricTestRunner.class)
public class StackSamplerExample {
    @Test
    public void sampleBusyMainThread() {
        StackSampler sampler = new StackSampler(Looper.getMainLooper().getThread(), 50);
        long start = System.currentTimeMillis();
        sampler.start();
        // Spinning rather than sleeping keeps the main thread running, so each sample catches live
        // frames.
        keepMainThreadBusy(start + 500);
        sampler.stop();
        // The report bounds are exclusive, so end is one past now to keep a sample taken in this
        // very millisecond.
        long end = System.currentTimeMillis() + 1;

        print("getThreadStackEntries", sampler.getThreadStackEntries(start, end));
        print("getOriStackEntries", sampler.getOriStackEntries(start, end));
    }

    private static void keepMainThreadBusy(long until) {
        while (System.currentTimeMillis() < until) {
            Thread.onSpinWait();
        }
    }

    private static void print(String report, List<String> entries) {
        System.out.println(report + ": " + entries.size() + " entries; the first:\n"
                + (entries.isEmpty() ? "" : entries.get(0)));
    }
}
