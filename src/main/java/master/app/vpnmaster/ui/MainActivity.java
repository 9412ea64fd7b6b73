/*
 * Shows the connect, disconnect and share buttons, and turns the first two into intents for
 * VpnMasterService. Connecting needs the user's VPN consent: VpnService.prepare() returns an
 * intent only while consent is missing. The service therefore starts either directly or after that
 * consent activity returns RESULT_OK.
 */
package master.app.vpnmaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;

import com.ai.vpn.master.turbo.btc.app.R;

import master.app.vpnmaster.service.VpnMasterService;
import master.app.vpnmaster.utils.ShareHelper;

public class MainActivity extends Activity implements View.OnClickListener {
    private static final int REQUEST_VPN_CONSENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.disconnect).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect:
                Intent consent = VpnService.prepare(this);
                if (consent != null) {
                    startActivityForResult(consent, REQUEST_VPN_CONSENT);
                } else {
                    connect();
                }
                break;
            case R.id.disconnect:
                // Sent as an intent rather than through stopService, so the service runs its own
                // teardown in onStartCommand.
                startService(new Intent(this, VpnMasterService.class).setAction(VpnMasterService.ACTION_DISCONNECT));
                break;
            case R.id.share:
                ShareHelper.shareApp(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the consent is declined or cancelled, the service is not started.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            connect();
        }
    }

    private void connect() {
        startService(new Intent(this, VpnMasterService.class));
    }
}
