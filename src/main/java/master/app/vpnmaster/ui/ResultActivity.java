/*
 * Shows a single text view with the connected message, built in code without a layout file.
 */
package master.app.vpnmaster.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ai.vpn.master.turbo.btc.app.R;

/**
 * Opened from the connected push notification.
 */
public class ResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView result = new TextView(this);
        result.setText(R.string.vpn_connected);
        setContentView(result);
    }
}
