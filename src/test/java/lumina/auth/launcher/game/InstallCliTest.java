/*
 * Runs InstallCli in child JVMs against the download hosts stub and the Lumina server stub. This
 * JVM and the child share one Lumina root, so a session saved here is seen by the child. The first
 * test installs and launches the stub game and checks files against the version JSON, then runs
 * again to prove nothing is fetched or rewritten. The second test checks for a client update and
 * downloads it. The expected native names assume a Linux host.
 */
package lumina.auth.launcher.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lumina.auth.Hwid;
import lumina.auth.launcher.ApiClient;
import lumina.auth.launcher.Session;
import lumina.stubs.DownloadHostsStub;
import lumina.stubs.GameFiles;
import lumina.stubs.LuminaServerStub;

/**
 * InstallCli в отдельной JVM, как его запускают из консоли: хосты загрузки — заглушка
 * (флаги JVM), Java игры — JAVA_HOME с bin/java.exe, корень Lumina — общий с этим тестом.
 */
class InstallCliTest {

    @TempDir static Path dir;
    static Path root;
    static DownloadHostsStub hosts;
    static LuminaServerStub server;
    static Path mod;

    @BeforeAll
    static void start() throws Exception {
        root = dir.resolve("root");
        System.setProperty("lumina.root", root.toString()); // до первого обращения к LuminaPaths/Session
        hosts = DownloadHostsStub.start(dir.resolve("hosts"));
        server = new LuminaServerStub(dir.resolve("server"), 0);
        mod = GameFiles.writeLuminaJar(dir.resolve("build"), "1.0.0");
        // The helper script from the stubs folder gets JAVA_HOME and must exit 0 before any test
        // runs.
        Process p = new ProcessBuilder("bash", "stubs/windows/java-home.sh", System.getenv("JAVA_HOME")).start();
        assertEquals(0, p.waitFor());
    }

    @AfterAll
    static void stop() throws Exception {
        hosts.stop();
        server.stop();
    }

    @Test
    void installsLaunchesAndSkipsWhatIsOnDisk() throws Exception {
        String out = cli("--launch", "--nick", "Steve", "--wait", "3");

        // ванильные файлы совпадают с sha1 из json версии
        Path cache = root.resolve("cache");
        JsonObject version = JsonParser.parseString(
                Files.readString(cache.resolve("versions/1.21.11/1.21.11.json"))).getAsJsonObject();
        assertEquals(version.getAsJsonObject("downloads").getAsJsonObject("client").get("sha1").getAsString(),
                sha1(cache.resolve("versions/1.21.11/1.21.11.jar")));
        // Counts libraries whose file exists. Each such file must match its SHA-1, and exactly
        // three may exist, so entries for other OSes or architectures must not be downloaded.
        int libs = 0;
        for (JsonElement e : version.getAsJsonArray("libraries")) {
            JsonObject a = e.getAsJsonObject().getAsJsonObject("downloads").getAsJsonObject("artifact");
            Path lib = cache.resolve("libraries").resolve(a.get("path").getAsString());
            if (Files.exists(lib)) {
                assertEquals(a.get("sha1").getAsString(), sha1(lib), lib.toString());
                libs++;
            }
        }
        assertEquals(3, libs, "общие библиотеки и нативы только этой ОС и архитектуры");
        Path natives = cache.resolve("natives/1.21.11");
        // The stub native holds its OS and architecture as text: aarch64 expects "linux arm64",
        // anything else "linux x64".
        assertEquals(System.getProperty("os.arch").equals("aarch64") ? "linux arm64" : "linux x64",
                Files.readString(natives.resolve("liblwjgl.so")));
        assertFalse(Files.exists(natives.resolve("lwjgl.dll")));
        assertTrue(Files.isRegularFile(cache.resolve("libraries/net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5.jar")));
        assertTrue(Files.isRegularFile(cache.resolve("libraries/org/ow2/asm/asm/9.9/asm-9.9.jar")));

        // mods/ и запущенная игра: Fabric видит оба мода, Minecraft — ник и папку игры
        Path game = root.resolve("client1_21_11");
        // The client jar given by -Dlumina.modJar is copied byte for byte into mods as
        // Lumina-1.0.0.jar.
        assertArrayEquals(Files.readAllBytes(mod), Files.readAllBytes(game.resolve("mods/Lumina-1.0.0.jar")));
        assertTrue(out.contains("[Fabric-заглушка] моды: [Lumina-1.0.0.jar, fabric-api-0.141.3+1.21.11.jar]"), out);
        assertTrue(out.contains("Setting user: Steve"), out);
        assertTrue(out.contains("закрываю"), out);
        String log = Files.readString(game.resolve("logs/latest.log"));
        assertTrue(log.contains("Setting user: Steve") && log.contains("--gameDir " + game), log);

        // второй запуск: всё уже на диске, ничего не перекачано
        Map<Path, Long> before = stamps(cache);
        out = cli();
        // Both counts in the summary must be equal, meaning everything counted was already on
        // disk.
        Matcher m = Pattern.compile("Скачано: (.+), из них уже было на диске: (.+)").matcher(out);
        assertTrue(m.find(), out);
        assertEquals(m.group(1), m.group(2));
        assertTrue(out.contains("Нативы уже распакованы"), out);
        assertEquals(before, stamps(cache));
    }

    @Test
    void checksAndDownloadsClientUpdate() throws Exception {
        GameFiles.writeLuminaJar(dir.resolve("server"), "1.1.0");
        Path newest = GameFiles.writeLuminaJar(dir.resolve("server"), "1.2.0");
        Path fetched = root.resolve("Launcher/Lumina-1.2.0.jar");

        // --check reports the server version and the update but must not download it.
        String out = cli("--check");
        assertTrue(out.contains("На сервере: 1.2.0") && out.contains("Доступно обновление: Lumina 1.2.0"), out);
        assertFalse(Files.exists(fetched));

        // вход, как в LoginPane; /client/download отдаёт файл только оплаченному аккаунту
        server.setPaid("player", System.currentTimeMillis() / 1000 + 3600);
        JsonObject r = new ApiClient(api()).login("player", "player123", Hwid.get());
        // Saved in this JVM under the shared root, so the child started by --update runs as this
        // signed-in, paid user; the role is stored as user.
        Session.save(r.get("token").getAsString(), "player", "user", r.get("expiresAt").getAsLong());
        out = cli("--update");
        // The update lands in the Launcher folder of the root as Lumina-1.2.0.jar, the newest of
        // the two server jars.
        assertTrue(out.contains("Скачано: " + fetched), out);
        assertArrayEquals(Files.readAllBytes(newest), Files.readAllBytes(fetched));
    }

    private static String api() {
        return "http://127.0.0.1:" + server.port();
    }

    /** InstallCli в новой JVM с флагами заглушек и этим jar клиента; вывод целиком, код выхода 0. */
    private static String cli(String... args) throws Exception {
        // Uses the same java and classpath as this JVM, the shared root, this build's client jar,
        // -Dlumina.dev=true and the stub server as API, followed by the proxy and truststore flags
        // of the hosts stub.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dlumina.root=" + root,
                "-Dlumina.modJar=" + mod, "-Dlumina.dev=true", "-Dlumina.api=" + api()));
        cmd.addAll(hosts.jvmFlags());
        cmd.add(InstallCli.class.getName());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a child that fills the pipe buffer cannot
        // block while this thread waits on it.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child gets a 120 s limit; the whole output is the message when the exit code is not
        // 0.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    private static Map<Path, Long> stamps(Path tree) throws Exception {
        // TreeMap keys the map by path in order, so two snapshots compare equal only with the same
        // files and the same times.
        Map<Path, Long> map = new TreeMap<>();
        try (Stream<Path> all = Files.walk(tree)) {
            for (Path p : all.filter(Files::isRegularFile).toList()) {
                map.put(p, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return map;
    }

    private static String sha1(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
    }
}
