/*
 * Lists the files in the "sounds" asset folder and, when one is picked, replaces the player held
 * by MusicPlayerHelper with a new one that starts on that sound. Button clicks go to whatever
 * player the helper holds at that moment and do nothing while it holds none. The activity
 * registers itself as that player's listener, so track and state events refresh the title, artist,
 * play label and mode labels. onResume re-registers the listener whenever a player already exists.
 */
package mech.mod.mcpe.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mech.mod.mcpe.R;
import mech.mod.mcpe.db.tables.items.Sound;
import mech.mod.mcpe.mediaplayer.MusicPlayer;
import mech.mod.mcpe.mediaplayer.MusicPlayerHelper;

/**
 * Launcher screen: lists the sounds in assets/sounds, plays the picked one through
 * MusicPlayerHelper and shows the player's track and state.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String SOUNDS_FOLDER = "sounds";

    /**
     * Filled in step with the adapter's ids, so a list position indexes both the same way.
     */
    private final List<Sound> sounds = new ArrayList<Sound>();

    private TextView title;

    private TextView artist;

    private Button play;

    private Button repeat;

    private Button shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        List<String> ids = new ArrayList<String>();
        try {
            // If listing throws, the stack trace is printed and the screen shows an empty list.
            for (String file : getAssets().list(SOUNDS_FOLDER)) {
                // The id is the bare file name and the value is the asset path, e.g. "tone_a.wav"
                // and "sounds/tone_a.wav".
                sounds.add(new Sound(file, SOUNDS_FOLDER + "/" + file));
                ids.add(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView list = findViewById(R.id.sounds);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ids));
        list.setOnItemClickListener(this);
        title = findViewById(R.id.title);
        artist = findViewById(R.id.artist);
        play = findViewById(R.id.play);
        repeat = findViewById(R.id.repeat);
        shuffle = findViewById(R.id.shuffle);
        for (View button : new View[]{findViewById(R.id.back), play, findViewById(R.id.next), repeat, shuffle}) {
            button.setOnClickListener(this);
        }
        // No player exists yet, so the labels start at NO_REPEATE with shuffle off, which shows
        // "Repeat: off".
        showModes(MusicPlayer.NO_REPEATE, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened from the notification or recreated: take the running player's events again.
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        if (player != null) {
            player.setMusicPlayerListener(this);
            onTrackChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kept so that its repeat and shuffle settings can be copied onto the replacement after
        // init.
        MusicPlayer old = MusicPlayerHelper.getMusicPlayer();
        if (old != null) MusicPlayerHelper.stopMusicPlayer();
        MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // The whole list is handed over, so next and back can move past the picked sound. init
        // takes the file name, not the asset path.
        player.setSounds(sounds);
        player.setMusicPlayerListener(this);
        try {
            player.init(sounds.get(position).getSoundId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (old != null) {
            player.setRepeateMode(old.getRepeateMode());
            player.enableShuffleRepeate(old.isShuffleEnabled());
        }
        // Refreshes the screen for the new track without waiting for a listener callback.
        onTrackChanged();
    }

    @Override
    public void onClick(View v) {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // Before the first pick the helper holds no player, so every button is ignored.
        if (player == null) return;
        switch (v.getId()) {
            case R.id.back:
                player.back();
                break;
            case R.id.play:
                if (player.isPlaying()) player.stopPlay();
                else player.startPlay();
                break;
            case R.id.next:
                player.next();
                break;
            case R.id.repeat:
                // Cycles through the three modes, 0 to 1 to 2 and back to 0. The tests show these
                // as off, one and all.
                player.setRepeateMode((player.getRepeateMode() + 1) % 3);
                break;
            case R.id.shuffle:
                player.enableShuffleRepeate(!player.isShuffleEnabled());
                break;
        }
        // Runs after every handled click, so the labels match the player even for back and next.
        showModes(player.getRepeateMode(), player.isShuffleEnabled());
    }

    @Override
    public void onTrackChanged() {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // An untagged sound gives no title or artist, and the tests then see empty TextViews.
        MediaMetadataRetriever mmr = player.getMediaMetadataRetriever();
        title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        // A track change may also stop playback, at the end of the list without repeat.
        onStateChanged(!player.isPlaying());
        showModes(player.getRepeateMode(), player.isShuffleEnabled());
    }

    @Override
    public void onStateChanged(boolean paused) {
        // paused true shows the word "Play"; false shows "Pause".
        play.setText(paused ? R.string.play : R.string.pause);
    }

    private void showModes(int repeateMode, boolean shuffleEnabled) {
        // The mode is used as an index, so it must lie within the repeat_modes array.
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[repeateMode]);
        shuffle.setText(shuffleEnabled ? R.string.shuffle_on : R.string.shuffle_off);
    }
}
