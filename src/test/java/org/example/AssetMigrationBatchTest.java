/*
 * Runs AssetMigrationBatch.main end to end, typing a sheet path on standard input, either
 * in-process through run or in a child JVM started in the temp directory through runInNewJvm. A
 * loopback HttpServer serves four fixed byte arrays by name and honours one Range header unless
 * ranges is false. Each test then checks the downloaded bytes, the console summary and the
 * Download Status column of the XLSX log found by logFile. In-process runs resolve downloads/
 * against the test's working directory, while child runs put it under dir.
 */
package org.example;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as it is started, against files served on loopback; downloads/ lands in surefire's working directory. */
class AssetMigrationBatchTest {
    /**
     * Seeded, so each run gets the same content; BIG is 5,242,881 bytes, one byte over 5 MiB.
     */
    private static final byte[] SMALL = bytes(300_000, 1);
    private static final byte[] TINY = bytes(1_000, 2);
    private static final byte[] BIG = bytes(5 * 1024 * 1024 + 1, 3);

    @TempDir
    Path dir;
    private HttpServer server;
    /**
     * Keys are request paths without the leading slash; getPath decodes percent escapes, so a
     * request for small%20one.pdf still finds "small one.pdf".
     */
    private final Map<String, byte[]> files = Map.of("small one.pdf", SMALL, "b.txt", TINY, "r\u00e9sum\u00e9.txt", TINY, "big.bin", BIG);
    /**
     * Volatile because the test thread sets it while server executor threads read it.
     */
    private volatile boolean ranges = true;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 takes any free port; url reads the real one back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool lets ranged chunk requests be answered at the same time instead of one by
        // one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void downloadsSmallFilesSkipsEmptyRowsAndWritesTheLog() throws Exception {
        // The last line ",\n" has both fields empty and is expected to count as the one skipped
        // row.
        Path sheet = write("sheet.csv", "Folder_path,FileName\n" + url("small one.pdf") + ",csv/first.pdf\n"
                + url("b.txt") + ",csv/sub/b.txt\n,\n");

        // The path is wrapped in double quotes, so the program must accept a quoted path.
        String out = run("\"" + sheet + "\"");

        assertArrayEquals(SMALL, Files.readAllBytes(Path.of("downloads/csv/first.pdf")));
        assertArrayEquals(TINY, Files.readAllBytes(Path.of("downloads/csv/sub/b.txt")));
        assertTrue(out.contains("2 downloaded, 0 failed, 1 skipped"), out);
        List<List<String>> log = readLog();
        assertEquals("File Name", log.get(0).get(0));
        // Statuses are sorted, so the check holds whatever order the rows were processed in.
        assertEquals(List.of("Skipped", "Success", "Success"), statuses(log));
        assertTrue(out.contains("Log file saved at: " + logFile()), out);
    }

    @Test
    void convertsAnXlsxSheetWithNonAsciiTextAndProcessesItLikeACsv() throws Exception {
        Path sheet = dir.resolve("sheet.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(sheet)) {
            Sheet rows = workbook.createSheet();
            String[][] cells = {{"Folder_path", "FileName"}, {url("small one.pdf"), "xlsx/first.pdf"}, {url("r\u00e9sum\u00e9.txt"), "xlsx/b.txt"}};
            for (int i = 0; i < cells.length; i++) {
                Row row = rows.createRow(i);
                row.createCell(0).setCellValue(cells[i][0]);
                row.createCell(1).setCellValue(cells[i][1]);
            }
            workbook.write(out);
        }

        String out = runInNewJvm(sheet.toString());

        assertArrayEquals(SMALL, Files.readAllBytes(dir.resolve("downloads/xlsx/first.pdf")));
        assertArrayEquals(TINY, Files.readAllBytes(dir.resolve("downloads/xlsx/b.txt")));
        assertTrue(out.contains("2 downloaded, 0 failed, 0 skipped"), out);
        assertEquals(List.of("Success", "Success"), statuses(readLog()));
    }

    @Test
    void downloadsLargeFilesInRangedChunksOrInOneStreamWithoutRanges() throws Exception {
        String out = run(write("ranged.csv", "Folder_path,FileName\n" + url("big.bin") + ",large/deep/big.bin\n").toString());
        assertTrue(out.contains("Parallel download completed: large/deep/big.bin"), out);
        assertArrayEquals(BIG, Files.readAllBytes(Path.of("downloads/large/deep/big.bin")));

        // The server now ignores Range and sends the whole body with 200, and the program must
        // still end up with every byte.
        ranges = false;
        out = run(write("plain.csv", "Folder_path,FileName\n" + url("big.bin") + ",large/plain.bin\n").toString());
        assertTrue(out.contains("Server does not support parallel download"), out);
        assertArrayEquals(BIG, Files.readAllBytes(Path.of("downloads/large/plain.bin")));
    }

    @Test
    void logsFailedRowsAndStopsOnABadSheet() throws Exception {
        // missing.pdf is not in the map, so the server answers 404; the second row asks to write
        // outside the download folder.
        Path sheet = write("sheet.csv", "Folder_path,FileName\n" + url("missing.pdf") + ",missing.pdf\n" + url("b.txt") + ",../x.pdf\n");
        String out = run(sheet.toString());
        assertTrue(out.contains("0 downloaded, 2 failed, 0 skipped"), out);
        List<List<String>> log = readLog();
        assertEquals(List.of("Failure", "Failure"), statuses(log));
        // Column 6 is Error Message; rows 1 and 2 are joined because their order is not fixed.
        String errors = log.get(1).get(6) + log.get(2).get(6);
        assertTrue(errors.contains("Could not determine file size for: missing.pdf"), errors);
        assertTrue(errors.contains("Invalid file name: ../x.pdf"), errors);
        // Deleted so the directory listing at the end shows only what the later runs leave behind.
        Files.delete(logFile());

        // Single quotes this time; the expected message shows the path without them.
        out = run("'" + dir.resolve("none.csv") + "'");
        assertTrue(out.contains("Metadata CSV not found or invalid: " + dir.resolve("none.csv")), out);

        Path noColumns = write("columns.csv", "url,name\n" + url("b.txt") + ",b.txt\n");
        assertTrue(runInNewJvm(noColumns.toString()).contains("Missing mandatory 'Folder_path' or 'FileName' column"));
        // Only the two sheets may remain: the runs on a missing file and on a sheet without the
        // columns must create no log in dir.
        try (Stream<Path> left = Files.list(dir)) {
            assertEquals(List.of("columns.csv", "sheet.csv"), left.map(p -> p.getFileName().toString()).sorted().toList());
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        if (range != null && ranges) {
            // Parses only the single "bytes=from-to" form with both bounds; for "bytes=0-1048575"
            // on BIG it answers 206 with "bytes 0-1048575/5242881" and 1,048,576 bytes.
            String[] bounds = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(bounds[0]);
            to = Integer.parseInt(bounds[1]);
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            // Length -1 sends no body and no length, so a HEAD reply sets Content-Length by hand,
            // which is the size of the requested range or of the whole file.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
        }
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    /** Runs the program in dir in a fresh JVM, so that a pool left running keeps it from exiting, with a default charset other than UTF-8. */
    private String runInNewJvm(String typed) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=ISO-8859-1",
                "-cp", System.getProperty("java.class.path"), AssetMigrationBatch.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Encoded as ISO-8859-1 to match the child's default charset; closing stdin gives the
        // program end of input after the one line.
        process.getOutputStream().write((typed + "\n").getBytes(ISO_8859_1));
        process.getOutputStream().close();
        // A child that is still running after 30 seconds is killed and the test fails.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the program did not exit");
        }
        // Standard error is merged into this stream, so error messages are part of the returned
        // text.
        return new String(process.getInputStream().readAllBytes(), ISO_8859_1);
    }

    private static String run(String typed) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush, and stdout and stderr share one stream, so all output is captured in the
        // order it was written.
        PrintStream print = new PrintStream(captured, true, UTF_8);
        System.setIn(new ByteArrayInputStream((typed + "\n").getBytes(UTF_8)));
        System.setOut(print);
        System.setErr(print);
        try {
            // No arguments; the program reads the sheet path from the replaced System.in.
            AssetMigrationBatch.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString(UTF_8);
    }

    private Path logFile() throws IOException {
        try (Stream<Path> listed = Files.list(dir)) {
            // Matches download_log_ followed by a date and an hour-minute time, for example
            // download_log_2024-05-01_13-07.xlsx.
            List<Path> logs = listed.filter(p -> p.getFileName().toString().matches("download_log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.xlsx")).toList();
            assertEquals(1, logs.size(), logs.toString());
            return logs.get(0);
        }
    }

    private List<List<String>> readLog() throws IOException {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(logFile().toFile())) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Every cell is read as a string because ExcelLogger writes only string values.
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static List<String> statuses(List<List<String>> log) {
        // Skips the header row and takes column 2, Download Status.
        return log.stream().skip(1).map(row -> row.get(2)).sorted().toList();
    }

    private static byte[] bytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }
}
