/*
 * Wraps one audio clip whose AudioNode player is built lazily from the supplied factory on the
 * first play. The effective volume is baseVolume times volume, for example 0.8 × 0.5 = 0.4. It is
 * pushed to the player whenever either factor changes and when a new player is created. stop and
 * update discard the player, so the next play builds a fresh node from the factory. Looping works
 * only when update is called regularly: update notices the Stopped status and calls play again.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks a single audio clip... whether music, effect,
 *  or ambient.
 *
 */
public class Sound {
    static Logger log = LoggerFactory.getLogger(Sound.class);

    private SoundType type;
    private String name;
    private boolean looping;
    private AudioNode player;
    /**
     * The per-sound factor starts at 1, while baseVolume starts at 0. A sound stays silent until
     * setBaseVolume gives it a level.
     */
    private float volume = 1;
    private float baseVolume;
    private Supplier<AudioNode> factory;

    public Sound( SoundType type, String name, boolean looping, Supplier<AudioNode> factory ) {
        this.type = type;
        this.name = name;
        this.looping = looping;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    public SoundType getType() {
        return type;
    }

    public void setBaseVolume( float f ) {
        if( log.isTraceEnabled() )
            log.trace("setBaseVolume(" + f + ")");
        this.baseVolume = f;
        resetVolume();
    }

    /**
     * Does nothing without a player. getPlayer calls this again after creating one, so volumes set
     * earlier still take effect.
     */
    protected void resetVolume() {
        if( player != null )
            player.setVolume(baseVolume * volume );
    }

    public float getBaseVolume() {
        return baseVolume;
    }

    public Sound setVolume( float f ) {
        if( log.isTraceEnabled() )
            log.trace("setVolume(" + f + ")");
        this.volume = f;
        resetVolume();
        return this;
    }

    public float getVolume() {
        return volume;
    }

    public Sound setLooping( boolean f ) {
        this.looping = f;
        return this;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * If the factory returns null, player stays null and the next call asks the factory again.
     */
    protected AudioNode getPlayer() {
        if( player == null ) {
            player = factory.get();
            if( log.isTraceEnabled() )
                log.trace("player created, setting volume to:" + volume);
            resetVolume();
        }
        return player;
    }

    public void play() {
        // Start it up
        if( log.isTraceEnabled() )
            log.trace("play()");
        AudioNode player = getPlayer();
        // A missing player means the factory could not supply a node, so play does nothing.
        if( player == null )
            return;
        if( log.isTraceEnabled() ) {
            log.trace("playing:" + name + "  baseVolume:" + baseVolume
                      + "  volume:" + volume);
        }
        player.setVolume(baseVolume * volume);
        player.play();
        if( log.isTraceEnabled() )
            log.trace("setting volume to:" + (baseVolume * volume));
        player.setVolume(baseVolume * volume);
    }

    public boolean isPlaying() {
        if( player == null )
            return false;
        return player.getStatus() == AudioSource.Status.Playing;
    }

    public void stop() {
        if( player != null ) {
            player.stop();
            // Discarding the node makes a later play() start from the beginning with a new node.
            player = null;
        }
    }

    public void update() {
        // Restart it if need be
        if( player == null )
            return;
        // A finished node is dropped. For a looping sound, play() then creates and starts a fresh
        // node through getPlayer.
        if( player.getStatus() == AudioSource.Status.Stopped ) {
            // Remove it from the player list
            player = null;
            if( looping ) {
                if( log.isTraceEnabled() )
                    log.trace("restarting");
                play();
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type:" + type
                + ", looping:" + looping
                + ", factory:" + factory + "]";
    }
}
