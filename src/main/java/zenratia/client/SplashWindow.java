/*
 * Shows an undecorated, transparent startup window over a title image, where the user picks
 * display settings and then plays or exits. The constructor lays out border regions on an image
 * panel: Play and Exit buttons in the west, a display settings panel in the center, and a column
 * of social media link buttons in the east that a background thread fills in later through the
 * Swing event queue. popup must be called before the buttons are used; it stores the play
 * callback, restores saved display settings from the startup configuration and shows the window.
 * After Play, the caller can read getAppSettings, which turns the chosen mode and startup
 * preferences into engine settings.
 */
package zenratia.client;

import com.jme3.system.AppSettings;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.MouseInputAdapter;

import zenratia.client.opengl.BasicDisplaySettingsPanel;
import zenratia.client.opengl.DisplayModeProvider;
import zenratia.client.opengl.DisplaySettings;
import zenratia.client.opengl.ModeInfo;
import zenratia.client.swing.ComponentDragger;
import zenratia.client.web.SocialMediaLinks;
import zenratia.client.web.WebLink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashWindow extends JFrame {

    static Logger log = LoggerFactory.getLogger(SplashWindow.class);

    /**
     * Supplies the current desktop display mode, which presets the resolution in the settings
     * panel.
     */
    private DisplayModeProvider displayModes;
    private BasicDisplaySettingsPanel settings;
    /**
     * Set by popup and run by startGame; it stays null until popup has been called.
     */
    private Runnable playCallback;
    /**
     * Feedback hook run after play, exit, settings and successful web page actions; both
     * constructor branches assign it, so it is never null after construction.
     */
    private Runnable click;
    /**
     * Column that receives the link buttons once the background load finishes; setSocialMedia adds
     * to it on the event thread.
     */
    private JPanel media;

    public SplashWindow( DisplayModeProvider displayModes ) {
        super("Zenratia Startup");

        this.displayModes = displayModes;

        Clip clip = null;
        if( clip == null ) {
            click = ()->{};
        } else {
            click = ()->{
                clip.setFramePosition(0);
                clip.start();
            };
        }
 
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setUndecorated(true);
 
        setAutoRequestFocus(true);

        // Create a component dragger...
        ComponentDragger drag = new ComponentDragger();
        addMouseListener(drag);
        addMouseMotionListener(drag);

        ImageIcon dragon = getIcon("/Interface/dragon-64.png");       
        setIconImage(dragon.getImage());
        
        ImageIcon splash = getIcon("/Interface/splash-title.png");
        // The image panel fixes its preferred size to the title image, so pack sizes the window
        // content to that image.
        JPanel root = new ImagePanel(splash);
        root.setLayout(new BorderLayout());
        getContentPane().add(root);

        // A background for the buttons
        ImageIcon background = getIcon("/Interface/drawn-box-64.png");
        background = getIcon("/Interface/paper.jpg");

        String fontName = "Arial";
        
        int northMargin = 15;
        int eastMargin = 15;
        int westMargin = 20;
        // The south margin is shared by the east, west and center panels so their bottom-anchored
        // groups line up above the bottom of the image.
        int southMargin = 40;
        Font text = new Font(fontName, Font.PLAIN, 16);
        Font bigger = new Font(fontName, Font.PLAIN, 20);
        Font biggest = new Font(fontName, Font.PLAIN, 30);
        
        
        // The north panel only provides a margin at the top
        JPanel north = new JPanel();
        root.add(north, BorderLayout.NORTH);
        north.setLayout(new BorderLayout());
        // A fully transparent color together with setOpaque(false) lets the title image show
        // through; each region panel repeats this pair.
        north.setBackground(new Color(0, 0, 0, 0));
        north.setBorder(new EmptyBorder(northMargin, 5, 5, eastMargin));
        north.setOpaque(false);

        // The east panel contains the social media links
        JPanel east = new JPanel();
        root.add(east, BorderLayout.EAST);
        east.setLayout(new BorderLayout());
        east.setBackground(new Color(0, 0, 0, 0));
        east.setOpaque(false);
        east.setBorder(new EmptyBorder(5, 5, southMargin, eastMargin));

        media = new JPanel();
        east.add(media, BorderLayout.SOUTH);
        media.setLayout(new BoxLayout(media, BoxLayout.Y_AXIS));
        media.setBackground(new Color(0, 0, 0, 0));
        media.setOpaque(false);
        // Loading the links off the event thread keeps the window responsive, and invokeLater
        // hands the result back because Swing components must only be changed on the event thread.
        new Thread(()->{
             log.info("Loading social media links...");
             Collection<WebLink> links = SocialMediaLinks.getWebLinks();
             SwingUtilities.invokeLater(()->setSocialMedia(links));
        }).start(); 

        // The west panel contains the operational stuff... play, exit, etc..            
        JPanel west = new JPanel();
        root.add(west, BorderLayout.WEST);
        west.setLayout(new BorderLayout());
        west.setBorder(new EmptyBorder(5, westMargin, southMargin, 5));
        west.setBackground(new Color(0, 0, 0, 0));
        west.setOpaque(false);

        // The buttons            
        JPanel game = new JPanel();
        west.add(game, BorderLayout.SOUTH);
        boolean showSettingsButton = false;
        // With the flag false the grid has 2 rows, Play and Exit; true would give 3 rows.
        int numButtons = showSettingsButton ? 3 : 2;
        game.setLayout(new GridLayout(numButtons, 1));
        game.setBackground(new Color(0, 0, 0, 0));
        game.setOpaque(false);

        javax.swing.border.Border boxBorder = new MatteBorder(5, 5, 5, 5, getIcon("/Interface/brown-tile.png"));        
        javax.swing.border.Border margin = new EmptyBorder(5, 5, 5, 5);        
        // The empty margin sits outside the tiled frame, so with both at 5 pixels the button
        // content starts 10 pixels in from each edge.
        javax.swing.border.Border buttonBorder = new CompoundBorder(margin, boxBorder);
        Color buttonColor = new Color(247, 217, 180, 255);        
        float buttonAlpha = 0.4f;
 
        ImageButton button = new ImageButton("Play", background);
        button.setFont(biggest);
        button.setBorder(buttonBorder);
        // This is ImageButton's own insets field, not the component insets; it only offsets where
        // the paper image is drawn.
        button.insets = new Insets(5, 5, 5, 5);
        button.alpha = buttonAlpha;
        button.setOpaque(false);
        button.addActionListener(this::startGame);
        button.requestFocus();
        game.add(button);
 
        button = new ImageButton("Settings", background);
        button.setFont(biggest);
        button.setBorder(buttonBorder);
        button.insets = new Insets(5, 5, 5, 5);
        button.alpha = buttonAlpha;
        button.setOpaque(false);
        button.addActionListener((e)->openSettings());
        if( showSettingsButton ) {
            game.add(button);
        }

        // Get the dimension we want for the other buttons
        Dimension dim = button.getPreferredSize();

        button = new ImageButton("Exit", background);
        button.setFont(biggest);
        button.setBorder(buttonBorder);
        button.insets = new Insets(5, 5, 5, 5);
        button.alpha = buttonAlpha;        
        button.setOpaque(false);
        button.setPreferredSize(dim);
        game.add(button);
        button.addActionListener((e)->exit());
 
        JPanel center = new JPanel();
        root.add(center, BorderLayout.CENTER);
        center.setOpaque(false);
        center.setBackground(new Color(0, 0, 0, 0));
        center.setLayout(new BorderLayout());
        center.setBorder(new EmptyBorder(5, 5, southMargin, 5));

        settings = new BasicDisplaySettingsPanel(displayModes, bigger);
            
        // Force a repaint of the undecorated, transparent window by
        // toggling its background.
        settings.addRepaintListener(()->{
            log.info("---------trying to repaint---------");
            this.setBackground(Color.black);
            this.setBackground(new Color(0, 0, 0, 0));
        });
                
        // Defaults are full screen at the desktop's current resolution; popup may replace them
        // with saved settings.
        settings.setFullScreen(true);
        settings.setResolution(displayModes.getCurrentDisplayMode().getResolution());
        center.add(settings, BorderLayout.SOUTH);

        Color settingsBackground = new Color(247, 217, 180, 64);        
        settings.setBackground(settingsBackground);
 
        // pack runs after every region is added, so the size is final before
        // setLocationRelativeTo(null) centers the window on the screen.
        pack();
        setLocationRelativeTo(null);
        
        // The frame background is made fully transparent once packed, so on this undecorated frame
        // only the painted image areas are visible.
        setBackground(new Color(0, 0, 0, 0));
    } 
    
    /**
     *  Pops up the window and also sets up a callback that may be used
     *  to start the game when the user hits the button.
     */
    public void popup( Runnable playCallback ) {
        this.playCallback = playCallback;
        
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        
        // With a null default, an absent setting skips the restore and keeps the constructor
        // defaults.
        String settingsJson = config.getStartupSetting("settings.displaySettings", null);
        if( settingsJson != null ) {
            try {
                DisplaySettings displaySettings = ZenratiaConfig.fromJson(settingsJson, DisplaySettings.class);
                settings.setDisplaySettings(displaySettings);
            } catch( Exception e ) {
                log.error("Error configuring display settings from JSON:" + settingsJson, e);
            }
        }
        setVisible(true);
        
        // And after the events are all handled, make sure that
        // it is on top... and then not on top...  A cheap way to try to
        // force the window to come up in front of other maximized windows.
        EventQueue.invokeLater(()->{
            setAlwaysOnTop(true);
            toFront();
            // The nested call is queued behind the first, so always-on-top is cleared only after
            // the bring-to-front request has been handled.
            EventQueue.invokeLater(()->{
                setAlwaysOnTop(false);
                repaint();
            });
        });
    }
    
    public AppSettings getAppSettings() {
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        
        // Starts from the engine's default settings and overrides only what the chosen mode and
        // preferences supply.
        AppSettings appSettings = new AppSettings(true);
        DisplaySettings displaySettings = settings.getDisplaySettings();
        // With no chosen settings the size is 1280 by 720, and the other values keep the engine
        // defaults.
        if( displaySettings == null ) {
            // Default
            appSettings.setWidth(1280);
            appSettings.setHeight(720);
        } else {
            ModeInfo mode = displaySettings.getMode();
            appSettings.setWidth(mode.getResolution().getWidth());
            appSettings.setHeight(mode.getResolution().getHeight());
            appSettings.setFullscreen(mode.isFullscreen());
            appSettings.setSamples(displaySettings.getMsaaSamples());
            // Bit depth and refresh rate matter only for an exclusive fullscreen mode, so windowed
            // modes keep the engine defaults for them.
            if( mode.isFullscreen() ) { 
                appSettings.setBitsPerPixel(mode.getBitsPerPixel());                 
                appSettings.setFrequency(mode.getFrequency());
            }
        }
        appSettings.setVSync(true);
        
        appSettings.setGammaCorrection(false);
        
        // Also configure the settings based on other user preferences.
        boolean enableJoysticks = config.getStartupSetting("joysticks.enabled", true);
        appSettings.setUseJoysticks(enableJoysticks);
        log.info("joysticks enabled:" + enableJoysticks);
        
        Boolean disableAudio = config.getStartupSetting("DisableAudio", false);
        if( disableAudio ) {
            // A null audio renderer asks the engine to run without audio, and the log line below
            // then prints null.
            appSettings.setAudioRenderer(null);
        }        
        log.info("audio renderer:" + appSettings.getAudioRenderer());
        
        return appSettings;
    }

    public DisplaySettings getDisplaySettings() {
        return settings.getDisplaySettings();
    }    
 
    protected void setSocialMedia( Collection<WebLink> links ) {
 
        // Each link gets a 64 by 64 icon button with no paper background; an empty collection adds
        // nothing and leaves the column empty.
        for( WebLink link : links ) {
            Dimension size = new Dimension(64,64);
            JButton open = new ImageButton("", null);
            media.add(open);
            // The lambda captures this loop's link, so each button opens its own URL template,
            // passed unchanged to the browser.
            open.addActionListener((e)->openWebPage(link.getUrlTemplate()));
            open.setIcon(getIcon(link.getIconResource())); 
            open.setToolTipText(link.getToolTip());
            open.setPreferredSize(size);
            open.setMinimumSize(size);                
        }
    }

    /**
     * Runs the caller's callback first, while the window still exists, then disposes it; popup
     * must have been called, or playCallback is null.
     */
    protected void startGame( ActionEvent event ) {
        // Let the caller kick off the game.
        playCallback.run();
        dispose();
        click.run();
    }     
    
    /**
     * Only plays the click; no settings view is opened here.
     */
    protected void openSettings() {
        click.run();    
    }

    protected void exit() {
        dispose();
        click.run();
    }
    
    protected void openWebPage( String page ) {
        // Failures such as an unsupported desktop or a malformed URI are logged, and because click
        // follows browse it runs only on success.
        try {
            Desktop.getDesktop().browse(new URI(page));
            click.run();
        } catch( Exception e ) {
            log.error("Error opending page:" + page, e);            
        }
    } 
   
    /**
     * Paths starting with a slash are resolved from the classpath root rather than from this
     * class's package.
     */
    private ImageIcon getIcon( String resource ) {
        URL u = getClass().getResource(resource);
        return new ImageIcon(u);
    }

    /**
     * Any Throwable while getting a line or reading the stream is logged and null is returned, so
     * a caller must handle a missing clip.
     */
    private Clip getClip( String resource ) {
        URL u = getClass().getResource(resource); 
        try {   
            Clip clip = AudioSystem.getClip();
            log.info("clip:" + clip);
            log.info("Loading:" + u);
           
           AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(u);
           log.info("stream:" + audioInputStream);
           clip.open(audioInputStream);
           return clip;
        } catch( Throwable e ) {
            log.error("Error opening audio clip:" + resource);
        }
        return null;
    } 

    /**
     * Moves the pressed component by the mouse offset since the press, for example a window at
     * (100,100) pressed at (10,10) and dragged to (30,15) moves to (120,105).
     */
    private class DragListener extends MouseInputAdapter {

        Point location;
        MouseEvent pressed;

        @Override
        public void mousePressed( MouseEvent me ) {
            pressed = me;
        }

        @Override
        public void mouseDragged( MouseEvent me ) {
            Component component = me.getComponent();
            // Passing the previous Point lets getLocation fill it in place instead of allocating a
            // new one on every drag event.
            location = component.getLocation(location);
            int x = location.x - pressed.getX() + me.getX();
            int y = location.y - pressed.getY() + me.getY();
            component.setLocation(x, y);
        }
    }
    
    private void openBlueskyProfile( ActionEvent e ) {
        openWebPage("https://bsky.app/profile/maker.example");
    }
    private void disposeWindow( ActionEvent e ) {
        dispose();
    }
    
    /**
     * Paints its icon at the origin at natural size without scaling, on a transparent background.
     */
    private class ImagePanel extends JPanel {
        private ImageIcon background;
        
        public ImagePanel( ImageIcon background ) {
            this.background = background;
            setBackground(new Color(0, 0, 0, 0));
            setPreferredSize(new Dimension(background.getIconWidth(), background.getIconHeight()));
        }
        
        @Override
        protected void paintComponent( Graphics g ) {
            super.paintComponent(g);
            background.paintIcon(this, g, 0, 0);
        }
    }
      
    /**
     * A button that draws a stretched image behind its label at a chosen alpha, within inner
     * insets.
     */
    private class ImageButton extends JButton {
        private ImageIcon background;
        private Insets insets = new Insets(0, 0, 0, 0);
        private float alpha = 1;
        
        public ImageButton( String text, ImageIcon background ) {
            super(text);
            this.background = background;
            setBackground(new Color(0, 0, 0, 0));
            setBorder(new EmptyBorder(5, 5, 5, 5));
            setOpaque(false);
        }
        
        @Override
        protected void paintComponent( Graphics g ) {
            // A null background, as on the link buttons, skips the custom layer and leaves only
            // the normal button painting.
            if( background != null ) {
                g.setColor(getBackground());
                // Fills the clip area with the button background, which the constructor made fully
                // transparent.
                Rectangle r = g.getClipBounds();
                g.fillRect(r.x, r.y, r.width, r.height);

                if( alpha != 1 ) {
                    // Paint at alpha
                    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
                    ((Graphics2D) g).setComposite(ac);
                }

                // Destination corners are (insets.left, insets.top) and (width minus left, height
                // minus top); a 200 by 60 button with insets of 5 draws the whole image scaled
                // into (5,5) to (195,55).
                g.drawImage(background.getImage(), insets.left, insets.top, getWidth() - insets.left,
                            getHeight() - insets.top, 0, 0, background.getIconWidth(), background.getIconHeight(), this);

                // Restores full opacity so the label that super paints next is not faded.
                if( alpha != 1 ) {
                    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1);
                    ((Graphics2D) g).setComposite(ac);
                }
            }
            // Painting the text and icon last puts them on top of the image; because the button is
            // not opaque, the look and feel does not fill over the image first.
            super.paintComponent(g);
        }
    }
}
