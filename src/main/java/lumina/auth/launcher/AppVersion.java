package lumina.auth.launcher;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Все версии «Lumina» в одном месте. Версии клиента и лаунчера читаются из
 * lumina.properties в ресурсах; если их там нет, берётся "1.0.0".
 */
public final class AppVersion {

    /**
     * PROPS must stay declared above VERSION and LAUNCHER_VERSION, since they read it during
     * static initialisation.
     */
    private static final Properties PROPS = load();

    /** Версия клиента Lumina. */
    public static final String VERSION = prop("client_version", "1.0.0");
    /** Версия самого лаунчера. */
    public static final String LAUNCHER_VERSION = prop("launcher_version", "1.0.0");
    /** Заголовок лаунчера. */
    public static final String NAME = "Lumina " + VERSION;

    /** Имя jar мода Lumina в папке mods. */
    public static final String MOD_JAR = "Lumina-" + VERSION + ".jar";

    /** Целевая версия Minecraft. */
    public static final String GAME_VERSION = "1.21.11";
    /** Версия Fabric Loader. */
    public static final String FABRIC_LOADER = "0.19.5";
    /** Версия Fabric API. */
    public static final String FABRIC_API = "0.141.3+1.21.11";

    private AppVersion() {
    }

    private static String prop(String key, String fallback) {
        String value = PROPS.getProperty(key);
        // A blank value counts as absent; other values are trimmed, so "2.0 " becomes "2.0".
        return (value == null || value.isBlank()) ? fallback : value.trim();
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = AppVersion.class.getResourceAsStream("/lumina.properties")) {
            if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // файла нет — останутся запасные значения из prop()
        }
        return props;
    }
}
