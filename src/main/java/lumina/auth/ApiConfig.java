package lumina.auth;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

/**
 * Адреса сервера авторизации.
 *
 * Основной адрес и запасные варианты лежат в resources/lumina.properties:
 *
 *   # основной адрес сервера
 *   api = http://203.0.113.10:8081
 *
 *   # запасные варианты через запятую — по ним перебор, если основной не отвечает
 *   api.fallback = http://203.0.113.10:8080,http://203.0.113.10:80
 *
 * Переменная окружения LUMINA_API добавляет адреса в конец списка.
 *
 * В режиме разработки (-Dlumina.dev=true / LUMINA_DEV=1) учитываются ещё свойства
 *   -Dlumina.api=http://localhost:8081           (идёт первым)
 *   -Dlumina.api.fallback=http://host1.example,http://host2.example
 *
 * Если ни одного адреса не задано, используется http://localhost:8081.
 */
public final class ApiConfig {

    private static final String RESOURCE = "/lumina.properties";

    private static final String DEV_PROPERTY = "lumina.dev";
    private static final String DEV_ENV = "LUMINA_DEV";
    private static final String LOCAL_FALLBACK = "http://localhost:8081";

    /**
     * PROPS must stay declared above ENDPOINTS: static fields initialise in textual order, and
     * buildEndpoints() reads PROPS.
     */
    private static final Properties PROPS = load();

    /** Все адреса по порядку: основной первым, дальше запасные. */
    private static final List<String> ENDPOINTS = buildEndpoints();

    private ApiConfig() {
    }

    /** Режим локальной разработки. */
    public static boolean dev() {
        return Boolean.getBoolean(DEV_PROPERTY) || "1".equals(System.getenv(DEV_ENV));
    }

    /** Основной адрес сервера. */
    public static String base() {
        return ENDPOINTS.get(0);
    }

    /** Все адреса сервера по порядку приоритета (основной первым). */
    public static List<String> endpoints() {
        return ENDPOINTS;
    }

    private static List<String> buildEndpoints() {
        // LinkedHashSet keeps the order in which sources are added and drops repeats, so an
        // address listed twice keeps its first, higher-priority place.
        LinkedHashSet<String> all = new LinkedHashSet<>();
        if (dev()) {
            add(all, System.getProperty("lumina.api"));
        }
        add(all, PROPS.getProperty("api"));
        if (dev()) {
            add(all, System.getProperty("lumina.api.fallback"));
        }
        add(all, PROPS.getProperty("api.fallback"));
        add(all, System.getenv("LUMINA_API"));
        // The local address is used only when every source is empty, so the list always has at
        // least one entry and base() cannot fail on get(0).
        if (all.isEmpty()) {
            add(all, LOCAL_FALLBACK);
        }
        // Unmodifiable snapshot; endpoints() hands out this same list to every caller.
        return List.copyOf(all);
    }

    /** Принимает один адрес или список через запятую; убирает пробелы и хвостовые слеши. */
    private static void add(LinkedHashSet<String> target, String value) {
        if (value == null) return;
        for (String part : value.split(",")) {
            String clean = trim(part);
            if (clean != null) target.add(clean);
        }
    }

    private static String trim(String url) {
        if (url == null) return null;
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result.isBlank() ? null : result;
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = ApiConfig.class.getResourceAsStream(RESOURCE)) {
            if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // файл не прочитался — свойства остаются пустыми
        }
        return props;
    }
}
