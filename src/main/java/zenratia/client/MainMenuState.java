/*
 * Runs the main menu as a composite state whose child screens are all created disabled, so the
 * menu decides which one runs at a time. Menu buttons call this class's methods through
 * CallMethodAction. Single player and hosting first open the world list, and its callback then
 * starts the game through NetworkState or sets up hosting through HostSetupState, disabling the
 * menu on success. onEnable attaches the menu and help panels, fades in the background and starts
 * the menu sounds. update returns focus to the menu once a child it opened has been disabled.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import java.io.File;

import zenratia.client.net.ConnectToHostState;
import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.SoundState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMenuState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(MainMenuState.class);

    /**
     * Sound names registered with SoundState in initialize; public so other states can play the
     * same sounds by name.
     */
    public static final String SOUND_MENU_MUSIC = "Main Menu Music";
    public static final String SOUND_MENU_AMBIENT = "Main Menu Ambient";
    public static final String SOUND_PAPER_CLICK = "Paper Click";
    public static final String SOUND_CLICK = "Short Click";
    public static final String SOUND_LOADING_MUSIC = "Loading Music";
    public static final String SOUND_QUICK_SAVE = "Quick Save";    
    
    private ConfigurationState config; 
    private Container mainWindow;
    private Container help;
    /**
     * The child opened from the menu, tracked only so update can return focus when it closes.
     */
    private BaseAppState activeChild = null;
    /**
     * Null when there is no saved last game or its world directory no longer exists. This decides
     * whether the Continue button is built.
     */
    private GameInfo lastGame = null;

    /**
     * Passing false attaches each child disabled; the menu methods enable them on demand.
     */
    public MainMenuState() {
        super();       
        
        // Using composite state machine so that we can merely control
        // which of these we want running at any one moment rather than
        // having the states try to do things like activate and deactivate
        // siblings.

        addChild( new BackgroundImageState(), false );
        addChild( new WorldListState(), false );
        addChild( new CreateWorldState(), false );
        addChild( new HostSetupState(), false );
        addChild( new ConnectToHostState(), false );
        addChild( new WhatsNewState(), false );
        addChild( new WarningState(), false );
    }

    public void messagePopup( String title, String message ) {
        log.info("Popup GUI size:" + getState(PopupState.class).getGuiSize());
        getState(OptionPanelState.class).show(title, message );    
    }
 
    /**
     * Setting activeChild lets update return focus to the menu when the world list closes. The
     * chosen world is passed on to startSinglePlayer.
     */
    protected void singlePlayer() {
        log.info("singlePlayer()");
        
        // Let the player pick the world to play
        WorldListState state = getChild(WorldListState.class);
        activeChild = state;
        state.selectWorld("Single Player", (world)->startSinglePlayer(world));                      
    }

    /**
     * The menu disables itself here rather than tracking the child, so focus returns through
     * onEnable instead of update.
     */
    protected void joinMultiplayer() {
        log.info("joinMultiplayer()");
        getChild(ConnectToHostState.class).setEnabled(true);
        setEnabled(false);
    }
 
    protected void hostMultiplayer() {
        log.info("hostMultiplayer()");
        
        // Let the player pick the world to host
        WorldListState state = getChild(WorldListState.class);
        activeChild = state;
        state.selectWorld("Select Host World", (world)->setupHosting(world));        
    }
    
    /**
     * On success the menu is disabled. On a RuntimeException the menu stays up, an error is shown
     * and the world is closed on a separate thread, so the close work does not run inside the
     * update loop.
     */
    protected void startSinglePlayer( WorldManager world ) {
 
        log.info("startSinglePlayer(" + world + ")");
 
        try {    
            getState(NetworkState.class).startSinglePlayer(world, null);
 
            setEnabled(false);            
        } catch( RuntimeException e ) {
            // Fairly serious!  Let's make sure we release the resources.
            log.error("Error starting single player game", e);
            getState(GuiState.class).showError("Error Starting Single Player", e.getMessage(), e);            
            
            new Thread(()->world.close()).start();
        }       
    }
    
    /**
     * Does nothing without a saved last game. Otherwise it loads the saved world directory and
     * continues as a normal single player start.
     */
    protected void continueSinglePlayer() {
        log.info("continueSinglePlayer():" + lastGame);
        if( lastGame == null ) {
            return;
        }
        getState(WorldListState.class)
            .loadWorld(lastGame.worldDir, (world)->startSinglePlayer(world));                    
    }
    
    /**
     * Same error handling as startSinglePlayer: the menu stays enabled and the world is closed on
     * its own thread.
     */
    protected void setupHosting( WorldManager world ) {

        log.info("setupHosting(" + world + ")");
 
        try {
 
            // Let the HostSetupState set up the world
            getState(HostSetupState.class).setupHosting(world);
            setEnabled(false);
        } catch( RuntimeException e ) {
            // Fairly serious!  Let's make sure we release the resources.
            log.error("Error initializing hosting", e);
            getState(GuiState.class).showError("Error Initializing Hosting", e.getMessage(), e);            
            new Thread(()->world.close()).start();
        }       
    }    
 
    protected void whatsNew() {
        log.info("whatsNew()");
        getState(WhatsNewState.class).setEnabled(true);               
    }
 
    protected void warning() {
        log.info("warning()");
        getState(WarningState.class).setEnabled(true);               
    }

    protected void settings() {
        log.info("settings()");
        getState(GameSettingsState.class).setEnabled(true);  
    }
 
     
    /**
     * Looks up the last game and drops it if its directory is gone, so Continue is not offered for
     * a missing world. It also registers the menu sounds and builds both panels once; onEnable and
     * onDisable only attach and detach them.
     */
    @Override
    protected void initialize( Application app ) {
        
        config = getState(ConfigurationState.class, true);
        lastGame = config.getGameInfo("lastGame");
        if( lastGame != null ) {
            File worldDir = new File(lastGame.worldDir);
            log.info("last game world:" + worldDir + "  exists:" + worldDir.exists() );
            if( !worldDir.exists() ) {
                lastGame = null;
            }
        }
                 
        SoundState sounds = getState(SoundState.class, true);
        sounds.registerSound(SOUND_MENU_MUSIC, "Music/zenratia-theme-celtic.ogg");
        sounds.registerSound(SOUND_MENU_AMBIENT, "Sounds/Ambient/Fire_Logs_Burning_in_Grate_3.ogg");
        sounds.registerSound(SOUND_PAPER_CLICK, "Sounds/Effects/sh-click.wav");
        sounds.registerSound(SOUND_CLICK, "Sounds/Effects/small-click.wav");
        sounds.registerSound(SOUND_QUICK_SAVE, "Sounds/Effects/short-write.wav"); 
        sounds.registerSound(SOUND_LOADING_MUSIC, "Music/loading-music2.ogg");        
        
        mainWindow = new Container( new ElementId("window") );
        Label title = mainWindow.addChild(new Label(""));
        
        title.setIcon( new IconComponent("Interface/zenratia-title-smaller.png") );

        // Pins the title's size to the size computed from its icon.
        Vector3f pref = title.getPreferredSize();
        title.setPreferredSize(pref);
                       
        Container menu = mainWindow.addChild(new Container());
        if( lastGame != null ) {
            menu.addChild(new ActionButton( new CallMethodAction("Continue Last World...", this, "continueSinglePlayer") ));
        }
        menu.addChild(new ActionButton( new CallMethodAction(this, "singlePlayer") ));
        menu.addChild(new ActionButton( new CallMethodAction(this, "joinMultiplayer") ));
        menu.addChild(new ActionButton( new CallMethodAction(this, "hostMultiplayer") ));
        menu.addChild(new ActionButton( new CallMethodAction(this, "settings") ));
        
        // Add in some space
        Label space = menu.addChild(new Label(""));
        space.setFontSize(2f);

        menu.addChild(new ActionButton( new CallMethodAction("What's New?", this, "whatsNew") ));
        menu.addChild(new ActionButton( new CallMethodAction(this, "warning") ));

        // Calls stop() on the application itself.
        ActionButton exit = mainWindow.addChild(new ActionButton( new CallMethodAction("Exit Game", app, "stop") ));
        exit.setInsets(new Insets3f(10, 10, 10, 10));

        // The help panel uses "help"-prefixed element ids, so the style sheet can style it apart
        // from the main window.
        ElementId helpId = new ElementId("help");
        help = new Container(new BorderLayout(), helpId.child("window")); 
        help.addChild(new Label( "To start a new game:\n"
                               + "1) Select 'Single Player...'\n"
                               + "2) Click 'Create New World'\n"
                               + "3) Enter a name and a numeric seed.\n"
                               + "4) Optionally click 'Preview'\n"
                               + "5) Click 'Generate'\n"
                               + "6) Click 'Create Character'\n"
                               + "7) Fill in the info and click 'Create'\n"
                               + "8) Select the character and press 'Play'"
                                , helpId.child("label")));        
    }
 
    @Override
    protected void cleanup( Application app ) {
    }
 
    /**
     * Requests focus for the main window before resetPosition, which only moves the panels and
     * does not change focus.
     */
    @Override
    protected void onEnable() {
        getState(BackgroundImageState.class).fadeIn(3);
        
        GuiState gui = getState(GuiState.class, true);
        Node root = gui.getGuiRoot(); 
        root.attachChild(mainWindow);
        
        GuiGlobals.getInstance().requestFocus(mainWindow);
        
        root.attachChild(help);
 
        resetPosition();

        SoundState sounds = getState(SoundState.class);
        // Each sound starts only if it is not already playing, so returning to the menu does not
        // restart the music; the ambient loop is set to repeat.
        if( !sounds.isPlaying(SOUND_MENU_MUSIC) ) {
            sounds.playMusic(SOUND_MENU_MUSIC, 2);
        }
        if( !sounds.isPlaying(SOUND_MENU_AMBIENT) ) {
            sounds.playAmbient(SOUND_MENU_AMBIENT, 2).setLooping(true);
        } 
    }

    @Override
    public void update( float tpf ) {
        if( activeChild != null ) {
            // If the active child has been disabled then
            // we need to reset focus.
            if( !activeChild.isEnabled() ) {
                GuiGlobals.getInstance().requestFocus(mainWindow);
                activeChild = null;
            }
        }
    }

    /**
     * Detaches both panels and fades the background out over 5 instead of the 3 used to fade it
     * in.
     */
    @Override
    protected void onDisable() {       
        mainWindow.removeFromParent();
        help.removeFromParent();
        
        getState(BackgroundImageState.class).fadeOut(5);        
    }

    /**
     * Places the window at x=100 with its top at 60% of the screen height plus half its scaled
     * height, so it is centred around that height. E.g. screen 720 and window 400: y = 432 + 200 =
     * 632, spanning 632 down to 232. The help panel sits in the top-right corner with a 10-unit
     * margin.
     */
    protected void resetPosition() {
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        Vector3f pref = mainWindow.getPreferredSize().clone().mult(mainWindow.getLocalScale().x);
        float y = screen.y * 0.6f + pref.y * 0.5f;
        mainWindow.setLocalTranslation(100, y, 0);
    
        pref = help.getPreferredSize();        
        help.setLocalTranslation(screen.x - pref.x - 10, screen.y - 10, 0);        
    }

}
