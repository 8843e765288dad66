/*
 * Resolves the two jars that go into the mods folder. fabricApi fetches the Modrinth version list
 * for the project through the given Downloader. It keeps entries whose game versions include
 * AppVersion.GAME_VERSION and whose loaders include fabric, and returns the download data of the
 * chosen version's file. ownMod returns a client jar from the lumina.modJar property, or else
 * scans several folders and keeps the best Lumina-*.jar. If no candidate is found, it throws with
 * a message listing every path it searched. The private helpers turn I/O and archive errors into
 * empty or false results, so one bad folder or jar is skipped instead of aborting the search.
 */
package lumina.auth.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import lumina.auth.launcher.AppVersion;
import lumina.auth.launcher.Updater;

/**
 * Источники файлов, которые ставятся в папку {@code mods}.
 *
 * <p>Fabric API берется с Modrinth по ID проекта. Выбирается версия под
 * 1.21.11: предпочтительно 0.141.3+1.21.11, иначе первая подходящая.</p>
 *
 * <p>Собственный jar клиента {@code Lumina-*.jar} ищется в рабочей папке,
 * в {@code ../build/libs} и {@code ../../build/libs}, в папке лаунчера и в
 * mods; берется самый новый по версии, при равной версии — самый свежий по
 * времени изменения.</p>
 */
public final class ModSource {

    /** Modrinth project id Fabric API. */
    private static final String FABRIC_API_PROJECT = "P7dR8mSH";

    /** Описание mod-файла, который нужно скачать вместе с Fabric. */
    public record Resolved(String filename, String url, String sha1, long size) {}

    private ModSource() {}

    /** Находит Fabric API под 1.21.11 и выдает ссылку для скачивания. */
    public static Resolved fabricApi(Downloader d) throws Exception {
        String url = "https://api.modrinth.com/v2/project/" + FABRIC_API_PROJECT + "/version";
        // The response must be a JSON array; any other body makes getAsJsonArray throw, and fetch
        // errors propagate to the caller.
        JsonArray versions = JsonParser.parseString(d.fetchText(url)).getAsJsonArray();
        JsonObject exact = null, newest = null;
        for (JsonElement e : versions) {
            JsonObject v = e.getAsJsonObject();
            JsonArray gv = v.getAsJsonArray("game_versions");
            JsonArray ld = v.getAsJsonArray("loaders");
            if (!hasString(gv, AppVersion.GAME_VERSION) || !hasString(ld, "fabric")) continue;
            // This is the first matching entry in response order; it is the fallback when no entry
            // carries the pinned version number.
            if (newest == null) newest = v;
            // If several entries match the pinned number, the last one seen wins.
            if (v.get("version_number").getAsString().equals(AppVersion.FABRIC_API)) exact = v;
        }
        JsonObject version = exact != null ? exact : newest;
        if (version == null) throw new IllegalStateException("Fabric API под Minecraft 1.21.11 не найдена");

        JsonObject file = primaryFile(version);
        if (file == null) throw new IllegalStateException("У версии Fabric API нет файла для скачивания");
        // sha1 stays null and size 0 when Modrinth omits them; both are passed on unchanged inside
        // Resolved.
        String sha1 = (file.has("hashes") && file.getAsJsonObject("hashes").has("sha1"))
                ? file.getAsJsonObject("hashes").get("sha1").getAsString() : null;
        long size = file.has("size") ? file.get("size").getAsLong() : 0L;
        return new Resolved(file.get("filename").getAsString(), file.get("url").getAsString(), sha1, size);
    }

    /** Находит jar клиента Lumina для установки в папку mods. */
    public static Path ownMod() {
        String explicit = System.getProperty("lumina.modJar");
        // The explicit path is used only if it names an existing regular file; otherwise the
        // search silently continues.
        if (explicit != null && !explicit.isBlank()) {
            Path p = Paths.get(explicit).normalize();
            if (Files.isRegularFile(p)) return p;
        }
        // Relative roots are resolved against the process working directory, so ../build/libs
        // depends on where the launcher was started.
        Path working = Paths.get("").toAbsolutePath();
        List<Path> roots = new ArrayList<>();
        roots.add(working);
        roots.add(working.resolve("../build/libs"));
        roots.add(working.resolve("../../build/libs"));
        roots.add(LuminaPaths.LAUNCHER);
        Path exeDir = LuminaPaths.launcherDir();
        // launcherDir falls back to LAUNCHER when no Lumina.exe is found, and this check keeps
        // that folder from being scanned twice.
        if (!exeDir.equals(LuminaPaths.LAUNCHER)) roots.add(exeDir);
        roots.add(LuminaPaths.mods());

        Path bestPath = null;
        String bestVer = null;
        long bestTime = -1;
        for (Path root : roots) {
            for (Path jar : jars(root)) {
                jar = jar.normalize();
                String pv = Updater.versionOfJar(jar.getFileName().toString());
                // A jar is skipped if no version can be read from its name, if it holds no
                // classes, or if its modification time cannot be read.
                if (pv == null || !hasClasses(jar)) continue;
                long time;
                try { time = Files.getLastModifiedTime(jar).toMillis(); }
                catch (Exception e) { continue; }
                // The first candidate is forced to cmp=1, so compare is never called with a null
                // bestVer. Suppose two Lumina-1.2.jar copies have times 100 and 200: the second
                // wins because versions tie. A jar whose version compare ranks higher wins
                // regardless of its time.
                int cmp = bestPath == null ? 1 : Updater.compare(pv, bestVer);
                if (bestPath == null || cmp > 0 || (cmp == 0 && time > bestTime)) {
                    bestPath = jar;
                    bestVer = pv;
                    bestTime = time;
                }
            }
        }
        if (bestPath != null) return bestPath;

        StringBuilder msg = new StringBuilder()
                .append("Не найден файл клиента Lumina-<версия>.jar и не удалось скачать его с сервера.\n")
                .append("Обычно лаунчер качает клиент сам — проверьте интернет и активную подписку.\n")
                .append("Либо положите файл одним из способов:\n");
        // Each searched root is shown with the expected MOD_JAR name appended.
        for (Path root : roots) msg.append("  · ").append(root.normalize().resolve(AppVersion.MOD_JAR)).append('\n');
        msg.append("  · либо запустите лаунчер с -Dlumina.modJar=<путь к jar>");
        throw new IllegalStateException(msg.toString());
    }

    /** Перечисляет кандидатов Lumina-*.jar в одном каталоге. */
    private static List<Path> jars(Path dir) {
        // A missing folder or a listing failure yields an empty list, so the caller's loop simply
        // moves on.
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "Lumina-*.jar")) {
            List<Path> out = new ArrayList<>();
            ds.forEach(out::add);
            return out;
        } catch (Exception e) { return List.of(); }
    }

    /** Отсекает Lumina-*.jar без .class-файлов и нечитаемые архивы. */
    private static boolean hasClasses(Path jar) {
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            // One entry ending in .class is enough; a corrupt or unreadable archive counts as
            // having none.
            return zf.stream().anyMatch(e -> e.getName().endsWith(".class"));
        } catch (Exception e) { return false; }
    }

    /** Есть ли в массиве строка (без учета регистра). */
    private static boolean hasString(JsonArray arr, String needle) {
        if (arr == null) return false;
        // Every element is read as a string.
        for (JsonElement e : arr) if (e.getAsString().equalsIgnoreCase(needle)) return true;
        return false;
    }

    /** Предпочитает primary=true, иначе первый файл версии. */
    private static JsonObject primaryFile(JsonObject version) {
        JsonArray files = version.getAsJsonArray("files");
        // Returns null when the files array is missing or empty; fabricApi turns that into an
        // exception.
        if (files == null || files.isEmpty()) return null;
        for (JsonElement f : files) {
            JsonObject o = f.getAsJsonObject();
            if (o.has("primary") && o.get("primary").getAsBoolean()) return o;
        }
        return files.get(0).getAsJsonObject();
    }
}
