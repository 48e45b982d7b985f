/*
 * Holds the application settings as a Jackson-mapped bean, where each JSON key goes through an
 * annotated getter and setter or through the creator constructor. String inputs pass through
 * safeString, so stored fields never hold null. The six directory fields also pass through
 * normalizeDirectoryPath, which consults the file system to turn a file path into its folder.
 * ConfigFileHandling reads whole instances from the JSON file, and it uses a blank instance's
 * setters only to normalize paths.
 */
package com.peldenex.filehandling;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.File;

public class ConfigFile {


    /**
     * Empty-string defaults mean an instance from the no-arg constructor returns empty text, not
     * null, from every String getter.
     */
    private String configFileVersion = "";
    private String baudRate = "";
    private String commPort = "";
    private String paramLastDirectory = "";
    private String serialLastDirectory = "";
    private String dbcLastDirectory = "";
    private String dataLogSaveDirectory = "";
    private String dataLogLastDirectory = "";
    private String graphScreenshotLastDirectory = "";
    private String styleSheet = "";
    /**
     * Flags default to false, which matches the defaults that ConfigFileHandling writes for a new
     * file.
     */
    private boolean showNotUsedParameters = false;
    private boolean showInvalidParameters = false;
    private boolean showDetailedSkippedLines = false;

    /**
     * Starts every field at its declared default; setters applied afterwards run the same cleaning
     * as the creator.
     */
    public ConfigFile() {
    }

    /**
     * Jackson builds instances through this constructor. A key absent from the JSON arrives as
     * null for a String, which becomes an empty string, or as false for a boolean.
     */
    @JsonCreator
    public ConfigFile(
            @JsonProperty("configFileVersion") String configFileVersion,
            @JsonProperty("baudRate") String baudRate,
            @JsonProperty("commPort") String commPort,
            @JsonProperty("paramLastDirectory") String paramLastDirectory,
            @JsonProperty("serialLastDirectory") String serialLastDirectory,
            @JsonProperty("dbcLastDirectory") String dbcLastDirectory,
            @JsonProperty("dataLogSaveDirectory") String dataLogSaveDirectory,
            @JsonProperty("dataLogLastDirectory") String dataLogLastDirectory,
            @JsonProperty("graphScreenshotLastDirectory") String graphScreenshotLastDirectory,
            @JsonProperty("styleSheet") String styleSheet,
            @JsonProperty("showNotUsedParameters") boolean showNotUsedParameters,
            @JsonProperty("showInvalidParameters") boolean showInvalidParameters,
            @JsonProperty("showDetailedSkippedLines") boolean showDetailedSkippedLines
    ) {
        this.configFileVersion = safeString(configFileVersion);
        this.baudRate = safeString(baudRate);
        this.commPort = safeString(commPort);
        // Directory values are normalized while reading, against the disk as it is now: a stored
        // folder that has since been deleted comes back as its parent path, for example
        // /home/u/logs becomes /home/u.
        this.paramLastDirectory = normalizeDirectoryPath(paramLastDirectory);
        this.serialLastDirectory = normalizeDirectoryPath(serialLastDirectory);
        this.dbcLastDirectory = normalizeDirectoryPath(dbcLastDirectory);
        this.dataLogSaveDirectory = normalizeDirectoryPath(dataLogSaveDirectory);
        this.dataLogLastDirectory = normalizeDirectoryPath(dataLogLastDirectory);
        this.graphScreenshotLastDirectory = normalizeDirectoryPath(graphScreenshotLastDirectory);
        this.styleSheet = safeString(styleSheet);
        this.showNotUsedParameters = showNotUsedParameters;
        this.showInvalidParameters = showInvalidParameters;
        this.showDetailedSkippedLines = showDetailedSkippedLines;
    }

    @JsonGetter("configFileVersion")
    public String getConfigFileVersion() {
        return this.configFileVersion;
    }

    /**
     * Unlike the directory setters, the plain text setters store the value as given, spaces
     * included.
     */
    @JsonSetter("configFileVersion")
    public void setConfigFileVersion(String configFileVersion) {
        this.configFileVersion = safeString(configFileVersion);
    }

    @JsonGetter("baudRate")
    public String getBaudRate() {
        return this.baudRate;
    }

    @JsonSetter("baudRate")
    public void setBaudRate(String baudRate) {
        this.baudRate = safeString(baudRate);
    }

    @JsonGetter("commPort")
    public String getCommPort() {
        return this.commPort;
    }

    @JsonSetter("commPort")
    public void setCommPort(String commPort) {
        this.commPort = safeString(commPort);
    }

    @JsonGetter("paramLastDirectory")
    public String getParamLastDirectoryURL() {
        return this.paramLastDirectory;
    }

    /**
     * Returns the normalized value so that a caller can use this setter purely as a path cleaner,
     * as ConfigFileHandling.updateDirectoryValue does.
     */
    @JsonSetter("paramLastDirectory")
    public String setParamLastDirectoryURL(String paramLastDirectory) {
        this.paramLastDirectory = normalizeDirectoryPath(paramLastDirectory);
        return this.paramLastDirectory;
    }

    @JsonGetter("serialLastDirectory")
    public String getSerialLastDirectoryURL() {
        return this.serialLastDirectory;
    }

    @JsonSetter("serialLastDirectory")
    public String setSerialLastDirectoryURL(String serialLastDirectory) {
        this.serialLastDirectory = normalizeDirectoryPath(serialLastDirectory);
        return this.serialLastDirectory;
    }

    @JsonGetter("dbcLastDirectory")
    public String getDbcLastDirectoryURL() {
        return this.dbcLastDirectory;
    }

    @JsonSetter("dbcLastDirectory")
    public String setDbcLastDirectoryURL(String dbcLastDirectory) {
        this.dbcLastDirectory = normalizeDirectoryPath(dbcLastDirectory);
        return this.dbcLastDirectory;
    }
    @JsonGetter("dataLogSaveDirectory")
    public String getDataLogSaveDirectory() {
        return this.dataLogSaveDirectory;
    }

    @JsonSetter("dataLogSaveDirectory")
    public String setDataLogSaveDirectoryURL(String dataLogSaveDirectory) {
        this.dataLogSaveDirectory = normalizeDirectoryPath(dataLogSaveDirectory);
        return this.dataLogSaveDirectory;
    }

    @JsonGetter("dataLogLastDirectory")
    public String getDataLogLastDirectory() {
        return this.dataLogLastDirectory;
    }

    @JsonSetter("dataLogLastDirectory")
    public String setDataLogLastDirectoryURL(String dataLogLastDirectory) {
        this.dataLogLastDirectory = normalizeDirectoryPath(dataLogLastDirectory);
        return this.dataLogLastDirectory;
    }

    @JsonGetter("graphScreenshotLastDirectory")
    public String getGraphScreenshotLastDirectoryURL() {
        return this.graphScreenshotLastDirectory;
    }

    @JsonSetter("graphScreenshotLastDirectory")
    public String setGraphScreenshotLastDirectoryURL(String graphScreenshotLastDirectory) {
        this.graphScreenshotLastDirectory = normalizeDirectoryPath(graphScreenshotLastDirectory);
        return this.graphScreenshotLastDirectory;
    }

    @JsonGetter("styleSheet")
    public String getStyleSheet() {
        return this.styleSheet;
    }

    @JsonSetter("styleSheet")
    public void setStyleSheet(String styleSheet) {
        this.styleSheet = safeString(styleSheet);
    }

    @JsonGetter("showNotUsedParameters")
    public boolean getShowNotUsedParameters() {
        return showNotUsedParameters;
    }

    @JsonSetter("showNotUsedParameters")
    public void setShowNotUsedParameters(boolean showNotUsedParameters) {
        this.showNotUsedParameters = showNotUsedParameters;
    }

    @JsonGetter("showInvalidParameters")
    public boolean getShowInvalidParameters() {
        return showInvalidParameters;
    }

    @JsonSetter("showInvalidParameters")
    public void setShowInvalidParameters(boolean showInvalidParameters) {
        this.showInvalidParameters = showInvalidParameters;
    }

    @JsonGetter("showDetailedSkippedLines")
    public boolean getShowDetailedSkippedLines() {
        return showDetailedSkippedLines;
    }

    @JsonSetter("showDetailedSkippedLines")
    public void setShowDetailedSkippedLines(boolean showDetailedSkippedLines) {
        this.showDetailedSkippedLines = showDetailedSkippedLines;
    }

    @Override
    public String toString() {
        return serialLastDirectory + " " + styleSheet;
    }

    /**
     * Trims the value, keeps an existing directory as its absolute path, and otherwise falls back
     * to the parent part of the path without checking that it exists. Traces: blank gives empty;
     * an existing relative folder logs gives its absolute form under the working directory;
     * /data/run.csv gives /data; a bare name run.csv has no parent and gives empty.
     */
    private String normalizeDirectoryPath(String value) {
        String safeValue = safeString(value).trim();
        if (safeValue.isEmpty()) {
            return "";
        }

        File file = new File(safeValue);
        // isDirectory is false both for regular files and for paths that do not exist, so both
        // cases reach the parent branch.
        if (file.isDirectory()) {
            return file.getAbsolutePath();
        }

        String parent = file.getParent();
        // getParent works on the text only, so the result may name a folder that is missing, and a
        // relative parent stays relative.
        return parent == null ? "" : parent;
    }

    /**
     * Maps null to an empty string and leaves any other value, including whitespace, untouched.
     */
    private String safeString(String value) {
        return value == null ? "" : value;
    }
}
