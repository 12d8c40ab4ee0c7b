package mech.mod.mcpe.db.tables.items;

/**
 * One playable sound: its id and the asset path that MusicPlayer opens.
 */
public class Sound {
    private final String soundId;

    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    /**
     * @return path of the sound inside the app's assets
     */
    public String getValue() {
        return value;
    }
}
