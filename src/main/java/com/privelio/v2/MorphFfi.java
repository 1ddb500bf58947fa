package com.privelio.v2;

/**
 * JNI bridge to the native morph library (libmorph_jni.so), loaded when the
 * class is initialised.
 */
public final class MorphFfi {

    static {
        System.loadLibrary("morph_jni");
    }

    private MorphFfi() {}

    /** Attaches the tunnel to a raw TUN fd provided by Android's VpnService. */
    public static native int attachWgTun(int fd);

    /**
     * Connects and authenticates to the server without binding a tun fd; the
     * fd is passed afterwards via `attachWgTun(fd)`.
     *
     * @param configJson JSON tunnel configuration.
     */
    public static native int dialWg(String configJson);

    /** Returns the tunnel client IP. */
    public static native String getClientIp();

    /** Returns the tunnel MTU. */
    public static native int getMtu();

    /** Returns the last error string set by the native layer. */
    public static native String lastError();

    /** Deprecated: use dialWg(configJson) then attachWgTun(fd). */
    @Deprecated
    public static native int startWgTunnel(String configJson, int tunFd, int reserved);

    /** Stops the active tunnel. */
    public static native int stopWgTunnel();
}
