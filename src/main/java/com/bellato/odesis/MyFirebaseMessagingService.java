/*
 * Turns Firebase Cloud Messaging pushes into system notifications that open MainActivity. A data
 * payload is read as JSON for a link, picture URL, title, body and tag. The sender's picture is
 * downloaded once and then read back from a Base64 copy in the default shared preferences, and
 * createNotification shows a high-priority notification keyed by the tag. The notification part of
 * a push is shown separately by sendNotification under the untagged id 0, with a bundled sound.
 * Both paths create the shared channel when it is missing, so neither has to run first.
 */
package com.bellato.odesis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both preference fields are reassigned on every data message, before the picture cache is
     * read or written.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Set on the first createNotification call and reused by later calls on this service instance.
     */
    private NotificationManager notifManager;
    /**
     * Set just before createNotification, which passes it to setSound; calling createNotification
     * before any data message passes null.
     */
    private Uri bldirim_ses;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A push with no data skips this block, but its notification part is still checked below.
        if (message.getData().size() > 0) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            editor = preferences.edit();
            try {
                // getString throws for any missing key, so one absent field sends control to the
                // outer catch and no notification is built.
                JSONObject json = new JSONObject(message.getData());

                String link = json.getString("link");
                String p_pic = json.getString("profil_pic");
                String title = json.getString("title");
                String body = json.getString("body");
                String tag = json.getString("tag");
                // The tag is both the notification tag and the source of the pending intent's
                // request code, so an empty tag falls back to "genel".
                if (tag.isEmpty()) tag = "genel";

                String p_pic_name = "";
                // The cache key is the last path segment with ".jpg" removed: "u/ali.jpg" gives
                // "ali", while "u/ali.png" keeps "ali.png". A URL with no slash leaves the name
                // empty and the default drawable is used.
                if (p_pic.lastIndexOf("/") != -1) p_pic_name = p_pic.substring(p_pic.lastIndexOf("/") + 1).replace(".jpg", "");
                // Default picture, kept when the name is empty.
                Bitmap resim = BitmapFactory.decodeResource(getResources(), R.drawable.ldng_bg);
                if (!p_pic_name.isEmpty()) {
                    // profile pictures are cached as Base64 in the preferences
                    String gelen_resim = preferences.getString("resim_" + p_pic_name, "");
                    // On first sight the picture is downloaded and stored. Later messages for the
                    // same name decode the stored Base64 and make no network request. A failed
                    // download or undecodable data is not stored, so the next message tries again.
                    if (gelen_resim == "") {
                        try (InputStream in = new URL(p_pic).openStream()) {
                            // decodeStream returns null when the bytes are not an image, which the
                            // check below treats like a failed download.
                            resim = BitmapFactory.decodeStream(in);
                        } catch (IOException e) {
                            resim = null;
                            Log.e("____HATA", e.getMessage());
                        }
                        if (resim != null) {
                            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
                            // Re-encoded as JPEG at quality 100, so the stored bytes are JPEG
                            // whatever format the server sent.
                            resim.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
                            byte[] b = byteArrayBitmapStream.toByteArray();
                            String encoded = Base64.encodeToString(b, Base64.DEFAULT);
                            editor.putString("resim_" + p_pic_name, encoded);
                            // commit writes synchronously, so the entry is saved before this
                            // method returns.
                            editor.commit();
                        }
                    } else {
                        byte[] b = Base64.decode(gelen_resim.getBytes(), Base64.DEFAULT);
                        // decodeByteArray returns null for damaged cached data; the fallback below
                        // covers that case.
                        resim = BitmapFactory.decodeByteArray(b, 0, b.length);
                    }
                }
                // createNotification uses this bitmap as both large icon and big picture, so it
                // must be the default image rather than null.
                if (resim == null) resim = BitmapFactory.decodeResource(getResources(), R.drawable.ldng_bg);
                bldirim_ses = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                createNotification(tag, title, body, resim, link, getApplicationContext());
            } catch (Exception e) {
                // Any JSON, network or notification error ends up here; the message is only logged
                // and not retried.
                Log.e("____HATA", e.getMessage());
            }
        }

        // Runs independently of the data branch, so a push with both parts produces two
        // notifications.
        if (message.getNotification() != null)
            sendNotification(message.getNotification().getTitle(), message.getNotification().getBody());
    }

    /**
     * Builds and posts one notification per tag. The channel is created on first use, and tapping
     * opens MainActivity with the link in the "url" extra.
     */
    public void createNotification(String tag, String title, String msg, Bitmap p_pic, String link, Context context) {
        Notification notification;
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.odesis_notify_id);
        String NOTIFICATION_CHANNEL_NAME = context.getString(R.string.odesis_notify_title);
        if (notifManager == null)
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Both branches build the same notification. From Android 8 on, the channel's importance
        // and vibration govern delivery; on older versions the builder's priority, sound and
        // vibrate settings do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android keeps a channel's settings once it exists, so changing the pattern here only
            // affects installs that do not have the channel yet.
            if (notifManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

            Intent ktoAc = new Intent(context, MainActivity.class);
            ktoAc.putExtra("url", link);
            // The request code comes from the tag, so notifications with other tags keep their
            // pending intents. FLAG_CANCEL_CURRENT makes the pending intent carry this message's link.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    tag.hashCode(),
                    ktoAc,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
            );

            // The picture shows as the large icon when collapsed. In the expanded BigPictureStyle
            // view, bigLargeIcon(null) hides the large icon so the image is not shown twice.
            notificationBuilder.setContentTitle(title)
                    .setColor(ContextCompat.getColor(context, R.color.clr1))
                    .setSound(bldirim_ses)
                    .setLargeIcon(p_pic)
                    .setLights(Color.CYAN, 1000, 1000)
                    .setSmallIcon(R.drawable.logo_t)
                    .setContentText("" + msg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(title)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(p_pic).bigLargeIcon((Bitmap) null))
                    .setPriority(Notification.PRIORITY_HIGH);

            notification = notificationBuilder.build();
        } else {
            // The channel id is passed even here; NotificationCompat ignores it on versions before
            // Android 8.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            Intent ktoAc = new Intent(context, MainActivity.class);
            ktoAc.putExtra("url", link);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    tag.hashCode(),
                    ktoAc,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
            );
            notificationBuilder.setContentTitle(title)
                    .setColor(ContextCompat.getColor(context, R.color.clr1))
                    .setSound(bldirim_ses)
                    .setLargeIcon(p_pic)
                    .setLights(Color.CYAN, 1000, 1000)
                    .setSmallIcon(R.drawable.logo_t)
                    .setContentText("" + msg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(title)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(p_pic).bigLargeIcon((Bitmap) null))
                    .setPriority(Notification.PRIORITY_HIGH);

            notification = notificationBuilder.build();

        }
        // Notifications are keyed by tag with id 0, so two "genel" messages leave one notification
        // showing the newer one, while different tags stack.
        notifManager.notify(tag, 0, notification);
    }

    /**
     * Shows the push's own title and body on the shared channel. Tapping opens MainActivity
     * without a url extra.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity and removes the activities above it instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        String NOTIFICATION_CHANNEL_ID = getString(R.string.odesis_notify_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ldng_bg)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{500, 500, 500, 500})
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without its channel the notification is dropped on Android 8 and later. The channel is
        // the one that createNotification makes, with the same settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.odesis_notify_title),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //CUSTOM NOTIFY SİSTEM
        try {
            // Plays the bundled raw "notification" sound right away, separately from the
            // notification itself. A missing resource or playback error is only printed and the
            // notification is still posted.
            Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The untagged id 0 replaces the previous notification-part message. It does not clash
        // with createNotification's notifications, because those carry a tag.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        // The new token is neither stored nor sent anywhere, and the log line leaves out its
        // value.
        Log.d("NEW_TOKEN", "token refreshed");
    }
}
