/*
 * Plays a list of Sound assets through this MediaPlayer subclass and mirrors the current track in
 * an ongoing notification. An index into the list picks the track. init, next, back and
 * onCompletion move that index, then open the asset, read title, artist and cover with
 * MediaMetadataRetriever, reset and re-prepare the player, and update a RemoteViews layout.
 * Notification buttons send broadcast actions that the nested SwitchButtonListener passes back to
 * the player through a static listener. The static started flag decides whether the play button
 * pauses or resumes, and whether a newly loaded track starts on its own.
 */
package mech.mod.mcpe.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mech.mod.mcpe.R;
import mech.mod.mcpe.activities.MediaPlayerActivity;
import mech.mod.mcpe.db.tables.items.Sound;
import mech.mod.mcpe.interfaces.OnButtonsClickListener;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {
    /**
     * Index into sounds of the loaded track. It is not checked again when setSounds swaps the
     * list, so a shorter list can leave it out of range.
     */
    private int currentSound = 0;

    /**
     * Holds NO_REPEATE, SINGLE_TRACK_REPEATE or REPEATE_ALL. Only SINGLE_TRACK_REPEATE changes
     * looping, and it is applied again after every reset.
     */
    private int repeateMode = NO_REPEATE;

    /**
     * When true, next, back and onCompletion pick a random index and ignore the repeat mode. The
     * same track can be picked again.
     */
    public boolean shuffleEnabled = false;

    public static final int NO_REPEATE = 0;

    public static final int SINGLE_TRACK_REPEATE = 1;

    public static final int REPEATE_ALL = 2;

    private Random random = new Random();

    private final Context context;

    /**
     * Metadata source for the current track. It is released and replaced on every load.
     */
    private MediaMetadataRetriever mmr;

    private String track;

    private String artist;

    private MusicPlayerListener musicPlayerListener;

    /**
     * Static so the nested receiver can read it, which means every instance shares it. It is true
     * after start or startPlay and false after stop, pause, stopPlay or the end of the list in
     * NO_REPEATE.
     */
    private static boolean started;

    /**
     * Built by setName as "artist - track" and used as the notification text.
     */
    private String name;

    private List<Sound> sounds;

    /**
     * Built only in addNotification16. startPlay and stopPlay post it again, so on API 16+ an
     * earlier start() must have built it.
     */
    private Notification musicNotification;

    private NotificationManager mNotificationManager;

    /**
     * Expanded notification layout. It is changed in place for cover, title, artist and the
     * play/pause icon, and reaches the screen only when the notification is posted again.
     */
    private RemoteViews view;

    /**
     * Opens MediaPlayerActivity from the notification body.
     */
    private PendingIntent resultPendingIntent;

    /**
     * Action strings for the notification buttons. WIDGET_BUTTON toggles play/pause; the others
     * map to next, back and close.
     */
    public static final String WIDGET_BUTTON = "mech.mod.mcpe.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "mech.mod.mcpe.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "mech.mod.mcpe.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "mech.mod.mcpe.WIDGET_BUTTON_CLOSE";


    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<Sound>();
        setLooping(false);
        setOnCompletionListener(this);
        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        // The receiver keeps a single static listener, so the most recently built MusicPlayer
        // receives every button action.
        SwitchButtonListener.setListener(this);
        context.registerReceiver(switchButtonListener, new IntentFilter());


        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds MediaPlayerActivity's declared parents so Back from the opened activity walks up
        // that chain instead of leaving the app.
        stackBuilder.addParentStack(MediaPlayerActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // replaces its extras.
        resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);


    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Single track repeat is handled by looping
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            // Shuffle wins over NO_REPEATE and REPEATE_ALL, so a shuffled list never ends by
            // itself. nextInt throws on an empty list.
            if (shuffleEnabled) {
                currentSound = random.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // Example with 3 sounds ending index 2. NO_REPEATE wraps to 0 with started
                // cleared, so track 0 loads but stays paused. REPEATE_ALL wraps to 0 with started
                // still true, so loadTrack starts it. A mode value outside the three cases matches
                // nothing, and playback just ends.
                switch (repeateMode) {
                    case NO_REPEATE:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            // Must be cleared before loadTrack, because loadTrack starts the new
                            // track whenever started is true.
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                        break;
                    case REPEATE_ALL:
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                        break;
                }
            }
        }
    }

    /**
     * Stores the list by reference; the index is left unchanged.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search that keeps the first match. An id that is not found leaves currentSound as it
     * was.
     */
    private void selectSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }

    }

    /**
     * Method, which creates track name and load track
     *
     * @throws IOException
     */
    private void loadTrack() throws IOException {
        // Sound.getValue() is used as the asset path. Metadata is read before reset so the
        // retriever and the player each get the same descriptor range.
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // The player already holds a source, and setDataSource outside the idle state throws
        // IllegalStateException. reset() also turns looping off, so the repeat mode is set again.
        reset();
        setRepeateMode(repeateMode);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The player keeps its own reference after setDataSource, so the asset descriptor can be
        // closed here.
        afd.close();
        // Synchronous prepare; it blocks the calling thread until the asset is decoded enough to
        // play.
        prepare();
        // Runs before the view texts are set, so placeholder names reach the notification layout.
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // Continues playback only if a track was playing. Otherwise the new track sits prepared
        // and the notification is not reposted.
        if (started) start();
    }

    /**
     * Method for loading the selected audio file from assets folder and starting playback
     *
     * @throws IOException
     */
    public void init(String id) throws IOException {
        // An empty or null id keeps the current index, for example after next or back.
        if (!TextUtils.isEmpty(id)) {
            selectSound(id);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        // Unlike loadTrack, these texts are set before setName, so the view gets the raw metadata
        // values, which may be null.
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // A second init finds a source already set; reset() as in loadTrack.
        reset();
        setRepeateMode(repeateMode);
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        // Full volume on both channels. init always starts playback, whatever the started flag.
        setVolume(1f, 1f);
        setName();
        start();
    }

    /**
     * @return track extended info, here we will get a picture of track,etc
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        // Null before the first load. It is released and replaced on each load, so callers should
        // not keep it across track changes.
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Method, which sets name of track, like a episode description (author and track name)
     */
    public void setName() {
        // Overwrites the fields themselves. Example: artist null and track "Song" gives "Unknown
        // artist - Song".
        if (TextUtils.isEmpty(artist)) artist = "Unknown artist";
        if (TextUtils.isEmpty(track)) track = "Unknown track";
        name = artist + " - " + track;
    }

    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        // Every value other than SINGLE_TRACK_REPEATE turns looping off. With looping on,
        // MediaPlayer repeats internally and onCompletion does not fire.
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);

                break;
            default:
                setLooping(false);

                break;
        }
    }

    /**
     * Method, which turns shuffle on and off
     */
    public void enableShuffleRepeate(boolean enabled) {
        shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    @Override
    public void start() {
        // Each call rebuilds and posts notification id 0, replacing any earlier one. The simple
        // version is used below API 16, and the one with RemoteViews buttons from 16 up.
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            addNotification();
        else addNotification16();
        started = true;
    }

    /**
     * Notification for API 16 and higher
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        // All four PendingIntents use request code 0. Their different actions keep them distinct,
        // so each button fires its own action.
        Intent playIntent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        Intent nextIntent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        Intent closeIntent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        Intent backIntent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, backIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true).build();
        // The player is playing at this point, so the toggle shows the pause icon.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // bigContentView is the expanded layout; the collapsed notification shows only title and
        // text.
        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Notification for API below 16
     */
    private void addNotification() {
        // The pre-16 notification has no buttons, only the tap that opens the activity.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app has posted, not just id 0. The icon change
        // only prepares the view for the next post.
        mNotificationManager.cancelAll();
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;

    }

    /**
     * This is the close button's action: it removes the notification, pauses, and reports
     * paused=true. stopPlay instead keeps the notification.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;

    }


    public static class SwitchButtonListener extends BroadcastReceiver {
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener onButtonsClickListener) {
            clickListener = onButtonsClickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The play button toggles on the shared started flag: stopPlay if playing, startPlay
            // otherwise.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) clickListener.stopPlay();
                } else {
                    if (clickListener != null) clickListener.startPlay();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) clickListener.next();
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) clickListener.back();
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) clickListener.pause();
            }

            Log.d("BUTTON_INTENT", intent.getAction());
        }

    }

    @Override
    public void next() {
        // Wraps around in every repeat mode. Example: 3 sounds at index 2 goes to 0.
        // onTrackChanged fires even if the load failed.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());

        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();

    }

    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());

        } else {
            // Example: index 0 with 3 sounds goes to index 2.
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();

    }

    @Override
    public void startPlay() {
        // Calls super.start rather than this.start, so the existing notification is reposted with
        // the pause icon instead of being rebuilt.
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;

    }

    @Override
    public void stopPlay() {
        // Calls super.pause rather than this.pause, so the notification stays and shows the play
        // icon.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;

    }

    /**
     * onTrackChanged follows a track change. onStateChanged gets true from pause and stopPlay, and
     * false from startPlay.
     */
    public interface MusicPlayerListener {
        void onTrackChanged();

        void onStateChanged(boolean paused);
    }
}
