package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 * Told when the data session's data is available. Shared with the server through RMI; the call
 * is asynchronous so that the server never waits on the client.
 */
public interface DataSessionListener {

    @Asynchronous
    public void dataAvailable();
}
