package net.cyvano.ampcontrol;

import javax.swing.JOptionPane;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Mac OS X integration: the application menu's About and Quit. Main calls this only where
 * com.apple.eawt.Application can be loaded.
 *
 */
final class Apple {

    /**
     * Hooks About and Quit of the application menu to the main window.
     * @param parent
     *            the main window
     */
    static void setUI(final Main parent) {
        Application.getApplication().addApplicationListener(new ApplicationAdapter() {
            @Override
            public final void handleAbout(ApplicationEvent e) {
                // Handled here, so the system's own about box stays away.
                e.setHandled(true);
                JOptionPane.showMessageDialog(parent, Main.TITLE + " " + Main.VERSION, Main.TITLE,
                        JOptionPane.INFORMATION_MESSAGE);
            }

            @Override
            public final void handleQuit(ApplicationEvent e) {
                parent.savePreferences();
                // lets the quit go on
                e.setHandled(true);
            }
        });
    }
}
