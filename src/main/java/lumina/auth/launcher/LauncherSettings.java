/*
 * Holds the launcher's user settings as public fields, kept in one cached instance, and persists
 * them as pretty-printed JSON in `launcher.json` under the session directory. Loading starts from
 * defaults and overrides only the keys present in the file. Both reading and writing swallow every
 * exception.
 */
package lumina.auth.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lumina.auth.ApiConfig;

public final class LauncherSettings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String apiUrl = ApiConfig.base();
    public String javaPath = "";
    /**
     * Backslashes are turned into forward slashes, so the default path is stored in one separator
     * style.
     */
    public String gameDir = Session.DIR.toString().replace('\\', '/');
    public String nickname = "";
    public String version = AppVersion.GAME_VERSION;
    /**
     * Zero or below means automatic sizing, resolved by `effectiveRamMb`.
     */
    public int ramMb = 0;
    public boolean showLog = true;
    public boolean optimizeJvm = true;

    private static LauncherSettings cached;

    /**
     * The first call loads from disk; later calls return the same object, so changes made by one
     * caller are seen by all.
     */
    public static LauncherSettings get() {
        if (cached == null) cached = load();
        return cached;
    }

    private static Path file() {
        return Session.DIR.resolve("launcher.json");
    }

    private static LauncherSettings load() {
        LauncherSettings s = new LauncherSettings();
        try {
            Path path = file();
            if (Files.exists(path)) {
                JsonObject json = JsonParser.parseString(
                        Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                // The stored API URL is honoured only in dev mode; otherwise the default from
                // `ApiConfig` stays.
                if (ApiConfig.dev() && json.has("apiUrl")) s.apiUrl = json.get("apiUrl").getAsString();
                if (json.has("javaPath")) s.javaPath = json.get("javaPath").getAsString();
                if (json.has("gameDir")) s.gameDir = json.get("gameDir").getAsString();
                if (json.has("nickname")) s.nickname = json.get("nickname").getAsString();
                if (json.has("version")) s.version = json.get("version").getAsString();
                if (json.has("ramMb")) s.ramMb = json.get("ramMb").getAsInt();
                if (json.has("showLog")) s.showLog = json.get("showLog").getAsBoolean();
                if (json.has("optimizeJvm")) s.optimizeJvm = json.get("optimizeJvm").getAsBoolean();
            }
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Writes every field, apiUrl included, and creates the directory first; a failed write is
     * silently dropped.
     */
    public void save() {
        try {
            Files.createDirectories(Session.DIR);
            JsonObject json = new JsonObject();
            json.addProperty("apiUrl", apiUrl);
            json.addProperty("javaPath", javaPath);
            json.addProperty("gameDir", gameDir);
            json.addProperty("nickname", nickname);
            json.addProperty("version", version);
            json.addProperty("ramMb", ramMb);
            json.addProperty("showLog", showLog);
            json.addProperty("optimizeJvm", optimizeJvm);
            Files.writeString(file(), GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    public int effectiveRamMb() {
        // Example: ramMb 0 uses the recommended heap size, while ramMb 4096 uses 4096; either
        // result then passes through the clamp.
        return Memory.clampHeapMb(ramMb > 0 ? ramMb : Memory.recommendedHeapMb());
    }
}
