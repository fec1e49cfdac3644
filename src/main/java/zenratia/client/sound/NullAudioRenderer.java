package zenratia.client.sound;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioParam;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.AudioSource;
import com.jme3.audio.AudioStream;
import com.jme3.audio.Environment;
import com.jme3.audio.Filter;
import com.jme3.audio.Listener;
import com.jme3.audio.ListenerParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The audio renderer Main puts in place when none was created (the "DisableAudio" startup
 * setting, or no sound device). It plays nothing, but keeps each source's status the way a real
 * renderer would: a played source reports Playing until it is stopped or, when it does not loop,
 * until its length has passed. Sound.update() restarts looping sounds once they report Stopped,
 * so a source that never left Stopped would be reloaded every frame.
 */
public class NullAudioRenderer implements AudioRenderer {

    static Logger log = LoggerFactory.getLogger(NullAudioRenderer.class);

    /**
     * Sources that were played and not stopped yet, with the seconds they have played.
     */
    private final Map<AudioSource, Float> playing = new HashMap<>();

    @Override
    public void setListener( Listener listener ) {
    }

    @Override
    public void setEnvironment( Environment env ) {
    }

    @Override
    public void playSourceInstance( AudioSource src ) {
    }

    @Override
    public void playSource( AudioSource src ) {
        if( src.getStatus() != AudioSource.Status.Paused ) {
            playing.put(src, 0f);
        }
        src.setStatus(AudioSource.Status.Playing);
    }

    @Override
    public void pauseSource( AudioSource src ) {
        if( src.getStatus() == AudioSource.Status.Playing ) {
            src.setStatus(AudioSource.Status.Paused);
        }
    }

    @Override
    public void stopSource( AudioSource src ) {
        playing.remove(src);
        src.setStatus(AudioSource.Status.Stopped);
        // Nothing reads a stopped stream again, so its input is released here.
        AudioData data = src.getAudioData();
        if( data instanceof AudioStream ) {
            ((AudioStream)data).close();
        }
    }

    @Override
    public void updateSourceParam( AudioSource src, AudioParam param ) {
    }

    @Override
    public void updateListenerParam( Listener listener, ListenerParam param ) {
    }

    @Override
    public float getSourcePlaybackTime( AudioSource src ) {
        Float time = playing.get(src);
        return time == null ? 0 : time;
    }

    @Override
    public void deleteFilter( Filter filter ) {
    }

    @Override
    public void deleteAudioData( AudioData data ) {
    }

    @Override
    public void initialize() {
        log.info("Audio is disabled: no sound will be heard.");
    }

    @Override
    public void update( float tpf ) {
        for( AudioSource src : new ArrayList<>(playing.keySet()) ) {
            if( src.getStatus() != AudioSource.Status.Playing ) {
                continue;
            }
            float time = playing.get(src) + tpf * src.getPitch();
            playing.put(src, time);
            // A length below zero means the length is unknown, and such a source plays on.
            float length = src.getAudioData().getDuration();
            if( !src.isLooping() && length >= 0 && time >= length ) {
                stopSource(src);
            }
        }
    }

    @Override
    public void pauseAll() {
    }

    @Override
    public void resumeAll() {
    }

    @Override
    public void cleanup() {
        playing.clear();
    }
}
