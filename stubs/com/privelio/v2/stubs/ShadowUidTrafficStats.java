package com.privelio.v2.stubs;

import android.net.TrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Stand-in for Android's per-UID traffic counters, which Robolectric answers with -1 (unsupported).
 * Under Robolectric this machine is the device and the JVM the app: an app's counters are the
 * bytes sent and received on this machine's network interfaces, summed from /proc/net/dev.
 */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats extends ShadowTrafficStats {

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return interfaceBytes(8);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return interfaceBytes(0);
    }

    /** One column of /proc/net/dev summed over the interfaces; UNSUPPORTED where it can't be read. */
    private static long interfaceBytes(int column) {
        try {
            long sum = 0;
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                int colon = line.indexOf(':');
                if (colon >= 0) sum += Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[column]);
            }
            return sum;
        } catch (IOException | RuntimeException e) {
            return TrafficStats.UNSUPPORTED;
        }
    }
}
