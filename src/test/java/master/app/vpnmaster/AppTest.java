/*
 * Robolectric tests for the launch path and the share button. launch() starts whichever activity
 * the manifest marks as the launcher, checks that it finished, and builds a MainActivity from the
 * intent it started; VpnTest uses it as well. texts() collects the text of every TextView depth
 * first, in child order.
 */
package master.app.vpnmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import com.ai.vpn.master.turbo.btc.app.R;
import com.facebook.FacebookActivity;

import java.util.*;

import master.app.vpnmaster.ui.MainActivity;
import master.app.vpnmaster.utils.ShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** From the launcher activity that the manifest declares. */
    static MainActivity launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        assertTrue(splash.isFinishing());
        // The intent the splash started becomes the MainActivity's intent, as if the system had
        // delivered it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    static void texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test inside the loop condition keeps leaf views from being cast to
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void launcherOpensMainScreen() throws Exception {
        MainActivity main = launch();
        List<String> texts = new ArrayList<>();
        texts(main.findViewById(android.R.id.content), texts);
        System.out.println("MainActivity shows: " + texts);
        // The traversal is depth first, so the button labels must appear in this order in the
        // layout.
        assertEquals(Arrays.asList("Connect", "Disconnect", "Share"), texts);
    }

    @Test
    public void shareOpensFacebookFeedDialogWithTheAppLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity main = launch();
        main.findViewById(R.id.share).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The share click must start a FacebookActivity for result with the feed action, and its
        // link parameter must be the share URL from resources.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("feed", started.intent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
        assertEquals(main.getString(R.string.share_url),
                started.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        // Once the activity is finishing, shareApp must not start a FacebookActivity; the loop
        // drains every activity it started.
        main.finish();
        ShareHelper.shareApp(main);
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            assertNotEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        }
    }
}
