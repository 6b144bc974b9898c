/*
 * Drives the messaging service under Robolectric with hand-built RemoteMessages and checks what
 * the shadow notification manager then holds: data messages posted under their tag, profile
 * pictures cached in default shared preferences with a placeholder fallback, the plain
 * notification payload with its sound, token logging, and the tap path into MainActivity's
 * WebView. Messages go straight to onMessageReceived, and results are read back by tag and id 0,
 * so no device or Firebase connection is involved.
 */
package com.bellato.odesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit makes a new instance for each test and Robolectric a fresh application, so the service
     * and the notification list start empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * Builds a data message whose link, title and body all end in the tag, so each posted
     * notification can be matched to its message; a null tag leaves the tag key out entirely,
     * while an empty string sends the key with no value.
     */
    private void receive(String tag, String picture) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("odesis@fcm.googleapis.com")
                .addData("link", "https://odesis.example/" + tag).addData("profil_pic", picture)
                .addData("title", "Title " + tag).addData("body", "Body " + tag);
        if (tag != null) message.addData("tag", tag);
        service.onMessageReceived(message.build());
    }

    /**
     * Every notification these tests look up carries id 0, so the tag alone picks it out.
     */
    private Bitmap icon(String tag) {
        return notifications.getNotification(tag, 0).getLargeIcon().getBitmap();
    }

    @Test
    public void dataMessagePostsNotificationUnderItsTag() {
        receive("haber", "nopicture");
        // The second haber message replaces the first under the same tag and id, so it adds
        // nothing to the count.
        receive("haber", "nopicture");
        receive("", "nopicture");
        receive(null, "nopicture");

        // The two entries are haber, and genel for the empty tag; the message with no tag key,
        // titled Title null, is expected neither to add an entry nor to replace genel, which the
        // last title check confirms.
        assertEquals(2, notifications.size());
        Notification posted = notifications.getNotification("haber", 0);
        assertEquals("Title haber", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body haber", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.odesis_notify_id), posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannels().get(0).getImportance());
        // The data path uses logo_t as small icon, unlike the notification payload test, which
        // expects ldng_bg.
        assertEquals(R.drawable.logo_t, posted.getSmallIcon().getResId());
        // The tap intent carries the link as the url extra that MainActivity reads.
        assertEquals("https://odesis.example/haber",
                shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("url"));
        // An empty tag falls back to genel, and its title is Title followed by the empty tag.
        assertEquals("Title ", notifications.getNotification("genel", 0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void profilePictureIsDownloadedOnceThenReadFromPreferences() throws Exception {
        File folder = Files.createTempDirectory("odesis").toFile();
        File picture = new File(folder, "42.jpg");
        // A failed download is not cached, so the picture is fetched once it is there.
        receive("missing", Uri.fromFile(picture).toString());
        // The 40 by 30 PNG is written only after the missing attempt, so a height of 30 later
        // proves the picture was fetched on the next try.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        receive("first", Uri.fromFile(picture).toString());
        // With the file gone, and the delete asserted, the second message can only get its 30 px
        // picture from the stored resim_42 value, the key the test expects from the file name
        // 42.jpg.
        assertTrue(picture.delete());
        receive("second", Uri.fromFile(picture).toString());
        // Stores a value that is no picture under the key the broken.jpg address maps to; commit
        // writes it before the message is handled, and the file behind that address does not
        // exist.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("resim_broken", "bm90IGEgcGljdHVyZQ==").commit();
        receive("broken", "file:///nowhere/broken.jpg");
        // Like a phone, BitmapFactory returns null for data that is no picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(folder, "text.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        // Here the file exists but holds text, so only the decoding step fails.
        receive("text", Uri.fromFile(text).toString());
        // A value with no slash in it also gets the placeholder.
        receive("noslash", "nopicture");

        // The successful download left a non-empty entry under resim_42.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("resim_42", "").isEmpty());
        assertEquals(30, icon("first").getHeight());
        assertEquals(30, icon("second").getHeight());
        // The 96 px ldng_bg placeholder, which the notification reduces to 48 px.
        for (String placeholder : new String[]{"missing", "broken", "text", "noslash"})
            assertEquals(48, icon(placeholder).getHeight());
    }

    @Test
    public void notificationPayloadPostsPlainNotificationAndPlaysSound() {
        // The shadow media player only plays data sources it has been told about, so the raw
        // notification sound is registered with a 200 ms duration and no preparation delay.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/notification");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(200, 0));
        // Ring volume is set to 5, so that stream is not silent while the message is handled.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each media player created while the message is handled.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // gcm.n.e set to 1 marks a notification payload, whose title and body travel under the
        // gcm.n keys.
        service.onMessageReceived(new RemoteMessage.Builder("odesis@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Duyuru").addData("gcm.n.body", "Yeni").build());

        // Runs the tasks queued on the main looper, so work the service posted there has finished
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // This path posts with no tag and id 0.
        Notification posted = notifications.getNotification(null, 0);
        assertEquals(1, notifications.size());
        assertEquals("Duyuru", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yeni", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ldng_bg, posted.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.odesis_notify_id), posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannels().get(0).getImportance());
        // The first player created must have reached STARTED, meaning the sound was played.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void newTokenIsNotLogged() {
        // The token must appear in no log message; only the fixed text under NEW_TOKEN is
        // expected.
        service.onNewToken("secret-token");
        assertEquals("token refreshed", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains("secret-token"));
    }

    @Test
    public void tappedNotificationOpensItsLinkInBrowser() throws Exception {
        receive("haber", "nopicture");
        // A second notification is posted before the first is tapped, so the check shows haber's
        // tap intent still holds its own link and was not overwritten by duyuru's.
        receive("duyuru", "nopicture");
        // send records the started activity in the shadow application, and getNextStartedActivity
        // hands that intent to the activity built below.
        notifications.getNotification("haber", 0).contentIntent.send();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView browser = activity.findViewById(R.id.odesis_browser);
        assertEquals("https://odesis.example/haber", shadowOf(browser).getLastLoadedUrl());
    }
}
