/*
 * Checks Updater against a Lumina server stub running in this JVM. Updater.status reports the
 * newest client jar on the server with its SHA-1 and size, plus the maintenance state and the
 * launcher update. Updater.download saves the client next to the launcher only for a paid,
 * signed-in account. Updater.applyLauncher stages a new launcher jar and writes a CRLF update
 * script. Both tests share the stub, its server folder and the Lumina root set in start.
 */
package lumina.auth.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lumina.auth.Hwid;
import lumina.auth.launcher.game.LuminaPaths;
import lumina.auth.launcher.game.ModSource;
import lumina.stubs.GameFiles;
import lumina.stubs.LuminaServerStub;

/** Обновления клиента и лаунчера по ответам заглушки сервера Lumina. */
class UpdaterTest {

    @TempDir static Path dir;
    static LuminaServerStub server;
    static String api;

    @BeforeAll
    static void start() throws Exception {
        // Set before the stub starts and before any test touches Session or LuminaPaths, so their
        // files go under the temporary root.
        System.setProperty("lumina.root", dir.resolve("root").toString());
        server = new LuminaServerStub(dir.resolve("server"), 0);
        // Port 0 lets the stub pick a free port; the API address is built from the port it
        // reports.
        api = "http://127.0.0.1:" + server.port();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void clientUpdateIsSeenAndDownloadedOnlyWhenPaid() throws Exception {
        GameFiles.writeLuminaJar(dir.resolve("server"), "1.9.0");
        // Two versions are on the server and 1.10.0 must win. Compared as text, "1.10.0" would
        // sort before "1.9.0" because '1' precedes '9', so the status has to compare the parts as
        // numbers.
        Path newest = GameFiles.writeLuminaJar(dir.resolve("server"), "1.10.0");
        server.setMaintenance(true, "Техработы до 18:00");

        Updater.Status s = Updater.status(api);
        assertEquals("1.10.0", s.update().version());
        // The expected hash is the lowercase hex SHA-1 of the whole served file.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(newest))),
                s.update().sha1());
        assertEquals(Files.size(newest), s.update().size());
        assertTrue(s.maintenance());
        assertEquals("Техработы до 18:00", s.maintenanceMessage());
        Updater.Update up = Updater.check(api);
        assertTrue(Updater.isNewer(up, AppVersion.VERSION));

        // у игрока уже есть 1.9.0 рядом с лаунчером
        Path old = GameFiles.writeLuminaJar(LuminaPaths.LAUNCHER, "1.9.0");
        assertEquals(old, ModSource.ownMod());

        signIn("player", "player123");
        // Signed in but not paid: the download throws, and the 1.9.0 jar stays the one ModSource
        // picks.
        assertThrows(IllegalStateException.class, () -> Updater.download(up, api, line -> { }));
        assertEquals(old, ModSource.ownMod());

        // Paid for an hour from now, in epoch seconds.
        server.setPaid("player", System.currentTimeMillis() / 1000 + 3600);
        Path got = Updater.download(up, api, line -> { });
        assertEquals(LuminaPaths.LAUNCHER.resolve("Lumina-1.10.0.jar"), got);
        assertArrayEquals(Files.readAllBytes(newest), Files.readAllBytes(got));
        // The new jar is saved as Lumina-<version>.jar in the launcher folder and now outranks
        // 1.9.0 in ModSource.ownMod.
        assertEquals(got, ModSource.ownMod());
    }

    @Test
    void launcherUpdateIsStagedAndRestartRunsTheScript() throws Exception {
        Path served = dir.resolve("server/lumina-launcher-1.2.0.jar");
        Files.write(served, "новый лаунчер".getBytes());
        Updater.Update up = Updater.status(api).launcher();
        assertEquals("1.2.0", up.version());

        Path app = LuminaPaths.launcherDir().resolve("app");
        // With no app/lumina-launcher.jar installed there is nothing to replace, so both staging
        // and restart throw.
        assertThrows(IllegalStateException.class, () -> Updater.applyLauncher(up, api, line -> { }),
                "нет установленного лаунчера — нечего заменять");
        assertThrows(IllegalStateException.class, Updater::restartWithUpdate);

        Files.createDirectories(app);
        Files.writeString(app.resolve("lumina-launcher.jar"), "старый лаунчер");
        Updater.applyLauncher(up, api, line -> { });
        assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(app.resolve("lumina-launcher.new.jar")));
        String script = Files.readString(LuminaPaths.launcherDir().resolve("update-launcher.cmd"));
        assertTrue(script.contains("move /Y \"app\\lumina-launcher.new.jar\" \"app\\lumina-launcher.jar\""), script);
        // Removing every CRLF pair must leave no bare line feed, so each line of the script ends
        // in CRLF.
        assertFalse(script.replace("\r\n", "").contains("\n"), "строки CRLF");
        Updater.restartWithUpdate(); // cmd — заглушка на PATH
    }

    private static void signIn(String login, String password) throws Exception {
        // Logs in with this machine's Hwid and stores the reply through Session.save, which
        // Updater.download is expected to find.
        JsonObject r = new ApiClient(api).login(login, password, Hwid.get());
        Session.save(r.get("token").getAsString(), r.get("username").getAsString(),
                r.get("role").getAsString(), r.get("expiresAt").getAsLong());
    }
}
