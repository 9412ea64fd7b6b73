/*
 * Posts the app's two custom RemoteViews notifications: a status notification under id 100 and a
 * push notification under id 101 with randomly chosen text. Each one maps state 10 (connected) and
 * 20 (disconnected) to a layout, icons and a target activity, and the status one also maps 90
 * (connect failed). For any other code the switch fills nothing and sets no small icon, yet the
 * notification is still built and posted.
 */
package master.app.vpnmaster.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.ai.vpn.master.turbo.btc.app.R;

import master.app.vpnmaster.AppApplication;
import master.app.vpnmaster.prefs.AppPrefs;
import master.app.vpnmaster.ui.MainActivity;
import master.app.vpnmaster.ui.ResultActivity;
import master.app.vpnmaster.ui.SplashActivity;

public class NotificationHelper {
    public static void showStatusNotification(int connectState, Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_layout);
        switch (connectState) {
            // connected
            case 10:
                contentView.setImageViewResource(R.id.notice_icon, R.mipmap.connected);
                contentView.setTextViewText(R.id.notice_connected_state, ctx.getString(R.string.vpn_connected));
                // The timer base ends up as the stored connect time: a stored 5000 at a current
                // 65000 gives delta 60000 and delay 5000, so the timer shows 1:00. A stored 0
                // gives delay equal to current, so the timer starts at 0:00 and current is saved
                // for later calls.
                long currentTime = SystemClock.elapsedRealtime();
                // Compared against elapsedRealtime, with 0 treated as no connect time recorded.
                long connectTime = AppPrefs.getInstance().getConnectTime();
                long deltaTime;
                if (connectTime == 0) {
                    deltaTime = 0;
                } else {
                    deltaTime = currentTime - connectTime;
                }
                long delay = currentTime - deltaTime;
                // True when nothing was stored or the stored time is not earlier than now, for
                // example after a reboot resets elapsedRealtime; the base is clamped to now, but
                // only a zero time is overwritten.
                if (currentTime <= delay) {
                    delay = currentTime;
                    if (AppPrefs.getInstance().getConnectTime() == 0) {
                        AppPrefs.getInstance().setConnectTime(currentTime);
                    }
                }
                contentView.setViewVisibility(R.id.notice_timer, View.VISIBLE);
                // The timer counts up from this elapsedRealtime base.
                contentView.setChronometer(R.id.notice_timer, delay, null, true);
                builder.setSmallIcon(R.mipmap.notice_small_icon_connected);
                builder.setAutoCancel(false);
                // Ongoing only while connected, so the user cannot swipe it away; the other states
                // keep the builder default.
                builder.setOngoing(true);
                break;
            // disconnected
            case 20:
                contentView.setViewVisibility(R.id.notice_timer, View.GONE);
                contentView.setImageViewResource(R.id.notice_icon, R.mipmap.disconnected);
                contentView.setTextViewText(R.id.notice_connected_state, ctx.getString(R.string.vpn_disconnected));
                builder.setSmallIcon(R.mipmap.notice_small_icon_disconnect);
                break;
            // connect failed
            case 90:
                contentView.setViewVisibility(R.id.notice_timer, View.GONE);
                contentView.setImageViewResource(R.id.notice_icon, R.mipmap.connected_failed);
                contentView.setTextViewText(R.id.notice_connected_state, ctx.getString(R.string.connected_failed));
                builder.setSmallIcon(R.mipmap.notice_small_icon_disconnect);
                break;
        }
        Intent intent = new Intent(ctx, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity and
        // replaces its extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setContent(contentView);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification status = builder.build();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes every call replace the previous status notification instead of adding
        // another.
        int NOTIFICATION_ID = 100;
        notificationManager.notify(NOTIFICATION_ID, status);
    }

    public static void showPushNotification(int connectState, Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.push_notification_layout);
        Resources resources = ctx.getResources();
        String[] disconnectMessage = resources.getStringArray(R.array.disconnected_notification_message);
        String[] connectTitle = resources.getStringArray(R.array.connected_notification_title);
        String[] connectMessage = resources.getStringArray(R.array.connected_notification_message);
        String[] disconnectButton = resources.getStringArray(R.array.disconnected_notification_button);
        String[] connectButton = resources.getStringArray(R.array.push_connected_button);
        // Math.random() is in [0, 1), so index is 0 or 1: for example 0.73 gives 1.46, which casts
        // to 1. Each text array used here needs at least two entries.
        int index = (int) (Math.random() * 2);

        switch (connectState) {
            // connected
            case 10:
                // The extra tags this launch as coming from the connected push.
                Intent connectIntent = new Intent(AppApplication.getContext(), ResultActivity.class);
                connectIntent.putExtra("connected_push", "connect_push");
                PendingIntent connectPendingIntent = PendingIntent.getActivity(ctx, 0, connectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(connectPendingIntent);
                contentView.setImageViewResource(R.id.push_notice_icon, R.mipmap.push_connected_notice_icon);
                contentView.setTextViewText(R.id.push_notice_title, connectTitle[index]);
                contentView.setTextViewText(R.id.push_notice_connected_state, connectMessage[index]);
                contentView.setTextViewText(R.id.push_notice_button, connectButton[index]);
                // The button and the notification body open the same ResultActivity intent.
                contentView.setOnClickPendingIntent(R.id.push_notice_button, connectPendingIntent);
                builder.setSmallIcon(R.mipmap.notice_small_icon_speed_up);
                break;
            // disconnected
            case 20:
                Intent disconnectIntent = new Intent(AppApplication.getContext(), SplashActivity.class);
                disconnectIntent.putExtra("disconnected_push", "disconnect_push");
                PendingIntent disconnectPendingIntent = PendingIntent.getActivity(ctx, 0, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(disconnectPendingIntent);
                contentView.setImageViewResource(R.id.push_notice_icon, R.mipmap.push_disconnected_notice_icon);
                // Only the message is randomized here; the title and button text are fixed
                // strings.
                contentView.setTextViewText(R.id.push_notice_connected_state, disconnectMessage[index]);
                contentView.setTextViewText(R.id.push_notice_title, ctx.getString(R.string.push_disconnected_notification_title));
                contentView.setTextViewText(R.id.push_notice_button, ctx.getString(R.string.push_notification_protect));
                contentView.setOnClickPendingIntent(R.id.push_notice_button, disconnectPendingIntent);
                builder.setSmallIcon(R.mipmap.notice_small_icon_protect);
                break;
        }
        builder.setCustomContentView(contentView);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification status = builder.build();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int NOTIFICATION_ID = 101;
        // Cancelling first removes any push already shown, so the new one is posted fresh rather
        // than updated in place.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, status);
    }
}
