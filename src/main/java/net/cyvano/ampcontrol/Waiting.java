package net.cyvano.ampcontrol;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/** Dummy window, that a user doesn't close the application, while a thread is still running. */
final class Waiting extends JDialog implements Runnable {
    /** Threads, that this one needs to wait upon. */
    private Thread[] threads;


    /** Constructs a modal dialog, that keeps the GUI away as long as the awaited threads are running. */
    Waiting() {
        super();
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        getContentPane().add(new JLabel("Waiting for all threads to exit"));
        // Closing runs only the listener below, which exits without waiting.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(final WindowEvent we) {
                System.exit(0);
            }
        });
        setTitle("Waiting...");
        pack();
    }

    public final void run() {
        for (Thread thread : threads) {
            // A failed or interrupted join is skipped, so exit is still reached.
            try {
                thread.join();
            } catch (Exception e) {}
        }
        System.exit(0);
    }

    /** Waits for a thread to finish. When it finishes or the user aborts the wait, the application is left with
     * {@link System#exit(int)}.
     * @param thread thread to wait for.
     */
    final void wait4Thread(final Thread thread) {
        threads = new Thread[] {thread};
        // Started first: a modal setVisible blocks this caller, and the dialog is never hidden, so
        // only System.exit ends the wait.
        new Thread(this).start();
        setVisible(true);
    }
}
