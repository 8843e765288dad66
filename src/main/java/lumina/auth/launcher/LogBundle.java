/*
 * Builds a zip archive of diagnostics for support and returns its path. collect opens one
 * ZipOutputStream and writes entries in a fixed order: a readme, a system report, the on-screen
 * launcher log, two config texts, a listing of the mods folders, the game's latest and debug logs
 * and at most three newest crash reports. Text goes through addText, which skips empty text, and
 * files go through addFile, which skips missing files and keeps only the tail of oversized ones.
 * collect must run off the JavaFX thread because it waits for that thread to hand over the log
 * text. reveal then points the file manager at the finished archive.
 */
package lumina.auth.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;

import lumina.auth.launcher.game.LuminaPaths;

public final class LogBundle {
    /**
     * Uses only digits, dashes and an underscore, so the archive name contains no colons, which
     * Windows file names do not allow.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Cap for latest.log and each crash report: 4 * 1024 * 1024 = 4,194,304 bytes. Longer files
     * keep only their last 4 MiB.
     */
    private static final long MAX_LOG_BYTES = 4 * 1024 * 1024;
    /**
     * Cap for debug.log: 2,097,152 bytes, applied as a tail in the same way.
     */
    private static final long MAX_DEBUG_TAIL = 2 * 1024 * 1024;
    /**
     * Shown in the readme and by LogPane after a successful collection.
     */
    public static final String SUPPORT_URL = "https://support.example/invite";

    private LogBundle() {}

    public static Path collect(LogPane log, LauncherSettings settings) throws IOException {
        Path target = targetFile();
        Files.createDirectories(target.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            addText(zip, "README.txt", intro());
            addText(zip, "system.txt", systemReport(settings));
            // A null pane gives an empty string, so addText writes no launcher-log entry at all.
            addText(zip, "launcher-log.txt", log == null ? "" : logText(log));
            // A missing or unreadable config gives empty text and therefore no entry.
            addText(zip, "config/launcher.json", readIfExists(Session.DIR.resolve("launcher.json")));
            addText(zip, "config/lumina.properties", resourceText());
            addText(zip, "mods.txt", modsReport());
            // Missing logs are skipped silently, and logs above the cap are stored with a .tail
            // suffix.
            addFile(zip, "game/latest.log", LuminaPaths.gameDir().resolve("logs").resolve("latest.log"), MAX_LOG_BYTES);
            addFile(zip, "game/debug.log", LuminaPaths.gameDir().resolve("logs").resolve("debug.log"), MAX_DEBUG_TAIL);
            addCrashes(zip);
        }
        return target;
    }

    public static void reveal(Path archive) {
        // The "/select," argument makes Explorer open the folder with the archive highlighted. A
        // failure to start it is ignored, since the archive is already written and its path has
        // been returned.
        try { new ProcessBuilder("explorer.exe", "/select," + archive.toAbsolutePath()).start(); }
        catch (Exception ignored) {}
    }

    private static Path targetFile() {
        // Falls back to "." when user.home is unset. Without a Desktop folder, the archive goes
        // into LuminaPaths.ROOT instead.
        Path desktop = Paths.get(System.getProperty("user.home", "."), "Desktop");
        Path dir = Files.isDirectory(desktop) ? desktop : LuminaPaths.ROOT;
        return dir.resolve("Lumina-logs-" + LocalDateTime.now().format(STAMP) + ".zip");
    }

    private static String intro() {
        return String.join("\n",
                "Диагностика Lumina",
                "",
                "Этот архив помогает разобраться с проблемой: внутри логи игры, журнал лаунчера",
                "и отчёт о системе. Пароли и игровые токены в архив не попадают.",
                "",
                "Отправьте файл целиком в поддержку: " + SUPPORT_URL,
                "И опишите, что происходило: что делали, что ожидали увидеть и что получилось.",
                "Если игра падала — укажите, в каком месте (загрузка, вход на сервер, в бою).",
                ""
        );
    }

    /**
     * Plain-text report of the launcher settings, the host system, the Java found for the game and
     * whether the client jar and mods folder exist. Every line is built from values read at call
     * time.
     */
    private static String systemReport(LauncherSettings settings) {
        StringBuilder sb = new StringBuilder();
        sb.append("Диагностика Lumina\n");
        sb.append("Когда:            ").append(LocalDateTime.now()).append('\n');
        sb.append("Лаунчер:          ").append(AppVersion.LAUNCHER_VERSION).append("  (").append(AppVersion.NAME).append(")").append('\n');
        sb.append("Версия Minecraft: ").append(settings.version).append('\n');
        sb.append("Мод клиента:      ").append(AppVersion.MOD_JAR).append('\n');
        sb.append("Адрес сервера:    ").append(settings.apiUrl).append('\n');
        sb.append("Игровая папка:    ").append(LuminaPaths.gameDir()).append('\n');
        sb.append("Ник в лаунчере:   ").append(isBlank(settings.nickname) ? "(не выбран)" : settings.nickname).append('\n');
        // A ramMb of zero or less means automatic sizing, so the report shows the recommended heap
        // instead of the setting.
        sb.append("Память в лаунчере:").append(' ').append(settings.ramMb <= 0 ? "авто (" + Memory.recommendedHeapMb() + " МБ)" : settings.ramMb + " МБ").append('\n');
        sb.append('\n');
        sb.append("Windows:          ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append(" / ").append(System.getProperty("os.arch")).append('\n');
        sb.append("Процессоров:      ").append(Runtime.getRuntime().availableProcessors()).append('\n');
        sb.append("ОЗУ всего:        ").append(Memory.totalMb()).append(" МБ").append('\n');
        sb.append("Java лаунчера:    ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")").append('\n');
        // Usable space comes in bytes and is divided down to whole MiB. For example, 5,368,709,120
        // bytes prints as 5120.
        sb.append("Свободно на C:    ").append(new File("C:/").getUsableSpace() / (1024 * 1024)).append(" МБ").append('\n');
        // A null result means no Java of the required major version was found, and the report
        // shows it as missing.
        JavaLocator.JavaInstall gameJava = JavaLocator.findBest(JavaLocator.REQUIRED_MAJOR);
        sb.append("Java для игры:    ").append(gameJava == null ? "НЕ НАЙДЕНА (нужна 21)" : gameJava.version() + "  [" + gameJava.source() + "]").append('\n');
        if (settings.javaPath != null && !settings.javaPath.isBlank())
            sb.append("Java из настроек: ").append(settings.javaPath).append('\n');
        sb.append('\n');
        // The client jar is expected at VERSIONS/<version>/<version>.jar, so version 1.21 is
        // checked as VERSIONS/1.21/1.21.jar.
        Path gameJar = LuminaPaths.VERSIONS.resolve(settings.version).resolve(settings.version + ".jar");
        sb.append("Клиент Minecraft: ").append(gameJar).append(" — ").append(Files.isRegularFile(gameJar) ? "есть" : "НЕТ").append('\n');
        Path mods = LuminaPaths.mods();
        sb.append("Папка mods:       ").append(mods).append(" — ").append(Files.isDirectory(mods) ? "есть" : "НЕТ").append('\n');
        return sb.toString();
    }

    /**
     * Lists every mods entry sorted by path, with folders marked and files sized in KiB. It then
     * lists the .jar files beside the launcher. A listing error is written into the text instead
     * of failing the whole collection.
     */
    private static String modsReport() {
        StringBuilder sb = new StringBuilder("Файлы mods/\n");
        Path mods = LuminaPaths.mods();
        if (Files.isDirectory(mods)) {
            try (Stream<Path> stream = Files.list(mods)) {
                stream.sorted().forEach(p -> sb.append("  ").append(p.getFileName())
                        .append(Files.isDirectory(p) ? " (папка)" : "  " + size(p)).append('\n'));
            } catch (IOException e) { sb.append("  не удалось прочитать: ").append(e.getMessage()).append('\n'); }
        } else {
            sb.append("  папки нет\n");
        }
        // Only .jar names are listed here. If the folder is absent, only this heading is written.
        sb.append('\n').append("Обновления клиента рядом с лаунчером (").append(LuminaPaths.LAUNCHER).append(")\n");
        if (Files.isDirectory(LuminaPaths.LAUNCHER)) {
            try (Stream<Path> stream = Files.list(LuminaPaths.LAUNCHER)) {
                stream.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted()
                        .forEach(p -> sb.append("  ").append(p.getFileName()).append("  ").append(size(p)).append('\n'));
            } catch (IOException e) { sb.append("  не удалось прочитать: ").append(e.getMessage()).append('\n'); }
        }
        return sb.toString();
    }

    /**
     * Picks the newest regular files by modification time, at most three. Files are gathered into
     * a list first, so the directory stream is closed before any zip writing starts.
     */
    private static void addCrashes(ZipOutputStream zip) throws IOException {
        Path dir = LuminaPaths.gameDir().resolve("crash-reports");
        if (!Files.isDirectory(dir)) return;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile)
                    .sorted(Comparator.comparingLong(LogBundle::lastModified).reversed())
                    .limit(3)
                    .forEach(files::add);
        }
        // Each report keeps its own file name under game/crash-reports/ and has the same 4 MiB
        // tail cap.
        for (Path file : files) addFile(zip, "game/crash-reports/" + file.getFileName(), file, MAX_LOG_BYTES);
    }

    /** Журнал читается в потоке JavaFX: сбор идёт в фоне, а строки в лог в это время дописываются. */
    private static String logText(LogPane log) throws IOException {
        // The FutureTask lets this worker thread block in get() until the FX thread has run
        // getText. Called from the FX thread itself, get() would wait on a task queued behind it
        // and never return.
        FutureTask<String> text = new FutureTask<>(log.area()::getText);
        Platform.runLater(text);
        try {
            return text.get();
        } catch (InterruptedException | ExecutionException e) {
            // An interruption or a getText failure becomes an IOException, so collect fails and
            // LogPane shows the error.
            throw new IOException("Не удалось прочитать журнал лаунчера", e);
        }
    }

    private static String resourceText() {
        // Reads the file from the classpath. A missing resource or a read error gives empty text
        // and no entry.
        try (InputStream in = LogBundle.class.getResourceAsStream("/lumina.properties")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String readIfExists(Path path) {
        try { return Files.isRegularFile(path) ? Files.readString(path, StandardCharsets.UTF_8) : ""; }
        catch (IOException e) { return ""; }
    }

    private static void addFile(ZipOutputStream zip, String name, Path source, long maxBytes) {
        // Any error while reading is swallowed, so one unreadable log never aborts the rest of the
        // archive.
        if (!Files.isRegularFile(source)) return;
        try {
            long size = Files.size(source);
            // Oversized files keep only their last maxBytes bytes.
            if (maxBytes >= 0 && size > maxBytes) {
                try (InputStream in = Files.newInputStream(source)) {
                    // Example: a 5,000,000-byte latest.log under the 4,194,304 cap skips 805,696
                    // bytes and stores the rest as game/latest.log.tail. The cut can fall
                    // mid-line.
                    in.skipNBytes(size - maxBytes);
                    addStream(zip, name + ".tail", in);
                }
                return;
            }
            try (InputStream in = Files.newInputStream(source)) { addStream(zip, name, in); }
        } catch (Exception ignored) {}
    }

    private static void addText(ZipOutputStream zip, String name, String text) throws IOException {
        // Null or empty text adds no entry, so absent optional sources leave no empty files in the
        // archive.
        if (text == null || text.isEmpty()) return;
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void addStream(ZipOutputStream zip, String name, InputStream in) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Copies from the stream's current position, which after skipNBytes is the start of the
        // tail.
        in.transferTo(zip);
        zip.closeEntry();
    }

    /**
     * An unreadable time maps to 0, so such files sort as the oldest and are picked last.
     */
    private static long lastModified(Path path) {
        try { return Files.getLastModifiedTime(path).toMillis(); }
        catch (IOException e) { return 0; }
    }

    private static String size(Path path) {
        // Integer division truncates: 1,500 bytes shows as 1 KiB, and anything under 1024 bytes
        // shows as 0.
        try { return (Files.size(path) / 1024) + " КБ"; }
        catch (IOException e) { return "?"; }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
