/*
 * An app state that plays music, effects and ambient sounds by name, turning names into asset
 * paths through registered aliases. Every started sound goes into activeSounds. Music and ambient
 * sounds are also held in their own fields so onDisable can stop them and onEnable can fade them
 * back in. Base volumes come from GameSettingsState's mute and volume references, which update
 * polls each frame before pushing new values to all active sounds. Fades are AnimationState tweens
 * that set a Sound's volume and can remove it at the end. initialize must run before fades or
 * update, because it creates anim and the references.
 */
package zenratia.client.sound;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetNotFoundException;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioKey;
import com.jme3.audio.AudioNode;
import com.jme3.util.SafeArrayList;
import com.simsilica.lemur.anim.AbstractTween;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.Tween;
import com.simsilica.lemur.core.VersionedReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import zenratia.client.GameSettingsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A simple state for controlling the playing of sound.
 *
 */
public class SoundState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundState.class);

    private AnimationState anim;
    /**
     * Names without an alias are used directly as asset paths.
     */
    private Map<String, String> soundAliases = new HashMap<>();

    private Sound music;
    private List<Sound> ambient = new ArrayList<>();

    /**
     * Loops iterate the array from getArray(), so removeSound can change this list mid-loop
     * without disturbing the iteration.
     */
    private SafeArrayList<Sound> activeSounds
            = new SafeArrayList<>(Sound.class);

    private VersionedReference<Boolean> muteRef;
    private VersionedReference<Double> musicVolumeRef;
    private VersionedReference<Double> ambientVolumeRef;
    private VersionedReference<Double> effectVolumeRef;

    private AmbientSound ambientSound;

    private float baseAmbientVolume;

    public void registerSound( String soundName, String asset ) {
        soundAliases.put(soundName, asset);
    }

    public boolean isPlaying( String soundName ) {
        for( Sound sound : activeSounds ) {
            if( Objects.equals(soundName, sound.getName()) )
                return true;
        }
        return false;
    }

    protected String getAsset( String soundName ) {
        String asset = soundAliases.get(soundName);
        return asset == null ? soundName : asset;
    }

    public Sound playMusic( String soundName ) {
        return playMusic(soundName, 1);
    }

    public Sound playMusic( String soundName, float crossFade ) {

        // Look up the audio path
        String asset = getAsset(soundName);

        if( this.music != null ) {
            // Fade out
            // We want the currently playing music to fade out and also
            // that we want the music object replaced before the fadeout is done
            // and that we want the music player completely removed after it is...
            stop(this.music.getName(), crossFade);
        }
        // The new Sound is added only after stop(). Replaying the same name therefore fades out
        // the old track without catching the new one.
        this.music = new Sound(SoundType.Music, soundName, true, new AudioFactory(asset));
        music.setBaseVolume(getMusicVolume());
        activeSounds.add(music);
        if( isInitialized() ) {
            // Fades in from silence to full over crossFade seconds and keeps the sound afterwards.
            // Before initialization the music is only recorded, and onEnable starts it later.
            anim.add(new VolumeTween(music, 0, 1, crossFade, false));
            music.setVolume(0);
            music.play();
        }

        return music;
    }

    /**
     * Gives 0 before initialize has set muteRef, or while muted. Settings are percentages, so 75
     * becomes 0.75.
     */
    protected float getMusicVolume() {
        if( muteRef == null || muteRef.get() )
            return 0;
        return (float)(musicVolumeRef.get() / 100.0);
    }

    protected float getAmbientVolume() {
        if( muteRef == null || muteRef.get() )
            return 0;
        return (float)(ambientVolumeRef.get() / 100.0);
    }

    protected float getEffectsVolume() {
        if( muteRef == null || muteRef.get() )
            return 0;
        return (float)(effectVolumeRef.get() / 100.0);
    }

    protected void resetBaseVolumes() {

        baseAmbientVolume = getAmbientVolume();

        // Pushes the current settings to each sound according to its type.
        for( Sound sound : activeSounds.getArray() ) {
            switch( sound.getType() ) {
                case Music:
                    sound.setBaseVolume(getMusicVolume());
                    break;
                case Ambient:
                    sound.setBaseVolume(baseAmbientVolume);
                    break;
                case Effect:
                    sound.setBaseVolume(getEffectsVolume());
                    break;
            }
        }
    }

    public Sound playEffect( String soundName ) {

        if( log.isTraceEnabled() )
            log.trace("playEffect(" + soundName + ")");

        // Look up the audio path
        String asset = getAsset(soundName);

        // Effects never loop. An effect requested before initialization is never played, and the
        // first update removes it because it is neither playing nor looping.
        Sound sound = new Sound(SoundType.Effect, soundName, false, new AudioFactory(asset));

        sound.setBaseVolume(getEffectsVolume());
        activeSounds.add(sound);
        if( isInitialized() )
            sound.play();

        return sound;
    }

    public Sound playAmbient( String soundName ) {
        return playAmbient(soundName, 1);
    }

    public Sound playAmbient( String soundName, float fadeLength ) {
        // Look up the audio path
        String asset = getAsset(soundName);

        // Ambient sounds are created non-looping, so they play once and update drops them when
        // they finish.
        Sound sound = new Sound(SoundType.Ambient, soundName, false,
                                new AudioFactory(asset));
        sound.setBaseVolume(getAmbientVolume());
        activeSounds.add(sound);
        ambient.add(sound);
        if( isInitialized() ) {
            // A fadeLength of zero or less starts the sound at full volume with no tween.
            if( fadeLength > 0 ) {
                anim.add(new VolumeTween(sound, 0, 1, fadeLength, false));
                sound.setVolume(0);
            }
            sound.play();
        }
        return sound;
    }

    public void stopAll() {
        stopAll(1);
    }

    /**
     *  Stops all active sounds.  A fade out animation of fadeLength
     *  is started for each sound and the sound is removed when the
     *  animation is done.
     */
    public void stopAll( float fadeLength ) {

        // Stop everything
        for( Sound sound : activeSounds.getArray() ) {
            // Do a quick animation to remove it
            anim.add(new VolumeTween(sound, fadeLength));
        }
        // The lists are cleared at once, but the fading sounds stay in activeSounds until their
        // tweens reach the end and call removeSound.
        ambient.clear();
        this.music = null;
    }

    public void stop( String soundName ) {
        stop(soundName, 1);
    }

    public void stop( String soundName, float fadeLength ) {
        // Remove it from lists
        Sound found = null;
        // Every active sound with this name is faded out, not just the first. found ends up as the
        // last match.
        for( Sound sound : activeSounds.getArray() ) {
            if( Objects.equals(soundName, sound.getName()) ) {
                // Do a quick animation to remove it, or remove it at once when nothing plays yet
                if( isInitialized() ) {
                    anim.add(new VolumeTween(sound, fadeLength));
                } else {
                    removeSound(sound);
                }
                found = sound;
            }
        }
        if( found == null )
            return;

        switch( found.getType() ) {
            case Music:
                // The field is cleared only if the matched sound is the current music, so a newer
                // track is left alone.
                if( found == this.music )
                    this.music = null;
                break;
            case Ambient:
                ambient.remove(found);
                break;
        }
    }

    /**
     * Called from update, from stop and from finished tweens. Removing from a list that does not
     * hold the sound has no effect, so any sound type can be passed.
     */
    protected void removeSound( Sound sound ) {
        if( log.isTraceEnabled() )
            log.trace("removeSound(" + sound + ")");

        // Stop it
        sound.stop();

        // Remove it from all of the places
        activeSounds.remove(sound);
        if( music == sound )
            music = null;
        ambient.remove(sound);
    }

    public AmbientSound getAmbientSound() {
        return ambientSound;
    }

    @Override
    protected void initialize( Application app ) {

        // The true flag makes a missing state an error instead of a null field.
        this.anim = getState(AnimationState.class, true);
        this.muteRef
                = getState(GameSettingsState.class, true).createMuteReference();
        this.musicVolumeRef
                = getState(GameSettingsState.class, true).createMusicVolumeReference();
        this.ambientVolumeRef
                = getState(GameSettingsState.class, true).createAmbientVolumeReference();
        this.effectVolumeRef
                = getState(GameSettingsState.class, true).createEffectsVolumeReference();

        this.ambientSound = new AmbientSound(this);

        // Reads the ambient level now that the references exist. Before this point the volume
        // getters give 0.
        this.baseAmbientVolume = getAmbientVolume();
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {

        // In case the settings have changed
        resetBaseVolumes();

        // Any sound that was paused should be restarted
        if( music != null && !music.isPlaying() ) {
            // onDisable discarded this node, so the music restarts from the beginning with a
            // one-second fade-in.
            anim.add(new VolumeTween(music, 0, 1, 1, false));
            music.setVolume(0);
            music.play();
        }
        for( Sound sound : ambient ) {
            if( !sound.isPlaying() ) {
                anim.add(new VolumeTween(sound, 0, 1, 1, false));
                sound.setVolume(0);
                sound.play();
            }
        }
    }

    @Override
    public void update( float tpf ) {

        // Separate if statements, rather than a short-circuit ||, make every reference call
        // update() and record its change in the same frame.
        boolean baseVolumeChanged = false;

        // Check the settings
        if( musicVolumeRef.update() )
            baseVolumeChanged = true;
        if( ambientVolumeRef.update() )
            baseVolumeChanged = true;
        if( effectVolumeRef.update() )
            baseVolumeChanged = true;
        if( muteRef.update() )
            baseVolumeChanged = true;

        if( baseVolumeChanged ) {
            resetBaseVolumes();
        }

        // Check for sounds that are finished
        for( Sound sound : activeSounds.getArray() ) {
            // Lets a stopped looping sound restart before the check below. That check keeps
            // looping sounds and removes finished or playerless one-shots.
            sound.update();

            if( !sound.isPlaying() && !sound.isLooping() )
                removeSound(sound);
        }

        // Let the ambient player check for when to start sounds.
        ambientSound.update(1.0);
    }

    @Override
    protected void onDisable() {
        // Only music and ambient sounds are stopped here, while effects keep playing. The stopped
        // sounds stay tracked so onEnable can restart them.
        if( music != null )
            music.stop();
        for( Sound sound : ambient ) {
            sound.stop();
        }
    }

    /**
     * Supplies a Sound's player. Missing assets are logged and give null, which Sound treats as
     * nothing to play.
     */
    protected class AudioFactory implements Supplier<AudioNode> {

        private AudioKey key;

        public AudioFactory( String asset ) {
            // By default it streams the audio and does not cache it.
            this(asset, true, false);
        }

        public AudioFactory( String asset, boolean streaming, boolean cached ) {
            this(new AudioKey(asset, streaming, cached));
        }

        public AudioFactory( AudioKey key ) {
            this.key = key;
        }

        @Override
        public AudioNode get() {
            try {
                AudioData data = getApplication().getAssetManager().loadAudio(key);
                AudioNode node = new AudioNode(data, key);
                // The node is non-positional, so it plays at the same level wherever the listener
                // is.
                node.setPositional(false);
                return node;
            } catch( AssetNotFoundException e ) {
                log.error("Asset not found:" + key, e);
                return null;
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[key:" + key + "]";
        }
    }

    /**
     * Fades a sound linearly between two volume factors over the tween length and can remove the
     * sound at the end.
     */
    protected class VolumeTween extends AbstractTween {
        private Sound sound;
        private float startVolume;
        private float endVolume;
        private boolean removeWhenDone;

        public VolumeTween( Sound sound, float length ) {
            // Fades from the current volume to silence and removes the sound when done. This is
            // the form used by stop and stopAll.
            this(sound, 0, length, true);
        }

        public VolumeTween( Sound sound, float endVolume, float length, boolean removeWhenDone ) {
            // The start volume is read when the tween is built, not when it first runs.
            this(sound, sound.getVolume(), endVolume, length, removeWhenDone);
        }

        public VolumeTween( Sound sound, float startVolume, float endVolume, float length, boolean removeWhenDone ) {
            super(length);
            this.sound = sound;
            this.startVolume = startVolume;
            this.endVolume = endVolume;
            this.removeWhenDone = removeWhenDone;

            if( log.isTraceEnabled() ) {
                log.trace("VolumeTween(" + sound
                          + ", " + startVolume
                          + ", " + endVolume
                          + ", " + length
                          + ", " + removeWhenDone
                          + ")");
            }
        }

        protected void doInterpolate( double t ) {
            // Linear mix of the two factors. With a start of 1 and an end of 0, t = 0.25 gives v =
            // 0.75.
            double v = (1 - t) * startVolume + t * endVolume;
            if( log.isTraceEnabled() ) {
                log.trace("t:" + t + "  v:" + v);
            }
            sound.setVolume((float)v);

            // At the end of the fade, removeSound stops the node and drops the sound from every
            // list.
            if( removeWhenDone && t >= 1 )
                removeSound(sound);
        }
    }
}
