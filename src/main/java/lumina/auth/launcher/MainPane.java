/*
 * The main launcher screen. The constructor builds the header, the play card, the progress card,
 * the log and the footer. It then starts a background Java lookup, a 150 ms poll of the installer
 * and an update check. Background threads gather the update status and the live account data (role
 * and subscription), then hand the results back to the FX thread. The FX thread stores them in
 * volatile fields and refreshes the banners. The poll and onPlay read those same fields to decide
 * what the play button says and does: close, blocked, update, cancel, retry or start.
 */
package lumina.auth.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import lumina.auth.Hwid;

/**
 * «Игра»: шапка с аккаунтом и версией, карточка с кнопкой запуска, карточка прогресса,
 * журнал и нижняя строка.
 *
 * <p>При открытии проверяются обновления и статус сервера вместе с live-данными аккаунта:
 * при тех. работах запуск закрыт для всех, кроме admin/owner; без активной подписки запуск
 * тоже закрыт. Если есть обновление лаунчера, кнопка рядом со статусом предлагает обновить его.
 */
public final class MainPane extends VBox {

    /**
     * Supplies apiUrl, gameDir, nickname and version; the same object is read again on every
     * action, so later changes are picked up.
     */
    private final LauncherSettings settings;
    /**
     * Install and game process state; poll reads its phase, log and progress, and onPlay starts,
     * cancels, resets or stops it.
     */
    private final GameInstaller installer;

    private final Label accountLine = new Label();
    private final Label versionLine = new Label();
    private final Label updateLine = new Label("Проверяю обновления…");
    private final Label maintenanceLine = new Label();
    private final Label subscriptionLine = new Label();
    private final Button updateButton = new Button("Проверить обновления");
    private final Button playButton = new Button("ИГРАТЬ");
    private final ProgressBar progress = new ProgressBar(0);
    private final Label stateTitle = new Label("Готово к запуску");
    private final Label stateDetail = new Label("");
    private final Label percent = new Label("");
    private final LogPane logPane = new LogPane();
    /**
     * Shown while the installer is not IDLE; poll toggles only its visibility, and its managed
     * flag follows that.
     */
    private final VBox progressCard = new VBox(10);

    /**
     * Client update newer than AppVersion.VERSION, or null; cleared after a successful install so
     * the button returns to play.
     */
    private volatile Updater.Update available;
    /**
     * Launcher update newer than AppVersion.LAUNCHER_VERSION, or null; when set it takes priority
     * over everything except closing a running game.
     */
    private volatile Updater.Update launcherUpdate;
    /**
     * True while either download runs; blocks new update checks and a second install, and poll
     * keeps the play button disabled.
     */
    private volatile boolean updating;
    /**
     * Keeps a second check from starting while one is in flight; reset on the FX thread before any
     * result is applied.
     */
    private volatile boolean checkingUpdates;
    /**
     * Last maintenance flag from the status endpoint; keeps its old value when the status request
     * fails.
     */
    private volatile boolean maintenance;
    private volatile String maintenanceMessage = "";
    /**
     * Role from the last heartbeat; only replaced by a non-blank value, so a response without a
     * role keeps the earlier one.
     */
    private volatile String serverRole;
    private volatile boolean subscriptionRequired;
    /**
     * Starts as true and subscriptionRequired starts as false, so nothing is blocked until live
     * data says otherwise.
     */
    private volatile boolean subscriptionActive = true;
    /**
     * Paid-until time in epoch seconds; 0 means no date is shown.
     */
    private volatile long subscriptionUntil;
    private volatile int subscriptionPrice;
    private volatile int subscriptionDays;
    /**
     * Replaced only by a non-blank currency from the server.
     */
    private volatile String subscriptionCurrency = "₽";

    public MainPane(LauncherSettings settings, GameInstaller installer) {
        this.settings = settings;
        this.installer = installer;

        setSpacing(16);
        setPadding(new Insets(4, 22, 20, 6));

        // --- шапка ---
        Label title = new Label("Играть");
        title.getStyleClass().add("h1");
        versionLine.getStyleClass().add("muted");
        accountLine.getStyleClass().add("tiny");
        VBox header = new VBox(2, title, versionLine, accountLine);

        // --- hero-карточка: приветствие + кнопка запуска ---
        playButton.getStyleClass().add("btn-play");
        // Keeps the play button from shrinking below its preferred width when the spacer competes
        // for room.
        playButton.setMinWidth(Region.USE_PREF_SIZE);
        playButton.setOnAction(e -> onPlay());

        VBox heroText = new VBox(4,
                styled(new Label(AppVersion.NAME), "h2"),
                styled(new Label(
                        "Minecraft 1.21.11  ·  Fabric 0.19.5"), "muted"),
                styled(new Label("Скачиваются ванильные файлы, Fabric API и клиент Lumina; "
                        + "игра доступна по подписке."), "tiny"));
        updateLine.getStyleClass().add("tiny");
        updateButton.getStyleClass().add("btn-ghost-sm");
        updateButton.setOnAction(e -> onUpdateButton());
        HBox updateRow = new HBox(8, updateLine, updateButton);
        updateRow.setAlignment(Pos.CENTER_LEFT);
        heroText.getChildren().add(updateRow);
        maintenanceLine.getStyleClass().add("tiny");
        maintenanceLine.getStyleClass().add("warn");
        maintenanceLine.setWrapText(true);
        maintenanceLine.setVisible(false);
        // Unmanaged as well as hidden, so the empty banner takes no space in the card until
        // applyMaintenance shows it.
        maintenanceLine.setManaged(false);
        heroText.getChildren().add(maintenanceLine);
        subscriptionLine.getStyleClass().add("tiny");
        subscriptionLine.setWrapText(true);
        subscriptionLine.setVisible(false);
        subscriptionLine.setManaged(false);
        heroText.getChildren().add(subscriptionLine);

        Region heroSpacer = new Region();
        HBox.setHgrow(heroSpacer, Priority.ALWAYS);
        HBox hero = new HBox(16, heroText, heroSpacer, playButton);
        hero.setAlignment(Pos.CENTER_LEFT);
        hero.getStyleClass().add("card");

        // --- карточка прогресса (появляется во время установки) ---
        stateTitle.getStyleClass().add("h2");
        stateDetail.getStyleClass().add("muted");
        percent.getStyleClass().add("muted");
        Region stateSpacer = new Region();
        HBox.setHgrow(stateSpacer, Priority.ALWAYS);
        HBox stateRow = new HBox(10, stateTitle, stateSpacer, percent);
        stateRow.setAlignment(Pos.CENTER_LEFT);
        progress.setMaxWidth(Double.MAX_VALUE);
        progressCard.getChildren().addAll(stateRow, stateDetail, progress);
        progressCard.getStyleClass().add("card");
        progressCard.setPadding(new Insets(14, 18, 16, 18));
        progressCard.setVisible(false);
        // Binding managed to visible collapses the card's space whenever poll hides it.
        progressCard.managedProperty().bind(progressCard.visibleProperty());

        // --- журнал ---
        VBox.setVgrow(logPane, Priority.ALWAYS);
        logPane.setVisible(true);

        // --- нижняя строка ---
        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        Label javaLine = new Label("Java: определяется…");
        javaLine.getStyleClass().add("tiny");
        Label gameDirLine = new Label(settings.gameDir);
        gameDirLine.getStyleClass().add("tiny");
        HBox footer = new HBox(12, javaLine, footerSpacer, gameDirLine);

        getChildren().addAll(header, hero, progressCard, logPane, footer);

        accountLine.setText("аккаунт: " + (settings.nickname != null && !settings.nickname.isBlank()
                ? settings.nickname : "не выбран"));
        versionLine.setText("версия " + settings.version);

        // The lookup runs off the FX thread; its result is applied through runLater because JavaFX
        // nodes may only be changed on the FX thread.
        Thread javaProbe = new Thread(() -> {
            JavaLocator.JavaInstall java = JavaLocator.findBest(JavaLocator.REQUIRED_MAJOR);
            Platform.runLater(() -> {
                if (java == null) {
                    javaLine.setText("Java: не найдена (нужна 21)");
                    javaLine.getStyleClass().setAll("tiny", "err");
                    logPane.error("Java не найдена. Нужна Java 21 — в настройках есть кнопка "
                            + "«Скачать Java 21».");
                } else {
                    javaLine.setText("Java: " + java.shortLabel());
                    // An older Java is still shown and logged as found, with an added warning; it
                    // does not stop the launch here.
                    if (java.major() < JavaLocator.REQUIRED_MAJOR) {
                        javaLine.getStyleClass().setAll("tiny", "warn");
                        logPane.warn("Найдена Java " + java.version() + ", а нужна 21 — игра "
                                + "может не запуститься.");
                    }
                    logPane.info("Найдена Java " + java.version() + " (" + java.source() + ")");
                }
            });
        }, "lumina-java");
        // Daemon threads do not keep the JVM alive after the window closes.
        javaProbe.setDaemon(true);
        javaProbe.start();

        // Опрос состояния установщика каждые 150 мс.
        Timeline poll = new Timeline(new KeyFrame(Duration.millis(150), e -> poll()));
        poll.setCycleCount(Timeline.INDEFINITE);
        poll.play();

        // Проверка обновлений при открытии лаунчера — рядом с кнопкой «Играть».
        checkUpdates();
    }

    /** Фоновая проверка обновлений и live-статуса сервера. */
    void checkUpdates() {
        // Skips the call when a check or a download is already running, instead of queuing it.
        if (checkingUpdates || updating) return;
        checkingUpdates = true;
        updateLine.setText("Проверяю обновления…");
        updateLine.getStyleClass().setAll("tiny", "muted");
        Thread t = new Thread(() -> {
            Updater.Status status = Updater.status(settings.apiUrl);
            Live live = fetchLive();
            Platform.runLater(() -> {
                // Reset first so that the early returns below still allow the next check.
                checkingUpdates = false;
                // Live data is applied before the status null check, so subscription and role
                // still refresh when the update server is down; a null live result keeps the
                // previous values.
                if (live != null) {
                    if (live.role() != null && !live.role().isBlank()) serverRole = live.role();
                    subscriptionRequired = live.required();
                    subscriptionActive = live.active();
                    subscriptionUntil = live.until();
                    subscriptionPrice = live.price();
                    subscriptionDays = live.days();
                    if (live.currency() != null && !live.currency().isBlank()) {
                        subscriptionCurrency = live.currency();
                    }
                    applySubscription();
                }
                // With no status, the maintenance, available and launcherUpdate values from the
                // previous check stay as they were.
                if (status == null) {
                    updateLine.setText("Сервер обновлений недоступен — играете на своей "
                            + "версии.");
                    updateLine.getStyleClass().setAll("tiny", "warn");
                    return;
                }
                maintenance = status.maintenance();
                maintenanceMessage = status.maintenanceMessage() == null
                        ? "" : status.maintenanceMessage();
                applyMaintenance();

                Updater.Update found = status.update();
                // Only a strictly newer release counts; for example, a found version equal to the
                // running one leaves available null and the button on play.
                available = Updater.isNewer(found, AppVersion.VERSION) ? found : null;
                Updater.Update launcherFound = status.launcher();
                launcherUpdate = Updater.isNewer(launcherFound, AppVersion.LAUNCHER_VERSION)
                        ? launcherFound : null;

                if (available != null) logPane.info("Доступно обновление клиента: "
                        + available.title());
                // A launcher update replaces the status line and returns early, so a pending
                // client update then only shows up in the log.
                if (launcherUpdate != null) {
                    updateButton.setText("Обновить лаунчер");
                    updateLine.setText("Доступно обновление лаунчера "
                            + launcherUpdate.version()
                            + (launcherUpdate.mandatory() ? " — обязательно" : ""));
                    updateLine.getStyleClass().setAll("tiny", "ok");
                    logPane.info("Доступно обновление лаунчера: " + launcherUpdate.title());
                    return;
                }
                // Restores the button text that an earlier check may have changed to the launcher
                // label.
                updateButton.setText("Проверить обновления");

                if (available != null) {
                    updateLine.setText("Доступно обновление " + available.title()
                            + (available.mandatory() ? " — обязательно" : ""));
                    updateLine.getStyleClass().setAll("tiny", "ok");
                } else {
                    updateLine.setText("Версия клиента " + AppVersion.VERSION + " актуальна.");
                    updateLine.getStyleClass().setAll("tiny", "muted");
                    logPane.info("Обновлений нет: версия " + AppVersion.VERSION
                            + " актуальна.");
                }
            });
        }, "lumina-update-check");
        t.setDaemon(true);
        t.start();
    }

    /** Показать баннер тех. работ / снять его. */
    private void applyMaintenance() {
        // Hides and unmanages the banner, so it takes no space when maintenance ends.
        if (!maintenance) {
            maintenanceLine.setVisible(false);
            maintenanceLine.setManaged(false);
            return;
        }
        String msg = maintenanceMessage.isBlank()
                ? "Клиент на технических работах — зайдите позже."
                : "Тех. работы: " + maintenanceMessage;
        // The suffix depends on the role, so admins and owners see that the launch stays open for
        // them.
        msg += maintenanceBlocks()
                ? "  Запуск игры временно закрыт."
                : "  Вам как администратору запуск оставлен.";
        maintenanceLine.setText(msg);
        maintenanceLine.setVisible(true);
        maintenanceLine.setManaged(true);
    }

    /** Блокировать ли запуск игры: тех. работы активны и текущий пользователь — не admin/owner. */
    private boolean maintenanceBlocks() {
        // Both admin roles bypass maintenance only; the subscription check in onPlay and poll
        // still applies to them.
        return maintenance && !isAdminRole(currentRole());
    }

    /**
     * Prefers the live heartbeat role, then the role stored in the saved session info, and
     * otherwise returns an empty string, which isAdminRole treats as a normal user.
     */
    private String currentRole() {
        String role = serverRole;
        if (role != null && !role.isBlank()) return role;
        JsonObject info = Session.loadInfo();
        return info != null && info.has("role") && !info.get("role").isJsonNull()
                ? info.get("role").getAsString() : "";
    }

    /**
     * Case-insensitive, so "Admin" and "OWNER" both match; a null role matches neither.
     */
    private static boolean isAdminRole(String role) {
        return "admin".equalsIgnoreCase(role) || "owner".equalsIgnoreCase(role);
    }

    /** Live-данные аккаунта: роль и состояние подписки. */
    private record Live(String role, boolean required, boolean active, long until,
                        int price, int days, String currency) {}

    /** Live-состояние подписки и роли через heartbeat; без токена или при ошибке — null. */
    private Live fetchLive() {
        String token = Session.loadToken();
        if (token == null || token.isBlank()) return null;
        try {
            JsonObject response = new ApiClient(settings.apiUrl).heartbeat(token, Hwid.get());
            String role = response.has("role") && !response.get("role").isJsonNull()
                    ? response.get("role").getAsString() : null;
            // With no subscription key, these defaults mean not required and active, so nothing is
            // blocked.
            boolean required = false;
            boolean active = true;
            long until = 0;
            int price = 0;
            int days = 0;
            // Reads the current volatile currency as the fallback, so an absent currency keeps the
            // last known one.
            String currency = subscriptionCurrency;
            if (response.has("subscription") && !response.get("subscription").isJsonNull()) {
                JsonElement sub = response.get("subscription");
                if (sub.isJsonObject()) {
                    JsonObject object = sub.getAsJsonObject();
                    required = bool(object, "required");
                    // A missing "active" reads as false; for example, {"required":true} yields
                    // required and inactive, which blocks the launch.
                    active = bool(object, "active");
                    until = number(object, "until");
                    // The long is narrowed to int; numbers outside the int range wrap.
                    price = (int) number(object, "price");
                    days = (int) number(object, "days");
                    String c = string(object, "currency");
                    if (!c.isBlank()) currency = c;
                } else if (sub.getAsBoolean()) {
                    // Логическое true: подписка нужна и не активна, условия лежат в корне ответа.
                    required = true;
                    active = false;
                    until = number(response, "until");
                    price = (int) number(response, "price");
                    days = (int) number(response, "days");
                    String c = string(response, "currency");
                    if (!c.isBlank()) currency = c;
                }
            }
            return new Live(role, required, active, until, price, days, currency);
        } catch (Exception ignored) {
            // Ошибка запроса — live-данных нет.
            return null;
        }
    }

    /**
     * A missing or JSON-null key gives false; a value of another type makes Gson throw, and
     * fetchLive catches that.
     */
    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() && json.get(key).getAsBoolean();
    }

    /**
     * A missing or null key gives 0, which the callers read as no date or no price.
     */
    private static long number(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : 0;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    /**
     * Only blocks when the server said a subscription is required and it is not active.
     */
    private boolean subscriptionBlocks() {
        return subscriptionRequired && !subscriptionActive;
    }

    /**
     * Must run on the FX thread; it shows the line only when a subscription is required, green
     * when active and red when not.
     */
    private void applySubscription() {
        if (!subscriptionRequired) {
            subscriptionLine.setVisible(false);
            subscriptionLine.setManaged(false);
            return;
        }
        if (subscriptionActive) {
            // An until of 0 gives the undated text.
            subscriptionLine.setText(subscriptionUntil > 0
                    ? "Подписка активна до " + dateText(subscriptionUntil) + "."
                    : "Подписка активна.");
            subscriptionLine.getStyleClass().setAll("tiny", "ok");
        } else {
            subscriptionLine.setText("Подписка не оформлена или истекла. "
                    + subscriptionTerms() + " Оформить: " + settings.apiUrl + "/#shop");
            subscriptionLine.getStyleClass().setAll("tiny", "err");
        }
        subscriptionLine.setVisible(true);
        subscriptionLine.setManaged(true);
    }

    /**
     * A price of 0 or less falls back to a generic hint. Otherwise, for example, price 299 with
     * days 30 and currency ₽ gives "Цена: 299 ₽ за 30 дн.".
     */
    private String subscriptionTerms() {
        if (subscriptionPrice <= 0) return "Оформите её на сайте.";
        return "Цена: " + subscriptionPrice + " " + subscriptionCurrency
                + " за " + subscriptionDays + " дн.";
    }

    /**
     * Takes seconds, not milliseconds, and formats in the machine's time zone, so the shown day
     * can differ between zones.
     */
    private static String dateText(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    /** Кнопка рядом со статусом: лаунчер — перезапуск, иначе ручная проверка обновлений. */
    private void onUpdateButton() {
        // The update button's label and action both follow launcherUpdate, so the button always
        // does what it says.
        if (launcherUpdate != null) {
            installLauncherUpdate();
            return;
        }
        checkUpdates();
    }

    /** Скачать и применить обновление; по готовности кнопка снова станет «ИГРАТЬ». */
    private void installUpdate() {
        // A local copy, so the worker and the messages use one update even if a later check
        // replaces the field.
        Updater.Update update = available;
        // Returns when there is nothing to install or another download is running; this is reached
        // only through onPlay.
        if (update == null || updating) return;
        updating = true;
        updateLine.setText("Скачиваю обновление " + update.version() + "…");
        updateLine.getStyleClass().setAll("tiny", "muted");
        playButton.setText("ОБНОВЛЯЮ…");
        playButton.setDisable(true);
        Thread t = new Thread(() -> {
            try {
                Updater.download(update, settings.apiUrl,
                        line -> Platform.runLater(() -> logPane.info(line)));
                Platform.runLater(() -> {
                    updating = false;
                    // Clearing available makes the next poll show play instead of update.
                    available = null;
                    playButton.setDisable(false);
                    updateLine.setText("Обновление " + update.version()
                            + " установлено — можно играть.");
                    updateLine.getStyleClass().setAll("tiny", "ok");
                });
            } catch (Exception e) {
                // On failure available is kept, so the next press of the button tries the download
                // again.
                Platform.runLater(() -> {
                    updating = false;
                    playButton.setDisable(false);
                    updateLine.setText("Не удалось обновить: " + e.getMessage());
                    updateLine.getStyleClass().setAll("tiny", "err");
                    logPane.error("Обновление не установлено: " + e.getMessage());
                });
            }
        }, "lumina-update");
        t.setDaemon(true);
        t.start();
    }

    /** Скачать обновление лаунчера и перезапустить его вместо текущего процесса. */
    private void installLauncherUpdate() {
        // A local copy for the same reason as in installUpdate; an early return leaves the UI
        // untouched.
        Updater.Update update = launcherUpdate;
        if (update == null || updating) return;
        updating = true;
        updateLine.setText("Скачиваю лаунчер " + update.version() + "…");
        updateLine.getStyleClass().setAll("tiny", "muted");
        // Both buttons stay disabled until the process exits or the download fails, so no second
        // download or game start can begin.
        updateButton.setDisable(true);
        playButton.setDisable(true);
        Thread t = new Thread(() -> {
            try {
                Updater.applyLauncher(update, settings.apiUrl,
                        line -> Platform.runLater(() -> logPane.info(line)));
                // If applying or restarting throws, the catch below re-enables the buttons and the
                // app keeps running.
                Updater.restartWithUpdate();
                Platform.runLater(() -> {
                    logPane.info("Лаунчер закроется и запустится заново — уже с версией "
                            + update.version() + ".");
                    updateLine.setText("Лаунчер перезапустится с версии "
                            + update.version() + "…");
                    updateLine.getStyleClass().setAll("tiny", "ok");
                    // Ends the FX application after the restart has been requested, so the new
                    // launcher takes over.
                    Platform.exit();
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    // Clears updating and re-enables both buttons, so the user can press the
                    // button to try again.
                    updating = false;
                    updateButton.setDisable(false);
                    playButton.setDisable(false);
                    updateLine.setText("Не удалось обновить лаунчер: " + e.getMessage());
                    updateLine.getStyleClass().setAll("tiny", "err");
                    logPane.error("Лаунчер не обновлён: " + e.getMessage());
                });
            }
        }, "lumina-launcher-update");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds the class and returns the same label, so labels can be built inline inside a layout
     * call.
     */
    private static Label styled(Label label, String styleClass) {
        label.getStyleClass().add(styleClass);
        return label;
    }

    /**
     * Gives other screens the same log, so their messages appear in this journal.
     */
    public LogPane log() {
        return logPane;
    }

    /**
     * Uses the same blank and null fallback as the constructor, so an empty nickname shows the
     * not-chosen text.
     */
    public void setAccount(String nickname) {
        accountLine.setText("аккаунт: " + (nickname != null && !nickname.isBlank()
                ? nickname : "не выбран"));
    }

    public void setVersion(String version) {
        versionLine.setText("версия " + version);
    }

    /**
     * The order of checks matters. Closing a running game comes first and is never blocked; then
     * maintenance, subscription, launcher update and client update are checked, and only then does
     * the installer act.
     */
    private void onPlay() {
        if (installer.gameRunning()) {           // игра запущена → кнопка стала «ЗАКРЫТЬ ИГРУ»
            installer.stopGame();
            return;
        }
        // Тех. работы закрывают запуск игры для всех, кроме admin/owner; без активной подписки
        // запуск тоже закрыт.
        if (maintenanceBlocks()) {
            logPane.warn(maintenanceMessage.isBlank()
                    ? "Клиент на технических работах — запуск закрыт."
                    : "Тех. работы: " + maintenanceMessage);
            return;
        }
        if (subscriptionBlocks()) {
            logPane.warn("Без активной подписки игру скачать и запустить нельзя. "
                    + subscriptionTerms() + " Оформить: " + settings.apiUrl + "/#shop");
            return;
        }
        // Any pending launcher update, mandatory or not, is installed here instead of starting the
        // game; only the log text differs.
        if (launcherUpdate != null) {             // лаунчер должен обновиться до игры
            logPane.warn(launcherUpdate.mandatory()
                    ? "Сначала нужно обновить лаунчер до версии " + launcherUpdate.version() + "."
                    : "Обновляю лаунчер до версии " + launcherUpdate.version()
                            + " — после перезапуска играйте.");
            installLauncherUpdate();
            return;
        }
        // A client update is offered only while the installer is IDLE, so it never interrupts a
        // running install.
        if (available != null && installer.phase() == GameInstaller.Phase.IDLE) {
            installUpdate();                     // единая кнопка «ОБНОВИТЬ» до установки
            return;
        }
        // RUNNING cancels; DONE resets and then starts again; IDLE and FAILED start with the
        // configured version.
        switch (installer.phase()) {
            case RUNNING -> installer.cancel();
            case DONE -> { installer.reset(); installer.start(settings.version); }
            default -> installer.start(settings.version);
        }
    }

    /** Периодический опрос состояния установщика (вызывается с FX-потока). */
    private void poll() {
        // The installer's log is drained on each tick, so each queued line is logged once.
        for (String line : installer.drainLog()) logPane.info(line);
        switch (installer.phase()) {
            case RUNNING -> {
                progressCard.setVisible(true);
                stateTitle.setText(installer.title());
                stateDetail.setText(installer.detail());
                // Game running is reported within RUNNING; the button then closes the game and the
                // bar stays full.
                if (installer.gameRunning()) {
                    stateDetail.getStyleClass().setAll("muted");
                    playButton.setText("ЗАКРЫТЬ ИГРУ");
                    progress.setProgress(1.0);
                    percent.setText("");
                } else {
                    stateDetail.getStyleClass().setAll("muted");
                    playButton.setText("ОТМЕНА");
                    progress.setProgress(installer.fraction());
                    // Rounds the fraction to a whole percent; for example, 0.425 becomes 42.5,
                    // which rounds to 43%.
                    percent.setText(Math.round(installer.fraction() * 100.0) + "%");
                }
            }
            case DONE -> {
                progressCard.setVisible(true);
                stateDetail.getStyleClass().setAll("muted");
                playButton.setText("ИГРАТЬ");
                progress.setProgress(1.0);
                stateTitle.setText(installer.title());
                stateDetail.setText(installer.detail());
                percent.setText("");
            }
            // FAILED puts the installer's error into the detail line in red, and onPlay's default
            // branch restarts the install.
            case FAILED -> {
                progressCard.setVisible(true);
                playButton.setText("ПОВТОРИТЬ");
                stateTitle.setText(installer.title());
                stateDetail.setText(installer.error());
                stateDetail.getStyleClass().setAll("err");
            }
            // Only this branch recomputes the blocked state and the disabled flag. A missing
            // subscription wins over maintenance for the texts, so with both active the button
            // reads "НУЖНА ПОДПИСКА".
            default -> {   // IDLE
                progressCard.setVisible(false);
                boolean subs = subscriptionBlocks();
                boolean blocked = maintenanceBlocks() || subs;
                playButton.setText(blocked
                        ? (subs ? "НУЖНА ПОДПИСКА" : "ТЕХ. РАБОТЫ")
                        : (available != null
                                ? "ОБНОВИТЬ" : "ИГРАТЬ"));
                // Disabled while downloading or blocked; onPlay also checks both blocks in case it
                // is reached anyway.
                playButton.setDisable(updating || blocked);
                progress.setProgress(0);
                stateTitle.setText(blocked
                        ? (subs ? "Нужна подписка" : "Технические работы")
                        : "Готово к запуску");
                stateDetail.setText(blocked
                        ? (subs
                        ? "Клиент работает по подписке — оформите её на сайте: "
                        + settings.apiUrl + "/#shop"
                        : (maintenanceMessage.isBlank() ? "" : maintenanceMessage))
                        : "");
                stateDetail.getStyleClass().setAll("muted");
                percent.setText("");
            }
        }
    }
}
