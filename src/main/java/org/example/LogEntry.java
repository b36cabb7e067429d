package org.example;

/**
 * One row of the run log, in the column order that ExcelLogger writes.
 */
public record LogEntry(String fileName, String folderPath, String downloadStatus, String uploadStatus,
                       String downloadTime, String uploadTime, String errorMessage, String metadataStatus,
                       String metadataTime, String fileSize) {
}
