/*
 * Installs Fabric Loader on top of an already installed vanilla version. It fetches the loader's
 * launch profile for the given Minecraft and loader versions and downloads every library the
 * profile lists into the shared library cache. It appends each library path to the caller's list
 * and returns the main class and JVM arguments that the launch step needs. Progress and log lines
 * go to the shared VanillaInstaller.Listener.
 */
package lumina.auth.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Ставит Fabric Loader поверх ванильной версии: читает профиль запуска с
 * meta.fabricmc.net и качает его библиотеки в общий кэш библиотек.
 */
public final class FabricInstaller {

    private static final String META = "https://meta.fabricmc.net/v2/versions/loader/";

    /** Что нужно для запуска с Fabric: главный класс и JVM-аргументы профиля. */
    public record Loader(String mainClass, List<String> jvmArgs) {}

    private FabricInstaller() {}

    public static Loader install(String mcVersion, String loaderVersion, Downloader downloader,
                                 List<Path> librariesOut, VanillaInstaller.Listener listener) throws Exception {
        listener.stage("Fabric " + loaderVersion);
        listener.log("Читаю профиль Fabric " + loaderVersion + " для Minecraft " + mcVersion + "…");
        // The profile URL is built from both versions, for example
        // .../loader/1.21.11/0.19.5/profile/json.
        JsonObject profile = JsonParser.parseString(downloader.fetchText(
                META + mcVersion + "/" + loaderVersion + "/profile/json")).getAsJsonObject();

        // --- библиотеки: путь по Maven-координатам в общем кэше ------------
        List<Downloader.Task> tasks = new ArrayList<>();
        // Each library needs "name" and "url". "sha1" and "size" are optional and are passed on as
        // null and 0 when absent.
        for (JsonElement el : profile.getAsJsonArray("libraries")) {
            JsonObject lib = el.getAsJsonObject();
            String path = mavenPath(lib.get("name").getAsString());
            String repo = lib.get("url").getAsString();
            Path target = LuminaPaths.LIBRARIES.resolve(path);
            tasks.add(Downloader.Task.of((repo.endsWith("/") ? repo : repo + "/") + path, target,
                    lib.has("sha1") ? lib.get("sha1").getAsString() : null,
                    lib.has("size") ? lib.get("size").getAsLong() : 0));
            // Targets are added before any download runs, so the caller's list already holds them
            // even when the download fails and an exception is thrown below.
            librariesOut.add(target);
        }
        listener.log("Библиотек Fabric: " + tasks.size());
        // run returns how many tasks failed. Any failure aborts the install, and the message says
        // whether the user cancelled or quotes the first recorded error.
        int failed = downloader.run(tasks, "fabric", null);
        if (failed > 0) {
            throw new IllegalStateException(downloader.cancelled() ? "Установка отменена"
                    : "Не удалось скачать библиотеки Fabric: " + failed
                    + ". Первая ошибка: " + downloader.errors().get(0));
        }
        listener.log("Готово: Fabric " + loaderVersion + " (" + tasks.size() + " файлов)");

        List<String> jvmArgs = new ArrayList<>();
        JsonObject arguments = profile.getAsJsonObject("arguments");
        // JVM arguments are optional in the profile; without them the list stays empty.
        if (arguments != null && arguments.has("jvm")) {
            for (JsonElement a : arguments.getAsJsonArray("jvm")) {
                jvmArgs.add(a.getAsString());
            }
        }
        return new Loader(profile.get("mainClass").getAsString(), jvmArgs);
    }

    /** "группа:артефакт:версия" → "группа/с/точками/артефакт/версия/артефакт-версия.jar". */
    private static String mavenPath(String name) {
        String[] p = name.split(":");
        // For example, "net.fabricmc:fabric-loader:0.19.5" becomes
        // "net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5.jar". A fourth, classifier part
        // is ignored, and fewer than three parts throw ArrayIndexOutOfBoundsException.
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + ".jar";
    }
}
