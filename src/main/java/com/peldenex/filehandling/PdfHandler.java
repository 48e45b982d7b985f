/*
 * Opens a help PDF stored on the classpath in the desktop's default viewer. The first call to
 * openHelp copies the resource to a temporary file that is deleted when the JVM exits, and later
 * calls reuse that copy through the static extractedPdf unless the file is gone. Every failure,
 * including a missing resource or missing desktop support, is printed and not rethrown.
 */
package com.peldenex.filehandling;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class PdfHandler {

    private static final String PDF_NAME = "Z2001-003_SAMm_4.00.3.00.pdf";
    private static File extractedPdf;

    private PdfHandler() {}

    public static void openHelp() {
        try {
            if (extractedPdf == null || !extractedPdf.exists()) {
                extractedPdf = extractPdfToTemp();
            }

            if (!Desktop.isDesktopSupported()) {
                throw new UnsupportedOperationException("Desktop is not supported.");
            }

            Desktop.getDesktop().open(extractedPdf);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File extractPdfToTemp()
            throws IOException, URISyntaxException {

        InputStream resourceStream =
                PdfHandler.class.getResourceAsStream("/help/" + PDF_NAME);

        if (resourceStream == null) {
            throw new FileNotFoundException("PDF resource not found: " + PDF_NAME);
        }

        Path tempFile =
                Files.createTempFile("stag-help-", ".pdf");

        tempFile.toFile().deleteOnExit();

        // The resource stream is closed once copied, or when the copy fails.
        try (resourceStream) {
            // createTempFile has already created an empty file, so without REPLACE_EXISTING this
            // copy would fail with FileAlreadyExistsException.
            Files.copy(
                    resourceStream,
                    tempFile,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }

        return tempFile.toFile();
    }
}
