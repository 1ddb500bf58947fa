package com.privelio.v2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.SystemClock;
import android.util.Log;

/**
 * Watches non-VPN networks with INTERNET capability and reports when the
 * underlay goes online or offline. Repeated reports of the same state
 * are collapsed before reaching the Listener.
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    private final ConnectivityManager cm;
    private final Listener listener;
    private ConnectivityManager.NetworkCallback callback;

    /** Last reported state, used to suppress spurious duplicates. */
    private boolean lastOnline;
    private Network lastUnderlay;

    /**
     * Changes that arrive within the first 6 seconds after registration
     * only update the remembered state; the listener is not notified.
     * After that, every change is passed on.
     */
    private static final long SETTLE_MS = 6000L;
    private long startedAt;

    /**
     * The service is looked up once here, and start() and stop() reuse it.
     */
    public NetworkMonitor(Context ctx, Listener listener) {
        this.cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /** Register with the OS. Idempotent — ignored if already started. */
    public void start() {
        if (callback != null) return;
        // Reset on every start, so each registration gets its own settle window.
        startedAt = SystemClock.elapsedRealtime();
        NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "underlay available: " + network);
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "underlay lost: " + network);
                // Only losing the tracked network reports a change: online on another usable
                // underlay if one remains, else offline. Losing any other underlay is only logged.
                // While nothing is tracked, lastUnderlay is null and equals() is false, so the loss
                // is ignored.
                if (network.equals(lastUnderlay)) {
                    Network next = null;
                    for (Network n : cm.getAllNetworks()) {
                        if (!n.equals(network) && isUsableUnderlay(cm.getNetworkCapabilities(n))) next = n;
                    }
                    handleChange(next, next != null);
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Only a validated non-VPN network that differs from the
                // current one counts as a new online state.
                if (isUsableUnderlay(caps) && !network.equals(lastUnderlay)) {
                    handleChange(network, true);
                }
            }
        };
        try {
            cm.registerNetworkCallback(req, callback);
        } catch (Throwable t) {
            Log.e(TAG, "registerNetworkCallback failed", t);
            // Cleared so a later start() can try to register again.
            callback = null;
        }
    }

    /** Tear down. Safe to call on a never-started monitor. */
    public void stop() {
        if (callback != null) {
            try { cm.unregisterNetworkCallback(callback); } catch (Throwable ignored) {}
            callback = null;
        }
        // Resetting to the initial null/false state keeps the first report after a restart from
        // being dropped as a duplicate of old state.
        lastUnderlay = null;
        lastOnline = false;
    }

    /** A non-VPN network with the INTERNET + VALIDATED caps is good enough
     *  to bridge through. */
    static boolean isUsableUnderlay(NetworkCapabilities caps) {
        if (caps == null) return false;
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
        return true;
    }

    private void handleChange(Network next, boolean online) {
        // A report is a duplicate only if both the flag and the network match. Switching from one
        // online network to another still passes.
        if (online == lastOnline && sameNetwork(next, lastUnderlay)) {
            return; // duplicate, drop
        }
        // Inside the settle window, remember the state without notifying.
        if (SystemClock.elapsedRealtime() - startedAt < SETTLE_MS) {
            lastUnderlay = next;
            lastOnline = online;
            return;
        }
        lastUnderlay = next;
        lastOnline = online;
        try {
            // Listener exceptions are logged and swallowed so they do not propagate into the
            // connectivity callback.
            listener.onOnlineChange(online);
        } catch (Throwable t) {
            Log.w(TAG, "listener threw", t);
        }
    }

    private static boolean sameNetwork(Network a, Network b) {
        // Null-safe comparison. Two nulls count as the same network.
        return a == null ? b == null : a.equals(b);
    }

    public interface Listener {
        /**
         * @param online true if a non-VPN INTERNET-validated network just
         *               appeared; false if the tracked network was lost.
         */
        void onOnlineChange(boolean online);
    }
}
