/*
 * Installs a game version: it reads the public version manifest, downloads that version's JSON,
 * then plans and runs download groups. The groups are the client jar and log config, the libraries
 * allowed on this machine, the asset index, and every asset object. Native libraries are then
 * unpacked into a per-version folder. One Downloader does all transfers, and its counters feed
 * fraction and liveDetail, which a progress bar can poll while install runs. Each group must
 * finish before the next, because asset tasks come from the downloaded index and natives come from
 * downloaded jars. The result is an Install record that can be extended with Fabric data.
 */
package lumina.auth.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * EN: Installs a vanilla Minecraft instance: version json, client jar, libraries,
 * asset objects and natives.
 *
 * RU: Ставит «чистый» Minecraft: json версии, клиент, библиотеки, ассеты и нативы.
 */
public final class VanillaInstaller {

    /**
     * Manifest listing every published version with the URL and SHA-1 of its version JSON;
     * findVersion searches its "versions" array by id.
     */
    public static final String MANIFEST_URL =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    /**
     * Base for asset objects; install appends the first two hash characters as a folder, then the
     * full hash.
     */
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    /**
     * Stamp left inside the natives folder.
     * Holds the fingerprint of the version and library jars the natives were extracted from.
     */
    private static final String NATIVES_STAMP = ".lumina-natives.stamp";

    /**
     * Shared by every group in install, so its bytesDone, filesDone and error counters accumulate
     * across the client, library, index and asset groups.
     */
    private final Downloader downloader;

    /**
     * The thread count is handed unchanged to the Downloader; this class does no threading of its
     * own.
     */
    public VanillaInstaller(int downloadThreads) {
        this.downloader = new Downloader(downloadThreads);
    }

    public Downloader downloader() {
        return downloader;
    }

    /**
     * Cancellation goes through the downloader; install notices it at the next ensureAlive check
     * and throws.
     */
    public void cancel() {
        downloader.cancel();
    }

    // ---- прогресс под полоску ---------------------------------------------

    private volatile String stageTitle = "Проверка файлов";
    /**
     * Sum of the planned download sizes, set once in install before any bytes of the main groups
     * move; zero means no plan yet.
     */
    private volatile long expectedTotal;
    /**
     * True only between planning and the end of the asset group; liveDetail returns null and
     * fraction treats a zero total as finished while it is false.
     */
    private volatile boolean downloading;
    /**
     * Byte count and time of the last accepted speed sample; a time of zero means no sample has
     * been taken yet.
     */
    private long lastSampleBytes;
    private long lastSampleTime;
    /**
     * Exponentially smoothed bytes per second, updated only by sample.
     */
    private double speed;

    /**
     * EN: Progress 0..1 for the bar, based on downloaded bytes.
     * RU: Прогресс 0..1 для полоски по скачанным байтам.
     */
    public double fraction() {
        // Read once into a local so both the check and the division use the same value even if
        // install writes the field meanwhile.
        long total = expectedTotal;
        if (total <= 0) {
            return downloading ? 0.02 : 1.0; // 0..1: если ничего не скачиваем — уже всё есть
        }
        // 2%..97%
        double f = 0.02 + 0.95 * Math.min(1.0, downloader.bytesDone() / (double) total);
        // Clamps the result to at most 1.0.
        return Math.min(1.0, f);
    }

    /** Live counters for the panel under the bar (null while idle). */
    public String liveDetail() {
        if (!downloading) {
            return null;
        }
        long done = downloader.bytesDone();
        // Every call both feeds the speed estimate and reads it, so the figure only moves if the
        // UI polls liveDetail regularly.
        sample(done);
        StringBuilder s = new StringBuilder()
                .append(spaced(downloader.filesDone())).append(" / ")
                .append(spaced(downloader.totalFiles()))
                .append(" файлов   ·   ")
                .append(Downloader.human(done))
                .append(" из ").append(Downloader.human(expectedTotal));
        // Speed and time left are shown only above 1 KiB/s, which keeps the first samples and
        // stalls from producing absurd estimates.
        if (speed > 1024d) {
            s.append("   ·   ").append(Downloader.human((long) speed)).append("/с");
            long left = Math.max(0, expectedTotal - done);
            // Remaining seconds come from the smoothed speed: 10 000 000 bytes left at 2 000 000
            // B/s gives 5, which is not shown because it must exceed 5.
            long secs = (long) (left / speed);
            if (secs > 5) {
                s.append("   ·   осталось ").append(duration(secs));
            }
        }
        return s.toString();
    }

    /** Smoothed speed; sampled at most twice a second so it doesn't twitch. */
    private void sample(long done) {
        long now = System.currentTimeMillis();
        // The first call only records a baseline; no speed can be computed from a single point.
        if (lastSampleTime == 0) {
            lastSampleTime = now;
            lastSampleBytes = done;
            return;
        }
        long dt = now - lastSampleTime;
        // Samples closer than half a second apart are ignored, so short bursts don't swing the
        // figure.
        if (dt < 500) {
            return;
        }
        double inst = (done - lastSampleBytes) / (dt / 1000d);
        // The first real sample is taken as is; afterwards 65% old plus 35% new, for example 2000
        // and 1000 give 1650.
        speed = speed <= 0 ? inst : speed * 0.65 + inst * 0.35;
        lastSampleBytes = done;
        lastSampleTime = now;
    }

    /**
     * Callbacks through which install reports stage titles, progress lines and download errors to
     * the UI.
     */
    public interface Listener {
        /** Крупный этап: смена заголовка текущего этапа. */
        void stage(String text);

        /** EN: Short one-liner for the log window / RU: Краткая строка в окне лога. */
        void log(String line);

        /** EN: Error text / RU: Текст ошибки. */
        void logError(String line);
    }

    /**
     * EN: Resolved installation: everything the {@code GameLauncher} needs for a start.
     * RU: Итог установки: всё, что нужно {@code GameLauncher} для запуска.
     */
    public record Install(
            String versionId,
            JsonObject version,
            List<Path> libraries,     // без клиентского jar — он идёт отдельным путём
            Path clientJar,
            Path nativesDir,
            Path assetIndex,
            Path gameDir,
            String mainClass,         // null = из JSON
            List<String> extraJvmArgs
    ) {
        /** Adds Fabric: its main class, JVM args and its own libraries on top of vanilla. */
        public Install withFabric(String loaderMainClass, List<String> loaderJvmArgs,
                                  List<Path> extraLibraries) {
            // Works on copies, so the original Install stays unchanged and the new one holds
            // unmodifiable lists; loader libraries and JVM args go after the vanilla ones.
            List<Path> libs = new ArrayList<>(libraries);
            libs.addAll(extraLibraries);
            List<String> jvm = new ArrayList<>(extraJvmArgs);
            jvm.addAll(loaderJvmArgs);
            return new Install(versionId, version, List.copyOf(libs), clientJar,
                    nativesDir, assetIndex, gameDir,
                    loaderMainClass == null ? mainClass : loaderMainClass, List.copyOf(jvm));
        }

        /**
         * A non-blank override wins; otherwise the "mainClass" of the version JSON is used, which
         * a plain vanilla Install always relies on because install passes null.
         */
        public String effectiveMainClass() {
            return (mainClass != null && !mainClass.isBlank())
                    ? mainClass
                    : version.get("mainClass").getAsString();
        }
    }

    /**
     * Throws IllegalStateException if the version is unknown, a download fails or the install is
     * cancelled; files already downloaded stay on disk.
     */
    public Install install(String versionId, Listener listener) throws Exception {
        listener.stage("Проверка файлов");
        listener.log("Читаю список версий Mojang…");
        // The manifest is fetched as text on every call rather than read from disk, so new
        // versions are found without a cache.
        JsonObject manifest = JsonParser.parseString(downloader.fetchText(MANIFEST_URL)).getAsJsonObject();
        JsonObject entry = findVersion(manifest, versionId);
        if (entry == null) {
            throw new IllegalStateException("Версия " + versionId + " не найдена в манифесте Mojang");
        }

        // Keeps the first ten characters of releaseTime, so a shorter value would throw here.
        listener.log("Версия " + versionId + " (" + entry.get("type").getAsString()
                + ", " + entry.get("releaseTime").getAsString().substring(0, 10) + ")");

        // --- json версии ------------------------------------------------
        Path versionJsonPath = LuminaPaths.versionJson(versionId);
        // The version JSON is downloaded alone first, because every later task is planned from its
        // content.
        List<Downloader.Task> head = new ArrayList<>();
        // SHA-1 is passed only when the manifest entry has one, and the size is 0 because the
        // manifest gives none; this task is not counted in expectedTotal.
        head.add(Downloader.Task.of(
                entry.get("url").getAsString(), versionJsonPath,
                entry.has("sha1") ? entry.get("sha1").getAsString() : null, 0));
        listener.stage("Проверка файлов");
        run(head, "version json", listener);
        JsonObject versionJson = JsonParser.parseString(Files.readString(versionJsonPath)).getAsJsonObject();

        // --- план загрузки ----------------------------------------------
        List<Downloader.Task> clientTasks = new ArrayList<>();
        // The client jar is planned first; it is kept out of libClasspath and returned as a
        // separate path in Install.
        JsonObject clientDownload = versionJson.getAsJsonObject("downloads").getAsJsonObject("client");
        clientTasks.add(Downloader.Task.of(
                clientDownload.get("url").getAsString(),
                LuminaPaths.clientJar(versionId),
                clientDownload.get("sha1").getAsString(),
                clientDownload.get("size").getAsLong()));

        Path logConfig = null;
        // The log configuration is optional; when present it joins the client group and is counted
        // in the total.
        if (versionJson.has("logging")) {
            JsonObject logging = versionJson.getAsJsonObject("logging")
                    .getAsJsonObject("client").getAsJsonObject("file");
            logConfig = LuminaPaths.LOG_CONFIGS.resolve(logging.get("id").getAsString());
            clientTasks.add(Downloader.Task.of(logging.get("url").getAsString(), logConfig,
                    logging.get("sha1").getAsString(), logging.get("size").getAsLong()));
        }

        List<Downloader.Task> libTasks = new ArrayList<>();
        List<Path> libClasspath = new ArrayList<>();
        List<Path> nativeJars = new ArrayList<>();

        for (JsonElement el : versionJson.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            // Rule filtering comes first; a library whose rules exclude this machine is neither
            // downloaded nor put on the classpath.
            if (!RuleEvaluator.allowed(lib)) {
                continue;
            }
            if (!lib.has("downloads") || !lib.getAsJsonObject("downloads").has("artifact")) {
                continue; // библиотеки без artifact пропускаются
            }
            boolean isNative = isNative(lib);
            // Native jars for other platforms are skipped, so only one natives classifier per
            // library is fetched.
            if (isNative && !isNativeForThisMachine(lib)) {
                continue;
            }
            JsonObject artifact = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
            Path target = LuminaPaths.LIBRARIES.resolve(artifact.get("path").getAsString());
            libTasks.add(Downloader.Task.of(artifact.get("url").getAsString(), target,
                    artifact.get("sha1").getAsString(), artifact.get("size").getAsLong()));
            // Every kept library is downloaded, but native jars go only to extraction and never
            // onto the classpath.
            if (isNative) {
                nativeJars.add(target);
            } else {
                libClasspath.add(target);
            }
        }

        // --- индекс ассетов ---------------------------------------------
        JsonObject indexRef = versionJson.getAsJsonObject("assetIndex");
        // The index file is named after the index id, so versions sharing an index share one file.
        Path indexFile = LuminaPaths.ASSET_INDEXES.resolve(indexRef.get("id").getAsString() + ".json");
        List<Downloader.Task> indexTask = List.of(Downloader.Task.of(indexRef.get("url").getAsString(),
                indexFile, indexRef.get("sha1").getAsString(), indexRef.get("size").getAsLong()));

        // ---- общий объём: клиент, библиотеки, индекс и все ассеты -------
        // The asset objects total comes from the index reference (totalSize).
        expectedTotal = sum(clientTasks) + sum(libTasks) + sum(indexTask) + indexRef.get("totalSize").getAsLong();

        listener.log("Библиотек: " + libTasks.size() + ", из них нативных: " + nativeJars.size());
        listener.log("Всего к загрузке: " + Downloader.human(expectedTotal));
        // Set only after expectedTotal is known, so fraction switches from its idle values
        // straight to byte-based progress.
        downloading = true;

        listener.stage("Клиент " + versionId);
        run(clientTasks, "client", listener);
        // run already throws when its returned error count is nonzero; this check also stops on
        // cancellation or failures the downloader still records, before the next group starts.
        ensureAlive();

        listener.stage("Библиотеки");
        run(libTasks, "libraries", listener);
        ensureAlive();

        listener.stage("Ассеты");
        run(indexTask, "asset index", listener);
        ensureAlive();

        // Only now can asset tasks be built, since the list of objects lives in the index
        // downloaded just above.
        JsonObject assetIndex = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject();
        List<Downloader.Task> assetTasks = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : assetIndex.getAsJsonObject("objects").entrySet()) {
            JsonObject object = e.getValue().getAsJsonObject();
            String hash = object.get("hash").getAsString();
            // The hash is both the expected SHA-1 and the file name; hash "ab12…" is fetched from
            // the folder "ab" under the resources base.
            assetTasks.add(Downloader.Task.of(
                    RESOURCES + hash.substring(0, 2) + "/" + hash,
                    LuminaPaths.assetObject(hash), hash, object.get("size").getAsLong()));
        }
        listener.log("Файлов ассетов: " + assetTasks.size());
        run(assetTasks, "assets", listener);
        ensureAlive();

        // Cleared before extraction, so liveDetail goes back to null while natives are unpacked.
        downloading = false;
        listener.log("Скачано: " + Downloader.human(downloader.bytesDone())
                + ", из них уже было на диске: " + Downloader.human(downloader.bytesSkipped()));

        // --- распаковка нативов ------------------------------------------
        listener.stage("Нативы");
        Path nativeDir = LuminaPaths.nativesDir(versionId);
        // Extraction must come after the library group, because it reads the downloaded native
        // jars.
        extractNatives(versionId, nativeJars, nativeDir, listener);

        Path gameDir = LuminaPaths.gameDir();
        Files.createDirectories(gameDir);
        Files.createDirectories(LuminaPaths.mods());

        // No main class override and no extra JVM args for vanilla; withFabric can add them later.
        return new Install(versionId, versionJson, libClasspath, LuminaPaths.clientJar(versionId),
                nativeDir, indexFile, gameDir, null, List.of());
    }

    private void ensureAlive() {
        // When both apply, the failure count wins over cancellation in the message, and the first
        // recorded error is quoted.
        if (downloader.cancelled() || downloader.filesFailed() > 0) {
            if (downloader.filesFailed() > 0) {
                throw new IllegalStateException("Не удалось скачать файлов: "
                        + downloader.filesFailed() + ". Первая ошибка: " + downloader.errors().get(0));
            }
            throw new IllegalStateException("Установка отменена");
        }
    }

    /**
     * Runs one group and, on any failure, forwards every recorded error line to the listener
     * before throwing, so the log shows what failed.
     */
    private void run(List<Downloader.Task> tasks, String group, Listener listener) throws InterruptedException {
        int errors = downloader.run(tasks, group, null);
        if (errors > 0) {
            for (String line : downloader.errors()) {
                listener.logError(line);
            }
            throw new IllegalStateException("Не удалось скачать файлов: " + errors);
        }
        listener.log("Готово: " + group + " (" + tasks.size() + " файлов)");
    }

    /**
     * Negative sizes count as zero, so tasks with an unknown size don't lower the total.
     */
    private static long sum(List<Downloader.Task> tasks) {
        long sum = 0;
        for (Downloader.Task t : tasks) {
            sum += Math.max(0, t.size());
        }
        return sum;
    }

    // ---- нативы ---------------------------------------------------------

    private static boolean isNative(JsonObject lib) {
        // Splits a coordinate such as "group:artifact:version:natives-linux"; only a fourth part,
        // the classifier, marks a native jar.
        String[] coordinate = lib.get("name").getAsString().split(":");
        if (coordinate.length < 4) {
            return false;
        }
        String classifier = coordinate[3].toLowerCase(Locale.ROOT);
        return classifier.startsWith("natives-");
    }

    private static boolean isNativeForThisMachine(JsonObject lib) {
        String[] coordinate = lib.get("name").getAsString().split(":");
        // Case-insensitive match of the classifier against the one built for the running OS and
        // CPU.
        return coordinate.length >= 4 && coordinate[3].equalsIgnoreCase(nativeClassifier());
    }

    private static String nativeClassifier() {
        // The OS name from RuleEvaluator is used as is, except that "osx" becomes "macos".
        String os = switch (RuleEvaluator.currentOsName()) {
            case "osx" -> "macos";
            default -> RuleEvaluator.currentOsName();
        };
        // 32-bit x86 names add "-x86" and ARM 64-bit names add "-arm64"; any other arch, such as
        // amd64, adds nothing, so macOS on aarch64 gives "natives-macos-arm64".
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String suffix = "";
        if (arch.equals("x86") || arch.equals("i386") || arch.equals("i686")) {
            suffix = "-x86";
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
            suffix = "-arm64";
        }
        return "natives-" + os + suffix;
    }

    /**
     * Linear search by exact id; returns null when no entry matches, which install turns into an
     * exception.
     */
    private static JsonObject findVersion(JsonObject manifest, String id) {
        JsonArray versions = manifest.getAsJsonArray("versions");
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            if (version.get("id").getAsString().equals(id)) {
                return version;
            }
        }
        return null;
    }

    // ---- распаковка нативов ----------------------------------------------

    /**
     * Extracts native binaries from the given jars into the natives folder.
     * A file that can't be overwritten (e.g. held by a running game) is compared
     * against the jar entry: if it's identical the old one is kept, that is not an error.
     */
    private static void extractNatives(String versionId, List<Path> nativeJars, Path target,
                                       Listener listener) throws Exception {
        // A stamp equal to the current fingerprint means the folder already holds these natives
        // and extraction is skipped entirely.
        String fingerprint = nativesFingerprint(versionId, nativeJars);
        Path stamp = target.resolve(NATIVES_STAMP);
        if (Files.isDirectory(target) && Files.isRegularFile(stamp)) {
            try {
                if (fingerprint.equals(Files.readString(stamp).trim())) {
                    listener.log("Нативы уже распакованы: " + target);
                    return;
                }
            } catch (Exception ignored) {
                // Unreadable stamp means a repack is due.
            }
        }

        // old files go away wholesale
        if (Files.isDirectory(target)) {
            // Reverse path order deletes files before the folders containing them; a folder that
            // still holds a locked file simply stays.
            try (Stream<Path> all = Files.walk(target)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (Exception ignored) {
                        // Locked file; the jar entry is compared below before giving up.
                    }
                });
            }
        }
        // Recreates the folder when it was removed above or never existed.
        Files.createDirectories(target);

        int extracted = 0;
        for (Path jar : nativeJars) {
            // Missing jars are skipped silently; the download group has already failed the install
            // for any real download error.
            if (!Files.isRegularFile(jar)) {
                continue;
            }
            try (JarFile jf = new JarFile(jar.toFile())) {
                Enumeration<JarEntry> entries = jf.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Folder entries and anything under META-INF are skipped, so only payload
                    // files reach the natives folder.
                    if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("/")) {
                        continue; // META-INF and folders are not extracted.
                    }
                    // After normalizing, an entry such as "../x.dll" lands outside the target and
                    // is refused rather than written.
                    Path out = target.resolve(name).normalize();
                    if (!out.startsWith(target)) {
                        listener.logError("Пропущена подозрительная запись: " + name);
                        continue;
                    }
                    Files.createDirectories(out.getParent());
                    try (InputStream in = jf.getInputStream(entry)) {
                        // Existing files are overwritten; a FileSystemException here is treated as
                        // a file held open by a running game.
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    } catch (FileSystemException locked) {
                        // A game with this library loaded holds it open.
                        if (sameContent(jf, entry, out)) {
                            listener.log("Занят, оставлен прежний файл: " + name);
                            continue;
                        }
                        // A locked file with different content cannot be updated, so the install
                        // stops with a hint to close the game.
                        throw new IllegalStateException(
                                "Файл занят: " + name + " — его держит запущенная игра, "
                                        + "а на диске версия постарее. Закрой Minecraft и повтори.",
                                locked);
                    }
                    extracted++;
                }
            }
        }
        // Written only after every jar has been processed, so an interrupted extraction leaves no
        // stamp and is redone next time.
        Files.writeString(stamp, fingerprint);
        listener.log("Нативы распакованы (" + extracted + " файлов): " + target);
    }

    /** Ties the stamp to the version plus the exact library jars, so any update repacks natives. */
    private static String nativesFingerprint(String versionId, List<Path> nativeJars) {
        // Each part is "name:size:mtime"; a jar whose attributes can't be read gets "name:?",
        // which never equals a real part and so forces a repack.
        List<String> parts = new ArrayList<>();
        for (Path jar : nativeJars) {
            try {
                parts.add(jar.getFileName() + ":" + Files.size(jar) + ":" + Files.getLastModifiedTime(jar).toMillis());
            } catch (Exception e) {
                parts.add(jar.getFileName() + ":?");
            }
        }
        // Sorting makes the fingerprint independent of the order of the libraries in the version
        // JSON.
        parts.sort(null);
        return versionId + "|" + String.join("|", parts);
    }

    private static boolean sameContent(JarFile jf, JarEntry entry, Path existing) {
        try {
            // A missing file cannot count as identical, so the locked case falls through to the
            // error.
            if (!Files.isRegularFile(existing)) {
                return false;
            }
            byte[] fromJar = readEntry(jf, entry);
            byte[] fromDisk = Files.readAllBytes(existing);
            // Different lengths fail fast; equal lengths are then compared by SHA-1 of both byte
            // arrays.
            if (fromJar.length != fromDisk.length) {
                return false;
            }
            return Arrays.equals(sha1(fromJar), sha1(fromDisk));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] readEntry(JarFile jf, JarEntry entry) throws Exception {
        try (InputStream in = jf.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    private static String spaced(long value) {
        // Digits are walked from the right and a space is placed after each third one unless it is
        // the first digit: 1234567 builds "765 432 1", reversed to "1 234 567".
        String s = Long.toString(value);
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            out.append(s.charAt(i));
            if (++n % 3 == 0 && i > 0) {
                out.append(' ');
            }
        }
        return out.reverse().toString();
    }

    private static String duration(long seconds) {
        // Under a minute shows seconds, under an hour shows whole minutes, longer shows hours and
        // minutes: 3725 seconds is 62 minutes, giving "1 ч 2 мин".
        if (seconds < 60) {
            return seconds + " с";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " мин";
        }
        return (minutes / 60) + " ч " + (minutes % 60) + " мин";
    }

}
