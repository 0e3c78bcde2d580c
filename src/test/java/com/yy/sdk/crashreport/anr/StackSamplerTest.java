/*
 * Drives StackSampler against threads held in busyA or busyB and checks its two reports. The tests
 * cover sampling until stop(), staying on the sampler's own thread, exclusive time bounds, the
 * fixed report layout, and a cap of 200 samples. startBusy() returns only once the new thread has
 * reached spin(), so every sample shows its busy frame.
 */
package com.yy.sdk.crashreport.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackSamplerTest {
    private static final String BUSY_A = "at com.yy.sdk.crashreport.anr.StackSamplerTest.busyA(";
    /**
     * Volatile so that the spinning threads see the write made in stopBusyThreads().
     */
    private volatile boolean mStop;
    private CountDownLatch mStarted;

    private void busyA() {
        spin();
    }

    private void busyB() {
        spin();
    }

    private void spin() {
        // Counted down inside spin(), so any sample taken after startBusy() returns already has
        // busyA or busyB on the stack.
        mStarted.countDown();
        while (!mStop) {
            Thread.onSpinWait();
        }
    }

    private Thread startBusy(Runnable busy) throws InterruptedException {
        mStarted = new CountDownLatch(1);
        Thread thread = new Thread(busy);
        thread.start();
        mStarted.await();
        return thread;
    }

    @After
    public void stopBusyThreads() {
        // Lets this test's busy threads leave spin(); each test runs on its own instance with its
        // own flag.
        mStop = true;
    }

    @Test
    public void samplesBusyThreadUntilStopped() throws Exception {
        StackSampler sampler = new StackSampler(startBusy(this::busyA), 10);
        sampler.start();
        Thread.sleep(200);
        sampler.stop();

        List<String> trace = sampler.getThreadStackEntries(0, Long.MAX_VALUE);
        List<String> ori = sampler.getOriStackEntries(0, Long.MAX_VALUE);
        // At 10 ms over 200 ms, about 20 samples are due; requiring more than 2 leaves room for a
        // slow scheduler.
        assertTrue(trace.size() > 2);
        assertEquals(trace.size(), ori.size());
        assertTrue(trace.get(0).contains(BUSY_A));
        assertTrue(ori.get(0).contains(BUSY_A));
        // The count stays the same 50 ms later, which shows that stop() left no sampling running.
        Thread.sleep(50);
        assertEquals(ori.size(), sampler.getOriStackEntries(0, Long.MAX_VALUE).size());
    }

    @Test
    public void eachSamplerReportsOnlyItsOwnThread() throws Exception {
        StackSampler samplerA = new StackSampler(startBusy(this::busyA), 5);
        StackSampler samplerB = new StackSampler(startBusy(this::busyB), 5);
        samplerA.start();
        samplerB.start();
        Thread.sleep(100);
        samplerA.stop();
        samplerB.stop();

        assertOnly(samplerA.getThreadStackEntries(0, Long.MAX_VALUE), "busyA(", "busyB(");
        assertOnly(samplerA.getOriStackEntries(0, Long.MAX_VALUE), "busyA(", "busyB(");
        assertOnly(samplerB.getThreadStackEntries(0, Long.MAX_VALUE), "busyB(", "busyA(");
        assertOnly(samplerB.getOriStackEntries(0, Long.MAX_VALUE), "busyB(", "busyA(");
    }

    private static void assertOnly(List<String> entries, String own, String other) {
        assertFalse(entries.isEmpty());
        for (String entry : entries) {
            assertTrue(entry.contains(own) && !entry.contains(other));
        }
    }

    @Test
    public void reportsFormatASampleInsideExclusiveBounds() throws Exception {
        StackSampler sampler = new StackSampler(startBusy(this::busyA), 10);
        long before = System.currentTimeMillis();
        // Called directly, with no sampling thread, so exactly one sample exists.
        sampler.doSample();
        long time = before;
        // The window (time - 1, time + 1) holds only time itself, so this walks forward from
        // before until it finds the sample's timestamp, failing after 1000 ms.
        while (sampler.getOriStackEntries(time - 1, time + 1).isEmpty()) {
            assertTrue(++time < before + 1000);
        }
        // Both bounds are exclusive: a window that starts or ends at time leaves the sample out.
        assertTrue(sampler.getOriStackEntries(time, Long.MAX_VALUE).isEmpty());
        assertTrue(sampler.getThreadStackEntries(0, time).isEmpty());

        String ori = sampler.getOriStackEntries(0, Long.MAX_VALUE).get(0);
        assertTrue(ori.contains(BUSY_A));
        assertTrue(ori.matches("(at [^\n]+\n)+"));
        int pid = Process.myPid();
        // The thread report wraps the raw frames in a header with the pid, the formatted sample
        // time, a fixed cmd line and ids, and closes with an end line carrying the pid.
        assertEquals("----- pid " + pid + " " + StackSampler.TIME_FORMATTER.format(time)
                        + "\nCmd line: com.duowan.mobile\n tid=1 \n sysTid=" + pid + " \n"
                        + ori + "\n----- end " + pid + "\n",
                sampler.getThreadStackEntries(time - 1, time + 1).get(0));
    }

    @Test
    public void queueKeepsNewest200Samples() throws Exception {
        StackSampler sampler = new StackSampler(Thread.currentThread(), 10);
        sampler.doSample();
        // The sleeps put afterOldest strictly after the first sample and before the 200 that
        // follow.
        Thread.sleep(2);
        long afterOldest = System.currentTimeMillis();
        Thread.sleep(2);
        for (int i = 0; i < 200; i++) {
            sampler.doSample();
        }
        assertEquals(200, sampler.getOriStackEntries(0, Long.MAX_VALUE).size());
        // All 200 kept samples are newer than afterOldest, so of the 201 taken, the first was the
        // one dropped.
        assertEquals(200, sampler.getThreadStackEntries(afterOldest, Long.MAX_VALUE).size());
    }
}
