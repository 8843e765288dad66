package lumina.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lumina.auth.Versions;

/**
 * Заглушка сервера Lumina (вход, heartbeat, подписка, обновления клиента и лаунчера)
 * для машин, которым настоящий сервер недоступен. Простой HTTP на 127.0.0.1.
 *
 * Аккаунты и условия подписки — из stubs/lumina-server/accounts.properties (путь от
 * текущей папки). Папка данных:
 * <pre>
 *   Lumina-&lt;версия&gt;.jar            ← клиент; отдаётся новейший (/client/version, /client/download)
 *   lumina-launcher-&lt;версия&gt;.jar   ← лаунчер; отдаётся новейший (/launcher/download)
 *   settings.properties             ← maintenance.active/message/until, client.notes,
 *                                      client.mandatory, launcher.mandatory; читается на каждый запрос
 * </pre>
 * Биллинга нет: все аккаунты без оплаты. Оплатить может только сам тест вызовом {@link #setPaid}.
 *
 * Отдельный запуск: {@code java -cp … lumina.stubs.LuminaServerStub <папка данных> [порт]}.
 */
public final class LuminaServerStub {

    private static final Path ACCOUNTS = Path.of("stubs", "lumina-server", "accounts.properties");
    private static final long TOKEN_DAYS = 30;

    private record Token(String login, String hwid, long expiresAt) {}

    private final Path data;
    private final Properties accounts = new Properties();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> hwids = new ConcurrentHashMap<>();
    private final Map<String, Long> paidUntil = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Поднимает заглушку на 127.0.0.1:port (0 — свободный порт) с папкой данных data. */
    public LuminaServerStub(Path data, int port) throws IOException {
        this.data = data;
        Files.createDirectories(data);
        try (Reader in = Files.newBufferedReader(ACCOUNTS, StandardCharsets.UTF_8)) {
            accounts.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Только для тестов: аккаунт оплачен до untilEpochSeconds. */
    public void setPaid(String login, long untilEpochSeconds) {
        paidUntil.put(login, untilEpochSeconds);
    }

    /** Пишет техработы в settings.properties папки данных. */
    public void setMaintenance(boolean active, String message) throws IOException {
        Properties settings = settings();
        settings.setProperty("maintenance.active", String.valueOf(active));
        settings.setProperty("maintenance.message", message == null ? "" : message);
        try (Writer out = Files.newBufferedWriter(data.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.store(out, "Lumina server stand-in settings");
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: LuminaServerStub <data dir> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        LuminaServerStub stub = new LuminaServerStub(Path.of(args[0]), port);
        System.out.println("Lumina server stand-in: http://127.0.0.1:" + stub.port()
                + " (data: " + Path.of(args[0]).toAbsolutePath() + ")");
    }

    /* ---------- запросы ---------- */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/health" -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("ok", true);
                    json(ex, 200, o);
                }
                case "/subscription" -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("enabled", required());
                    json(ex, 200, terms(o));
                }
                case "/auth/login" -> login(ex);
                case "/auth/heartbeat" -> heartbeat(ex);
                case "/client/version" -> version(ex);
                case "/client/download" -> clientDownload(ex);
                case "/launcher/download" -> file(ex, newest("lumina-launcher-"));
                default -> json(ex, 404, fail("Не найдено: " + path));
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        String login = text(body, "login");
        String hwid = text(body, "hwid");
        String[] account = account(login);
        if (account == null || !account[0].equals(text(body, "password"))) {
            json(ex, 401, fail("Неверный логин или пароль"));
            return;
        }
        String bound = hwids.putIfAbsent(login, hwid);
        if (bound != null && !bound.equals(hwid)) {
            json(ex, 403, fail("Аккаунт привязан к другому компьютеру"));
            return;
        }
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        long expiresAt = now() + TOKEN_DAYS * 86400;
        tokens.put(token, new Token(login, hwid, expiresAt));

        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("token", token);
        o.addProperty("username", login);
        o.addProperty("role", account[1]);
        o.addProperty("expiresAt", expiresAt);
        json(ex, 200, o);
    }

    private void heartbeat(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        Token t = token(text(body, "token"));
        if (t == null || !t.hwid().equals(text(body, "hwid"))) {
            json(ex, 401, fail("Сессия недействительна"));
            return;
        }
        String role = account(t.login())[1];
        JsonObject sub = new JsonObject();
        sub.addProperty("required", required());
        sub.addProperty("active", paid(t.login()));
        sub.addProperty("until", paidUntil.getOrDefault(t.login(), 0L));
        terms(sub);

        boolean refused = required() && !paid(t.login()) && !admin(role);
        JsonObject o = refused ? fail("Нужна активная подписка") : new JsonObject();
        if (!refused) o.addProperty("ok", true);
        o.addProperty("role", role);
        o.add("subscription", sub);
        json(ex, refused ? 403 : 200, o);
    }

    private void version(HttpExchange ex) throws IOException {
        Properties settings = settings();
        JsonObject o = new JsonObject();
        Path client = newest("Lumina-");
        if (client != null) {
            fill(o, client, Versions.fromJarName(client.getFileName().toString()), "/client/download",
                    Boolean.parseBoolean(settings.getProperty("client.mandatory", "false")));
            o.addProperty("notes", settings.getProperty("client.notes", ""));
        }
        Path launcher = newest("lumina-launcher-");
        if (launcher != null) {
            JsonObject l = new JsonObject();
            fill(l, launcher, version(launcher, "lumina-launcher-"), "/launcher/download",
                    Boolean.parseBoolean(settings.getProperty("launcher.mandatory", "false")));
            o.add("launcher", l);
        }
        JsonObject m = new JsonObject();
        m.addProperty("active", Boolean.parseBoolean(settings.getProperty("maintenance.active", "false")));
        m.addProperty("message", settings.getProperty("maintenance.message", ""));
        m.addProperty("until", Long.parseLong(settings.getProperty("maintenance.until", "0")));
        o.add("maintenance", m);
        json(ex, 200, o);
    }

    private void clientDownload(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String value = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) value = pair.substring("token=".length());
        }
        Token t = token(value);
        if (t == null || !(!required() || paid(t.login()) || admin(account(t.login())[1]))) {
            json(ex, 403, fail("Нет доступа к загрузке клиента"));
            return;
        }
        file(ex, newest("Lumina-"));
    }

    /* ---------- данные ---------- */

    /** {пароль, роль} аккаунта или null. */
    private String[] account(String login) {
        String value = login == null ? null : accounts.getProperty("account." + login);
        return value == null ? null : value.split(",", 2);
    }

    private Token token(String value) {
        Token t = value == null ? null : tokens.get(value);
        return t == null || t.expiresAt() <= now() ? null : t;
    }

    /** Условия подписки (price, days, currency) в объект o. */
    private JsonObject terms(JsonObject o) {
        o.addProperty("price", Long.parseLong(accounts.getProperty("subscription.price", "0")));
        o.addProperty("days", Long.parseLong(accounts.getProperty("subscription.days", "0")));
        o.addProperty("currency", accounts.getProperty("subscription.currency", "₽"));
        return o;
    }

    private boolean required() {
        return Boolean.parseBoolean(accounts.getProperty("subscription.enabled", "false"));
    }

    private boolean paid(String login) {
        return paidUntil.getOrDefault(login, 0L) > now();
    }

    private static boolean admin(String role) {
        return "admin".equalsIgnoreCase(role) || "owner".equalsIgnoreCase(role);
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        Path file = data.resolve("settings.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /** Новейший jar с этим префиксом в папке данных или null. */
    private Path newest(String prefix) throws IOException {
        Path best = null;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(data, prefix + "*.jar")) {
            for (Path p : ds) {
                if (best == null || Versions.compare(version(p, prefix), version(best, prefix)) > 0) best = p;
            }
        }
        return best;
    }

    private static String version(Path jar, String prefix) {
        String name = jar.getFileName().toString();
        return name.substring(prefix.length(), name.length() - ".jar".length());
    }

    /** version, url, sha1 и size файла, mandatory. */
    private static void fill(JsonObject o, Path jar, String version, String url, boolean mandatory)
            throws IOException {
        o.addProperty("version", version);
        o.addProperty("url", url);
        o.addProperty("sha1", sha1(jar));
        o.addProperty("size", Files.size(jar));
        o.addProperty("mandatory", mandatory);
    }

    private static String sha1(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ---------- HTTP ---------- */

    private static void file(HttpExchange ex, Path file) throws IOException {
        if (file == null) {
            json(ex, 404, fail("Файла нет"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/java-archive");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("message", message);
        return o;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
