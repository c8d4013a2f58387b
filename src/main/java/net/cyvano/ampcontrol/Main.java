/*
 * A Swing window that controls an amplifier over TCP by sending ISCP-framed text commands and
 * showing the states it reports back. Button, slider and field listeners on the Swing thread turn
 * user actions into command strings such as "PWR01" and append them to the shared events list. A
 * worker thread started by startThread opens the socket, asks for the current power, volume, mute
 * and input states, then loops. On each pass it sends at most one queued command, waits, and
 * parses any replies into UI updates posted with invokeLater. The connected flag is shared by both
 * threads: startThread sets it before the worker starts, stopThread clears it, and the worker
 * resets the controls when it ends.
 */
package net.cyvano.ampcontrol;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main window and business logic.
 *
 */
@SuppressWarnings("serial")
final class Main extends JFrame implements Runnable, ChangeListener {

    //--- constants
    protected static final String TITLE = "Amp Control";
    protected static final String VERSION = "0.2";

    /**
     * Used only to put blank lines into error dialog texts.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Each row pairs the two-character code appended to "SLI" with the default alias. The row
     * index is also the index into inputButtons and inputFields, and the code forms the preference
     * key, e.g. "input23" for CD.
     */
    private static final String[][] INPUTLABELS = {
        {"10", "DVD"},
        {"00", "VCR/DVR"},
        {"01", "CBL/SAT"},
        {"02", "GAME/TV"},
        {"03", "AUX1"},
        {"04", "AUX2"},
        {"20", "TAPE"},
        {"24", "TUNER"},
        {"23", "CD"},
        {"22", "PHONO"},
        {"28", "NET/USB"},
    };
    /**
     * Upper bound of the slider and so of every volume sent. Volumes go out as two hex digits, so
     * 50 becomes "MVL32".
     */
    private static final int MAXVOLUME = 50;

    //--- members
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    /**
     * Written by listeners on the Swing thread and drained by the worker, hence synchronized. Only
     * the worker removes from the front, so its isEmpty-then-remove(0) pair sees a non-empty list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The host, port and volume fields start from stored preferences, or from these defaults on
     * first run.
     */
    private final JTextField hostField = new JTextField(prefs.get("amphost", "onkyo"));
    private final JTextField portField = new JTextField(prefs.get("ampport", "60128"));
    private final JTextField volumeField = new JTextField(Integer.toString(prefs.getInt("volume", 0)));
    private final JToggleButton connectButton = new JToggleButton("Connect");
    private final JToggleButton powerButton = new JToggleButton("Power");
    private final JButton minusButton = new JButton("-");
    private final JButton plusButton = new JButton("+");
    /**
     * Uses the same "volume" key as volumeField, so the slider and the text start out in
     * agreement.
     */
    private final JSlider volumeSlider = new JSlider(0, MAXVOLUME, prefs.getInt("volume", 0));
    private final JToggleButton muteButton = new JToggleButton("Mute");
    /**
     * Filled by the loop in the constructor, one entry per INPUTLABELS row at the same index.
     */
    private final JRadioButton[] inputButtons = new JRadioButton[INPUTLABELS.length];
    private final JTextField[] inputFields = new JTextField[INPUTLABELS.length];
    /**
     * The worker's state: thread is the latest worker, socket is its connection, and connected
     * keeps its loop running.
     */
    private Thread thread;
    private Socket socket;
    private boolean connected;

    /**
     * Create new window.
     */
    Main() {
        // swing 'normal' window decorations
        JFrame.setDefaultLookAndFeelDecorated(true);

        // assure native look and feel
        try {
            // If the system look and feel cannot be set, Swing's default one stays in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // ignore
        }
        try {
            // This instantiation throws wherever that class is absent, so Apple.setUI runs only
            // where the class loads.
            Class.forName("com.apple.eawt.Application").newInstance();
            Apple.setUI(this);
        } catch (Exception e) {
            // ignore
        }
        setIconImage(new ImageIcon(Main.class.getResource("/ampcontrol32.png")).getImage());

        //--- top panel
        // top panel - address
        addWindowListener(new WindowAdapter() {
            // With DO_NOTHING_ON_CLOSE, this listener is what ends the program. Waiting exits once
            // the worker has left its loop and closed its socket.
            @Override
            public final void windowClosing(WindowEvent e) {
                // The flag is cleared first, so the worker leaves its loop while the preferences
                // are saved.
                stopThread();
                savePreferences();
                new Waiting().wait4Thread(thread);
            }
        });
        JPanel ampPanel = new JPanel();
        ampPanel.setBorder(BorderFactory.createTitledBorder("Address"));

        JLabel colon = new JLabel(":");
        colon.setPreferredSize(new Dimension(5, 22));
        portField.setToolTipText("default: 60128");
        connectButton.addActionListener(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // The toggle has already changed state when this runs, so "selected" means the
                // user just asked to connect.
                if (connectButton.isSelected()) {
                    // connect
                    startThread();
                } else {
                    // disconnect
                    stopThread();
                }
            }
        });

        GroupLayout layout = new GroupLayout(ampPanel);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // The host field may stretch up to Short.MAX_VALUE, while the port field and the button
        // keep their preferred widths.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addComponent(hostField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addComponent(colon)
                .addComponent(portField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(connectButton));
        layout.setVerticalGroup(layout.createBaselineGroup(false, false)
                .addComponent(hostField)
                .addComponent(colon)
                .addComponent(portField)
                .addComponent(connectButton));
        ampPanel.setLayout(layout);

        //--- middle panel
        JPanel volumePanel = new JPanel();
        volumePanel.setBorder(BorderFactory.createTitledBorder("Volume"));

        // Slider changes reach stateChanged, which both mirrors the value into volumeField and
        // queues the command.
        volumeSlider.addChangeListener(this);
        volumeSlider.setPaintTicks(true);
        volumeSlider.setPaintTrack(true);
        volumeSlider.setMajorTickSpacing(10);
        volumeSlider.setMinorTickSpacing(2);
        minusButton.addActionListener(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // The slider's model clamps values to 0..MAXVOLUME and fires no event when the
                // value does not change. Pressing minus at 0 therefore sends nothing.
                volumeSlider.setValue(volumeSlider.getValue() - 1);
            }
        });
        volumeField.setHorizontalAlignment(JTextField.CENTER);
        volumeField.addActionListener(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                try {
                    // Numbers outside the range are clamped by the slider, e.g. 80 becomes 50.
                    // Text that is not a number ends in the error dialog instead.
                    volumeSlider.setValue(Integer.parseInt(volumeField.getText()));
                } catch (Exception ex) { // handles also NullPointerException
                    showError("Invalid volume", "Invalid volume " + volumeField.getText() + " (" + ex + ")");
                }
            }
        });
        plusButton.addActionListener(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                volumeSlider.setValue(volumeSlider.getValue() + 1);
            }
        });
        muteButton.addActionListener(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // Queues "AMT01" to mute and "AMT00" to unmute, matching the strings receive()
                // parses back.
                events.add("AMT0" + (muteButton.isSelected() ? "1" : "0"));
            }
        });
        powerButton.addActionListener(new AbstractAction() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                // Queues "PWR01" for power on and "PWR00" for power off.
                events.add("PWR0" + (powerButton.isSelected() ? "1" : "0"));
            }
        });

        layout = new GroupLayout(volumePanel);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addComponent(volumeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addComponent(minusButton)
                .addComponent(volumeField, GroupLayout.PREFERRED_SIZE, (volumeField.getFont().getSize() * 3), GroupLayout.PREFERRED_SIZE)
                .addComponent(plusButton)
                .addGroup(layout.createParallelGroup().addComponent(muteButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE).addComponent(powerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(volumeSlider)
                .addComponent(minusButton)
                .addComponent(volumeField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(plusButton)
                .addGroup(layout.createSequentialGroup()
                .addComponent(muteButton)
                .addComponent(powerButton)));
        volumePanel.setLayout(layout);

        //--- bottom panel
        JPanel inputPanel = new JPanel();
        inputPanel.setBorder(BorderFactory.createTitledBorder("Input"));
        // The row count is the ceiling of the entry count over three: (11 + 2) / 3 = 4 rows of
        // three cells.
        inputPanel.setLayout(new GridLayout((INPUTLABELS.length + 2) / 3, 3));
        ButtonGroup inputGroup = new ButtonGroup();
        for (int i = 0; i < INPUTLABELS.length; i++) {
            JPanel panel = new JPanel();
            // button and alias field
            inputButtons[i] = new JRadioButton();
            // The component name holds the complete command, e.g. "SLI10" for DVD, which the
            // listener queues unchanged.
            inputButtons[i].setName("SLI" + INPUTLABELS[i][0]);
            inputButtons[i].addActionListener(new AbstractAction() {
                @Override
                public final void actionPerformed(ActionEvent e) {
                    events.add(((JRadioButton) e.getSource()).getName());
                }
            });
            inputGroup.add(inputButtons[i]);
            // The alias is only a local label. It is never sent, and savePreferences stores it
            // under "input" plus the code.
            inputFields[i] = new JTextField(prefs.get("input" + INPUTLABELS[i][0], INPUTLABELS[i][1]));
            inputFields[i].setToolTipText("default: " + INPUTLABELS[i][1]);
            // layout
            layout = new GroupLayout(panel);
            layout.setAutoCreateContainerGaps(true);
            layout.setAutoCreateGaps(true);
            layout.setVerticalGroup(layout.createBaselineGroup(false, false)
                    .addComponent(inputButtons[i])
                    .addComponent(inputFields[i]));
            layout.setHorizontalGroup(layout.createSequentialGroup()
                    .addComponent(inputButtons[i])
                    .addComponent(inputFields[i]));
            panel.setLayout(layout);
            inputPanel.add(panel);
        }

        //--- all together
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        getContentPane().add(ampPanel);
        getContentPane().add(volumePanel);
        getContentPane().add(inputPanel);

        //--- final details
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle(TITLE);
        setResizable(false);
        // Disables every amplifier control and enables the address fields until the user connects.
        setConnected(false);
        pack();
    }

    /**
     * Stores the fields as typed, without checking them; the port is validated only when a
     * connection is attempted.
     */
    protected final void savePreferences() {
        prefs.put("amphost", hostField.getText());
        prefs.put("ampport", portField.getText());
        prefs.putInt("volume", volumeSlider.getValue());
        for (int i = 0; i < INPUTLABELS.length; i++) {
            prefs.put("input" + INPUTLABELS[i][0], inputFields[i].getText());
        }
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        // slider changed
        volumeField.setText(Integer.toString(volumeSlider.getValue()));
        // During a drag only the text follows the slider, and a single command is queued on
        // release. For example, 26 is queued as "MVL1A".
        if (!volumeSlider.getValueIsAdjusting()) {
            events.add("MVL" + String.format("%02X", volumeSlider.getValue()));
        }
    }

    /**
     * Detaches the listener while applying a volume reported by the receiver. Otherwise
     * stateChanged would queue that value back as a new MVL command.
     */
    private void setVolume(int volume) {
        volumeSlider.removeChangeListener(this);
        volumeField.setText(Integer.toString(volume));
        volumeSlider.setValue(volume);
        volumeSlider.addChangeListener(this);
    }

    private void startThread() {
        // The flag must be true before the thread starts, or its loop would exit at once; clearing
        // drops commands left from a previous session.
        setConnected(true);
        events.clear();
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    private void stopThread() {
        // This clears the flag and disables Connect. The worker leaves its loop after its current
        // pass (up to about half a second), then closes the socket and resets the controls itself,
        // which enables Connect again, so no new worker can start beside it.
        connected = false;
        connectButton.setEnabled(false);
    }

    /**
     * Re-enables the Connect button that stopThread disabled, and sets the other controls to the
     * opposite of the address fields.
     */
    private void setConnected(boolean connected) {
        this.connected = connected;
        connectButton.setSelected(connected);
        connectButton.setEnabled(true);
        hostField.setEnabled(!connected);
        portField.setEnabled(!connected);
        powerButton.setEnabled(connected);
        volumeSlider.setEnabled(connected);
        minusButton.setEnabled(connected);
        volumeField.setEnabled(connected);
        plusButton.setEnabled(connected);
        muteButton.setEnabled(connected);
        for (int i = 0; i < INPUTLABELS.length; i++) {
            inputButtons[i].setEnabled(connected);
        }
    }

    private void sendAndReceive() {
        int port;
        try {
            // On a non-numeric port the worker returns with socket still null, and run() then only
            // resets the controls.
            port = Integer.parseInt(portField.getText());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Invalid port: "
                    + portField.getText(), "Invalid port", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // A new socket is opened per session; if this fails, socket keeps its previous value
            // and run() calls close on it again.
            socket = new Socket(hostField.getText(), port);
        } catch (Exception e) {
            showError("Cannot connect", "Cannot connect to " + hostField.getText() + ":" + port + ":" + NEWLINE + NEWLINE + e);
            return;
        }

        // Asks for the four states the window shows; the replies arrive through receive() during
        // the loop. Any failed send ends the session.
        if (!send("PWRQSTN") || !send("MVLQSTN") || !send("AMTQSTN")
                || !send("SLIQSTN")) {
            return;
        }
        // Each pass sends at most one queued command, then sleeps 500 ms, then reads. Each command
        // therefore waits at least about 600 ms behind the one before it.
        while (connected) {
            // send events
            if (!events.isEmpty() && !send(events.remove(0))) {
                break;
            }

            // wait a little before reading receiver's messages
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // ignore interruption
            }

            // receive messages
            if (!receive()) {
                break;
            }
        }
    }

    @Override
    public final void run() {
        // Whatever way sendAndReceive ends, the socket is closed and the controls are reset, on
        // the Swing thread.
        sendAndReceive();

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // ignore
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                setConnected(false);
            }
        });
    }

    /**
     * Builds one frame from a 16-byte header, "!1", the command and a CR. For "MVL1A", len = 2 + 5
     * + 1 = 8, the array is 24 bytes, and bytes 8..11 hold 0,0,0,8.
     */
    private boolean send(String command) {
        byte[] cmd = command.getBytes();
        int len = 2 + cmd.length + 1;
        byte[] data = new byte[16 + len];
        // eISCP magic and header length
        data[0] = (byte) 'I';
        data[1] = (byte) 'S';
        data[2] = (byte) 'C';
        data[3] = (byte) 'P';
        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 16;  // header length
        // 4 bytes data size
        data[11] = (byte) (len % 256);
        len /= 256;
        data[10] = (byte) (len % 256);
        len /= 256;
        data[9] = (byte) (len % 256);
        len /= 256;
        data[8] = (byte) (len % 256);
        len /= 256;
        // version, reserved bytes and unit header
        data[12] = 0x01;
        data[13] = 0x00;
        data[14] = 0x00;
        data[15] = 0x00;
        // These two bytes are the 2 counted in len; the command follows from index 18.
        data[16] = '!';
        data[17] = '1';
        // command data
        System.arraycopy(cmd, 0, data, 18, cmd.length);
        // terminating character
        data[data.length - 1] = 0x0d;

        // send command
        try {
            // Any write failure reports an error and makes the caller end the session.
            socket.getOutputStream().write(data);
        } catch (Exception e) {
            showError("Cannot send", "Cannot send command '" + command + "':" + NEWLINE + NEWLINE + e);
            return false;
        }

        // wait a little before sending next command
        try {
            // Keeps at least 100 ms between frames, including the four queries sent at connect
            // time.
            Thread.sleep(100);
        } catch (Exception e) {
            // ignore interruption
        }

        // done
        return true;
    }

    /**
     * Reads only what is already buffered, so a pass with nothing pending returns true at once
     * without blocking.
     */
    private boolean receive() {
        int datalen;
        byte[] data;
        try {
            datalen = socket.getInputStream().available();
            if (datalen <= 0) {
                return true;
            }
            data = new byte[datalen];
            // readFully reads exactly the counted bytes, which may hold several frames back to
            // back.
            new DataInputStream(socket.getInputStream()).readFully(data);
        } catch (Exception e) {
            showError("Cannot receive", "Cannot receive data:" + NEWLINE + NEWLINE + e);
            return false;
        }

        // process messages
        while (datalen > 0) {
            int len;
            // check for sane header
            if (datalen <= 20) {
                showError("Bogus packet", "Received only " + datalen + " bytes from receiver - need >20");
                return false;
            }
            // Checks the header of the front frame, but the end bytes 0x1A 0x0D at the end of the
            // whole buffer.
            if (data[0] != 'I' || data[1] != 'S' || data[2] != 'C'
                    || data[3] != 'P' || data[4] != 0 || data[5] != 0
                    || data[6] != 0 || data[7] != 16 || data[12] != 0x01
                    || data[13] != 0x00 || data[14] != 0x00
                    || data[15] != 0x00 || data[16] != '!'
                    || data[17] != '1'
                    || data[datalen - 2] != 0x1A || data[datalen - 1] != 0x0D) {
                showError("Bogus packet", "Received improper packet");
                return false;
            }
            // get length of command
            len = (data[8] & 0xFF) * 256 * 256 * 256 + (data[9] & 0xFF) * 256 * 256 + (data[10] & 0xFF) * 256
                    + (data[11] & 0xFF);
            // check for plausibility of received data
            if (len + 16 > datalen) {
                showError("Bogus packet", "Receiver claims command length is " + len + " bytes - must be "
                        + (datalen - 16) + " as packet is " + datalen + " bytes");
                return false;
            }
            // Drops "!1" and the two end bytes from the data size. For "!1PWR01" plus 0x1A 0x0D,
            // len is 9, leaving 5 characters: "PWR01".
            final String cmd = new String(data, 18, len - 4);
            if ("PWR00".equals(cmd) || "PWR01".equals(cmd)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        // The fifth character is the state digit: '1' selects the button, '0'
                        // clears it.
                        powerButton.setSelected(cmd.charAt(4) == '1');
                    }
                });
            } else if (cmd.startsWith("MVL")) {
                String volume = cmd.substring(3);
                final int newVolume;
                try {
                    // The receiver reports volume in hex, so "1A" parses to 26.
                    newVolume = Integer.parseInt(volume, 16);
                } catch (Exception e) {
                    showError("Invalid volume", "Receiver send invalid master volume " + volume
                            + " (" + e + ")");
                    return false;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        setVolume(newVolume);
                    }
                });
            } else if ("AMT00".equals(cmd) || "AMT01".equals(cmd)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        muteButton.setSelected(cmd.charAt(4) == '1');
                    }
                });
            } else if (cmd.startsWith("SLI")) {
                String input = cmd.substring(3);
                int i;
                // Searches the codes from last to first; i falls to -1 only when no code matches.
                for (i = INPUTLABELS.length - 1; i >= 0; i--) {
                    if (INPUTLABELS[i][0].equals(input)) {
                        final JRadioButton btn = inputButtons[i];
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public final void run() {
                                btn.setSelected(true);
                            }
                        });
                        break;
                    }
                }
                if (i < 0) {
                    System.err.println("unknown input source from receiver: " + cmd);
                }
            } else {
                System.err.println("unhandled data from receiver: " + cmd);
            }

            // process next command
            System.arraycopy(data, len + 16, data, 0, datalen - len - 16);
            datalen -= len + 16;
        }

        // done
        return true;
    }

    /**
     * Lets the worker thread report errors: the dialog is posted to the Swing thread and this
     * method returns at once.
     */
    private void showError(String title, final String message) {
        final JFrame parent = this;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Start of the world.
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        (new Main()).setVisible(true);
    }
}
