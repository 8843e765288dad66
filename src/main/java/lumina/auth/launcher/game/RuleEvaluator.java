package lumina.auth.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Правила ("rules") из json версии Mojang: для библиотек и для условных
 * аргументов arguments.game / arguments.jvm.
 */
public final class RuleEvaluator {

    private RuleEvaluator() {}

    /**
     * Без "rules" запись разрешена; иначе решает последнее подошедшее правило.
     * Правило подходит по os.name и os.arch (если заданы); правило с "features"
     * не подходит никогда — ни демо, ни своего разрешения у лаунчера нет.
     */
    public static boolean allowed(JsonObject entry) {
        if (!entry.has("rules")) {
            return true;
        }
        boolean allowed = false;
        for (JsonElement el : entry.getAsJsonArray("rules")) {
            JsonObject rule = el.getAsJsonObject();
            if (matches(rule)) {
                allowed = "allow".equals(rule.get("action").getAsString());
            }
        }
        return allowed;
    }

    private static boolean matches(JsonObject rule) {
        if (rule.has("features")) {
            return false;
        }
        if (!rule.has("os")) {
            return true;
        }
        JsonObject os = rule.getAsJsonObject("os");
        if (os.has("name") && !os.get("name").getAsString().equals(currentOsName())) {
            return false;
        }
        return !os.has("arch")
                || os.get("arch").getAsString().equalsIgnoreCase(System.getProperty("os.arch", ""));
    }

    /** "windows", "osx" или "linux" по свойству os.name. */
    public static String currentOsName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return "windows";
        if (os.contains("mac") || os.contains("darwin")) return "osx";
        return "linux";
    }
}
