/*
 * Drives the real Swing window from Main against a stubs.Receiver server on a loopback port,
 * checking both the widgets and the Receiver's public state fields. One Receiver runs for the
 * whole class on a daemon thread, and each test gets a new window with the host and port already
 * typed in. Every widget read and action goes through onEdt, and waitFor polls a condition every
 * 50 ms for up to 10 seconds because replies arrive asynchronously. Widgets are found by walking
 * the content pane, so field indexes follow component order. Teardown disconnects if connected,
 * then disposes every window.
 */
package net.cyvano.ampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Receiver;

/**
 * Drives the real window against the receiver stand-in, as a user would.
 *
 */
public final class MainTest {
    /**
     * Shared by all tests and serving one connection at a time, so each test's connection must end
     * before the next test can be answered, which is why closeWindows disconnects first.
     */
    private static Receiver receiver;
    private Main main;

    @BeforeClass
    public static void startReceiver() throws Exception {
        // nothing saved by an earlier run
        Preferences.userNodeForPackage(Main.class).clear();
        // Port 0 lets the system pick a free port, which openWindow reads back through getPort.
        receiver = new Receiver(0);
        Thread thread = new Thread(receiver);
        // The Receiver's accept loop never returns, so as a daemon it does not keep the JVM alive
        // after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @Before
    public void openWindow() throws Exception {
        // The static Receiver keeps whatever the previous test set, so every field is reset; "10"
        // matches its initial input.
        receiver.power = false;
        receiver.volume = 0;
        receiver.mute = false;
        receiver.input = "10";
        // Kept in a field because button, field and slider all search this window.
        main = open();
        // host, port, volume, then the input aliases
        type(field(0), "localhost");
        // The port is only known at run time; type also posts an action event, as pressing Enter
        // would.
        type(field(1), Integer.toString(receiver.getPort()));
    }

    @After
    public void closeWindows() throws Exception {
        // Clicking toggles Connect, so only a selected Connect is clicked, which disconnects it.
        if (onEdt(new Callable<Boolean>() {
            public Boolean call() {
                return button("Connect").isSelected();
            }
        })) {
            click(button("Connect"));
            waitUntilDisconnected();
        }
        // Also disposes dialogs left open by a failed test, so the next lookup cannot find stale
        // components.
        onEdt(new Callable<Void>() {
            public Void call() {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
                return null;
            }
        });
    }

    @Test
    public void connectShowsReceiverStateAndDisconnectDisablesControls() throws Exception {
        receiver.power = true;
        receiver.volume = 25;
        receiver.mute = true;
        receiver.input = "23";
        // connect waits for the SLI23 button, because input was set to "23" just above.
        connect();
        assertTrue(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                // Volume 25 must show in both the slider and the volume field, while the host
                // field is disabled during the connection.
                return slider().getValue() == 25 && "25".equals(field(2).getText())
                        && button("Power").isSelected() && button("Mute").isSelected()
                        && button("Power").isEnabled() && slider().isEnabled() && button("+").isEnabled()
                        && field(2).isEnabled() && !field(0).isEnabled();
            }
        }));
        click(button("Connect"));
        waitUntilDisconnected();
        assertFalse(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                // Any of these still enabled, or the port field still disabled, fails the test.
                return slider().isEnabled() || button("Mute").isEnabled() || button("-").isEnabled()
                        || button("SLI23").isEnabled() || field(2).isEnabled() || !field(1).isEnabled();
            }
        }));
    }

    @Test
    public void powerAndMuteToggleReceiver() throws Exception {
        connect();
        click(button("Power"));
        // The volatile fields are written by the Receiver thread, so they are polled rather than
        // read once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return receiver.power;
            }
        });
        // Two commands are sent before one wait, which checks their combined end state: power off
        // and mute on.
        click(button("Power"));
        click(button("Mute"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !receiver.power && receiver.mute;
            }
        });
        click(button("Mute"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !receiver.mute;
            }
        });
    }

    @Test
    public void volumeButtonsAndFieldReachReceiver() throws Exception {
        receiver.volume = 10;
        connect();
        // From 10, one click must give 11; the Receiver accepts only two hex digits after MVL, so
        // this arrives as "MVL0B".
        click(button("+"));
        waitForVolume(11);
        click(button("-"));
        waitForVolume(10);
        type(field(2), "30");
        waitForVolume(30);
        // Text that is not a number must open an "Invalid volume" dialog and send nothing, leaving
        // the volume at 30.
        type(field(2), "loud");
        closeDialog("Invalid volume");
        // a loop pass and more, for anything that might have been queued
        Thread.sleep(1500);
        assertEquals(30, receiver.volume);
    }

    @Test
    public void inputButtonSelectsReceiverInput() throws Exception {
        connect();
        // Input buttons are found by component name, not by their text.
        click(button("SLI23"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "23".equals(receiver.input);
            }
        });
    }

    @Test
    public void savedPreferencesComeBackInNewWindow() throws Exception {
        // This port is never connected to; only its persistence is checked.
        type(field(1), "60129");
        type(field(2), "42");
        // Index 3 is the first input alias, so 3 + 8 is the ninth alias field.
        type(field(3 + 8), "Compact Disc");
        onEdt(new Callable<Void>() {
            public Void call() {
                main.savePreferences();
                main.dispose();
                return null;
            }
        });
        // Reassigned so that later lookups search the new window; "localhost" comes from
        // openWindow, saved with the rest.
        main = open();
        assertTrue(onEdt(new Callable<Boolean>() {
            public Boolean call() {
                return "localhost".equals(field(0).getText()) && "60129".equals(field(1).getText())
                        && "42".equals(field(2).getText()) && slider().getValue() == 42
                        && "Compact Disc".equals(field(3 + 8).getText());
            }
        }));
    }

    @Test
    public void connectionErrorsShowDialogAndDisableControls() throws Exception {
        // A non-numeric port must open an "Invalid port" dialog without any connection attempt.
        type(field(1), "sixty");
        click(button("Connect"));
        closeDialog("Invalid port");
        waitUntilDisconnected();

        // Bound and then closed, so nothing listens on this port and the connection is refused.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        type(field(1), Integer.toString(peer.getLocalPort()));
        peer.close();
        click(button("Connect"));
        closeDialog("Cannot connect");
        waitUntilDisconnected();

        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            // Makes accept fail after 10 seconds instead of hanging if the window never connects.
            peer.setSoTimeout(10000);
            type(field(1), Integer.toString(peer.getLocalPort()));
            click(button("Connect"));
            Socket socket = peer.accept();
            // Bytes with no "ISCP" header must open a "Bogus packet" dialog and end the
            // connection.
            socket.getOutputStream().write("no eISCP packet here".getBytes());
            closeDialog("Bogus packet");
            waitUntilDisconnected();
            socket.close();
        } finally {
            peer.close();
        }
    }

    @Test
    public void reportOfMoreThan127BytesLeavesLaterReportsShown() throws Exception {
        // A bare socket replaces the Receiver here, so that raw packets can be sent.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            peer.setSoTimeout(10000);
            type(field(1), Integer.toString(peer.getLocalPort()));
            click(button("Connect"));
            Socket socket = peer.accept();
            // 140 characters of title make a length byte of 147
            socket.getOutputStream().write(Receiver.packet("NTI" + String.format("%0140d", 0)));
            // 147 is over 127, the largest Java byte, and as a byte reads as -109; this later
            // packet must still be parsed, which shows as Power becoming selected.
            socket.getOutputStream().write(Receiver.packet("PWR01"));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return button("Power").isSelected();
                }
            });
            socket.close();
        } finally {
            peer.close();
        }
    }

    //--- helpers

    private static Main open() throws Exception {
        // as main() does
        return onEdt(new Callable<Main>() {
            // Built and shown on the event thread, as Swing requires.
            public Main call() {
                Main main = new Main();
                main.setVisible(true);
                return main;
            }
        });
    }

    private void connect() throws Exception {
        click(button("Connect"));
        // the answer to the last query, the input, is shown once all four are
        final AbstractButton input = button("SLI" + receiver.input);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return input.isSelected();
            }
        });
    }

    private void waitUntilDisconnected() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both are required: Connect unselected, and the controls disabled again.
                return !button("Connect").isSelected() && !button("Power").isEnabled();
            }
        });
    }

    private void waitForVolume(final int volume) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return receiver.volume == volume;
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition runs on the event thread each pass; passing the 10-second deadline fails
        // with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static void closeDialog(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Window window : Window.getWindows()) {
                    // Matches only a showing dialog with this exact title, so this also waits, up
                    // to 10 seconds, for the dialog to appear.
                    if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle())) {
                        window.dispose();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void click(final AbstractButton button) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                // doClick fires the button's listeners right away, within this event-thread call.
                button.doClick();
                return null;
            }
        });
    }

    private static void type(final JTextField field, final String text) throws Exception {
        onEdt(new Callable<Void>() {
            public Void call() {
                field.setText(text);
                // setText alone fires no action listeners; postActionEvent runs them as Enter
                // would.
                field.postActionEvent();
                return null;
            }
        });
    }

    /** The button with this text or, for an input, this name. */
    private AbstractButton button(String label) {
        // Searches depth-first and returns the first match by text or by name.
        for (Component c : components(main.getContentPane(), new ArrayList<Component>())) {
            if (c instanceof AbstractButton
                    && (label.equals(((AbstractButton) c).getText()) || label.equals(c.getName()))) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The i-th text field in the window, top to bottom. */
    private JTextField field(int i) {
        List<JTextField> fields = new ArrayList<JTextField>();
        for (Component c : components(main.getContentPane(), new ArrayList<Component>())) {
            if (c instanceof JTextField) {
                fields.add((JTextField) c);
            }
        }
        // Index i counts text fields in depth-first order; a missing index throws
        // IndexOutOfBoundsException.
        return fields.get(i);
    }

    private JSlider slider() {
        for (Component c : components(main.getContentPane(), new ArrayList<Component>())) {
            if (c instanceof JSlider) {
                return (JSlider) c;
            }
        }
        throw new AssertionError("no slider");
    }

    /**
     * Pre-order recursion, so a container comes before its children and the order follows the
     * layout tree.
     */
    private static List<Component> components(Container container, List<Component> found) {
        for (Component c : container.getComponents()) {
            found.add(c);
            if (c instanceof Container) {
                components((Container) c, found);
            }
        }
        return found;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        // Blocks until the task has run on the event thread; get returns its result or rethrows
        // its exception wrapped in an ExecutionException. This must not be called from the event
        // thread itself.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
