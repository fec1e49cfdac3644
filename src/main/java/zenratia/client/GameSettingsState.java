/*
 * The constructor reads the four settings into VersionedHolders, using defaults of music 50,
 * ambient 50, effects 75 and not muted. initialize builds the window's sliders and checkbox once.
 * While the state is enabled, update polls the widget models every frame and passes any edits to
 * the setters; a setter changes its holder and stores the value only when it differs. Other states
 * read the holders through the references created here. onEnable copies the holder values into the
 * widgets and shows the window as a modal popup, and the Close button or setEnabled(false) removes
 * it.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.DebugHudState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The game settings: music, ambient and effects volume (percent) and
 *  mute, kept in the startup settings.  SoundState watches the references
 *  this hands out, so a change is heard at once.  Enabling the state opens
 *  the settings window; it starts disabled.
 */
public class GameSettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);

    /**
     * These keys name the values in the startup settings; renaming them loses the values saved
     * earlier.
     */
    private static final String MUTE = "GameSettingsState.mute";
    private static final String MUSIC_VOLUME = "GameSettingsState.musicVolume";
    private static final String AMBIENT_VOLUME = "GameSettingsState.ambientVolume";
    private static final String EFFECTS_VOLUME = "GameSettingsState.effectsVolume";

    /**
     * The holders are the source of truth; the widgets only show and edit them.
     */
    private VersionedHolder<Boolean> mute;
    private VersionedHolder<Double> musicVolume;
    private VersionedHolder<Double> ambientVolume;
    private VersionedHolder<Double> effectsVolume;

    private boolean centered = true;

    private Container window;
    private Checkbox muteCheck;
    private Slider musicSlider;
    private Slider ambientSlider;
    private Slider effectsSlider;
    /**
     * These track the widget models, separately from the holders' references, so update can tell
     * when the user has changed something.
     */
    private VersionedReference<Boolean> muteCheckRef;
    private VersionedReference<Double> musicSliderRef;
    private VersionedReference<Double> ambientSliderRef;
    private VersionedReference<Double> effectsSliderRef;

    public GameSettingsState() {
        // Starting disabled keeps the window hidden when the state is attached; initialize still
        // builds it then.
        setEnabled(false);

        ZenratiaConfig config = ZenratiaConfig.getInstance();
        this.mute = new VersionedHolder<>(config.getStartupSetting(MUTE, false));
        this.musicVolume = new VersionedHolder<>(config.getStartupSetting(MUSIC_VOLUME, 50.0));
        this.ambientVolume = new VersionedHolder<>(config.getStartupSetting(AMBIENT_VOLUME, 50.0));
        this.effectsVolume = new VersionedHolder<>(config.getStartupSetting(EFFECTS_VOLUME, 75.0));
    }

    public VersionedReference<Boolean> createMuteReference() {
        return mute.createReference();
    }

    public VersionedReference<Double> createMusicVolumeReference() {
        return musicVolume.createReference();
    }

    public VersionedReference<Double> createAmbientVolumeReference() {
        return ambientVolume.createReference();
    }

    public VersionedReference<Double> createEffectsVolumeReference() {
        return effectsVolume.createReference();
    }

    public void setMute( boolean mute ) {
        // updateObject reports a change only when the value differs, so setting the same value
        // again neither bumps the version nor writes the config.
        if( this.mute.updateObject(mute) ) {
            store(MUTE, mute);
        }
    }

    public void setMusicVolume( double volume ) {
        if( musicVolume.updateObject(volume) ) {
            store(MUSIC_VOLUME, volume);
        }
    }

    public void setAmbientVolume( double volume ) {
        if( ambientVolume.updateObject(volume) ) {
            store(AMBIENT_VOLUME, volume);
        }
    }

    public void setEffectsVolume( double volume ) {
        if( effectsVolume.updateObject(volume) ) {
            store(EFFECTS_VOLUME, volume);
        }
    }

    protected void store( String name, Object value ) {
        // Each stored change saves the whole config; dragging a slider stores every distinct value
        // it passes through.
        ZenratiaConfig.getInstance().getStartupSettings().put(name, value);
        ZenratiaConfig.save();
    }

    /**
     *  Centered in the main menu; in game the window sits in the right
     *  half of the screen.
     */
    public void setCentered( boolean centered ) {
        this.centered = centered;
        // While disabled, the position is applied at the next onEnable instead.
        if( isEnabled() ) {
            resetPosition();
        }
    }

    public void toggleHandDrawn() {
        // With true, getState fails if the state is not attached rather than returning null.
        PostProcessingState post = getState(PostProcessingState.class, true);
        post.setHandDrawn(!post.isHandDrawn());
    }

    public void toggleDebugHud() {
        DebugHudState hud = getState(DebugHudState.class, true);
        hud.setEnabled(!hud.isEnabled());
    }

    protected void close() {
        setEnabled(false);
    }

    /**
     * The window is placed by its preferred size, with y as its top edge. For example, on a
     * 1280x720 screen with a 300x200 window, centered gives x = 640 - 150 = 490 and y = 360 + 100
     * = 460; otherwise x = 960 - 150 = 810.
     */
    protected void resetPosition() {
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        Vector3f pref = window.getPreferredSize();
        float x = centered ? screen.x * 0.5f : screen.x * 0.75f;
        x -= pref.x * 0.5f;
        float y = screen.y * 0.5f + pref.y * 0.5f;
        window.setLocalTranslation(x, y, window.getLocalTranslation().z);
    }

    protected Slider createSlider( double value ) {
        // A 0 to 100 range, matching the percent values in the holders.
        Slider slider = new Slider(new DefaultRangedValueModel(0, 100, value));
        Vector3f pref = slider.getPreferredSize();
        // Wide enough to set a volume with the mouse
        slider.setPreferredSize(new Vector3f(Math.max(200, pref.x), pref.y, pref.z));
        return slider;
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Settings", new ElementId("window.title")));

        Container volumes = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)));
        // No background of its own, so the window's background shows through.
        volumes.setBackground(null);

        volumes.addChild(new Label("Music:"));
        // Column 1 puts the slider in the same row as the label added just before it.
        musicSlider = volumes.addChild(createSlider(musicVolume.getObject()), 1);
        volumes.addChild(new Label("Ambient:"));
        ambientSlider = volumes.addChild(createSlider(ambientVolume.getObject()), 1);
        volumes.addChild(new Label("Effects:"));
        effectsSlider = volumes.addChild(createSlider(effectsVolume.getObject()), 1);

        muteCheck = window.addChild(new Checkbox("Mute"));
        muteCheck.setChecked(mute.getObject());

        // CallMethodAction finds close by name, so renaming close breaks the button.
        window.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));

        // The references are created after the initial values are set, so the first update does
        // not treat those values as edits.
        muteCheckRef = muteCheck.getModel().createReference();
        musicSliderRef = musicSlider.getModel().createReference();
        ambientSliderRef = ambientSlider.getModel().createReference();
        effectsSliderRef = effectsSlider.getModel().createReference();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Show what the settings are now, without writing them back
        muteCheck.setChecked(mute.getObject());
        musicSlider.getModel().setValue(musicVolume.getObject());
        ambientSlider.getModel().setValue(ambientVolume.getObject());
        effectsSlider.getModel().setValue(effectsVolume.getObject());
        // Each update() here consumes the version change from the setValue and setChecked calls
        // above, so the next frame finds no edit.
        muteCheckRef.update();
        musicSliderRef.update();
        ambientSliderRef.update();
        effectsSliderRef.update();

        resetPosition();
        // The half-transparent black layer covers the rest of the screen behind the modal window.
        getState(PopupState.class, true).showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
    }

    @Override
    public void update( float tpf ) {
        // Runs only while the state is enabled, meaning only while the window is shown.
        if( muteCheckRef.update() ) {
            setMute(muteCheck.isChecked());
        }
        if( musicSliderRef.update() ) {
            setMusicVolume(musicSlider.getModel().getValue());
        }
        if( ambientSliderRef.update() ) {
            setAmbientVolume(ambientSlider.getModel().getValue());
        }
        if( effectsSliderRef.update() ) {
            setEffectsVolume(effectsSlider.getModel().getValue());
        }
    }

    @Override
    protected void onDisable() {
        // Removes the window and its modal layer, whether closed by the button or by
        // setEnabled(false) from elsewhere.
        getState(PopupState.class, true).closePopup(window);
    }
}
