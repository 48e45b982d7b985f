/*
 * Reads a CAN log text file, works out its layout from header lines, and turns each data line into
 * an AscLog record, returning only the records typed as CAN messages. The file is read twice: a
 * first pass counts lines so progress can be given as a percentage, and a second pass sorts each
 * line. Header lines set the detected format or the start date, and every other line goes to the
 * line parser picked by the most recently detected format. A parsed start date sets startDateTime,
 * which getTimestampFromOffset uses to turn relative offsets into epoch milliseconds. A line that
 * throws is recorded in two skip lists and parsing goes on, except for an unknown version header,
 * which ends the whole parse.
 */
package com.peldenex.filehandling;

import com.peldenex.data.enums.AscLogType;
import com.peldenex.data.enums.LogFileFormat;
import com.peldenex.data.samcan2.logging.asc.AscLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.concurrent.Task;

/**
 * All parse results live in instance fields that each parse clears and refills, so one instance
 * should not run two parses at the same time.
 */
public class AscParser {

    /**
     * Opened twice per parse, once to count lines and once to read them.
     */
    private final File ascFile;
    /**
     * Stays UNKNOWN until a recognised version or banner header is seen; while UNKNOWN, data lines
     * fall to the empty default branch of the dispatch and are dropped without a skip entry.
     */
    private LogFileFormat logFileFormat = LogFileFormat.UNKNOWN;
    /**
     * Kept in step with skippedParseLines: each failed line adds exactly one entry to both lists,
     * in the same order.
     */
    private final ArrayList<String> skippedParseLineDetails = new ArrayList<>();
    private final ArrayList<String> skippedParseLines = new ArrayList<>();
    /**
     * Filled only after the read loop, as the CAN_MESSAGE subset of loggedLines; this list object
     * is what parse returns.
     */
    private final ArrayList<AscLog> loggedCanMessages;
    /**
     * A line parser adds its AscLog here before reading any field, so a line that fails or returns
     * early still leaves an entry whose type was not set to CAN_MESSAGE.
     */
    private final ArrayList<AscLog> loggedLines;
    /**
     * Set only by the two start-time parsers that handle ";" comment headers; a "date" line sets
     * startDateTime alone.
     */
    private LocalDate extractedDate = null;
    private LocalTime extractedTime = null;
    /**
     * While null, timestamps are the raw offsets from the file; once set, they become epoch
     * milliseconds.
     */
    private LocalDateTime startDateTime = null;

    /**
     * Gives the number of nanoseconds in one whole unit of a file's offset column, so one
     * conversion routine serves files that count in seconds and files that count in milliseconds.
     */
    private enum OffsetUnit {
        SECONDS(1_000_000_000L),            // 1 sec = 1,000,000,000 ns
        MILLISECONDS(1_000_000L);           // 1 ms = 1,000,000 ns

        private final long nanosPerUnit;
        OffsetUnit(long nanosPerUnit) {
            this.nanosPerUnit = nanosPerUnit;
        }
    }
    /**
     * Unchecked so it can leave the line parsers, and rethrown by the read loop, so it ends the
     * parse instead of becoming a skipped line.
     */
    private static class UnsupportedLogFormatException extends RuntimeException {
        public UnsupportedLogFormatException(String message) {
            super(message);
        }
    }


    /**
     * Returns the live list rather than a copy; each entry spans three lines: the line number, the
     * indented source line and the indented root-cause reason.
     */
    public ArrayList<String> getSkippedParseLineDetails() {
        return skippedParseLineDetails;
    }


    /**
     * Holds one "Line #n" entry per failed line, numbered from 1.
     */
    public ArrayList<String> getSkippedParseLines() {
        return skippedParseLines;
    }



    /**
     * Only stores the file; nothing is opened or checked until a parse runs.
     */
    public AscParser(File ascFile) {
        this.ascFile = ascFile;
        loggedCanMessages = new ArrayList<>();
        loggedLines = new ArrayList<>();
    }


    /**
     * Runs on the calling thread with no progress reporting and a cancel check that never fires.
     */
    public ArrayList<AscLog> parse() throws IOException {
        return parse(null, () -> false);
    }


    /**
     * The file is read only when the task runs; progress reaches the task message as strings such
     * as "40%", and cancelling the task stops the loop at the next data line, which still returns
     * the partial list.
     */
    public Task<ArrayList<AscLog>> parseAscFile() throws IOException {
        return new Task<>() {
            @Override
            protected ArrayList<AscLog> call() throws IOException {
                return parse(
                        message -> updateMessage(message),
                        () -> isCancelled()
                );
            }
        };
    }


    /**
     * Both callbacks may be null. The order matters: state is reset, lines are counted, each line
     * is then sorted, and filtering runs last, so loggedCanMessages only ever holds records from
     * the current file.
     */
    private ArrayList<AscLog> parse(Consumer<String> progressCallback, BooleanSupplier cancelledSupplier) throws IOException {
        // Clearing here means a reused instance never mixes results, skip entries or a start date
        // from an earlier file into this one.
        loggedLines.clear();
        loggedCanMessages.clear();
        skippedParseLines.clear();
        skippedParseLineDetails.clear();
        logFileFormat = LogFileFormat.UNKNOWN;
        extractedDate = null;
        extractedTime = null;
        startDateTime = null;
        // LineNumberReader counts lines as it reads, so after this empty loop its line number
        // gives the total used for percentages.
        try (LineNumberReader lineCounter = new LineNumberReader(new FileReader(ascFile))) {
            while (lineCounter.readLine() != null) {
                // no-op - just to get ending line number
            }
            int totalLines = lineCounter.getLineNumber();
            // A fresh reader starts again at the top of the file, because the counting reader has
            // already reached the end.
            try (BufferedReader br = new BufferedReader(new FileReader(ascFile))) {
                int lineNumber = 0;
                String line;
                while ((line = br.readLine()) != null) {
                    lineNumber++;
                    try {
                        // The order of these tests matters. Header tests use contains, so they
                        // match anywhere on the line. The two start-time tests also need a
                        // matching format already detected, so a start-time line is only parsed
                        // when it comes after its version or banner line.
                        if (line.startsWith("date")) {
                            parseAscStartDate(line);
                        } else if (line.contains("// version 7.0")) {
                            logFileFormat = LogFileFormat.VECTOR_ASC_V7_0;
                        } else if (line.contains("// version 8.1")) {
                            logFileFormat = LogFileFormat.VECTOR_ASC_V8_1;
                        } else if (line.contains("// version 9.0")) {
                            logFileFormat = LogFileFormat.VECTOR_ASC_V9_0;
                        } else if (line.contains("// version 11.0")) {
                            logFileFormat = LogFileFormat.VECTOR_ASC_V11_0;
                        } else if (line.contains(";$FILEVERSION=1.1")) {
                            logFileFormat = LogFileFormat.PEAK_TRC_V1_1;
                        } else if (line.contains(";$FILEVERSION=1.3")) {
                            logFileFormat = LogFileFormat.PEAK_TRC_V1_3;
                        } else if (line.contains(";$FILEVERSION=2.0")) {
                            logFileFormat = LogFileFormat.PEAK_TRC_V2_0;
                        } else if (line.contains("// ;    time  can ident")) {
                            logFileFormat = LogFileFormat.KVASER_VECTOR_ASC;
                        } else if (line.contains(";  SavvyCAN CAN Logger trace file")) {
                            logFileFormat = LogFileFormat.SAVVYCAN_VECTOR_ASC;
                        } else if (line.startsWith(";   Start time:") && logFileFormat.isPeakTrc()) {
                            parsePeakStartDate(line);
                        } else if (line.contains(";  Start Time :") && logFileFormat == LogFileFormat.SAVVYCAN_VECTOR_ASC) {
                            parseSavvyCanStartDate(line);
                        } else {
                            String trimmedLine = line.trim();
                            // Blank lines and these metadata lines are skipped before the
                            // unsupported-version test; the continue still runs the finally block,
                            // so they count towards progress.
                            if (trimmedLine.isEmpty()
                                    || trimmedLine.startsWith("base ")
                                    || trimmedLine.startsWith("no internal")
                                    || trimmedLine.startsWith("internal events")) {
                                // These non-version lines are valid ASC metadata/noise for the supported formats.
                                continue;
                            } else if (trimmedLine.startsWith("// version") || trimmedLine.startsWith(";$FILEVERSION=")) {
                                // Reached by any version header not matched above, for example "//
                                // version 12.0" or ";$FILEVERSION=3.0".
                                throw new UnsupportedLogFormatException("Unsupported log file format:\n\n" + trimmedLine +
                                        "\n\nIf this file format should be supported,\n" +
                                        "please provide the file to Saminco for\n" +
                                        "evaluation and future compatibility updates.");
                            }

                            // Checked only for lines that reach a line parser; breaking here skips
                            // the remaining lines, but the filter and the final "100%" below still
                            // run.
                            if (cancelledSupplier != null && cancelledSupplier.getAsBoolean()) {
                                break;
                            }

                            // Dispatches on the last format seen, so a file whose header changes
                            // part way through is parsed with the newer layout from that point on.
                            switch (logFileFormat) {
                                // Version 11.0 files are read with the same token layout as
                                // version 7.0.
                                case VECTOR_ASC_V7_0, VECTOR_ASC_V11_0 -> parseVectorAscSevenPointZeroLine(line);
                                case VECTOR_ASC_V8_1 -> parseVectorAscEightPointOneLine(line);
                                case VECTOR_ASC_V9_0 -> parseVectorAscNinePointZeroLine(line);
                                case PEAK_TRC_V1_1 -> parsePeakTrcOnePointOneLine(line);
                                case PEAK_TRC_V1_3 -> parsePeakTrcOnePointThreeLine(line);
                                case PEAK_TRC_V2_0 -> parsePeakTrcTwoPointZeroLine(line);
                                case KVASER_VECTOR_ASC -> parseKvaserVectorAscLine(line);
                                case SAVVYCAN_VECTOR_ASC -> parseSavvyCanVectorAscLine(line);
                                default -> { } // Ignore unrecognized or non supported log file format
                            }
                        }
                    } catch (UnsupportedLogFormatException e) {
                        // Rethrown before the general catch below can see it, so an unsupported
                        // format is never recorded as a skipped line.
                        throw e;
                    } catch (Exception e) {
                        // Any other failure, such as a missing token, a bad number or more than
                        // eight data bytes, skips only this line and records why.
                        skippedParseLines.add("Line #" + lineNumber);
                        skippedParseLineDetails.add(
                                "Line #" + lineNumber + System.lineSeparator()
                                        + formatSkippedParseLineForDisplay(line) + System.lineSeparator()
                                        + formatSkippedParseLineForDisplay("Reason: " + getRootCauseMessage(e))
                        );
                    } finally {
                        // Runs for skipped and continued lines too. A total of zero, an empty
                        // file, avoids dividing by zero and reports nothing in the loop.
                        if (progressCallback != null && totalLines > 0) {
                            if (lineNumber % 100 == 0 || lineNumber == totalLines) { // Report progress every 100 lines
                                int progress = (int) ((lineNumber * 100.0) / totalLines);
                                progressCallback.accept(progress + "%");
                            }
                        }
                    }
                }
                // Only CAN_MESSAGE entries are kept; triggers, statistics, error frames, NONE
                // entries and entries whose type was never set stay in loggedLines.
                for (AscLog log : loggedLines) {
                    if (log.getLogType() == AscLogType.CAN_MESSAGE) {
                        loggedCanMessages.add(log);
                    }
                }
                // Sent after every parse with a progress callback, including an empty file and a
                // cancelled run.
                if (progressCallback != null) {
                    progressCallback.accept("100%");
                }
            }
        }
        // The internal list is returned, so a later parse on this instance clears and refills the
        // list the caller holds.
        return loggedCanMessages;
    }


    /**
     * Reads only the first two characters: "1F" gives 1*16+15 = 31, "FF" gives 255, which the byte
     * cast turns into -1, and "ABC" gives 0xAB. A one-character token throws
     * StringIndexOutOfBoundsException, which the read loop records as a skipped line.
     */
    private byte hexToByte(String hexString) {
        return (byte) ((hexCharToInt(hexString.charAt(0)) << 4) + hexCharToInt(hexString.charAt(1)));
    }


    /**
     * Character.digit takes upper and lower case digits alike, so "af" and "AF" give the same
     * value.
     */
    private int hexCharToInt(char c) {
        int result = Character.digit(c, 16);
        if (result == -1) {
            throw new IllegalArgumentException("Invalid Hex Character: " +  c);
        }
        return result;
    }


    /**
     * Strips leading spaces and tabs and adds a four-space indent, so the source line and the
     * reason line up under their line number; null gives the indent alone.
     */
    private String formatSkippedParseLineForDisplay(String text) {
        if (text == null) {
            return "    ";
        }

        return "    " + text.replaceFirst("^[ \\t]+", "");
    }


    /**
     * Splits the offset into whole units and a fraction so that the whole part is exact. With
     * SECONDS and offset 1.5, seconds is 1 and nanos is round(0.5*1e9) = 500,000,000, so the start
     * time moves on by 1.5 s. With MILLISECONDS and offset 2500.25, "seconds" holds 2500 ms and
     * nanos is 250,000, so the total is 2,500,250,000 ns. The result is then read in the system
     * time zone. Without a start date the offset comes back unchanged and in the file's own unit.
     */
    private double getTimestampFromOffset(double offset, OffsetUnit unit) {
        if (startDateTime == null) {
            return offset;
        }
        long seconds = (long) offset;
        long nanos = Math.round((offset - seconds) * unit.nanosPerUnit);
        LocalDateTime dateTime = startDateTime.plusNanos(seconds * unit.nanosPerUnit + nanos);
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }


    /**
     * Expects four colon-separated fields; any other count gives 0.0, so the line is stamped at
     * the start time itself, while a non-numeric field throws and the line is skipped.
     */
    private static double parseSavvyCanOffset(String offsetString) {
        String[] timeParts = offsetString.trim().split(":");
        if (timeParts.length != 4) {
            return 0.0;
        }

        int hours = Integer.parseInt(timeParts[0]);
        int minutes = Integer.parseInt(timeParts[1]);
        int seconds = Integer.parseInt(timeParts[2]);
        int tenthsOfMillis = Integer.parseInt(timeParts[3]);

        // The fourth field is in tenths of a millisecond: 1234 becomes 123.4 ms, then 123,400 µs
        // after rounding, then 0.1234 s, so "01:02:03:1234" gives 3600 + 120 + 3 + 0.1234 =
        // 3723.1234.
        double roundedFraction = Math.round((tenthsOfMillis / 10.0) * 1000.0) / 1_000_000.0;
        return (hours * 3600) + (minutes * 60) + seconds + roundedFraction;
    }


    /**
     * Takes the text after the first ": ", removes any "::" and parses it in English with the
     * pattern below. Any failure, including a line with no ": ", is printed and leaves
     * startDateTime as it was.
     */
    private void parseSavvyCanStartDate(String line) {
        try {
            String dateString = line.split(": ", 2)[1]
                    .replace("::", "")
                    .trim(); // e.g. Tue, May 19, 2026  12:17:48

            DateTimeFormatter formatter =
                    DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy  H:mm:ss", Locale.ENGLISH);
            startDateTime = LocalDateTime.parse(dateString, formatter);
            extractedDate = startDateTime.toLocalDate();
            extractedTime = startDateTime.toLocalTime();
        } catch (Exception e) {
             e.printStackTrace();
        }
    }


    /**
     * Parsing "Wed Jun 05 6:40:52.073 pm 2019" drops ".073", turns " pm" into " PM", fails the
     * 24-hour pattern and matches the 12-hour one. Only DateTimeParseException is caught here; any
     * other exception reaches the read loop and the line is recorded as skipped. A failed parse
     * leaves startDateTime unchanged.
     */
    private void parseAscStartDate(String line) {
        try {
            String dateText = line.replaceFirst("date\\s+", "").trim();
            dateText = dateText.replaceAll("(\\d{1,2}:\\d{2}:\\d{2})\\.\\d+", "$1"); // e.g. remove .073 -> keep 6:40:52
            String lowerCaseDate = dateText.toLowerCase(Locale.ENGLISH);
            // The test uses a lower-case copy, but only lower-case " am" and " pm" are replaced,
            // since upper case already suits the "a" pattern.
            if (lowerCaseDate.contains(" am") || lowerCaseDate.contains(" pm")) {
                dateText = dateText.replace(" am", " AM").replace(" pm", " PM");
            }
            List<DateTimeFormatter> formatters = List.of(
                    DateTimeFormatter.ofPattern("EEE MMM dd H:mm:ss yyyy", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("EEE MMM dd h:mm:ss a yyyy", Locale.ENGLISH)
            );
            startDateTime = parseDateTime(dateText, formatters);
        } catch (DateTimeParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * The split drops the "Start time" label, and the regex cuts everything from the dot after the
     * seconds. Month-first patterns are tried before day-first ones, so "03/04/2021 10:15:30" is
     * read as 4 March, and only a value such as "13/04/2021" that fails month-first falls through
     * to 13 April. The hour needs two digits in both the regex and the patterns.
     */
    private void parsePeakStartDate(String line) {
        try {
            String[] parts = line.split(":", 2);   // Split at first ":"
            if (parts.length != 2) {
                return;
            }
            String datePart = parts[1].trim();
            datePart = datePart.replaceFirst("(\\d{2}:\\d{2}:\\d{2})\\..*$", "$1");
            List<DateTimeFormatter> formatters = List.of(
                    DateTimeFormatter.ofPattern("M/d/yyyy HH:mm:ss", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("d/M/yyyy HH:mm:ss", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH),

                    DateTimeFormatter.ofPattern("M.d.yyyy HH:mm:ss", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("MM.dd.yyyy HH:mm:ss", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("d.M.yyyy HH:mm:ss", Locale.ENGLISH),
                    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH)
            );
            LocalDateTime dateTime = parseDateTime(datePart, formatters);
            extractedDate = dateTime.toLocalDate();
            extractedTime = dateTime.toLocalTime();
            startDateTime = dateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The list order is the priority: the first formatter that parses the whole text wins, and the
     * failures of the earlier ones are discarded.
     */
    private LocalDateTime parseDateTime(String text, List<DateTimeFormatter> formatters) {
        for (DateTimeFormatter formatter : formatters) {
            try {
                return LocalDateTime.parse(text, formatter);
            } catch (DateTimeParseException ignored) {
            }
        }
        throw new DateTimeParseException("No matching formatter", text, 0);
    }


    /**
     * Follows the cause chain to its deepest exception. A root cause with no message is shown
     * through toString, which for Throwable gives at least the class name.
     */
    private String getRootCauseMessage(Throwable throwable) {
        Throwable rootCause = throwable;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause.getMessage() != null ? rootCause.getMessage() : rootCause.toString();
    }


    /**
     * Only a lower-case trailing "x" is removed. The lookahead keeps at least one digit, so
     * "0000123x" becomes "123" and "000" becomes "0".
     */
    private String normalizeCanId(String canId) {
        if (canId.endsWith("x")) {
            canId = canId.substring(0, canId.length() - 1);
        }
        if (canId.startsWith("0")) {
            canId = canId.replaceFirst("^0+(?!$)", "");
        }
        return canId;
    }

    /**
     * For a plain message line the tokens are offset in seconds, channel, ID, direction, one token
     * not read, DLC and then data bytes. A DLC above 8 overflows the eight-byte array, and the
     * line is skipped.
     */
    private void parseVectorAscSevenPointZeroLine(String line) {
        int channel;
        String canId;
        String direction ;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty()) {
            return;
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        // Added before the type is known, so an unparseable line still leaves an untyped entry
        // behind.
        loggedLines.add(ascLog);

        switch (logEntry[0]) {
            case "Begin" -> {
                ascLog.setLogType(AscLogType.TRIGGER_START);
            }
            case "End" -> ascLog.setLogType(AscLogType.TRIGGER_END);
            // Lines starting with these words become NONE entries, which the final filter drops.
            case "date", "base", "no", "internal", "//" -> ascLog.setLogType(AscLogType.NONE);
            case "Statistic:" -> ascLog.setLogType(AscLogType.LOGGING_TRIGGER);
            case "*" -> ascLog.setLogType(AscLogType.OVERLOAD);
            default -> {
                // Any other first token must be a decimal number; text here throws
                // NumberFormatException and the line is skipped.
                timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[0]), OffsetUnit.SECONDS);

                switch(logEntry[1]) {
                    case "Start" -> {
                        ascLog.setLogType(AscLogType.MEASUREMENT_START);
                    }
                    case "!" -> {
                        ascLog.setLogType(AscLogType.BUS_STATISTIC);
                    }
                    case "CAN" -> {
                        ascLog.setLogType(AscLogType.CAN_ERROR);
                    }
                    default -> {
                        channel = Integer.parseInt(logEntry[1]);
                        switch (logEntry[2]) {
                            case "Statistic:" -> ascLog.setLogType(AscLogType.BUS_STATISTIC);
                            case "ErrorFrame" -> ascLog.setLogType(AscLogType.ERROR_FRAME);
                            default -> {
                                // A first character that is a letter marks a line that carries a
                                // message name instead of a numeric ID in this column.
                                if (Character.isLetter(logEntry[2].charAt(0))) {
                                    String messageName = logEntry[2];
                                    direction = logEntry[3];
                                    dlc = Integer.parseInt(logEntry[5]);
                                    int index = 5;
                                    for(int i = 0; i < dlc; i++) {
                                        index = 6 + i;
                                        data[i] = hexToByte(logEntry[6 + i]);
                                    }
                                    // Fixed offsets from the last data token are used. With dlc 2,
                                    // the last data token is 7, the length is read at 10, the bit
                                    // count at 13 and the ID at 16. With dlc 0, index stays at the
                                    // dlc token 5.
                                    int length = Integer.parseInt(logEntry[index += 3]);
                                    int bitCount = Integer.parseInt(logEntry[index += 3]);
                                    // The ID token is read as decimal and stored as hex, so "291"
                                    // becomes "123".
                                    canId = Long.toHexString(Long.parseLong(normalizeCanId(logEntry[index + 3])));
                                    ascLog.setMessageName(messageName);
                                    ascLog.setLength(length);
                                    ascLog.setBitCount(bitCount);
                                } else {
                                    canId = normalizeCanId(logEntry[2]);
                                    direction = logEntry[3];
                                    dlc = Integer.parseInt(logEntry[5]);
                                    for(int i = 0; i < dlc; i++) {
                                        data[i] = hexToByte(logEntry[6+i]);
                                    }
                                }

                                // Shared by both branches, so a named message and a plain one
                                // differ only in the name, length and bit count set above.
                                ascLog.setLogType(AscLogType.CAN_MESSAGE);
                                ascLog.setTimeStamp(timestamp);
                                ascLog.setChannel(channel);
                                ascLog.setMessageDirection(direction);
                                ascLog.setDlc(dlc);
                                ascLog.setData(data);
                                ascLog.setCanId(canId);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Only lines whose second token is "CANFD" are filled in; every other timed line leaves an
     * entry with no type set, which the final filter drops.
     */
    private void parseVectorAscEightPointOneLine(String line) {
        int channel;
        String canId;
        String direction;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty()) {
            return;
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        switch (logEntry[0]) {
            case "Begin" -> {
                ascLog.setLogType(AscLogType.TRIGGER_START);
            }
            case "End" -> ascLog.setLogType(AscLogType.TRIGGER_END);
            case "date", "base", "no", "internal", "//" -> ascLog.setLogType(AscLogType.NONE);
            default -> {
                timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[0]), OffsetUnit.SECONDS);
                // Layout: channel at 2, direction at 3, ID at 4, DLC at 7 and data from 9; tokens
                // 5, 6 and 8 are not read. The DLC is used directly as a byte count.
                if (logEntry[1].equals("CANFD")) {
                    channel = Integer.parseInt(logEntry[2]);
                    direction = logEntry[3];
                    canId = normalizeCanId(logEntry[4]);
                    dlc = Integer.parseInt(logEntry[7]);
                    for(int i = 0; i < dlc; i++) {
                        data[i] = hexToByte(logEntry[9 + i]);
                    }

                    ascLog.setLogType(AscLogType.CAN_MESSAGE);
                    ascLog.setTimeStamp(timestamp);
                    ascLog.setChannel(channel);
                    ascLog.setCanId(canId);
                    ascLog.setMessageDirection(direction);
                    ascLog.setDlc(dlc);
                    ascLog.setData(data);
                }
            }
        }
    }


    /**
     * Follows the version 7.0 layout, but the length, bit count and ID of a named message are
     * found by keyword search, not at fixed offsets.
     */
    private void parseVectorAscNinePointZeroLine(String line) {
        int channel;
        String canId;
        String direction;
        double timestamp;
        int dlc;

        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty()) {
            return;
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        switch (logEntry[0]) {
            case "Begin" -> {
                ascLog.setLogType(AscLogType.TRIGGER_START);
            }
            case "End" -> ascLog.setLogType(AscLogType.TRIGGER_END);
            case "date", "base", "internal", "//" -> ascLog.setLogType(AscLogType.NONE);
            default -> {
                timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[0]), OffsetUnit.SECONDS);
                switch (logEntry[1]) {
                    case "Start" -> {
                        ascLog.setLogType(AscLogType.MEASUREMENT_START);
                    }
                    case "!" -> {
                        ascLog.setLogType(AscLogType.BUS_STATISTIC);
                    }
                    case "CAN" -> {
                        ascLog.setLogType(AscLogType.CAN_ERROR);
                    }
                    default -> {
                        channel = Integer.parseInt(logEntry[1]);
                        switch (logEntry[2]) {
                            case "Statistic:" -> ascLog.setLogType(AscLogType.BUS_STATISTIC);
                            case "ErrorFrame" -> ascLog.setLogType(AscLogType.ERROR_FRAME);
                            default -> {
                                if (Character.isLetter(logEntry[2].charAt(0))) {
                                    String messageName = logEntry[2];
                                    direction = logEntry[3];
                                    dlc = Integer.parseInt(logEntry[5]);
                                    for(int i = 0; i < dlc; i++) {
                                        data[i] = hexToByte(logEntry[6 + i]);
                                    }
                                    int length = 0;
                                    int bitCount = 0;
                                    canId = "";
                                    // The scan starts after the data bytes and reads each value
                                    // two tokens after its keyword. The ID is kept as written and
                                    // is not converted from decimal as in the version 7.0 parser.
                                    for (int i = 6 + dlc; i < logEntry.length; i++) {
                                        if (logEntry[i].equals("Length") && i + 2 < logEntry.length) {
                                            length = Integer.parseInt(logEntry[i + 2]);
                                        } else if (logEntry[i].equals("BitCount") && i + 2 < logEntry.length) {
                                            bitCount = Integer.parseInt(logEntry[i + 2]);
                                        } else if (logEntry[i].equals("ID") && i + 2 < logEntry.length) {
                                            canId = normalizeCanId(logEntry[i + 2]);
                                        }
                                    }
                                    // With no ID keyword on the line, the message-name token
                                    // stands in as the ID.
                                    if (canId.equals("")) {
                                        canId = normalizeCanId(logEntry[2]);
                                    }
                                    ascLog.setMessageName(messageName);
                                    ascLog.setLength(length);
                                    ascLog.setBitCount(bitCount);
                                } else {
                                    canId = normalizeCanId(logEntry[2]);
                                    direction = logEntry[3];
                                    dlc = Integer.parseInt(logEntry[5]);
                                    for(int i = 0; i < dlc; i++) {
                                        data[i] = hexToByte(logEntry[6+i]);
                                    }
                                }
                                ascLog.setLogType(AscLogType.CAN_MESSAGE);
                                ascLog.setTimeStamp(timestamp);
                                ascLog.setChannel(channel);
                                ascLog.setMessageDirection(direction);
                                ascLog.setDlc(dlc);
                                ascLog.setData(data);
                                ascLog.setCanId(canId);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Any line containing ";" is skipped, which covers the header tests before it. Layout: token 0
     * is not read, offset in milliseconds at 1, direction at 2, ID at 3, DLC at 4 and data from 5.
     * No channel is set.
     */
    private void parsePeakTrcOnePointOneLine(String line) {
        String canId;
        String direction;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty() ||
                trim.contains(";$FILEVERSION") ||
                trim.contains(";$STARTTIME") ||
                trim.contains(";")) {
            return; // Skip header lines
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        // The offset is parsed before the error-frame test, so an error frame with a bad offset is
        // recorded as a skipped line.
        timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[1]), OffsetUnit.MILLISECONDS);
        if (logEntry[2].equals("ErrorFrame")) {
            ascLog.setLogType(AscLogType.ERROR_FRAME);
            return;
        }
        direction = logEntry[2];
        canId = normalizeCanId(logEntry[3]);
        dlc = Integer.parseInt(logEntry[4]);
        for(int i = 0; i < dlc; i++) {
            data[i] = hexToByte(logEntry[5 + i]);
        }

        ascLog.setLogType(AscLogType.CAN_MESSAGE);
        ascLog.setTimeStamp(timestamp);
        ascLog.setMessageDirection(direction);
        ascLog.setCanId(canId);
        ascLog.setDlc(dlc);
        ascLog.setData(data);
    }


    /**
     * Layout: offset in milliseconds at 1, direction or "ErrorFrame" at 3, ID at 4, DLC at 6 and
     * data from 7; tokens 0, 2 and 5 are not read.
     */
    private void parsePeakTrcOnePointThreeLine(String line) {
        String canId;
        String direction;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty() ||
                trim.contains(";$FILEVERSION") ||
                trim.contains(";$STARTTIME") ||
                trim.contains(";")) {
            return; // Skip header lines
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[1]), OffsetUnit.MILLISECONDS);
        if (logEntry[3].equals("ErrorFrame")) {
            ascLog.setLogType(AscLogType.ERROR_FRAME);
            return;
        }
        direction = logEntry[3];
        canId = normalizeCanId(logEntry[4]);
        dlc = Integer.parseInt(logEntry[6]);
        for(int i = 0; i < dlc; i++) {
            data[i] = hexToByte(logEntry[7 + i]);
        }

        ascLog.setLogType(AscLogType.CAN_MESSAGE);
        ascLog.setTimeStamp(timestamp);
        ascLog.setMessageDirection(direction);
        ascLog.setCanId(canId);
        ascLog.setDlc(dlc);
        ascLog.setData(data);
    }


    /**
     * Layout: offset in milliseconds at 1, type at 2 with "ER" marking an error frame, ID at 3,
     * direction at 4, DLC at 5 and data from 6.
     */
    private void parsePeakTrcTwoPointZeroLine(String line) {
        String canId;
        String direction;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty() ||
                trim.contains(";$FILEVERSION") ||
                trim.contains(";$STARTTIME") ||
                trim.contains(";$COLUMNS") ||
                trim.contains(";")) {
            return; // Skip header lines
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[1]), OffsetUnit.MILLISECONDS);
        if (logEntry[2].equals("ER")) {
            ascLog.setLogType(AscLogType.ERROR_FRAME);
            return;
        }
        canId = normalizeCanId(logEntry[3]);
        // Returns after the entry was added, so a plug-out line leaves an untyped entry that the
        // final filter drops.
        if (logEntry[4].equals("Plug-out")) {
            return; // Skip plug-out entries
        }
        direction = logEntry[4];
        dlc = Integer.parseInt(logEntry[5]);
        for(int i = 0; i < dlc; i++) {
            data[i] = hexToByte(logEntry[6 + i]);
        }

        ascLog.setLogType(AscLogType.CAN_MESSAGE);
        ascLog.setTimeStamp(timestamp);
        ascLog.setMessageDirection(direction);
        ascLog.setCanId(canId);
        ascLog.setDlc(dlc);
        ascLog.setData(data);
    }


    /**
     * Same column layout as the version 7.0 plain-message lines, but ";" or "Log" in the second
     * column marks a measurement start or an error line, and no named-message form is handled.
     */
    private void parseKvaserVectorAscLine(String line) {
        int channel;
        String canId;
        String direction;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty()) {
            return;
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        switch (logEntry[0]) {
            case "Begin" -> {
                ascLog.setLogType(AscLogType.TRIGGER_START);
            }
            case "End" -> ascLog.setLogType(AscLogType.TRIGGER_END);
            case "date", "base", "internal", "//" -> ascLog.setLogType(AscLogType.NONE);
            default -> {
                timestamp = getTimestampFromOffset(Double.parseDouble(logEntry[0]), OffsetUnit.SECONDS);
                switch(logEntry[1]) {
                    case ";" -> {
                        ascLog.setLogType(AscLogType.MEASUREMENT_START);
                    }
                    case "Log" -> {
                        ascLog.setLogType(AscLogType.CAN_ERROR);
                    }
                    default -> {
                        channel = Integer.parseInt(logEntry[1]);
                        switch (logEntry[2]) {
                            case "Statistic:" -> ascLog.setLogType(AscLogType.BUS_STATISTIC);
                            case "ErrorFrame" -> ascLog.setLogType(AscLogType.ERROR_FRAME);
                            default -> {
                                canId = normalizeCanId(logEntry[2]);
                                direction = logEntry[3];
                                dlc = Integer.parseInt(logEntry[5]);
                                for(int i = 0; i < dlc; i++) {
                                    data[i] = hexToByte(logEntry[6 + i]);
                                }
                                ascLog.setLogType(AscLogType.CAN_MESSAGE);
                                ascLog.setTimeStamp(timestamp);
                                ascLog.setChannel(channel);
                                ascLog.setCanId(canId);
                                ascLog.setMessageDirection(direction);
                                ascLog.setDlc(dlc);
                                ascLog.setData(data);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Skips any line containing ";". Layout: token 0 is not read, the colon-separated offset at 1,
     * ID or "ErrorFrame" at 2, DLC at 3 and data from 4.
     */
    private void parseSavvyCanVectorAscLine(String line) {
        String direction = "Rx"; // The line itself carries no direction
        String canId;
        double timestamp;
        int dlc;
        byte [] data = new byte[8];
        String trim = line.trim();
        if (trim.isEmpty() ||
                trim.contains(";$FILEVERSION") ||
                trim.contains(";$STARTTIME") ||
                trim.contains(";")) {
            return; // Skip header lines
        }
        String[] logEntry = trim.split("\\s+");

        AscLog ascLog = new AscLog();
        loggedLines.add(ascLog);

        // SECONDS fits because the offset helper has already turned hours, minutes, seconds and
        // tenths of a millisecond into seconds.
        timestamp = getTimestampFromOffset(parseSavvyCanOffset(logEntry[1]), OffsetUnit.SECONDS);
        if (logEntry[2].equals("ErrorFrame")) {
            ascLog.setLogType(AscLogType.ERROR_FRAME);
            return;
        }
        canId = normalizeCanId(logEntry[2]);
        dlc = Integer.parseInt(logEntry[3]);
        for(int i = 0; i < dlc; i++) {
            data[i] = hexToByte(logEntry[4 + i]);
        }

        ascLog.setLogType(AscLogType.CAN_MESSAGE);
        ascLog.setTimeStamp(timestamp);
        ascLog.setMessageDirection(direction);
        ascLog.setCanId(canId);
        ascLog.setDlc(dlc);
        ascLog.setData(data);

    }

}
