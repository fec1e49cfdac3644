package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityCriteria;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.DynamicInsetsComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mworld.World;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.ProgressState;
import zenratia.client.net.character.CharacterEditor;
import zenratia.client.net.character.CharacterViewState;
import zenratia.client.net.character.Clothing;
import zenratia.client.net.character.MapEntity;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.CreditsState;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.WornBy;
import zenratia.fabric.FabricConfig;
import zenratia.fabric.ShapeConfig;
import zenratia.net.AccountSession;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;
import zenratia.world.WorldInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A state that implements the lobby for selecting characters
 *  and joining a world.
 *
 */
public class LobbyState extends BaseAppState {	
	static Logger log = LoggerFactory.getLogger(LobbyState.class); 

	// Really just one boolean for now... but that boolean
    // turns into some interpretation state below.
    private boolean singlePlayer;
    private StateMachine<String, String> fsm;
    private Container window;
    private Container charMgr;
    private ListBox<Entity> characterList;
    private VersionedReference<Integer> selectedCharRef;
    private Label worldName;
	private World world;
	private WorldInfo worldInfo;
    private EntityData ed;
    private EntityId player;
    private EntityId worldEntity;
    private CharacterContainer charContainer;
    private VersionedList<Entity> characters = new VersionedList<>();
    private CharacterEditor editor;
    private CreditsState blurbs;
    private CharacterViewState viewState;
    private NewWorldPreloader lazyPreloader;
    
    public LobbyState( WorldInfo worldInfo, boolean singlePlayer, StateMachine<String, String> fsm ) {
        this(singlePlayer, fsm);
        this.worldInfo = worldInfo;
    }
    
    public LobbyState( boolean singlePlayer, StateMachine<String, String> fsm ) {
    	this.fsm = fsm;
        this.singlePlayer = singlePlayer;
        // The state starts disabled. setPlayer must be called before it is enabled, because
        // onEnable builds the character container from ed and player.
        setEnabled(false);
    }
    
	public EntityData getEntityData() {
		return getState(ConnectionState.class).getEntityData();
	}

    public CharacterViewState getViewState() {
        return viewState;
    }
    
    public JobState getJobState() {
        return getState(JobState.class);
    }
        
    public EntityId getWorldEntity() {
        return worldEntity;
    }
    
    protected void play( Entity character ) {
        log.info("play(" + character + ")");
        fsm.trigger("play", character.getId());
        
        final SoundState sounds = getState(SoundState.class);
        if(!sounds.isPlaying("Loading Music")) {
            sounds.playMusic("Loading Music", 1.0f);
        }
         
        startBlurbs();
        
        String mainProgress = "Entering world...";
        // Only threads that hold a tracker named exactly mainProgress pass the filter. The same
        // string is given to openView below, so the two must stay identical.
        getState(ProgressState.class).setMainThreadFilter(thread->{
            ProgressTrackers.ThreadTrackers trackers = ProgressTrackers.getThreadTrackers(thread);
            log.info("trackers:" + trackers);
            for( ProgressTracker tracker : trackers ) {
log.info("Checking:" + tracker.getName() + " against:" + mainProgress);        
                if( mainProgress.equals(tracker.getName())) {
                    return true;
                }
            }
            return false;        
        });
                        
        getState(ProgressState.class).openView(this, mainProgress);
        getState(ProgressState.class).setSplash("Splash/loading1.jpg");

        // Shut down the lazy preloader
        if( lazyPreloader != null ) {
            lazyPreloader.cancel();
        }
        
        WorldPreloader preloader = new WorldPreloader(character.getId(), getState(ConnectionState.class));
        // On error, the blurbs and progress view are torn down and the state machine goes back
        // through "failure". On success, the game session is attached and the progress view is
        // closed a few update passes later.
        preloader.onDone((error)->{
            if( error != null ) {
                // Just go back to the lobby
                stopBlurbs();
                getState(ProgressState.class).releaseView(this);                
                fsm.trigger("failure", error);
                return;
            }

            // Else, we have to start the game
            log.info("Starting real game session...");
            sounds.stopAll(5);
            getStateManager().attach(new GameSessionState(preloader, singlePlayer) );
            getApplication().enqueue(()->{
                closeProgressView(3);
            });
        });
        
        getState(JobState.class).execute(preloader, 0);
    }
    
    protected void preloadNewWorld() {
        if( !singlePlayer ) {
            // Should we eventually do this anyway?  We can't right
            // now because we the client doesn't have a WorldManager... 
            // it can't construct the entity data and it would need
            // significant refactoring to move the existing world
            // data into mythos... though it would help mirror the
            // implementation for the dedicated server.  Not to be
            // confused with making the entity Z comprable with the
            // existing Y approach that is hardcoded all over the
            // place.
            return;
        }
        
        HostedGameState host = getState(HostedGameState.class, false);
        if( host == null ) {
            // We made a NPE here for whatever reason.  It must be
            // a timing thing so just log it and continue on.
            log.warn("Cannot preload new world without a HostedGameState.");
            return;
        }
        
        lazyPreloader = new NewWorldPreloader(host.getWorldManager());        
        // The preload runs on the "backgroundWorkers" job state, not on the default JobState used
        // for the real preloader.
        getState("backgroundWorkers", JobState.class).execute(new Job() {
            @Override
            public void runOnWorker() {
                lazyPreloader.run();
            }
            
            @Override
            public double runOnUpdate() {
                return 0;
            }
        }, 1);
    }
   
    /**
     * Re-enqueues itself once for each count before releasing. With left = 3 there are four calls,
     * and only the one with left = 0 releases the view, clears the thread filter and stops the
     * blurbs.
     */
    protected void closeProgressView( int left ) {
        log.info("closeProgressView(" + left + ")");
        if( left > 0 ) {
            // Just general stupidness... keep delaying until 3 cycles from now
            getApplication().enqueue(()->{
                closeProgressView(left - 1);
            });        
            return;
        }
        getState(ProgressState.class).releaseView(this);
        getState(ProgressState.class).setMainThreadFilter(null);
        stopBlurbs();
    }
    
    protected void startBlurbs() {
        // Attaches the credits only if they are not already attached, so repeated play attempts do
        // not add them twice.
        if( getStateManager().hasState(blurbs) ) {
            return;
        }
        getStateManager().attach(blurbs);
    }

    protected void stopBlurbs() {
        getStateManager().detach(blurbs);
    }    
    
    protected void exit() {
        log.info("exit");
        fsm.trigger("exit");
    }

    protected void createCharacter() {
        log.info("createCharacter()");
        // A blank MapEntity with no id, so saveCharacter will create it rather than update it.
        editor.setCharacter(new MapEntity());
        updateListVisibility();
    }
    
    protected void doCreateCharacter() {
        log.info("doCreateCharacter()");
    }
    
    public void setPlayer( String userId ) {
        ed = getState(ConnectionState.class).getEntityData();
 
        // This won't have been done yet since this is called from "always loaded"
        // states.  Including Style and Guistate which are dependent on
        // one of the states.  I really don't like these ordering issues!
        world = getState(ConnectionState.class, true).getService(World.class);

        // FIXME:
        // Ugh... this OK for home grown playing but it would be better 
        // to support any number of names.
        ComponentFilter<Name> filter = Filters.fieldEquals(Name.class, "name", userId);
        // If no entity carries this exact name, player stays null and an IllegalArgumentException
        // is thrown.
        setPlayer(ed.findEntity(filter, Name.class));
        if( player == null ) {
            throw new IllegalArgumentException("Player not found:" + userId);
        }
    }
    
    public void setPlayer( EntityId player ) {
        log.info("setPlayer(" + player + ")"); 
    
        ed = getState(ConnectionState.class).getEntityData();
 
        // This won't have been done yet since this is called from "always loaded"
        // states.  Including Style and Guistate which are dependent on
        // one of the states.  I really don't like these ordering issues!
        world = getState(ConnectionState.class, true).getService(World.class);
                
        this.player = player;
        
        updateInfo();
    }
    
    protected void updateInfo() {
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        worldEntity = account.getWorldEntity(); 
        // The Name lookup runs on a worker thread. The label is only changed in runOnUpdate, on
        // the update thread.
        getState(JobState.class).execute(new Job() {
            private com.simsilica.es.Name name;
            
            public void runOnWorker() {
                name = ed.getComponent(worldEntity, com.simsilica.es.Name.class);
            }
            public double runOnUpdate() {
                worldName.setText("World: " + name.getName());
                return 0;
            }
        });
    }
    
    @Override
    protected void initialize( Application app ) {
        viewState = new CharacterViewState();
        app.getStateManager().attach(viewState);
 
        this.window = new Container(new BorderLayout(), new ElementId("window"));
        this.charMgr = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even));
        window.addChild(charMgr, BorderLayout.Position.West);
        // CallMethodAction calls methods by name, so createCharacter, exit, cancelEdit and
        // moveToTrash must keep these exact names.
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "createCharacter")));
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "exit")));
        this.characterList = charMgr.addChild(new ListBox<Entity>(characters));
        characterList.setVisibleItems(10);
        characterList.setCellRenderer(new CharacterRenderer());
        this.selectedCharRef = characterList.getSelectionModel().createSelectionReference();
                
        // The empty label sits in the last row. With FillMode.Last on the Y axis it takes up the
        // leftover height, so the buttons and list keep their preferred sizes.
        charMgr.addChild(new Label(""));
      
        this.worldName = window.addChild(new Label("World Name", new ElementId("window.title")), BorderLayout.Position.North);
        worldName.setTextHAlignment(HAlignment.Center);
        
        // >= 90% of screen for starters
        Vector2f size = getState(GuiState.class).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();
        // Grows the window to at least 90% of the GUI size but never shrinks it below its
        // preferred size. For example, on a 1280x720 GUI the window is at least 1152x648.
        pref.x = Math.max(size.x * 0.9f, pref.x);
        pref.y = Math.max(size.y * 0.9f, pref.y);
        window.setPreferredSize(pref);
        
        editor = new CharacterEditor(this);
        // Half of the spare width goes on each side, which centers the editor horizontally.
        editor.setInsetsComponent(new DynamicInsetsComponent(0, 0.5f, 0, 0.5f));
        window.addChild(editor, BorderLayout.Position.Center);
                 
        blurbs = new CreditsState();
        
        String[] messages = new String[] {
                "When entering a new world for the first time\nloading can take a while.",
                "Town and village placement is purely random and not finalized.",
                "The frequency of points of interest is overly chaotic\n"
                    + "...and placement is sometimes just weird.",
                "For a new world, it may take a while before far generation settles\n"
                    + "and the game may feel sluggish during that time.",
                "While playing, additional far-generation progress will be shown in the lower right corner.",
                "Thanks for playing the game!!!",
                "Thanks for waiting for the world generation to complete."                
        };

        // Shuffle a couple of them... but leave the 1st and laster
        List<String> list = Arrays.asList(messages);
        // Arrays.asList and subList are both views over the messages array, so shuffling the
        // sublist reorders the array in place. With 7 messages, subList(1, 6) covers indices 1 to
        // 5, so the first and last messages keep their positions.
        list = list.subList(1, messages.length - 1);
        Collections.shuffle(list);
                
        // Each message shows for 9 time units, one after another, starting at 1. The first runs
        // from 1 to 10, the second from 10 to 19, and the seventh from 55 to 64.
        double duration = 9;
        double nextTime = 1;
        for( String s : messages ) {
            blurbs.addCredit(s, nextTime, nextTime + duration, 0.5, 0.1);
            nextTime += duration;
        }        
    }

    @Override
    protected void cleanup( Application app ) {
        // Detaches the view state that initialize attached.
        app.getStateManager().detach(viewState);
    }
 
    @Override    
    protected void onEnable() {
        FabricConfig.loadAssets(getApplication().getAssetManager());
        ShapeConfig.loadAssets(getApplication().getAssetManager());
 
        // New screens need to order themselves
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window);
        
        // A new container is made on every enable and stopped in onDisable. This depends on ed and
        // player being set by setPlayer.
        this.charContainer = new CharacterContainer(ed, player);
        charContainer.start();
        
        // Get the current locale to deliver to the server in case characters
        // need to know how to display dates and stuff.
        Locale locale = Locale.getDefault();
        log.info("Current locale:" + locale);
        DataSession dataSession = getState(ConnectionState.class, true).getService(DataSession.class);
        // Only the country part of the default locale is sent to the server.
        dataSession.setLocale(locale.getCountry());
        
        // Initialize the editor
        CharacterSession charSession = getState(ConnectionState.class, true).getService(CharacterSession.class);
        editor.initialize(charSession, dataSession);

        // Start the lazy preloader
        preloadNewWorld();
    }
    
    @Override
    public void update( float tpf ) {
        // Can't use proper listeners until some mythos cleanup
        charContainer.update();
        
        // This is true only when the selection has changed since the last check. The editor then
        // follows the selection, and the list visibility follows the editor.
        if( selectedCharRef.update() ) {
            Entity entity = characterList.getSelectedItem();
            if( entity != null ) {
                // Selection events still trigger on rebuild so we have to check
                // for null and handle that the model properly.            
                editor.setCharacter(new MapEntity(entity));
            } else {
                editor.setCharacter(null);
            }
            
            updateListVisibility();            
        }             
    }
    
    @Override
    protected void onDisable() {
        // This undoes onEnable: the popup window is removed, the container is stopped and the
        // editor is released.
        window.removeFromParent();
        charContainer.stop();
        editor.terminate();        
    }
     
    public void checkCancelEdit( String message ) {
        getState(OptionPanelState.class)
                .show( "Really cancel?", message, 
                       new Action[] { new CallMethodAction("Yes", this, "cancelEdit"), new EmptyAction("No"), new EmptyAction("Cancel") } );
    } 
    
    public void showPopupMessage( String title, String message ) {
        getState(OptionPanelState.class)
                .show( title, message, 
                       new Action[] { new EmptyAction("Ok") } );
    }
    
    public void cancelEdit() {
        log.info("Cancel edit");
        // Clearing the selection alone would also reset the editor in update(). Setting it here as
        // well lets the list reappear immediately.
        characterList.getSelectionModel().clear();
        editor.setCharacter(null);
        updateListVisibility();
    }
    
    public void promptMoveToTrash() {
        // Nothing happens unless a stored character is being edited. A character without an id has
        // nothing on the server to trash.
        if( editor.getCharacter() == null || editor.getCharacter().getId() == null )
            return;
        
        Name name = editor.getCharacter().get(Name.class);
        // A character without a Name is shown as "Unknown" in the prompt.
        String s = name == null ? "Unknown" : name.getName();
        getState(OptionPanelState.class)
            .show("Delete Character?", 
                  String.format("Really delete '%s'?", s), 
                  new Action[] { new CallMethodAction("Yes", this, "moveToTrash"), new EmptyAction("No"), new EmptyAction("Cancel") } );
    } 
    
    protected void moveToTrash() {
        CharacterSession session = getState(ConnectionState.class).getService(CharacterSession.class);
        EntityId character = editor.getCharacter().getId();
        session.runCharacterAction(character, character, "moveToTrash");  
        // Clearing the selection makes the next update() see a change and reset the editor to
        // null.
        characterList.getSelectionModel().clear();
    }
    
    /**
     * The save must come first. For a new character, saveCharacter assigns the id that play() then
     * passes to the state machine and the preloader.
     */
    public void saveEditAndPlay() {       
        saveCharacter();        
        play(editor.getCharacter());
    }
 
    public void saveCharacter() {
        MapEntity character = editor.getCharacter();
        CharacterSession session = getState(ConnectionState.class).getService(CharacterSession.class);
        // A null id means the character has never been stored. The id returned by createCharacter
        // is written back, so the clothing actions below and a later play() have a real entity to
        // use.
        if( character.getId() == null ) {
            // Create a new one
            com.simsilica.es.Name name = character.get(com.simsilica.es.Name.class);
            EntityId id = session.createCharacter(name.getName(), character.getComponents());
            character.setId(id);
        } else {
            session.updateCharacter(character.getId(), character.getComponents());
        }
        
        // Check to see if clothes changed
        List<Clothing> worn = editor.getWorn();
        // An empty worn list leaves the character's clothing untouched.
        if( !worn.isEmpty() ) {
            log.info("Wearing clothes:" + editor.getWorn());
            
            // We'll have to take off absolutely everything and put on the
            // wearables first... then we can take new actions either to wear 
            // default clothes or to make modified clothes.
            ComponentFilter<WornBy> filter = WornBy.filter(character.getId());
            // Every item currently worn by the character is removed before anything is put back
            // on, so the final outfit is exactly the worn list.
            for( EntityId e : ed.findEntities(filter, WornBy.class) ) {
                log.info("Removing:" + e);
                session.runCharacterAction(character.getId(), e, "Remove");  
            }

            // Get the default list of clothing so we can be efficient
            // about wearing the right stuff.
            Map<String, EntityId> defaults = new HashMap<>();
            ComponentFilter<ClothingInfo> filter2 = Filters.fieldEquals(ClothingInfo.class, "parent", character.getId());
            for( EntityId e : ed.findEntities(filter2, ClothingInfo.class, ObjectName.class, ShapeInfo.class) ) { 
                ClothingInfo info = ed.getComponent(e, ClothingInfo.class);
                // Keyed by ClothingInfo name. If two entities share a name, the last one found
                // wins.
                defaults.put(info.getName(), e);
            }
            
            for( Clothing clothing : worn ) {
                // Clothing with no transforms reuses an existing default entity. Anything with
                // transforms is created fresh through "createAndWear", using the remap computed
                // from it.
                if( clothing.getTransforms().isEmpty() ) {
                    // We just wear the clothes but we still need to know which
                    // clothes
                    EntityId toWear = defaults.get(clothing.getTemplate().getInfoName());
                    if( toWear == null ) {
                        log.warn("Cannot find entity for:" + clothing);
                        continue;
                    }
 
                    session.runCharacterAction(character.getId(), toWear, "Wear");  
                } else {
                    // We have to create the new clothes
                    Map<Integer, Integer> remap = clothing.calculateRemap();                    
                    String designName = clothing.getTemplate().getInfoName();
                    session.runCharacterAction(character.getId(), character.getId(), "createAndWear",
                                                    designName, remap);                 
                }
            }            
        }        
    }

    protected void updateListVisibility() {
        // The character list is shown only while the editor is read-only. The parent checks keep
        // it from being added twice or removed when it is already gone.
        if( editor.isReadOnly() && charMgr.getParent() == null ) {
            window.addChild(charMgr, BorderLayout.Position.West);
        } else if( !editor.isReadOnly() && charMgr.getParent() != null ) {
            window.removeChild(charMgr);
        }        
    }

    private class EntityNameComparator implements Comparator<Entity> {
        @Override
        public int compare( Entity e1, Entity e2 ) {
            // Both entities are assumed to carry a Name. The container's criteria require
            // Name.class, so every entity in the list has one.
            String n1 = e1.get(Name.class).getName();
            String n2 = e2.get(Name.class).getName();
            return n1.compareTo(n2);
        }        
    }    

    /**
     * Keeps the characters list filled with the player's PlayerCharacter entities that have a
     * Name, sorted by name. It is refreshed only when update() calls charContainer.update().
     */
    private class CharacterContainer extends EntityContainer<Entity> {
        private final Comparator<Entity> comparator = new EntityNameComparator();
 
        public CharacterContainer( EntityData ed, EntityId player ) {
            super(ed, new EntityCriteria()
                 .add(Filters.fieldEquals(CreatedBy.class, "creatorId", player))
                 .add(ObjectTypeInfo.typeFilter("PlayerCharacter", ed))
                 .add(Name.class));
        }

        @Override
        protected Entity addObject( Entity e ) {
            // We'll insert the entity in a specific way so we can keep it sorted
            // and not have to resort it every time.
            int index = Collections.binarySearch(characters, e, comparator);
            // binarySearch returns -(insertionPoint) - 1 when there is no match, so -3 becomes
            // index 2. On a match (a duplicate name) the entity goes in beside the equal one, and
            // the list stays sorted by name.
            if( index < 0 ) {
                index = -(index+1);
            }
            characters.add(index, e);
            return e;
        }

        @Override
        protected void updateObject( Entity object, Entity e ) {
            // We can't just leave the entity in place because the comparator
            // may depend on a component that changed.
            // We'll cheat and do nothing for now until that actually happens.
        }

        @Override
        protected void removeObject( Entity object, Entity e ) {
            characters.remove(e);
        }        
    }   

    private class CharacterRenderer extends DefaultValueRenderer<Entity> {
        @Override
        protected String valueToString( Entity value ) {
            return value.get(Name.class).getName();
        }

        @Override
        public Panel getView( Entity value, boolean selected, Panel existing ) {
            Panel result = super.getView(value, selected, existing);
            return result;
        }             
    }
}
