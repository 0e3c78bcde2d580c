/*
 * Samples the stack of one given thread into a bounded queue of timestamped nodes and turns the
 * samples inside a time window into text. Each doSample call adds one sample, evicting the oldest
 * once the cap is reached. Both getters read the same concurrent queue, so they can iterate while
 * samples are still being added. One getter wraps each sample in a trace-style header; the other
 * returns bare frames.
 */
package com.yy.sdk.crashreport.anr;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

class StackSampler extends AbstractSampler {
    private final String TAG = "StackSampler";
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    public static final String SEPARATOR = "\n";
    private static final int DEFAULT_MAX_ENTRY_COUNT = 200;

    /**
     * This sampler's own samples of the thread it watches.
     */
    private final ConcurrentLinkedQueue<StackNode> mStackQueue = new ConcurrentLinkedQueue<>();
    /**
     * Cap on stored samples; with the default of 200, the 200th sample already in the queue forces
     * one eviction before the next is added.
     */
    private int mMaxEntryCount = DEFAULT_MAX_ENTRY_COUNT;
    private Thread mCurrentThread;

    StackSampler(Thread thread, long sampleInterval) {
        super(sampleInterval);
        mCurrentThread = thread;
    }

    /**
     * The window is exclusive at both ends: with start 1000 and end 2000, nodes at 1000, 1500 and
     * 2000 yield only the 1500 entry.
     */
    public ArrayList<String> getThreadStackEntries(long startTime, long endTime) {
        ArrayList<String> result = new ArrayList<>();
        try {
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder stringSampleBuilder = new StringBuilder();
            int pid = android.os.Process.myPid();
            for (StackNode stackNode : mStackQueue) {
                if (startTime < stackNode.getTime() && stackNode.getTime() < endTime) {
                    StackTraceElement[] stackTraceElements = stackNode.getStackTraceElements();
                    if (stackTraceElements != null) {
                        // Both builders are reused across nodes, so they are cleared to keep each
                        // entry limited to its own sample.
                        stringBuilder.delete(0, stringBuilder.length());
                        stringSampleBuilder.delete(0, stringSampleBuilder.length());
                        for (StackTraceElement traceElement : stackTraceElements) {
                            stringSampleBuilder.append("at ").append(traceElement.toString()).append(SEPARATOR);
                        }
                        // The process id fills both the pid and sysTid fields, and the time is
                        // shown as month-day and time with milliseconds.
                        stringBuilder.append("----- pid " + pid + " " + TIME_FORMATTER.format(stackNode.getTime())).append(SEPARATOR)
                                .append("Cmd line: com.duowan.mobile").append(SEPARATOR)
                                .append(" tid=1 ").append(SEPARATOR)
                                .append(" sysTid=" + pid + " ").append(SEPARATOR)
                                .append(stringSampleBuilder.toString()).append(SEPARATOR)
                                .append("----- end " + pid).append(SEPARATOR);
                        result.add(stringBuilder.toString());
                    }
                }
            }
        } catch (Exception e) {
            // On failure the entries built so far are still returned.
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Same window rule as above, but each entry holds only the frame lines; nodes with no frames
     * are skipped.
     */
    public ArrayList<String> getOriStackEntries(long startTime, long endTime) {
        ArrayList<String> result = new ArrayList<>();
        try {
            StringBuilder stringSampleBuilder = new StringBuilder();
            for (StackNode stackNode : mStackQueue) {
                if (startTime < stackNode.getTime() && stackNode.getTime() < endTime) {
                    StackTraceElement[] stackTraceElements = stackNode.getStackTraceElements();
                    stringSampleBuilder.delete(0, stringSampleBuilder.length());
                    if (stackTraceElements != null) {
                        for (StackTraceElement traceElement : stackTraceElements) {
                            stringSampleBuilder.append("at ").append(traceElement.toString()).append(SEPARATOR);
                        }
                        result.add(stringSampleBuilder.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    @Override
    protected void doSample() {
        try {
            // The head is the oldest sample; it is recycled so its node can be handed out again by
            // obtain.
            if (mStackQueue.size() >= mMaxEntryCount) {
                mStackQueue.remove().recycleUnchecked();
            }
            StackNode node = StackNode.Companion.obtain();
            // The timestamp is taken just before the stack capture, so window filtering uses when
            // sampling started.
            node.setTime(System.currentTimeMillis());
            node.setStackTraceElements(mCurrentThread.getStackTrace());
            mStackQueue.add(node);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
