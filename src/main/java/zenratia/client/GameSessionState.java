/*
 * Builds and runs the client side of one connected game session as a composite of child app
 * states. initialize gathers values from the world preloader and the connection into a client game
 * system manager. It then adds the view, terrain, HUD and menu children, configures the camera,
 * movement and terrain materials, and queues a job that releases the preloader once the worker
 * queue drains. A string-keyed UI state machine decides which menu or overlay is active: its enter
 * and exit callbacks enable and disable the matching child states, and the public open, close and
 * toggle methods only fire its transitions. onEnable starts that machine and binds input functions
 * to those methods by name, and onDisable unbinds them.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.fsm.StateMachine;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CompositeAppState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import zenratia.GameConstants;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.NetworkState;
import zenratia.client.net.TimeState;
import zenratia.client.net.WorldPreloader;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.FlyOverState;
import zenratia.client.ui.HelpMenuState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.ui.OverlaySettingsState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.ScreenAnnotationsState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.ui.clothing.ClothingEditorState;
import zenratia.client.ui.clothing.ClothingSelectorState;
import zenratia.client.ui.detail.DetailViewState;
import zenratia.client.ui.map.MapToolState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.DebugShapeViewState;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.PhysicsDebugState;
import zenratia.client.view.PickState;
import zenratia.client.view.SoundViewState;
import zenratia.client.view.TerrainMaterials;
import zenratia.client.view.VisionEffectState;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.client.view.input.ActivationInputState;
import zenratia.client.view.input.BlockTypeSelectionState;
import zenratia.client.view.input.ShellState;
import zenratia.client.view.object.CharacterAnimationState;
import zenratia.client.view.object.ClaimAreaState;
import zenratia.client.view.object.ClaimViewState;
import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.MorphViewState;
import zenratia.client.view.object.ObjectTextViewState;
import zenratia.net.DataSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shape.ShapeCache;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameSessionState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(GameSessionState.class);

    /**
     * Name of the blackboard state created in the constructor; initialize looks the same state up
     * again by this name, so both uses depend on this one constant.
     */
    public static final String SESSION_BLACKBOARD = "session";

    /**
     * Fetched from the connection in initialize and null before that, so getGameSession and the
     * listener methods below only work after this state has been initialized.
     */
    private GameSessionClientService session;

    /**
     * Supplies the player start, world age, seed, name, world entity and block materials during
     * initialize, and is released by clearCache once the initial load has drained.
     */
    private WorldPreloader preloader;

    private boolean singlePlayer;

    /**
     * Taken from the preloader in initialize; both geometry factories and the uncarvable scan read
     * this same map.
     */
    private Map<String, Material> materials;
    private GeometryFactory geomFactory;
    private GeometryFactory modelGeomFactory;
    /**
     * Filled in initialize, so until then it is empty and the predicate below lets every geometry
     * through.
     */
    private Set<String> uncarvable = new HashSet<>();
    /**
     * Rejects a geometry only when its material name is in uncarvable, so a geometry whose
     * material is named "glass" returns false. A material with a null name gives a lookup that a
     * HashSet answers with false, so that geometry is included.
     */
    private Predicate<Geometry> carveIncludes = new Predicate<Geometry>() {
        @Override
        public boolean test(Geometry geom) {
            //If the material requires direct rendering with no carve
            //then be sure to check here to exclude it.
            if (uncarvable.contains(geom.getMaterial().getName())) {
                return false;
            }

            return true;
        }
    };

    /**
     * Built for this connection's entity data and data session in initialize; getShapeFactory
     * hands out the ShapeCache that wraps it, not the registry itself.
     */
    private ShapeFactoryRegistry<MBlockShape> shapeFactoryRegistry;
    private ShapeFactory<MBlockShape> shapeFactory;

    /**
     * Created by configureUiStateMachine and started in onEnable; every open, close and toggle
     * method acts only by firing transitions on it.
     */
    private StateMachine<String, String> uiFsm;

    /**
     * Created once per session in initialize, registered with the system manager and also passed
     * to EnvironmentState, so both work on the same instance.
     */
    private WorldTimeSettingsSystem timeSettings;
    private String worldName;
    /**
     * True from construction until clearCache releases the preloader.
     */
    private boolean preloaderHeld = true;

    /**
     * Transition names fired on uiFsm. The STATE_ constants below are state ids, and several
     * methods compare getCurrentState().getId() against them, so any renamed value must still
     * match the setup in configureUiStateMachine.
     */
    public static final String T_EXIT = "exit";
    public static final String T_RETURN_TO_GAME = "returnToGame";
    public static final String T_OPEN_GAME_MENU = "openGameMenu";
    public static final String T_OPEN_PLAYER_BOOK = "openPlayerBook";
    public static final String T_CLOSE_PLAYER_BOOK = "closePlayerBook";
    public static final String T_OPEN_CONTAINER_VIEW = "openContainerView";
    public static final String T_OPEN_SETTINGS_MENU = "openSettingsMenu";
    public static final String T_SELECT_TYPE = "selectType";
    public static final String T_OPEN_HELP = "openHelp";
    public static final String T_OPEN_PROMPT = "openPrompt";
    public static final String T_CLOSE_PROMPT = "closePrompt";
    public static final String T_OPEN_MISC_POPUP = "openMiscPopup";
    public static final String T_CLOSE_MISC_POPUP = "closeMiscPopup";
    public static final String T_OPEN_CONSOLE = "openConsole";
    public static final String T_CLOSE_CONSOLE = "closeConsole";
    public static final String STATE_IN_GAME = "In Game";
    public static final String STATE_GAME_MENU = "Game Menu";
    public static final String STATE_PLAYER_BOOK = "Player Book";
    public static final String STATE_CONTAINER_VIEW = "Container View";
    public static final String STATE_SETTINGS = "Settings";
    public static final String STATE_SELECT_TYPE = "Select Type";
    public static final String STATE_HELP = "Help";
    public static final String STATE_PROMPT = "Prompt";
    public static final String STATE_CONSOLE = "Console";
    public static final String T_OPEN_DETAIL_VIEW = "openDetailView";
    public static final String STATE_DETAIL_VIEW = "Detail View";
    public static final String STATE_BOOK_PROMPT = "Book Prompt";
    public static final String STATE_MISC_POPUP = "Misc. Popup";

    /**
     * The three children passed to super exist before initialize runs. This lets initialize look
     * up CameraState, MovementState and the session blackboard by type and name and configure
     * them.
     */
    public GameSessionState(WorldPreloader preloader, boolean singlePlayer) {
        super(new MovementState(),
                new CameraState(),
                new BlackboardState(SESSION_BLACKBOARD));
        this.preloader = preloader;
        this.singlePlayer = singlePlayer;
    }


    public boolean isSinglePlayer() {
        return singlePlayer;
    }


    public GameSession getGameSession() {
        return session;
    }


    public GeometryFactory getGeometryFactory() {
        return geomFactory;
    }


    public GeometryFactory getModelGeometryFactory() {
        return modelGeomFactory;
    }


    /**
     * Returns the same predicate instance every time; its result depends on the uncarvable set,
     * which is only filled during initialize.
     */
    public Predicate<Geometry> getCarveIncludes() {
        return carveIncludes;
    }


    public ShapeFactory<MBlockShape> getShapeFactory() {
        return shapeFactory;
    }


    public Map<String, Material> getBlockMaterials() {
        return materials;
    }


    /**
     * These getters look ConnectionState up on every call with failOnMiss set, so they throw
     * instead of returning null when no connection state is attached.
     */
    public World getWorld() {
        return getState(ConnectionState.class, true).getService(World.class);
    }


    public EntityId getWorldEntity() {
        return preloader.getWorldEntity();
    }


    public EntityData getEntityData() {
        return getState(ConnectionState.class, true).getEntityData();
    }


    public DataSession getDataSession() {
        return getState(ConnectionState.class, true).getService(DataSession.class);
    }


    /**
     * This is the connection's remote time source; the client game system manager in initialize is
     * instead driven by the TimeState time source.
     */
    public TimeSource getTimeSource() {
        return getState(ConnectionState.class, true).getRemoteTimeSource();
    }


    public WorldTimeSettingsSystem getTimeSettings() {
        return timeSettings;
    }


    public String getWorldName() {
        return worldName;
    }


    public void addGameSessionListener(GameSessionListener l) {
        session.addGameSessionListener(l);
    }


    public void removeGameSessionListener(GameSessionListener l) {
        session.removeGameSessionListener(l);
    }


    /**
     * Called from the initial-load job in initialize once the job queue has emptied. After this,
     * the preloader has been released and preloaderHeld is false.
     */
    protected void clearCache() {
        log.info("clearCache()");

        preloader.release();
        preloaderHeld = false;
    }


    /**
     * The order matters. Sound is stopped first. The exit transition then terminates uiFsm, so the
     * current UI state's exit callback closes its panel. Disabling removes the input bindings.
     * Then the network state is told to exit, and finally this state detaches itself from the
     * state manager.
     */
    public void exit() {
        log.info("exit()");

        // Stop all sound
        getState(SoundState.class).stopAll(5f);

        uiFsm.trigger(T_EXIT);
        log.info("disabling self");
        setEnabled(false);

        // And make sure the network state exit too
        log.info("Triggering network state EXIT");
        getState(NetworkState.class).trigger("exit");
        log.info("detaching self");
        getApplication().getStateManager().detach(this);
    }

    @Override
    protected void initialize(Application app) {
        log.info("initialize()");
        addChild(new BackgroundRetrieverState("regularWorkers"));

        //Create a game system manager for this connection
        ClientGameSystemManager systems = new ClientGameSystemManager(getState(TimeState.class, true).getTimeSource());
        // The manager is wrapped in a GameSystemsState child; the register calls that follow make
        // entity data, the world and the sim values available to its systems by type.
        addChild(new GameSystemsState(systems, false));

        //Register type EntityData for our entity data
        systems.register(EntityData.class, getEntityData());

        //Register the type  World for the current world
        systems.register(World.class, getWorld());

        //Register all of our sim values
        systems.register(SpawnPosition.class, preloader.getPlayerStart());
        // These sim values are read from the preloader here, before the load job queued at the end
        // of initialize can release it.
        systems.register(WorldAge.class, preloader.getWorldAge());
        systems.register(WorldSeed.class, preloader.getWorldSeed());
        worldName = preloader.getWorldName();
        // WorldTime and the settings system are created fresh for each session and registered by
        // type; timeSettings is also kept in a field for getTimeSettings.
        WorldTime worldTime = new WorldTime();
        systems.register(WorldTime.class, worldTime);

        timeSettings = new WorldTimeSettingsSystem();
        systems.register(WorldTimeSettingsSystem.class, timeSettings);

        //Add data required for the init systems
        Blackboard blackboard = getState(SESSION_BLACKBOARD, BlackboardState.class, true).getBlackboard();
        // The world is put on the session blackboard before the terrain, far terrain, tree and
        // point cloud states are constructed with that blackboard below.
        blackboard.set(World.class, getWorld());

        //View states
        addChild(new WorldTimeState());
        addChild(new AvatarState());
        addChild(new VisionEffectState());
        addChild(new ActivationInputState());

        addChild(new WorldViewState());
        addChild(new EnvironmentState(timeSettings));
        addChild(new ModelViewState(), true);
        addChild(new DebugShapeViewState());
        addChild(new MorphViewState());
        addChild(new ObjectTextViewState());
        addChild(new PickState());
        addChild(new SoundViewState());
        addChild(new ClaimAreaState());
        addChild(new ClaimViewState(), true);
        addChild(new WorldMarkerState());
        addChild(new CharacterAnimationState());

        // (int) Math.sqrt(27) truncates 5.196 to 5; that 5 and the 2 are passed as the terrain
        // state's priority levels.
        int minSlotDistance = (int) Math.sqrt(27);
        addChild(new TerrainState(blackboard)).setPriorityLevels(minSlotDistance, 2);
        addChild(new FarTerrainState(blackboard));
        addChild(new TreeState(blackboard));
        addChild(new PointCloudState(blackboard, true).workerPoolId("backgroundWorkers"), true);
        addChild(new HudStatsState(), true);
        addChild(new InGameMenuState(), true);
        addChild(new PlayerMenuState(), true);
        addChild(new ClothingSelectorState(), true);
        addChild(new ClothingEditorState(), true);
        addChild(new BlockTypeSelectionState(), true);
        addChild(new ShellState());
        addChild(new HelpMenuState(), true);
        addChild(new FlyOverState(), true);

        addChild(new ContainerViewState(), true);
        addChild(new DetailViewState(), true);
        addChild(new UserPromptState(), true);


        addChild(new ClientModManagerState());

        addChild(new ScreenAnnotationsState());
        addChild(new OverlaySettingsState());

        //Finish up configuration for previously added states
        getState(CameraState.class).setFieldOfView(GameConstants.DEFAULT_FOV);
        // CameraState and MovementState came from the constructor, so they can be configured here.
        // The near and far planes of 0.1 and 8000 bound the depth range, and the tree and point
        // cloud clip distance of 3 * 1024 = 3072 lies inside that far plane.
        getState(CameraState.class).setNear(0.1f);
        getState(CameraState.class).setFar(8000f);
        getState(MovementState.class).setWalkSpeed(1.0);
        getState(MovementState.class).setRunSpeed(2.0);

        // These children were added above, so getChild finds them; each gets its material factory
        // from TerrainMaterials built for this app.
        getChild(TerrainState.class).setMaterialFactory(TerrainMaterials.terrainMaterial(app));
        getChild(FarTerrainState.class).setMaterialFactory(TerrainMaterials.farTerrainMaterial(app));
        getChild(TreeState.class).setMaterialFactory(TerrainMaterials.treeBillboardMaterial(app));
        getChild(PointCloudState.class).setMaterialFactory(TerrainMaterials.pointCloudMaterial(app));
        getChild(TreeState.class).setClipDistance(3 * 1024f);
        getChild(PointCloudState.class).setClipDistance(3 * 1024f);

        // Point scale stays 1 unless the context uses exactly 16 samples. For example, 0 or 4
        // samples leave it at 1, 8 also keeps 1, and only 16 raises it to 2.
        float pointScale = 1;
        AppSettings appSettings = app.getContext().getSettings();
        if (appSettings.getSamples() != 0) {
            int samples = appSettings.getSamples();
            log.info("samples:" + samples);

            //At 16x multisampling the points need to be scaled up
            if (samples == 16) {
                pointScale = 2;
            }
        }
        getChild(PointCloudState.class).setPointScale(pointScale);
        log.info("pointScale:" + getChild(PointCloudState.class).getPointScale());

        // Until this line runs, getGameSession returns null and the listener methods have no
        // session to call.
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);

        // Without failOnMiss, getState returns null when no HostedGameState is attached, so the
        // physics debug child is added only when one is present.
        HostedGameState host = getState(HostedGameState.class);
        if (host != null) {
            addChild(new PhysicsDebugState(host), true);
        }

        this.materials = preloader.getMaterials();

        //Any material starting with light- will be have to be excluded
        for (String s : materials.keySet()) {
            if (s.startsWith("light-")) {
                uncarvable.add(s);
            }
        }
        //These materials don't need to be carved up so they are ignored.
        uncarvable.add("leaves");
        uncarvable.add("leaves2");
        uncarvable.add("hay-framed");
        uncarvable.add("hay");
        uncarvable.add("pine-branch");
        uncarvable.add("glass");

        // Both factories share the same material map and differ only in the boolean argument;
        // getGeometryFactory returns the first and getModelGeometryFactory returns the second.
        geomFactory = new ZenratiaGeometryFactory(false, materials);
        modelGeomFactory = new ZenratiaGeometryFactory(true, materials);

        EntityData ed = getState(ConnectionState.class, true).getEntityData();
        DataSession dataSession = getState(ConnectionState.class, true).getService(DataSession.class);
        shapeFactoryRegistry = ShapeRegistryBuilder.clientRegistry(ed, dataSession);
        shapeFactory = new ShapeCache(shapeFactoryRegistry);

        // The player book's map page, made here where the session is known
        addChild(new MapToolState(session, ed, getWorld()), true);

        // Must run before onEnable starts uiFsm. Because initialize precedes onEnable in the app
        // state lifecycle, the machine exists by then.
        configureUiStateMachine();

        // app.enqueue defers submitting the job to a later pass of the update loop instead of
        // doing it inside initialize.
        app.enqueue(() -> {
            //We can detect when all of our initial setup has happened by adding
            //a task that doesn't finish until the worker queue is drained.
            getState(JobState.class).execute(new Job() {
                // The worker half does nothing; the job exists so that runOnUpdate can poll the
                // JobState counts on the update thread.
                @Override
                public void runOnWorker() {
                }

                @Override
                public double runOnUpdate() {
                    int queued = getState(JobState.class).getQueuedCount();
                    int active = getState(JobState.class).getActiveCount();
                    log.info("queued:" + queued + "  active:" + active);

                    int poolSize = getState(JobState.class).getPoolSize();
                    // The load is done when nothing is queued and active is at most the pool size.
                    // For example, queued 0, active 2 and pool 4 releases the preloader, while
                    // queued 3 logs and resubmits this same job so the check repeats. Once the
                    // release happens, the job stops resubmitting itself.
                    if (queued == 0 && active <= poolSize) {
                        log.info("Done with initial load.");
                        clearCache();
                        return 0;
                    }

                    //Requeue and try again.
                    log.info("Trying again...");
                    getState(JobState.class).execute(this);

                    return 0;
                }
            });
        });
    }

    @Override
    protected void cleanup(Application app) {
        log.info("cleanup()");
    }

    @Override
    protected void onEnable() {

        log.info("onEnable()");

        super.onEnable();
        // Starting enters STATE_IN_GAME, whose enter callback turns on MovementState and
        // ActivationInputState.
        uiFsm.start();
        log.info("uiFsm.isRunning():" + uiFsm.isRunning());
        log.info("uiFsm.currentState:" + uiFsm.getCurrentState());

        // Setup some basic mappings
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Each delegate names a public no-argument method of this class as a string, so renaming
        // one of those methods means changing its string here and in onDisable.
        inputMapper.activateGroup("In Game");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.addDelegate(MainGameFunctions.F_DETAIL, this, "openDetailView");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
        inputMapper.addDelegate(MainGameFunctions.F_MAP, this, "toggleMap");
        inputMapper.addDelegate(MainGameFunctions.F_JOURNAL, this, "toggleJournal");
    }

    @Override
    public void update(float tpf) {
    }

    @Override
    protected void onDisable() {

        log.info("onDisable()");

        super.onDisable();
        // Undoes exactly the group and delegates added in onEnable, using the same function,
        // target and method name for each binding.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup("In Game");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.removeDelegate(MainGameFunctions.F_DETAIL, this, "openDetailView");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
        inputMapper.removeDelegate(MainGameFunctions.F_MAP, this, "toggleMap");
        inputMapper.removeDelegate(MainGameFunctions.F_JOURNAL, this, "toggleJournal");
    }

    /**
     * Triggers the given transition on the UI state machine.
     */
    public void trigger(String transition) {
        // Every UI change goes through here. The transition is resolved against the current
        // state's own transitions and the defaults set in configureUiStateMachine.
        log.info("trigger(" + transition + ") state:" + uiFsm.getCurrentState());
        uiFsm.trigger(transition);
    }

    public void openGameMenu() {
        trigger(T_OPEN_GAME_MENU);
    }

    public void openPlayerMenu() {
        log.info("openPlayerMenu() this:" + this + "   isEnabled():" + isEnabled());
        trigger(T_OPEN_PLAYER_BOOK);
    }

    public void closePlayerMenu() {
        log.info("closePlayerMenu() this:" + this + "   isEnabled():" + isEnabled());
        trigger(T_CLOSE_PLAYER_BOOK);
    }

    public void openConsole() {
        log.info("openConsole()");
        trigger(T_OPEN_CONSOLE);
    }

    public void closeConsole() {
        log.info("closeConsole() currentState:" + uiFsm.getCurrentState() + " console state:" + STATE_CONSOLE);
        // T_CLOSE_CONSOLE is configured only on the Console state, so the guard fires it only
        // while the console is open and just logs otherwise.
        if (STATE_CONSOLE.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_CLOSE_CONSOLE);
        } else {
            log.info("Console already closed.");
        }
    }

    public void toggleMap() {
        log.info("toggleMap() currentState:" + uiFsm.getCurrentState() + "  Desired state:" + STATE_PLAYER_BOOK);
        // From In Game, this opens the book and shows Map. In the book on Journal, it switches to
        // Map and stays open. In the book already on Map, it closes the book. Book Prompt is not
        // the Player Book id, so from there it takes the default open transition and selects Map.
        if (!STATE_PLAYER_BOOK.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_OPEN_PLAYER_BOOK);
            getState(PlayerMenuState.class).selectSubmenu("Map");
        } else {
            if (getState(PlayerMenuState.class).isSelected("Map")) {
                trigger(T_CLOSE_PLAYER_BOOK);
            } else {
                getState(PlayerMenuState.class).selectSubmenu("Map");
            }
        }
    }

    /**
     * Same three cases as toggleMap, keyed on the "Journal" submenu instead of "Map".
     */
    public void toggleJournal() {
        log.info("toggleJournal() currentState:" + uiFsm.getCurrentState() + "  Desired state:" + STATE_PLAYER_BOOK);
        if (!STATE_PLAYER_BOOK.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_OPEN_PLAYER_BOOK);
            getState(PlayerMenuState.class).selectSubmenu("Journal");
        } else {
            if (getState(PlayerMenuState.class).isSelected("Journal")) {
                trigger(T_CLOSE_PLAYER_BOOK);
            } else {
                getState(PlayerMenuState.class).selectSubmenu("Journal");
            }
        }
    }

    public void closeMap() {
        trigger(T_CLOSE_PLAYER_BOOK);
    }

    public void openInventory() {
        trigger(T_OPEN_CONTAINER_VIEW);
    }

    public void openDetailView() {
        trigger(T_OPEN_DETAIL_VIEW);
    }

    public void openPrompt() {
        trigger(T_OPEN_PROMPT);
    }

    public void closePrompt() {
        // T_CLOSE_PROMPT is configured on Prompt and Book Prompt, but this guard only checks for
        // Prompt, so from Book Prompt the call does nothing.
        if (STATE_PROMPT.equals(uiFsm.getCurrentState().getId())) {
            trigger(T_CLOSE_PROMPT);
        }
    }

    public void selectBlockType() {
        trigger(T_SELECT_TYPE);
    }

    public void openHelp() {
        trigger(T_OPEN_HELP);
    }

    /**
     * Holds the spatial shown while in Misc. Popup; that state's exit callback detaches it and
     * clears this field.
     */
    private Spatial miscPopup;

    /**
     * An earlier popup is detached before the new one is stored, so only the latest is held. The
     * open transition is a default, so it works from any state.
     */
    public void openMiscPopup(Spatial popup) {
        if (miscPopup != null) {
            miscPopup.removeFromParent();
        }
        miscPopup = popup;
        trigger(T_OPEN_MISC_POPUP);
    }

    public void closeMiscPopup() {
        trigger(T_CLOSE_MISC_POPUP);
    }

    protected void configureUiStateMachine() {
        log.info("configureUiStateMachine()");

        uiFsm = new StateMachine<>();
        StateMachine<String, String> fsm = uiFsm;

        // The exit transition terminates the state machine from any state
        fsm.addDefaultTermination(T_EXIT);

        // Allow the return to game transition to occur from any state
        fsm.addDefaultTransition(T_RETURN_TO_GAME, STATE_IN_GAME);
        // Every open trigger is also a default, so any panel can be reached directly from any
        // other without first returning to In Game.
        fsm.addDefaultTransition(T_OPEN_GAME_MENU, STATE_GAME_MENU);
        fsm.addDefaultTransition(T_OPEN_PLAYER_BOOK, STATE_PLAYER_BOOK);
        fsm.addDefaultTransition(T_OPEN_CONTAINER_VIEW, STATE_CONTAINER_VIEW);
        fsm.addDefaultTransition(T_OPEN_SETTINGS_MENU, STATE_SETTINGS);
        fsm.addDefaultTransition(T_SELECT_TYPE, STATE_SELECT_TYPE);
        fsm.addDefaultTransition(T_OPEN_HELP, STATE_HELP);
        fsm.addDefaultTransition(T_OPEN_PROMPT, STATE_PROMPT);
        fsm.addDefaultTransition(T_OPEN_MISC_POPUP, STATE_MISC_POPUP);
        fsm.addDefaultTransition(T_OPEN_CONSOLE, STATE_CONSOLE);
        fsm.addDefaultTransition(T_OPEN_DETAIL_VIEW, STATE_DETAIL_VIEW);

        // Only sets the start state; uiFsm.start in onEnable is what enters it.
        fsm.setStart(STATE_IN_GAME);

        // Within this state the same open trigger leads back to In Game, so its key acts as a
        // toggle. For example, openGameMenu goes from In Game to Game Menu and from Game Menu back
        // to In Game.
        fsm.getState(STATE_GAME_MENU)
                .addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);

        // From the book, opening a prompt goes to Book Prompt instead of Prompt, and closing that
        // prompt returns to the book rather than to play.
        fsm.getState(STATE_PLAYER_BOOK)
                .addTransition(T_OPEN_PLAYER_BOOK, STATE_IN_GAME)
                .addTransition(T_OPEN_PROMPT, STATE_BOOK_PROMPT)
                .addTransition(T_CLOSE_PLAYER_BOOK, STATE_IN_GAME);

        fsm.getState(STATE_CONTAINER_VIEW)
                .addTransition(T_OPEN_CONTAINER_VIEW, STATE_IN_GAME);

        fsm.getState(STATE_DETAIL_VIEW)
                .addTransition(T_OPEN_DETAIL_VIEW, STATE_IN_GAME);

        fsm.getState(STATE_BOOK_PROMPT)
                .addTransition(T_OPEN_PROMPT, STATE_BOOK_PROMPT)
                .addTransition(T_CLOSE_PROMPT, STATE_PLAYER_BOOK);

        fsm.getState(STATE_SETTINGS)
                // Only the game menu key returns to the game from settings.
                .addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);

        // In Select Type, an open-prompt trigger keeps the state at Select Type, so the prompt
        // enabled by its enter callback stays in use instead of moving to Prompt.
        fsm.getState(STATE_SELECT_TYPE)
                .addTransition(T_OPEN_PROMPT, STATE_SELECT_TYPE)
                .addTransition(T_SELECT_TYPE, STATE_IN_GAME);

        fsm.getState(STATE_HELP)
                .addTransition(T_OPEN_HELP, STATE_IN_GAME);

        fsm.getState(STATE_PROMPT)
                .addTransition(T_CLOSE_PROMPT, STATE_IN_GAME);

        fsm.getState(STATE_MISC_POPUP)
                .addTransition(T_CLOSE_MISC_POPUP, STATE_IN_GAME);

        // Both console triggers lead from Console back to In Game.
        fsm.getState(STATE_CONSOLE)
                .addTransition(T_OPEN_CONSOLE, STATE_IN_GAME)
                .addTransition(T_CLOSE_CONSOLE, STATE_IN_GAME);

        // Add enter/exit callbacks that set the enabled flag.
        fsm.getState(STATE_IN_GAME)
                .onEnter(() -> {
                    // Player movement and activation input are live only in In Game; entering any
                    // panel state runs this exit callback and turns both off.
                    getState(MovementState.class).setEnabled(true);
                    getState(ActivationInputState.class).setEnabled(true);
                })
                .onExit(() -> {
                    getState(MovementState.class).setEnabled(false);
                    getState(ActivationInputState.class).setEnabled(false);
                });

        fsm.getState(STATE_GAME_MENU)
                .onEnter(() -> getState(InGameMenuState.class).setEnabled(true))
                .onExit(() -> getState(InGameMenuState.class).setEnabled(false));

        fsm.getState(STATE_PLAYER_BOOK)
                .onEnter(() -> getState(PlayerMenuState.class).setEnabled(true))
                .onExit(() -> getState(PlayerMenuState.class).setEnabled(false));

        fsm.getState(STATE_CONTAINER_VIEW)
                .onEnter(() -> {
                    // Container and detail views also switch UserPromptState on while open and off
                    // again on exit.
                    getState(ContainerViewState.class).setEnabled(true);
                    getState(UserPromptState.class).setEnabled(true);
                })
                .onExit(() -> {
                    getState(ContainerViewState.class).setEnabled(false);
                    getState(UserPromptState.class).setEnabled(false);
                });

        fsm.getState(STATE_DETAIL_VIEW)
                .onEnter(() -> {
                    getState(DetailViewState.class).setEnabled(true);
                    getState(UserPromptState.class).setEnabled(true);
                })
                .onExit(() -> {
                    getState(DetailViewState.class).setEnabled(false);
                    getState(UserPromptState.class).setEnabled(false);
                });

        fsm.getState(STATE_BOOK_PROMPT)
                .onEnter(() -> {
                    // Keeps the book visible while the prompt is up, since leaving Player Book for
                    // Book Prompt runs the book's exit callback.
                    getState(PlayerMenuState.class).setEnabled(true);
                    getState(UserPromptState.class).setEnabled(true);
                })
                .onExit(() -> {
                    getState(PlayerMenuState.class).setEnabled(false);
                    getState(UserPromptState.class).setEnabled(false);
                });

        fsm.getState(STATE_SETTINGS)
                .onEnter(() -> {
                    // The settings panel is uncentered while opened from the game and set back to
                    // centered on exit.
                    getState(GameSettingsState.class).setCentered(false);
                    getState(GameSettingsState.class).setEnabled(true);
                })
                .onExit(() -> {
                    getState(GameSettingsState.class).setEnabled(false);
                    getState(GameSettingsState.class).setCentered(true);
                });

        fsm.getState(STATE_SELECT_TYPE)
                .onEnter(() -> {
                    // Opened through open() but closed with setEnabled(false). Autoclose on the
                    // prompt is turned off for the duration of the selection and restored on exit.
                    getState(BlockTypeSelectionState.class).open();
                    getState(UserPromptState.class).setEnabled(true);
                    getState(UserPromptState.class).setDisableAutoclose(true);
                })
                .onExit(() -> {
                    getState(BlockTypeSelectionState.class).setEnabled(false);
                    getState(UserPromptState.class).setEnabled(false);
                    getState(UserPromptState.class).setDisableAutoclose(false);
                });

        fsm.getState(STATE_HELP)
                .onEnter(() -> getState(HelpMenuState.class).setEnabled(true))
                .onExit(() -> getState(HelpMenuState.class).setEnabled(false));

        fsm.getState(STATE_PROMPT)
                .onEnter(() -> getState(UserPromptState.class).setEnabled(true))
                .onExit(() -> getState(UserPromptState.class).setEnabled(false));

        fsm.getState(STATE_MISC_POPUP)
                .onExit(() -> {
                    // Misc. Popup has no enter callback; on exit the stored popup is detached and
                    // the field cleared, so closing twice does not detach anything again.
                    if (miscPopup != null) {
                        miscPopup.removeFromParent();
                        miscPopup = null;
                    }
                });

        // Captured once here and reused by the console callbacks; the "Console Open" input group
        // is active only while the machine is in Console.
        final InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        fsm.getState(STATE_CONSOLE)
                .onEnter(() -> {
                    getState(CommandConsoleState.class).setEnabled(true);
                    inputMapper.activateGroup("Console Open");
                })
                .onExit(() -> {
                    getState(CommandConsoleState.class).setEnabled(false);
                    inputMapper.deactivateGroup("Console Open");
                });
    }
}
