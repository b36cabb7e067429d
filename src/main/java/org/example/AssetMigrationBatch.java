/*
 * Reads a metadata sheet (a CSV, or an .xlsx first turned into a temporary CSV) from a path typed
 * on standard input. For each row it downloads the file at the row's Folder_path URL into a local
 * downloads directory under the row's FileName, and logs the outcome to a timestamped workbook
 * next to the input. processCsvDownloadOnly sends each row to a three-thread pool and shares
 * atomic counters with a progress printer. Each row runs downloadAsset through executeWithRetry.
 * downloadAsset picks a plain stream or a two-part ranged download from a HEAD size check and a
 * range probe. The logger is closed only after every row task has ended.
 */
package org.example;

import ch.qos.logback.classic.Level;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.LoggerFactory;

public class AssetMigrationBatch {
    /**
     * Attempt cap for the inner loops in downloadAsset: the small-file stream and each ranged
     * chunk. executeWithRetry adds its own three attempts on top, so a small file can be requested
     * up to 15 times.
     */
    private static final int DOWNLOAD_MAX_RETRIES = 5;
    /**
     * Number of byte ranges, and of threads, per parallel download; the last range also takes the
     * remainder of fileSize / NUM_THREADS.
     */
    private static final int NUM_THREADS = 2;
    /**
     * Files of 5,242,880 bytes or more go to the range probe; smaller files use the retried plain
     * stream.
     */
    private static final long PARALLEL_THRESHOLD = 5 * 1024 * 1024; // 5MB
    /**
     * Copy buffer for the fallback and ranged paths; the small-file loop uses its own 8 KB buffer.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1MB buffer for copies

    /**
     * The casts below require logback to be the SLF4J backend at runtime, and they sit outside the
     * try. Any exception inside the try is printed with its stack trace and main simply returns.
     */
    public static void main(String[] args) {
        // Silence noisy libraries
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.poi"))
                .setLevel(Level.WARN);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.xmlbeans"))
                .setLevel(Level.WARN);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.http"))
                .setLevel(Level.WARN);

        try {
            Scanner scanner = new Scanner(System.in);
            System.out.println("\ud83d\udcc4 Enter the full path to the metadata CSV file:");
            // If standard input closes before a line arrives, nextLine throws
            // NoSuchElementException, which the general handler below reports.
            String csvPathInput = scanner.nextLine().trim();

            // Sanitize: remove quotes and normalize path
            String csvPath = csvPathInput.replaceAll("^['\"]|['\"]$", "").replace("\\", "/");
            // The replaceAll above strips one leading and one trailing quote, and backslashes
            // become forward slashes. For example, a pasted 'C:\data\meta.csv' becomes
            // C:/data/meta.csv, which File accepts on Windows as well.
            File localCsv = new File(csvPath);

            // A missing path or a directory ends the run before any log file is created.
            if (!localCsv.exists() || !localCsv.isFile()) {
                System.err.println("\u274c Metadata CSV not found or invalid: " + csvPath);
                return;
            }

            System.out.println("\ud83d\udcc4 Using CSV File: " + localCsv.getName());

            // Create timestamped log file
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm"));
            // The name has minute resolution, so two runs started in the same minute from the same
            // folder get the same log name.
            String logFileName = "download_log_" + timestamp + ".xlsx";
            // When the typed path has no directory part, getParentFile returns null and the log is
            // placed relative to the working directory.
            File logFile = new File(localCsv.getParentFile(), logFileName);

            // One logger instance is shared by every row task, so each log call below is wrapped
            // in synchronized(logger).
            ExcelLogger logger = new ExcelLogger(logFile.getAbsolutePath());

            processCsvDownloadOnly(localCsv, logger);

        } catch (Exception e) {
            System.err.println("\u274c General Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loads every record into memory, then submits one task per row and waits for all of them.
     * Each worker may start two more ranged threads inside downloadAsset, so up to six transfers
     * can run at once.
     */
    private static void processCsvDownloadOnly(File localCsv, ExcelLogger logger) {
        ExecutorService executor = Executors.newFixedThreadPool(3);
        List<Future<?>> futures = new ArrayList<>();
        // These counters are written by the workers and read by the progress task, which is why
        // they are atomic.
        AtomicInteger downloaded = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);
        AtomicInteger skipped = new AtomicInteger(0);
        AtomicInteger totalFiles = new AtomicInteger(0);
        // Holds only the name most recently set by any of the three workers, so the progress line
        // shows one of the active files.
        AtomicReference<String> currentDownloadingFile = new AtomicReference<>("-");

        // Single progress line, refreshed every 2 seconds
        ScheduledExecutorService downloadProgressExecutor = Executors.newSingleThreadScheduledExecutor();

        // Pending is total minus finished rows. totalFiles grows while rows are being submitted,
        // so early ticks can show a smaller total. The percentage uses done plus failed over
        // total, and divides by 1 while total is zero.
        downloadProgressExecutor.scheduleAtFixedRate(() -> {
            int done = downloaded.get();
            int fail = failed.get();
            int skip = skipped.get();
            int pending = totalFiles.get() - (done + fail + skip);

            // The leading \r redraws the same console line; worker messages start with \n so they
            // print below it.
            System.out.print(String.format(
                    "\r\u2b07\ufe0f Downloading [%s] %.2f%% | %d Done, %d Failed, %d Pending (%d Skipped), %d Total",
                    currentDownloadingFile.get(),
                    (done + fail) * 100.0 / (totalFiles.get() == 0 ? 1 : totalFiles.get()),
                    done,
                    fail,
                    pending,
                    skip,
                    totalFiles.get()
            ));
        }, 0, 2, TimeUnit.SECONDS);

        // Kept so the temporary CSV from an .xlsx input can be deleted after the run.
        File convertedCsv = null;

        try {
            // The extension check ignores case; only .xlsx is converted, and parsing then
            // continues on the temporary CSV.
            if (localCsv.getName().toLowerCase().endsWith(".xlsx")) {
                convertedCsv = convertExcelToCsv(localCsv);
                localCsv = convertedCsv;
            }

            List<CSVRecord> records = new ArrayList<>();
            Set<String> headers = new HashSet<>();

            // The first record is the header, values are trimmed, and empty lines are dropped
            // before the rows are collected.
            try (Reader reader = Files.newBufferedReader(localCsv.toPath(), StandardCharsets.UTF_8);
                 CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                         .withIgnoreSurroundingSpaces()
                         .withTrim()
                         .withDelimiter(',')
                         .withIgnoreEmptyLines()
                         .parse(reader)) {

                headers.addAll(parser.getHeaderMap().keySet());
                for (CSVRecord record : parser) {
                    records.add(record);
                }
            }

            // Header names are matched exactly and case-sensitively; a column named folder_path is
            // rejected.
            if (!headers.contains("Folder_path") || !headers.contains("FileName")) {
                throw new IllegalArgumentException("\u274c Missing mandatory 'Folder_path' or 'FileName' column.");
            }

            // Create downloads directory if it doesn't exist
            File downloadsDir = new File("downloads");
            // The directory is relative to the working directory, the same base that downloadAsset
            // resolves names against.
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            // totalFiles is raised in the submitting thread before each submit, so it equals
            // records.size() once this loop ends.
            for (CSVRecord record : records) {
                totalFiles.incrementAndGet();
                String fileNameFromCsv = record.get("FileName").trim();
                String folderPath = record.get("Folder_path").trim();

                futures.add(executor.submit(() -> {
                    // A row is skipped only when both fields are empty; a row with just one of
                    // them blank is still attempted.
                    if (folderPath.isEmpty() && fileNameFromCsv.isEmpty()) {
                        skipped.incrementAndGet();
                        synchronized (logger) {
                            logger.log(new LogEntry(fileNameFromCsv, folderPath, "Skipped", "Not Attempted", "-", "-", "Empty Folder_path", "Not Applied", "-", "0 MB"));
                        }
                        return null;
                    }

                    // These defaults mean any path that does not reach the success branch is
                    // logged as Failure.
                    File assetFile = null;
                    String downloadStatus = "Failure";
                    String errorMessage = "-";
                    String downloadTime = "-";
                    String fileSizeStr = "0 MB";

                    try {
                        currentDownloadingFile.set(fileNameFromCsv);
                        long startDownload = System.currentTimeMillis();
                        // Folder_path is used as the download URL and FileName as the local name.
                        // The measured time covers all retries and waits, in whole seconds, so
                        // 2,900 ms is logged as 2s.
                        assetFile = executeWithRetry(() -> downloadAsset(folderPath, fileNameFromCsv), "downloadAsset");
                        long endDownload = System.currentTimeMillis();
                        downloadTime = (endDownload - startDownload) / 1000 + "s";

                        // The size is derived from the bytes on disk; for example, 3,670,016 bytes
                        // gives 3.50 MB.
                        if (assetFile != null && assetFile.exists()) {
                            long sizeInBytes = assetFile.length();
                            fileSizeStr = String.format("%.2f MB", sizeInBytes / 1024.0 / 1024.0);
                            downloadStatus = "Success";
                            downloaded.incrementAndGet();
                            System.out.println("\n\u2705 Downloaded: " + fileNameFromCsv + " (" + fileSizeStr + ")");
                        } else {
                            failed.incrementAndGet();
                            errorMessage = "Download failed - file not found or empty";
                        }
                    } catch (Exception e) {
                        // The return below still runs the finally block, so the log entry records
                        // Failure along with the exception message.
                        failed.incrementAndGet();
                        errorMessage = e.getMessage();
                        System.err.println("\n\u274c Download failed for " + fileNameFromCsv + ": " + e.getMessage());
                        return null;
                    } finally {
                        // Every attempted row gets exactly one log entry, whatever the outcome.
                        synchronized (logger) {
                            logger.log(new LogEntry(fileNameFromCsv, folderPath, downloadStatus, "Not Attempted", downloadTime, "-", errorMessage, "Not Applied", "-", fileSizeStr));
                        }

                        // Print file path if downloaded
                        if (assetFile != null && assetFile.exists()) {
                            System.out.println("\ud83d\udcbe File saved: " + assetFile.getAbsolutePath());
                        }
                    }

                    return null;
                }));
            }

            // shutdown rejects new tasks but lets queued rows finish. The gets wait in submission
            // order. Since task bodies catch Exception, a future fails only if something outside
            // that catch throws, such as the log call, and that ends this wait loop early.
            executor.shutdown();
            try {
                for (Future<?> future : futures) {
                    future.get();
                }
            } catch (Exception ex) {
                System.err.println("\u26a0\ufe0f Error while waiting for tasks: " + ex.getMessage());
            }

            // Long.MAX_VALUE nanoseconds is about 292 years, so this waits for every remaining row
            // no matter how long it takes.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // Stops further progress ticks; the summary starts with \n so it does not overwrite
            // the last progress line.
            downloadProgressExecutor.shutdown();

            System.out.println("\n\u2705 All downloads completed.");
            System.out.println(downloaded.get() + " downloaded, " + failed.get() + " failed, " + skipped.get() + " skipped");

            if (logger != null) {
                try {
                    // Closing only after every task has ended ensures no log call runs at the same
                    // time as the close.
                    logger.close();
                    System.out.println("\ud83d\udcc1 Log file saved at: " + logger);
                } catch (Exception e) {
                    System.err.println("\u26a0\ufe0f Failed to save log: " + e.getMessage());
                }
            }

            // Only the converted temporary file is deleted; the user's input file is never
            // touched.
            if (convertedCsv != null && convertedCsv.exists()) {
                convertedCsv.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The pool threads are non-daemon, so both executors must be shut down here for the
            // JVM to exit after a parse or header error.
            executor.shutdown();
            downloadProgressExecutor.shutdown();
        }
    }
    /**
     * Like Callable, this lets the lambdas passed to executeWithRetry throw checked exceptions.
     */
    @FunctionalInterface
    private interface RetryableOperation<T> {
        T execute() throws Exception;
    }

    /**
     * Percent-encodes the last URL segment and reads the size with HEAD. Files under the threshold
     * use a retried single stream. Larger files probe for range support and then use either one
     * stream or two ranged parts written into a temporary file. The result normally lies under
     * downloads, but stays in the temporary directory if the final move fails.
     */
    private static File downloadAsset(String downloadUrl, String fileName) throws IOException, InterruptedException {
        String encodedUrl;
        try {
            // Split base URL and filename
            int lastSlash = downloadUrl.lastIndexOf('/');
            String baseUrl = downloadUrl.substring(0, lastSlash + 1);
            String rawFile = downloadUrl.substring(lastSlash + 1);

            // Encode the raw filename safely
            String safeFile = URLEncoder.encode(rawFile, StandardCharsets.UTF_8.toString())
                    .replace("+", "%20"); // Convert + to %20 for URL compliance

            encodedUrl = baseUrl + safeFile;
        } catch (Exception e) {
            // Any encoding failure is wrapped in an IOException so executeWithRetry treats it like
            // any other download failure.
            throw new IOException("\u274c Failed to encode download URL: " + downloadUrl, e);
        }

        // Get file size
        HttpURLConnection headConn = (HttpURLConnection) new URL(encodedUrl).openConnection();
        // HEAD is used only to read Content-Length. getContentLengthLong returns -1 when the
        // header is absent, so such servers are rejected below with an IOException.
        headConn.setRequestMethod("HEAD");
        long fileSize = headConn.getContentLengthLong();
        headConn.disconnect();

        if (fileSize <= 0) {
            throw new IOException("\u274c Could not determine file size for: " + fileName);
        }

        // First attempt - try single-threaded download for small files
        if (fileSize < PARALLEL_THRESHOLD) {
            // Below 5,242,880 bytes, no range probe is made.
            System.out.println("\u2139\ufe0f File is small, using single-threaded download");

            // resolveInside rejects names that normalize outside downloads, such as "../x.pdf".
            // Subfolders in FileName, such as "a/b.pdf", are allowed and created by mkdirs.
            File targetFile = resolveInside(new File("downloads"), fileName);
            targetFile.getParentFile().mkdirs();

            // Each attempt reopens the target with a new FileOutputStream, which truncates it, so
            // partial data from a failed attempt is overwritten. The loop always returns or
            // throws, so this branch never falls through to the range probe.
            int attempt = 1;
            while (attempt <= DOWNLOAD_MAX_RETRIES) {
                try {
                    try (InputStream in = new URL(encodedUrl).openStream();
                         FileOutputStream out = new FileOutputStream(targetFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        System.out.println("\u2705 Downloaded file: " + targetFile.getAbsolutePath());
                        return targetFile;
                    }
                } catch (IOException e) {
                    System.err.printf("\u274c Single-threaded download attempt %d failed: %s%n",
                            attempt, e.getMessage());
                    if (attempt == DOWNLOAD_MAX_RETRIES) {
                        throw e;
                    }
                    // An interrupt during this sleep propagates InterruptedException out of
                    // downloadAsset.
                    Thread.sleep(2000); // Wait 2 seconds before retry
                    attempt++;
                }
            }
        }

        // Check if server supports range requests
        boolean supportsRange;
        try {
            // The probe asks for bytes 0-1 and counts only a 206 response as range support; any
            // IOException also means no ranges.
            HttpURLConnection rangeTestConn = (HttpURLConnection) new URL(encodedUrl).openConnection();
            rangeTestConn.setRequestProperty("Range", "bytes=0-1");
            rangeTestConn.connect();
            supportsRange = rangeTestConn.getResponseCode() == 206;
            rangeTestConn.disconnect();
        } catch (IOException e) {
            supportsRange = false;
        }

        // If server doesn't support ranges, use single-threaded
        if (!supportsRange) {
            // This fallback has no retry loop of its own; a failure propagates to
            // executeWithRetry.
            System.out.println("\u26a0\ufe0f Server does not support parallel download, using single-threaded instead");

            File singleThreadFile = resolveInside(new File("downloads"), fileName);
            singleThreadFile.getParentFile().mkdirs();

            try (InputStream in = new URL(encodedUrl).openStream();
                 FileOutputStream out = new FileOutputStream(singleThreadFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            System.out.println("\u2705 Downloaded (single-threaded fallback): " + singleThreadFile.getAbsolutePath());
            return singleThreadFile;
        }

        // Parallel download implementation
        System.out.println("\u26a1 Using parallel download for: " + fileName + " (" + fileSize + " bytes)");

        // A fresh temporary directory per call keeps concurrent rows with the same name from
        // writing into one partial file.
        File tempDir = Files.createTempDirectory("download_temp_").toFile();
        File file = resolveInside(tempDir, fileName);
        file.getParentFile().mkdirs();

        // Pre-allocate file
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Presetting the length lets each part seek to its own offset and write independently
            // of the other.
            raf.setLength(fileSize);
        }

        // For example, with fileSize 10,000,001, chunkSize is 5,000,000: part 0 covers bytes
        // 0-4,999,999 and part 1 covers 5,000,000-10,000,000, since the last part ends at fileSize
        // - 1.
        long chunkSize = fileSize / NUM_THREADS;
        ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
        List<Future<Boolean>> futures = new ArrayList<>();

        // Progress tracking setup
        AtomicLong downloadedBytes = new AtomicLong(0);
        // Speed is MB received so far divided by elapsed seconds, with a zero elapsed time
        // replaced by 1.
        long startTime = System.currentTimeMillis();

        ScheduledExecutorService progressExecutor = Executors.newSingleThreadScheduledExecutor();
        progressExecutor.scheduleAtFixedRate(() -> {
            long downloaded = downloadedBytes.get();
            double percent = (downloaded * 100.0) / fileSize;
            double elapsedSec = (System.currentTimeMillis() - startTime) / 1000.0;
            double speedMBps = (downloaded / 1024.0 / 1024.0) / (elapsedSec == 0 ? 1 : elapsedSec);
            System.out.printf("\r\u2b07\ufe0f Downloading [%s] %.2f%% | %.2f MB/s", fileName, percent, speedMBps);
        }, 0, 2, TimeUnit.SECONDS);

        // Launch download threads
        for (int i = 0; i < NUM_THREADS; i++) {
            // start and end are inclusive offsets, matching the Range header format.
            long start = i * chunkSize;
            long end = (i == NUM_THREADS - 1) ? fileSize - 1 : start + chunkSize - 1;

            final int part = i;

            futures.add(executor.submit(() -> {
                int chunkAttempt = 1;
                while (chunkAttempt <= DOWNLOAD_MAX_RETRIES) {
                    try {
                        // Each attempt opens its own RandomAccessFile on the shared file and seeks
                        // back to start, so a retry rewrites its whole range. The ranges never
                        // overlap, so the two parts do not collide.
                        try (RandomAccessFile chunkFile = new RandomAccessFile(file, "rw")) {
                            HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
                            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                            conn.connect();

                            try (InputStream chunkIn = conn.getInputStream()) {
                                chunkFile.seek(start);
                                byte[] chunkBuffer = new byte[BUFFER_SIZE];
                                int bytesRead;
                                while ((bytesRead = chunkIn.read(chunkBuffer)) != -1) {
                                    chunkFile.write(chunkBuffer, 0, bytesRead);
                                    downloadedBytes.addAndGet(bytesRead);
                                }
                            }
                            // True means this part's response stream reached its end.
                            return true;
                        }
                    } catch (IOException e) {
                        System.err.printf("\n\u274c Chunk %d attempt %d failed: %s%n",
                                part, chunkAttempt, e.getMessage());
                        // After the fifth failure the part returns false instead of throwing,
                        // leaving the fallback decision to the calling thread.
                        if (chunkAttempt == DOWNLOAD_MAX_RETRIES) {
                            return false;
                        }
                        // An interrupt here escapes the Callable and surfaces as an
                        // ExecutionException from get.
                        Thread.sleep(2000); // Wait 2 seconds before retry
                        chunkAttempt++;
                    }
                }
                return false;
            }));
        }

        // Check results
        boolean parallelFailed = false;
        // Any false result or ExecutionException marks the download as failed. The finally block
        // shuts both executors down, and shutdownNow stops the ticker at once.
        try {
            for (Future<Boolean> future : futures) {
                if (!future.get()) {
                    parallelFailed = true;
                }
            }
        } catch (ExecutionException e) {
            parallelFailed = true;
        } finally {
            executor.shutdown();
            progressExecutor.shutdownNow();
        }

        if (parallelFailed) {
            System.out.println("\n\u26a0\ufe0f Parallel download failed, retrying single-threaded for: " + fileName);
            // The temporary directory is removed first, with up to three tries one second apart,
            // before a single stream writes into downloads.
            deleteDirectoryRecursivelyWithRetry(tempDir, 3, 1000);

            File singleThreadFile = resolveInside(new File("downloads"), fileName);
            singleThreadFile.getParentFile().mkdirs();

            try (InputStream in = new URL(encodedUrl).openStream();
                 FileOutputStream out = new FileOutputStream(singleThreadFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            System.out.println("\u2705 Downloaded (single-threaded fallback): " + singleThreadFile.getAbsolutePath());
            return singleThreadFile;
        }

        // Move file to downloads directory
        File finalFile = resolveInside(new File("downloads"), fileName);
        finalFile.getParentFile().mkdirs();
        // renameTo can fail, for example when the temporary directory is on another filesystem. In
        // that case the temporary copy and its directory are left in place and returned.
        if (file.renameTo(finalFile)) {
            System.out.println("\n\u2705 Parallel download completed: " + fileName);
            deleteDirectoryRecursivelyWithRetry(tempDir, 3, 1000);
            return finalFile;
        } else {
            System.out.println("\n\u26a0\ufe0f Could not move file to downloads directory, keeping in temp: " + file.getAbsolutePath());
            return file;
        }
    }

    /**
     * Compares normalized absolute paths. With base /w/downloads, "../etc/x" resolves to /w/etc/x
     * and is rejected, while "sub/../f.pdf" resolves to /w/downloads/f.pdf and is accepted. The
     * returned File is built from the unnormalized name but points to the same location.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("\u274c Invalid file name: " + name);
        }
        return new File(baseDir, name);
    }

    /**
     * Runs the operation up to three times with a fixed 2-second pause between tries. An interrupt
     * during a pause restores the interrupt flag and throws a RuntimeException. After the third
     * failure, the last exception is rethrown to the caller.
     */
    private static <T> T executeWithRetry(RetryableOperation<T> operation, String operationName) throws Exception {
        int attempt = 0;
        Exception lastException = null;
        long baseDelayMs = 2000; // 2 seconds between retries

        while (attempt < 3) {
            attempt++;
            try {
                System.out.printf("\ud83d\udd04 Attempt %d/%d for %s...%n",
                        attempt, 3, operationName);

                T result = operation.execute();

                if (attempt > 1) {
                    System.out.printf("\u2705 Attempt %d/%d succeeded for %s%n",
                            attempt, 3, operationName);
                }
                return result;

            } catch (Exception e) {
                lastException = e;
                System.err.printf("\u26a0\ufe0f Attempt %d/%d failed for %s: %s%n",
                        attempt, 3, operationName, e.getMessage());

                if (attempt < 3) {
                    try {
                        System.out.printf("\u23f3 Waiting before next attempt (%d/%d)...%n",
                                attempt + 1, 3);
                        Thread.sleep(baseDelayMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Retry interrupted", ie);
                    }
                }
            }
        }
        System.err.printf("\u274c Operation %s failed after %d attempts. Skipping...%n",
                operationName, 3);
        throw lastException != null ? lastException : new RuntimeException("Operation failed");
    }

    /**
     * Converts only the first sheet. The column count comes from row 0, so every output row has
     * that many fields. The sheet iterator visits only rows present in the sheet. Numeric cells
     * are written as doubles, so 42 becomes "42.0". The caller owns and deletes the returned
     * temporary file.
     */
    public static File convertExcelToCsv(File excelFile) throws IOException {
        Workbook workbook = WorkbookFactory.create(excelFile);
        Sheet sheet = workbook.getSheetAt(0);

        // Created in the system temporary directory, not next to the input.
        File tempCsv = File.createTempFile("converted-", ".csv");
        try (workbook; BufferedWriter writer = new BufferedWriter(new FileWriter(tempCsv, StandardCharsets.UTF_8));
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {

            int columnCount = sheet.getRow(0).getLastCellNum();

            for (Row row : sheet) {
                List<String> rowData = new ArrayList<>();
                for (int col = 0; col < columnCount; col++) {
                    Cell cell = row.getCell(col, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                    // Blank or absent cells become "-"; a blank header cell therefore turns into a
                    // column named "-".
                    if (cell == null || cell.getCellType() == CellType.BLANK) {
                        rowData.add("-");
                        continue;
                    }

                    switch (cell.getCellType()) {
                        // Only string cells are trimmed here; the CSV parser trims every value
                        // again when the file is read back.
                        case STRING -> rowData.add(cell.getStringCellValue().trim());
                        case NUMERIC -> rowData.add(String.valueOf(cell.getNumericCellValue()));
                        case BOOLEAN -> rowData.add(String.valueOf(cell.getBooleanCellValue()));
                        // Formula and error cells become "-" even when they hold a cached value.
                        default -> rowData.add("-");
                    }
                }
                csvPrinter.printRecord(rowData);
            }
            csvPrinter.flush();
        }

        return tempCsv;
    }

    /**
     * Retries deletion of the whole tree up to maxTries times, waitMillis apart. An interrupt
     * during a wait is ignored and the next try runs immediately. Both callers ignore the returned
     * result.
     */
    private static boolean deleteDirectoryRecursivelyWithRetry(File dir, int maxTries, long waitMillis) {
        for (int attempt = 1; attempt <= maxTries; attempt++) {
            if (tryDeleteDirectory(dir)) {
                return true;
            }

            try {
                Thread.sleep(waitMillis); // wait and retry
            } catch (InterruptedException ignored) {
            }
        }

        return false;
    }

    /**
     * Deletes depth-first and returns true for a missing directory. Results from subdirectories
     * are ignored, but the final dir.delete fails if anything is left, so the overall result still
     * reflects leftovers. Files that cannot be deleted are scheduled with deleteOnExit.
     */
    private static boolean tryDeleteDirectory(File dir) {
        if (!dir.exists()) return true;

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    tryDeleteDirectory(file);
                } else {
                    if (file.exists() && !file.delete()) {
                        System.err.println("\u26a0\ufe0f Failed to delete file (may be locked): " + file.getAbsolutePath());
                        file.deleteOnExit();
                    }
                }
            }
        }

        if (!dir.delete()) {
            System.err.println("\u26a0\ufe0f Failed to delete directory: " + dir.getAbsolutePath());
            return false;
        }

        return true;
    }
}
