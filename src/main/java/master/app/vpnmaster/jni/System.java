package master.app.vpnmaster.jni;

/**
 * Hands the VPN interface's descriptor to tun2socks; the native library ships with tun2socks.
 */
public class System {
    static {
        java.lang.System.loadLibrary("system");
    }

    public static native int sendfd(int fd);
}
