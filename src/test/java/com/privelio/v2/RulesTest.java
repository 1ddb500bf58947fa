/*
 * Exercises the service's helpers and its two background parts without a running service. Static
 * parsers are called directly. TrafficStatsPoller gets a CounterReader that answers from scripted
 * readings or blocks on latches, and it is driven either by tickOnce or by its own looper thread
 * under Robolectric's clock. NetworkMonitor is fed by calling the NetworkCallback it registered
 * with ConnectivityManager.
 */
package com.privelio.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules that the service's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void killSwitchIsOnlyATrueValue() {
        // Spaces and a newline around the colon are accepted. Only a JSON true counts, so false,
        // the string "true", a missing key and null all give false.
        assertTrue(PriveLioService.parseKillSwitchFromConfig("{\"mtu\":1380, \"kill_switch\" :\n true}"));
        assertFalse(PriveLioService.parseKillSwitchFromConfig("{\"kill_switch\":false}"));
        assertFalse(PriveLioService.parseKillSwitchFromConfig("{\"kill_switch\":\"true\"}"));
        assertFalse(PriveLioService.parseKillSwitchFromConfig("{\"client_ip\":\"10.7.0.2\"}"));
        assertFalse(PriveLioService.parseKillSwitchFromConfig(null));
    }

    @Test
    public void backendResolveKeepsItsEntriesInTheSession() {
        // The null entry is dropped, and the rest keep their order through join and split.
        String saved = PriveLioService.joinBackendResolve(new String[] {"api:443:10.1.1.1", null, "api:443:10.1.1.2"});
        assertArrayEquals(new String[] {"api:443:10.1.1.1", "api:443:10.1.1.2"},
                PriveLioService.splitBackendResolve(saved));
        // An empty array round-trips to null, not to an empty array.
        assertNull(PriveLioService.splitBackendResolve(PriveLioService.joinBackendResolve(new String[0])));
    }

    @Test
    public void trafficRatesSpanValidSamplesOnly() {
        Deque<long[]> readings = new ArrayDeque<>(List.of(
                new long[] {1_000, 5_000, 10_000},    // baseline
                new long[] {301_000, 605_000, 13_000}, // 3 s later
                new long[] {-1, -1, 16_000},           // unsupported: skipped
                new long[] {601_000, 905_000, 19_000}, // spans the 6 s since the last valid one
                new long[] {500_000, 905_000, 22_000}, // counter went back
                new long[] {800_000, 905_000, 22_000})); // clock stood still
        List<TrafficStatsPoller.Sample> samples = new ArrayList<>();
        // Arguments are uid 1, samples added to the list, and a 3,000 ms period, the step the loop
        // test advances to reach its next tick.
        TrafficStatsPoller poller = new TrafficStatsPoller(1, samples::add, 3_000,
                new TrafficStatsPoller.CounterReader() {
                    long[] now;
                    // uidTxBytes takes the next {tx, rx, nowMs} reading and the other two answer
                    // from it, so this relies on tx being read first in every tick. tickOnce runs
                    // one tick on this thread.
                    @Override public long uidTxBytes(int uid) { now = readings.pop(); return now[0]; }
                    @Override public long uidRxBytes(int uid) { return now[1]; }
                    @Override public long nowMs() { return now[2]; }
                });
        for (int i = 0; i < 6; i++) poller.tickOnce();

        // The -1 reading yields no sample, so six ticks give five.
        assertEquals(5, samples.size());
        assertEquals(0.0, samples.get(0).rateUp, 0.0);
        // (301,000 − 1,000) bytes over (13,000 − 10,000) ms is 100,000 B/s up; (605,000 − 5,000)
        // over 3 s is 200,000 B/s down.
        assertEquals(100_000.0, samples.get(1).rateUp, 0.001);
        assertEquals(200_000.0, samples.get(1).rateDown, 0.001);
        // The rate spans back to the last valid reading: 300,000 bytes over 6 s is 50,000 B/s.
        assertEquals(50_000.0, samples.get(2).rateUp, 0.001);
        assertEquals(0.0, samples.get(3).rateUp, 0.0);
        // Zero elapsed ms gives 0. Measured from 19,000 ms instead, the rate would be 199,000
        // bytes over 3 s, so the reading whose counter went back still became the baseline.
        assertEquals(0.0, samples.get(4).rateUp, 0.0);
    }

    @Test
    public void aTickThatOutlastsStopAndStartLeavesOneLoop() throws Exception {
        // ticking opens once the first tick is inside its read, release lets that read return, and
        // restarted opens when the restarted loop reads.
        CountDownLatch ticking = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch restarted = new CountDownLatch(1);
        List<Thread> reads = new CopyOnWriteArrayList<>();
        TrafficStatsPoller poller = new TrafficStatsPoller(1, sample -> { }, 3_000,
                new TrafficStatsPoller.CounterReader() {
                    @Override public long uidTxBytes(int uid) {
                        reads.add(Thread.currentThread());
                        if (reads.size() == 2) restarted.countDown();
                        if (reads.size() == 1) {
                            ticking.countDown();
                            try { release.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                        }
                        return 0;
                    }
                    @Override public long uidRxBytes(int uid) { return 0; }
                    @Override public long nowMs() { return 0; }
                });
        poller.start();
        ticking.await();
        // stop and start both happen while the first tick is still blocked in its read.
        poller.stop();
        poller.start();
        restarted.await();
        release.countDown();
        // join returns only once the first loop's thread has ended after its tick.
        reads.get(0).join();
        runDue(reads.get(1));

        // After 3 s only the restarted loop ticks again; the first tick scheduled nothing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        runDue(reads.get(1));
        // The three reads are the first tick, the restarted loop's first tick and that loop's tick
        // 3 s later; a fourth would mean the old tick had rescheduled itself.
        assertEquals(3, reads.size());
        poller.stop();
    }

    /** Waits until the looper of thread has run what is due on it now. */
    private static void runDue(Thread thread) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        // The cast needs the poller to tick on a HandlerThread, and the posted message runs after
        // what was already due there.
        new Handler(((HandlerThread) thread).getLooper()).post(ran::countDown);
        ran.await();
    }

    @Test
    public void networkMonitorReportsEachUsableChangeOnce() {
        List<Boolean> reports = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor(RuntimeEnvironment.getApplication(), reports::add);
        monitor.start();
        // Advanced before any callback, like the 6 s wait in PriveLioServiceTest, where an earlier
        // change went unreported.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(21);
        Network other = ShadowNetwork.newInstance(22);

        // A VPN network and an unvalidated Wi-Fi network give no report.
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_VPN, true));
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, false));
        assertTrue(reports.isEmpty());
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, true));
        // A repeated validated state is reported once, and losing a network never seen as usable
        // reports nothing.
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, true));
        callback.onLost(other);
        callback.onLost(wifi);
        assertEquals(List.of(true, false), reports);

        monitor.stop();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    private static NetworkCapabilities capabilities(int transport, boolean validated) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }
}
