package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

import java.util.Map;

/**
 * The account side of a connection: the login challenge, logging in, creating an account, the
 * entity of the logged-in user and the world entity. The client finds it by this interface
 * through RMI; the answers to the asynchronous calls come back through the AccountListener the
 * client shares.
 */
public interface AccountSession {

    /**
     * Asks the server for the login challenge: AccountListener.challenge() answers.
     */
    @Asynchronous
    public void requestChallenge();

    /**
     * Logs in with credentials such as a host "token" or a "password" answered to the
     * challenge: AccountListener.loginStatus() answers.
     */
    @Asynchronous
    public void login( String userId, Map<String, Object> credentials );

    /**
     * Creates an account with credentials such as a "password" hash:
     * AccountListener.accountStatus() answers.
     */
    @Asynchronous
    public void createAccount( String userId, Map<String, Object> credentials );

    public EntityId getUserEntity();

    public EntityId getWorldEntity();
}
