/*
 * Wraps an upstream SOCKS proxy so the local server can open connections through it. Before it
 * connects, each socket is excluded from the VPN by the owning VpnMasterService.
 */
package master.app.vpnmaster.socks.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import master.app.vpnmaster.service.VpnMasterService;

/**
 * The VPN's SOCKS5 server.
 */
public class RemoteProxy {
    private final Proxy mProxy;
    private final VpnMasterService mService;

    public RemoteProxy(String host, int port, VpnMasterService service) throws UnknownHostException {
        // The host is resolved once, here, and a failed lookup makes the constructor throw.
        this.mProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getByName(host), port));
        this.mService = service;
    }

    /**
     * Protected first, so the relay's own traffic leaves outside the VPN.
     */
    public Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket(mProxy);
        mService.protect(socket);
        // Because the address is unresolved, the upstream proxy resolves the host name instead of
        // this device.
        socket.connect(InetSocketAddress.createUnresolved(host, port));
        return socket;
    }
}
