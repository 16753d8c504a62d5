/*
 * Follows a push message from broadcast to notification. The test resolves the receiver registered
 * for the c2dm RECEIVE action, runs it by reflection, then runs the GcmIntentService it starts and
 * inspects the notification that service posts. Extras are URL-encoded when sent and the
 * assertions expect decoded text. A second test sends the service plain text containing a bare
 * percent sign and no ticker. A third launches twice and expects the same device token and member
 * id.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends ShopTestBase {
    @Test
    public void aPushMessageBecomesANotificationThatOpensTheApp() throws Exception {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // The category carries the app's package name, matching what the manifest filter is
        // queried for below.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("ticker", URLEncoder.encode("新着", "UTF-8"))
                .putExtra("title", URLEncoder.encode("セールのお知らせ", "UTF-8"))
                .putExtra("text", URLEncoder.encode("本日 50% OFF & 送料無料", "UTF-8"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        // Exactly one receiver must match, and it must require the SEND permission, so only a
        // sender holding that permission can deliver the broadcast.
        assertEquals(1, receivers.size());
        assertEquals("com.google.android.c2dm.permission.SEND", receivers.get(0).activityInfo.permission);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, push);
        // The receiver hands the message to a service instead of notifying directly; Robolectric
        // records that start, and the test then runs the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted from background work, so this polls while idling the main
        // looper.
        waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("セールのお知らせ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("本日 50% OFF & 送料無料", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.channel_id_default), n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // Tapping the notification opens MainActivity, the launcher screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutATickerOrWithABadEscapeStillNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        // "100%" is not a valid URL escape and there is no ticker extra, yet a notification with
        // the title must still be posted.
        Intent push = new Intent(app, GcmIntentService.class).putExtra("title", "Sale").putExtra("text", "100%");
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("Sale", shadowOf(nm).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aSecondLaunchKeepsTheDeviceToken() {
        String[] token = new String[2], member = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each pass calls home(), which launches the app again, and reads the member id from
            // the home screen.
            member[i] = ((TextView) home().findViewById(R.id.customer_id)).getText().toString();
            token[i] = token();
        }
        // token() reads the last stored row, so a relaunch that stored a new token would make
        // these differ.
        assertEquals(token[0], token[1]);
        assertEquals(member[0], member[1]);
    }
}
