/*
 * Implements a SOCKS5 server. start() blocks in an accept loop and gives each client its own
 * thread running serve(). serve() follows the protocol in order: method negotiation, then the
 * username/password exchange when the config asks for it, then one request whose CONNECT target is
 * opened either through the shared static sProxy or directly. After a successful connect, the
 * client thread becomes a byte relay. stop() closes the listening socket, which makes accept()
 * throw and start() return.
 */
package master.app.vpnmaster.socks.server;

import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import master.app.vpnmaster.socks.config.SocksConfig;

/**
 * The local SOCKS5 server: each CONNECT goes through the remote proxy, or directly while none is set.
 */
public class SocksServer {
    private static final String TAG = SocksServer.class.getSimpleName();
    /**
     * Static, so one upstream serves every server instance. It is volatile because setProxy and
     * the client threads run on different threads, and a change applies only to requests that come
     * after it.
     */
    private static volatile RemoteProxy sProxy;
    private final SocksConfig mConfig;
    private volatile ServerSocket mServerSocket;

    public static void setProxy(RemoteProxy proxy) {
        sProxy = proxy;
    }

    public SocksServer(SocksConfig config) {
        this.mConfig = config;
    }

    /** Serves on the calling thread until stop(). */
    public void start(int port, int backlog, InetAddress bindAddress) {
        try {
            // A bind failure, such as the port already being in use, goes to the catch below, and
            // start() returns without serving.
            mServerSocket = new ServerSocket(port, backlog, bindAddress);
            while (true) {
                // Blocks until a client connects. When stop() closes the socket, this call throws
                // and the loop ends.
                final Socket client = mServerSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            }
        } catch (IOException e) {
            Log.i(TAG, "stopped: " + e);
        }
    }

    public void stop() {
        // If start() has not yet created the socket, this closes nothing, because close() ignores
        // null.
        close(mServerSocket);
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Methods: 0 no authentication, 2 username/password.
            in.readByte();
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            // The method comes from the config, not from the client's choice. With credentials
            // set, a client that offers only method 0 is refused with 0xFF.
            byte method = (byte) (mConfig.requiresAuth() ? 2 : 0);
            boolean offered = false;
            for (byte m : methods) {
                offered |= m == method;
            }
            // The reply is written even when the client is refused; the finally block then closes
            // the client.
            out.write(new byte[]{5, offered ? method : (byte) 0xFF});
            if (!offered) {
                return;
            }
            if (method == 2) {
                // The username/password version byte is skipped. Java evaluates the two readString
                // arguments left to right, so the username is read before the password.
                in.readByte();
                boolean accepted = mConfig.accepts(readString(in), readString(in));
                out.write(new byte[]{1, (byte) (accepted ? 0 : 1)});
                if (!accepted) {
                    return;
                }
            }
            // Request: version, command (1 CONNECT), reserved, address type, address, port.
            in.readByte();
            byte command = in.readByte();
            in.readByte();
            byte type = in.readByte();
            String host;
            // Type 3 is a length-prefixed host name and type 4 is a 16-byte IPv6 address; any
            // other type is read as 4 IPv4 bytes.
            if (type == 3) {
                host = readString(in);
            } else {
                byte[] address = new byte[type == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            // Two bytes, big-endian, giving a value from 0 to 65535.
            int port = in.readUnsignedShort();
            Socket remote = null;
            try {
                // Any command other than CONNECT leaves remote null and gets the failure reply.
                if (command == 1) {
                    remote = sProxy != null ? sProxy.connect(host, port) : new Socket(host, port);
                }
            } catch (IOException e) {
                Log.i(TAG, "connect failed: " + e);
            }
            // 0 success, 1 failure.
            out.write(new byte[]{5, (byte) (remote == null ? 1 : 0), 0, 1, 0, 0, 0, 0, 0, 0});
            if (remote != null) {
                // Blocks this client thread on the client-to-remote direction until the relay
                // ends.
                relay(remote, client);
            }
        } catch (IOException e) {
            Log.i(TAG, "client ended: " + e);
        } finally {
            close(client);
        }
    }

    /**
     * The string is length-prefixed, so it holds at most 255 bytes; a stream that ends early makes
     * readFully throw EOFException.
     */
    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /** Both ways until either side closes. */
    private static void relay(final Socket remote, final Socket client) {
        // The remote-to-client direction gets its own thread, and the other direction runs on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy(remote, client);
            }
        }).start();
        copy(client, remote);
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read() returns -1 when the sender closes. Whichever copy ends first closes both
            // sockets, which makes the other copy's blocked read throw, so both copies stop.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.i(TAG, "relay ended: " + e);
        } finally {
            close(from);
            close(to);
        }
    }

    /**
     * Ignores null and only prints close failures, so the repeated closes in the finally blocks
     * cannot throw.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
