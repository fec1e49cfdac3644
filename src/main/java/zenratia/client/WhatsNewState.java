/*
 * Binds the What's New title to its notes resource; loading and showing come from TextWindowState.
 */
package zenratia.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows the "What's New" notes (docs/whats-new.txt).
 */
public class WhatsNewState extends TextWindowState {

    static Logger log = LoggerFactory.getLogger(WhatsNewState.class);

    public WhatsNewState() {
        super("What's New", "docs/whats-new.txt");
    }
}
