package lumina.auth.launcher.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

import lumina.auth.launcher.AppVersion;

/**
 * Параллельная загрузка файлов с проверкой sha1.
 * <p>
 * Файл, который уже лежит на диске с верным sha1 (без sha1 — с верным размером, без обоих — любой),
 * заново не качается. Загрузка идёт во временный файл, сверяется с sha1 и только
 * потом переносится на место. Счётчики общие для всех запусков {@link #run} и
 * читаются на лету, пока идёт загрузка.
 */
public final class Downloader {

    /** Сколько раз пробуем файл, прежде чем счесть его неудачным. */
    private static final int ATTEMPTS = 3;

    /** Один файл: откуда, куда, sha1 (или null) и размер (или 0). */
    public record Task(String url, Path target, String sha1, long size) {
        /**
         * A blank sha1 becomes null, so present() falls back to the size check and download()
         * accepts any body.
         */
        public static Task of(String url, Path target, String sha1OrNull, long sizeOr0) {
            return new Task(url, target, sha1OrNull == null || sha1OrNull.isBlank() ? null : sha1OrNull, sizeOr0);
        }
    }

    // Прокси берётся из свойств JVM (https.proxyHost/proxyPort), как у остальной Java.
    private final HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .proxy(ProxySelector.getDefault())
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private final int threads;
    private volatile boolean cancelled;

    private final AtomicLong bytesDone = new AtomicLong();
    private final AtomicLong bytesSkipped = new AtomicLong();
    private final AtomicInteger filesDone = new AtomicInteger();
    private final AtomicInteger totalFiles = new AtomicInteger();
    private final AtomicInteger filesFailed = new AtomicInteger();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    public Downloader(int threads) {
        // newFixedThreadPool throws on zero or negative sizes, so at least one thread is always
        // used.
        this.threads = Math.max(1, threads);
    }

    public long bytesDone()     { return bytesDone.get(); }
    public long bytesSkipped()  { return bytesSkipped.get(); }
    public int filesDone()      { return filesDone.get(); }
    public int totalFiles()     { return totalFiles.get(); }
    public int filesFailed()    { return filesFailed.get(); }
    /** Строки «url: причина» по неудачным файлам. */
    public List<String> errors() { return errors; }

    /** Останавливает идущие загрузки и те, что ещё не начаты. */
    public void cancel() {
        cancelled = true;
    }

    public boolean cancelled() {
        return cancelled;
    }

    /**
     * Качает все файлы на {@code threads} потоках. {@code progress} (может быть null)
     * получает число готовых файлов этого запуска. Возвращает, сколько файлов
     * не получено (неудачные и остановленные отменой).
     */
    public int run(List<Task> tasks, String group, IntConsumer progress) throws InterruptedException {
        // totalFiles adds up over all runs and is raised before any task starts, so readers see
        // the full total at once.
        totalFiles.addAndGet(tasks.size());
        AtomicInteger done = new AtomicInteger();
        // Daemon threads, so a hung download never keeps the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "lumina-download-" + group);
            t.setDaemon(true);
            return t;
        });
        try {
            for (Task task : tasks) {
                pool.execute(() -> {
                    // Tasks that start after cancel() return without counting. They appear only in
                    // the return value.
                    if (cancelled) return;
                    if (fetch(task)) {
                        filesDone.incrementAndGet();
                        int n = done.incrementAndGet();
                        if (progress != null) progress.accept(n);
                    } else if (!cancelled) {
                        filesFailed.incrementAndGet();
                    }
                });
            }
            pool.shutdown();
            // Polls every 200 ms so that cancel() is noticed while waiting. Breaking out leads to
            // shutdownNow, which interrupts running tasks.
            while (!pool.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                if (cancelled) break;
            }
        } finally {
            pool.shutdownNow(); // при отмене прерывает загрузки на лету
        }
        // For example, 10 tasks with 7 fetched return 3. That covers failed, interrupted and
        // never-started files.
        return tasks.size() - done.get();
    }

    /** Один файл: пропуск, если уже есть, иначе загрузка с повторами. */
    private boolean fetch(Task task) {
        try {
            // A skipped file counts in both bytesDone and bytesSkipped. So bytesDone minus
            // bytesSkipped is what actually came over the network.
            if (present(task)) {
                long size = Files.size(task.target());
                bytesSkipped.addAndGet(size);
                bytesDone.addAndGet(size);
                return true;
            }
        } catch (Exception ignored) {
            // не прочитался — качаем заново
        }
        String reason = "";
        // Stops retrying as soon as cancel() is set. If cancelled before the first attempt, reason
        // stays empty, but no error line is added then.
        for (int attempt = 1; attempt <= ATTEMPTS && !cancelled; attempt++) {
            try {
                download(task);
                return true;
            } catch (Exception e) {
                reason = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        if (!cancelled) {
            errors.add(task.url() + ": " + reason);
        }
        return false;
    }

    private static boolean present(Task task) throws Exception {
        Path p = task.target();
        if (!Files.isRegularFile(p)) return false;
        // A sha1 takes priority over size. A size of 0 or less means the size is unknown, so any
        // existing regular file is accepted.
        if (task.sha1() != null) return task.sha1().equalsIgnoreCase(sha1(p));
        return task.size() <= 0 || Files.size(p) == task.size();
    }

    /** Загрузка во временный файл, сверка sha1, перенос на место. */
    private void download(Task task) throws Exception {
        Path target = task.target();
        // The target must have a parent directory.
        Files.createDirectories(target.getParent());
        // The .part file sits in the same directory as the target, so the final move is a rename
        // within one directory.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        long counted = 0;
        boolean ok = false;
        try {
            HttpResponse<InputStream> response = http.send(request(task.url()),
                    HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            try (InputStream in = response.body()) {
                // The status is checked inside try-with-resources so the body stream is closed on
                // a non-2xx answer as well.
                if (response.statusCode() / 100 != 2) {
                    throw new IOException("HTTP " + response.statusCode());
                }
                try (OutputStream out = Files.newOutputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        // Checked once per 64 KB buffer, so a running download stops soon after
                        // cancel(). The exception sends it to the cleanup below.
                        if (cancelled) throw new IOException("загрузка отменена");
                        md.update(buf, 0, n);
                        out.write(buf, 0, n);
                        counted += n;
                        // bytesDone grows live for the progress display. On failure, the counted
                        // bytes are taken back so a retry is not counted twice.
                        bytesDone.addAndGet(n);
                    }
                }
            }
            String got = HexFormat.of().formatHex(md.digest());
            // Without a sha1, the body is accepted as is. The expected size is not checked here.
            if (task.sha1() != null && !task.sha1().equalsIgnoreCase(got)) {
                throw new IOException("sha1 не совпал: ожидался " + task.sha1() + ", получен " + got);
            }
            // REPLACE_EXISTING overwrites a file that was present but failed the check in
            // present().
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            ok = true;
        } finally {
            // Any failure, including a sha1 mismatch or cancel, removes the .part file and undoes
            // its byte count.
            if (!ok) {
                bytesDone.addAndGet(-counted);
                Files.deleteIfExists(part);
            }
        }
    }

    /** Тело ответа как текст UTF-8; статус не 2xx — исключение. */
    public String fetchText(String url) throws Exception {
        HttpResponse<String> response = http.send(request(url),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Сервер ответил HTTP " + response.statusCode() + ": " + url);
        }
        return response.body();
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Lumina-Launcher/" + AppVersion.LAUNCHER_VERSION)
                .GET()
                .build();
    }

    private static String sha1(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /** Размер для интерфейса: «512 Б», «1.5 КБ», «31 МБ», «1.2 ГБ». */
    public static String human(long bytes) {
        // Examples: 512 → "512 Б", 1536 → "1.5 КБ", 32505856 → "31 МБ". Values under 10 keep one
        // decimal, larger ones are rounded. ГБ is the last unit, so 2 TiB shows as "2048 ГБ".
        if (bytes < 1024) return bytes + " Б";
        String[] units = {"КБ", "МБ", "ГБ"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps the decimal point as "." whatever the system locale is.
        return (value < 10 ? String.format(Locale.ROOT, "%.1f", value) : String.valueOf(Math.round(value)))
                + " " + units[unit];
    }
}
