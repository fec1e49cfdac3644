package zenratia.net;

/**
 * Listener of a game session, shared with the server through RMI. The server has nothing to
 * tell it yet.
 */
public interface GameSessionListener {
}
