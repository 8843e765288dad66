package lumina.auth.launcher;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import lumina.auth.Versions;
import lumina.auth.launcher.game.Downloader;
import lumina.auth.launcher.game.LuminaPaths;

/**
 * Обновление по данным сервера.
 *
 *  - Сервер клиента ({@link ApiClient#clientVersion()}) сообщает {@code version} и {@code url}/{@code sha1}.
 *  - Обновление лаунчера приходит в поле {@code launcher} того же ответа.
 *  - Техработы сообщаются в поле {@code maintenance} ({@code active}, {@code message}, {@code until}).
 */
public final class Updater {

    private Updater() {}

    /** Обновление: версия, ссылка на файл, его sha1 и размер, заметки и флаг обязательности. */
    public record Update(String version, String url, String sha1, long size, String notes,
                         boolean mandatory) {
        /** Имя файла этой версии на диске. */
        public String jarName() { return "Lumina-" + version + ".jar"; }

        /** Версия в одну строку, с заметками в скобках, если они есть. */
        public String title() {
            // Version "1.2" with notes "fix" gives "Lumina 1.2 (fix)". Blank notes give "Lumina
            // 1.2".
            return "Lumina " + version + (notes == null || notes.isBlank() ? "" : " (" + notes + ")");
        }
    }

    /** Ответ сервера клиента: обновления клиента и лаунчера, сведения о техработах ({@link #status}). */
    public record Status(Update update, Update launcher,
                         boolean maintenance, String maintenanceMessage, long maintenanceUntil) {}

    /* ---------- проверка обновления клиента ---------- */

    /** Сведения об обновлении клиента. */
    public static Update check(String baseUrl) {
        var status = status(baseUrl);
        // Null here means either that the request failed or that the server sent no usable client
        // version. Callers cannot tell the two apart.
        return status == null ? null : status.update();
    }

    /**
     * Разом спрашивает сервер клиента об обновлении клиента, обновлении лаунчера
     * и техработах. При любой ошибке — {@code null}.
     */
    public static Status status(String baseUrl) {
        try {
            JsonObject o = new ApiClient(baseUrl).clientVersion();

            Update update = parseUpdate(o);
            // An object without a version still gives null here.
            Update launcher = o.has("launcher") && o.get("launcher").isJsonObject()
                    ? parseUpdate(o.getAsJsonObject("launcher")) : null;

            boolean maintenance = false;
            String message = "";
            long until = 0;
            if (o.has("maintenance") && o.get("maintenance").isJsonObject()) {
                JsonObject m = o.getAsJsonObject("maintenance");
                maintenance = m.has("active") && !m.get("active").isJsonNull()
                        && m.get("active").getAsBoolean();
                message = text(m, "message");
                // A missing or null until becomes 0. Its units are not interpreted here.
                until = m.has("until") && !m.get("until").isJsonNull() ? m.get("until").getAsLong() : 0;
            }
            return new Status(update, launcher, maintenance, message, until);
        } catch (Exception e) {
            return null;
        }
    }

    private static Update parseUpdate(JsonObject o) {
        String version = text(o, "version");
        // A blank version drops the whole update, even if a url is present.
        if (version == null || version.isBlank()) return null;
        return new Update(version,
                text(o, "url"),
                text(o, "sha1"),
                o.has("size") && !o.get("size").isJsonNull() ? o.get("size").getAsLong() : 0L,
                text(o, "notes"),
                o.has("mandatory") && !o.get("mandatory").isJsonNull()
                        && o.get("mandatory").getAsBoolean());
    }

    /** Новее ли доступное обновление указанной локальной версии. */
    public static boolean isNewer(Update up, String local) {
        // A null update is never newer.
        return up != null && compare(up.version(), local) > 0;
    }

    /**
     * Скачивает jar обновления в каталог лаунчера, проверяя sha1, если сервер его отдал.
     */
    public static Path download(Update up, String baseUrl,
                                Consumer<String> log) throws Exception {
        String url = up.url();
        if (url == null || url.isBlank()) {
            throw new IllegalStateException("Сервер не отдал ссылку на файл обновления");
        }
        if (url.startsWith("/")) { // относительная ссылка — приклеиваем корень API
            String root = baseUrl.endsWith("/")
                    ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            url = root + url;
        }
        // К ссылкам /client/download добавляется токен сессии.
        url = withToken(url);

        Path dir = LuminaPaths.LAUNCHER;
        Files.createDirectories(dir);
        Path target = dir.resolve(up.jarName());
        log.accept("Скачиваю " + target.getFileName()
                + (up.size() > 0 ? " (" + Downloader.human(up.size()) + ")" : "") + "…");
        var dl = new Downloader(4);
        int failed = dl.run(
                List.of(Downloader.Task.of(url, target,
                        up.sha1() == null || up.sha1().isBlank() ? null : up.sha1(), up.size())),
                "обновление", n -> log.accept("Загружено файлов: " + n));
        // Cancellation is checked first, so a cancelled download reports that instead of the
        // generic failure.
        if (dl.cancelled()) {
            throw new IllegalStateException("Загрузка обновления отменена");
        }
        if (failed > 0 || !Files.isRegularFile(target)) {
            throw new IllegalStateException("Не удалось скачать обновление "
                    + "(проверьте sha1 на сервере)");
        }
        log.accept("Обновление " + up.version() + " установлено: " + target.getFileName());
        return target;
    }

    /** Относительный порядок версий. См. {@link Versions#compare}. */
    public static int compare(String a, String b) {
        return Versions.compare(a, b);
    }

    /* ---------- обновление лаунчера ---------- */

    /**
     * Скачивает новый {@code lumina-launcher.jar} в {@code app/} под именем
     * {@code lumina-launcher.new.jar} и ставит Windows-скрипт, который после
     * закрытия Lumina.exe заменит jar и перезапустит exe.
     */
    public static void applyLauncher(Update up, String baseUrl, Consumer<String> log) throws Exception {
        String url = up.url();
        if (url == null || url.isBlank()) {
            throw new IllegalStateException("Сервер не отдал ссылку на файл лаунчера");
        }
        if (url.startsWith("/")) {
            String root = baseUrl.endsWith("/")
                    ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            url = root + url;
        }

        Path launcherDir = LuminaPaths.launcherDir();
        Path appDir = launcherDir.resolve("app");
        Path target = appDir.resolve("lumina-launcher.jar");
        // The script's move needs this jar to exist, so self-update works only in the
        // app/lumina-launcher.jar layout.
        if (!Files.isRegularFile(target)) {
            throw new IllegalStateException("Не нашёл файл лаунчера: " + target
                    + " — установите лаунчер вручную по инструкции");
        }

        Path download = appDir.resolve("lumina-launcher.new.jar");
        // Removing a leftover file keeps the isRegularFile check below from passing on an earlier
        // attempt's jar.
        Files.deleteIfExists(download);
        log.accept("Скачиваю лаунчер " + up.version()
                + (up.size() > 0 ? " (" + Downloader.human(up.size()) + ")" : "") + "…");
        var dl = new Downloader(2);
        int failed = dl.run(
                List.of(Downloader.Task.of(url, download,
                        up.sha1() == null || up.sha1().isBlank() ? null : up.sha1(), up.size())),
                "лаунчер", n -> log.accept("Загружено файлов: " + n));
        if (dl.cancelled()) {
            throw new IllegalStateException("Загрузка лаунчера отменена");
        }
        if (failed > 0 || !Files.isRegularFile(download)) {
            throw new IllegalStateException("Не удалось скачать лаунчер (проверьте sha1 на сервере)");
        }

        // The script is written only after a successful download.
        writeUpdateScript(launcherDir);
        log.accept("Лаунчер " + up.version() + " готов к установке");
    }

    /**
     * Скрипт на стороне Windows: ждёт закрытия Lumina.exe (проверяет по tasklist),
     * заменяет jar в {@code app/} через move, запускает exe и удаляет себя.
     * Пишется с CRLF в ASCII.
     */
    private static void writeUpdateScript(Path launcherDir) throws IOException {
        // Running cd %~dp0 makes the relative app\ paths resolve against launcherDir. The find
        // command sets errorlevel 0 while Lumina.exe is listed. The ping waits about a second
        // between polls, and del removes the script itself.
        var lines = List.of(
                "@echo off",
                "rem Lumina launcher self-update: wait for exit, replace jar, restart.",
                "cd /d \"%~dp0\"",
                ":wait",
                "tasklist /FI \"IMAGENAME eq Lumina.exe\" 2>nul | find /I \"Lumina.exe\" >nul",
                "if not errorlevel 1 (ping -n 2 127.0.0.1 >nul & goto wait)",
                "move /Y \"app\\lumina-launcher.new.jar\" \"app\\lumina-launcher.jar\" >nul",
                "start \"\" \"Lumina.exe\"",
                "del \"%~f0\""
        );
        Files.writeString(launcherDir.resolve("update-launcher.cmd"),
                String.join("\r\n", lines) + "\r\n", StandardCharsets.US_ASCII);
    }

    /** Запускает скрипт обновления в свёрнутом окне cmd. */
    public static void restartWithUpdate() throws IOException {
        Path dir = LuminaPaths.launcherDir();
        if (!Files.isRegularFile(dir.resolve("update-launcher.cmd"))) {
            throw new IllegalStateException("Скрипт обновления не найден");
        }
        // The "" argument is start's window title. Using start lets the script outlive this
        // process and Lumina.exe.
        new ProcessBuilder("cmd", "/c", "start", "\"\"", "/min", "update-launcher.cmd")
                .directory(dir.toFile())
                .start();
    }

    /* ---------- ссылка на файл клиента ---------- */

    /**
     * Готовит ссылку на скачивание файла клиента из данных обновления.
     * Запрос серверу не делает.
     */
    public static String clientDownloadUrl(Update up, String baseUrl) {
        String url = up == null ? null : up.url();
        if (url == null || url.isBlank()) {
            throw new IllegalStateException("Сервер не отдал ссылку на файл клиента");
        }
        if (url.startsWith("/")) {
            String root = baseUrl.endsWith("/")
                    ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            url = root + url;
        }
        return withToken(url);
    }

    /**
     * Добавляет сохранённый токен сессии к ссылкам, содержащим {@code /client/download}.
     * Остальные ссылки возвращает без изменений.
     */
    private static String withToken(String url) {
        // Only download links get a token. If no token is saved, the link is returned unchanged.
        if (url == null || !url.contains("/client/download")) return url;
        String token = Session.loadToken();
        if (token == null || token.isBlank()) return url;
        // The token is trimmed and URL-encoded, joined with & when a query already exists. For
        // example, "…/client/download?id=3" becomes "…?id=3&token=…".
        return url + (url.contains("?") ? "&" : "?")
                + "token=" + URLEncoder.encode(token.trim(), StandardCharsets.UTF_8);
    }

    /** Версия по имени jar-файла. */
    public static String versionOfJar(String fileName) {
        return Versions.fromJarName(fileName);
    }

    private static String text(JsonObject o, String key) {
        // Missing keys and JSON nulls come back as "" rather than null, so callers' blank checks
        // do the real work. A non-string value such as an object makes Gson throw, which status()
        // turns into null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
