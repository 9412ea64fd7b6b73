/*
 * Stores the application context in a static field when the process starts, so code without a
 * Context can reach it, and initializes the Facebook SDK with that context.
 */
package master.app.vpnmaster;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

public class AppApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        FacebookSdk.sdkInitialize(sContext);
    }
}
