/*
 * Manages a folder of .dbc files under the user's home directory. The constructor deletes any
 * directory at a fixed path under AppData\Local, creates the repository folder if it is missing
 * and builds a filter that ignores case. The listing methods read the folder through that filter,
 * addDbcConfigFile copies a file in under its own name, and removeDbcConfigFile deletes a file by
 * name after checking that the resolved path stays inside the folder.
 */
package com.peldenex.filehandling;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.FileUtils;

public class DbcConfigFileHandling {

    private final File DBC_DIR;
    private final FilenameFilter dbcFilter;

    public DbcConfigFileHandling() {
        File appdataFolder = new File(System.getProperty("user.home") + "\\AppData\\Local\\STAG");

        /* IF THERE IS AN OLD "AppData\Local\STAG" DIRECTORY DO THE FOLLOWING */
        if (appdataFolder.isDirectory()) {
            try {
                /* ATTEMPTING TO DELETE DIRECTORY */
                FileUtils.deleteDirectory(appdataFolder);
            } catch (IOException e) {
                // A failed delete is only printed; construction continues.
                e.printStackTrace();
            }
        }

        DBC_DIR = new File(System.getProperty("user.home") + File.separator + "STAG" + File.separator + "dbc_repo");

        if (DBC_DIR.isDirectory()){
        } else {
            System.out.println(DBC_DIR.mkdirs());
        }

        // Matches the ".dbc" suffix while ignoring case, so "Drive.DBC" is listed. Only the name
        // is checked, not whether the entry is a regular file.
        dbcFilter = (dir, name) -> name.toLowerCase().endsWith(".dbc");
    }

    public ObservableList<String> getFileNames() throws IOException {
        ObservableList<String> dbcFileNames = FXCollections.observableArrayList();
        // listFiles returns null when the folder is missing or unreadable, and requireNonNull
        // turns that into a NullPointerException rather than an empty list.
        for (File file : Objects.requireNonNull(DBC_DIR.listFiles(dbcFilter))){
            dbcFileNames.add(file.getName());
        }

        return dbcFileNames;
    }

    public List<File> getDbcFiles() throws IOException {
        return Arrays.asList(Objects.requireNonNull(DBC_DIR.listFiles(dbcFilter)));
    }

    public void addDbcConfigFile(File dbcFile) throws IOException {
        // Rejects null and anything that is not a regular file. Otherwise the file is copied in
        // under the same name, replacing any file of that name already in the repository.
        if (dbcFile == null || !dbcFile.isFile()) {
            throw new FileNotFoundException("DBC file not found: " + dbcFile);
        }

        String fileName = dbcFile.getName();
        FileUtils.copyFile(dbcFile, new File(DBC_DIR, fileName));
    }

    public void removeDbcConfigFile(String dbcFileName) throws IOException {
        if (dbcFileName == null || dbcFileName.isBlank()) {
            throw new FileNotFoundException("DBC file name is empty.");
        }

        // Both paths are made absolute and normalized before the comparison, so a name such as
        // "../other.dbc" resolves outside the folder and is refused.
        Path dbcDirPath = DBC_DIR.toPath().toAbsolutePath().normalize();
        Path dbcFilePath = dbcDirPath.resolve(dbcFileName).normalize();

        if (!dbcFilePath.startsWith(dbcDirPath)) {
            throw new IOException("DBC file is outside of the DBC repository: " + dbcFileName);
        }

        File dbcFile = dbcFilePath.toFile();
        // A read-only file is made writable first. deleteIfExists then removes it, and a name with
        // no file behind it returns without error.
        if (dbcFile.exists() && !dbcFile.canWrite()){
            dbcFile.setWritable(true);
        }

        Files.deleteIfExists(dbcFilePath);
    }

}
