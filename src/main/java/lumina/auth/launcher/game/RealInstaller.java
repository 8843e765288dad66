package lumina.auth.launcher.game;

import com.google.gson.JsonObject;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lumina.auth.Hwid;
import lumina.auth.launcher.ApiClient;
import lumina.auth.launcher.AppVersion;
import lumina.auth.launcher.GameInstaller;
import lumina.auth.launcher.JavaLocator;
import lumina.auth.launcher.LauncherSettings;
import lumina.auth.launcher.Session;
import lumina.auth.launcher.Updater;

/**
 * The real game pipeline: download vanilla Minecraft (optionally with Fabric) and run it.
 *
 * <p>All work happens on a background thread. The launcher UI polls
 * {@link #fraction()}, {@link #detail()} and {@link #drainLog()} — nothing here
 * touches JavaFX. Failures become {@link Phase#FAILED} with a human message in
 * {@link #error()}.
 */
public final class RealInstaller implements GameInstaller {

    /** Downloads run in parallel. */
    private static final int DOWNLOAD_THREADS = 12;

    private final List<String> log = new CopyOnWriteArrayList<>();

    private volatile Phase phase = Phase.IDLE;
    private volatile String title = "Готово к запуску";
    private volatile String detail = "";
    private volatile String error = "";
    private volatile boolean gameRunning;
    private volatile double fraction;

    /** Live while running: read for byte-level progress. */
    private volatile VanillaInstaller installer;
    /** The running game, if any. */
    private volatile Process process;

    private Thread worker;

    @Override public Phase phase() { return phase; }
    @Override public double fraction() {
        // Once the game has started or finished, the bar stays full even though the installer may
        // still report less.
        if (phase == Phase.DONE) return 1.0;
        if (gameRunning) return 1.0;
        VanillaInstaller inst = this.installer;
        // Prefer live byte progress; fall back to the coarse stage mark.
        return inst == null ? fraction : Math.max(fraction, inst.fraction());
    }
    @Override public String title() { return title; }
    @Override public String detail() {
        VanillaInstaller inst = this.installer;
        // Live installer text is shown only while downloading; after launch the stored detail
        // about the player and version is shown.
        if (inst != null && phase == Phase.RUNNING && !gameRunning) {
            String live = inst.liveDetail();
            if (live != null && !live.isBlank()) return live;
        }
        return detail;
    }
    @Override public String error() { return error; }
    @Override public boolean gameRunning() { return gameRunning; }

    @Override
    public List<String> drainLog() {
        // push() locks the same list, so copying and clearing happen as one step; without the
        // lock, a line added between the copy and the clear would be lost.
        synchronized (log) {
            if (log.isEmpty()) return List.of();
            List<String> out = new ArrayList<>(log);
            log.clear();
            return out;
        }
    }

    @Override
    public void start(String versionId) {
        // Everything from a previous run is cleared before the phase flips, so pollers never see
        // an old error or an old installer's progress next to RUNNING.
        if (phase == Phase.RUNNING) return;          // already installing, ignore

        log.clear();
        error = "";
        detail = "";
        fraction = 0;
        installer = null;
        phase = Phase.RUNNING;
        title = "Проверка файлов";

        worker = new Thread(() -> run(versionId), "lumina-installer");
        // A daemon thread does not keep the launcher's JVM alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    // ── the pipeline ──────────────────────────────────────────────────────────

    private void run(String version) {
        // Kept local so the catch block can tell a cancel from a failure; it is still null if the
        // first access check throws, so that refusal is always reported as FAILED.
        VanillaInstaller installer = null;
        try {
            push(AppVersion.NAME + "  ·  установка Minecraft " + version);
            push("Файлы игры: " + LuminaPaths.CACHE);
            push("Игровая папка: " + LuminaPaths.gameDir());

            // 0. The launcher may only run while the API grants this HWID.
            verifyAccess();

            // 1. Vanilla files.
            installer = new VanillaInstaller(DOWNLOAD_THREADS);
            // Published before install() starts, so fraction(), detail() and cancel() can reach
            // the downloads while they run.
            this.installer = installer;
            VanillaInstaller.Listener listener = listener();
            VanillaInstaller.Install install = installer.install(version, listener);
            push("Ванильные файлы готовы.");

            // 2. Fabric loader, unless turned off with -Dlumina.fabric=0.
            if (useFabric()) {
                // This is a coarse stage mark; fraction() shows the higher of it and the
                // installer's byte progress.
                fraction = 0.97;
                title = "Fabric 0.19.5";
                List<Path> loaderJars = new ArrayList<>();
                FabricInstaller.Loader loader = FabricInstaller.install(
                        version, AppVersion.FABRIC_LOADER, installer.downloader(), loaderJars, listener);
                // 3. The modpack + the Lumina client jar. Mods failing to sync is a hard stop.
                title = "Моды";
                installMods(installer.downloader(), listener);

                // withFabric returns the install to launch, so the result is reassigned.
                install = install.withFabric(loader.mainClass(), loader.jvmArgs(), loaderJars);
                push("Fabric 0.19.5 и моды на месте — запускаю клиент Lumina.");
            }

            fraction = 1.0;

            // 4. Java
            JavaLocator.JavaInstall java = resolveJava();
            if (java == null) {
                throw new IllegalStateException("Java 21 не найдена. Установите Java 21 или укажите путь в настройках.");
            }
            // An older Java only triggers a warning; the launch still goes ahead.
            if (java.major() < JavaLocator.REQUIRED_MAJOR) {
                push("ВНИМАНИЕ: найдена Java " + java.version() + ", а нужна 21 — запуск может не получиться.");
            }
            push("Java: " + java.version() + " (" + java.exe() + ")");

            // 5. Launch
            verifyAccess();          // re-check right before starting the game
            String name = nickname();
            GameLauncher.Session session = GameLauncher.Session.offline(name);
            push("Игрок: " + session.username() + "  ·  UUID " + session.uuid());

            title = "Запуск игры";
            detail = "Minecraft " + version + "  ·  " + session.username();

            Process started = GameLauncher.launch(install, java, session, this::push);
            process = started;
            gameRunning = true;
            title = "Игра запущена";
            detail = session.username() + "  ·  Minecraft " + version;
            push("Minecraft запущен. Окно игры должно открыться.");

            // This blocks the worker until the game exits. The phase stays RUNNING the whole time,
            // so start() and reset() are ignored while the game runs.
            int exit = started.waitFor();
            gameRunning = false;
            process = null;
            phase = Phase.DONE;
            title = "Игра закрыта";
            detail = "код выхода " + exit;
            push("Minecraft закрыт (код выхода " + exit + ").");

        } catch (Exception e) {
            gameRunning = false;
            process = null;
            // String.valueOf turns a missing message into the text "null" instead of failing.
            String msg = String.valueOf(e.getMessage());
            // A user abort is not an error — show it as a quiet cancel, not red.
            if (installer != null && installer.downloader().cancelled()) {
                phase = Phase.IDLE;
                title = "Установка отменена";
                detail = "";
                push("Установка отменена.");
            } else {
                phase = Phase.FAILED;
                title = "Ошибка";
                error = msg;
                detail = msg;
                push("Ошибка: " + msg);
            }
        }
    }

    private VanillaInstaller.Listener listener() {
        return new VanillaInstaller.Listener() {
            @Override public void stage(String title) {
                RealInstaller.this.title = title;
                // Only the native-unpacking stage gets a detail line; byte
                // progress comes from the installer's own fraction.
                detail = "Нативы".equals(title) ? "распаковка нативных библиотек" : "";
            }
            @Override public void log(String line) { push(line); }
            @Override public void logError(String line) { push("ОШИБКА: " + line); }
        };
    }

    // ── Fabric + modpack ──────────────────────────────────────────────────────

    /** Whether this run should inject Fabric; {@code -Dlumina.fabric=0} turns it off. */
    private boolean useFabric() {
        // Only the exact value "0" turns Fabric off. An unset property or any other value keeps it
        // on.
        return !"0".equals(System.getProperty("lumina.fabric", "1"));
    }

    /**
     * Brings {@code mods/} into line: Fabric API at the pinned version and the
     * Lumina client jar. Older fabric-api and Lumina jars are deleted.
     */
    private void installMods(Downloader downloader, VanillaInstaller.Listener listener) throws Exception {
        Path mods = LuminaPaths.mods();
        Files.createDirectories(mods);

        // Fabric API — fetched as a verified download.
        ModSource.Resolved api = ModSource.fabricApi(downloader);
        // run() returns the number of failed tasks. The expected SHA-1 and size are passed with
        // each file.
        int failed = downloader.run(List.of(Downloader.Task.of(
                api.url(), mods.resolve(api.filename()), api.sha1(), api.size())), "mods", null);
        if (failed > 0) {
            throw new IllegalStateException("Не удалось скачать Fabric API (" + api.filename() + ")");
        }
        listener.log("Fabric API: " + api.filename() + " (" + Downloader.human(api.size()) + ")");

        // The client jar: the local copy, or the server's release when there is none.
        Path own = resolveOwnMod(downloader, listener);
        String ownName = own.getFileName().toString();

        // Remove older Lumina and fabric-api jars so a previous build doesn't linger.
        removeOtherMods(mods, api.filename(), ownName);
        Files.copy(own, mods.resolve(ownName),
                StandardCopyOption.REPLACE_EXISTING);
        listener.log("Клиент Lumina: " + ownName + " (" + Downloader.human(Files.size(own)) + ")");

        // Two Lumina jars in mods/ would clash — warn if one is left over.
        List<String> stray = otherLuminaJars(mods, ownName);
        if (!stray.isEmpty()) {
            listener.logError("В mods/ остались старые сборки клиента: " + String.join(", ", stray)
                    + ". Закройте игру и запустите лаунчер снова, иначе Fabric увидит два Lumina.");
        }
    }

    /**
     * The {@code Lumina-*.jar} to install alongside the game.
     *
     * <p>A copy next to the launcher is used when present. Otherwise the client the
     * server publishes is downloaded; if the server cannot be reached, the original
     * error is rethrown.
     */
    private Path resolveOwnMod(Downloader downloader, VanillaInstaller.Listener listener) throws Exception {
        try {
            return ModSource.ownMod();
        } catch (IllegalStateException noLocal) {
            String api = LauncherSettings.get().apiUrl;
            Updater.Update client = clientFromServer(api);
            if (client == null) {
                // When the server gives no client, the user sees the local-lookup error rather
                // than a network one.
                throw noLocal;
            }
            Path fetched = LuminaPaths.LAUNCHER.resolve(client.jarName());

            listener.log("Файла клиента рядом нет — качаю " + client.jarName()
                    + (client.size() > 0 ? " (" + Downloader.human(client.size()) + ")" : "") + "…");
            int rc = downloader.run(List.of(Downloader.Task.of(
                    Updater.clientDownloadUrl(client, api), fetched, client.sha1(), client.size())),
                    "клиент Lumina", null);
            // The download counts as successful only if no task failed and the file exists on
            // disk.
            if (rc <= 0 && Files.isRegularFile(fetched)) {
                return fetched;
            }
            throw new IllegalStateException(
                    "Не удалось скачать клиент Lumina с сервера. Проверьте интернет и активную подписку, "
                    + "затем нажмите «ИГРАТЬ» ещё раз.");
        }
    }

    /** The server's published client, or {@code null} when it cannot be reached (offline). */
    private Updater.Update clientFromServer(String api) {
        try {
            Updater.Status s = Updater.status(api);
            return s == null ? null : s.update();
        } catch (Exception e) {
            return null; // offline
        }
    }

    /** Other {@code Lumina-*.jar} files in {@code mods/} besides the one we just installed. */
    private List<String> otherLuminaJars(Path mods, String keep) {
        List<String> out = new ArrayList<>();
        try (DirectoryStream<Path> ds =
                     Files.newDirectoryStream(mods, "Lumina-*.jar")) {
            for (Path p : ds) {
                String n = p.getFileName().toString();
                if (!n.equals(keep)) out.add(n);
            }
        } catch (Exception ignored) { /* best-effort */ }
        return out;
    }

    /** Deletes {@code Lumina-*} and {@code fabric-api-*} jars other than the ones to keep. */
    private void removeOtherMods(Path mods, String keepApi, String keepOwn) {
        try (DirectoryStream<Path> ds =
                     Files.newDirectoryStream(mods, "*.jar")) {
            for (Path p : ds) {
                String n = p.getFileName().toString();
                // Prefixes are matched case-sensitively. Jars with other names are never touched.
                boolean ownStale = n.startsWith("Lumina-") && !n.equals(keepOwn);
                boolean apiStale = n.startsWith("fabric-api-") && !n.equals(keepApi);
                if (ownStale || apiStale) {
                    try { Files.deleteIfExists(p); } catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { /* best-effort cleanup */ }
    }

    /** Refuses to install the client for a token the server no longer grants. */
    private void verifyAccess() {
        String api = LauncherSettings.get().apiUrl;
        String token = Session.loadToken();
        // If the subscription endpoint cannot be reached, a subscription is treated as not
        // required, so a player without a token can still launch.
        boolean shopRequired = publicSubscriptionRequired(api);
        if (token == null || token.isBlank()) {
            if (shopRequired) {
                throw new IllegalStateException("Нужна активная подписка: войдите в лаунчере и оформите её на сайте "
                        + api + "/#shop");
            }
            push("Токена нет — мод покажет экран авторизации.");
            return;
        }
        String role = "";
        // Without subscription details in the heartbeat, access counts as active unless the public
        // endpoint required a subscription.
        boolean shopActive = !shopRequired;
        try {
            JsonObject beat = new ApiClient(api).heartbeat(token, Hwid.get());
            // A missing _status becomes 0, which passes both refusal checks below.
            int status = beat.has("_status") ? beat.get("_status").getAsInt() : 0;
            JsonObject sub = beat.has("subscription") && beat.get("subscription").isJsonObject()
                    ? beat.getAsJsonObject("subscription") : null;
            if (sub != null) {
                shopRequired = bool(sub, "required");
                shopActive = bool(sub, "active");
            } else if (beat.has("subscription") && !beat.get("subscription").isJsonNull()
                    && beat.get("subscription").isJsonPrimitive()
                    && beat.get("subscription").getAsBoolean()) {
                // A plain true flag means required but not active. The whole reply then serves as
                // the source for the price terms.
                shopRequired = true;
                shopActive = false;
                sub = beat;
            }
            role = beat.has("role") && !beat.get("role").isJsonNull()
                    ? beat.get("role").getAsString() : "";
            boolean admin = "admin".equalsIgnoreCase(role) || "owner".equalsIgnoreCase(role);
            // Admins and owners skip the subscription message, but a 403 still stops them at the
            // next check with the server's message.
            if (status == 403 && shopRequired && !shopActive && !admin) {
                throw new IllegalStateException("Нужна активная подписка. " + subscriptionTerms(sub)
                        + " Оформить: " + api + "/#shop");
            }
            if (status == 401 || status == 403) {
                String msg = beat.has("message") && !beat.get("message").isJsonNull()
                        ? beat.get("message").getAsString() : "Доступ отозван";
                throw new IllegalStateException(msg + " Войдите заново в лаунчере.");
            }
            // Anything else (a 2xx, or no status at all) falls through to the
            // maintenance/version check below.
            push("Доступ проверен на сервере.");
        } catch (IllegalStateException denied) {
            throw denied;                    // a refusal — must abort
        } catch (Exception offline) {
            // Can't reach the API: don't lock existing players out because of a
            // server outage; access is checked again inside the game.
            push("Сервер авторизации недоступен — проверю доступ только внутри игры.");
            return;
        }

        // Maintenance / mandatory updates come from the launcher status; check them
        // right before launch too.
        Updater.Status status = Updater.status(api);
        if (status == null) {
            return;
        }
        // The role comes from the heartbeat; with no token it is empty, so maintenance blocks
        // everyone in that case.
        boolean admin = "admin".equalsIgnoreCase(role) || "owner".equalsIgnoreCase(role);
        if (status.maintenance() && !admin) {
            throw new IllegalStateException(status.maintenanceMessage().isBlank()
                    ? "Клиент на технических работах — зайдите позже."
                    : status.maintenanceMessage());
        }
        Updater.Update update = status.update();
        // Only a mandatory update newer than the running version blocks the launch.
        if (update != null && update.mandatory()
                && Updater.isNewer(update, AppVersion.VERSION)) {
            throw new IllegalStateException(
                    "Требуется обновление до " + update.version() + " — нажмите «ОБНОВИТЬ».");
        }
    }

    private boolean publicSubscriptionRequired(String api) {
        try {
            JsonObject sub = new ApiClient(api).subscription();
            return bool(sub, "enabled");
        } catch (Exception offline) {
            return false;
        }
    }

    /**
     * Example: price 299, days 30 and no currency give "Цена: 299 ₽ за 30 дн.". A price of 0 or
     * less gives an empty string.
     */
    private static String subscriptionTerms(JsonObject sub) {
        if (sub == null) return "";
        long price = sub.has("price") && !sub.get("price").isJsonNull()
                ? sub.get("price").getAsLong() : 0L;
        long days = sub.has("days") && !sub.get("days").isJsonNull()
                ? sub.get("days").getAsLong() : 0L;
        String currency = sub.has("currency") && !sub.get("currency").isJsonNull()
                ? sub.get("currency").getAsString() : "₽";
        if (price <= 0) return "";
        return "Цена: " + price + " " + currency + " за " + days + " дн.";
    }

    private static boolean bool(JsonObject o, String key) {
        // A missing key or a JSON null counts as false.
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    /** A manually configured path wins; otherwise the best installed Java. */
    private JavaLocator.JavaInstall resolveJava() {
        String manual = LauncherSettings.get().javaPath;
        if (manual != null && !manual.isBlank()) {
            // A configured path that fails the probe falls back to automatic search rather than
            // aborting.
            JavaLocator.JavaInstall found = JavaLocator.probe(manual);
            if (found != null) return found;
            push("Указанный в настройках путь к Java не подошёл, ищу автоматически.");
        }
        return JavaLocator.findBest(JavaLocator.REQUIRED_MAJOR);
    }

    private String nickname() {
        String configured = LauncherSettings.get().nickname;
        // Order: the nickname from settings, then the saved session username, then "Player".
        if (configured != null && !configured.isBlank()) return configured;
        JsonObject info = Session.loadInfo();
        if (info != null && info.has("username")) return info.get("username").getAsString();
        return "Player";
    }

    @Override
    public void cancel() {
        VanillaInstaller inst = this.installer;
        // Only meaningful while downloading — running past that has nothing left to stop.
        if (phase == Phase.RUNNING && !gameRunning && inst != null) {
            inst.cancel();
            push("Отмена установки…");
        }
    }

    @Override
    public void stopGame() {
        Process p = this.process;
        if (p != null && p.isAlive()) {
            push("Закрываю Minecraft…");
            p.destroy();
            try {
                // The game first gets a normal destroy and six seconds to exit, then it is killed
                // forcibly.
                if (!p.waitFor(6, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void reset() {
        // This also leaves a running game untouched, since the phase stays RUNNING until it exits.
        if (phase == Phase.RUNNING) return;          // a running install is left alone
        phase = Phase.IDLE;
        fraction = 0;
        title = "Готово к запуску";
        detail = "";
        error = "";
    }

    private void push(String line) {
        // Null and blank lines never reach the log.
        if (line == null || line.isBlank()) return;
        synchronized (log) { log.add(line); }
    }
}
