/*
 * Shows timed captions as popup labels. addCredit queues each line with its start and end times
 * and its screen position, and update advances a clock that onEnable resets, then tells each
 * credit whether it should show now. Credit.setShown creates the label when it first shows and
 * closes it when it hides, so a label exists only while visible. Disabling hides every credit, and
 * enabling again restarts the clock so the schedule plays from the start.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.event.PopupState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows timed lines of text over whatever is on screen: each credit shows
 *  from its start to its end time (seconds since the state was enabled),
 *  centred on its x, y position given as fractions of the screen.
 */
public class CreditsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreditsState.class);

    private final List<Credit> credits = new ArrayList<>();
    /**
     * Seconds since the last onEnable; it only advances in update, which runs while the state is
     * enabled.
     */
    private double time;

    public CreditsState() {
    }

    public void addCredit( String text, double start, double end, double x, double y ) {
        credits.add(new Credit(text, start, end, x, y));
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        time = 0;
    }

    @Override
    public void update( float tpf ) {
        time += tpf;
        for( Credit c : credits ) {
            // The interval is half open: a credit with start 2 and end 5 shows from 2.0 up to but
            // not including 5.0, and one whose end is not after its start never shows.
            c.setShown(time >= c.start && time < c.end);
        }
    }

    @Override
    protected void onDisable() {
        for( Credit c : credits ) {
            c.setShown(false);
        }
    }

    private class Credit {
        private final String text;
        private final double start;
        private final double end;
        private final double x;
        private final double y;
        /**
         * Non-null only while the label is shown, so repeated calls with the same value neither
         * add a duplicate popup nor close twice.
         */
        private Label label;

        public Credit( String text, double start, double end, double x, double y ) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.x = x;
            this.y = y;
        }

        public void setShown( boolean shown ) {
            PopupState popups = GuiGlobals.getInstance().getPopupState();
            if( shown && label == null ) {
                label = new Label(text);
                label.setTextHAlignment(HAlignment.Center);
                label.setColor(ColorRGBA.White);
                // For a 1280 x 720 screen, x = 0.5, y = 0.5 and a 200 x 30 label, the label goes
                // to (540, 390); its top is 30 above 360, so the label's bottom edge rests on the
                // given y.
                Vector2f screen = popups.getGuiSize();
                Vector3f size = label.getPreferredSize();
                label.setLocalTranslation((float)(screen.x * x) - size.x * 0.5f,
                                          (float)(screen.y * y) + size.y, 0);
                popups.showPopup(label, PopupState.ClickMode.Consume, null, null);
            } else if( !shown && label != null ) {
                popups.closePopup(label);
                label = null;
            }
        }
    }
}
