/*
 * Runs the client half of the account exchange. onInitialize shares an observer with the server,
 * and start fetches the server's AccountSession and asks it for the login challenge. The server's
 * answers arrive on the observer, which passes each one to every added account listener. login,
 * createAccount and the entity getters forward to that remote session, so they need start to have
 * run.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the account session: asks the server for the login
 *  challenge once connected, logs in and creates accounts through the server's
 *  AccountSession (RMI) and passes what the server answers on to the account
 *  listeners.
 */
public class AccountClientService extends AbstractClientService implements AccountSession {

    static Logger log = LoggerFactory.getLogger(AccountClientService.class);

    private RmiClientService rmiService;
    private AccountSession delegate;
    private final AccountObserver observer = new AccountObserver();
    /**
     * A copy-on-write list lets listeners be added from any thread while the observer iterates
     * over a snapshot on a network thread.
     */
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();

    public AccountClientService() {
    }

    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("onInitialize(" + s + ")");
        this.rmiService = getService(RmiClientService.class);
        // Sent to the server when the client starts
        rmiService.share(observer, AccountListener.class);
    }

    @Override
    public void start() {
        log.info("start()");
        super.start();
        // delegate stays null until this point, so every forwarding method below depends on start
        // having run. A missing session fails the start at once.
        this.delegate = rmiService.getRemoteObject(AccountSession.class);
        if( delegate == null ) {
            throw new RuntimeException("No account session found during connection.");
        }
        // Starts the exchange; the answer reaches the listeners through AccountObserver.challenge.
        delegate.requestChallenge();
    }

    @Override
    public void requestChallenge() {
        delegate.requestChallenge();
    }

    @Override
    public void login( String userId, Map<String, Object> credentials ) {
        log.info("login(" + userId + ")");
        // Asynchronous: the call returns at once, and the result reaches the listeners as
        // loginStatus.
        delegate.login(userId, credentials);
    }

    @Override
    public void createAccount( String userId, Map<String, Object> credentials ) {
        log.info("createAccount(" + userId + ")");
        // The outcome comes back to the listeners as accountStatus.
        delegate.createAccount(userId, credentials);
    }

    @Override
    public EntityId getUserEntity() {
        // A blocking remote call, unlike the asynchronous ones above.
        return delegate.getUserEntity();
    }

    @Override
    public EntityId getWorldEntity() {
        return delegate.getWorldEntity();
    }

    /**
     *  Shared with the server: tells the listeners.  Called on a network
     *  thread.
     */
    private class AccountObserver implements AccountListener {

        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            // Listeners are called in the order they were added, on the network thread, so a slow
            // listener delays the ones after it.
            for( AccountListener l : listeners ) {
                l.challenge(randomSalt, caps);
            }
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            for( AccountListener l : listeners ) {
                l.loginStatus(loggedIn, message);
            }
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            for( AccountListener l : listeners ) {
                l.accountStatus(success, message);
            }
        }
    }
}
