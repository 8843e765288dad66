/*
 * Drives real launcher windows on the FX thread against a local Lumina server stub: sign-in,
 * sign-out, account status, maintenance, update offers, settings, version choice and log
 * collection. Each test starts with the session file and launcher.json removed and the shared
 * settings pointed at the stub. The helpers schedule actions with Platform.runLater and block for
 * the result. They then poll every showing window's node tree until a node matches or 20 seconds
 * pass. The FX toolkit is started once for the whole class and kept running after windows close.
 */
package lumina.auth.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lumina.stubs.LuminaServerStub;

/**
 * Окна лаунчера под Xvfb: LauncherApp запускается так же, как из Main, против заглушки
 * сервера Lumina; узлы ищутся по тексту и style class, нажатия — fire() и события мыши.
 */
class LauncherAppTest {

    /**
     * Seconds in one day; now() is also in epoch seconds, so now() + DAY marks an account as paid
     * for one more day.
     */
    private static final long DAY = 86400;

    /**
     * JUnit supplies a fresh temporary folder to each test, and it is passed to the stub as its
     * data folder.
     */
    @TempDir
    Path data;

    private LuminaServerStub stub;
    private Stage stage;

    @BeforeAll
    static void startFx() throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        Platform.startup(ready::countDown);
        Platform.setImplicitExit(false);
        ready.await();
    }

    @BeforeEach
    void freshState() throws Exception {
        // The stub is built with port 0, and its real port is read back through stub.port() below.
        stub = new LuminaServerStub(data, 0);
        // The session file and launcher.json sit under Session.DIR, not in the temporary folder.
        // They are removed here so that a login or settings file from an earlier test cannot skip
        // the sign-in screen.
        Session.clear();
        Files.deleteIfExists(launcherJson());
        // LauncherSettings.get() returns one shared object, so every field a test may change is
        // reset here.
        LauncherSettings s = LauncherSettings.get();
        s.apiUrl = "http://127.0.0.1:" + stub.port();
        s.nickname = "";
        s.javaPath = "";
        s.ramMb = 0;
        s.version = "1.21.11";
    }

    @AfterEach
    void close() throws Exception {
        if (stage != null) run(stage::close);
        stub.stop();
    }

    /**
     * Empty password is refused locally, a wrong one stores no session, and the right one opens
     * the main screen.
     */
    @Test
    void signInRefusesEmptyAndWrongThenOpensMainScreen() throws Exception {
        open();
        TextField login = field("Логин"::equals);
        TextField password = field("Пароль"::equals);
        Button enter = button("Войти");

        // Пустой пароль: отказ с сообщением, на сервер (здесь — голый сокет) ничего не уходит.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LauncherSettings.get().apiUrl = "http://127.0.0.1:" + probe.getLocalPort();
            run(() -> {
                login.setText("player");
                enter.fire();
            });
            label("Введите логин и пароль."::equals);
            // accept returns as soon as any connection arrives. Timing out after 1.5 s shows the
            // refusal happened without a request.
            probe.setSoTimeout(1500);
            assertThrows(SocketTimeoutException.class, probe::accept, "запрос ушёл на сервер");
        }
        // Restores the stub address for the remaining sign-in attempts.
        LauncherSettings.get().apiUrl = "http://127.0.0.1:" + stub.port();

        run(() -> {
            password.setText("wrong");
            enter.fire();
        });
        label("Неверный логин или пароль"::equals);
        assertNull(Session.loadToken());

        run(() -> {
            password.setText("player123");
            enter.fire();
        });
        // The account label appears only on the main screen, so waiting for it confirms the
        // sign-in went through.
        label("аккаунт: player"::equals);
        assertEquals("player", await(Label.class, l -> l.getStyleClass().contains("account-name")).getText());
        assertEquals("user", await(Label.class, l -> l.getStyleClass().contains("account-role")).getText());
        assertNotNull(Session.loadToken());
        assertEquals("player", Session.loadInfo().get("username").getAsString());
    }

    @Test
    void accountChipSignsOut() throws Exception {
        signIn("player", "player123");
        // The account chip is a plain node without fire(), so it is clicked with a mouse event.
        click(await(Node.class, n -> n.getStyleClass().contains("account")));
        button("Войти");
        assertNull(Session.loadToken());
        label("не авторизован"::equals);
    }

    @Test
    void unpaidAccountNeedsSubscription() throws Exception {
        signIn("player", "player123"); // статус аккаунта приходит сразу после входа
        // The stub's player is unpaid unless setPaid is called, so the play button shows the
        // subscription text and stays disabled.
        assertTrue(button("НУЖНА ПОДПИСКА").isDisabled());
    }

    @Test
    void maintenanceStopsPaidUserButNotPaidAdmin() throws Exception {
        stub.setPaid("player", now() + DAY);
        stub.setPaid("admin", now() + DAY);
        stub.setMaintenance(true, "Обновляем сервер");

        signIn("player", "player123");
        // Reopening with the session saved by signIn goes straight to the main screen.
        open(); // сохранённая сессия: сразу главный экран, статус — с сервера
        assertTrue(button("ТЕХ. РАБОТЫ").isDisabled());

        signIn("admin", "admin123");
        open();
        label(t -> t.contains("Вам как администратору запуск оставлен"));
        Thread.sleep(400); // пара опросов кнопки (каждые 150 мс)
        // The button is still enabled after several refreshes.
        assertFalse(button("ИГРАТЬ").isDisabled());
    }

    @Test
    void newerClientOnServerOffersUpdate() throws Exception {
        stub.setPaid("player", now() + DAY);
        Files.write(data.resolve("Lumina-" + AppVersion.VERSION + ".1.jar"), new byte[]{1, 2, 3});
        signIn("player", "player123");
        open();
        // Waiting for the enabled state, not just the text, because the text alone does not show
        // that an update can start.
        await(Button.class, b -> "ОБНОВИТЬ".equals(b.getText()) && !b.isDisabled());
    }

    @Test
    void settingsSaveWritesLauncherJson() throws Exception {
        signIn("player", "player123");
        click(label("Настройки"::equals));
        // A Windows-style path that need not exist here; the assertions expect launcher.json to
        // hold it unchanged.
        String java = "C:/Program Files/Java/jdk-21/bin/javaw.exe";
        TextField nick = field(t -> t.equals("Ник в игре"));
        TextField ram = field(t -> t.startsWith("авто — "));
        TextField javaPath = field(t -> t.startsWith("Автоматически"));
        run(() -> {
            nick.setText("Steve");
            ram.setText("4096");
            javaPath.setText(java);
        });
        run(button("Сохранить")::fire);

        JsonObject json = JsonParser.parseString(Files.readString(launcherJson())).getAsJsonObject();
        assertEquals("Steve", json.get("nickname").getAsString());
        assertEquals(4096, json.get("ramMb").getAsInt());
        assertEquals(java, json.get("javaPath").getAsString());
    }

    @Test
    void settingsJavaRefusesNonJavaAndFindsJavaHome() throws Exception {
        String home = System.getenv("JAVA_HOME");
        assertNotNull(home, "нужен JAVA_HOME (environmentVariables surefire)");
        // The helper script must exit with 0 before the UI is touched; its output is discarded.
        assertEquals(0, new ProcessBuilder("bash", "stubs/windows/java-home.sh", home)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        signIn("player", "player123");
        click(label("Настройки"::equals));

        TextField javaPath = field(t -> t.startsWith("Автоматически"));
        // pom.xml exists but is not a java executable, so applying it must show a label with the
        // err style class.
        run(() -> javaPath.setText(Path.of("pom.xml").toAbsolutePath().toString()));
        run(button("Применить путь")::fire);
        assertTrue(label(t -> t.startsWith("Это не похоже на java")).getStyleClass().contains("err"));

        run(button("Найти Java")::fire);
        // The found Java is reported with its source and the last folder name of the JAVA_HOME
        // path.
        label(t -> t.contains("JAVA_HOME · " + Path.of(home).getFileName()));
    }

    @Test
    void versionChoiceIsSaved() throws Exception {
        // The saved version starts as 1.16.5, and the test checks that picking the enabled 1.21.11
        // entry is written back to launcher.json.
        LauncherSettings.get().version = "1.16.5";
        signIn("player", "player123");
        click(await(Node.class, n -> n.getStyleClass().contains("ver-chip")));

        Button legacy = button(t -> t.startsWith("1.16.5"));
        Button current = button(t -> t.startsWith("1.21.11"));
        assertTrue(legacy.isDisabled());
        run(current::fire);
        assertEquals("1.21.11", JsonParser.parseString(Files.readString(launcherJson()))
                .getAsJsonObject().get("version").getAsString());
    }

    @Test
    void collectLogsLeavesZip() throws Exception {
        signIn("player", "player123");
        run(button("Собрать логи")::fire);
        TextArea log = await(TextArea.class, a -> a.getText().contains("Диагностика сохранена: "));
        // The text is read on the FX thread; the archive path is everything after the marker on
        // that line.
        Matcher m = Pattern.compile("Диагностика сохранена: (.+)").matcher(fx(log::getText));
        assertTrue(m.find());
        Path zip = Path.of(m.group(1).trim());
        assertTrue(zip.getFileName().toString().matches("Lumina-logs-.*\\.zip"), zip.toString());
        // deleteIfExists returns true only when the file existed, so this both checks that the
        // archive was made and removes it.
        assertTrue(Files.deleteIfExists(zip), "нет архива " + zip);
    }

    // ----------------------------------------------------------------- помощники

    /** Новое окно лаунчера, как его открывает Application.launch; прежнее закрывается. */
    private void open() throws Exception {
        // find scans every showing window, so a leftover launcher window could match a query meant
        // for the new one.
        if (stage != null) run(stage::close);
        // start runs on the FX thread with a new Stage, as Application.launch would call it.
        stage = fx(() -> {
            Stage s = new Stage();
            new LauncherApp().start(s);
            return s;
        });
    }

    /** Вход с нуля через экран входа. */
    private void signIn(String login, String password) throws Exception {
        // Without a saved session the launcher opens on the sign-in screen, whatever the previous
        // test did.
        Session.clear();
        open();
        TextField loginField = field("Логин"::equals);
        TextField passwordField = field("Пароль"::equals);
        run(() -> {
            loginField.setText(login);
            passwordField.setText(password);
        });
        run(button("Войти")::fire);
        // Returns only after the main screen shows this account, so later steps never race the
        // sign-in.
        label(("аккаунт: " + login)::equals);
    }

    private static Path launcherJson() {
        return Session.DIR.resolve("launcher.json");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Runs the action on the FX thread and blocks up to 20 s. An exception thrown by the action
     * comes back wrapped in ExecutionException, and a stall raises TimeoutException.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Executors.callable wraps the Runnable in a Callable that returns null, so fx can wait for
     * it.
     */
    private static void run(Runnable action) throws Exception {
        fx(Executors.callable(action));
    }

    /**
     * Dispatches a single MOUSE_CLICKED event straight to the node: primary button, click count 1,
     * no modifier keys, marked as synthesized and without a pick result.
     */
    private static void click(Node node) throws Exception {
        run(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true,
                false, false, null)));
    }

    private static Button button(String text) throws Exception {
        return button(text::equals);
    }

    private static Button button(Predicate<String> text) throws Exception {
        return await(Button.class, b -> b.getText() != null && text.test(b.getText()));
    }

    private static Label label(Predicate<String> text) throws Exception {
        return await(Label.class, l -> l.getText() != null && text.test(l.getText()));
    }

    /** Поле ввода по подсказке. */
    private static TextField field(Predicate<String> prompt) throws Exception {
        return await(TextField.class, f -> f.getPromptText() != null && prompt.test(f.getPromptText()));
    }

    /** Ждёт узел в открытых окнах (до 20 с). */
    private static <T extends Node> T await(Class<T> type, Predicate<T> test) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T found = fx(() -> find(type, test));
            if (found != null) return found;
            if (System.currentTimeMillis() > end) {
                fail("не дождался " + type.getSimpleName() + "; на экране: " + fx(LauncherAppTest::texts));
            }
            Thread.sleep(50);
        }
    }

    /**
     * Windows are searched in Window.getWindows() order, and within a window in depth-first order;
     * the first match wins.
     */
    private static <T extends Node> T find(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w.getScene() == null) continue;
            List<Node> all = new ArrayList<>();
            walk(w.getScene().getRoot(), all);
            for (Node n : all) {
                if (type.isInstance(n) && test.test(type.cast(n))) return type.cast(n);
            }
        }
        return null;
    }

    private static void walk(Node node, List<Node> out) {
        out.add(node);
        // Controls also list their skin nodes among their children, so nodes built by skins are
        // visited too.
        if (node instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) walk(c, out);
    }

    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        // The predicate records each text and then answers false, so find never stops early and
        // visits every Labeled node.
        find(Labeled.class, l -> out.add(l.getText()) && false);
        return out;
    }
}
