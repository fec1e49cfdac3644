package zenratia.client.sound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ambient player that SoundState polls once a frame to check when to start ambient sounds.
 * Nothing in the client schedules ambient sounds through it yet (the main menu starts its fire
 * loop straight through SoundState.playAmbient()), so each check finds nothing to start.
 */
public class AmbientSound {

    static Logger log = LoggerFactory.getLogger(AmbientSound.class);

    private final SoundState sounds;

    public AmbientSound( SoundState sounds ) {
        this.sounds = sounds;
    }

    /**
     * Called by SoundState.update() every frame with 1.0.
     */
    public void update( double level ) {
        // No ambient sounds are scheduled, so there is nothing to start.
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[sounds:" + sounds + "]";
    }
}
