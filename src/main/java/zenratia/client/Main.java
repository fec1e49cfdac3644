/*
 * Starts the client and runs it as a jME application. main() either takes the legacy path, which
 * builds AppSettings by hand and lets jME show its own settings dialog, or opens a splash window
 * whose callback calls startGame with the chosen settings. Both paths build a Main that attaches a
 * fixed list of app states, including three job pools sized from static fields. simpleInitApp
 * saves the chosen display settings, writes a system report and wires Lemur input and styles. Each
 * frame is tagged in the logging MDC and checked for lag, and handleError shows a dialog once any
 * hosted game systems have shut down.
 */
package zenratia.client;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.lemur.style.Styles;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;
import com.simsilica.util.LogAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import zenratia.SystemInfo;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.NetworkState;
import zenratia.client.opengl.DisplaySettings;
import zenratia.client.opengl.lwjgl2.Lwjgl2DisplayModeProvider;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Main extends SimpleApplication {

    static Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Relative path, so the system report lands in the process's working directory each time
     * simpleInitApp runs.
     */
    private static final File SYSTEM_INFO = new File("system-info.txt");
 
    /**
     * Worker pool sizes read by the constructor when it builds the JobStates. The initial values
     * 4, 4 and 2 apply unless setupConfig has already replaced them, and only legacyMain calls it
     * here.
     */
    private static int regularPoolSize = 4;       
    private static int priorityPoolSize = 4;
    private static int backgroundPoolSize = 2;
  
    /**
     * A TreeMap, so entries stay sorted by key. It holds the startup settings plus the computed
     * thread counts and is handed to SystemInfo for the report.
     */
    private static Map<String, Object> configSettings = new TreeMap<>();
    /**
     * Null on the legacy path; when set, simpleInitApp saves it to the config as JSON.
     */
    private DisplaySettings displaySettings;
  
    public static void main( String... args )
        throws Exception
    {
        // Set before any window is created so Swing UI shown later uses the platform look and
        // feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
        
        // Redirect JUL and other loggers through SLF4J
        LogAdapter.initialize();
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        
        // Defaults to false, so the splash path runs unless the setting is turned on.
        boolean useLegacyDialog = config.getStartupSetting("settings.legacy.dialog.enabled", false);
        if (useLegacyDialog) {  
            legacyMain(args);
            return;
        }        
        
        SplashWindow splash = new SplashWindow(new Lwjgl2DisplayModeProvider());

        // Continue with "startGame()" when the splash window decides
        // we're ready to start up.
        splash.popup(()->startGame(splash.getAppSettings(), splash.getDisplaySettings()));                                    
    }
 
    /**
     * Copies the startup settings, then scales each pool by the core count with a floor. With 8
     * cores and the default factors: regular round(2.0)=2, priority max(3, round(4.0))=4,
     * background 2. With 2 cores: regular round(0.5)=1, priority max(3, 1)=3, background 1.
     */
    protected static void setupConfig() {
 
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        configSettings.putAll(config.getStartupSettings());
 
        int cores = Runtime.getRuntime().availableProcessors();  
        double regularFactor = config.getStartupSettingDouble("PoolSize.RegularScale", 0.25);
        double priorityFactor = config.getStartupSettingDouble("PoolSize.PriorityScale", 0.50);
        double backgroundFactor = config.getStartupSettingDouble("PoolSize.BackgroundScale", 0.25);
        
        // Math.round on a double yields a long, hence the int cast after max.
        regularPoolSize = (int)Math.max(1, Math.round(regularFactor * cores));
        priorityPoolSize = (int)Math.max(3, Math.round(priorityFactor * cores));
        backgroundPoolSize = (int)Math.max(1, Math.round(backgroundFactor * cores));
        
        // Recorded so the system report shows the thread counts actually chosen.
        configSettings.put("threadCount[regular]", regularPoolSize);
        configSettings.put("threadCount[priority]", priorityPoolSize);
        configSettings.put("threadCount[background]", backgroundPoolSize);
        
    }
    
    /**
     * Loads four window icon sizes. A missing resource or a decode failure is only logged, and
     * setIcons is reached only after all four reads succeed, so the settings keep their previous
     * icons.
     */
    protected static void setupIcons( AppSettings settings ) {
        try {
            BufferedImage[] icons = new BufferedImage[4];
            icons[0] = ImageIO.read(Main.class.getResource("/Interface/dragon-128.png"));
            icons[1] = ImageIO.read(Main.class.getResource("/Interface/dragon-16.png"));
            icons[2] = ImageIO.read(Main.class.getResource("/Interface/dragon-32.png"));
            icons[3] = ImageIO.read(Main.class.getResource("/Interface/dragon-64.png"));
            settings.setIcons(icons);
        } catch( Exception e ) {
            log.warn("Error loading window icons", e);
        }
    }
 
    /**
     * The defaults set before load() apply only when no stored settings replace them. Everything
     * set after load() (title, joysticks, icons, audio) overrides stored values. The settings
     * dialog is not turned off here, so jME shows it on start.
     */
    protected static void legacyMain( String... args )
        throws Exception
    {
        setupConfig(); 


        AppSettings settings = new AppSettings(true);
        settings.setWidth(1280);
        settings.setHeight(720);
        settings.setVSync(true);
        
        
        // Note: UI images may look blown out with sRGB gamma corrected
        // buffers, so it is turned off.
        settings.setGammaCorrection(false);
 
       
        settings.load("Zenratia");
                
        settings.setTitle("Zenratia");                 
        
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        boolean enableJoysticks = config.getStartupSetting("joysticks.enabled", true); 
        settings.setUseJoysticks(enableJoysticks);
        log.info("joysticks enabled:" + enableJoysticks);        
         
        settings.setSettingsDialogImage("/Interface/zenratia-test-title.png");
        
        setupIcons(settings);

        // A null audio renderer means jME creates no audio device; initialize() then substitutes a
        // NullAudioRenderer.
        Boolean disableAudio = config.getStartupSetting("DisableAudio", Boolean.FALSE);
        if( disableAudio ) {
            settings.setAudioRenderer(null);
        }
        log.info("audio renderer:" + settings.getAudioRenderer());
 
        // No DisplaySettings on this path, so simpleInitApp skips saving them.
        Main main = new Main(null);
        main.setSettings(settings); 
        main.start();        
    }

    /**
     * Runs from the splash window's callback. The splash has already chosen the settings, so jME's
     * own settings dialog is suppressed.
     */
    protected static void startGame( AppSettings settings, DisplaySettings displaySettings ) {
        log.info("startGame()");
        
        settings.setTitle("Zenratia");                 

        setupIcons(settings);        

        Main main = new Main(displaySettings);
        main.setSettings(settings);
        main.setShowSettings(false);
        main.start();        
    }
    
    /**
     * The states are attached in this order. regularPoolSize, priorityPoolSize and
     * backgroundPoolSize are read now, so any change made after construction has no effect. The
     * screenshot index is seeded from the current time, so shot numbers continue to differ across
     * runs.
     */
    public Main( DisplaySettings displaySettings ) {
        super( new StatsAppState(), 
               new DebugKeysAppState(),
               new BasicProfilerState(false),
               new ConfigurationState(),
               new BlackboardState("global"),                               
               new GuiState(),
               new PerspectiveGuiState(),
               new PostProcessingState(),
               new OptionPanelState(),
               new DebugHudState(),
               new MemoryDebugState(),
               new CommandConsoleState(),                              
               new MessageState(),               
               new NetworkState(),
               new MainMenuState(),  
               new GameSettingsState(),                 
               new SoundState(),                             
               new JobState("regularWorkers", regularPoolSize, 1),
               new JobState("priorityWorkers", priorityPoolSize, 1),
               new JobState("backgroundWorkers", backgroundPoolSize, 1),
               new ProgressState(),
               new com.simsilica.mworld.view.ProgressState(),                             
               new ScreenshotAppState("", System.currentTimeMillis()),
               new ScreenShotEffectState() );
               
        this.displaySettings = displaySettings;               
    }

    /**
     * super.initialize() sets up audio from the settings and then calls simpleInitApp. The null
     * renderer is installed afterwards, so states that use the audio renderer get a non-null
     * object when audio was disabled.
     */
    @Override
    public void initialize() {
    
        super.initialize();

        // Force a null audio renderer if we need one.
        if( audioRenderer == null ) {
            initNullAudio();
        }                   
    }    

    protected void initNullAudio() {        
        log.info("Need to initialize a null audio renderer...");
        audioRenderer = new NullAudioRenderer();
    }
    
    public void simpleInitApp() {
 
        // Saves the chosen display settings as JSON under the startup settings and writes the
        // config. A failure is only logged, so startup continues with the settings already in use.
        if( displaySettings != null ) {
            try {
                ZenratiaConfig config = ZenratiaConfig.getInstance();
                String json = ZenratiaConfig.toJson(displaySettings);
                config.getStartupSettings().put("settings.displaySettings", json);
                ZenratiaConfig.save();
            } catch( Exception e ) {
                log.error("Error updating settings", e);
            }
        }
                        
                
        // Removing the default exit mapping keeps Escape from closing the application.
        if( inputManager.hasMapping("SIMPLEAPP_Exit") ) {        
            inputManager.deleteMapping("SIMPLEAPP_Exit");
        }
        
        // Needs the live context, so it can only run once the display exists.
        SystemInfo.initialize(getContext(), configSettings)
                  .write(SYSTEM_INFO);
        
        // Keeps the game running in the background and hides jME's own FPS and stats overlays.
        setPauseOnLostFocus(false);
        setDisplayFps(false);
        setDisplayStatView(false);

        // This mapping exists only when StatsAppState is attached. The stats toggle is rebound to
        // F_JME_STATS below instead.
        if( stateManager.getState(StatsAppState.class) != null ) {
            getInputManager().deleteMapping("SIMPLEAPP_HideStats");
        }                       
        
        // Must run before GuiGlobals.getInstance() and before any style or input mapper use below.
        GuiGlobals.initialize(this);
        GuiGlobals globals = GuiGlobals.getInstance();
            
        // Do all of the game function mappings
        MainGameFunctions.initializeDefaultMappings(globals.getInputMapper());
        
        // Toggle for the jme stats
        globals.getInputMapper().addDelegate(MainGameFunctions.F_JME_STATS,
                                             stateManager.getState(StatsAppState.class),
                                             "toggleStats"); 
        
        // Cursor reset toggles the cursor visibility
        globals.getInputMapper().addDelegate(MainGameFunctions.F_CURSOR_RESET,
                                             this, "forceToggleCursor" );

        // Alternate screenshot function
        globals.getInputMapper().addDelegate(MainGameFunctions.F_ALT_SCREENSHOT,
                                             stateManager.getState(ScreenshotAppState.class),
                                             "takeScreenshot" );

        // Both toggles go to GameSettingsState; if that state were absent, the delegate would have
        // no target.
        globals.getInputMapper().addDelegate(MainGameFunctions.F_HAND_DRAWN,
                                             stateManager.getState(GameSettingsState.class),
                                             "toggleHandDrawn" );

        globals.getInputMapper().addDelegate(MainGameFunctions.F_DEBUG_HUD,
                                             stateManager.getState(GameSettingsState.class),
                                             "toggleDebugHud" );                      

        // Loads the style script first so the "paper" style exists before it is made the default
        // and its selectors are changed below.
        BaseStyles.loadStyleResources( "/Interface/zenratia-ui.groovy" );
        globals.getStyles().setDefaultStyle( "paper" );

        Styles styles = globals.getStyles();

        // Debug HUD styling: the container has no background; names and values are white at size
        // 12 over half-transparent black, with names right-aligned.
        Attributes attrs = styles.getSelector( DebugHudState.CONTAINER_ID, "paper" );
        attrs.set("background", null);

        attrs = styles.getSelector( DebugHudState.NAME_ID, "paper" );
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("textHAlignment", HAlignment.Right);
        attrs.set("insets", new Insets3f(0, 0, 0, 0));

        attrs = styles.getSelector( DebugHudState.VALUE_ID, "paper" );
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
        
        // If the proto mod manager is enabled then create the service 
        // for it.
        if( ZenratiaConfig.getInstance()
                          .getStartupSetting("prototypeMods.enabled", false) ) {
            stateManager.attach(new PrototypeModManagerState());                
        }                        
    } 
 
    /**
     * Frame lag tracking. expectedFrameTime is 1e9/60 = 16,666,666 ns, and multiplied by 4 the
     * warning threshold is about 66.67 ms.
     */
    long lastTime = 0;
    long expectedFrameTime = 1000000000L / 60;
    long expectedMultiplier = 4;
    long frame = 0;    
 
    @Override
    public void simpleUpdate( float tpf ) {
        // Zero-padded frame counter put in the logging MDC, e.g. frame 42 becomes "v00042"; past
        // 99999 it just grows wider.
        String frameText = String.format("v%05d", frame++);
        MDC.put("frame", frameText);        
        
        long time = System.nanoTime();
        // lastTime is 0 only before the first frame, so no delta is measured then.
        if( lastTime != 0 ) {
            // Check for laggy frames
            long delta = time - lastTime;
            // E.g. an 80 ms gap exceeds 66.67 ms and logs both values along with jME's tpf.
            if( delta > expectedFrameTime * expectedMultiplier ) {
                log.warn(String.format("Detected frame lag exceeding: %.03f ms, calculated: %.03f ms, JME tpf: %.03f s", 
                                expectedFrameTime * expectedMultiplier / 1000000.0,  
                                delta / 1000000.0, tpf));
            }            
        }
        lastTime = time;        
    }
      
    /**
     * Logs the error, then builds a latch that the ErrorDialog receives. The latch opens at once
     * when no HostedGameState exists. Otherwise a monitor thread polls every 100 ms until the game
     * systems report they are no longer initialized; an interrupt also ends the wait and opens the
     * latch. stop() is requested after the dialog is shown.
     */
    public void handleError( String errMsg, Throwable t ) {

        log.error("Unexpected error:" + errMsg, t);

        // Wait for the game systems to shut down before allowing exit
        CountDownLatch canExit = new CountDownLatch(1);
        // Passing false returns null instead of failing when no hosted game is attached.
        HostedGameState gameState = stateManager.getState(HostedGameState.class, false);           
        if( gameState != null ) {
            final GameSystemManager systems = gameState.getSystems();
            
            Thread monitor = new Thread(()-> {
                    try {
                        while( systems.isInitialized() ) {
                            log.info("GameSystemManager still initialized:" + systems.isInitialized());
                            Thread.sleep(100);
                        }
                    } catch( InterruptedException e ) {
                        log.error("interrupted while waiting", e);
                    }
                    log.info("GameSystemManager finished shutting down.");
                    canExit.countDown();
                });
            monitor.setName("GameSystemShutdownMonitor");
            // Daemon, so a monitor still polling does not keep the JVM alive.
            monitor.setDaemon(true);
            monitor.start();
        } else {
            canExit.countDown();
        }
        
        ErrorDialog dialog = new ErrorDialog(errMsg, t, canExit);
        dialog.setVisible(true);

        stop();
    }

    /**
     * Flips cursor visibility and Lemur cursor event handling together, so the two stay in step.
     */
    public void forceToggleCursor() {
        boolean enabled = getInputManager().isCursorVisible();
        getInputManager().setCursorVisible(!enabled);
        GuiGlobals.getInstance().setCursorEventsEnabled(!enabled, true);        
    }

    /**
     * Logs joystick axis and button events for diagnosis; all other raw input callbacks do
     * nothing.
     */
    public class TestJoystickEventListener implements RawInputListener {

        @Override
        public void beginInput() {
        }
    
        @Override
        public void endInput() {
        }
    
        @Override
        public void onJoyAxisEvent( JoyAxisEvent evt ) {
            log.info("onJoyAxisEvent(" + evt + ")");
        }
    
        @Override
        public void onJoyButtonEvent( JoyButtonEvent evt ) {
            log.info("onJoyButtonEvent(button:" + evt.getButton()
                       + ", buttonIndex:" + evt.getButtonIndex()
                       + ", joyIndex:" + evt.getJoyIndex()
                       + ", isPressed:" + evt.isPressed()
                       + ")");
        }
    
        @Override
        public void onKeyEvent( KeyInputEvent evt ) {
        }
 
        @Override
        public void onMouseButtonEvent( MouseButtonEvent evt ) {
        }
 
        @Override
        public void onMouseMotionEvent( MouseMotionEvent evt ) {
        }
 
        @Override
        public void onTouchEvent( TouchEvent evt ) {
        }
    }
}
