/*
 * Moves drive parameters between CSV files and Parameter objects, and looks up parameter text in
 * CSV tables stored as classpath resources. readCSVFile turns each row of a file with a header
 * line into a Parameter, checking it through validateRecord, parseInteger and parseFloat, and
 * stops the whole read at the first bad row. saveCsvFile writes a DriveBus's master parameter list
 * in the same fourteen-column layout, reports progress as percentage strings, and rewrites type 2
 * values as hex through getCsvCurrentValue and formatHexParameterValue. Each of the three lookup
 * methods first finds a table name for a file number in directory.csv, then scans the first two
 * columns of that table.
 */
package com.peldenex.filehandling;

import com.peldenex.data.samcan.DriveBus;
import com.peldenex.data.samcan.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class CsvHandling {

    /**
     * Written as the header on save. validateRecord requires exactly this many values (14) per row
     * on read, so a new column has to be added both here and in the Parameter mapping.
     */
    private static final String[] HEADERS = {
            "Drive Name",
            "Drive Index",
            "ID",
            "Parameter Location",
            "Description",
            "Current Value",
            "Max Value",
            "Min Value",
            "Unit",
            "Access Level",
            "Type",
            "Text",
            "Decimal Position",
            "Is Valid"
    };

    /**
     * Returns a new list with one Parameter per data row, in file order. Columns are looked up by
     * header name, so their order in the file may differ from HEADERS. Any failing row throws
     * IOException and no partial list is returned. A file that has only a header gives an empty
     * list.
     */
    public ObservableList<Parameter> readCSVFile(File inputFile) throws IOException {
        FileReader fileReader = new FileReader(inputFile);
        ObservableList<Parameter> parameterObservableList = FXCollections.observableArrayList();

        // setHeader with no names takes the header from the file's first line, and
        // setSkipHeaderRecord keeps that line out of the rows iterated below.
        CSVFormat format = CSVFormat.EXCEL.builder()
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();

        // The reader and the parser are closed once the rows are read or a row fails.
        try (fileReader; CSVParser parser = format.parse(fileReader)) {
            for (CSVRecord csvRecord : parser) {
                // Runs before any field lookup, so a short or shifted row reports a column-count
                // message instead of a lookup or number error.
                validateRecord(inputFile, csvRecord);

                parameterObservableList.add(
                        new Parameter(
                                csvRecord.get("Drive Name"),
                                parseInteger(inputFile, csvRecord, "Drive Index"),
                                parseInteger(inputFile, csvRecord, "ID"),
                                csvRecord.get("Parameter Location"),
                                csvRecord.get("Description"),
                                csvRecord.get("Current Value"),
                                csvRecord.get("Max Value"),
                                csvRecord.get("Min Value"),
                                csvRecord.get("Unit"),
                                csvRecord.get("Access Level"),
                                csvRecord.get("Type"),
                                csvRecord.get("Text"),
                                parseFloat(inputFile, csvRecord, "Decimal Position"),
                                parseInteger(inputFile, csvRecord, "Is Valid")
                        )
                );
            }
        }

        return parameterObservableList;
    }

    public void saveCsvFile(DriveBus driveBus, File outputFile) throws IOException {
        saveCsvFile(driveBus, outputFile, null);
    }

    /**
     * Writes the header, then one row per parameter in list order, replacing any existing file. A
     * non-null callback gets "0%" first, a rounded percentage after each row and "100%" at the
     * end. With 3 parameters it receives 0%, 33%, 67%, 100%, 100%.
     */
    public void saveCsvFile(DriveBus driveBus, File outputFile, Consumer<String> progressCallback) throws IOException {
        int numberOfParameters = driveBus.getMasterParameterList().size();
        int progressCounter = 0;

        if (progressCallback != null) {
            progressCallback.accept("0%");
        }

        try (FileWriter fileWriter = new FileWriter(outputFile);
             CSVPrinter csvPrinter = new CSVPrinter(
                     fileWriter,
                     CSVFormat.EXCEL.builder().setHeader(HEADERS).build()
             )) {
            for (Parameter parameter : driveBus.getMasterParameterList()) {
                csvPrinter.printRecord(
                        parameter.getDriveName(),
                        parameter.getDriveIndex(),
                        parameter.getIdNumber(),
                        parameter.getParameterLocation(),
                        parameter.getDescription(),
                        getCsvCurrentValue(parameter),
                        parameter.getMaxValue(),
                        parameter.getMinValue(),
                        parameter.getUnit(),
                        parameter.getAccessLevel(),
                        parameter.getType(),
                        parameter.getText(),
                        parameter.getDecimalPosition(),
                        parameter.getIsValid()
                );

                progressCounter++;
                if (progressCallback != null && numberOfParameters > 0) {
                    // Rounded from a double, so after 2 of 3 rows the value is round(66.67) = 67.
                    int progressPercent = (int) Math.round((progressCounter * 100.0) / numberOfParameters);
                    progressCallback.accept(progressPercent + "%");
                }

                try {
                    // Pauses 5 ms after every row. An interrupt sets the thread's interrupt flag
                    // again and ends the loop; the rows written so far stay in the file, and the
                    // callback still receives "100%".
                    Thread.sleep(5);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (progressCallback != null) {
                progressCallback.accept("100%");
            }
        }
    }

    private void validateRecord(File inputFile, CSVRecord csvRecord) throws IOException {
        // isConsistent compares the row's size with the header's, and the second check compares it
        // with HEADERS. A file whose header has a different column count therefore fails on its
        // first data row.
        if (!csvRecord.isConsistent() || csvRecord.size() != HEADERS.length) {
            throw new IOException("Invalid CSV file \"" + inputFile.getName() +
                    "\" at data row " + csvRecord.getRecordNumber() +
                    " (file line " + (csvRecord.getRecordNumber() + 1) + "). " +
                    "Expected " + HEADERS.length + " columns but found " + csvRecord.size() +
                    ". Check for an unquoted comma in a field.");
        }
    }

    /**
     * Trims before parsing, so " 7 " gives 7. An empty or non-integer value such as "7.5" becomes
     * an IOException that names the file, row, column and raw value, with the
     * NumberFormatException as its cause.
     */
    private int parseInteger(File inputFile, CSVRecord csvRecord, String columnName) throws IOException {
        String value = csvRecord.get(columnName);
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException nfe) {
            throw new IOException("Invalid integer in CSV file \"" + inputFile.getName() +
                    "\" at data row " + csvRecord.getRecordNumber() +
                    " (file line " + (csvRecord.getRecordNumber() + 1) + "), column \"" + columnName + "\": \"" + value + "\".", nfe);
        }
    }

    /**
     * Same pattern as parseInteger but for float, so "2" and " 2.0 " both give 2.0f.
     */
    private float parseFloat(File inputFile, CSVRecord csvRecord, String columnName) throws IOException {
        String value = csvRecord.get(columnName);
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException nfe) {
            throw new IOException("Invalid decimal number in CSV file \"" + inputFile.getName() +
                    "\" at data row " + csvRecord.getRecordNumber() +
                    " (file line " + (csvRecord.getRecordNumber() + 1) + "), column \"" + columnName + "\": \"" + value + "\".", nfe);
        }
    }

    /**
     * Only a parameter whose type text parses to 2 is reformatted as hex. Any exception inside the
     * try, such as a null or non-numeric type or a number too large for a long, falls back to the
     * unchanged current value, so a formatting problem does not stop the save.
     */
    private String getCsvCurrentValue(Parameter parameter) {
        if (parameter == null) {
            return "";
        }

        String currentValue = parameter.getCurrentValue();

        try {
            int type = Integer.parseInt(parameter.getType().trim());

            if (type != 2) {
                return currentValue;
            }

            return formatHexParameterValue(currentValue);
        } catch (Exception e) {
            return currentValue;
        }
    }

    /**
     * "0xab" gives "0xAB", "255" gives "0xFF", and "-1" gives the two's-complement
     * "0xFFFFFFFFFFFFFFFF". Null or blank gives an empty string. Any other text is returned
     * trimmed but otherwise unchanged.
     */
    private String formatHexParameterValue(String currentValue) {
        if (currentValue == null || currentValue.trim().isEmpty()) {
            return "";
        }

        String trimmedValue = currentValue.trim();

        if (trimmedValue.matches("(?i)^0x[0-9a-f]+$")) {
            return "0x" + trimmedValue.substring(2).toUpperCase();
        }

        if (trimmedValue.matches("^[+-]?\\d+$")) {
            // Digits beyond the long range make parseLong throw; getCsvCurrentValue catches this
            // and writes the raw value.
            return "0x" + Long.toHexString(Long.parseLong(trimmedValue)).toUpperCase();
        }

        return trimmedValue;
    }

    /**
     * directory.csv maps a file number in column 0 to a table file name in column 1. That table
     * maps parameter IDs (column 0) to text (column 1). The text is returned, or paramId itself
     * when nothing matches.
     */
    public String getModifiedParamText(String fileNumber, String paramId) throws IOException {
        // The path has no leading slash, so both resources resolve relative to the package of
        // getClass().
        InputStream in = getClass().getResourceAsStream("csv/directory.csv");
        InputStream fs = null;
        String outputString = "";

        if (in != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            CSVFormat csvFormat = CSVFormat.EXCEL.builder()
                    .setHeader()
                    .setSkipHeaderRecord(true)
                    .build();

            // Every row is scanned, and a later row with the same file number (compared ignoring
            // case) replaces the table stream chosen by an earlier one.
            for (CSVRecord csvRecord : csvFormat.parse(br)) {
                if (fileNumber.equalsIgnoreCase(csvRecord.get(0))) {
                    fs = getClass().getResourceAsStream("csv/" + csvRecord.get(1));
                }
            }
            in.close();
            br.close();
        } else {
            System.out.println("Error at File #: " + fileNumber);
        }
        if (fs != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));

            CSVFormat csvFormat = CSVFormat.EXCEL.builder()
                    .setHeader()
                    .setSkipHeaderRecord(true)
                    .build();

            // The last row with a matching ID wins. Case is ignored, so "a1" finds a row keyed
            // "A1".
            for (CSVRecord csvRecord : csvFormat.parse(br)) {
                if (paramId.equalsIgnoreCase(csvRecord.get(0))) {
                    outputString = csvRecord.get(1);
                }
            }
            fs.close();
            br.close();
        }
        // A blank text counts as no match, so for the table row "17, " the result is the paramId
        // "17".
        if(outputString.trim().equalsIgnoreCase("")) {
            outputString = paramId;
        }

        return outputString;
    }

    /**
     * Reverse of getModifiedParamText: finds the row whose column 1 equals paramText and returns its
     * column 0, or paramText if nothing matches.
     */
    public String getModifiedParamId(String fileNumber, String paramText) throws IOException {
        // Uses the same directory lookup as getModifiedParamText with the matched and returned
        // columns swapped. A text shared by several rows gives the ID of the last of them, and a
        // blank ID falls back to paramText.
        InputStream in = getClass().getResourceAsStream("csv/directory.csv");
        InputStream fs = null;
        String outputString = "";

        if (in != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            CSVFormat csvFormat = CSVFormat.EXCEL.builder()
                    .setHeader()
                    .setSkipHeaderRecord(true)
                    .build();

            for (CSVRecord csvRecord : csvFormat.parse(br)) {
                if (fileNumber.equalsIgnoreCase(csvRecord.get(0))) {
                    fs = getClass().getResourceAsStream("csv/" + csvRecord.get(1));
                }
            }
            in.close();
            br.close();
        } else {
            System.out.println("Error at File #: " + fileNumber);
        }
        if (fs != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));

            CSVFormat csvFormat = CSVFormat.EXCEL.builder()
                    .setHeader()
                    .setSkipHeaderRecord(true)
                    .build();

            for (CSVRecord csvRecord : csvFormat.parse(br)) {
                if (paramText.equalsIgnoreCase(csvRecord.get(1))) {
                    outputString = csvRecord.get(0);
                }
            }
            fs.close();
            br.close();
        }
        if(outputString.trim().equalsIgnoreCase("")) {
            outputString = paramText;
        }

        return outputString;
    }

    /**
     * Collects column 1 of every data row in file order, keeping duplicates. The list is empty
     * when the directory or table resource is missing or no directory row matches fileNumber.
     */
    public ObservableList<String> getAllParamTextValues(String fileNumber) throws IOException {
        ObservableList<String> outputList = FXCollections.observableArrayList();

        InputStream in = getClass().getResourceAsStream("csv/directory.csv");
        InputStream fs = null;

        if (in != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            CSVFormat csvFormat = CSVFormat.EXCEL.builder()
                    .setHeader()
                    .setSkipHeaderRecord(true)
                    .build();

            for (CSVRecord csvRecord : csvFormat.parse(br)) {
                if (fileNumber.equalsIgnoreCase(csvRecord.get(0))) {
                    fs = getClass().getResourceAsStream("csv/" + csvRecord.get(1));
                }
            }
            in.close();
            br.close();
        } else {
            System.out.println("Error at File #: " + fileNumber);
        }

        if (fs != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));

            CSVFormat csvFormat = CSVFormat.EXCEL.builder()
                    .setHeader()
                    .setSkipHeaderRecord(true)
                    .build();

            Iterator<CSVRecord> csvIterator = csvFormat.parse(br).iterator();

            while (csvIterator.hasNext()) {
                CSVRecord csvRecord = csvIterator.next();

                outputList.add(csvRecord.get(1));

            }
            fs.close();
            br.close();
        }
        return outputList;
    }


}
