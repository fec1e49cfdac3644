package zenratia.client.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Moves the component it listens to (usually a window) as the mouse
 *  drags it.  Add it as both mouse listener and mouse motion listener.
 */
public class ComponentDragger extends MouseInputAdapter {

    static Logger log = LoggerFactory.getLogger(ComponentDragger.class);

    private Point pressedOnScreen;
    private Point startLocation;

    public ComponentDragger() {
    }

    @Override
    public void mousePressed( MouseEvent me ) {
        pressedOnScreen = me.getLocationOnScreen();
        startLocation = me.getComponent().getLocation();
    }

    @Override
    public void mouseDragged( MouseEvent me ) {
        Point current = me.getLocationOnScreen();
        me.getComponent().setLocation(startLocation.x + current.x - pressedOnScreen.x,
                                      startLocation.y + current.y - pressedOnScreen.y);
    }
}
