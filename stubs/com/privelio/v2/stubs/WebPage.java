package com.privelio.v2.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.HandlerThread;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.privelio.v2.MainActivity;
import com.privelio.v2.PriveLioService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's web page, which is not part of this repository and which Robolectric's
 * WebView can't run. It opens MainActivity through its launch intent, with the real Capacitor
 * bridge, and posts each MorphPlugin call to the bridge's `androidBridge` JavaScript interface in
 * the message that the page's JS posts. Between calls it does Android's part until the bridge is
 * quiet: it delivers the app's service intents to one running PriveLioService, answers the VPN
 * consent dialog, and lets threads and loopers run. It hands back each answer and event that the
 * bridge sends to the page.
 *
 * As the start (stubs/start) it reads a call a line from standard input, `<method> <options JSON>`,
 * and prints what comes back; a line that begins with `!` acts for the device and its user (see
 * README), one that begins with `#` is a comment.
 */
public final class WebPage {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private final MainActivity activity;
    public final Bridge bridge;
    /** The PriveLioService that the app's service intents went to; null until the first one. */
    public ServiceController<PriveLioService> service;
    /** Activities that the app started, in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    /**
     * While set, the device's side waits: the app's service intents (a slow service start) and the
     * VPN consent dialog (a user who has not answered yet).
     */
    public boolean hold;

    private final MessageHandler messageHandler;
    private final PageWebView webView;
    private int seenScripts;
    private int nextCallbackId = 1;
    private int nextStartId = 1;
    private Integer consentAnswer;
    /** The underlay networks that are up, the newest first. */
    private final Deque<Network> underlays = new ArrayDeque<>();
    private int nextNetId = 10;

    private WebPage(MainActivity activity) {
        this.activity = activity;
        this.bridge = activity.getBridge();
        this.webView = Shadow.extract(bridge.getWebView());
        this.messageHandler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Launches the app as the launcher does and lets it come up; VPN consent is already given. */
    public static WebPage open() {
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WebPage page = new WebPage(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        page.settle();
        return page;
    }

    /** Posts one MorphPlugin call as the page's JS does; returns what the bridge sent back. */
    public List<JSONObject> call(String method, String options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(nextCallbackId++))
                .put("pluginId", "MorphPlugin")
                .put("methodName", method)
                .put("options", new JSONObject(options.isEmpty() ? "{}" : options));
        messageHandler.postMessage(message.toString());
        return settle();
    }

    /**
     * From now on VPN consent is not yet given, and the system's dialog is answered with
     * resultCode; RESULT_OK gives consent for good.
     */
    public void askConsent(int resultCode) {
        consentAnswer = resultCode;
        ShadowVpnService.setPrepareResult(new Intent()
                .setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
    }

    /** Lets the device clock run, a second at a time; returns what the bridge sent meanwhile. */
    public List<JSONObject> waitSeconds(int seconds) {
        List<JSONObject> out = settle();
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            out.addAll(settle());
        }
        return out;
    }

    /**
     * A new validated underlay network comes up beside those that are up, or the newest one that is
     * still up is lost.
     */
    public List<JSONObject> network(boolean online) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network changed = online ? ShadowNetwork.newInstance(nextNetId++) : underlays.poll();
        if (changed == null) return settle();
        if (online) {
            underlays.push(changed);
            shadowOf(cm).addNetwork(changed, null);
            shadowOf(cm).setNetworkCapabilities(changed, caps);
        } else {
            shadowOf(cm).removeNetwork(changed);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (online) {
                callback.onCapabilitiesChanged(changed, caps);
            } else {
                callback.onLost(changed);
            }
        }
        return settle();
    }

    /** The system's VPN network goes away while the app keeps its state. */
    public void loseSystemVpn() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                shadowOf(cm).removeNetwork(network);
            }
        }
    }

    /** Lets Android run until the bridge is quiet; returns what the bridge sent to the page meanwhile. */
    public List<JSONObject> settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (boolean busy = true; busy; ) {
            drainHandlerThreads();
            busy = deliverIntents() | joinTunnelThreads();
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
        }
        List<JSONObject> out = new ArrayList<>();
        for (String script : webView.scripts.subList(seenScripts, webView.scripts.size())) {
            try {
                out.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        seenScripts = webView.scripts.size();
        return out;
    }

    /** The page's end of the WebView: keeps each script that the bridge runs in the page, in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.startsWith(FROM_NATIVE)) scripts.add(script);
        }
    }

    private boolean deliverIntents() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean delivered = false;
        ShadowActivity.IntentForResult forResult;
        while (!hold && (forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            int answer = consentAnswer == null ? Activity.RESULT_OK : consentAnswer;
            if (answer == Activity.RESULT_OK) {
                consentAnswer = null;
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(activity).receiveResult(forResult.intent, answer, null);
            delivered = true;
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) startedActivities.add(intent);
        for (Intent intent; !hold && (intent = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(PriveLioService.class, intent).create();
            service.withIntent(intent).startCommand(0, nextStartId++);
            delivered = true;
        }
        return delivered;
    }

    /** Waits for the tunnel's worker and stop threads. */
    private static boolean joinTunnelThreads() {
        boolean joined = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("morph-vpn") && thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                joined = true;
            }
        }
        return joined;
    }

    /** Waits until each background looper has run what is due on it now. */
    private static void drainHandlerThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!(thread instanceof HandlerThread) || !thread.isAlive()) continue;
            Looper looper = ((HandlerThread) thread).getLooper();
            CountDownLatch done = new CountDownLatch(1);
            if (looper != null && new Handler(looper).post(done::countDown)) {
                try {
                    done.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The start: reads the page's calls from standard input and prints what comes back. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start's run, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            WebPage page = open();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 2);
                String rest = words.length > 1 ? words[1] : "";
                for (JSONObject back : line.startsWith("!") ? page.device(words[0].substring(1), rest)
                        : page.call(words[0], rest)) {
                    System.out.println(back);
                }
                for (Intent intent : page.startedActivities) System.out.println("started activity " + intent.toUri(0));
                page.startedActivities.clear();
            }
        }
    }

    private List<JSONObject> device(String action, String args) {
        String[] words = args.split("\\s+");
        switch (action) {
            case "consent":
                askConsent(words[0].equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                return settle();
            case "hold":
                hold = true;
                return settle();
            case "release":
                hold = false;
                return settle();
            case "wait":
                return waitSeconds(Integer.parseInt(words[0]));
            case "network":
                return network(words[0].equals("on"));
            case "vpn-lost":
                loseSystemVpn();
                return settle();
            case "setting":
                Settings.Secure.putString(activity.getContentResolver(), words[0], words[1]);
                return settle();
            default:
                throw new IllegalArgumentException("unknown device action !" + action);
        }
    }
}
