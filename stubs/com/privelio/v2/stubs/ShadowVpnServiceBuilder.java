package com.privelio.v2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for Android's TUN establishment under Robolectric, whose own VpnService.Builder can't
 * take string addresses or establish an interface. It keeps what the service builds the TUN with;
 * establish() opens a real file in the app's cache as the TUN device and lists a VPN network with
 * ConnectivityManager, as a device does, until that descriptor is closed.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** One TUN as establish() gave it out. */
    public static final class Tun {
        public volatile String session;
        public volatile int mtu;
        public final List<String> addresses = new CopyOnWriteArrayList<>();
        public final List<String> routes = new CopyOnWriteArrayList<>();
        public final List<String> dnsServers = new CopyOnWriteArrayList<>();
        public final List<String> disallowedApplications = new CopyOnWriteArrayList<>();
        public volatile ParcelFileDescriptor fd;
        /** Set once the app has closed fd, which takes the interface down. */
        public volatile boolean closed;
    }

    /** The TUN that the last establish() gave out. */
    public static volatile Tun last;
    /** When set, the next TUN goes down between establish() and the runtime taking it: its descriptor is closed. */
    public static volatile boolean tearDownNextTun;
    private static int nextNetId = 100;

    @RealObject private VpnService.Builder realBuilder;
    private final Tun tun = new Tun();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tun.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tun.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tun.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        tun.disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network;
        synchronized (ShadowVpnServiceBuilder.class) {
            network = ShadowNetwork.newInstance(nextNetId++);
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);

        File device = File.createTempFile("tun", null, app.getCacheDir());
        tun.fd = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(Looper.getMainLooper()), e -> {
                    tun.closed = true;
                    shadowOf(cm).removeNetwork(network);
                    device.delete();
                });
        if (tearDownNextTun) {
            tearDownNextTun = false;
            new FileInputStream(tun.fd.getFileDescriptor()).close();
        }
        last = tun;
        return tun.fd;
    }
}
