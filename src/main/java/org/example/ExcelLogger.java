/*
 * Builds an XLSX workbook in memory with one sheet named "Download Log". The constructor writes
 * the header row, each log call appends one row of an entry's ten strings, and close writes the
 * workbook to the path and then releases it. Nothing reaches the file before close, so close must
 * come after the last log call.
 */
package org.example;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The Excel run log: a header row, then one row per LogEntry. Not thread-safe; callers serialize log calls.
 */
public class ExcelLogger {
    /**
     * The order must match the array built in log, or values land under the wrong headers.
     */
    private static final String[] HEADERS = {
            "File Name", "Folder Path", "Download Status", "Upload Status", "Download Time",
            "Upload Time", "Error Message", "Metadata Status", "Metadata Time", "File Size"
    };

    private final String path;
    private final Workbook workbook = new XSSFWorkbook();
    private final Sheet sheet = workbook.createSheet("Download Log");

    public ExcelLogger(String path) {
        this.path = path;
        writeRow(HEADERS);
    }

    public void log(LogEntry entry) {
        writeRow(new String[]{
                entry.fileName(), entry.folderPath(), entry.downloadStatus(), entry.uploadStatus(),
                entry.downloadTime(), entry.uploadTime(), entry.errorMessage(), entry.metadataStatus(),
                entry.metadataTime(), entry.fileSize()
        });
    }

    private void writeRow(String[] values) {
        // Rows are only created here and without gaps, so the physical row count is the next free
        // index: the header goes to row 0 and the first entry to row 1.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    public void close() throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            workbook.write(out);
        } finally {
            // Runs even when the file cannot be opened or written, so the workbook is released on
            // every path.
            workbook.close();
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
