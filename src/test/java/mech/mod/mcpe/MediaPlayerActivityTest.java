/*
 * Robolectric tests that drive MediaPlayerActivity through its list, its buttons and the
 * notification's broadcasts. Each test then checks the shared player, the screen labels and the
 * notification. setUp clears MusicPlayerHelper's static player and gives every shadow media player
 * a 1000 ms track. It also registers title and artist only for tone_b.wav's asset descriptor. The
 * helpers deliver broadcasts and timed completions on the main looper before any assertion reads
 * state.
 */
package mech.mod.mcpe;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import mech.mod.mcpe.activities.MediaPlayerActivity;
import mech.mod.mcpe.mediaplayer.MusicPlayer;
import mech.mod.mcpe.mediaplayer.MusicPlayerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the player screen as a user does; the notification is read from the NotificationManager
 * shadow. Of the two shipped sounds, only the second (tone_b.wav) is tagged.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    private static final String TITLE = "Second tone";
    private static final String ARTIST = "Tone maker";

    private Application app;
    private MediaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process has no player yet; the sandbox keeps the last test's in the static field.
        Field helperPlayer = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        helperPlayer.setAccessible(true);
        helperPlayer.set(null, null);
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // playback starts as soon as a track is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both assets sit in one file, so the offset alone tells them apart. The key built here
        // then matches the one the retriever builds when the player opens tone_b.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("sounds/tone_b.wav");
        DataSource tagged = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, TITLE);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, ARTIST);
        // setup runs create, start and resume, so the list and buttons exist before any test acts.
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
    }

    private void pick(int position) {
        // Goes through the list's item click listener, which is the activity's onItemClick.
        shadowOf((ListView) activity.findViewById(R.id.sounds)).performItemClick(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MusicPlayer player() {
        return MusicPlayerHelper.getMusicPlayer();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification notification() {
        // Reads the notification posted with id 0, the only one the tests expect.
        return notifications().getNotification(0);
    }

    private int playImage() {
        // Inflates the expanded RemoteViews so that the play icon's source resource shows which
        // state the notification drew.
        ImageView play = notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.notificationPlay);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    /** Sends a notification button's broadcast through the same PendingIntent the notification holds. */
    private void press(String action) throws Exception {
        PendingIntent.getBroadcast(app, 0, new Intent(action), 0).send();
        // Broadcasts are delivered on the main looper, so it is idled before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1500 ms passes one 1000 ms track end but not a second one at 2000 ms, so exactly one
        // completion happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void startListsTheShippedSounds() {
        ListView list = activity.findViewById(R.id.sounds);
        // Exactly two sounds ship under assets/sounds.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("tone_a.wav", list.getAdapter().getItem(0));
        assertEquals("tone_b.wav", list.getAdapter().getItem(1));
        // Before a sound is picked the buttons do nothing.
        for (int id : new int[]{R.id.back, R.id.play, R.id.next, R.id.repeat, R.id.shuffle}) click(id);
        assertNull(player());
        assertEquals("Repeat: off", text(R.id.repeat));
    }

    @Test
    public void pickingASoundPlaysItInTheNotificationAndOnScreen() throws Exception {
        pick(1);
        assertTrue(player().isPlaying());
        assertEquals("Now playing:", shadowOf(notification()).getContentTitle());
        assertEquals(ARTIST + " - " + TITLE, shadowOf(notification()).getContentText());
        assertEquals(TITLE, text(R.id.title));
        assertEquals(ARTIST, text(R.id.artist));
        assertEquals("Pause", text(R.id.play));

        // Back from tone_b (position 1) goes to the untagged tone_a, so the notification falls
        // back to its unknown-artist text.
        click(R.id.back);
        assertEquals("Unknown artist - Unknown track", shadowOf(notification()).getContentText());

        // init again on the same player, with the state checks a device makes.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player().init("tone_b.wav");
        assertTrue(player().isPlaying());
        assertEquals(ARTIST + " - " + TITLE, shadowOf(notification()).getContentText());
    }

    @Test
    public void nextAndBackWrapAtBothEnds() {
        pick(1);
        // Next from the last position 1 wraps to 0, the untagged tone_a, which shows an empty
        // title. Back from 0 wraps to 1.
        click(R.id.next);
        assertEquals("", text(R.id.title));
        click(R.id.back);
        assertEquals(TITLE, text(R.id.title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void playPauseTogglesAndTheWordFollows() {
        pick(0);
        click(R.id.play);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Pause", text(R.id.play));
    }

    @Test
    public void repeatModesAndShuffleAtTheEndOfATrack() {
        pick(1);
        assertEquals("Repeat: off", text(R.id.repeat));
        // With repeat off, the last track ends and the player moves to tone_a but stops, so the
        // label turns to "Play".
        finishTrack();
        assertEquals("", text(R.id.title));
        assertFalse(player().isPlaying());
        assertEquals("Play", text(R.id.play));

        // Next goes from 0 back to tone_b. Two repeat clicks go off to one to all.
        click(R.id.next);
        click(R.id.repeat);
        click(R.id.repeat);
        assertEquals("Repeat: all", text(R.id.repeat));
        click(R.id.play);
        // Under repeat all, tone_b ends, wraps to tone_a and keeps playing.
        finishTrack();
        assertEquals("", text(R.id.title));
        assertTrue(player().isPlaying());

        // From all, two clicks go to off and then one, so tone_a restarts itself and the title
        // stays empty.
        click(R.id.repeat);
        click(R.id.repeat);
        assertEquals("Repeat: one", text(R.id.repeat));
        finishTrack();
        assertEquals("", text(R.id.title));
        assertTrue(player().isPlaying());

        click(R.id.shuffle);
        assertEquals("Shuffle: on", text(R.id.shuffle));
        // With shuffle on, each of 20 next presses must leave the player playing, whichever track
        // is chosen.
        for (int i = 0; i < 20; i++) {
            click(R.id.next);
            assertTrue(player().isPlaying());
        }
    }

    @Test
    public void pickingAnotherSoundReplacesThePlayerAndKeepsItsModes() {
        pick(0);
        MusicPlayer old = player();
        click(R.id.repeat);
        click(R.id.shuffle);
        pick(1);
        // The pick built a new player, stopped the old one and left a single notification.
        assertNotSame(old, player());
        assertFalse(old.isPlaying());
        assertTrue(player().isPlaying());
        assertEquals(1, notifications().size());
        assertEquals(ARTIST + " - " + TITLE, shadowOf(notification()).getContentText());
        // One repeat click from off sets single-track repeat, and that mode, along with shuffle,
        // carried over to the new player.
        assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player().getRepeateMode());
        assertTrue(player().isShuffleEnabled());
    }

    @Test
    public void notificationOpensTheScreenWhichTakesThePlayerAgain() throws Exception {
        pick(1);
        // Sending the content intent is what starts the activity, so the started intent is read
        // from the application shadow.
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), opened.getComponent().getClassName());

        // The new instance's onResume takes the listener back, so a notification press now updates
        // this screen.
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, opened).setup().get();
        assertEquals(TITLE, text(R.id.title));
        assertEquals("Pause", text(R.id.play));
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals("", text(R.id.title));
    }

    @Test
    public void notificationPlayButtonPausesAndResumes() throws Exception {
        pick(1);
        press(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player().isPlaying());
        // The icon shows play while paused and pause while playing.
        assertEquals(R.drawable.play_button_bg, playImage());
        assertEquals("Play", text(R.id.play));
        press(MusicPlayer.WIDGET_BUTTON);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause_button_bg, playImage());
        assertEquals("Pause", text(R.id.play));
    }

    @Test
    public void notificationNextAndBackMoveTheTrack() throws Exception {
        pick(1);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals("", text(R.id.title));
        press(MusicPlayer.WIDGET_BUTTON_BACK);
        assertEquals(TITLE, text(R.id.title));
    }

    @Test
    public void notificationCloseButtonPausesAndRemovesIt() throws Exception {
        pick(1);
        // Close both pauses and cancels the notification. The screen still hears the state change
        // and shows "Play".
        press(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player().isPlaying());
        assertEquals(0, notifications().size());
        assertEquals("Play", text(R.id.play));
    }

    @Test
    public void afterASecondPickOnePressMovesOneTrack() throws Exception {
        // One press must move from tone_b to tone_a, which shows an empty title. Moving two tracks
        // would land back on tone_b and show its title.
        pick(0);
        pick(1);
        press(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals("", text(R.id.title));
    }
}
