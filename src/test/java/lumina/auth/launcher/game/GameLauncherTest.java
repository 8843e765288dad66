/*
 * Launches a tiny Echo program in place of the game through GameLauncher.launch and checks the
 * command line it received. Placeholders in the version JSON must be substituted, rules pick the
 * JVM and game arguments, libraries come before the client jar on the classpath, and the game
 * directory is the working directory. LauncherSettings decide -Xmx and the G1 flag. Echo prints
 * each item with a prefix, so every check is a plain line match.
 */
package lumina.auth.launcher.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import lumina.auth.launcher.JavaLocator;
import lumina.auth.launcher.LauncherSettings;

import static org.junit.jupiter.api.Assertions.*;

class GameLauncherTest {

    @TempDir Path dir;

    /** Вместо Minecraft — крошечный main, печатающий JVM-аргументы, класспас, папку и аргументы. */
    static final String ECHO = """
            public class Echo {
                public static void main(String[] a) {
                    for (String s : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments())
                        System.out.println("jvm " + s);
                    System.out.println("cp " + System.getProperty("java.class.path"));
                    System.out.println("dir " + System.getProperty("user.dir"));
                    for (String s : a) System.out.println("arg " + s);
                    System.err.println("end");
                }
            }
            """;

    /**
     * The os rule names the current OS as RuleEvaluator reports it, so -Dhere=yes must be kept.
     * The is_demo_user feature rule must drop --demo, which the exact game argument list checks.
     */
    static final String VERSION = """
            {"type":"release","mainClass":"Echo","assetIndex":{"id":"29"},
             "arguments":{
              "jvm":["-Dnatives=${natives_directory}",
                     {"rules":[{"action":"allow","os":{"name":"%s"}}],"value":["-Dhere=yes"]},
                     "-cp","${classpath}"],
              "game":["--username","${auth_player_name}","--uuid","${auth_uuid}","--version","${version_name}",
                      "--assetIndex","${assets_index_name}","--gameDir","${game_directory}",
                      {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}]},
             "logging":{"client":{"argument":"-Dlog4j.configurationFile=${path}","file":{"id":"client-1.21.2.xml"}}}}
            """.formatted(RuleEvaluator.currentOsName());

    @Test
    void launchesWithSubstitutedArgumentsAndSettings() throws Exception {
        Path src = dir.resolve("Echo.java");
        Files.writeString(src, ECHO);
        // Needs a JDK: the system compiler turns Echo.java into Echo.class in the temp folder, and
        // only that class is packed into client.jar.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), src.toString()));
        Path jar = dir.resolve("client.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Echo.class"));
            out.write(Files.readAllBytes(dir.resolve("Echo.class")));
        }
        // lib.jar is never written; it only has to appear on the classpath, and java skips a
        // classpath entry that does not exist.
        Path lib = dir.resolve("lib.jar");
        Path game = Files.createDirectories(dir.resolve("game"));
        JsonObject version = JsonParser.parseString(VERSION).getAsJsonObject();
        // Version name 1.21.11, one library, the client jar and a natives folder that
        // ${natives_directory} becomes. The last list holds extra JVM arguments that must reach
        // the command line, as the -Dfabric=yes check shows.
        VanillaInstaller.Install install = new VanillaInstaller.Install("1.21.11", version, List.of(lib), jar,
                dir.resolve("natives"), dir.resolve("29.json"), game, null, List.of("-Dfabric=yes"));
        GameLauncher.Session steve = GameLauncher.Session.offline("Steve");

        // LauncherSettings is one shared instance. With 1536 MB and optimisation off, the command
        // line must have -Xmx1536M and no -XX:+UseG1GC. The second run, with 2048 MB and
        // optimisation on, must give both.
        LauncherSettings.get().ramMb = 1536;
        LauncherSettings.get().optimizeJvm = false;
        List<String> out = launch(install, steve);
        assertTrue(out.contains("jvm -Xmx1536M"), out.toString());
        assertFalse(out.contains("jvm -XX:+UseG1GC"));
        assertTrue(out.contains("jvm -Dnatives=" + dir.resolve("natives")));
        assertTrue(out.contains("jvm -Dhere=yes"));
        assertTrue(out.contains("jvm -Dfabric=yes"));
        // ${path} in the logging argument becomes the file id resolved under
        // LuminaPaths.LOG_CONFIGS.
        assertTrue(out.contains("jvm -Dlog4j.configurationFile=" + LuminaPaths.LOG_CONFIGS.resolve("client-1.21.2.xml")));
        // The classpath is the library list, then the client jar, joined with the platform path
        // separator.
        assertTrue(out.contains("cp " + lib + File.pathSeparator + jar));
        assertTrue(out.contains("dir " + game));
        // Game arguments in order: ${auth_player_name} is Steve, ${version_name} is the install
        // name 1.21.11 and ${assets_index_name} is the assetIndex id 29; there is no --demo.
        assertEquals(List.of("arg --username", "arg Steve", "arg --uuid", "arg " + steve.uuid(),
                "arg --version", "arg 1.21.11", "arg --assetIndex", "arg 29", "arg --gameDir", "arg " + game),
                out.stream().filter(l -> l.startsWith("arg ")).toList());

        LauncherSettings.get().ramMb = 2048;
        LauncherSettings.get().optimizeJvm = true;
        out = launch(install, steve);
        assertTrue(out.contains("jvm -Xmx2048M"), out.toString());
        assertTrue(out.contains("jvm -XX:+UseG1GC"));
    }

    private static List<String> launch(VanillaInstaller.Install install, GameLauncher.Session session) throws Exception {
        String exe = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A thread-safe list, since GameLauncher delivers output lines through the callback while
        // this thread reads them.
        List<String> lines = new CopyOnWriteArrayList<>();
        Process p = GameLauncher.launch(install, new JavaLocator.JavaInstall(exe, 17, "17", "тест"), session, lines::add);
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // Waits at most 100 rounds of 50 ms, about 5 s, for the last line after the process has
        // exited.
        for (int i = 0; i < 100 && !lines.contains("end"); i++) Thread.sleep(50); // stderr идёт в тот же поток
        assertTrue(lines.contains("end"), lines.toString());
        return lines;
    }
}
