package lumina.auth.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lumina.auth.launcher.game.LuminaPaths;

/**
 * Сохранённый вход: токен сервера и сведения об аккаунте (username, role,
 * expiresAt в секундах эпохи) в файле session.json рядом с launcher.json.
 */
public final class Session {

    /** Папка лаунчера с launcher.json и файлом сессии. */
    public static final Path DIR = LuminaPaths.ROOT.resolve("client1_21_11");

    private static final Path FILE = DIR.resolve("session.json");

    private Session() {
    }

    /** Сохранить вход после успешной авторизации. */
    public static void save(String token, String username, String role, long expiresAt) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("username", username);
        json.addProperty("role", role);
        json.addProperty("expiresAt", expiresAt);
        Files.createDirectories(DIR);
        Files.writeString(FILE, json.toString(), StandardCharsets.UTF_8);
    }

    /** Токен сессии или null, если входа нет. */
    public static String loadToken() {
        JsonObject json = read();
        return json != null && json.has("token") && !json.get("token").isJsonNull()
                ? json.get("token").getAsString() : null;
    }

    /** Сведения об аккаунте (username, role, expiresAt) или null, если входа нет. */
    public static JsonObject loadInfo() {
        return read();
    }

    /** Удалить файл сессии (выход из аккаунта). */
    public static void clear() {
        try {
            Files.deleteIfExists(FILE);
        } catch (Exception ignored) {
        }
    }

    private static JsonObject read() {
        try {
            if (!Files.isRegularFile(FILE)) return null;
            return JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null; // файл испорчен — входа нет
        }
    }
}
