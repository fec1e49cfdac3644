/*
 * stand-in for the game server: the account service. It keeps the accounts of a hosted world
 * (user and password hash) in a file in the world's folder, sends the login challenge, logs users
 * in (a password answering the challenge, or the host token of the single player) and creates
 * accounts. At login it starts the user's chat, character, data and game sessions.
 */
package standin.server;

import com.google.common.base.Supplier;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.net.server.ChatHostedService;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares an AccountSession with each connection. A password login answers the challenge with
 * sha256(randomSalt + ":" + passwordHash), where passwordHash = sha256(user + ":" + password) is
 * what the account keeps. The challenge offers the capabilities "token" when the game has a host
 * token, else "password" and "createAccount".
 */
public class AccountHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    public static final String ACCOUNTS_FILE = "accounts.json";

    private static final String ATTRIBUTE_SESSION = "account.session";

    private final WorldManager world;
    private final Supplier<String> tokenSupplier;
    private final File accountsFile;
    private final Map<String, String> accounts;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private RmiHostedService rmiService;
    private EntityId worldEntity;

    /**
     * A token supplier logs in the single player with that token; null for a game hosted for
     * others.
     */
    public AccountHostedService( WorldManager world, Supplier<String> tokenSupplier ) {
        this.world = world;
        this.tokenSupplier = tokenSupplier;
        this.accountsFile = world.getInfo().getFile(ACCOUNTS_FILE);
        this.accounts = loadAccounts();
    }

    /**
     * Returns the logged-in user of the connection, or null.
     */
    public static EntityId getUserEntity( HostedConnection conn ) {
        AccountSessionImpl session = conn.getAttribute(ATTRIBUTE_SESSION);
        return session == null ? null : session.user;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
        this.worldEntity = findWorldEntity();
    }

    /**
     * The world entity carries the world's Name and WorldSeed; it is made the first time.
     */
    protected EntityId findWorldEntity() {
        EntityData ed = world.getEntityData();
        EntityId result = ed.findEntity(null, WorldSeed.class);
        if( result == null ) {
            result = ed.createEntity();
            ed.setComponents(result, new Name(world.getInfo().getName()),
                             new WorldSeed(world.getInfo().getSeed()));
            log.info("Created world entity:" + result + " for:" + world.getInfo().getName());
        }
        return result;
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        AccountSessionImpl session = new AccountSessionImpl(conn);
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        rmiService.getRmiRegistry(conn).share(session, AccountSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.info("stopHostingOnConnection(" + conn + ")");
        conn.setAttribute(ATTRIBUTE_SESSION, null);
    }

    protected Map<String, String> loadAccounts() {
        if( !accountsFile.exists() ) {
            return new TreeMap<>();
        }
        try( Reader in = Files.newBufferedReader(accountsFile.toPath(), StandardCharsets.UTF_8) ) {
            return gson.fromJson(in, new TypeToken<TreeMap<String, String>>(){}.getType());
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + accountsFile, e);
        }
    }

    protected void saveAccounts() {
        try( Writer out = Files.newBufferedWriter(accountsFile.toPath(), StandardCharsets.UTF_8) ) {
            gson.toJson(accounts, out);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error writing:" + accountsFile, e);
        }
    }

    protected static String sha256( String text ) {
        try {
            StringBuilder sb = new StringBuilder();
            for( byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)) ) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch( NoSuchAlgorithmException e ) {
            throw new RuntimeException("Error hashing", e);
        }
    }

    private class AccountSessionImpl implements AccountSession {
        private final HostedConnection conn;
        private String randomSalt;
        private volatile EntityId user;

        public AccountSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        protected AccountListener getListener() {
            return rmiService.getRmiRegistry(conn).getRemoteObject(AccountListener.class);
        }

        @Override
        public void requestChallenge() {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for( byte b : bytes ) {
                sb.append(String.format("%02x", b));
            }
            randomSalt = sb.toString();
            List<String> caps = tokenSupplier != null ? new ArrayList<>(Arrays.asList("token"))
                                                      : new ArrayList<>(Arrays.asList("password", "createAccount"));
            getListener().challenge(randomSalt, caps);
        }

        @Override
        public void login( String userId, Map<String, Object> credentials ) {
            log.info("login(" + userId + ")");
            Object token = credentials.get("token");
            if( token != null ) {
                if( tokenSupplier == null || !token.equals(tokenSupplier.get()) ) {
                    getListener().loginStatus(false, "Invalid host token for:" + userId);
                    return;
                }
            } else {
                String hash;
                synchronized( accounts ) {
                    hash = accounts.get(userId);
                }
                if( hash == null ) {
                    getListener().loginStatus(false, "Unknown user:" + userId);
                    return;
                }
                if( randomSalt == null || !sha256(randomSalt + ":" + hash).equals(credentials.get("password")) ) {
                    getListener().loginStatus(false, "Wrong password for:" + userId);
                    return;
                }
            }

            // The player entity is the one named for the user, made the first time
            EntityId player = world.findNamedEntity(userId);
            if( player == null ) {
                player = world.getEntityData().createEntity();
                world.getEntityData().setComponents(player, new Name(userId));
                log.info("Created player:" + player + " for:" + userId);
            }
            this.user = player;

            getService(ChatHostedService.class).startHostingOnConnection(conn, userId);
            getService(CharacterHostedService.class).startHostingOnConnection(conn);
            getService(DataHostedService.class).startHostingOnConnection(conn);
            getService(GameSessionHostedService.class).startHostingOnConnection(conn);

            getListener().loginStatus(true, "Logged in as:" + userId);
        }

        @Override
        public void createAccount( String userId, Map<String, Object> credentials ) {
            log.info("createAccount(" + userId + ")");
            synchronized( accounts ) {
                if( accounts.containsKey(userId) ) {
                    getListener().accountStatus(false, "User already exists:" + userId);
                    return;
                }
                accounts.put(userId, String.valueOf(credentials.get("password")));
                saveAccounts();
            }
            getListener().accountStatus(true, "Created account:" + userId);
        }

        @Override
        public EntityId getUserEntity() {
            return user;
        }

        @Override
        public EntityId getWorldEntity() {
            return worldEntity;
        }
    }
}
