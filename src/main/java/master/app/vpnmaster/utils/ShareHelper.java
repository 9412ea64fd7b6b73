/*
 * Opens the Facebook share dialog for the share_url link and lets the SDK choose the mode through
 * AUTOMATIC; a null or finishing activity makes it return without showing anything, since the
 * dialog needs a live host.
 */
package master.app.vpnmaster.utils;

import android.app.Activity;
import android.net.Uri;

import com.ai.vpn.master.turbo.btc.app.R;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ShareHelper {
    public static void shareApp(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(activity.getString(R.string.share_url))).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
    }
}
