/*
 * Turns an incoming Google Cloud Messaging intent into a status-bar notification. onHandleIntent
 * runs on the service's worker thread and ignores send-error and deleted events. For a normal
 * message it decodes the ticker, title and text extras and hands them to sendNotification, which
 * builds a notification that opens MainActivity when tapped.
 */
package jp.welmetia.trendmake;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // An intent with no extras is dropped without reading its message type.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String ticker = "";
                String title = "";
                String message = "";
                try {
                    // The payload values arrive URL-encoded under the keys ticker, title and text;
                    // a missing key reads as empty.
                    ticker = URLDecoder.decode(extras.getString("ticker", ""), "utf-8");
                    title = URLDecoder.decode(extras.getString("title", ""), "utf-8");
                    message = URLDecoder.decode(extras.getString("text", ""), "utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // Decoding stops at the first bad value: if title has a malformed % escape,
                    // ticker keeps its decoded text while title and message stay empty, and the
                    // notification is still sent.
                    e.printStackTrace();
                }

                // プッシュ通知を表示する
                sendNotification(ticker, title, message);
            }
        }
    }

    private void sendNotification(String ticker, String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every notification
        // and updates it each time.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker(ticker);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL adds the default sound, vibration and lights; auto-cancel removes the
        // notification once it is tapped.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);

        // From Android O onward a notification needs a channel, so its id is taken from a
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.channel_id_default);
            builder.setChannelId(channelId);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new message replaces the previous notification instead of
        // adding another.
        manager.notify(1, builder.build());
    }
}
