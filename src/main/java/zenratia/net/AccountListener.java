package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

/**
 * Told by the server about the account steps of a connection: the login challenge (a random
 * salt and the capabilities the server offers), the result of a login and the result of an
 * account creation. Shared with the server through RMI; the calls are asynchronous so that the
 * server never waits on the client.
 */
public interface AccountListener {

    @Asynchronous
    public void challenge( String randomSalt, List<String> caps );

    @Asynchronous
    public void loginStatus( boolean loggedIn, String message );

    @Asynchronous
    public void accountStatus( boolean success, String message );
}
