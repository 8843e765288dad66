package lumina.auth.launcher.game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lumina.auth.launcher.LauncherSettings;

/**
 * Где лежит кэш. Всё — под корнем C:/Lumina (переопределяется свойством
 * {@code lumina.root}).
 * <p>
 * Игра по умолчанию живёт в отдельной папке {@code <корень>/client1_21_11}:
 * <pre>
 *   C:/Lumina/
 *     cache/           ← versions/ libraries/ assets/ natives/ log_configs/
 *     client1_21_11/   ← ИГРА (отдельная папка)
 *       mods/
 * </pre>
 */
public final class LuminaPaths {

    /**
     * Read once at class load. Setting lumina.root later does not move any of these paths.
     */
    public static final Path ROOT = Paths.get(System.getProperty("lumina.root", "C:/Lumina"));
    public static final Path CACHE          = ROOT.resolve("cache");
    public static final Path VERSIONS       = CACHE.resolve("versions");
    public static final Path LIBRARIES      = CACHE.resolve("libraries");
    public static final Path ASSETS         = CACHE.resolve("assets");
    public static final Path ASSET_OBJECTS  = ASSETS.resolve("objects");
    public static final Path ASSET_INDEXES  = ASSETS.resolve("indexes");
    public static final Path NATIVES        = CACHE.resolve("natives");
    public static final Path LOG_CONFIGS    = CACHE.resolve("log_configs");
    /** Папка лаунчера: если он запущен из Lumina.exe — папка с exe,
     *  иначе {@code <корень>/Launcher}. */
    public static Path launcherDir() {
        // Re-evaluated on every call. Falls back to ROOT/Launcher unless started from the exe
        // layout.
        Path own = ownDir();
        return own != null ? own : LAUNCHER;
    }
    public static final Path LAUNCHER = ROOT.resolve("Launcher");

    /** Папка с Lumina.exe, если запущенный jar лежит в её подпапке
     *  ({@code <папка>/<подпапка>/<jar>}); иначе null. */
    private static Path ownDir() {
        // Any failure, such as a missing code source or a URI that is not a file, yields null
        // instead of an exception.
        try {
            Path jar = Paths.get(LuminaPaths.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // When classes load from a directory rather than a jar, this is not a regular file.
            if (!Files.isRegularFile(jar)) return null;       // запуск не из jar-файла
            Path sub = jar.getParent();
            if (sub == null) return null;
            Path base = sub.getParent();                      // <папка>/<подпапка>/<jar>
            if (base == null) return null;
            // Only a Lumina.exe two levels above the jar counts. For C:/App/bin/x.jar the base is
            // C:/App.
            if (!Files.isRegularFile(base.resolve("Lumina.exe"))) return null;
            return base;
        } catch (Exception e) { return null; }
    }
    private LuminaPaths() {}

    /** Игра (mods/ и т.д.). Из настроек; по умолчанию
     *  {@code <корень>/client1_21_11}. */
    public static Path gameDir() {
        // Settings are read on every call, so a changed game folder takes effect without a
        // restart.
        String g = LauncherSettings.get().gameDir;
        return (g != null && !g.isBlank()) ? Paths.get(g)
                : ROOT.resolve("client1_21_11");
    }
    /** Папка mods внутри игры. */
    public static Path mods() { return gameDir().resolve("mods"); }

    public static Path versionDir(String mc)            { return VERSIONS.resolve(mc); }
    public static Path versionJson(String mc)           { return versionDir(mc).resolve(mc + ".json"); }
    public static Path clientJar(String mc)             { return versionDir(mc).resolve(mc + ".jar"); }
    public static Path nativesDir(String mc)            { return NATIVES.resolve(mc); }
    /**
     * Objects are sharded by the first two characters of the hash: "ab12…" goes to
     * objects/ab/ab12…. A hash shorter than two characters throws.
     */
    public static Path assetObject(String hash)         { return ASSET_OBJECTS.resolve(hash.substring(0, 2)).resolve(hash); }
}
