package zenratia.client.opengl;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lets the user pick a resolution, fullscreen or windowed, and the MSAA
 *  samples from the modes a DisplayModeProvider offers.  The resolution list
 *  holds only the resolutions offered for the current fullscreen/windowed
 *  choice.
 *
 *  The panel paints its own (possibly translucent) background so that it
 *  can sit on a transparent window.
 */
public class BasicDisplaySettingsPanel extends JPanel {

    static Logger log = LoggerFactory.getLogger(BasicDisplaySettingsPanel.class);

    private static final int[] MSAA_SAMPLES = { 0, 2, 4, 8, 16 };

    private DisplayModeProvider provider;
    private List<ModeInfo> modes;
    private JComboBox<Resolution> resolutions;
    private DefaultComboBoxModel<Resolution> resolutionModel = new DefaultComboBoxModel<>();
    private JCheckBox fullscreen;
    private JComboBox<Samples> samples;
    private List<Runnable> repaintListeners = new CopyOnWriteArrayList<>();

    public BasicDisplaySettingsPanel( DisplayModeProvider provider, Font font ) {
        super(new FlowLayout(FlowLayout.CENTER, 10, 5));
        this.provider = provider;
        this.modes = provider.getDisplayModes();
        log.info("Display modes:" + modes);

        // We paint the background ourselves
        setOpaque(false);

        JLabel label = new JLabel("Resolution:");
        label.setFont(font);
        add(label);

        resolutions = new JComboBox<>(resolutionModel);
        resolutions.setFont(font);
        add(resolutions);

        fullscreen = new JCheckBox("Fullscreen");
        fullscreen.setFont(font);
        fullscreen.setOpaque(false);
        add(fullscreen);

        label = new JLabel("MSAA:");
        label.setFont(font);
        add(label);

        samples = new JComboBox<>();
        for( int count : MSAA_SAMPLES ) {
            samples.addItem(new Samples(count));
        }
        samples.setFont(font);
        add(samples);

        updateResolutions();

        fullscreen.addActionListener((e)->{
            updateResolutions();
            fireRepaint();
        });
        resolutions.addActionListener((e)->fireRepaint());
        samples.addActionListener((e)->fireRepaint());
        resolutions.addPopupMenuListener(new PopupRepainter());
        samples.addPopupMenuListener(new PopupRepainter());
    }

    /**
     *  Adds a listener that is run whenever the panel's look changes, for
     *  example when a drop down list closes, so that a transparent window
     *  can repaint itself.
     */
    public void addRepaintListener( Runnable listener ) {
        repaintListeners.add(listener);
    }

    public void setFullScreen( boolean fullscreen ) {
        this.fullscreen.setSelected(fullscreen);
        updateResolutions();
    }

    /**
     *  Selects the resolution if it is offered for the current fullscreen/windowed
     *  choice, else leaves the selection as it is.
     */
    public void setResolution( Resolution resolution ) {
        if( resolutionModel.getIndexOf(resolution) < 0 ) {
            log.warn("Resolution not available:" + resolution);
            return;
        }
        resolutions.setSelectedItem(resolution);
    }

    public void setDisplaySettings( DisplaySettings settings ) {
        ModeInfo mode = settings.getMode();
        setFullScreen(mode.isFullscreen());
        setResolution(mode.getResolution());
        samples.setSelectedItem(new Samples(settings.getMsaaSamples()));
    }

    /**
     *  Returns the chosen settings or null if no mode matches the selection.
     *  When several fullscreen modes share the chosen resolution, the one with
     *  the screen's bit depth and refresh rate wins, else the one with the
     *  most bits and then the highest refresh rate.
     */
    public DisplaySettings getDisplaySettings() {
        Resolution res = (Resolution)resolutions.getSelectedItem();
        if( res == null ) {
            return null;
        }
        ModeInfo screen = provider.getScreenDisplayMode();
        ModeInfo best = null;
        for( ModeInfo mode : modes ) {
            if( mode.isFullscreen() != fullscreen.isSelected() || !res.equals(mode.getResolution()) ) {
                continue;
            }
            if( best == null || isBetter(mode, best, screen) ) {
                best = mode;
            }
        }
        if( best == null ) {
            return null;
        }
        return new DisplaySettings(best, ((Samples)samples.getSelectedItem()).count);
    }

    private static boolean isBetter( ModeInfo mode, ModeInfo best, ModeInfo screen ) {
        boolean modeMatches = mode.getBitsPerPixel() == screen.getBitsPerPixel()
                              && mode.getFrequency() == screen.getFrequency();
        boolean bestMatches = best.getBitsPerPixel() == screen.getBitsPerPixel()
                              && best.getFrequency() == screen.getFrequency();
        if( modeMatches != bestMatches ) {
            return modeMatches;
        }
        if( mode.getBitsPerPixel() != best.getBitsPerPixel() ) {
            return mode.getBitsPerPixel() > best.getBitsPerPixel();
        }
        return mode.getFrequency() > best.getFrequency();
    }

    /**
     *  Refills the resolution list for the current fullscreen/windowed choice,
     *  largest first, keeping the selected resolution when it is still offered.
     */
    protected void updateResolutions() {
        Resolution selected = (Resolution)resolutions.getSelectedItem();
        TreeSet<Resolution> set = new TreeSet<>(Comparator.reverseOrder());
        for( ModeInfo mode : modes ) {
            if( mode.isFullscreen() == fullscreen.isSelected() ) {
                set.add(mode.getResolution());
            }
        }
        List<Resolution> list = new ArrayList<>(set);
        resolutionModel.removeAllElements();
        for( Resolution res : list ) {
            resolutionModel.addElement(res);
        }
        if( selected != null && list.contains(selected) ) {
            resolutions.setSelectedItem(selected);
        }
    }

    protected void fireRepaint() {
        for( Runnable r : repaintListeners ) {
            r.run();
        }
    }

    @Override
    protected void paintComponent( Graphics g ) {
        Color bg = getBackground();
        if( bg != null ) {
            g.setColor(bg);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        super.paintComponent(g);
    }

    private class PopupRepainter implements PopupMenuListener {
        @Override
        public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        }

        @Override
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
            // After the popup is really gone
            SwingUtilities.invokeLater(BasicDisplaySettingsPanel.this::fireRepaint);
        }

        @Override
        public void popupMenuCanceled( PopupMenuEvent e ) {
        }
    }

    /**
     *  An MSAA choice in the drop down list.
     */
    private static class Samples {
        private int count;

        public Samples( int count ) {
            this.count = count;
        }

        @Override
        public boolean equals( Object o ) {
            return o instanceof Samples && ((Samples)o).count == count;
        }

        @Override
        public int hashCode() {
            return count;
        }

        @Override
        public String toString() {
            return count == 0 ? "Off" : (count + "x");
        }
    }
}
