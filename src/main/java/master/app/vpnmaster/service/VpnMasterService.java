/*
 * Runs the VPN as a started service driven by intents from MainActivity: an ACTION_DISCONNECT
 * intent tears the connection down, and any other intent starts a new one. connect() passes the
 * server host and port from resources to a VpnMasterConnection, which runs on its own thread and
 * reports back through onEstablish or onError. The callbacks and the teardown publish the state
 * through setConnectState, so the notifications follow it. disconnect() is also the path taken
 * when the VPN is revoked.
 */
package master.app.vpnmaster.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.ai.vpn.master.turbo.btc.app.R;

import java.io.IOException;

import master.app.vpnmaster.prefs.AppPrefs;
import master.app.vpnmaster.ui.MainActivity;
import master.app.vpnmaster.utils.NotificationHelper;

public class VpnMasterService extends VpnService implements VpnMasterConnection.EstablishListener {
    public static final String ACTION_DISCONNECT = "master.app.vpnmaster.DISCONNECT";
    // 10 connected, 20 disconnected, 90 connect failed, as NotificationHelper's cases.
    private volatile int mConnectState = 20;
    private VpnMasterConnection mConnection;
    private ParcelFileDescriptor mVpnInterface;

    public int getConnectState() {
        return mConnectState;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect();
        } else {
            connect();
        }
        // The system does not restart this service with a null intent after the process is killed.
        return START_NOT_STICKY;
    }

    private void connect() {
        mConnection = new VpnMasterConnection(this, getString(R.string.server_host), getResources().getInteger(R.integer.server_port));
        mConnection.setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        mConnection.setEstablishListener(this);
        // The connection runs on a separate thread, and mConnectState is volatile so that
        // getConnectState() on other threads sees the latest value.
        new Thread(mConnection).start();
    }

    private void disconnect() {
        // The state leaves 10 first, so the connection's guard thread does not restart the server
        // that destory() stops.
        mConnectState = 20;
        if (mConnection != null) {
            mConnection.destory();
            mConnection = null;
        }
        if (mVpnInterface != null) {
            try {
                // Closing the descriptor that establish() returned removes the VPN interface.
                mVpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mVpnInterface = null;
        }
        // NotificationHelper records a start only while this is 0, so the next timer starts anew.
        AppPrefs.getInstance().setConnectTime(0);
        // Posts both the disconnected status notification and the push notification before the
        // service stops.
        setConnectState(20);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // Called when the system takes the VPN away, and runs the same teardown as the disconnect
        // button.
        disconnect();
    }

    @Override
    public void onEstablish(ParcelFileDescriptor tunInterface) {
        // Kept so that disconnect() can close it later.
        mVpnInterface = tunInterface;
        setConnectState(10);
    }

    @Override
    public void onError() {
        setConnectState(90);
    }

    private void setConnectState(int state) {
        mConnectState = state;
        NotificationHelper.showStatusNotification(state, this);
        // A failed connect updates only the status notification; states 10 and 20 also post the
        // push notification.
        if (state != 90) {
            NotificationHelper.showPushNotification(state, this);
        }
    }
}
