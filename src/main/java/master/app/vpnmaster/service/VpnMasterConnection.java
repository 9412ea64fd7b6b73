/*
 * Brings up a VPN whose traffic is relayed to a remote proxy. run() starts pdnsd as the DNS server
 * on port 1053 and an in-process SOCKS server on port 1080 bound to a RemoteProxy. It then
 * establishes the tun interface, launches tun2socks to carry packets between the tun and that
 * SOCKS server, and reports to the EstablishListener on the same thread. A guard thread restarts
 * the SOCKS thread while the service reports state 10.
 */
package master.app.vpnmaster.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ai.vpn.master.turbo.btc.app.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import master.app.vpnmaster.prefs.AppPrefs;
import master.app.vpnmaster.socks.config.SocksConfig;
import master.app.vpnmaster.socks.server.RemoteProxy;
import master.app.vpnmaster.socks.server.SocksServer;
import master.app.vpnmaster.utils.ConfigFileUtils;

public class VpnMasterConnection implements Runnable {
    private static final String TAG = VpnMasterConnection.class.getSimpleName();
    /**
     * Also passed to tun2socks as the DNS gateway port, so pdnsd and tun2socks agree on where DNS
     * goes.
     */
    private static final int PDNSD_PORT = 1053;
    private static final int LOCAL_SOCKS_SERVER_PORT = 1080;
    private static final String VPN_ADDRESS = "26.26.26.1";
    private static final int VPN_MTU = 1500;
    private Context mContext;
    private final VpnMasterService mService;
    private ParcelFileDescriptor mVpnInterface;
    private PendingIntent mConfigureIntent;
    private EstablishListener mEstablishListener;
    private String mServer;
    private int mPort;
    private int mFd;
    private Process mTun2socksProcess;
    private Process mPdnsdProcess;
    private SocksServer mSocksProxyServer;
    private Thread mSocksProxyThread;
    private Process mRedsocksProcess;
    /**
     * Set by the guard on every pass and never cleared, so once the guard has run, no later call
     * starts another one.
     */
    private boolean mGuardThreadIsRunning = false;

    public void setEstablishListener(EstablishListener listener) {
        this.mEstablishListener = listener;
    }

    public void setConfigureIntent(PendingIntent intent) {
        this.mConfigureIntent = intent;
    }

    /**
     * A saved custom server overrides server and port only when custom servers are enabled in
     * AppPrefs.
     */
    public VpnMasterConnection(VpnMasterService service, String server, int port) {
        this.mService = service;
        this.mContext = service.getApplicationContext();
        this.mServer = server;
        this.mPort = port;
    }

    @Override
    public void run() {
        startPdnsd();
        startLocalSocksServer();
        mFd = startVpn();
        // -1 means establish() returned null, for example when VPN permission is missing; pdnsd
        // and the SOCKS server stay up until destory() is called.
        if (mFd == -1) {
            if (mEstablishListener != null) {
                mEstablishListener.onError();
            }
        } else {
            startTun2Socks();
            if (mEstablishListener != null) {
                mEstablishListener.onEstablish(mVpnInterface);
            }
        }
    }

    /**
     * Routes all IPv4 traffic into the tun except disallowed apps and returns its descriptor
     * number, or -1 if establish() yields null.
     */
    private int startVpn() {
        // Configure the VPN interface.
        VpnService.Builder builder = mService.new Builder();
        builder.setSession(mContext.getString(R.string.app_name));
        builder.setMtu(VPN_MTU);
        builder.setConfigureIntent(mConfigureIntent);
        builder.addAddress(VPN_ADDRESS, 24);
        builder.addDnsServer("8.8.8.8");
        builder.addRoute("0.0.0.0", 0);
        // addDisallowedApplication exists only from API 21; on older devices every app is routed
        // through the tunnel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String app : AppPrefs.getInstance().getDisallowedApps()) {
                try {
                    // A package that is not installed throws and is skipped.
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        builder.addRoute("8.8.0.0", 16);
        // Create the interface using the builder.
        mVpnInterface = builder.establish();
        int fd = -1;
        if (mVpnInterface == null) {
            Log.e(TAG, "vpn interface is null");
        } else {
            fd = mVpnInterface.getFd();
        }
        return fd;
    }

    private void startTun2Socks() {
        List<String> cmd = new ArrayList<>();
        cmd.add(mContext.getFilesDir().getAbsolutePath() + "/tun2socks");
        cmd.add("--netif-ipaddr");
        cmd.add("26.26.26.2");
        cmd.add("--netif-netmask");
        cmd.add("255.255.255.0");
        cmd.add("--socks-server-addr");
        cmd.add("127.0.0.1:" + LOCAL_SOCKS_SERVER_PORT);
        cmd.add("--tunfd");
        cmd.add(Integer.toString(mFd));
        cmd.add("--tunmtu");
        cmd.add(Integer.toString(VPN_MTU));
        cmd.add("--loglevel");
        cmd.add("1");
        cmd.add("--dnsgw");
        cmd.add(VPN_ADDRESS + ":" + PDNSD_PORT);

        try {
            mTun2socksProcess = new ProcessBuilder().command(cmd).redirectErrorStream(false).start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Send fd to tun2socks
        if (mFd != -1) {
            int trys = 1;
            while (trys < 5) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (master.app.vpnmaster.jni.System.sendfd(mFd) != -1) {
                    break;
                }
                trys += 1;
            }
        }
    }

    /**
     * Fills the pdnsd_local template with the files directory and then the port, writes pdnsd.conf
     * and starts pdnsd on it; Locale.ENGLISH keeps the port digits ASCII on any device locale.
     */
    private void startPdnsd() {
        String confContent = ConfigFileUtils.readRawText(mContext, R.raw.pdnsd_local);
        String conf = String.format(Locale.ENGLISH,
                confContent, mContext.getFilesDir().getAbsoluteFile(), PDNSD_PORT);

        File confFile = new File(mContext.getFilesDir().getAbsolutePath() + "/pdnsd.conf");
        ConfigFileUtils.writeText(confFile, conf);

        // exec splits this string on whitespace, so the files path must contain no spaces.
        StringBuilder cmd = new StringBuilder(mContext.getFilesDir().getAbsolutePath() + "/pdnsd -c ");
        cmd.append(mContext.getFilesDir().getAbsolutePath() + "/pdnsd.conf");
        try {
            mPdnsdProcess = Runtime.getRuntime().exec(cmd.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the SOCKS server thread and, unless a guard has already run, a guard that checks
     * every two seconds and calls this method again after that thread terminates.
     */
    private void startLocalSocksServer() {
        mSocksProxyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteProxy proxy;
                try {
                    if (AppPrefs.getInstance().isCustomServerEnabled()) {
                        if (AppPrefs.getInstance().hasCustomServer()) {
                            proxy = new RemoteProxy(AppPrefs.getInstance().getCustomServerHost(), AppPrefs.getInstance().getCustomServerPort(), mService);
                        } else {
                            proxy = new RemoteProxy(mServer, mPort, mService);
                        }
                    } else {
                        proxy = new RemoteProxy(mServer, mPort, mService);
                    }
                    SocksServer.setProxy(proxy);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                mSocksProxyServer = new SocksServer(new SocksConfig(null, null));
                try {
                    mSocksProxyServer.start(LOCAL_SOCKS_SERVER_PORT, 5, InetAddress.getLocalHost());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        });
        mSocksProxyThread.start();

        if (!mGuardThreadIsRunning) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        mGuardThreadIsRunning = true;
                        // 10 = connected
                        if (mService.getConnectState() != 10) {
                            break;
                        }
                        // Any end of the server thread, whether from an error or a stop, triggers
                        // a fresh thread and server.
                        if (mSocksProxyThread.getState() == Thread.State.TERMINATED) {
                            startLocalSocksServer();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Null checks allow a call after a partial start; the tun descriptor and the server and thread
     * references are left as they are.
     */
    public void destory() {
        if (mPdnsdProcess != null) {
            mPdnsdProcess.destroy();
            mPdnsdProcess = null;
        }
        if (mSocksProxyServer != null) {
            mSocksProxyServer.stop();
        }
        if (mSocksProxyThread != null) {
            mSocksProxyThread.interrupt();
        }
        if (mTun2socksProcess != null) {
            mTun2socksProcess.destroy();
            mTun2socksProcess = null;
        }
    }

    /**
     * onEstablish gets the open tun interface after tun2socks is launched; onError fires when no
     * interface could be established.
     */
    public interface EstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);

        void onError();
    }
}
