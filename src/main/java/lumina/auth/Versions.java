package lumina.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Версии клиента Lumina: сравнение и разбор имени jar-файла. */
public final class Versions {

    private static final Pattern JAR_NAME = Pattern.compile("Lumina-(.+)\\.jar");

    private Versions() {
    }

    /**
     * Сравнивает версии по частям, числами: "1.0.10" новее "1.0.9", недостающая часть — 0.
     * Нечисловой хвост части ("3-beta") отбрасывается и не роняет сравнение.
     */
    public static int compare(String a, String b) {
        String[] left = a == null ? new String[0] : a.trim().split("\\.");
        String[] right = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int cmp = Long.compare(part(left, i), part(right, i));
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /** "Lumina-1.2.3.jar" → "1.2.3", иначе null. */
    public static String fromJarName(String name) {
        if (name == null) return null;
        Matcher m = JAR_NAME.matcher(name);
        return m.matches() ? m.group(1) : null;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
