/*
 * End-to-end tests that run VpnMasterService under Robolectric, with the VpnService.Builder shadow
 * supplying the interface. Traffic goes from a Java SOCKS client to the app's server on port 1080,
 * then through an external SOCKS process listening on loopback, to an echo peer. Each external
 * process binds its outgoing side to its own loopback address, so the source the peer records
 * shows which upstream carried the bytes. Other tests drive the notification timer and the SOCKS
 * handshake directly.
 */
package master.app.vpnmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;
import android.view.View;
import android.widget.*;

import com.ai.vpn.master.turbo.btc.app.R;
import com.android.internal.net.VpnConfig;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import master.app.vpnmaster.prefs.AppPrefs;
import master.app.vpnmaster.service.VpnMasterService;
import master.app.vpnmaster.socks.config.SocksConfig;
import master.app.vpnmaster.socks.server.SocksServer;
import master.app.vpnmaster.ui.*;
import master.app.vpnmaster.utils.NotificationHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private Process microsocks;
    private Application app;
    private MainActivity main;
    private ServiceController<VpnMasterService> service;
    private ServerSocket peer;
    /**
     * The peer thread writes this before it echoes, so once the echo arrives, the test thread
     * reads the source of this connection.
     */
    private volatile InetAddress peerSource;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means consent is already given, so the connect button starts the
        // service directly.
        ShadowVpnService.setPrepareResult(null);
        main = AppTest.launch();
        // Port 0 picks a free port, and the peer serves one connection at a time.
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = peer.accept()) {
                        peerSource = s.getInetAddress();
                        // Records the source, then echoes exactly four bytes back and closes the
                        // connection.
                        s.getOutputStream().write(s.getInputStream().readNBytes(4));
                    }
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Only a service still in a state other than 20 needs teardown. Waiting for port 1080
        // first makes disconnect run only once the local server accepts connections.
        if (service != null && service.get().getConnectState() != 20) {
            await(() -> listening(1080));
            disconnect();
        }
        if (microsocks != null) {
            microsocks.destroy();
        }
        peer.close();
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds in all, then asserts once more so that a
     * timeout fails the test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * Any successful TCP connect counts, and the socket is closed at once.
     */
    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void microsocks(int port, String outgoingAddress) throws Exception {
        microsocks = new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "" + port, "-b", outgoingAddress).start();
        await(() -> listening(port));
    }

    private Intent startedService() {
        Intent intent;
        // Skips started-service entries that carry no component.
        while ((intent = shadowOf(app).getNextStartedService()).getComponent() == null) {
        }
        return intent;
    }

    private VpnMasterService connect() throws Exception {
        main.findViewById(R.id.connect).performClick();
        return runService();
    }

    private VpnMasterService runService() throws Exception {
        // Uses startId 1 here and startId 2 in disconnect(), both with flags 0.
        service = Robolectric.buildService(VpnMasterService.class, startedService()).create().startCommand(0, 1);
        // Notification 100 is the status notification, and its appearance marks the first state
        // change.
        await(() -> notification(100) != null);
        return service.get();
    }

    private void disconnect() {
        main.findViewById(R.id.disconnect).performClick();
        // withIntent swaps in the ACTION_DISCONNECT intent, so onStartCommand takes the disconnect
        // branch on the same service instance.
        service.withIntent(startedService()).startCommand(0, 2);
    }

    private InetAddress relay() throws IOException {
        // Java's SOCKS client talks to the app's local server, and the target is the peer's
        // loopback port.
        try (Socket s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
            s.connect(new InetSocketAddress("127.0.0.1", peer.getLocalPort()));
            s.getOutputStream().write("ping".getBytes());
            assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
        }
        return peerSource;
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private View notificationView(int id) {
        // Inflates the RemoteViews into a real view tree so that its TextViews can be read.
        return notification(id).contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Passes if the shown text matches any entry of the string array, not one particular entry.
     */
    private boolean inArray(int arrayId, View view, int id) {
        return Arrays.asList(app.getResources().getStringArray(arrayId)).contains(text(view, id));
    }

    private String clickedActivity(View view) {
        view.findViewById(R.id.push_notice_button).performClick();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void connectEstablishesTheVpnAndRelaysAndDisconnectEndsIt() throws Exception {
        microsocks(1081, "127.0.0.2");
        String self = app.getPackageName();
        // Lists an uninstalled package and this app; only this app must reach the builder's config
        // checked below.
        app.getSharedPreferences("app_prefs", 0).edit().putString("disallowed_apps", "not.installed," + self).commit();
        VpnMasterService vpn = connect();

        assertEquals(10, vpn.getConnectState());
        assertEquals("127.0.0.2", relay().getHostAddress());
        microsocks.destroy();
        microsocks.waitFor();
        // With the upstream gone, the local server replies with failure, which the Java SOCKS
        // client reports as a SocketException whose message starts with SOCKS.
        SocketException down = assertThrows(SocketException.class, this::relay);
        assertTrue(down.getMessage(), down.getMessage().startsWith("SOCKS"));
        String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "pdnsd.conf").toPath()));
        assertTrue(conf.contains("cache_dir = \"" + app.getFilesDir().getAbsolutePath() + "\";\n    server_ip = 26.26.26.1;\n    server_port = 1053;"));
        VpnService.Builder builder = ShadowVpnServiceBuilder.lastEstablished;
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        assertEquals("VPN Master", config.session);
        assertEquals(1500, config.mtu);
        assertEquals("[26.26.26.1/24]", ReflectionHelpers.getField(builder, "mAddresses").toString());
        assertEquals("[8.8.8.8]", config.dnsServers.toString());
        assertTrue(ReflectionHelpers.getField(builder, "mRoutes").toString().matches("\\[0\\.0\\.0\\.0/0 .*, 8\\.8\\.0\\.0/16 .*]"));
        assertEquals(MainActivity.class.getName(), shadowOf(config.configureIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Arrays.asList(self), config.disallowedApplications);

        View status = notificationView(100);
        assertEquals("VPN connected", text(status, R.id.notice_connected_state));
        Chronometer timer = status.findViewById(R.id.notice_timer);
        // The timer must be both shown and running while connected.
        assertTrue(timer.getVisibility() == View.VISIBLE && (boolean) ReflectionHelpers.getField(timer, "mStarted"));
        assertEquals(R.mipmap.notice_small_icon_connected, notification(100).getSmallIcon().getResId());
        View push = notificationView(101);
        assertTrue(inArray(R.array.connected_notification_title, push, R.id.push_notice_title));
        assertTrue(inArray(R.array.push_connected_button, push, R.id.push_notice_button));
        assertEquals(ResultActivity.class.getName(), clickedActivity(push));

        // Disconnecting must close port 1080, reset the stored connect time, and switch both
        // notifications to their disconnected forms.
        disconnect();
        assertEquals(20, vpn.getConnectState());
        assertFalse(listening(1080));
        assertEquals(0, AppPrefs.getInstance().getConnectTime());
        status = notificationView(100);
        assertEquals("VPN disconnected", text(status, R.id.notice_connected_state));
        assertEquals(View.GONE, status.findViewById(R.id.notice_timer).getVisibility());
        push = notificationView(101);
        assertEquals("Your connection is not protected", text(push, R.id.push_notice_title));
        assertEquals("Protect", text(push, R.id.push_notice_button));
        assertEquals(SplashActivity.class.getName(), clickedActivity(push));
    }

    @Test
    public void connectAsksForConsentAndFailsWhenNoInterfaceCanBeEstablished() throws Exception {
        // A non-null prepare result makes the click start the consent activity. The same result
        // keeps the builder shadow's establish() returning null, so the connection fails with
        // state 90.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        main.findViewById(R.id.connect).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        // Feeding RESULT_OK back runs onActivityResult, which starts the service.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(90, runService().getConnectState());
        assertEquals("Connection failed", text(notificationView(100), R.id.notice_connected_state));
        assertNotNull(notification(100).getSmallIcon());
    }

    @Test
    public void statusTimerCountsFromTheStoredStartOrFromNowRecordingIt() {
        // Moves the clock five minutes forward so that now - 60000 stays positive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        long now = SystemClock.elapsedRealtime();
        // A stored 0 is replaced by now, and a past start is kept as the timer base. A future
        // start stays in prefs, but the base is clamped to now; for example, now + 60000 gives
        // base now.
        for (long stored : new long[]{0, now - 60000, now + 60000}) {
            AppPrefs.getInstance().setConnectTime(stored);
            NotificationHelper.showStatusNotification(10, app);
            assertEquals(stored == 0 ? now : stored, AppPrefs.getInstance().getConnectTime());
            assertEquals(Math.min(AppPrefs.getInstance().getConnectTime(), now), ((Chronometer) notificationView(100).findViewById(R.id.notice_timer)).getBase());
        }
    }

    @Test
    public void relayGoesThroughTheCustomServerWhenEnabledAndStored() throws Exception {
        microsocks(1082, "127.0.0.3");
        // The enabled flag, host and port together route the relay through the process on port
        // 1082, which the peer sees as 127.0.0.3.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("custom_server_enabled", true)
                .putString("custom_server_host", "127.0.0.1").putInt("custom_server_port", 1082).commit();
        connect();
        assertEquals("127.0.0.3", relay().getHostAddress());
    }

    @Test
    public void socksServerWithCredentialsAcceptsOnlyThem() throws Exception {
        SocksServer server = new SocksServer(new SocksConfig("user", "secret"));
        Thread serving = new Thread(() -> server.start(1090, 5, InetAddress.getLoopbackAddress()));
        serving.start();
        await(() -> listening(1090));
        // Octal escapes build raw bytes. 5 1 0 offers only no-auth, so the reply is 5 FF. The next
        // two requests offer method 2, then send version 1, length 4 and user, then length 5 with
        // wrong or length 6 with secret; after 5 2 they get 1 1 or 1 0.
        assertArrayEquals(new byte[]{5, (byte) 0xFF}, handshake("\5\1\0", 2));
        assertArrayEquals(new byte[]{5, 2, 1, 1}, handshake("\5\1\2\1\4user\5wrong", 4));
        assertArrayEquals(new byte[]{5, 2, 1, 0}, handshake("\5\1\2\1\4user\6secret", 4));
        // Closing the listening socket must end start() on the serving thread within five seconds.
        server.stop();
        serving.join(5000);
        assertFalse(serving.isAlive());
    }

    /**
     * Reads exactly replyLength bytes, or fewer if the server closes first.
     */
    private static byte[] handshake(String request, int replyLength) throws IOException {
        try (Socket s = new Socket("127.0.0.1", 1090)) {
            s.getOutputStream().write(request.getBytes());
            return s.getInputStream().readNBytes(replyLength);
        }
    }
}
