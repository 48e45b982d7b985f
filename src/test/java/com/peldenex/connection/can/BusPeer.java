package com.peldenex.connection.can;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Test peer of the PCAN stand-in: plays a CAN bus at one bit rate with drives that speak the
 * handheld protocol (PROTOCOLS.md §2) in the Traction or the Mining addressing. It listens on a
 * free port of this machine; {@link #address()} is the value for the pcan.peer property.
 */
public class BusPeer implements AutoCloseable {

    /** Background traffic that makes a bus detectable before any drive talks. */
    public static final String BACKGROUND_FRAME = "RX 18FEEE00 EXT 8 00 00 00 00 00 00 00 00";

    /** False: the bus carries no frame yet when the adapter comes up, only its traffic after READY. */
    public volatile boolean framesBeforeReady = true;

    private final ServerSocket server;
    private final int bitRate;
    private final int toolBlock;
    private final Map<Integer, SimDrive> drives = new ConcurrentHashMap<>();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BusPeer timer");
        thread.setDaemon(true);
        return thread;
    });

    public BusPeer(int bitRate, boolean traction) throws IOException {
        this.bitRate = bitRate;
        this.toolBlock = traction ? 0x060 : 0x7E0;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "BusPeer acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        timer.scheduleAtFixedRate(() -> send(BACKGROUND_FRAME), 100, 100, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::resendLastRequested, 200, 200, TimeUnit.MILLISECONDS);
    }

    public String address() {
        return "localhost:" + server.getLocalPort();
    }

    /** A drive n (1…15) that answers every id 0…255; ids not given to it read "Not Used". */
    public SimDrive addDrive(int n, String name) {
        SimDrive drive = new SimDrive(n, name);
        drives.put(n, drive);
        return drive;
    }

    /** Every line the tool sent: INIT, TX and UNINIT. */
    public List<String> received() {
        return received;
    }

    /** Lines the tool sent that start with the given text. */
    public List<String> received(String prefix) {
        List<String> lines = new ArrayList<>();
        for (String line : received) {
            if (line.startsWith(prefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Puts one "RX …" line on the bus of every connection at this peer's bit rate. */
    public void send(String rxLine) {
        for (Connection connection : connections) {
            if (connection.active) {
                connection.writer.println(rxLine);
            }
        }
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        server.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Connection connection = new Connection(socket);
                connections.add(connection);
                Thread reader = new Thread(() -> serve(connection), "BusPeer connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Connection connection) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                received.add(line);
                String[] fields = line.split(" ");
                switch (fields[0]) {
                    case "INIT" -> {
                        boolean atBitRate = Integer.parseInt(fields[1]) == bitRate;
                        if (atBitRate && framesBeforeReady) {
                            connection.writer.println(BACKGROUND_FRAME);
                            connection.active = true;
                        }
                        connection.writer.println("READY");
                        connection.active = atBitRate;
                    }
                    case "TX" -> {
                        if (connection.active) {
                            handleFrame(Integer.parseInt(fields[1], 16), fields);
                        }
                    }
                    default -> { }
                }
            }
        } catch (IOException e) {
            // The tool closed the channel.
        } finally {
            connections.remove(connection);
        }
    }

    private void handleFrame(int id, String[] fields) {
        int[] data = new int[8];
        for (int i = 0; i < 8 && 4 + i < fields.length; i++) {
            data[i] = Integer.parseInt(fields[4 + i], 16);
        }
        if (id == toolBlock + 0xE) {
            for (SimDrive drive : drives.values()) {
                send(frame(drive.block() + 0xF, drive.nameBytes()));
            }
            return;
        }
        SimDrive drive = drives.get(data[0]);
        if (drive == null) {
            return;
        }
        if (id == toolBlock + 0xC) {
            drive.lastRequested = data[1];
            sendParameter(drive, data[1]);
        } else if (id == toolBlock + 0xD) {
            drive.write(data[1], (data[2] << 8) | data[3], timer);
        }
    }

    // A drive repeats its last answer once it has been quiet for 200 ms, so repeats never fall
    // between a request and its answer.
    private void resendLastRequested() {
        for (SimDrive drive : drives.values()) {
            if (drive.lastRequested >= 0 && System.currentTimeMillis() - drive.lastAnswered >= 200) {
                sendParameter(drive, drive.lastRequested);
            }
        }
    }

    // One drive sends one parameter's four frames at a time, never mixed with another's.
    private synchronized void sendParameter(SimDrive drive, int id) {
        drive.lastAnswered = System.currentTimeMillis();
        SimParameter parameter = drive.parameter(id);
        int block = drive.block();
        byte[] description = String.format("%-16.16s", parameter.description).getBytes(StandardCharsets.US_ASCII);
        int value = parameter.value & 0xFFFF;
        send(frame(block + 0x8, new int[]{id, parameter.min >> 8, parameter.min, parameter.max >> 8, parameter.max,
                parameter.flags >> 8, parameter.flags, parameter.text}));
        send(frame(block + 0x9, toInts(description, 0)));
        send(frame(block + 0xA, toInts(description, 8)));
        send(frame(block + 0xB, new int[]{value >> 8, value, value >> 8, value, 0, 0, 0, 0}));
    }

    private static int[] toInts(byte[] bytes, int offset) {
        int[] ints = new int[8];
        for (int i = 0; i < 8; i++) {
            ints[i] = bytes[offset + i];
        }
        return ints;
    }

    private static String frame(int id, int[] data) {
        StringBuilder line = new StringBuilder(String.format("RX %03X STD 8", id));
        for (int b : data) {
            line.append(String.format(" %02X", b & 0xFF));
        }
        return line.toString();
    }

    /** Flag word of PROTOCOLS.md §2: access 0-3, unit code, decimals 0-3, signed, type 0-3, valid. */
    public static int flags(int access, int unit, int decimals, boolean signed, int type, boolean valid) {
        return access << 12 | unit << 7 | decimals << 5 | (signed ? 1 << 4 : 0) | type << 1 | (valid ? 1 : 0);
    }

    private static final class Connection {
        final Socket socket;
        final PrintWriter writer;
        volatile boolean active;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }
    }

    /** One drive on the bus. */
    public static final class SimDrive {
        private final int n;
        private final String name;
        private final Map<Integer, SimParameter> parameters = new ConcurrentHashMap<>();
        private volatile int lastRequested = -1;
        private volatile long lastAnswered;

        SimDrive(int n, String name) {
            this.n = n;
            this.name = name;
        }

        /** Raw value, min and max as the drive holds them (before the decimals). */
        public SimParameter parameter(int id, String description, int min, int max, int flags, int text, int value) {
            SimParameter parameter = new SimParameter(description, min, max, flags, text, value);
            parameters.put(id, parameter);
            return parameter;
        }

        public SimParameter parameter(int id) {
            return parameters.getOrDefault(id, new SimParameter("Not Used", 0, 0, 0, 0, 0));
        }

        int block() {
            return 0x60 + 0x80 * n;
        }

        int[] nameBytes() {
            return toInts(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 8), 0);
        }

        void write(int id, int value, ScheduledExecutorService timer) {
            SimParameter parameter = parameters.get(id);
            if (parameter == null || !parameter.acceptsWrites) {
                return;
            }
            parameter.value = value;
            // A Reset To Default action is carried out and goes back to No Action.
            if (parameter.description.equals("Reset To Default") && value != 0) {
                timer.schedule(() -> parameter.value = 0, 500, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** One parameter of a drive. */
    public static final class SimParameter {
        final String description;
        final int min;
        final int max;
        final int flags;
        final int text;
        public volatile int value;
        /** A drive that ignores writes to this parameter makes the read-back differ. */
        public volatile boolean acceptsWrites = true;

        SimParameter(String description, int min, int max, int flags, int text, int value) {
            this.description = description;
            this.min = min;
            this.max = max;
            this.flags = flags;
            this.text = text;
            this.value = value;
        }
    }
}
