/*
 * Runs Cards_2.main with the Version argument on its own thread, finds the info dialog it shows,
 * checks the title and message, presses OK, and expects the program to exit with status 0.
 */
package Cards;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (xvfb-run). The exit that ends the version path is stopped and seen.
 */
class VersionTest {

    @Test
    void theVersionArgumentShowsTheVersionAndExits() throws Exception {
        // A fresh empty user.dir keeps the program's files out of the project folder.
        System.setProperty("user.dir", Files.createTempDirectory("cards").toString());
        Throwable[] ended = new Throwable[1];
        // Permits everything except exit, which it turns into an exception, so the test JVM
        // survives and the status can be read.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // main runs on its own thread because it blocks while the dialog is open.
            Thread main = new Thread(() -> {
                try {
                    Cards_2.main(new String[] {"Version"});
                } catch (Throwable e) {
                    ended[0] = e;
                }
            });
            main.start();
            JOptionPane pane = null;
            // Polls for up to about 10 seconds until a showing JDialog appears.
            for (int i = 0; i < 100 && pane == null; i++) {
                Thread.sleep(100);
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog) {
                        pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        assertEquals("Cards Info", ((JDialog) window).getTitle());
                    }
                }
            }
            assertEquals("Version 5.2", pane.getMessage());
            JOptionPane ok = pane;
            // Setting the value on the event thread closes the pane the way a click on OK would.
            SwingUtilities.invokeAndWait(() -> ok.setValue(JOptionPane.OK_OPTION));
            main.join(10000);
            assertEquals("exit 0", ended[0].getMessage());
        } finally {
            // Removes the exit trap even when an assertion fails.
            System.setSecurityManager(null);
        }
    }
}
