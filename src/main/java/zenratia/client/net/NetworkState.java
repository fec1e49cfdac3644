package zenratia.client.net;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.jme3.app.Application;
import com.jme3.network.ClientStateListener;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.fsm.StateMachine;
import com.simsilica.fsm.TransitionEvent;
import com.simsilica.fsm.TransitionListener;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.sim.SimEvent;
import com.simsilica.state.CompositeAppState;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.client.ConfigurationState;
import zenratia.client.GameInfo;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.client.AccountClientService;
import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the client side network connection.
 *
 */
public class NetworkState extends CompositeAppState {

    static final public String STATE_CONNECTING       = "Connecting";
    static final public String STATE_CONNECTED        = "Connected";
    static final public String STATE_LOGGING_IN       = "Logging In";
    static final public String STATE_LOGGED_IN        = "Logged In";
    static final public String STATE_AUTHENTICATING   = "Authenticating";
    static final public String STATE_CREATE_ACCOUNT   = "Create Account";
    static final public String STATE_WAIT_FOR_ACCOUNT = "Wait for Account";
    static final public String STATE_ENTERING_WORLD   = "Entering World";
    static final public String STATE_PLAYING          = "Playing";

    static final public String STATE_SYNCHING = "Synching";

    static final public String T_DISCONNECT = "disconnect";
    static final public String T_SUCCESS    = "success";
    static final public String T_FAILURE    = "failure";
    static final public String T_BACK       = "back";
    static final public String T_EXIT       = "exit";
    static final public String T_LOGIN      = "login";
    static final public String T_PLAY       = "play";

    static final public String T_CHALLENGE = "challenge";
    static final public String T_CREATE    = "create";

    private float nextTime      = 5f;
    private int   testIndex     = 0;
    private String[][] testTriggers = new String[][] {
                new String[] {T_SUCCESS,null},
                new String[] {T_CHALLENGE, null},
                new String[] {T_CREATE, null},
                new String[] {T_CREATE, "MyUser"},
                new String[] {T_SUCCESS, null},
                new String[] {T_PLAY, "MyUser"}
            };

    static Logger log = LoggerFactory.getLogger(NetworkState.class);

    private ConfigurationState config;

    private StateMachine<String, String> fsm = configureRemotePlayerFsm();
    
    public NetworkState() {
    }

    /**
     * Host name used to build the local player id in start(); the "unknown" fallback still gives
     * an id of the form user@unknown, which won't match a player stored under the real host name.
     */
    protected String getHost() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostName();
        } catch (IOException e) {
            // Well, just use "unknown" then... it's not important
            log.error("Error retriving local host information", e);
            return "unknown";
        }
    }

    protected void safeSleep( long ms ) {
        try {
            Thread.sleep(ms);
        } catch( InterruptedException e ) {
            // Turns the checked interrupt into an unchecked exception so callers need not declare
            // it.
            throw new RuntimeException("blah", e);
        }
    }

    /**
     *  Generates a transition to the specified state with no payload.
     */
    public void trigger( String trigger ) {
        fsm.trigger(trigger);
    }
        
    public void trigger( String trigger, String message ) {
        fsm.trigger(trigger, message);
    }
        
    public void setFailed( String context, Throwable t ) {
    
        // The title must be taken before the failure trigger below, because the trigger moves the
        // FSM out of the state that failed.
        final String title = fsm.getCurrentState() + " Failed";
        final String msg = "Error:" + context;
        
        log.error(msg, t);
        trigger(T_FAILURE, msg);
        // The dialog is queued onto the application thread because this may be called from a
        // network or worker thread.
        getApplication().enqueue(() -> {
            getState(GuiState.class).showError(title, msg, t);
        });
    }

    public void startSinglePlayer( WorldManager world, GameInfo lastGame ) {
        log.info("startSinglePlayer(" + world + ", " + lastGame + ")");
        // On any runtime failure the hosted server and the connection are torn down before
        // rethrowing, so a half-started game is not left attached.
        try {
            start(world, lastGame);
        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            stopHosting();
            stop();
            throw e;
        }
    }

    /**
     *  Startup our own host and enter any joining required to connect to the specific world.
     *  This can be either a local game being hosted for just the local player or a remote
     *  server.
     */
    public void startHosting( WorldManager world, int port, String description ) {

        // We need to listen for the failed simulation so we can
        // clean things up
        EventBus.addListener(this, SimEvent.simFailed);

        // Setup to display progress
        getState(ProgressState.class).openView(this, "Loading world...");        
        // The progress view is keyed by this state; both the started and failed callbacks release
        // that same key.
        getStateManager().attach(new HostedGameState(world, port, description, false, null)
                          .onStarted(() -> {
                                // When the hosted game state finishes loading, we'll attach the 
                                // host management GUI which can also drive the data retrieval to
                                // set up references...
                                getStateManager().attach(new HostManagementState());
                                                                
                                // And now we are done with this state
                                getState(ProgressState.class).releaseView(this);
                            })
                          .onStartupFailed( t -> startupFailure(t) ));
    }
    
    /**
     *  Cleans up whatever failed elements were added and puts up an error message.
     */
    protected void startupFailure( Throwable t ) {
        
        // Cleanup the loading display
        getState(ProgressState.class).releaseView(this);
        
        // Cleanup the event listening and host state 
        stopHosting();
        // stop() closes the connection and clears the child states; together with stopHosting()
        // this undoes everything start() or startHosting() attached.
        stop();
        
        // Show the error        
        String msg = cleanupThrowableMessage(t.getMessage());
        // cleanupThrowableMessage() returns null only for a null message, so the throwable's
        // toString() is the fallback text.
        if( msg == null ) {
            msg = String.valueOf(t);
        }
        getState(GuiState.class).showError("Startup Error", msg, t);        
    }

    /**
     * Either state may be absent here; each is detached only if present, so this can run after a
     * partial startup or more than once.
     */
    public void stopHosting() {
    
        EventBus.removeListener(this, SimEvent.simFailed);
    
        HostedGameState host = getState(HostedGameState.class);
        if( host != null ) {
            getStateManager().detach(host);
        }
    
        HostManagementState admin = getState(HostManagementState.class);
        if( admin != null ) {
            getStateManager().detach(admin);
        }
    }
     
    /**
     * The child states must be added before fsm.start(), because the FSM enter hooks look them up
     * with getState() and enable them.
     */
    public void connect( String ip, int port, Consumer<Boolean> loginStatus ) {
    
        // Make sure the child states are there waiting to be enabled when 
        // other states happen to trigger transitions.
        addChild(new LoginState(ip, fsm));
        addChild(new CreateAccountState(fsm));
        addChild(new LobbyState(false, fsm));
        addChild(new TimeState());
        
        // Create our connection state
        ConnectionState connection = addChild(new ConnectionState(fsm, ip, port, null));
 
        // Only remote connections get FabricIndexSetup; the Synching enter hook relies on this,
        // succeeding at once when a hosted game exists and otherwise requiring this service.
        if( getState(HostedGameState.class) == null ) {
            // This is the only place that this knowledge of a non-hosted connection
            // exists but... we don't want single player stuff to take a significantly
            // different path than multiplayer to try to expose some artificial
            // differences. 
            connection.addService(new FabricIndexSetup(getApplication(), this));
        }

        // Get the account service            
        AccountClientService account = connection.getService(AccountClientService.class);
            
        // Account callbacks arrive off the application thread, so every one queues its work with
        // enqueue() before touching states or the FSM.
        account.addAccountListener(new AccountListener() {
                                                        
            @Override
            public void challenge( String randomSalt, List<String> caps ) {
                log.info("challenge(" + randomSalt + ", " + caps + ")");
                getApplication().enqueue(() -> {
                    // First send the challenge type down to the login state so it can make
                    // appropriate adjustments
                    getState(LoginState.class).challenge(randomSalt, caps);
                        
                    // Then say that we at least have a challenge, so the login state can
                    // be displayed
                    fsm.trigger(T_CHALLENGE, caps);
                });
            }

            @Override
            public void loginStatus( boolean loggedIn, String message ) {
                log.info("loginStatus(" + loggedIn + ", " + message + ")");
                getApplication().enqueue(() -> {
                    // The caller is told the outcome first, whether or not the login succeeded.
                    loginStatus.accept(loggedIn);
                    if( loggedIn ) {
                        getState(LobbyState.class).setPlayer(account.getUserEntity());
                        getState(LoginState.class).loginSuccessful();
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        // Login failed
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }
                
            @Override
            public void accountStatus( boolean success, String message ) {
                log.info("accountStatus(" + success + ", " + message + ")");
                getApplication().enqueue(() -> {
                    if( success ) {                            
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        // Account creation failed
                        fsm.trigger(T_FAILURE, message);
                    }
                });
            }
        });
        
        // The ip becomes the start payload, so the Connecting progress text reads "Connecting:"
        // followed by this host.
        fsm.start(ip);
    }

    protected void start( WorldManager world, GameInfo lastGame ) {

        // We need to listen for the failed simulation so we can
        // clean things up
        EventBus.addListener(this, SimEvent.simFailed);
        
        // So we need to get our local server connected and complete
        // the login dance.
        // FIXME: We should make our own user, for now we just use the native user name
        //        and host for the name    
        final String user = System.getProperty("user.name");            
        String host = getHost();            
        // The local player is identified by OS user name plus local host name, and that id is also
        // the player entity's Name.
        final String userId = user + "@" + host;
        
        // See if the world has a player yet
        EntityId player = world.findNamedEntity(userId);
        if( player == null ) {
            log.info("World does not have a local player yet, " 
                             + "creating one for:" + userId);            
                            
            // First run on this world for this id: a new entity is created carrying only a Name
            // component.
            player = world.getEntityData().createEntity();
            world.getEntityData().setComponents(player, new Name(userId));
        } else { 
            log.info("Using existing player:" + userId + "  entityId:" + player);
        }
        // A mismatch with the last saved game is only logged; the current user and player are used
        // anyway.
        if( lastGame != null 
            && (!Objects.equals(userId, lastGame.userId) || !Objects.equals(player, lastGame.userEntity)) ) {
            log.warn("Last game's user does not match current user, user:" + userId 
                           + ", " + player + "  last user:" + lastGame.userId + ", " + lastGame.userEntity);
        }
     
        // Connect to ourself with "support capabilities turned on"
        final Supplier<String> tokenSupplier = Suppliers.ofInstance("for now");
                        
        // Setup to display progress
        getState(ProgressState.class).openView(this, "Loading world...");

        // Single player always hosts on this fixed port and connects back to it over loopback.
        final int port = 8969;
        getStateManager().attach(new HostedGameState(world, port, "single player", true, tokenSupplier)
                          .onStarted( () -> {
                                // Client children are added only once the hosted game has started,
                                // so the connection is never opened before the server is
                                // listening.
                                addChild(new LobbyState(world.getInfo(), true, fsm));
                                addChild(new TimeState());
                                ConnectionState connection = addChild(new ConnectionState(fsm, "127.0.0.1", port, tokenSupplier));
                            
                                // Get the account service            
                                AccountClientService account = connection.getService(AccountClientService.class);
                                account.addAccountListener(new AccountListener() {
                                                        
                                    @Override
                                    public void challenge( String randomSalt, List<String> caps ) {
                                        log.info("challenge(" + randomSalt + ", " + caps + ")");
                                        getApplication().enqueue(() -> {
                                            // Set the login state's user name
                                            fsm.trigger(T_LOGIN, userId);
                                        
                                            // Login with our placeholder user with the same
                                            // capabilities corresponding to the host token
                                            Map<String,Object> creds = new HashMap<>();
                                            // The same token supplier given to the hosted game is
                                            // sent as the credential.
                                            creds.put("token", tokenSupplier.get());
                                            account.login(userId, creds);
                                        });
                                    }

                                    @Override
                                    public void loginStatus( boolean loggedIn, String message ) {
                                        log.info("loginStatus(" + loggedIn + ", " + message + ")");
                                        getApplication().enqueue(() -> {                                    
                                            if( loggedIn ) {
                                                getState(LobbyState.class).setPlayer(account.getUserEntity());
                                                fsm.trigger(T_SUCCESS, message);
                                            } else {
                                                // Login failed
                                                fsm.trigger(T_FAILURE, message);
                                            }
                                        });
                                    }
                
                                    @Override
                                    public void accountStatus( boolean success, String message ) {
                                        log.info("accountStatus(" + success + ", " + message + ")");
                                        // Single player never creates accounts, so any account
                                        // status here is treated as an error.
                                        throw new UnsupportedOperationException("Account operations not supported in single player");
                                    }
                                });
                            
                                // Start the FSM
                                fsm.start("localhost");
                                
                                // And now we are done with this state
                                getState(ProgressState.class).releaseView(this);
                            })
                          .onStartupFailed( t -> startupFailure(t) ));
    }
    
    /**
     * Runs when the FSM stops (disconnect, exit, or a back termination) and on startup failure.
     */
    protected void stop() {
        log.info("stop()");
        
        ConnectionState connection = getChild(ConnectionState.class); 
        if( connection != null ) {
            // The connection is closed before it is removed as a child.
            connection.close();
            removeChild(connection);
        }
        
        HostedGameState hostedGame = getState(HostedGameState.class);
        log.info("hosted game:" + hostedGame);
        if( hostedGame != null ) {
            // A single-player host is torn down with the connection; a multiplayer host keeps
            // running and its management screen is shown again.
            if( hostedGame.isSinglePlayer() ) {
                // We need to remove the hosted game state
                stopHosting();
                
                // Make sure that the main menu is enabled
                getState(MainMenuState.class).setEnabled(true);
            } else {
                // Should disconnect the client but leave the server running
                getState(HostManagementState.class).setConnected(false);
                getState(HostManagementState.class).setEnabled(true);
            }
        } else {
            // Make sure the game session state is off
            GameSessionState gst = getState(GameSessionState.class);
            if( gst != null ) {
               gst.setEnabled(false);
               getApplication().getStateManager().detach(gst);
            }
            
            // Make sure that the main menu is enabled
            getState(MainMenuState.class).setEnabled(true);
        }
        
        // Children are cleared only after the hosted and session states are dealt with above.
        clearChildren();        
        
        // Make sure to clear our listeners in case we ever come back up again
        // and need to add them again
        EventBus.removeListener(this, SimEvent.simFailed);
    }

    /**
     * Runs on entering Entering World; it only records anything for a single-player hosted game,
     * and does nothing otherwise.
     */
    protected void saveGameInfo() {
    
        // Save a singleplayer access... the assumptions being made are that:
        // 1) We have a hosted game
        // 2) It is singleplayer
        // 3) We are using refcounted world connections, else we would already closed
        //    the world
        // 4) The only local account is the singleplayer account
        HostedGameState host = getState(HostedGameState.class);
        if( host == null || !host.isSinglePlayer() ) {
            return;
        }
     
        WorldManager world = host.getWorldManager();
        WorldInfo info = world.getInfo();
        
        // Find the user info
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);   
        EntityId user = account.getUserEntity();
        // The saved user id is the player entity's name in the world, which start() set to
        // user@host.
        String userId = world.getName(user);
        
        GameInfo game = new GameInfo(info.getDirectory(), userId, user, null);
        log.info("gameInfo:");
        log.info("  world:" + info);
        log.info("  userId:" + userId + "  user entity:" + user);
        
        // Then make sure that it is the most recent game
        config.set("lastGame", game);
    }

    /**
     *  Build the server-managed player FSM.  Some duplicate logic here and this
     *  whole thing needs fixing... where remote and local play would diverge
     *  possibly more-so for UI/GUI concerns.  For now it's "good enough"
     */    
    protected StateMachine<String, String> configureRemotePlayerFsm() {
    
        // Built during field initialization, before the constructor body and before initialize();
        // enter and exit hooks and listeners are attached later in initialize().
        StateMachine<String, String> fsm = new StateMachine<>();
        
        // From any state, disconnect or exit ends the FSM, which runs stop() through onStop.
        fsm.addDefaultTermination(T_DISCONNECT);
        fsm.addDefaultTermination(T_EXIT);
        
        fsm.setStart(STATE_CONNECTING).addTransition(T_SUCCESS, STATE_CONNECTED);

        fsm.getState(STATE_CONNECTED).addTransition(T_CHALLENGE, STATE_LOGGING_IN)
                                     .addTransition(T_LOGIN, STATE_AUTHENTICATING);
        // Back from Logging In or Authenticating ends the FSM rather than moving to another state.
        fsm.getState(STATE_LOGGING_IN).addTermination(T_BACK)
                                      .addTransition(T_LOGIN, STATE_AUTHENTICATING)
                                      .addTransition(T_CREATE, STATE_CREATE_ACCOUNT);
        fsm.getState(STATE_AUTHENTICATING).addTermination(T_BACK)
                                          .addTransition(T_FAILURE, STATE_LOGGING_IN)
                                          .addTransition(T_SUCCESS, STATE_SYNCHING);
        
        // Synching failure returns to the login screen, as an authentication failure does.
        fsm.getState(STATE_SYNCHING).addTransition(T_FAILURE, STATE_LOGGING_IN)
                                    .addTransition(T_SUCCESS, STATE_LOGGED_IN);
        
        fsm.getState(STATE_CREATE_ACCOUNT).addTransition(T_BACK, STATE_LOGGING_IN)
                                          .addTransition(T_CREATE, STATE_WAIT_FOR_ACCOUNT);        

        // A created account sends the user back to Logging In to sign in with it; a failed
        // creation returns to the account form.
        fsm.getState(STATE_WAIT_FOR_ACCOUNT).addTransition(T_BACK, STATE_LOGGING_IN)
                                            .addTransition(T_FAILURE, STATE_CREATE_ACCOUNT)
                                            .addTransition(T_SUCCESS, STATE_LOGGING_IN);        
                                          
                                         
        fsm.getState(STATE_LOGGED_IN).addTransition(T_PLAY, STATE_ENTERING_WORLD);
        fsm.getState(STATE_ENTERING_WORLD).addTransition(T_BACK, STATE_LOGGED_IN)
                                          .addTransition(T_FAILURE, STATE_LOGGED_IN)
                                          .addTransition(T_SUCCESS, STATE_PLAYING);
        fsm.getState(STATE_PLAYING).addTransition(T_BACK, STATE_LOGGED_IN);
                        
        return fsm;
    }

    @Override
    protected void initialize( Application app ) {
    
        config = getState(ConfigurationState.class, true );

        // Failure listeners are split by payload type: a String payload is shown as is, and a
        // Throwable payload is shown with its cleaned message and stack.
        fsm.addTransitionListener(null, null, T_FAILURE, String.class, (e) -> getApplication().enqueue(() -> {
            getState(GuiState.class).showError(String.valueOf(e.getFrom()), 
                                                           String.valueOf(e.getPayload()), null);
        }));
        fsm.addTransitionListener(null, null, T_FAILURE, Throwable.class, (e) -> getApplication().enqueue(() -> {
            Throwable t = e.getPayload(Throwable.class);
            String msg = cleanupThrowableMessage(t.getMessage());
            if( msg == null ) {
                msg = String.valueOf(e.getPayload());
            }
            getState(GuiState.class).showError(String.valueOf(e.getFrom()), 
                                                           msg, t);
        }));
        // Disconnects are handled for three payload types: String, Throwable and the network
        // layer's DisconnectInfo.
        fsm.addTransitionListener(null, null, "disconnect", String.class, (e) -> {
            log.info("disconnect(String):" + e);
            getApplication().enqueue(() -> {
                getState(GuiState.class).showError("Disconnected", 
                                                               String.valueOf(e.getPayload()), null);
            });
        });
        fsm.addTransitionListener(null, null, "disconnect", Throwable.class, (e) -> {
            log.info("disconnect(Throwable):" + e);
            getApplication().enqueue(() -> {
                Throwable t = e.getPayload(Throwable.class);
                String msg = cleanupThrowableMessage(t.getMessage());
                if( msg == null ) {
                    msg = String.valueOf(e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", 
                                                               msg, t);
            });
        });
        fsm.addTransitionListener(null, null, "disconnect", ClientStateListener.DisconnectInfo.class, (e) -> {
            log.info("Disconnect:" + e.getPayload());
            getApplication().enqueue(() -> {
                // DisconnectInfo may carry no reason; its toString() is then shown.
                String msg = e.getPayload(ClientStateListener.DisconnectInfo.class).reason;
                if( msg == null ) {
                    msg = String.valueOf(e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", 
                                                               msg, null );
            });
        });

        // Each enter hook shows the state text plus the transition payload; each exit hook clears
        // the text and releases the view keyed by the FSM.
        fsm.setStart(STATE_CONNECTING).onEnter(new UpdateProgress("Connecting:"))
                                      .onExit(new UpdateProgress(null));
        fsm.getState(STATE_CONNECTED).onEnter(new UpdateProgress("Waiting for server..."))
                                     .onExit(new UpdateProgress(null));                                       
        fsm.getState(STATE_AUTHENTICATING).onEnter(new UpdateProgress("Authenticating:"))
                                          .onExit(new UpdateProgress(null));
        fsm.getState(STATE_WAIT_FOR_ACCOUNT).onEnter(new UpdateProgress("Creating account:"))
                                            .onExit(new UpdateProgress(null));                                        
        
        // Entering the world saves the game as the last one played, for single player only.
        fsm.getState(STATE_ENTERING_WORLD).onEnter(this::saveGameInfo);                                                                                                         
        
        fsm.getState(STATE_LOGGING_IN).onEnter(() -> getState(LoginState.class).setEnabled(true))
                                      .onExit(() -> getState(LoginState.class).setEnabled(false));
        fsm.getState(STATE_CREATE_ACCOUNT).onEnter(() -> getState(CreateAccountState.class).setEnabled(true))
                                          .onExit(() -> getState(CreateAccountState.class).setEnabled(false));
                                          
        // Different overall synchronization behavior depending on whether the
        // client is remote or local.  In the local case, we can bypass a bunch of
        // stuff and rely on local references.
        fsm.getState(STATE_SYNCHING).onEnter(() -> {
            // Hosted games skip data sync; the success trigger is queued rather than fired inside
            // this enter hook, so it runs after the transition into Synching completes.
            if( getState(HostedGameState.class) != null ) {
                getApplication().enqueue(() -> {
                    fsm.trigger(T_SUCCESS);
                });
            } else {
                ProgressState progress = getState(ProgressState.class);
                // This view is keyed by the FSM, so the shared onExit UpdateProgress(null)
                // releases it whichever way Synching is left.
                progress.openView(fsm, "Synching server data...");
            
                ConnectionState connection = getState(ConnectionState.class);
                FabricIndexSetup fabricSetup = connection.getService(FabricIndexSetup.class);
                if( fabricSetup == null ) {
                    log.error("No FabricIndexSetup object found.");                
                
                    getApplication().enqueue(() -> {
                        // With no setup service the sync can never finish, so the state fails back
                        // to Logging In.
                        fsm.trigger(T_FAILURE, "Error synching server data.");
                    });
                } else {
                    fabricSetup.setStateReady();
                }
            }
        }).onExit(new UpdateProgress(null));                                          
        
        fsm.getState(STATE_LOGGED_IN).onEnter(() -> getState(LobbyState.class).setEnabled(true))
                                     .onExit(() -> getState(LobbyState.class).setEnabled(false));                                     

        fsm.onStop(() -> stop()); 
    }

    @Override
    protected void cleanup( Application app ) {
    }
  
    @Override
    protected void onEnable() {
    }
    
    public void update(float tpf) {
    }
    
    @Override
    protected void onDisable() {
    }

    protected void simFailed( SimEvent event ) {
    
        log.info("simulation failed to start");
    
        getApplication().enqueue(() -> {
        });
    }

    private static final Pattern abortPattern 
            = Pattern.compile("Caused by: com.simsilica.event.EventAbortedException:\\s*(.*)");
    private static final Pattern rpcPattern 
            = Pattern.compile("Error calling remote procedure:.*\\s.*?:\\s*(.*)");
        
    /**
     *  Tries to chop out the good messages from the 1000 lines of noise somewhere down
     *  in the error messages.
     */
    private static String cleanupThrowableMessage( String message ) {
        if( message == null ) {
            return message;
        }
        // An aborted event takes precedence over a remote procedure error; the first pattern that
        // matches wins.
        Matcher m = abortPattern.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }
        // Skips to the second line and keeps the text after its first colon: "Error calling remote
        // procedure:x" then "java.lang.IllegalStateException: Name taken" yields "Name taken".
        m = rpcPattern.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }
         
        // Returns the message unchanged when neither pattern matches; null comes back only for
        // null input.
        return message;
    }
    
    /**
     * FSM enter/exit hook for the progress view: null text closes the view, any other text opens
     * or updates it.
     */
    protected class UpdateProgress implements TransitionListener<String> {
        private String text;
        private RangedValueModel progressValue;
        
        public UpdateProgress( String text ) {
            this(text, null);
        }
        
        public UpdateProgress( String text, RangedValueModel progressValue ) {
            this.text = text;
            this.progressValue = progressValue;
        }
        
        @Override
        public void transition( TransitionEvent<String> t ) {
            log.info("Update progress:" + t);
            
            ProgressState progress = getState(ProgressState.class);
            if( text == null ) {
                progress.setText(null);
                // Released under the FSM key, matching the openView(fsm, ...) calls below and in
                // the Synching hook.
                progress.releaseView(fsm);
                return;
            }
            
            Object payload = t.getPayload();
            if( payload != null ) {
                // Non-null payload is appended to the text, for example "Authenticating:" followed
                // by the user id.
                progress.openView(fsm, text + t.getPayload());
            } else {
                progress.openView(fsm, text);
            }
        }
    }    
}
