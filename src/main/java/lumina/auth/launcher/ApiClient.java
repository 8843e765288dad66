/*
 * Sends JSON requests to the authorization server and returns each reply as a JsonObject, trying
 * several base addresses in turn. Public calls build an optional body and pass through get/post to
 * request, which walks endpoints() until one send succeeds. send issues a GET when the body is
 * null and a UTF-8 JSON POST otherwise. parse then turns the reply into an object tagged with its
 * HTTP status. One HttpClient instance serves every call.
 */
package lumina.auth.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lumina.auth.ApiConfig;

/**
 * HTTP-клиент к серверу Lumina поверх встроенного java.net.http.HttpClient.
 * Все методы блокирующие — вызывать вне UI-потока.
 *
 * Переданный baseUrl идёт первым, дальше перебираются адреса из ApiConfig
 * (основной и запасные): при ошибке запроса клиент сам пробует следующий адрес.
 */
public final class ApiClient {

    private final String baseUrl;
    /**
     * Connect timeout is 8 seconds; send adds a separate 20-second limit for each whole request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    public ApiClient(String baseUrl) {
        this.baseUrl = trimSlash(baseUrl);
    }

    /** Основной адрес, переданный при создании (без запасных). */
    public String baseUrl() {
        return baseUrl;
    }

    public JsonObject login(String login, String password, String hwid) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("login", login);
        body.addProperty("password", password);
        body.addProperty("hwid", hwid);
        return post("/auth/login", body);
    }

    public JsonObject heartbeat(String token, String hwid) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("hwid", hwid);
        return post("/auth/heartbeat", body);
    }

    public JsonObject clientVersion() throws Exception {
        return get("/client/version");
    }

    public JsonObject subscription() throws Exception {
        return get("/subscription");
    }

    public JsonObject health() throws Exception {
        return get("/health");
    }

    private JsonObject get(String path) throws Exception {
        return request(path, null);
    }

    private JsonObject post(String path, JsonObject body) throws Exception {
        return request(path, body);
    }

    private JsonObject request(String path, JsonObject body) throws Exception {
        Exception last = null;
        for (String base : endpoints()) {
            try {
                // Only an exception moves on to the next address; a reply with an error status
                // such as 500 is still parsed and returned.
                return send(base + path, body);
            } catch (Exception e) {
                last = e; // не отвечает / сеть — пробуем следующий адрес
            }
        }
        // last stays null only if endpoints() yielded no address at all.
        throw last != null ? last
                : new IllegalStateException("Нет доступных адресов сервера");
    }

    /** Адрес, переданный при создании, первым, дальше — основной и запасные из ApiConfig. */
    private List<String> endpoints() {
        List<String> all = new ArrayList<>();
        // A blank base, including a null passed to the constructor, is skipped, leaving only the
        // ApiConfig addresses.
        if (!baseUrl.isBlank()) all.add(baseUrl);
        for (String base : ApiConfig.endpoints()) {
            // Both lists have trailing slashes stripped, so a base equal to an ApiConfig address
            // is tried only once.
            if (!all.contains(base)) all.add(base);
        }
        return all;
    }

    private JsonObject send(String url, JsonObject body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json");
        if (body == null) {
            builder.GET();
        } else {
            builder.header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return parse(response);
    }

    private static JsonObject parse(HttpResponse<String> response) {
        JsonObject parsed;
        try {
            // A JSON array or primitive also fails getAsJsonObject and gets the fallback object.
            parsed = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (Exception e) {
            // сервер отдал не-JSON (прокси, html-страница ошибки и т.п.)
            parsed = new JsonObject();
            parsed.addProperty("ok", false);
            parsed.addProperty("message", "Некорректный ответ сервера (HTTP " + response.statusCode() + ")");
        }
        // Added on success too, overwriting any "_status" field the server sent.
        parsed.addProperty("_status", response.statusCode());
        return parsed;
    }

    private static String trimSlash(String url) {
        if (url == null) return "";
        String result = url.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
}
