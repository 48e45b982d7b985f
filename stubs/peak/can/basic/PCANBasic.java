/*
 * Stand-in for PEAK's PCAN-Basic API and its USB adapter (see README, "Stand-ins"): one virtual
 * CAN channel carried over TCP to a peer on this machine that plays the rest of the bus. The
 * peer's address is the system property pcan.peer (host:port, default localhost:29536); when no
 * peer listens, no adapter is plugged in. One text line per message: INIT <bit/s>, TX, UNINIT
 * from here; READY and RX from the peer. While tracing is on, every frame read or written is
 * appended to a trace file in the PEAK trace layout.
 */
package peak.can.basic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PCANBasic {

    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READY_TIMEOUT_MS = 5000;

    // The adapter is one per process, so its channel state is shared by every instance.
    private static final Object channelLock = new Object();
    private static Socket socket;
    private static PrintWriter peerWriter;
    private static final Queue<TPCANMsg> receiveQueue = new ConcurrentLinkedQueue<>();
    private static volatile boolean receiveEvents;
    private static long initializedAtMillis;

    private static String traceLocation = ".";
    private static int traceConfiguration;
    private static int traceSizeMegabytes = 10;
    private static Writer traceWriter;
    private static File traceFile;
    private static int traceFileSegment;
    private static long traceFrameNumber;
    private static long traceStartMillis;

    /**
     * Always true here, whereas PCAN-Basic reports whether its native library could be loaded.
     */
    public boolean initializeAPI() {
        return true;
    }

    /**
     * The handle chooses nothing: every handle shares the single channel, unlike PCAN-Basic, where
     * each handle names its own channel.
     */
    public TPCANStatus Initialize(TPCANHandle handle, TPCANBaudrate baudrate, TPCANType type, int ioPort, short interrupt) {
        synchronized (channelLock) {
            if (socket != null) {
                return TPCANStatus.PCAN_ERROR_INITIALIZE;
            }
            String[] peer = System.getProperty("pcan.peer", "localhost:29536").split(":");
            Socket connection = new Socket();
            try {
                connection.connect(new InetSocketAddress(peer[0], Integer.parseInt(peer[1])), CONNECT_TIMEOUT_MS);
                connection.setSoTimeout(READY_TIMEOUT_MS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(connection.getOutputStream(), true, StandardCharsets.UTF_8);
                receiveQueue.clear();
                initializedAtMillis = System.currentTimeMillis();
                writer.println("INIT " + baudrate.getBitsPerSecond());
                String line;
                while ((line = reader.readLine()) != null && !line.equals("READY")) {
                    queueReceivedLine(line);
                }
                if (line == null) {
                    throw new IOException("the peer closed the connection before READY");
                }
                connection.setSoTimeout(0);
                socket = connection;
                peerWriter = writer;
                startReader(handle, connection, reader);
                return TPCANStatus.PCAN_ERROR_OK;
            } catch (IOException | RuntimeException e) {
                closeQuietly(connection);
                return TPCANStatus.PCAN_ERROR_ILLHW;
            }
        }
    }

    /**
     * CAN FD is never available in this stub; PCAN-Basic initializes an FD channel here when the
     * hardware supports it.
     */
    public TPCANStatus InitializeFD(TPCANHandle handle, TPCANBitrateFD bitrateFD) {
        return TPCANStatus.PCAN_ERROR_ILLHW;
    }

    public TPCANStatus Uninitialize(TPCANHandle handle) {
        synchronized (channelLock) {
            if (socket == null) {
                return TPCANStatus.PCAN_ERROR_INITIALIZE;
            }
            peerWriter.println("UNINIT");
            closeQuietly(socket);
            socket = null;
            peerWriter = null;
            receiveEvents = false;
            receiveQueue.clear();
            return TPCANStatus.PCAN_ERROR_OK;
        }
    }

    /**
     * Never blocks: the next received frame, or PCAN_ERROR_QRCVEMPTY at once.
     */
    public TPCANStatus Read(TPCANHandle handle, TPCANMsg msg, TPCANTimestamp timestamp) {
        if (socket == null) {
            return TPCANStatus.PCAN_ERROR_INITIALIZE;
        }
        TPCANMsg received = receiveQueue.poll();
        if (received == null) {
            return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
        }
        msg.setID(received.getID());
        msg.setType(received.getType());
        msg.setLength(received.getLength());
        msg.setData(received.getData(), (byte) 8);
        long millis = System.currentTimeMillis() - initializedAtMillis;
        timestamp.setMillis(millis);
        trace(received, "Rx");
        return TPCANStatus.PCAN_ERROR_OK;
    }

    /**
     * Never delivers an FD frame; PCAN-Basic reads from the FD channel's queue.
     */
    public TPCANStatus ReadFD(TPCANHandle handle, TPCANMsgFD msg, TPCANTimestamp timestamp) {
        return socket == null ? TPCANStatus.PCAN_ERROR_INITIALIZE : TPCANStatus.PCAN_ERROR_QRCVEMPTY;
    }

    /**
     * The handle is ignored here too, and the frame goes to the one peer connection regardless of
     * which channel was named.
     */
    public TPCANStatus Write(TPCANHandle handle, TPCANMsg msg) {
        synchronized (channelLock) {
            if (socket == null) {
                return TPCANStatus.PCAN_ERROR_INITIALIZE;
            }
            boolean extended = (msg.getType() & TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue()) != 0;
            StringBuilder line = new StringBuilder("TX ").append(Integer.toHexString(msg.getID()).toUpperCase())
                    .append(extended ? " EXT " : " STD ").append(msg.getLength());
            for (byte b : msg.getData()) {
                line.append(String.format(" %02X", b));
            }
            peerWriter.println(line);
            trace(msg, "Tx");
            return TPCANStatus.PCAN_ERROR_OK;
        }
    }

    public TPCANStatus SetRcvEvent(TPCANHandle handle) {
        if (socket == null) {
            return TPCANStatus.PCAN_ERROR_INITIALIZE;
        }
        receiveEvents = true;
        return TPCANStatus.PCAN_ERROR_OK;
    }

    public TPCANStatus ResetRcvEvent(TPCANHandle handle) {
        receiveEvents = false;
        return TPCANStatus.PCAN_ERROR_OK;
    }

    /**
     * Empties the receive queue.
     */
    public TPCANStatus Reset(TPCANHandle handle) {
        receiveQueue.clear();
        return socket == null ? TPCANStatus.PCAN_ERROR_INITIALIZE : TPCANStatus.PCAN_ERROR_OK;
    }

    /**
     * The language argument is ignored and the text comes from the status itself, whereas
     * PCAN-Basic chooses the language of the text from that argument.
     */
    public TPCANStatus GetErrorText(TPCANStatus error, short language, StringBuffer buffer) {
        buffer.setLength(0);
        buffer.append(error.getText());
        return TPCANStatus.PCAN_ERROR_OK;
    }

    /**
     * On and off settings are accepted; trace status OFF closes the trace file.
     */
    public TPCANStatus SetValue(TPCANHandle handle, TPCANParameter parameter, TPCANParameterValue value, int bufferLength) {
        if (parameter == TPCANParameter.PCAN_TRACE_STATUS) {
            return setTraceStatus(value.getValue());
        }
        // Every other parameter is accepted with PCAN_ERROR_OK and has no effect, whereas
        // PCAN-Basic applies it or reports an error.
        return TPCANStatus.PCAN_ERROR_OK;
    }

    public TPCANStatus SetValue(TPCANHandle handle, TPCANParameter parameter, MutableInteger value, int bufferLength) {
        switch (parameter) {
            case PCAN_TRACE_CONFIGURE -> traceConfiguration = value.getValue();
            case PCAN_TRACE_SIZE -> traceSizeMegabytes = value.getValue();
            case PCAN_TRACE_STATUS -> {
                return setTraceStatus(value.getValue());
            }
            // The same applies here: unhandled integer parameters report success without changing
            // anything.
            default -> {
                return TPCANStatus.PCAN_ERROR_OK;
            }
        }
        return TPCANStatus.PCAN_ERROR_OK;
    }

    public TPCANStatus SetValue(TPCANHandle handle, TPCANParameter parameter, StringBuffer value, int bufferLength) {
        if (parameter != TPCANParameter.PCAN_TRACE_LOCATION) {
            return TPCANStatus.PCAN_ERROR_ILLPARAMTYPE;
        }
        traceLocation = value.toString();
        return TPCANStatus.PCAN_ERROR_OK;
    }

    private static void startReader(TPCANHandle handle, Socket connection, BufferedReader reader) {
        Thread readerThread = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (queueReceivedLine(line) && receiveEvents && socket == connection) {
                        RcvEventDispatcher.dispatch(handle);
                    }
                }
            } catch (IOException e) {
                // The channel was uninitialized or the peer went away: the bus goes silent.
            }
        }, "PCAN stand-in reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Queues an "RX <id> <STD/EXT/ERR> <len> <b0> …" line; other lines are ignored.
     */
    private static boolean queueReceivedLine(String line) {
        String[] fields = line.trim().split(" ");
        if (fields.length < 4 || !fields[0].equals("RX")) {
            return false;
        }
        TPCANMsg msg = new TPCANMsg();
        msg.setID(Integer.parseInt(fields[1], 16));
        msg.setType(switch (fields[2]) {
            case "EXT" -> TPCANMessageType.PCAN_MESSAGE_EXTENDED;
            case "ERR" -> TPCANMessageType.PCAN_MESSAGE_ERRFRAME;
            default -> TPCANMessageType.PCAN_MESSAGE_STANDARD;
        });
        int length = Integer.parseInt(fields[3]);
        byte[] data = new byte[8];
        for (int i = 0; i < length && i < 8 && 4 + i < fields.length; i++) {
            data[i] = (byte) Integer.parseInt(fields[4 + i], 16);
        }
        msg.setLength((byte) length);
        msg.setData(data, (byte) 8);
        receiveQueue.add(msg);
        return true;
    }

    private static TPCANStatus setTraceStatus(int status) {
        synchronized (channelLock) {
            closeTrace();
            if (status == TPCANParameterValue.PCAN_PARAMETER_ON.getValue()) {
                traceFileSegment = 1;
                traceFrameNumber = 0;
                try {
                    openTraceFile();
                } catch (IOException e) {
                    return TPCANStatus.PCAN_ERROR_ILLPARAMTYPE;
                }
            }
            return TPCANStatus.PCAN_ERROR_OK;
        }
    }

    private static void openTraceFile() throws IOException {
        LocalDateTime now = LocalDateTime.now();
        traceStartMillis = System.currentTimeMillis();
        StringBuilder name = new StringBuilder("PCAN_USBBUS1");
        if ((traceConfiguration & TPCANParameterValue.TRACE_FILE_DATE.getValue()) != 0) {
            name.append('_').append(now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        if ((traceConfiguration & TPCANParameterValue.TRACE_FILE_TIME.getValue()) != 0) {
            name.append('_').append(now.format(DateTimeFormatter.ofPattern("HHmmss")));
        }
        if ((traceConfiguration & TPCANParameterValue.TRACE_FILE_SEGMENTED.getValue()) != 0) {
            name.append('_').append(traceFileSegment);
        }
        traceFile = new File(traceLocation, name + ".trc");
        traceWriter = Files.newBufferedWriter(traceFile.toPath(), StandardCharsets.UTF_8);
        traceWriter.write(";$FILEVERSION=2.0\n");
        traceWriter.write(";   Start time: " + now.format(DateTimeFormatter.ofPattern("M/d/yyyy HH:mm:ss.SSS")) + ".0\n");
        traceWriter.write(";$COLUMNS=N,O,T,I,d,l,D\n");
        traceWriter.flush();
    }

    private static void trace(TPCANMsg msg, String direction) {
        synchronized (channelLock) {
            if (traceWriter == null) {
                return;
            }
            boolean error = msg.getType() == TPCANMessageType.PCAN_MESSAGE_ERRFRAME.getValue();
            boolean extended = (msg.getType() & TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue()) != 0;
            StringBuilder line = new StringBuilder(String.format("%7d %13.3f %s %" + (extended ? "08X" : "04X") + " %s %d",
                    ++traceFrameNumber, (double) (System.currentTimeMillis() - traceStartMillis), error ? "ER" : "DT", msg.getID(), direction, msg.getLength()));
            for (int i = 0; i < Math.min(msg.getLength(), 8); i++) {
                line.append(String.format(" %02X", msg.getData()[i]));
            }
            try {
                traceWriter.write(line.append('\n').toString());
                traceWriter.flush();
                boolean segmented = (traceConfiguration & TPCANParameterValue.TRACE_FILE_SEGMENTED.getValue()) != 0;
                if (segmented && traceFile.length() > traceSizeMegabytes * 1024L * 1024L) {
                    closeTrace();
                    traceFileSegment++;
                    openTraceFile();
                }
            } catch (IOException e) {
                closeTrace();
            }
        }
    }

    private static void closeTrace() {
        if (traceWriter != null) {
            try {
                traceWriter.close();
            } catch (IOException ignored) {
                // The file is already as complete as it can be.
            }
            traceWriter = null;
        }
    }

    private static void closeQuietly(Socket connection) {
        try {
            connection.close();
        } catch (IOException ignored) {
            // Nothing more to release.
        }
    }
}
