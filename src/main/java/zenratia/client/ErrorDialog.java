/*
 * The constructor builds the frame: the message label on top, the read-only scrolling trace in the
 * middle and a Close button at the bottom. Both the window's close box and the button go to
 * close(). close disables the button and starts a daemon thread that waits on the latch, then
 * disposes the frame and exits with status 1 on the Swing thread. The caller must count the latch
 * down, or the dialog stays in its waiting state.
 */
package zenratia.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows an unexpected error with its stack trace.  Closing it ends the
 *  application, but only once the latch has opened, so that the game systems
 *  can finish shutting down first.
 */
public class ErrorDialog extends JFrame {

    static Logger log = LoggerFactory.getLogger(ErrorDialog.class);

    private CountDownLatch canExit;
    private JButton close;

    public ErrorDialog( String message, Throwable error, CountDownLatch canExit ) {
        super("Zenratia Error");
        this.canExit = canExit;

        // The close box does nothing by itself; the listener sends it through close() so the latch
        // wait applies to it too.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing( WindowEvent e ) {
                close();
            }
        });

        JPanel root = new JPanel(new BorderLayout(5, 5));
        root.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(root);

        root.add(new JLabel("An unexpected error occurred: " + message), BorderLayout.NORTH);

        StringWriter trace = new StringWriter();
        // Writes the full trace, causes included, into a string for the text area.
        error.printStackTrace(new PrintWriter(trace));
        JTextArea text = new JTextArea(trace.toString(), 25, 90);
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Moving the caret to the start opens the view at the top of the trace instead of its end.
        text.setCaretPosition(0);
        root.add(new JScrollPane(text), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        close = new JButton("Close");
        close.addActionListener((e)->close());
        buttons.add(close);
        root.add(buttons, BorderLayout.SOUTH);

        pack();
        // Passing null centers the frame on the screen.
        setLocationRelativeTo(null);
    }

    /**
     *  Waits off the Swing thread for the latch, then disposes the dialog and
     *  exits.
     */
    protected void close() {
        // The disabled button and its new text show that the exit is pending, and further button
        // clicks cannot start another waiter.
        close.setEnabled(false);
        close.setText("Waiting for shutdown...");
        Thread waiter = new Thread(()->{
            try {
                // If the thread is interrupted, the error is logged and the exit still goes ahead.
                canExit.await();
            } catch( InterruptedException e ) {
                log.error("Interrupted waiting for shutdown", e);
            }
            SwingUtilities.invokeLater(()->{
                dispose();
                System.exit(1);
            });
        }, "ErrorDialogClose");
        // As a daemon, the waiting thread alone does not keep the JVM running.
        waiter.setDaemon(true);
        waiter.start();
    }
}
