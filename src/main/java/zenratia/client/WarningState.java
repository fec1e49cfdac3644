package zenratia.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows the warning about this early build (docs/warning.txt).
 */
public class WarningState extends TextWindowState {

    static Logger log = LoggerFactory.getLogger(WarningState.class);

    public WarningState() {
        super("Warning", "docs/warning.txt");
    }
}
