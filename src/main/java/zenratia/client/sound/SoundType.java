package zenratia.client.sound;

/**
 * The volume category of a sound. SoundState gives each category its own base volume from the
 * game settings (music, ambient and effects volume).
 */
public enum SoundType {
    Music,
    Ambient,
    Effect
}
