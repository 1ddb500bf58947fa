/*
 * Calls each MorphPlugin method by name with JSON options through WebPage.call and checks the
 * bridge's reply messages, which carry methodName, success, and either data or error.message.
 * answer keeps the last reply for a method. rejection asserts that reply failed and returns its
 * message, and resolved asserts success and returns its data. setUp clears the service's static
 * state before opening a new page, so no connection carries over between tests. Later replies are
 * read from the lists that page.waitSeconds and page.settle return.
 */
package com.privelio.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import com.privelio.v2.stubs.WebPage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each MorphPlugin call, made as the web page makes it through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MorphPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebPage page;

    @Before
    public void setUp() {
        // PriveLioService keeps its state in statics, as the static getState shows, so it is reset
        // before the page opens; otherwise the previous test's connection would still show.
        PriveLioService.resetForTests();
        page = WebPage.open();
    }

    private static String connectOptions(String configJson) throws Exception {
        return new JSONObject().put("configJson", configJson).toString();
    }

    /** The answer to the last call of method among what the bridge sent back. */
    private static JSONObject answer(List<JSONObject> back, String method) throws Exception {
        JSONObject found = null;
        // Later matches overwrite earlier ones, so the last reply wins. With no reply the result
        // is null, and rejection and resolved then fail on it.
        for (JSONObject message : back) if (message.getString("methodName").equals(method)) found = message;
        return found;
    }

    private static String rejection(List<JSONObject> back, String method) throws Exception {
        JSONObject answer = answer(back, method);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject answer = answer(page.call(method, options), method);
        assertTrue(answer.getBoolean("success"));
        // optJSONObject gives null when a reply has no data, which the disconnect test expects.
        return answer.optJSONObject("data");
    }

    @Test
    public void connectResolvesOnTheConnectedState() throws Exception {
        JSONObject data = resolved("connect", connectOptions(PriveLioServiceTest.KILL_SWITCH_CONFIG));

        assertEquals("connected", data.getString("state"));
        assertEquals(2, data.getInt("stateCode"));
        assertTrue(data.getBoolean("killSwitch"));
        assertEquals("10.7.0.2", data.getString("clientIp"));
        assertTrue(data.getLong("connectedAt") > 0);
    }

    @Test
    public void connectRejects() throws Exception {
        String ok = connectOptions(PriveLioServiceTest.PLAIN_CONFIG);
        assertEquals("missing configJson", rejection(page.call("connect", "{}"), "connect"));

        // While hold is set the connect gets no answer, so the second one finds it pending and is
        // rejected at once.
        page.hold = true;
        page.call("connect", ok);
        assertEquals("a connect is already in flight", rejection(page.call("connect", ok), "connect"));
        // Nothing arrives in 59 s and the rejection comes in the next second, which pins the
        // connect timeout at 60 s.
        assertTrue(page.waitSeconds(59).isEmpty());
        assertEquals("connect timed out", rejection(page.waitSeconds(1), "connect"));
        page.hold = false;
        page.settle();

        // askConsent sets how the VPN consent prompt is answered. A cancelled prompt rejects
        // connect.
        page.askConsent(Activity.RESULT_CANCELED);
        assertEquals("VPN permission denied by user", rejection(page.call("connect", ok), "connect"));
        page.askConsent(Activity.RESULT_OK);
        // The in-flight guard also applies once consent is granted, and after release the held
        // connect resolves with stateCode 2.
        page.hold = true;
        page.call("connect", ok);
        assertEquals("a connect is already in flight", rejection(page.call("connect", ok), "connect"));
        page.hold = false;
        assertEquals(2, answer(page.settle(), "connect").getJSONObject("data").getInt("stateCode"));

        // A config without client_ip fails in the native dial; only the suffix of the message is
        // fixed.
        assertTrue(rejection(page.call("connect", connectOptions("{\"mtu\":1380}")), "connect")
                .endsWith(": config has no client_ip"));
    }

    @Test
    public void disconnectResolvesOnTheDisconnectedState() throws Exception {
        assertNull(resolved("disconnect", "{}"));
        page.call("connect", connectOptions(PriveLioServiceTest.PLAIN_CONFIG));

        page.hold = true;
        // While held, disconnect has no reply; it answers only after settle, by which time the
        // static state reads disconnected.
        assertTrue(page.call("disconnect", "{}").isEmpty());
        page.hold = false;
        assertTrue(answer(page.settle(), "disconnect").getBoolean("success"));
        assertEquals(PriveLioService.STATE_DISCONNECTED, PriveLioService.getState());
    }

    @Test
    public void statusGivesTheSnapshotAndNoticesALostSystemVpn() throws Exception {
        page.call("connect", connectOptions(PriveLioServiceTest.PLAIN_CONFIG));
        JSONObject status = resolved("status", "{}");
        assertEquals("connected", status.getString("state"));
        assertTrue(status.getBoolean("running"));
        assertEquals("10.7.0.3", status.getString("clientIp"));

        // status still says connected right after the system VPN disappears, and reports the loss
        // only after a real 10 s sleep, not page.waitSeconds, so this test takes at least that
        // long.
        page.loseSystemVpn();
        assertEquals("connected", resolved("status", "{}").getString("state"));
        Thread.sleep(10_000);
        status = resolved("status", "{}");
        assertEquals("disconnected", status.getString("state"));
        assertEquals("system VPN inactive", status.getString("error"));
    }

    @Test
    public void installApkSavesTheUpdateAndOpensTheInstaller() throws Exception {
        byte[] apk = {0x50, 0x4b, 3, 4, 42};
        // The payload travels as base64 in "data", and filename picks the file under the cache's
        // updates directory.
        JSONObject options = new JSONObject().put("data", Base64.encodeToString(apk, Base64.DEFAULT))
                .put("filename", "next.apk");
        resolved("installApk", options.toString());

        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/next.apk").toPath()));
        Intent install = page.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI under the fileprovider authority, with the same
        // updates/next.apk path as the saved file.
        assertEquals("content://com.privelio.v2.fileprovider/updates/next.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        assertEquals("missing 'data' (base64 APK)", rejection(page.call("installApk", "{}"), "installApk"));
        // put overwrites filename on the same options object, so data is still there and only the
        // "../" name, which points outside updates, causes the rejection.
        assertEquals("invalid 'filename'", rejection(
                page.call("installApk", options.put("filename", "../next.apk").toString()), "installApk"));
    }

    @Test
    public void setKillSwitchAnswersForTheNextConnect() throws Exception {
        JSONObject data = resolved("setKillSwitch", "{\"on\":true}");
        assertTrue(data.getBoolean("on"));
        assertTrue(data.getBoolean("appliesOnNextConnect"));
        assertEquals("missing 'on' boolean", rejection(page.call("setKillSwitch", "{}"), "setKillSwitch"));
    }

    @Test
    public void openVpnSettingsStartsTheSystemScreen() throws Exception {
        resolved("openVpnSettings", "{}");
        assertEquals(Settings.ACTION_VPN_SETTINGS, page.startedActivities.get(0).getAction());
    }

    @Test
    public void isAlwaysOnEnabledReadsTheSystemSetting() throws Exception {
        // The plugin compares the secure setting always_on_vpn_app with the package name; while
        // that setting is unset, enabled is false.
        assertFalse(resolved("isAlwaysOnEnabled", "{}").getBoolean("enabled"));
        Settings.Secure.putString(app.getContentResolver(), "always_on_vpn_app", "com.privelio.v2");
        assertTrue(resolved("isAlwaysOnEnabled", "{}").getBoolean("enabled"));
    }

    @Test
    public void getDeviceIdGivesAUniqueAndroidId() throws Exception {
        // This value is rejected with the same message as a null ANDROID_ID, while the last value
        // is returned unchanged as deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("ANDROID_ID unavailable", rejection(page.call("getDeviceId", "{}"), "getDeviceId"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("ANDROID_ID unavailable", rejection(page.call("getDeviceId", "{}"), "getDeviceId"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a61c0e3b4d789");
        assertEquals("5f2a61c0e3b4d789", resolved("getDeviceId", "{}").getString("deviceId"));
    }

    @Test
    public void stateStatsAndNetworkEventsReachTheListeners() throws Exception {
        List<String> names = List.of("connecting", "connected", "reconnecting", "error", "disconnected",
                "stats", "networkChange");
        for (String name : names) page.call("addListener", "{\"eventName\":\"" + name + "\"}");
        List<JSONObject> back = new ArrayList<>(page.call("connect", connectOptions(PriveLioServiceTest.PLAIN_CONFIG)));
        // The 6 s wait lets a stats sample arrive. It also gets past the early period in which
        // PriveLioServiceTest shows an underlay change is not reported, so network(true) then
        // yields networkChange and reconnecting.
        back.addAll(page.waitSeconds(6));
        back.addAll(page.network(true));
        // An empty config makes this connect fail, which fires error; the disconnect then fires
        // disconnected.
        back.addAll(page.call("connect", connectOptions("{}")));
        back.addAll(page.call("disconnect", "{}"));

        // The page's calls so far were the listeners, with callback ids 1, 2, ...
        Set<String> events = new LinkedHashSet<>();
        // The LinkedHashSet keeps each event name once, in the order it first fired.
        for (JSONObject message : back) {
            // Events come back as messages named addListener, which sets them apart from each
            // call's own reply.
            if (message.getString("methodName").equals("addListener")) {
                events.add(names.get(message.getInt("callbackId") - 1));
            }
        }
        assertEquals(List.of("connecting", "connected", "stats", "networkChange", "reconnecting", "error",
                "disconnected"), new ArrayList<>(events));
    }
}
