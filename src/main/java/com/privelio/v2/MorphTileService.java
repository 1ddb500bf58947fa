package com.privelio.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Quick Settings tile (Android 7.0+).
 *
 * The user can drag this tile into their notification shade; it shows the
 * current Morph connection state and toggles the tunnel on tap.
 *
 * Behavior:
 *   - Tile is "active" when Morph is connecting/connected/reconnecting.
 *   - Tap while inactive: launch the app's main activity. We don't silently
 *     start the tunnel because if `VpnService.prepare` returns non-null we'd
 *     need an Activity to show the consent dialog. Let the user finish in
 *     the WebView, then come back to the shade.
 *   - Tap while active: ask the running service to disconnect.
 */
public class MorphTileService extends TileService {

    private static final String TAG = "MorphTileService";

    private BroadcastReceiver stateReceiver;

    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.d(TAG, "onStartListening");
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) { paintTile(); }
            };
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
                stateReceiver, new IntentFilter(PriveLioService.ACTION_STATE));
        paintTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        Log.d(TAG, "onStopListening");
        if (stateReceiver != null) {
            try { LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver); }
            catch (Throwable ignored) {}
        }
    }

    @Override
    public void onClick() {
        super.onClick();
        int s = PriveLioService.getState();
        boolean active = s == PriveLioService.STATE_CONNECTED
                || s == PriveLioService.STATE_CONNECTING
                || s == PriveLioService.STATE_RECONNECTING;

        if (active) {
            // Fire-and-forget.
            startService(new Intent(this, PriveLioService.class)
                    .setAction(PriveLioService.ACTION_DISCONNECT));
        } else {
            // Bring up the WebView UI so the user can go through the consent
            // dialog if this is a first-ever start. After that, tapping the
            // tile still re-opens the UI (it's cheap to resume).
            Intent launch = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivityAndCollapse closes the shade while opening the
                // app, which is the documented pattern for tile actions that
                // need a UI.
                startActivityAndCollapse(launch);
            }
        }
    }

    private void paintTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        switch (PriveLioService.getState()) {
            case PriveLioService.STATE_CONNECTED:
                tile.setState(Tile.STATE_ACTIVE);
                tile.setLabel("MorphTunnel");
                tile.setContentDescription("Connected");
                break;
            case PriveLioService.STATE_CONNECTING:
            case PriveLioService.STATE_RECONNECTING:
                tile.setState(Tile.STATE_ACTIVE);
                tile.setLabel("MorphTunnel");
                tile.setContentDescription("Connecting\u2026");
                break;
            case PriveLioService.STATE_ERROR:
            case PriveLioService.STATE_DISCONNECTED:
            default:
                tile.setState(Tile.STATE_INACTIVE);
                tile.setLabel("MorphTunnel");
                tile.setContentDescription("Disconnected");
                break;
        }
        // Use the system lock icon as the tile icon.
        try {
            tile.setIcon(Icon.createWithResource(this, android.R.drawable.ic_lock_lock));
        } catch (Throwable ignored) {}
        tile.updateTile();
    }
}
