/*
 * Runs a foreground VPN service that dials a tunnel through native MorphFfi calls on a worker
 * thread, builds a TUN interface and hands its descriptor to the native runtime. Connect and
 * disconnect arrive as start intents, and connect parameters are saved to shared preferences so a
 * sticky restart with a null intent can dial again. Tunnel state lives in static volatile fields
 * that static accessors read and that are broadcast locally after each change. A generation
 * counter and a stop flag let superseded workers discard their results. Screen-resume and
 * network-online events trigger reconnects, and a failure either tears everything down or, with
 * the kill switch on, keeps the TUN open as a sinkhole.
 */
package com.privelio.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Foreground VpnService that drives a WireGuard tunnel through MorphFfi.
 * Callers talk to this service via startService(intent action ACTION_CONNECT / DISCONNECT)
 * and listen for state transitions on the LocalBroadcastManager on
 * action {@link #ACTION_STATE}.
 *
 * Lifecycle of an up:
 *   1. Caller starts the service with ACTION_CONNECT + JSON {@code configJson}.
 *   2. {@link MorphFfi#dialWg} runs the handshake and reports client IP and MTU.
 *   3. {@link #buildTun} runs {@link VpnService.Builder#establish()} to create
 *      the TUN interface.
 *   4. {@link MorphFfi#attachWgTun} hands tun_fd to the native runtime.
 *   5. Service stays in foreground, broadcasts state. Disconnect tears down
 *      the tunnel before stopping itself.
 */
public class PriveLioService extends VpnService {

    private static final String TAG = "PriveLioService";

    /**
     * The first two actions are accepted by onStartCommand; the other three are the actions of
     * local broadcasts sent for state, traffic samples and network changes.
     */
    public static final String ACTION_CONNECT    = "com.privelio.v2.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "com.privelio.v2.ACTION_DISCONNECT";
    public static final String ACTION_STATE      = "com.privelio.v2.STATE";
    public static final String ACTION_STATS      = "com.privelio.v2.STATS";
    public static final String ACTION_NETWORK    = "com.privelio.v2.NETWORK";

    /**
     * The first three extras are read from a connect intent; the rest are written onto the state,
     * stats and network broadcasts.
     */
    public static final String EXTRA_CONFIG_JSON    = "configJson";
    public static final String EXTRA_BACKEND_URL    = "backendUrl";
    public static final String EXTRA_BACKEND_RESOLVE = "backendResolve";
    public static final String EXTRA_STATE          = "state";
    public static final String EXTRA_ERROR          = "error";
    public static final String EXTRA_KILL_SWITCH    = "killSwitch";
    public static final String EXTRA_CONNECTED_AT   = "connectedAt";
    public static final String EXTRA_CLIENT_IP      = "clientIp";
    public static final String EXTRA_BYTES_UP       = "bytesUp";
    public static final String EXTRA_BYTES_DOWN     = "bytesDown";
    public static final String EXTRA_RATE_UP        = "rateUp";
    public static final String EXTRA_RATE_DOWN      = "rateDown";
    public static final String EXTRA_ONLINE         = "online";

    /**
     * These integers are what listeners receive in EXTRA_STATE and what getState returns, so
     * renumbering them changes the broadcast contract.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING   = 1;
    public static final int STATE_CONNECTED    = 2;
    public static final int STATE_RECONNECTING = 3;
    public static final int STATE_ERROR        = 4;

    /**
     * Every startForeground call uses the same channel and id, so each status update replaces the
     * one notification instead of adding another.
     */
    private static final String NOTIF_CHANNEL_ID = "privelio-tunnel";
    private static final int    NOTIF_ID         = 4321;

    /**
     * Shared-preference file and keys for the sticky session; PREF_ACTIVE must be true before
     * restoreStickySession reads the other keys.
     */
    private static final String PREFS_NAME        = "privelio_service";
    private static final String PREF_ACTIVE       = "active";
    private static final String PREF_CONFIG_JSON  = "configJson";
    private static final String PREF_BACKEND_URL  = "backendUrl";
    private static final String PREF_BACKEND_RESOLVE = "backendResolve";

    /**
     * 5 * 60_000 = 300,000 ms of screen-off before a resume forces a reconnect; the 10,000 ms
     * grace after connectedAt keeps reconcileSystemVpnState from reacting to a transport that is
     * not yet visible; WG_MTU is used when the native MTU is zero or negative.
     */
    private static final long SCREEN_RESUME_RECONNECT_AFTER_MS = 5 * 60_000L;
    private static final long SYSTEM_VPN_RECONCILE_GRACE_MS = 10_000L;
    private static final int  WG_MTU = 1280;

    /**
     * Static so the static accessors and reconcileSystemVpnState can read them without an
     * instance; volatile because workers, receivers and callers on other threads write and read
     * them.
     */
    private static volatile int     currentState = STATE_DISCONNECTED;
    private static volatile boolean killSwitchOn = false;
    private static volatile String  lastError    = null;
    private static volatile String  lastClientIp = null;
    private static volatile long    connectedAt  = 0L;

    /**
     * Holds the TUN of the newest worker, or the sinkhole fd after a kill-switch failure; only
     * closeTunFd clears it.
     */
    private ParcelFileDescriptor tunFd;
    private Thread               worker;
    private TrafficStatsPoller   statsPoller;
    private NetworkMonitor       netMonitor;
    private BroadcastReceiver    screenReceiver;
    private PowerManager.WakeLock tunnelWakeLock;
    private String               lastConfigJson;
    private String               lastBackendUrl;
    private String[]             lastBackendResolve;
    /**
     * Set by stopTunnel and cleared by each start; workers read it through isStaleWorker to learn
     * that a stop arrived while they were running.
     */
    private volatile boolean     stopRequested;
    /**
     * Set only by the teardown branch of handleTunnelFailure, so onDestroy knows not to call
     * stopTunnel, which would replace STATE_ERROR with STATE_DISCONNECTED.
     */
    private boolean              stopSelfAfterError;
    /**
     * elapsedRealtime of the last screen-off; 0 means none is pending.
     */
    private long                 screenOffAtElapsed;
    /**
     * Incremented by every start and every stop; a worker keeps the value it was started with and
     * is stale once the two differ.
     */
    private volatile int         tunnelGeneration;

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver stays registered for the life of the service and is removed in onDestroy,
        // so screen events are tracked even while disconnected.
        registerScreenReceiver();
    }

    /**
     * Look for kill_switch: true in the config JSON with a tiny scan
     * instead of a full JSON parse just for one boolean.
     */
    static boolean parseKillSwitchFromConfig(String cfg) {
        // Example: {"kill_switch": true} finds the key, skips the colon and the space, then
        // matches the literal true. A value of false, a quoted "true", or no key at all gives
        // false; only the first occurrence of the quoted key is read.
        if (cfg == null || cfg.isEmpty()) return false;
        int idx = cfg.indexOf("\"kill_switch\"");
        if (idx < 0) return false;
        int colon = cfg.indexOf(':', idx);
        if (colon < 0) return false;
        int i = colon + 1;
        while (i < cfg.length() && Character.isWhitespace(cfg.charAt(i))) i++;
        return cfg.startsWith("true", i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the sticky service, so the saved session is used
        // in place of intent extras.
        if (intent == null) {
            restoreStickySession();
            return START_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_CONNECT.equals(action)) {
            String configJson = intent.getStringExtra(EXTRA_CONFIG_JSON);
            String backendUrl = intent.getStringExtra(EXTRA_BACKEND_URL);
            String[] backendResolve = intent.getStringArrayExtra(EXTRA_BACKEND_RESOLVE);
            // Kept in fields because reconnect workers dial again from lastConfigJson without a
            // new intent.
            lastConfigJson   = configJson;
            lastBackendUrl   = backendUrl;
            lastBackendResolve = backendResolve;
            persistStickySession(configJson, backendUrl, backendResolve);
            startTunnelInBackground(false);
        } else if (ACTION_DISCONNECT.equals(action)) {
            // A user disconnect passes true, which also clears the saved session so a later sticky
            // restart does not reconnect.
            stopTunnel(true);
        }
        // START_STICKY on every path means a killed service may be restarted with a null intent,
        // which reaches the branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
        // After an error teardown the runtime is already cleaned up and the session cleared; this
        // path keeps STATE_ERROR visible to listeners instead of going through stopTunnel.
        if (stopSelfAfterError && currentState == STATE_ERROR) {
            stopSelfAfterError = false;
            cleanupTunnelRuntime();
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }
        // stopTunnel is idempotent — safe to call from here even when the
        // runtime has already torn down.
        stopTunnel(false);
    }

    @Override
    public void onRevoke() {
        Log.w(TAG, "VPN permission/session revoked by Android");
        // Cleared so that the onDestroy following stopSelf goes through stopTunnel rather than the
        // error branch.
        stopSelfAfterError = false;
        cleanupTunnelRuntime();
        killSwitchOn = false;
        setState(STATE_DISCONNECTED, null);
        // A revoked session is not restored on a sticky restart.
        clearStickySession();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onRevoke();
    }

    private void startTunnelInBackground(boolean reconnect) {
        // Each start gets a new generation, so any worker still finishing from an earlier start
        // sees itself as stale.
        int generation = ++tunnelGeneration;
        stopRequested = false;
        stopSelfAfterError = false;
        // Read before the first state broadcast, so the CONNECTING or RECONNECTING broadcast
        // already carries the kill-switch flag.
        killSwitchOn = parseKillSwitchFromConfig(lastConfigJson);
        setState(reconnect ? STATE_RECONNECTING : STATE_CONNECTING, null);
        // The progress notification is posted and the service put in the foreground before the
        // worker starts.
        startForeground(NOTIF_ID, buildNotification(reconnect ? "Reconnecting…" : "Connecting…"));

        // Interrupting does not wait for the old worker; its later native results are discarded
        // through the generation checks.
        if (worker != null && worker.isAlive()) worker.interrupt();
        worker = new Thread(() -> {
            // The fd this worker establishes. A stale worker closes only this one: tunFd may already
            // hold a newer worker's.
            ParcelFileDescriptor ownTun = null;
            try {
                // A reconnect starts from a connected or sinkhole state, so the native tunnel is
                // stopped and the old fd closed before dialing again.
                if (reconnect) {
                    Log.i(TAG, "reconnect cleanup start: has_tun_fd=" + (tunFd != null));
                    try { MorphFfi.stopWgTunnel(); } catch (Throwable ignored) {}
                    closeTunFd();
                    Log.i(TAG, "reconnect cleanup done");
                }

                // A non-zero return code is a failure, and MorphFfi.lastError supplies the message
                // that ends up in EXTRA_ERROR.
                int rc = MorphFfi.dialWg(lastConfigJson);
                if (rc != 0) {
                    throw new RuntimeException("morph-ffi dial failed (rc=" + rc + "): "
                            + MorphFfi.lastError());
                }
                // After a newer start the native tunnel belongs to the newer worker; only a stop
                // leaves it to this one to stop.
                if (isStaleWorker(generation)) {
                    Log.i(TAG, "discarding stale WG dial result");
                    if (stopRequested) try { MorphFfi.stopWgTunnel(); } catch (Throwable ignored) {}
                    return;
                }

                String ip = MorphFfi.getClientIp();
                int mtu = MorphFfi.getMtu();
                // An empty client address is fatal because the TUN cannot be built without one.
                if (ip == null || ip.isEmpty()) {
                    throw new RuntimeException("morph-ffi dial returned empty client_ip");
                }
                // Example: a native MTU of 0 or -1 becomes 1280.
                if (mtu <= 0) mtu = WG_MTU;
                Log.i(TAG, "WG dialed: client_ip=" + ip + " mtu=" + mtu);

                // tunFd is stored before attach on purpose: if attach fails, handleTunnelFailure
                // still sees an open fd and can keep it as a sinkhole when the kill switch is on.
                // An fd still held from before (connected, or a sinkhole) is closed first.
                closeTunFd();
                // The same fd goes into tunFd and into ownTun, so a stale path can close only what
                // this worker created.
                tunFd = ownTun = buildTun(ip, mtu);
                int fd = ownTun.getFd();
                // Only the integer descriptor crosses to native code; the ParcelFileDescriptor
                // stays in tunFd and is closed through closeTunFd.
                rc = MorphFfi.attachWgTun(fd);
                if (rc != 0) {
                    throw new RuntimeException("morph-ffi attach failed (rc=" + rc + "): "
                            + MorphFfi.lastError());
                }
                // Second staleness check: a stop or newer start may have arrived while attach ran,
                // in which case this worker's fd is closed and tunFd is left to its new owner.
                if (isStaleWorker(generation)) {
                    Log.i(TAG, "discarding stale WG attach result");
                    closeTunFd(ownTun);
                    if (stopRequested) try { MorphFfi.stopWgTunnel(); } catch (Throwable ignored) {}
                    return;
                }

                // Set before setState because broadcastState reads these statics, so the CONNECTED
                // broadcast includes the address and the start time.
                lastClientIp = ip;
                connectedAt  = System.currentTimeMillis();
                Log.i(TAG, "WG tunnel up — tun_fd=" + fd
                        + " ip=" + ip + " mtu=" + mtu
                        + " kill_switch=" + killSwitchOn);
                // The partial wake lock is held only while connected and is released by stopTunnel
                // and cleanupTunnelRuntime.
                acquireTunnelWakeLock();
                setState(STATE_CONNECTED, null);
                startForeground(NOTIF_ID, buildNotification(
                        killSwitchOn ? "Connected · kill-switch ON" : "Connected"));

                // On a reconnect the poller and monitor from the first connect are still running,
                // so they are not started again.
                if (!reconnect) {
                    startStatsPoller();
                    startNetworkMonitor();
                }

            } catch (Throwable t) {
                // A stale failure closes only its own fd and skips handleTunnelFailure, so it
                // cannot overwrite the state of a newer worker or of a stop.
                if (isStaleWorker(generation)) {
                    Log.i(TAG, "ignoring stale tunnel worker failure: " + t.getMessage());
                    closeTunFd(ownTun);
                    return;
                }
                handleTunnelFailure(t);
            }
        }, reconnect ? "morph-vpn-reconnect" : "morph-vpn-up");
        worker.start();
    }

    private ParcelFileDescriptor buildTun(String ip, int mtu) {
        // PendingIntent for the system VPN settings "configure" shortcut;
        // opens the app's launch activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 0 keeps this PendingIntent separate from the notification's, which uses 1
        // with the same launch intent.
        PendingIntent configIntent = null;
        if (launch != null) {
            configIntent = PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The two default routes send every IPv4 and IPv6 destination into the TUN; blocking mode
        // makes reads on the fd block.
        Builder builder = new Builder()
                .setSession("MorphTunnel")
                .setMtu(mtu)
                .addAddress(ip, 32)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("1.0.0.1")
                .setBlocking(true);

        // Exclude our own app from the VPN so the tunnel's transport socket
        // takes the normal default interface instead of looping back into
        // our own TUN.
        try {
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // self must exist
            Log.w(TAG, "addDisallowedApplication(self) failed", e);
        }

        if (configIntent != null) builder.setConfigureIntent(configIntent);

        // establish returns null when the app is not prepared as the VPN; the exception thrown
        // here reaches the worker's catch and handleTunnelFailure.
        ParcelFileDescriptor fd = builder.establish();
        if (fd == null) {
            throw new RuntimeException("VpnService.Builder.establish() returned null");
        }
        return fd;
    }

    private void stopTunnel(boolean userInitiated) {
        // A repeated stop after a completed one returns at once, which lets onDestroy call this
        // without redoing work.
        if (stopRequested && currentState == STATE_DISCONNECTED) return;
        stopRequested = true;
        // Bumping the generation along with stopRequested makes any running worker stale at its
        // next check.
        tunnelGeneration++;
        stopSelfAfterError = false;
        if (worker != null && worker.isAlive()) worker.interrupt();
        Log.i(TAG, "stop tunnel requested: has_tun_fd=" + (tunFd != null));
        stopStatsPoller();
        stopNetworkMonitor();
        // The fd is closed here, but the native stop runs last and off the calling thread, so
        // lifecycle callbacks do not wait on it.
        closeTunFd();
        releaseTunnelWakeLock();
        connectedAt = 0L;
        lastClientIp = null;
        killSwitchOn = false;
        setState(STATE_DISCONNECTED, null);
        // Only a user stop clears the saved session; a stop from onDestroy keeps it so a sticky
        // restart can restore the tunnel.
        if (userInitiated) clearStickySession();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        stopFfiTunnelAsync();
    }

    /**
     * Stops the runtime synchronously but leaves state, stopRequested and the generation alone;
     * each caller sets the state it needs afterwards.
     */
    private void cleanupTunnelRuntime() {
        Log.i(TAG, "cleanup tunnel runtime: has_tun_fd=" + (tunFd != null));
        stopStatsPoller();
        stopNetworkMonitor();
        try {
            MorphFfi.stopWgTunnel();
        } catch (Throwable t) {
            Log.w(TAG, "stopWgTunnel", t);
        }
        closeTunFd();
        releaseTunnelWakeLock();
        connectedAt = 0L;
        lastClientIp = null;
    }

    private void stopFfiTunnelAsync() {
        // Runs on its own thread, so a slow native stop does not delay stopTunnel's caller;
        // failures are only logged.
        new Thread(() -> {
            Log.i(TAG, "async FFI tunnel stop start");
            try {
                MorphFfi.stopWgTunnel();
                Log.i(TAG, "async FFI tunnel stop done");
            } catch (Throwable t) {
                Log.w(TAG, "async stopWgTunnel", t);
            }
        }, "morph-vpn-stop").start();
    }

    private void registerScreenReceiver() {
        // Registration is guarded so a second call cannot register a second receiver.
        if (screenReceiver != null) return;
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                long now = SystemClock.elapsedRealtime();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOffAtElapsed = now;
                    return;
                }

                if (Intent.ACTION_SCREEN_ON.equals(action)
                        || Intent.ACTION_USER_PRESENT.equals(action)) {
                    // Example: screen off at 1,000,000 ms and on at 1,400,000 ms gives 400,000 ≥
                    // 300,000, so a CONNECTED tunnel is reconnected.
                    if (shouldReconnectAfterScreenResume(screenOffAtElapsed, now, currentState)) {
                        Log.i(TAG, "screen resumed after long sleep — refreshing tunnel");
                        // Reset before reconnecting because SCREEN_ON and USER_PRESENT can both
                        // arrive for one wake, and only the first should reconnect.
                        screenOffAtElapsed = 0L;
                        triggerReconnect();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // On API 33 and later the receiver is registered as not exported; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver == null) return;
        try {
            // Errors from unregistering, such as a receiver that is not registered, are ignored so
            // onDestroy always finishes.
            unregisterReceiver(screenReceiver);
        } catch (Throwable ignored) {
        }
        screenReceiver = null;
        screenOffAtElapsed = 0L;
    }

    void handleTunnelFailure(Throwable t) {
        // Surface the failure and decide whether to enter sinkhole mode
        // (kill-switch ON + tun_fd kept) or tear down the tunnel entirely.
        Log.e(TAG, "tunnel up failed", t);
        String msg = t.getMessage();
        lastError = msg;
        // A sinkhole needs both the flag and an open fd. A dial failure happens before buildTun,
        // and on a reconnect the old fd was already closed, so it takes the teardown branch; an
        // attach failure finds the new fd and keeps it.
        if (killSwitchOn && tunFd != null) {
            Log.w(TAG, "kill-switch ON — entering sinkhole mode");
            // In sinkhole mode the saved session and the foreground notification stay, and only
            // the native side is stopped.
            try { MorphFfi.stopWgTunnel(); } catch (Throwable ignored) {}
            startForeground(NOTIF_ID, buildNotification(
                    "Tunnel down · kill-switch blocking traffic. Reconnect to restore."));
            setState(STATE_ERROR, msg);
            // We deliberately keep tunFd open with no consumer so the
            // kernel blackholes any default-route traffic that would
            // otherwise escape. The user takes manual action.
        } else {
            cleanupTunnelRuntime();
            killSwitchOn = false;
            setState(STATE_ERROR, msg);
            clearStickySession();
            stopForeground(STOP_FOREGROUND_REMOVE);
            // Makes onDestroy skip stopTunnel, which keeps STATE_ERROR and its message for
            // listeners.
            stopSelfAfterError = true;
            stopSelf();
        }
    }

    private void closeTunFd() {
        closeTunFd(tunFd);
    }

    /** Closes fd, and clears tunFd only while it still holds it: a stale worker passes its own fd. */
    private void closeTunFd(ParcelFileDescriptor own) {
        if (own == null) return;
        // Example: worker A's fd was replaced in tunFd by worker B's; A closing its own fd leaves
        // tunFd pointing at B's.
        if (tunFd == own) tunFd = null;
        try {
            own.close();
        } catch (Throwable t) {
            Log.w(TAG, "closeTunFd", t);
        }
    }

    private void acquireTunnelWakeLock() {
        try {
            if (tunnelWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen is off. Without
                // reference counting, one release frees it however many times it was acquired, and
                // the isHeld check avoids repeat acquires.
                tunnelWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        getPackageName() + ":privelio-tunnel");
                tunnelWakeLock.setReferenceCounted(false);
            }
            if (!tunnelWakeLock.isHeld()) {
                tunnelWakeLock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "could not acquire tunnel wake lock", t);
        }
    }

    private void releaseTunnelWakeLock() {
        try {
            if (tunnelWakeLock != null && tunnelWakeLock.isHeld()) {
                tunnelWakeLock.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "could not release tunnel wake lock", t);
        }
    }

    private void persistStickySession(String configJson, String backendUrl, String[] backendResolve) {
        // An empty config is not saved, so a sticky restart after such a connect has nothing to
        // restore.
        if (configJson == null || configJson.isEmpty()) return;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_ACTIVE, true)
                .putString(PREF_CONFIG_JSON, configJson)
                .putString(PREF_BACKEND_URL, backendUrl)
                .putString(PREF_BACKEND_RESOLVE, joinBackendResolve(backendResolve))
                .apply();
    }

    private void clearStickySession() {
        // PREF_ACTIVE is set to false as well as the values being removed, and
        // restoreStickySession checks that flag first.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_ACTIVE, false)
                .remove(PREF_CONFIG_JSON)
                .remove(PREF_BACKEND_URL)
                .remove(PREF_BACKEND_RESOLVE)
                .apply();
    }

    private void restoreStickySession() {
        // The static state survives as long as the process does; if a tunnel is already up or
        // starting, a null-intent restart must not start a second worker.
        if (currentState == STATE_CONNECTED || currentState == STATE_CONNECTING || currentState == STATE_RECONNECTING) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_ACTIVE, false)) return;
        String configJson = prefs.getString(PREF_CONFIG_JSON, null);
        if (configJson == null || configJson.isEmpty()) return;
        Log.w(TAG, "sticky VPN service restart — restoring active tunnel");
        lastConfigJson = configJson;
        lastBackendUrl = prefs.getString(PREF_BACKEND_URL, null);
        lastBackendResolve = splitBackendResolve(prefs.getString(PREF_BACKEND_RESOLVE, null));
        startTunnelInBackground(false);
    }

    /**
     * Example: {"a", null, "b"} becomes "a\nb"; a null or empty array becomes "", which
     * splitBackendResolve turns back into null.
     */
    static String joinBackendResolve(String[] values) {
        if (values == null || values.length == 0) return "";
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null) continue;
            if (out.length() > 0) out.append('\n');
            out.append(value);
        }
        return out.toString();
    }

    static String[] splitBackendResolve(String value) {
        if (value == null || value.isEmpty()) return null;
        // Example: "a\nb" becomes {"a", "b"}.
        return value.split("\\n");
    }

    void triggerReconnect() {
        // Re-dials the tunnel from the last config. Ignored unless connected
        // or reconnecting, and while a tunnel worker is still running.
        // Called on network changes and after a long screen-off period.
        if (currentState != STATE_CONNECTED && currentState != STATE_RECONNECTING) return;
        if (lastConfigJson == null) return;
        // A live worker means a dial or reconnect is already underway, so repeated network or
        // screen events do not stack reconnects.
        if (worker != null && worker.isAlive()) {
            Log.i(TAG, "reconnect ignored: already in progress state="
                    + currentState + " has_tun_fd=" + (tunFd != null));
            return;
        }
        Log.i(TAG, "network changed — triggering reconnect: state=" + currentState
                + " has_tun_fd=" + (tunFd != null)
                + " worker_alive=" + (worker != null && worker.isAlive()));
        startTunnelInBackground(true);
    }

    private void startStatsPoller() {
        if (statsPoller != null) return;
        // Samples are for this app's own UID, and each one is sent as an ACTION_STATS broadcast.
        statsPoller = new TrafficStatsPoller(android.os.Process.myUid(), sample -> {
            Intent i = new Intent(ACTION_STATS);
            i.putExtra(EXTRA_BYTES_UP,   sample.bytesUp);
            i.putExtra(EXTRA_BYTES_DOWN, sample.bytesDown);
            i.putExtra(EXTRA_RATE_UP,    sample.rateUp);
            i.putExtra(EXTRA_RATE_DOWN,  sample.rateDown);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        });
        statsPoller.start();
    }

    private void stopStatsPoller() {
        if (statsPoller != null) {
            statsPoller.stop();
            statsPoller = null;
        }
    }

    private void startNetworkMonitor() {
        if (netMonitor != null) return;
        // Each connectivity change is broadcast; only a change to online also asks for a
        // reconnect, which triggerReconnect ignores unless connected or reconnecting.
        netMonitor = new NetworkMonitor(this, online -> {
            Intent i = new Intent(ACTION_NETWORK).putExtra(EXTRA_ONLINE, online);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            if (online) {
                triggerReconnect();
            }
        });
        netMonitor.start();
    }

    private void stopNetworkMonitor() {
        if (netMonitor != null) {
            netMonitor.stop();
            netMonitor = null;
        }
    }

    void setState(int state, String error) {
        // The error is always overwritten, so the null passed on connect clears any message left
        // from an earlier failure.
        currentState = state;
        lastError = error;
        broadcastState(this, state, error);
    }

    /**
     * Static so reconcileSystemVpnState can broadcast with only a Context; the kill-switch flag,
     * start time and client address come from the statics at call time.
     */
    private static void broadcastState(Context ctx, int state, String error) {
        Intent i = new Intent(ACTION_STATE)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_KILL_SWITCH, killSwitchOn)
                .putExtra(EXTRA_CONNECTED_AT, connectedAt);
        if (error != null) i.putExtra(EXTRA_ERROR, error);
        if (lastClientIp != null) i.putExtra(EXTRA_CLIENT_IP, lastClientIp);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

    private Notification buildNotification(String text) {
        // The channel is created with low importance before each build, so it exists before the
        // first startForeground.
        NotificationChannel ch = new NotificationChannel(
                NOTIF_CHANNEL_ID, "MorphTunnel tunnel",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(ch);

        // The Disconnect button starts this service with ACTION_DISCONNECT, which ends in
        // stopTunnel(true).
        Intent disconnect = new Intent(this, PriveLioService.class)
                .setAction(ACTION_DISCONNECT);
        PendingIntent disconnectPi = PendingIntent.getService(
                this, 0, disconnect, PendingIntent.FLAG_IMMUTABLE);

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent configIntent = null;
        if (launch != null) {
            configIntent = PendingIntent.getActivity(
                    this, 1, launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder b = new Notification.Builder(this, NOTIF_CHANNEL_ID)
                .setContentTitle("MorphTunnel")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .addAction(0, "Disconnect", disconnectPi)
                .setOngoing(true);
        if (configIntent != null) b.setContentIntent(configIntent);
        return b.build();
    }

    // ── Static accessors ───────────────────────────────────────────────────
    public static int     getState()       { return currentState; }
    /**
     * RECONNECTING and the sinkhole ERROR state both report false.
     */
    public static boolean isRunning()      { return currentState == STATE_CONNECTED; }
    public static boolean isKillSwitchOn() { return killSwitchOn; }
    public static String  getLastError()   { return lastError; }
    public static String  getClientIp()    { return lastClientIp; }
    public static long    getConnectedAt() { return connectedAt; }

    private boolean isStaleWorker(int generation) {
        // True after any stop, or once a newer start or stop has changed the generation.
        return stopRequested || generation != tunnelGeneration;
    }

    static boolean shouldReconnectAfterScreenResume(long screenOffAtElapsed, long now, int state) {
        // Only CONNECTED qualifies, so a tunnel that is reconnecting or in error is left alone; a
        // zero screen-off time means no screen-off was seen.
        if (state != STATE_CONNECTED) return false;
        if (screenOffAtElapsed <= 0L) return false;
        return now - screenOffAtElapsed >= SCREEN_RESUME_RECONNECT_AFTER_MS;
    }

    static boolean reconcileSystemVpnState(Context context) {
        Boolean transportActive = systemVpnTransportActive(context);
        // An unknown transport state leaves the service state unchanged.
        if (transportActive == null) return false;
        return reconcileSystemVpnState(context, transportActive);
    }

    static boolean reconcileSystemVpnState(Context context, boolean vpnTransportActive) {
        if (currentState == STATE_CONNECTED && !vpnTransportActive) {
            // Example: connectedAt 100,000 and now 105,000 gives 5,000 < 10,000, so nothing
            // changes yet.
            if (connectedAt > 0L
                    && System.currentTimeMillis() - connectedAt < SYSTEM_VPN_RECONCILE_GRACE_MS) {
                return false;
            }
            Log.w(TAG, "system VPN transport disappeared while service state is CONNECTED");
            killSwitchOn = false;
            lastClientIp = null;
            connectedAt = 0L;
            // The statics are set directly instead of through setState because this method is
            // static; it changes only the reported state and does not stop the service or close
            // the fd.
            currentState = STATE_DISCONNECTED;
            lastError = "system VPN inactive";
            broadcastState(context, currentState, lastError);
            return true;
        }
        return false;
    }

    static Boolean systemVpnTransportActive(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            // True if any network has a VPN transport; false if none does; null when the manager
            // is missing or the check throws, which callers treat as unknown.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
            return false;
        } catch (SecurityException e) {
            Log.w(TAG, "cannot inspect system VPN transport", e);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "system VPN transport check failed", t);
            return null;
        }
    }

    static void resetForTests() {
        // Resets only the static fields; saved preferences and instance fields are untouched.
        currentState = STATE_DISCONNECTED;
        killSwitchOn = false;
        lastError = null;
        lastClientIp = null;
        connectedAt = 0L;
    }
}
