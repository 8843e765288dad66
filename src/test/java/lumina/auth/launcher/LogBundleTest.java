/*
 * Builds a diagnostics archive from a prepared Lumina folder and checks its entries: system
 * report, launcher log, config copy, game log and mods list. It then checks that an oversized game
 * log is cut to its tail. System properties point the Lumina root and home folder into the
 * temporary folder before any Lumina path is used. The LogPane is created on the FX thread.
 */
package lumina.auth.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lumina.auth.launcher.game.LuminaPaths;
import lumina.stubs.GameFiles;

/** «Собрать логи»: архив диагностики из журнала лаунчера, настроек, логов игры и mods/. */
class LogBundleTest {

    @TempDir Path dir;

    @Test
    void bundleHoldsReportLogsConfigAndMods() throws Exception {
        // Set first, before LauncherSettings or any Lumina path is used in this test.
        System.setProperty("lumina.root", dir.resolve("root").toString());
        System.setProperty("user.home", dir.toString()); // без Desktop архив ложится в корень Lumina
        CountDownLatch ready = new CountDownLatch(1);
        Platform.startup(ready::countDown);
        ready.await();
        // LogPane is created and written to on the FX thread; pane.get() below blocks until that
        // has run.
        FutureTask<LogPane> pane = new FutureTask<>(() -> {
            LogPane p = new LogPane();
            p.info("Minecraft запущен.");
            return p;
        });
        Platform.runLater(pane);

        LauncherSettings settings = LauncherSettings.get();
        settings.nickname = "Steve";
        settings.save();
        Path logs = Files.createDirectories(LuminaPaths.gameDir().resolve("logs"));
        Files.writeString(logs.resolve("latest.log"), "[main/INFO]: Setting user: Steve\n");
        GameFiles.writeLuminaJar(LuminaPaths.mods(), "1.0.0");

        Path zip = LogBundle.collect(pane.get(), settings);
        assertEquals(LuminaPaths.ROOT, zip.getParent());
        Map<String, String> entries = read(zip);
        assertTrue(entries.get("system.txt").contains("Игровая папка:    " + LuminaPaths.gameDir()));
        assertTrue(entries.get("system.txt").contains("Ник в лаунчере:   Steve"));
        assertTrue(entries.get("launcher-log.txt").contains("INFO  Minecraft запущен."));
        // The config entry must match, byte for byte, the launcher.json that settings.save() just
        // wrote.
        assertEquals(Files.readString(Session.DIR.resolve("launcher.json")), entries.get("config/launcher.json"));
        assertEquals("[main/INFO]: Setting user: Steve\n", entries.get("game/latest.log"));
        assertTrue(entries.get("mods.txt").contains("Lumina-1.0.0.jar"));

        // лог больше 4 МБ — в архиве только его хвост
        Files.writeString(logs.resolve("latest.log"), "x".repeat(5 << 20) + "последняя строка\n");
        // With no log pane, the archive has no launcher-log.txt entry.
        entries = read(LogBundle.collect(null, settings));
        assertFalse(entries.containsKey("game/latest.log"));
        assertFalse(entries.containsKey("launcher-log.txt"));
        String tail = entries.get("game/latest.log.tail");
        assertTrue(tail.endsWith("последняя строка\n"));
        // 4 << 20 is 4,194,304 bytes, so the tail is exactly the file's last 4 MB. The cut falls
        // inside the run of x, so no multi-byte Cyrillic character is split.
        assertEquals(4 << 20, tail.getBytes(StandardCharsets.UTF_8).length);
    }

    /**
     * Loads every entry into a map from entry name to its content decoded as UTF-8.
     */
    private static Map<String, String> read(Path zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                entries.put(e.getName(), new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
