package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;

import zenratia.client.GameSessionState;
import zenratia.sim.time.WorldTimeSettingsSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world's sky, fog and sun light.  The fog settings exist from
 * construction, so states initialized earlier can take them, and are put on
 * the session blackboard.  About once a second the sun level (the block
 * materials' SunLevel), the sky color and the fog color follow the time of
 * day: full sun from a little after 06:00 to a little before 18:00, dark at
 * night.
 */
public class EnvironmentState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(EnvironmentState.class);

    public static final float FOG_DISTANCE = 200;

    private static final ColorRGBA DAY_SKY = new ColorRGBA(0.55f, 0.7f, 0.9f, 1);
    private static final ColorRGBA NIGHT_SKY = new ColorRGBA(0.02f, 0.03f, 0.08f, 1);
    private static final float NIGHT_SUN = 0.15f;

    private final WorldTimeSettingsSystem timeSettings;
    private final FogSettings fogSettings = new FogSettings(DAY_SKY, FOG_DISTANCE);
    private float nextCheck;
    private float sunLevel = -1;

    public EnvironmentState( WorldTimeSettingsSystem timeSettings ) {
        this.timeSettings = timeSettings;
    }

    public FogSettings getFogSettings() {
        return fogSettings;
    }

    /**
     * The sun from NIGHT_SUN to 1 for the part of the day gone by.
     */
    public static float getSunLevel( double timeOfDay ) {
        float s = FastMath.sin((float)(timeOfDay - 0.25) * FastMath.TWO_PI);
        return FastMath.clamp(NIGHT_SUN + s * 3, NIGHT_SUN, 1);
    }

    @Override
    protected void initialize( Application app ) {
        Blackboard blackboard = getState(GameSessionState.SESSION_BLACKBOARD, BlackboardState.class, true).getBlackboard();
        blackboard.set(FogSettings.class, fogSettings);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        nextCheck = 0;
    }

    @Override
    public void update( float tpf ) {
        nextCheck -= tpf;
        if( nextCheck > 0 ) {
            return;
        }
        nextCheck = 1;
        float sun = getSunLevel(timeSettings.getWorldTime().getTimeOfDay());
        if( Math.abs(sun - sunLevel) < 0.01f ) {
            return;
        }
        sunLevel = sun;
        ColorRGBA sky = new ColorRGBA().interpolateLocal(NIGHT_SKY, DAY_SKY, (sun - NIGHT_SUN) / (1 - NIGHT_SUN));
        getApplication().getViewPort().setBackgroundColor(sky);
        fogSettings.setFogColor(sky);
        for( Material m : getState(GameSessionState.class, true).getBlockMaterials().values() ) {
            if( m.getMaterialDef().getMaterialParam("SunLevel") != null ) {
                m.setFloat("SunLevel", sun);
            }
        }
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().setBackgroundColor(ColorRGBA.Black);
    }
}
