package lumina.auth.launcher.game;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class DownloaderTest {

    /**
     * Seven ASCII bytes of "lumina-" times 3000 give DATA.length = 21000, the figure behind the
     * byte counters asserted below.
     */
    static final byte[] DATA = "lumina-".repeat(3000).getBytes(StandardCharsets.UTF_8);
    static final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down only in stop(), so once a /slow handler starts it stays blocked for the rest of
     * the class.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    static HttpServer server;
    static String base;

    @TempDir Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> {
            hits.incrementAndGet();
            ex.sendResponseHeaders(200, DATA.length);
            ex.getResponseBody().write(DATA);
            ex.close();
        });
        // отдаёт начало и замирает — до отмены загрузка не кончится
        server.createContext("/slow", ex -> {
            ex.sendResponseHeaders(200, 1_000_000);
            ex.getResponseBody().write(new byte[4096]);
            ex.getResponseBody().flush();
            try { release.await(); } catch (InterruptedException ignored) { }
            ex.close();
        });
        // A cached pool lets /file requests be served while a /slow handler sits blocked on
        // release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        release.countDown();
        server.stop(0);
    }

    @Test
    void downloadsWithSha1ThenSkipsPresentFile() throws Exception {
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(DATA));
        Path target = dir.resolve("a/b/file.bin");
        Downloader d = new Downloader(2);
        List<Downloader.Task> tasks = List.of(Downloader.Task.of(base + "/file", target, sha1, DATA.length));

        assertEquals(0, d.run(tasks, "test", null));
        assertArrayEquals(DATA, Files.readAllBytes(target));
        int before = hits.get();

        // This is the second run on the same Downloader. The file is on disk with the right sha1,
        // so the hit counter must not move.
        assertEquals(0, d.run(tasks, "test", null));
        assertEquals(before, hits.get(), "файл с верным sha1 не качается заново");
        // Counters accumulate across runs and a skipped file counts as done: 21000 skipped, 21000
        // + 21000 = 42000 done, 2 files.
        assertEquals(DATA.length, d.bytesSkipped());
        assertEquals(2L * DATA.length, d.bytesDone());
        assertEquals(2, d.filesDone());
    }

    @Test
    void wrongSha1IsFailureAndLeavesNoFile() throws Exception {
        Path target = dir.resolve("bad.bin");
        Downloader d = new Downloader(1);
        String url = base + "/file";

        // Forty zeros is a well-formed SHA-1 hex string that does not match the served data. run
        // returns how many tasks did not complete.
        assertEquals(1, d.run(List.of(Downloader.Task.of(url, target, "0".repeat(40), 0)), "test", null));
        assertEquals(1, d.filesFailed());
        assertTrue(d.errors().get(0).startsWith(url + ": "), d.errors().get(0));
        assertEquals(0, d.bytesDone());
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count(), "ни файла, ни временного .part");
        }
    }

    @Test
    void cancelStopsDownloadInFlight() throws Exception {
        Path target = dir.resolve("slow.bin");
        Downloader d = new Downloader(1);
        // This is an array holder because the lambda can only capture effectively final locals.
        // The -1 stays if run never returns.
        int[] result = {-1};
        Thread t = new Thread(() -> {
            try {
                // After cancel both tasks count in the result of 2, yet neither counts as a
                // failure and neither leaves a file.
                result[0] = d.run(List.of(Downloader.Task.of(base + "/slow", target, null, 0),
                        Downloader.Task.of(base + "/file", dir.resolve("next.bin"), null, 0)), "test", null);
            } catch (InterruptedException ignored) { }
        });
        t.start();
        while (d.bytesDone() == 0) Thread.sleep(20);

        // The wait just above makes sure cancel hits a download in flight, after /slow has sent
        // its first bytes.
        d.cancel();
        // The join is bounded, so a run that ignores cancel fails the assertion instead of hanging
        // the suite.
        t.join(5000);
        assertFalse(t.isAlive(), "run вернулся после отмены");
        assertTrue(d.cancelled());
        assertEquals(2, result[0]);
        assertEquals(0, d.filesFailed());
        assertTrue(d.errors().isEmpty());
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(dir.resolve("next.bin")));
    }
}
