/*
 * Stand-in for the network AV receiver that Amp Control drives: not the device, only a small
 * server that speaks its eISCP packets and keeps power, master volume, mute and input.
 * Start it with: java stubs/Receiver.java [port]   (port 60128 when none is given)
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/** Serves one connection after another, answering each command with the state it asks for or sets. */
public final class Receiver implements Runnable {
    public volatile boolean power;
    public volatile int volume;
    public volatile boolean mute;
    public volatile String input = "10";
    private final ServerSocket server;

    public Receiver(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public final void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException e) {
                // the peer left; wait for the next one
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] header = new byte[16];
        while (true) {
            // "ISCP", header length, big-endian data size, version and reserved bytes
            in.readFully(header);
            byte[] data = new byte[ByteBuffer.wrap(header, 8, 4).getInt()];
            in.readFully(data);
            // the data is "!1", the command and CR
            String command = new String(data, 2, data.length - 3);
            System.out.println("<- " + command);
            String answer = answer(command);
            if (answer != null) {
                System.out.println("-> " + answer);
                out.write(packet(answer));
            }
        }
    }

    /** Sets what the command sets and returns the state it asks for or sets, or null for anything else. */
    private String answer(String command) {
        if ("PWR00".equals(command) || "PWR01".equals(command)) {
            power = command.endsWith("1");
        } else if (command.matches("MVL[0-9A-F]{2}")) {
            volume = Integer.parseInt(command.substring(3), 16);
        } else if ("AMT00".equals(command) || "AMT01".equals(command)) {
            mute = command.endsWith("1");
        } else if (command.matches("SLI..")) {
            input = command.substring(3);
        } else if (!command.matches("(PWR|MVL|AMT|SLI)QSTN")) {
            return null;
        }
        String key = command.substring(0, 3);
        if ("PWR".equals(key)) {
            return "PWR0" + (power ? "1" : "0");
        } else if ("MVL".equals(key)) {
            return String.format("MVL%02X", volume);
        } else if ("AMT".equals(key)) {
            return "AMT0" + (mute ? "1" : "0");
        }
        return "SLI" + input;
    }

    /** Frames an answer: the 16-byte header, then "!1", the command, 0x1A and 0x0D. */
    public static byte[] packet(String command) {
        byte[] data = ("!1" + command + "\u001a\r").getBytes();
        return ByteBuffer.allocate(16 + data.length).put("ISCP".getBytes()).putInt(16).putInt(data.length)
                .put(new byte[] {0x01, 0, 0, 0}).put(data).array();
    }

    public static void main(String[] args) throws IOException {
        Receiver receiver = new Receiver(args.length > 0 ? Integer.parseInt(args[0]) : 60128);
        System.out.println("Receiver stand-in on localhost:" + receiver.getPort());
        receiver.run();
    }
}
