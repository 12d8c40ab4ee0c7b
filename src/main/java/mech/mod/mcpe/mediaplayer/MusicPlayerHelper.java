/*
 * Keeps one static MusicPlayer. initMusicPlayer must run before getMusicPlayer returns non-null or
 * stopMusicPlayer works, and each initMusicPlayer call replaces the stored player.
 */
package mech.mod.mcpe.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    /**
     * Single shared MusicPlayer instance, set by initMusicPlayer
     */
    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context) {
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer() {
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }
}
