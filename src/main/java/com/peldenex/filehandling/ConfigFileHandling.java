/*
 * Persists user settings in one JSON file, by default stag_config.json in a STAG folder under the
 * user's home. Construction can remove legacy config locations, creates the folder and a default
 * file, and rewrites the file when its configFileVersion differs from the expected one. Each
 * public getter rereads the file into a ConfigFile. Each setter reads the tree, changes one key
 * and writes it back, so no settings are cached in memory. Directory getters replace an unusable
 * stored folder with the home folder and save that choice.
 */
package com.peldenex.filehandling;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ConfigFileHandling {

  private final File jsonFile;
  private final ObjectMapper objectMapper;

  /**
   * Resolved once when the class loads, from the user.home system property.
   */
  private static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + "STAG";
  private static final String CONFIG_FILE_PATH = CONFIG_DIR + File.separator + "stag_config.json";
  /**
   * Any stored version that differs, older or newer, makes initializeConfigFile rewrite the file
   * in this version.
   */
  private static final String EXPECTED_CONFIG_VERSION = "1.0.4";

  public ConfigFileHandling() {
    this(new File(CONFIG_FILE_PATH), true);
  }

  /**
   * Package-visible constructor for a caller-chosen file; it skips the legacy cleanup but still
   * creates and upgrades that file.
   */
  ConfigFileHandling(File jsonFile) {
    this(jsonFile, false);
  }

  /**
   * The mapper must exist before initializeConfigFile, which reads and writes through it. Cleanup
   * runs first so that a directory sitting at the config file path is gone before the file is
   * created there.
   */
  private ConfigFileHandling(File jsonFile, boolean useLegacyConfigCleanup) {
    this.jsonFile = jsonFile;
    this.objectMapper = createObjectMapper();

    if (useLegacyConfigCleanup) {
      deleteOldConfigLocations();
    }

    initializeConfigFile();
  }
  
  private ObjectMapper createObjectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    // Written files are indented JSON, and the parser closes its input stream after reading.
    mapper.enable(SerializationFeature.INDENT_OUTPUT);
    mapper.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    return mapper;
  }

  /**
   * Deletes config files created by older versions of the software
   */
  private void deleteOldConfigLocations() {
    // This path equals CONFIG_FILE_PATH; it is deleted only when it is a directory, which would
    // block writing the JSON file there.
    File olderConfigPath = new File(System.getProperty("user.home") + File.separator + "STAG" + File.separator + "stag_config.json");
    File oldConfigDir = new File(System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + "STAG");

    // Only one location is removed per construction; if both exist, the AppData folder is removed
    // by a later construction. Delete failures are printed and ignored.
    if (olderConfigPath.isDirectory()) {
      try {
        FileUtils.deleteDirectory(olderConfigPath);
        System.out.println("Older config file deleted: " + olderConfigPath.getAbsolutePath());
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else if (oldConfigDir.isDirectory()) {
      try {
        FileUtils.deleteDirectory(oldConfigDir);
        System.out.println("Old config file deleted: " + oldConfigDir.getAbsolutePath());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void initializeConfigFile() {
    try {
      // Create config directory if it doesn't exist
      File parentDir = jsonFile.getParentFile();
      // A bare file name has no parent, so nothing is created and the file goes in the working
      // directory.
      if (parentDir != null && !parentDir.exists()) {
        boolean created = parentDir.mkdirs();
        System.out.println("Config directory created: " + created);
      }

      // Create config file with default values if it doesn't exist
      if (!jsonFile.exists()) {
        createDefaultConfigFile();
      }

      // Check version and upgrade if necessary
      JsonNode objectNode = objectMapper.readTree(jsonFile);
      // A missing key yields an empty version, which always triggers an upgrade.
      String version = objectNode.has("configFileVersion") ? objectNode.get("configFileVersion").asText() : "";

      if (version.isEmpty() || !EXPECTED_CONFIG_VERSION.equals(version)) {
        System.out.println("Config File version mismatch or missing. Upgrading configuration file.");
        // The upgrade writes a fresh tree, so keys outside the known set are dropped and the
        // version is set to EXPECTED_CONFIG_VERSION.
        upgradeConfigFile(objectNode);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void createDefaultConfigFile() {
    try {
      objectMapper.writeValue(jsonFile, createDefaultConfigNode());
      System.out.println("Default config file created at: " + jsonFile.getAbsolutePath());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Single source of defaults shared by new files and upgrades; baud rate 115200 is the only
   * non-empty setting besides the version.
   */
  private ObjectNode createDefaultConfigNode() {
      ObjectNode objectNode = objectMapper.createObjectNode();
      objectNode.put("configFileVersion", EXPECTED_CONFIG_VERSION);
      objectNode.put("baudRate", "115200");
      objectNode.put("commPort", "");
      objectNode.put("paramLastDirectory", "");
      objectNode.put("serialLastDirectory", "");
      objectNode.put("dbcLastDirectory", "");
      objectNode.put("dataLogSaveDirectory", "");
      objectNode.put("dataLogLastDirectory", "");
      objectNode.put("graphScreenshotLastDirectory", "");
      objectNode.put("styleSheet", "");
      objectNode.put("showNotUsedParameters", false);
      objectNode.put("showInvalidParameters", false);
      objectNode.put("showDetailedSkippedLines", false);
      return objectNode;
  }


  /**
   * Starts from the defaults and copies each known key from the old tree. path returns a missing
   * node for an absent key, so the given default is used; for example, no baudRate gives 115200.
   * Values are copied as stored, without directory normalization.
   */
  private void upgradeConfigFile(JsonNode oldNode) throws IOException {
    ObjectNode upgradedNode = createDefaultConfigNode();
    upgradedNode.put("baudRate", oldNode.path("baudRate").asText("115200"));
    upgradedNode.put("commPort", oldNode.path("commPort").asText(""));
    upgradedNode.put("paramLastDirectory", oldNode.path("paramLastDirectory").asText(""));
    upgradedNode.put("serialLastDirectory", oldNode.path("serialLastDirectory").asText(""));
    upgradedNode.put("dbcLastDirectory", oldNode.path("dbcLastDirectory").asText(""));
    upgradedNode.put("dataLogSaveDirectory", oldNode.path("dataLogSaveDirectory").asText(""));
    upgradedNode.put("dataLogLastDirectory", oldNode.path("dataLogLastDirectory").asText(""));
    upgradedNode.put("graphScreenshotLastDirectory", oldNode.path("graphScreenshotLastDirectory").asText(""));
    upgradedNode.put("styleSheet", oldNode.path("styleSheet").asText(""));
    upgradedNode.put("showNotUsedParameters", oldNode.path("showNotUsedParameters").asBoolean(false));
    upgradedNode.put("showInvalidParameters", oldNode.path("showInvalidParameters").asBoolean(false));
    upgradedNode.put("showDetailedSkippedLines", oldNode.path("showDetailedSkippedLines").asBoolean(false));
    // Overwrites the file in place; an IOException propagates to initializeConfigFile, which
    // prints it.
    objectMapper.writeValue(jsonFile, upgradedNode);
    System.out.println("Configuration file upgraded to version: " + EXPECTED_CONFIG_VERSION);
  }

  /**
   * Save the last directory used when a graph screenshot was taken
   */
  public void setGraphScreenshotLastDirectory(String screenshotURL) {
    // Stores the folder of the given path, not the path itself; see updateDirectoryValue.
    updateDirectoryValue("graphScreenshotLastDirectory", screenshotURL);
  }

  /**
   * Returns the stored folder, or the home folder if the stored one is missing, in which case the
   * home folder is also saved.
   */
  public File getGraphScreenshotLastDirectory() throws IOException {
    return getDirectoryValue(
            "graphScreenshotLastDirectory",
            ConfigFile::getGraphScreenshotLastDirectoryURL,
            ConfigFile::setGraphScreenshotLastDirectoryURL
    );
  }

  /**
   * Save the last directory used for parameter files
   */
  public void setParamLastDirectory(String paramURL) {
    updateDirectoryValue("paramLastDirectory", paramURL);
  }

  public File getParamLastDirectory() throws IOException {
    return getDirectoryValue(
            "paramLastDirectory",
            ConfigFile::getParamLastDirectoryURL,
            ConfigFile::setParamLastDirectoryURL
    );
  }

  /**
   * Save the last directory used for serial files
   */
  public void setSerialLastDirectoryConfig(String serialURL) {
    updateDirectoryValue("serialLastDirectory", serialURL);
  }

  public File getSerialLastDirectory() throws IOException {
    return getDirectoryValue(
            "serialLastDirectory",
            ConfigFile::getSerialLastDirectoryURL,
            ConfigFile::setSerialLastDirectoryURL
    );
  }

  /**
   * Save the last directory used for DBC files
   */
  public void setDbcLastDirectoryConfig(String dbcURL) {
    updateDirectoryValue("dbcLastDirectory", dbcURL);
  }

  public File getDbcLastDirectory() throws IOException {
    return getDirectoryValue(
    "dbcLastDirectory",
            ConfigFile::getDbcLastDirectoryURL,
            ConfigFile::setDbcLastDirectoryURL
    );
  }

  /**
   * Save the directory to save data logs
   */
  public void setDataLogSaveDirectory(String directory) {
    updateDirectoryValue("dataLogSaveDirectory", directory);
  }

  public File getDataLogSaveDirectory() throws IOException {
    return getDirectoryValue(
            "dataLogSaveDirectory",
            ConfigFile::getDataLogSaveDirectory,
            ConfigFile::setDataLogSaveDirectoryURL
    );
  }

  /**
   * Save the last directory used for data log files
   */
  public void setDataLogLastDirectory(String dataLogURL) {
    updateDirectoryValue("dataLogLastDirectory", dataLogURL);
  }

  public File getDataLogLastDirectory() throws IOException {
    return getDirectoryValue(
            "dataLogLastDirectory",
            ConfigFile::getDataLogLastDirectory,
            ConfigFile::setDataLogLastDirectoryURL
    );
  }

  /**
   * Save the baud rate to be used in the serial port
   */
  public void setBaudRateConfig(String baudRate) {
    // Stored as given, with no check that it is a number.
    updateStringValue("baudRate", baudRate);
  }

  public String getBaudRateConfig() throws IOException {
    return readConfigFile().getBaudRate();
  }

  /**
   * Save the communication port the user selected
   */
  public void setCommPortConfig(String commPort) {
    updateStringValue("commPort", commPort);
  }

  /**
   * A new SerialPort is built from the stored port name on each call.
   */
  public SerialPort getCommPortConfig() throws IOException {
    return SerialPort.getCommPort(readConfigFile().getCommPort());
  }

  /**
   * Save whether not used parameters are shown
   */
  public void setShowNotUsedParameters(boolean showNotUsedParameters) {
    updateBooleanValue("showNotUsedParameters", showNotUsedParameters);
  }

  /**
   * A file that cannot be read yields false rather than an exception.
   */
  public boolean getShowNotUsedParameters() {
    try {
      return readConfigFile().getShowNotUsedParameters();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Save whether invalid parameters are shown
   */
  public void setShowInvalidParameters(boolean showInvalidParameters) {
    updateBooleanValue("showInvalidParameters", showInvalidParameters);
  }

  public boolean getShowInvalidParameters() {
    try {
      return readConfigFile().getShowInvalidParameters();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  public void setShowDetailedSkippedLines(boolean showDetailedSkippedLines) {
    updateBooleanValue("showDetailedSkippedLines", showDetailedSkippedLines);
  }

  public boolean getShowDetailedSkippedLines() {
    try {
      return readConfigFile().getShowDetailedSkippedLines();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Mapping through ConfigFile's creator means directory values are normalized again on every
   * read.
   */
  private ConfigFile readConfigFile() throws IOException {
    return objectMapper.readValue(jsonFile, ConfigFile.class);
  }

  private ObjectNode readObjectNode() throws IOException {
    return objectMapper.readValue(jsonFile, ObjectNode.class);
  }

  private void writeObjectNode(ObjectNode node) throws IOException {
    objectMapper.writeValue(jsonFile, node);
  }

  /**
   * Read-modify-write on the raw tree keeps every other key as stored; null becomes an empty
   * string.
   */
  private void updateStringValue(String key, String value) {
    try {
      ObjectNode node = readObjectNode();
      node.put(key, value == null ? "" : value);
      writeObjectNode(node);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void updateBooleanValue(String key, boolean value) {
    try {
      ObjectNode node = readObjectNode();
      node.put(key, value);
      writeObjectNode(node);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * A blank ConfigFile serves only to run the matching setter's normalization; for example,
   * /home/u/logs/run.csv becomes /home/u/logs. An unlisted key stores an empty string under that
   * key.
   */
  private void updateDirectoryValue(String key, String value) {
    try {
      ConfigFile config = new ConfigFile();
      ObjectNode node = readObjectNode();
      // Assigned in every switch branch, including default, so it is always set before the put.
      String normalizedValue;
      switch (key) {
        case "graphScreenshotLastDirectory" -> normalizedValue = config.setGraphScreenshotLastDirectoryURL(value);
        case "paramLastDirectory" -> normalizedValue = config.setParamLastDirectoryURL(value);
        case "serialLastDirectory" -> normalizedValue = config.setSerialLastDirectoryURL(value);
        case "dbcLastDirectory" -> normalizedValue = config.setDbcLastDirectoryURL(value);
        case "dataLogSaveDirectory" -> normalizedValue = config.setDataLogSaveDirectoryURL(value);
        case "dataLogLastDirectory" -> normalizedValue = config.setDataLogLastDirectoryURL(value);
        default -> normalizedValue = "";
      }

      node.put(key, normalizedValue);
      writeObjectNode(node);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the already-normalized value and accepts it only if it names an existing folder. An
   * empty value gives new File(""), which does not exist, so the home folder is chosen. The
   * fallback writes the whole ConfigFile through its getters, which also saves the normalized form
   * of every other key.
   */
  private File getDirectoryValue(String key, ConfigDirectoryGetter getter, ConfigDirectorySetter setter) throws IOException {
    ConfigFile config = readConfigFile();
    File directory = new File(getter.get(config));

    if (!directory.exists() || !directory.isDirectory()) {
      directory = new File(System.getProperty("user.home"));
      setter.set(config, directory.getAbsolutePath());
      // writerWithDefaultPrettyPrinter keeps the indented format of the other writes.
      objectMapper.writerWithDefaultPrettyPrinter().writeValue(jsonFile, config);
    }

    return directory;
  }

  /**
   * Method-reference shapes for ConfigFile's directory getters and normalizing setters, letting
   * getDirectoryValue serve all six keys.
   */
  @FunctionalInterface
  private interface ConfigDirectoryGetter {
    String get(ConfigFile config);
  }

  @FunctionalInterface
  private interface ConfigDirectorySetter {
    String set(ConfigFile config, String value);
  }

}
