/*
 * Drives RealInstaller as the play button would, in this JVM, against the Lumina server stub and
 * the download hosts stub, with the current java as game Java. start returns at once with the
 * phase RUNNING; await then polls the phase and drains the installer log until a condition holds.
 * The tests cover a paid player who plays and closes the game, plus an expired subscription,
 * maintenance and an admin who passes both.
 */
package lumina.auth.launcher.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lumina.auth.Hwid;
import lumina.auth.launcher.ApiClient;
import lumina.auth.launcher.GameInstaller.Phase;
import lumina.auth.launcher.LauncherSettings;
import lumina.auth.launcher.Session;
import lumina.stubs.DownloadHostsStub;
import lumina.stubs.GameFiles;
import lumina.stubs.LuminaServerStub;

/** «ИГРАТЬ»: RealInstaller против заглушек сервера Lumina и хостов загрузки, игра — заглушка Minecraft. */
class RealInstallerTest {

    @TempDir static Path dir;
    static DownloadHostsStub hosts;
    static LuminaServerStub server;
    static Path client;
    /**
     * A new list for each test, since JUnit makes a fresh instance for each test method.
     */
    final List<String> log = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("lumina.root", dir.resolve("root").toString());
        hosts = DownloadHostsStub.start(dir.resolve("hosts"));
        // Proxy and truststore properties are set for this JVM here, before the installer makes
        // any HTTPS request.
        hosts.routeThisJvm();
        server = new LuminaServerStub(dir.resolve("server"), 0);
        // The only client jar on the server, expected later in mods as Lumina-1.1.0.jar.
        client = GameFiles.writeLuminaJar(dir.resolve("server"), "1.1.0");
        LauncherSettings.get().apiUrl = "http://127.0.0.1:" + server.port();
        LauncherSettings.get().javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    @AfterAll
    static void stop() throws Exception {
        hosts.stop();
        server.stop();
    }

    @Test
    void paidPlayerInstallsPlaysAndClosesTheGame() throws Exception {
        server.setPaid("player", now() + 3600);
        signIn("player", "player123");
        RealInstaller inst = new RealInstaller();
        inst.start("1.21.11");
        assertEquals(Phase.RUNNING, inst.phase());

        // Waits until the game process runs and its log shows the signed-in name.
        await(inst, () -> inst.gameRunning() && log.stream().anyMatch(l -> l.contains("Setting user: player")));
        try {
            assertEquals(Phase.RUNNING, inst.phase());
            // клиента рядом нет — скачан с сервера для оплаченного аккаунта
            Path mods = LuminaPaths.mods();
            assertArrayEquals(Files.readAllBytes(client), Files.readAllBytes(mods.resolve("Lumina-1.1.0.jar")));
            assertTrue(Files.isRegularFile(mods.resolve("fabric-api-0.141.3+1.21.11.jar")));
        } finally {
            inst.stopGame();
        }
        await(inst, () -> inst.phase() == Phase.DONE);
        assertEquals("Игра закрыта", inst.title());
        assertTrue(log.contains("Доступ проверен на сервере."), log.toString());
    }

    @Test
    void subscriptionAndMaintenanceDecideWhoPlays() throws Exception {
        // Paid until one second ago, so the subscription has expired.
        server.setPaid("player", now() - 1);
        signIn("player", "player123");
        assertTrue(fails().startsWith("Нужна активная подписка. Цена: 199 ₽ за 30 дн."));

        server.setPaid("player", now() + 3600);
        server.setMaintenance(true, "Обновляем сервер до 18:00");
        try {
            assertEquals("Обновляем сервер до 18:00", fails());

            signIn("admin", "admin123"); // не оплачен, но админ: проходит и подписку, и техработы
            RealInstaller inst = new RealInstaller();
            inst.start("1.21.11");
            await(inst, inst::gameRunning);
            inst.stopGame();
            await(inst, () -> inst.phase() == Phase.DONE);
        } finally {
            server.setMaintenance(false, "");
        }
    }

    /** Запуск, который сервер должен отклонить: FAILED и текст ошибки. */
    private String fails() throws Exception {
        RealInstaller inst = new RealInstaller();
        inst.start("1.21.11");
        // Waits for any phase other than RUNNING. FAILED already satisfies the condition, so await
        // does not abort on it and the check below decides.
        await(inst, () -> inst.phase() != Phase.RUNNING);
        assertEquals(Phase.FAILED, inst.phase());
        return inst.error();
    }

    /** Вход, как в LoginPane: /auth/login и Session.save. */
    private static void signIn(String login, String password) throws Exception {
        JsonObject r = new ApiClient(LauncherSettings.get().apiUrl).login(login, password, Hwid.get());
        Session.save(r.get("token").getAsString(), r.get("username").getAsString(),
                r.get("role").getAsString(), r.get("expiresAt").getAsLong());
    }

    /** Ждёт условия до 60 с (FAILED — сразу ошибка), собирая журнал установщика, как MainPane.poll. */
    private void await(RealInstaller inst, BooleanSupplier done) throws Exception {
        // Polls every 50 ms for up to 60 s, draining the log each round. The check fails at once
        // on FAILED or after the deadline, with the phase and log in the message.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(50)) {
            log.addAll(inst.drainLog());
            assertTrue(done.getAsBoolean() || inst.phase() != Phase.FAILED && System.currentTimeMillis() < end,
                    "не дождался; фаза " + inst.phase() + ": " + log);
        }
        // A last drain catches lines written between the final poll and the condition turning
        // true.
        log.addAll(inst.drainLog());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
