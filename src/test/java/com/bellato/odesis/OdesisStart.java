/*
 * Replays a JSON array of items in order against the messaging service: an item with a token key
 * becomes a token refresh, any other becomes a RemoteMessage built from its data and notification
 * objects. After each item it drains the main looper, prints each notification that is new since
 * the previous round and each started sound, and remembers the last new notification it met. At
 * the end that notification is tapped and MainActivity is built from the started intent.
 */
package com.bellato.odesis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start, not a test: Robolectric is the phone, and this plays Firebase Messaging's part. It hands each item
 * of the JSON file named by -Dmessages to the service, prints what the app logs and posts, then taps the newest
 * notification and prints what the browser loads. Surefire runs it only when named: -Dtest=OdesisStart.
 */
@RunWith(RobolectricTestRunner.class)
public class OdesisStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Same sound registration and ring volume as in the service tests, so a notification
        // payload can start its player.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/notification");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(200, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Printed notifications are tracked by object identity, so an entry that is still the same
        // object on a later round is skipped, while a replacement posted under the same tag counts
        // as new.
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        Notification newest = null;
        // The file path comes from the messages system property, and the whole file must be one
        // JSON array of objects.
        JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("messages")))));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            System.out.println("== " + item);
            // An item with a token key is only a token refresh; any other keys in it are ignored.
            if (item.has("token")) {
                service.onNewToken(item.getString("token"));
            } else {
                RemoteMessage.Builder message = new RemoteMessage.Builder("odesis@fcm.googleapis.com");
                JSONObject data = item.optJSONObject("data");
                // An item without a data object sends no data keys; otherwise each key is copied
                // with its value read as a string.
                for (Iterator<String> keys = data == null ? Collections.emptyIterator() : data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.addData(key, data.getString(key));
                }
                JSONObject notification = item.optJSONObject("notification");
                // optString gives an empty string for a missing field, so
                // {"notification":{"title":"Duyuru"}} is sent with title Duyuru and an empty body.
                if (notification != null) message.addData("gcm.n.e", "1")
                        .addData("gcm.n.title", notification.optString("title"))
                        .addData("gcm.n.body", notification.optString("body"));
                service.onMessageReceived(message.build());
            }
            // Drains the main looper so work the service queued there is done before notifications
            // and players are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                Notification n = posted.getNotification();
                if (!shown.add(n)) continue;
                newest = n;
                // A notification without a large icon prints icon=none.
                Bitmap icon = n.getLargeIcon() == null ? null : n.getLargeIcon().getBitmap();
                System.out.println("notification: tag=" + posted.getTag() + " id=" + posted.getId()
                        + " channel=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " icon=" + (icon == null ? "none" : icon.getWidth() + "x" + icon.getHeight())
                        + " url=" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
            }
            // Each player that reached STARTED prints one sound line.
            for (ShadowMediaPlayer player : players)
                if (player.getState() == ShadowMediaPlayer.State.STARTED) System.out.println("sound played: " + sound);
            // Clearing the list after each item means only the players created for the next item
            // are reported with it.
            players.clear();
        }
        // If no notification was posted at all, nothing is tapped and no browser line is printed.
        if (newest != null) {
            newest.contentIntent.send();
            // send records the start in the shadow application, and the activity is built from
            // that intent so it can read the url extra.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            WebView browser = activity.findViewById(R.id.odesis_browser);
            System.out.println("browser loads: " + shadowOf(browser).getLastLoadedUrl());
        }
    }
}
