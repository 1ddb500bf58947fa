/*
 * Drives PriveLioService the way Android would, through intents, broadcasts and direct lifecycle
 * calls. Results are checked through what the service leaves behind: ACTION_STATE broadcasts
 * recorded from setUp on, the last foreground notification, the "active" flag in the
 * "privelio_service" preferences, and the TUN that ShadowVpnServiceBuilder recorded. Each helper
 * that sends something settles the page afterward, so the service's queued work has run before the
 * asserts. MorphPluginTest reuses the two configs.
 */
package com.privelio.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Process;
import android.service.quicksettings.Tile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privelio.v2.stubs.ShadowVpnServiceBuilder;
import com.privelio.v2.stubs.WebPage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tunnel service's jobs, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PriveLioServiceTest {

    static final String KILL_SWITCH_CONFIG = "{\"client_ip\":\"10.7.0.2\",\"mtu\":1380,\"kill_switch\":true}";
    /**
     * Has no mtu, so the TUN gets the default, which stickyRestartDialsThePersistedSessionAgain
     * shows is 1280.
     */
    static final String PLAIN_CONFIG = "{\"client_ip\":\"10.7.0.3\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private WebPage page;
    private List<Intent> states;

    @Before
    public void setUp() {
        PriveLioService.resetForTests();
        page = WebPage.open();
        // Recording starts before any connect, so the first state of each connect is kept.
        states = record(PriveLioService.ACTION_STATE);
    }

    private List<Intent> record(String action) {
        List<Intent> got = new ArrayList<>();
        // The receiver stays registered for the whole test and appends each broadcast as it comes,
        // so callers hold a list that keeps growing.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    private void connect(String configJson) {
        app.startForegroundService(new Intent(app, PriveLioService.class)
                .setAction(PriveLioService.ACTION_CONNECT)
                .putExtra(PriveLioService.EXTRA_CONFIG_JSON, configJson));
        page.settle();
    }

    private List<Integer> stateCodes() {
        List<Integer> codes = new ArrayList<>();
        // A state broadcast without EXTRA_STATE shows up as -1.
        for (Intent state : states) codes.add(state.getIntExtra(PriveLioService.EXTRA_STATE, -1));
        return codes;
    }

    private Intent lastState() {
        return states.get(states.size() - 1);
    }

    private Notification notification() {
        // page.service gives the running service, and its shadow keeps the last notification
        // passed to startForeground.
        return shadowOf(page.service.get()).getLastForegroundNotification();
    }

    private boolean sessionActive() {
        return app.getSharedPreferences("privelio_service", Context.MODE_PRIVATE).getBoolean("active", false);
    }

    private void screen(String action) {
        // Screen events go out as ordinary broadcasts, not through LocalBroadcastManager.
        app.sendBroadcast(new Intent(action));
        page.settle();
    }

    @Test
    public void connectBuildsAndAttachesTheTunnel() {
        connect(KILL_SWITCH_CONFIG);

        assertEquals(List.of(1, 2), stateCodes());
        assertEquals("10.7.0.2", lastState().getStringExtra(PriveLioService.EXTRA_CLIENT_IP));
        assertTrue(lastState().getLongExtra(PriveLioService.EXTRA_CONNECTED_AT, 0) > 0);
        assertTrue(lastState().getBooleanExtra(PriveLioService.EXTRA_KILL_SWITCH, false));
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.last;
        // The client IP becomes a single /32 address, and the MTU comes from the config.
        assertEquals(List.of("10.7.0.2/32"), tun.addresses);
        assertEquals(1380, tun.mtu);
        // This sees the VPN network that establish() in ShadowVpnServiceBuilder lists.
        assertTrue(PriveLioService.systemVpnTransportActive(app));
        // The text names the kill switch only when it is on; PLAIN_CONFIG gives plain "Connected".
        assertEquals("Connected · kill-switch ON", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disconnect", notification().actions[0].title.toString());
        assertTrue(sessionActive());
    }

    @Test
    public void notificationDisconnectTearsTheTunnelDown() throws Exception {
        connect(KILL_SWITCH_CONFIG);

        notification().actions[0].actionIntent.send();
        page.settle();

        assertEquals(0, lastState().getIntExtra(PriveLioService.EXTRA_STATE, -1));
        // Closing the TUN descriptor removes the VPN network, so the transport check turns false,
        // and the native side no longer has a client IP.
        assertFalse(PriveLioService.systemVpnTransportActive(app));
        assertNull(MorphFfi.getClientIp());
        assertFalse(sessionActive());
    }

    @Test
    public void dialFailureReportsTheNativeErrorAndStops() {
        // Without client_ip the native dial fails: state 1 then 4, the error keeps the native
        // suffix, and the service stops itself with the session cleared.
        connect("{\"mtu\":1380,\"kill_switch\":true}");

        assertEquals(List.of(1, 4), stateCodes());
        assertTrue(lastState().getStringExtra(PriveLioService.EXTRA_ERROR).endsWith(": config has no client_ip"));
        assertTrue(shadowOf(page.service.get()).isStoppedBySelf());
        assertFalse(sessionActive());
    }

    @Test
    public void attachFailureWithKillSwitchKeepsTheTunAsSinkholeUntilTheNextConnect() {
        // The next TUN's descriptor is closed right after establish, so attaching it fails with
        // "is not open".
        ShadowVpnServiceBuilder.tearDownNextTun = true;
        connect(KILL_SWITCH_CONFIG);

        assertEquals(List.of(1, 4), stateCodes());
        assertTrue(lastState().getStringExtra(PriveLioService.EXTRA_ERROR).endsWith("is not open"));
        // With the kill switch on, the failed TUN stays up as a sinkhole: the VPN is still listed,
        // the blocking notice is shown and the service keeps running.
        assertTrue(PriveLioService.systemVpnTransportActive(app));
        assertEquals("Tunnel down · kill-switch blocking traffic. Reconnect to restore.",
                notification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(page.service.get()).isStoppedBySelf());

        // Kept before reconnecting because the next establish replaces last; the new connect must
        // close this one.
        ShadowVpnServiceBuilder.Tun sinkhole = ShadowVpnServiceBuilder.last;
        connect(KILL_SWITCH_CONFIG);
        assertEquals(List.of(1, 4, 1, 2), stateCodes());
        assertTrue(sinkhole.closed);
    }

    @Test
    public void stickyRestartDialsThePersistedSessionAgain() {
        connect(PLAIN_CONFIG);
        // Clears static state the way a process restart would, so only the persisted session is
        // left.
        PriveLioService.resetForTests();
        states.clear();

        PriveLioService restarted = Robolectric.buildService(PriveLioService.class).create().get();
        // A null intent is how Android restarts a sticky service, and the service must then dial
        // from its saved session.
        restarted.onStartCommand(null, 0, 1);
        page.settle();

        assertEquals(List.of(1, 2), stateCodes());
        assertEquals(1280, ShadowVpnServiceBuilder.last.mtu);
        assertEquals("Connected", shadowOf(restarted).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void underlayChangesAreBroadcastAndANewValidatedOneReconnects() {
        List<Intent> network = record(PriveLioService.ACTION_NETWORK);
        connect(PLAIN_CONFIG);
        states.clear();

        // Right after connect an underlay change is not broadcast; after the 6 s wait it is.
        page.network(true);
        assertTrue(network.isEmpty());
        page.waitSeconds(6);
        page.network(true);
        page.network(false); // the first underlay is still up
        page.network(false);

        List<Boolean> online = new ArrayList<>();
        for (Intent report : network) online.add(report.getBooleanExtra(PriveLioService.EXTRA_ONLINE, false));
        // The three later events give online true, true and false, and two reconnects in all (3
        // then 2, twice).
        assertEquals(List.of(true, true, false), online);
        assertEquals(List.of(3, 2, 3, 2), stateCodes());
    }

    @Test
    public void screenOnReconnectsOnlyAfterFiveMinutesOff() {
        connect(PLAIN_CONFIG);
        states.clear();

        screen(Intent.ACTION_SCREEN_OFF);
        // 299 s off then on causes no reconnect, while 300 s does, so the five-minute threshold is
        // inclusive.
        page.waitSeconds(299);
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(states.isEmpty());

        screen(Intent.ACTION_SCREEN_OFF);
        page.waitSeconds(300);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(List.of(3, 2), stateCodes());
    }

    @Test
    public void revokeDisconnectsAndForgetsTheSession() {
        connect(PLAIN_CONFIG);

        // The system calls onRevoke when it withdraws the VPN; the service must disconnect and
        // clear the session.
        page.service.get().onRevoke();
        page.settle();

        assertEquals(0, lastState().getIntExtra(PriveLioService.EXTRA_STATE, -1));
        assertFalse(sessionActive());
    }

    @Test
    public void statsCarryTheUidCountersAndRates() throws Exception {
        List<Intent> stats = record(PriveLioService.ACTION_STATS);
        // ShadowUidTrafficStats sums this machine's /proc/net/dev, so the first sample's bytesUp
        // must fall between the readings taken around connect. If that file can't be read, the
        // counters are TrafficStats.UNSUPPORTED.
        long txBefore = TrafficStats.getUidTxBytes(Process.myUid());
        connect(PLAIN_CONFIG);
        long txAfter = TrafficStats.getUidTxBytes(Process.myUid());

        // Connect sends one sample at once, with rate 0 because there is no earlier sample.
        assertEquals(1, stats.size());
        long bytesUp = stats.get(0).getLongExtra(PriveLioService.EXTRA_BYTES_UP, -1);
        assertTrue(txBefore <= bytesUp && bytesUp <= txAfter);
        assertEquals(0.0, stats.get(0).getDoubleExtra(PriveLioService.EXTRA_RATE_UP, -1), 0.0);

        // Loopback traffic counts on this machine's interfaces, so bytesDown grows by at least the
        // 200,000 bytes received.
        sendOverLoopback(200_000);
        // Three seconds is one poll period, which brings the second sample.
        page.waitSeconds(3);

        assertEquals(2, stats.size());
        assertTrue(stats.get(1).getLongExtra(PriveLioService.EXTRA_BYTES_DOWN, 0)
                >= stats.get(0).getLongExtra(PriveLioService.EXTRA_BYTES_DOWN, 0) + 200_000);
        assertTrue(stats.get(1).getDoubleExtra(PriveLioService.EXTRA_RATE_UP, 0) > 0);
    }

    private static void sendOverLoopback(int bytes) throws Exception {
        // Port 0 binds any free loopback port. The read loop runs until every written byte has
        // arrived, so the counters include them.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            OutputStream out = client.getOutputStream();
            out.write(new byte[bytes]);
            out.flush();
            InputStream in = peer.getInputStream();
            for (int read = 0; read < bytes; ) read += in.read(new byte[bytes]);
        }
        Thread.sleep(20);
    }

    @Test
    public void tileFollowsTheStateAndToggles() {
        MorphTileService tileService = Robolectric.buildService(MorphTileService.class).create().get();
        // onStartListening draws the tile from the current state.
        tileService.onStartListening();
        Tile tile = tileService.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // A tap while disconnected opens MainActivity instead of connecting.
        tileService.onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        connect(PLAIN_CONFIG);
        // The same tile object follows the connect without another onStartListening.
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Connected", tile.getContentDescription().toString());

        // A tap while connected disconnects.
        tileService.onClick();
        page.settle();
        assertEquals(PriveLioService.STATE_DISCONNECTED, PriveLioService.getState());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("Disconnected", tile.getContentDescription().toString());
    }
}
