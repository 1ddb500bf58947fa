package com.privelio.v2;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * Polls TrafficStats every {@link #DEFAULT_INTERVAL_MS} milliseconds
 * and computes per-sample up/down throughput deltas. Runs on a
 * dedicated {@link HandlerThread} so it never touches the main thread.
 *
 * <p>TrafficStats can return -1 on some devices for unsupported
 * counters. When that happens the sample is skipped and a warning is
 * logged, rather than emitting zeros.
 */
public class TrafficStatsPoller {
    private static final String TAG = "TrafficStatsPoller";

    /** Default poll interval. */
    private static final long DEFAULT_INTERVAL_MS = 3_000L;

    /** A single throughput reading. Cumulative bytes are the
     *  authoritative source of truth; speeds are derived. */
    public static final class Sample {
        public final long bytesUp;
        public final long bytesDown;
        public final double rateUp;
        public final double rateDown;
        public final long sampledAt;
        public Sample(long bytesUp, long bytesDown,
                      double rateUp, double rateDown,
                      long sampledAt) {
            this.bytesUp = bytesUp;
            this.bytesDown = bytesDown;
            this.rateUp = rateUp;
            this.rateDown = rateDown;
            this.sampledAt = sampledAt;
        }
    }

    /** Listener invoked on the poller's background thread. The
     *  {@link Sample} object is a fresh allocation each tick so the
     *  listener is free to retain a reference. */
    public interface Listener {
        void onSample(Sample sample);
    }

    private final int uid;
    private final Listener listener;
    private final long intervalMs;
    private final CounterReader reader;

    private HandlerThread thread;
    /** Volatile, like stopped below: start() and stop() set them on another thread than tick()'s. */
    private volatile Handler handler;
    /**
     * -1 means there is no previous sample yet. The first tick after start only records the
     * baseline.
     */
    private long prevTx = -1L;
    private long prevRx = -1L;
    private long prevAt = -1L;
    private volatile boolean stopped = true;

    public TrafficStatsPoller(int uid, Listener listener) {
        this(uid, listener, DEFAULT_INTERVAL_MS, defaultReader());
    }

    TrafficStatsPoller(int uid, Listener listener, long intervalMs,
                       CounterReader reader) {
        this.uid = uid;
        this.listener = listener;
        this.intervalMs = intervalMs;
        this.reader = reader;
    }

    public void start() {
        if (!stopped) return;
        stopped = false;
        thread = new HandlerThread("morph-stats-poller");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The first tick runs immediately. Later ticks run every intervalMs after the previous one
        // finishes.
        handler.post(this::tick);
    }

    public void stop() {
        stopped = true;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        handler = null;
        thread = null;
        prevTx = prevRx = prevAt = -1L;
    }

    private void tick() {
        if (stopped) return;
        tickOnce();
        // stop() may have run during tickOnce(), and start() after it. Rescheduling only while still
        // running, on this thread's own handler, keeps a second loop from starting.
        Handler h = handler;
        if (!stopped && h != null && h.getLooper() == Looper.myLooper()) {
            h.postDelayed(this::tick, intervalMs);
        }
    }

    /** One pass of the polling loop. */
    void tickOnce() {
        try {
            long tx = reader.uidTxBytes(uid);
            long rx = reader.uidRxBytes(uid);
            long now = reader.nowMs();
            if (tx < 0 || rx < 0) {
                Log.w(TAG, "TrafficStats returned -1 for uid=" + uid
                        + "; device unsupported");
                // The previous values are left untouched, so the next valid sample's rate covers
                // the whole gap.
                return;
            }

            double rateUp = 0.0, rateDown = 0.0;
            // With no earlier sample, both rates stay 0.0.
            if (prevAt > 0) {
                // Rates are bytes per second. For example, 300,000 more bytes over 3,000 ms gives
                // dt = 3.0 and a rate of 100,000 B/s.
                double dt = (now - prevAt) / 1000.0;
                // nowMs() is wall-clock time and can stand still or jump backwards. In that case
                // dt <= 0, and the rates stay 0 instead of dividing by zero or a negative.
                if (dt > 0) {
                    // Clamp to >= 0 so the rates never go negative.
                    rateUp = Math.max(0, (tx - prevTx) / dt);
                    rateDown = Math.max(0, (rx - prevRx) / dt);
                }
            }
            listener.onSample(new Sample(tx, rx, rateUp, rateDown, now));
            // The baseline is updated only after the listener returns. If the listener throws, the
            // next delta is measured from the older sample.
            prevTx = tx;
            prevRx = rx;
            prevAt = now;
        } catch (Throwable err) {
            Log.w(TAG, "poller tick threw (continuing)", err);
        }
    }

    private static CounterReader defaultReader() {
        return new CounterReader() {
            @Override public long uidTxBytes(int uid) {
                return TrafficStats.getUidTxBytes(uid);
            }
            @Override public long uidRxBytes(int uid) {
                return TrafficStats.getUidRxBytes(uid);
            }
            @Override public long nowMs() {
                return System.currentTimeMillis();
            }
        };
    }

    /** Source of the byte counters and the clock. */
    interface CounterReader {
        long uidTxBytes(int uid);
        long uidRxBytes(int uid);
        long nowMs();
    }

    /** Whether the poller is currently running. */
    public boolean isRunning() { return !stopped; }
}
