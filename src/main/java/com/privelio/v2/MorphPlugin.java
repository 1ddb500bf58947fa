/*
 * Connects the web layer to the VPN service: JS calls become Intents sent to PriveLioService, and
 * the service's in-process state, stats and network broadcasts come back as plugin events. A
 * connect first passes VPN consent, then beginConnect keeps the call alive, arms a 60-second
 * watchdog and starts the service as a foreground service. Later state broadcasts settle the kept
 * calls through resolveConnect, failConnect and resolveDisconnect. Those helpers, the watchdog
 * runnable and the JS methods all share inflightConnect, inflightDisconnect and connectTimeout.
 * Receivers are registered in load and removed in handleOnDestroy. The static payload builders
 * turn plain values into ordered maps and then JSObjects, so event and status shapes can be
 * produced without a running service.
 */
package com.privelio.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Capacitor bridge. Translates JS method calls into Intents for
 * `PriveLioService` and forwards the service's local state/stats/network
 * broadcasts as plugin events.
 *
 * State machine handling:
 *  - `connect` resolves on the connected state, rejects on the error or
 *    disconnected state, or when the local Handler-based timer fires.
 *  - `disconnect` resolves on the disconnected state.
 */
@CapacitorPlugin(name = "MorphPlugin")
public class MorphPlugin extends Plugin {

    private static final String TAG = "MorphPlugin";

    /**
     * Watchdog delay after which the inflight `connect` call is rejected if
     * the tunnel is still not connected.
     */
    private static final long CONNECT_TIMEOUT_MS = 60_000;

    /**
     * Bound to the main looper, so the connect watchdog runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept as fields so handleOnDestroy can unregister the same instances that load registered.
     */
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver statsReceiver;
    private BroadcastReceiver networkReceiver;

    /** Singular in-flight connect call — at most one at a time. */
    private PluginCall inflightConnect;
    /**
     * Held with keep-alive until a disconnected state broadcast resolves it; at most one at a
     * time.
     */
    private PluginCall inflightDisconnect;
    /**
     * The watchdog posted by beginConnect; the reference lets cancelConnectTimeout remove exactly
     * this runnable from mainHandler.
     */
    private Runnable connectTimeout;

    @Override
    public void load() {
        // LocalBroadcastManager only carries broadcasts sent within this app's process, which is
        // how the service reports to the plugin.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onServiceState(intent);
            }
        };
        statsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onServiceStats(intent);
            }
        };
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onServiceNetwork(intent);
            }
        };

        // Each receiver gets its own action filter, so every broadcast is routed to exactly one
        // handler.
        bm.registerReceiver(stateReceiver,   new IntentFilter(PriveLioService.ACTION_STATE));
        bm.registerReceiver(statsReceiver,   new IntentFilter(PriveLioService.ACTION_STATS));
        bm.registerReceiver(networkReceiver, new IntentFilter(PriveLioService.ACTION_NETWORK));
    }

    @Override
    protected void handleOnDestroy() {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        // Null checks cover a destroy that arrives without load having created the receivers.
        if (stateReceiver   != null) bm.unregisterReceiver(stateReceiver);
        if (statsReceiver   != null) bm.unregisterReceiver(statsReceiver);
        if (networkReceiver != null) bm.unregisterReceiver(networkReceiver);
        // Receivers are removed before the base cleanup, so no service broadcast reaches a
        // torn-down plugin.
        super.handleOnDestroy();
    }

    // ── JS-exposed methods ────────────────────────────────────────────────────

    @PluginMethod
    public void connect(@NonNull PluginCall call) {
        String configJson = call.getString("configJson");
        if (configJson == null || configJson.isEmpty()) {
            call.reject("missing configJson");
            return;
        }
        // Checked before consent, so a second connect during the system dialog or during a pending
        // tunnel start is rejected, not queued.
        if (inflightConnect != null) {
            call.reject("a connect is already in flight");
            return;
        }

        // If VpnService.prepare returns non-null the user hasn't approved us
        // yet; launch the system dialog, and continue in onVpnPrepareResult.
        // The call counts as in flight while the dialog shows, so a second connect is rejected.
        Intent prepareIntent = VpnService.prepare(getContext());
        if (prepareIntent != null) {
            inflightConnect = call;
            startActivityForResult(call, prepareIntent, "onVpnPrepareResult");
            return;
        }

        // backendUrl may be null and is then left off the Intent; the helper returns an empty list
        // rather than null when backendResolve is missing.
        beginConnect(
            call,
            configJson,
            call.getString("backendUrl"),
            jsArrayToStringList(call.getArray("backendResolve"))
        );
    }

    @ActivityCallback
    private void onVpnPrepareResult(PluginCall call, ActivityResult result) {
        // connect marked the call in flight for the dialog; beginConnect marks it again.
        inflightConnect = null;
        // With no saved call there is nothing to resolve or reject.
        if (call == null) return;
        // Any result other than RESULT_OK rejects the call, including the user simply dismissing
        // the dialog.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("VPN permission denied by user");
            return;
        }
        // Arguments are read again from the saved call, because the consent round trip only
        // carries the original PluginCall.
        beginConnect(
            call,
            call.getString("configJson"),
            call.getString("backendUrl"),
            jsArrayToStringList(call.getArray("backendResolve"))
        );
    }

    private void beginConnect(PluginCall call, String configJson,
                              String backendUrl, List<String> backendResolve) {
        // Set before the watchdog is posted, so the runnable and any early state broadcast both
        // see this call.
        inflightConnect = call;
        // Keep-alive lets the call be settled later from a broadcast, after this method has
        // returned.
        call.setKeepAlive(true);

        // The watchdog does nothing if the call was already settled, so a timer that outlives its
        // call rejects nothing twice.
        connectTimeout = () -> {
            if (inflightConnect != null) {
                Log.w(TAG, "connect timed out after " + CONNECT_TIMEOUT_MS + "ms");
                inflightConnect.reject("connect timed out");
                inflightConnect = null;
            }
        };
        // After 60_000 ms, i.e. 60 seconds with no connected, error or disconnected state, the
        // call is rejected with "connect timed out".
        mainHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);

        try {
            Intent svc = new Intent(getContext(), PriveLioService.class);
            svc.setAction(PriveLioService.ACTION_CONNECT);
            svc.putExtra(PriveLioService.EXTRA_CONFIG_JSON, configJson);
            if (backendUrl != null) svc.putExtra(PriveLioService.EXTRA_BACKEND_URL, backendUrl);
            // The resolve list is sent only when non-empty; for example ["host:ip"] becomes a
            // one-element String array extra.
            if (!backendResolve.isEmpty()) {
                svc.putExtra(PriveLioService.EXTRA_BACKEND_RESOLVE,
                    backendResolve.toArray(new String[0]));
            }
            // A foreground-service start lets the tunnel service keep running outside the app's
            // UI; the service itself must then enter the foreground state.
            getContext().startForegroundService(svc);
        } catch (Exception e) {
            Log.e(TAG, "startService failed", e);
            // failConnect cancels the watchdog and clears inflightConnect, so the next connect is
            // not blocked.
            failConnect("connect failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnect(@NonNull PluginCall call) {
        // Only one disconnect may wait for the disconnected broadcast at a time.
        if (inflightDisconnect != null) {
            call.reject("a disconnect is already in flight");
            return;
        }
        // Already disconnected: resolve at once, since the call is only ever resolved by a
        // disconnected broadcast that would not come.
        if (PriveLioService.getState() == PriveLioService.STATE_DISCONNECTED) {
            call.resolve();
            return;
        }
        inflightDisconnect = call;
        // Kept alive until onServiceState sees the disconnected state.
        call.setKeepAlive(true);
        try {
            Intent svc = new Intent(getContext(), PriveLioService.class);
            svc.setAction(PriveLioService.ACTION_DISCONNECT);
            // A plain start suffices here because it only delivers the disconnect action to the
            // service.
            getContext().startService(svc);
        } catch (Exception e) {
            // Cleared so the failed call does not block later disconnects.
            inflightDisconnect = null;
            call.reject("disconnect failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void status(@NonNull PluginCall call) {
        // Let the service reconcile its state with the system VPN state
        // before we return the snapshot.
        PriveLioService.reconcileSystemVpnState(getContext());
        call.resolve(statusSnapshot());
    }

    @PluginMethod
    public void installApk(@NonNull PluginCall call) {
        String data = call.getString("data");
        // Falls back to "priveLio-update.apk" when the caller gives no filename.
        String filename = call.getString("filename", "priveLio-update.apk");
        if (data == null) {
            call.reject("missing 'data' (base64 APK)");
            return;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which the outer catch turns into a
            // rejection.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);

            File updatesDir = new File(getContext().getCacheDir(), "updates");
            if (!updatesDir.exists()) {
                if (!updatesDir.mkdirs()) {
                    call.reject("could not create update cache dir");
                    return;
                }
            }
            // Remove stale APKs left by earlier updates.
            File[] old = updatesDir.listFiles();
            if (old != null) {
                // Only regular files ending in ".apk" are removed; a failed delete is ignored.
                for (File f : old) if (f.isFile() && f.getName().endsWith(".apk")) f.delete();
            }

            // The canonical-path check below rejects names that resolve outside the updates
            // folder, such as "../x.apk".
            File apk = new File(updatesDir, filename);
            // The trailing separator stops a sibling folder whose name merely starts with
            // "updates" from passing the prefix test.
            String baseDir = updatesDir.getCanonicalPath() + File.separator;
            if (!apk.getCanonicalPath().startsWith(baseDir)) {
                call.reject("invalid 'filename'");
                return;
            }
            // try-with-resources closes the stream even if the write throws.
            try (FileOutputStream out = new FileOutputStream(apk)) {
                out.write(bytes);
            }

            // The authority must match a FileProvider declared for this package whose paths cover
            // the cache folder, otherwise getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk);

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read-URI grant lets the system installer open the content URI; resolving
            // afterwards only means the installer was launched.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(install);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "installApk failed", e);
            call.reject("installApk failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setKillSwitch(@NonNull PluginCall call) {
        // getBoolean returns null when "on" is absent, which is rejected rather than treated as
        // false.
        Boolean on = call.getBoolean("on");
        if (on == null) {
            call.reject("missing 'on' boolean");
            return;
        }
        // Nothing is stored here; the result only reports that the setting
        // applies on the next connect.
        JSObject result = new JSObject();
        result.put("on", on);
        result.put("appliesOnNextConnect", true);
        call.resolve(result);
    }

    @PluginMethod
    public void openVpnSettings(@NonNull PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_VPN_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Covers, for example, a device with no activity that handles the VPN settings action.
            call.reject("opening VPN settings failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isAlwaysOnEnabled(@NonNull PluginCall call) {
        JSObject result = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below API 30 we always report false + a reason string.
            result.put("enabled", false);
            result.put("reason", "needs Android 11+");
            call.resolve(result);
            return;
        }
        // The secure setting holds the package name of the app chosen as always-on VPN, or null
        // when none is set.
        String current = Settings.Secure.getString(
            getContext().getContentResolver(), "always_on_vpn_app");
        // Enabled only when the always-on app is this package; another VPN app yields false while
        // its name is still returned as "app".
        boolean enabled = current != null
            && current.equals(getContext().getPackageName());
        result.put("enabled", enabled);
        if (current != null) result.put("app", current);
        call.resolve(result);
    }

    @PluginMethod
    public void getDeviceId(@NonNull PluginCall call) {
        try {
            // A missing, empty or known shared ANDROID_ID is rejected below instead of returning a
            // value that cannot identify one device.
            String androidId = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()
                || "9774d56d682e549c".equals(androidId)) {
                // Known non-unique ANDROID_ID value shared by many devices.
                call.reject("ANDROID_ID unavailable");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("deviceId", androidId);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("getDeviceId failed: " + e.getMessage());
        }
    }

    // ── Service → JS bridge ───────────────────────────────────────────────────

    private void onServiceState(@NonNull Intent intent) {
        // A broadcast without a state extra is treated as disconnected.
        int code = intent.getIntExtra(PriveLioService.EXTRA_STATE, PriveLioService.STATE_DISCONNECTED);
        String name = stateName(code);
        JSObject data = statePayloadFromIntent(intent, code, name);

        String errMessage = intent.getStringExtra(PriveLioService.EXTRA_ERROR);
        // Listeners are notified before any pending call is settled; the event name is the state
        // name, such as "connected" or "unknown".
        notifyListeners(name, data);

        // Pin the inflight connect/disconnect calls to state transitions.
        if (code == PriveLioService.STATE_CONNECTED) {
            // Resolves the pending connect with the same payload the listeners received; a no-op
            // when no connect is pending.
            resolveConnect(data);
        } else if (code == PriveLioService.STATE_ERROR) {
            // Treat an ERROR state during an in-flight connect as a
            // reject. If the state isn't part of an in-flight connect we
            // just leave the JS-side state machine to pick it up via the
            // listener we already fired.
            failConnect(errMessage == null ? "tunnel error" : errMessage);
        } else if (code == PriveLioService.STATE_DISCONNECTED) {
            // The disconnect is resolved first; then a still-pending connect is rejected. Example:
            // connecting then disconnected rejects connect with "tunnel disconnected before
            // connecting". Connecting, reconnecting and unknown codes only notify listeners.
            resolveDisconnect();
            // Defensive: if DISCONNECTED fires while a connect is inflight, reject.
            failConnect("tunnel disconnected before connecting");
        }
    }

    private void onServiceStats(@NonNull Intent intent) {
        // Emitted as the "stats" event with byte counts and rates.
        notifyListeners("stats", statsPayloadFromIntent(intent));
    }

    private void onServiceNetwork(@NonNull Intent intent) {
        // Emitted as the "networkChange" event carrying only the online flag.
        notifyListeners("networkChange", networkPayloadFromIntent(intent));
    }

    /**
     * Builds the status JSObject from the service's static accessors. Used by
     * {@link #status(PluginCall)}.
     */
    static JSObject statusSnapshot() {
        // Reads the service's static accessors, so the snapshot reflects the service's last
        // recorded values even when no broadcast has arrived.
        return statusSnapshotForValues(
                PriveLioService.getState(),
                PriveLioService.isRunning(),
                PriveLioService.isKillSwitchOn(),
                PriveLioService.getClientIp(),
                PriveLioService.getConnectedAt(),
                PriveLioService.getLastError());
    }

    static JSObject statusSnapshotForValues(
            int state, boolean running, boolean killSwitch,
            String clientIp, long connectedAt, String lastError) {
        return jsObjectFromMap(statusSnapshotMap(
                state, running, killSwitch, clientIp, connectedAt, lastError));
    }

    /**
     * LinkedHashMap keeps key order stable. Example: disconnected, not running, kill switch off,
     * null IP, 0 time, null error yields only state, stateCode, running and killSwitch.
     */
    static Map<String, Object> statusSnapshotMap(
            int state, boolean running, boolean killSwitch,
            String clientIp, long connectedAt, String lastError) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("state", stateName(state));
        v.put("stateCode", state);
        v.put("running", running);
        v.put("killSwitch", killSwitch);
        if (clientIp != null) v.put("clientIp", clientIp);
        // A connectedAt of zero or below means no connection time and the key is omitted.
        if (connectedAt > 0)  v.put("connectedAt", connectedAt);
        if (lastError != null) v.put("error", lastError);
        return v;
    }

    /**
     * Builds the state event payload from a state broadcast Intent.
     * Extracted from `onServiceState` so it can be driven without a running
     * service.
     */
    static JSObject statePayloadFromIntent(@NonNull Intent intent,
                                           int code,
                                           @NonNull String name) {
        // Absent extras become null or 0, which statePayloadMap then leaves out of the payload.
        return statePayload(
                code,
                name,
                intent.getBooleanExtra(PriveLioService.EXTRA_KILL_SWITCH, false),
                intent.hasExtra(PriveLioService.EXTRA_CLIENT_IP)
                        ? intent.getStringExtra(PriveLioService.EXTRA_CLIENT_IP) : null,
                intent.hasExtra(PriveLioService.EXTRA_CONNECTED_AT)
                        ? intent.getLongExtra(PriveLioService.EXTRA_CONNECTED_AT, 0L) : 0L,
                intent.getStringExtra(PriveLioService.EXTRA_ERROR));
    }

    static JSObject statePayload(int code,
                                  @NonNull String name,
                                  boolean killSwitch,
                                  String clientIp,
                                  long connectedAt,
                                  String error) {
        return jsObjectFromMap(statePayloadMap(
                code, name, killSwitch, clientIp, connectedAt, error));
    }

    static Map<String, Object> statePayloadMap(
            int code,
            @NonNull String name,
            boolean killSwitch,
            String clientIp,
            long connectedAt,
            String error) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("state", name);
        d.put("stateCode", code);
        // killSwitch is always emitted (not only when true) so the JS side
        // can distinguish "service reported false" from "service never
        // reported".
        d.put("killSwitch", killSwitch);
        if (clientIp != null) d.put("clientIp", clientIp);
        if (connectedAt > 0)  d.put("connectedAt", connectedAt);
        if (error != null)    d.put("error", error);
        return d;
    }

    static JSObject statsPayloadFromIntent(@NonNull Intent intent) {
        // Missing extras default to zero, so a sparse stats broadcast still yields all four keys.
        return statsPayload(
                intent.getLongExtra(PriveLioService.EXTRA_BYTES_UP, 0L),
                intent.getLongExtra(PriveLioService.EXTRA_BYTES_DOWN, 0L),
                intent.getDoubleExtra(PriveLioService.EXTRA_RATE_UP, 0.0),
                intent.getDoubleExtra(PriveLioService.EXTRA_RATE_DOWN, 0.0));
    }

    static JSObject statsPayload(long bytesUp, long bytesDown,
                                  double rateUp, double rateDown) {
        return jsObjectFromMap(statsPayloadMap(bytesUp, bytesDown, rateUp, rateDown));
    }

    static Map<String, Object> statsPayloadMap(long bytesUp, long bytesDown,
                                                double rateUp, double rateDown) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("bytesUp",   bytesUp);
        d.put("bytesDown", bytesDown);
        d.put("rateUp",    rateUp);
        d.put("rateDown",  rateDown);
        return d;
    }

    static JSObject networkPayloadFromIntent(@NonNull Intent intent) {
        // A broadcast without the online extra reports offline.
        return networkPayload(intent.getBooleanExtra(PriveLioService.EXTRA_ONLINE, false));
    }

    static JSObject networkPayload(boolean online) {
        return jsObjectFromMap(networkPayloadMap(online));
    }

    static Map<String, Object> networkPayloadMap(boolean online) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("online", online);
        return d;
    }

    /**
     * Copies entries in map order into a fresh JSObject, so key order matches the builder maps.
     */
    private static JSObject jsObjectFromMap(Map<String, Object> values) {
        JSObject js = new JSObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            js.put(e.getKey(), e.getValue());
        }
        return js;
    }

    // ── Pending-call lifecycle ────────────────────────────────────────────────

    private void resolveConnect(@NonNull JSObject payload) {
        // Without a pending connect the broadcast was not triggered by connect and only the
        // listeners see it.
        if (inflightConnect == null) return;
        // The watchdog is cancelled before settling, so it cannot later act on a newer connect
        // call.
        cancelConnectTimeout();
        inflightConnect.resolve(payload);
        // Cleared so the next connect is accepted.
        inflightConnect = null;
    }

    private void failConnect(@NonNull String message) {
        if (inflightConnect == null) return;
        cancelConnectTimeout();
        inflightConnect.reject(message);
        inflightConnect = null;
    }

    private void resolveDisconnect() {
        // Disconnect has no watchdog; a pending call waits for the disconnected broadcast.
        if (inflightDisconnect == null) return;
        inflightDisconnect.resolve();
        inflightDisconnect = null;
    }

    private void cancelConnectTimeout() {
        if (connectTimeout != null) {
            // Removes the pending post and drops the reference, making a second cancel a no-op.
            mainHandler.removeCallbacks(connectTimeout);
            connectTimeout = null;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static List<String> jsArrayToStringList(@Nullable JSArray arr) {
        // Always returns a new list, empty for a null array.
        List<String> out = new ArrayList<>();
        if (arr == null) return out;
        try {
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.getString(i));
            }
        } catch (JSONException ignored) {
            // stop at the first malformed entry and keep what was read so far.
        }
        return out;
    }

    /**
     * Codes outside the five known states map to "unknown"; the result is also used as the event
     * name in onServiceState.
     */
    static String stateName(int code) {
        switch (code) {
            case PriveLioService.STATE_CONNECTING: return "connecting";
            case PriveLioService.STATE_CONNECTED: return "connected";
            case PriveLioService.STATE_RECONNECTING: return "reconnecting";
            case PriveLioService.STATE_ERROR: return "error";
            case PriveLioService.STATE_DISCONNECTED: return "disconnected";
            default: return "unknown";
        }
    }
}
