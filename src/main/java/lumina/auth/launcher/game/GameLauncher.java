/*
 * Turns the result of an installation into a Minecraft command line and starts the game process.
 * It fills a map of ${...} placeholders from the install, the player and the settings. It then
 * expands the "jvm" and "game" argument lists of the version json through RuleEvaluator and
 * substitute. A daemon thread forwards every output line of the process to the given consumer.
 */
package lumina.auth.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import lumina.auth.launcher.AppVersion;
import lumina.auth.launcher.JavaLocator;
import lumina.auth.launcher.LauncherSettings;

/**
 * Собирает командную строку Minecraft из итога установки и запускает игру.
 */
public final class GameLauncher {

    /** Флаги G1 для игры без фризов (галочка «Флаги производительности» в настройках). */
    private static final List<String> PERFORMANCE_FLAGS = List.of(
            "-XX:+UnlockExperimentalVMOptions", "-XX:+UseG1GC", "-XX:G1NewSizePercent=20",
            "-XX:G1ReservePercent=20", "-XX:MaxGCPauseMillis=50", "-XX:G1HeapRegionSize=32M");

    /** Игрок: ник и UUID. */
    public record Session(String username, String uuid) {
        /** Офлайн-игрок: обычный UUID от «OfflinePlayer:<ник>». */
        public static Session offline(String name) {
            // nameUUIDFromBytes gives a name-based (type 3) UUID, so the same nickname always maps
            // to the same UUID on every run.
            return new Session(name, UUID.nameUUIDFromBytes(
                    ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        }
    }

    private GameLauncher() {}

    /**
     * Запускает игру в её папке; вывод (stderr вместе с stdout) построчно уходит в
     * {@code log} из фонового потока. Процесс возвращается сразу.
     */
    public static Process launch(VanillaInstaller.Install install, JavaLocator.JavaInstall java,
                                 Session session, Consumer<String> log) throws Exception {
        LauncherSettings settings = LauncherSettings.get();
        JsonObject version = install.version();

        // класспас: библиотеки, затем клиент
        List<String> cp = new ArrayList<>();
        // The classpath holds the libraries in the order the install lists them, followed by the
        // client jar, joined with the platform separator (":" or ";").
        for (Path p : install.libraries()) {
            cp.add(p.toString());
        }
        cp.add(install.clientJar().toString());

        // The keys are the placeholder names used in the version json. A ${...} name that is not
        // in this map stays in the argument as written.
        Map<String, String> vars = new HashMap<>();
        vars.put("natives_directory", install.nativesDir().toString());
        vars.put("launcher_name", "Lumina");
        vars.put("launcher_version", AppVersion.LAUNCHER_VERSION);
        vars.put("classpath", String.join(File.pathSeparator, cp));
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("library_directory", LuminaPaths.LIBRARIES.toString());
        vars.put("auth_player_name", session.username());
        vars.put("version_name", install.versionId());
        vars.put("game_directory", install.gameDir().toString());
        vars.put("assets_root", LuminaPaths.ASSETS.toString());
        vars.put("assets_index_name", version.getAsJsonObject("assetIndex").get("id").getAsString());
        vars.put("auth_uuid", session.uuid());
        // Offline play: the token, client id and xuid are all the literal "0", and the user type
        // is "legacy".
        vars.put("auth_access_token", "0");   // офлайн: токена нет
        vars.put("clientid", "0");
        vars.put("auth_xuid", "0");
        vars.put("user_type", "legacy");
        vars.put("version_type", version.get("type").getAsString());

        // --- командная строка ----------------------------------------------
        List<String> cmd = new ArrayList<>();
        cmd.add(java.exe());
        // The heap flag comes first, followed by the optional G1 flags, the version's JVM
        // arguments, the installer's extra JVM arguments (such as Fabric's), the logging option,
        // the main class and finally the game arguments.
        cmd.add("-Xmx" + settings.effectiveRamMb() + "M");
        if (settings.optimizeJvm) {
            cmd.addAll(PERFORMANCE_FLAGS);
        }
        // The version json must contain an "arguments" object with both "jvm" and "game" arrays.
        // Otherwise getAsJsonObject or getAsJsonArray returns null and the loops fail.
        JsonObject arguments = version.getAsJsonObject("arguments");
        addArguments(cmd, arguments.getAsJsonArray("jvm"), vars);
        cmd.addAll(install.extraJvmArgs());
        if (version.has("logging")) {
            JsonObject client = version.getAsJsonObject("logging").getAsJsonObject("client");
            Path config = LuminaPaths.LOG_CONFIGS.resolve(
                    client.getAsJsonObject("file").get("id").getAsString());
            // The ${path} in the logging argument becomes the local config file named by the file
            // id. For example, "-Dlog4j.configurationFile=${path}" with id client-1.21.2.xml
            // becomes "-Dlog4j.configurationFile=<LOG_CONFIGS>/client-1.21.2.xml".
            cmd.add(client.get("argument").getAsString().replace("${path}", config.toString()));
        }
        cmd.add(install.effectiveMainClass());
        addArguments(cmd, arguments.getAsJsonArray("game"), vars);

        // The game runs with its own game folder as the working directory. Merging stderr into
        // stdout lets one reader drain both streams, so the child cannot stall on a full pipe.
        Process process = new ProcessBuilder(cmd)
                .directory(install.gameDir().toFile())
                .redirectErrorStream(true)
                .start();

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // log.accept is called on this reader thread, not on the JavaFX thread.
                for (String line; (line = in.readLine()) != null; ) {
                    log.accept(line);
                }
            } catch (Exception ignored) {
                // игра закрылась — поток вывода оборван
            }
        }, "lumina-game-log");
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** Аргументы из json версии: строки и условные записи {rules, value}, с подстановкой ${...}. */
    private static void addArguments(List<String> cmd, Iterable<JsonElement> args, Map<String, String> vars) {
        // Plain strings are always added. An object entry is added only when its rules allow it:
        // an entry whose rule has "features", such as the --demo one, is always skipped. An
        // os-bound entry like -XstartOnFirstThread is added only on the matching system. A "value"
        // may be one string or an array of strings.
        for (JsonElement el : args) {
            if (el.isJsonPrimitive()) {
                cmd.add(substitute(el.getAsString(), vars));
                continue;
            }
            JsonObject entry = el.getAsJsonObject();
            if (!RuleEvaluator.allowed(entry)) {
                continue;
            }
            JsonElement value = entry.get("value");
            if (value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) {
                    cmd.add(substitute(v.getAsString(), vars));
                }
            } else {
                cmd.add(substitute(value.getAsString(), vars));
            }
        }
    }

    private static String substitute(String arg, Map<String, String> vars) {
        // Each known placeholder is replaced wherever it occurs. For example,
        // "-Djava.library.path=${natives_directory}" becomes "-Djava.library.path=" followed by
        // the natives folder.
        for (Map.Entry<String, String> v : vars.entrySet()) {
            arg = arg.replace("${" + v.getKey() + "}", v.getValue());
        }
        return arg;
    }
}
