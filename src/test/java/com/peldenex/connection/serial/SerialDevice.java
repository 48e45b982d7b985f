package com.peldenex.connection.serial;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test device of the Serial Utilities (PROTOCOLS.md §3): a drive that answers ATDD with a debug
 * log, played on a pseudo-terminal pair of Debian's socat. The tool's end is a link directly under
 * /dev, where jSerialComm lists it as {@link #portName()}.
 */
public class SerialDevice implements AutoCloseable {

    /** The example answer of PROTOCOLS.md §3, echo first. */
    public static final List<String> EXAMPLE_LOG = List.of(
            "ATDD", "OK", "Start of data log,Samples,3", "Macro,Rate,1", ",Gains:,1.0,0.5,2.0",
            ",Offsets:,0,0,-10", ",Q Format:,0,8,10", ",Sample,Speed,Current,Voltage",
            ",0,100,256,0", ",1,101,257,1024", ",2,102,258,2048", "End of data log.");

    private final String portName = "ttySTAG" + ProcessHandle.current().pid();
    private final Process socat;
    private final RandomAccessFile pty;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> answer;
    private final long lineDelayMillis;
    private volatile boolean ended;

    /**
     * @param answer lines sent for ATDD, each after lineDelayMillis; ATEND stops the sending
     */
    public SerialDevice(Path dir, List<String> answer, long lineDelayMillis) throws Exception {
        this.answer = answer;
        this.lineDelayMillis = lineDelayMillis;
        Path device = dir.resolve("device");
        Path port = Path.of("/dev", portName);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 10_000;
        while (!(Files.exists(port) && Files.exists(device))) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("socat made no pseudo-terminals");
            }
            Thread.sleep(50);
        }
        pty = new RandomAccessFile(device.toFile(), "rw");
        Thread reader = new Thread(this::read, "SerialDevice");
        reader.setDaemon(true);
        reader.start();
    }

    public String portName() {
        return portName;
    }

    /** The commands the tool wrote, without their carriage return. */
    public List<String> received() {
        return received;
    }

    private void read() {
        StringBuilder command = new StringBuilder();
        try {
            int b;
            while ((b = pty.read()) >= 0) {
                if (b != '\r') {
                    command.append((char) b);
                    continue;
                }
                received.add(command.toString());
                if (command.toString().equals("ATDD")) {
                    ended = false;
                    Thread sender = new Thread(this::sendLog, "SerialDevice log");
                    sender.setDaemon(true);
                    sender.start();
                } else if (command.toString().equals("ATEND")) {
                    ended = true;
                }
                command.setLength(0);
            }
        } catch (IOException e) {
            // socat has gone
        }
    }

    private void sendLog() {
        try {
            for (String line : answer) {
                if (ended) {
                    return;
                }
                pty.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(lineDelayMillis);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor(5, TimeUnit.SECONDS);
        pty.close();
        Files.deleteIfExists(Path.of("/dev", portName));
    }
}
