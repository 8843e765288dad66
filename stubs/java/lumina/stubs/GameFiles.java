/*
 * Writes a local tree laid out as <tree>/<host>/<url path>. It holds a version manifest, a version
 * json, the client jar, libraries with per-OS natives, an asset index, a Fabric launch profile and
 * a Modrinth version list. Each file is linked to the others by the url, sha1 and size that put
 * returns for the bytes it has just written. Jars are built in memory with a fixed entry time, so
 * repeated runs give identical bytes and hashes.
 */
package lumina.stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Заглушка содержимого хостов загрузки Mojang (piston-meta, piston-data, libraries,
 * resources.download), Fabric (meta, maven) и Modrinth (api, cdn): пишет дерево
 * {@code <tree>/<хост>/<путь>} в их форматах — список версий, json версии 1.21.11,
 * клиент, библиотеки с нативами, индекс ассетов, профиль Fabric 0.19.5, версии
 * Fabric API. Размеры и sha1 считаются по записанным файлам. Jar-файлы игры, Fabric и
 * модов собираются из классов-заглушек (Main, KnotClient, FabricApiMod, LuminaMod),
 * которые лежат на classpath рядом с этим классом.
 */
public final class GameFiles {

    static final String MC = "1.21.11";
    static final String LOADER = "0.19.5";
    static final String FABRIC_API = "0.141.3+1.21.11";

    private static final String META = "https://piston-meta.mojang.com/";
    private static final String DATA = "https://piston-data.mojang.com/";
    private static final String LIBS = "https://libraries.minecraft.net/";
    private static final String FABRIC_MAVEN = "https://maven.fabricmc.net/";
    /** Одинаковое время записей: jar-файлы побайтно те же при каждом запуске. */
    private static final long JAR_TIME = 1_700_000_000_000L;

    private final Path tree;

    private GameFiles(Path tree) {
        this.tree = tree;
    }

    /** Кладёт jar клиента Lumina-<версия>.jar (один класс и fabric.mod.json) в папку; возвращает путь. */
    public static Path writeLuminaJar(Path dir, String version) throws Exception {
        Files.createDirectories(dir);
        Path jar = dir.resolve("Lumina-" + version + ".jar");
        Files.write(jar, mod(LuminaMod.class, "lumina", version));
        return jar;
    }

    /** Строит дерево файлов всех хостов в папке tree. */
    static void build(Path tree) throws Exception {
        new GameFiles(tree).write();
    }

    private void write() throws Exception {
        // --- Minecraft: клиент, конфиг логов, библиотеки, ассеты ---------------
        byte[] client = jar(Map.of("net/minecraft/client/main/Main.class", classBytes("net.minecraft.client.main.Main")));
        byte[] logXml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration status=\"WARN\">"
                + "<Appenders><Console name=\"SysOut\"/></Appenders></Configuration>\n").getBytes(StandardCharsets.UTF_8);

        JsonArray libraries = new JsonArray();
        libraries.add(library("com.mojang:logging:1.5.10", null, text("com.mojang:logging")));
        libraries.add(library("org.lwjgl:lwjgl:3.3.3", null, text("org.lwjgl:lwjgl")));
        libraries.add(library("ca.weblite:java-objc-bridge:1.1", "osx", text("java-objc-bridge")));
        libraries.add(library("org.lwjgl:lwjgl:3.3.3:natives-linux", "linux", jar(Map.of("liblwjgl.so", bytes("linux x64")))));
        libraries.add(library("org.lwjgl:lwjgl:3.3.3:natives-linux-arm64", "linux", jar(Map.of("liblwjgl.so", bytes("linux arm64")))));
        libraries.add(library("org.lwjgl:lwjgl:3.3.3:natives-windows", "windows", jar(Map.of("lwjgl.dll", bytes("windows x64")))));
        libraries.add(library("org.lwjgl:lwjgl:3.3.3:natives-macos", "osx", jar(Map.of("liblwjgl.dylib", bytes("macos x64")))));

        JsonObject objects = new JsonObject();
        long totalSize = 0;
        for (String[] asset : new String[][] {
                {"icons/icon_16x16.png", "значок 16x16"},
                {"minecraft/lang/ru_ru.json", "{\"menu.singleplayer\": \"Одиночная игра\"}"},
                {"minecraft/sounds/ambient/cave/cave1.ogg", "звук пещеры"}}) {
            byte[] data = bytes(asset[1]);
            String hash = sha1(data);
            put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, data);
            objects.add(asset[0], obj("hash", hash, "size", data.length));
            totalSize += data.length;
        }
        byte[] index = json(obj("objects", objects));
        JsonObject assetIndex = put(META + "v1/packages/" + sha1(index) + "/29.json", index);
        assetIndex.addProperty("id", "29");
        assetIndex.addProperty("totalSize", totalSize);

        JsonObject logFile = put(DATA + "v1/objects/" + sha1(logXml) + "/client-1.21.2.xml", logXml);
        logFile.addProperty("id", "client-1.21.2.xml");

        JsonObject version = obj(
                "id", MC,
                "type", "release",
                "mainClass", "net.minecraft.client.main.Main",
                "assets", "29",
                "assetIndex", assetIndex,
                "downloads", obj("client", put(DATA + "v1/objects/" + sha1(client) + "/client.jar", client)),
                "logging", obj("client", obj("argument", "-Dlog4j.configurationFile=${path}",
                        "file", logFile, "type", "log4j2-xml")),
                "libraries", libraries,
                "arguments", obj(
                        "game", arr("--username", "${auth_player_name}", "--version", "${version_name}",
                                "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                                "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                                "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                                "--xuid", "${auth_xuid}", "--userType", "${user_type}",
                                "--versionType", "${version_type}",
                                obj("rules", arr(obj("action", "allow", "features", obj("is_demo_user", true))),
                                        "value", "--demo")),
                        "jvm", arr(
                                obj("rules", arr(obj("action", "allow", "os", obj("name", "osx"))),
                                        "value", arr("-XstartOnFirstThread")),
                                "-Djava.library.path=${natives_directory}",
                                "-Dminecraft.launcher.brand=${launcher_name}",
                                "-Dminecraft.launcher.version=${launcher_version}",
                                "-cp", "${classpath}")),
                "javaVersion", obj("component", "java-runtime-delta", "majorVersion", 21),
                "releaseTime", "2025-12-09T12:00:00+00:00",
                "time", "2025-12-09T12:00:00+00:00");
        byte[] versionJson = json(version);
        JsonObject entry = put(META + "v1/packages/" + sha1(versionJson) + "/" + MC + ".json", versionJson);
        entry.remove("size");
        entry.addProperty("id", MC);
        entry.addProperty("type", "release");
        entry.addProperty("time", "2025-12-09T12:00:00+00:00");
        entry.addProperty("releaseTime", "2025-12-09T12:00:00+00:00");
        put(META + "mc/game/version_manifest_v2.json", json(obj(
                "latest", obj("release", MC, "snapshot", MC), "versions", arr(entry))));

        // --- Fabric: профиль лаунчера и его библиотеки --------------------------
        JsonArray fabricLibs = new JsonArray();
        fabricLibs.add(fabricLibrary("org.ow2.asm:asm:9.9", text("org.ow2.asm:asm"), true));
        fabricLibs.add(fabricLibrary("net.fabricmc:intermediary:" + MC, text("intermediary " + MC), false));
        fabricLibs.add(fabricLibrary("net.fabricmc:fabric-loader:" + LOADER, jar(Map.of(
                "net/fabricmc/loader/impl/launch/knot/KnotClient.class",
                classBytes("net.fabricmc.loader.impl.launch.knot.KnotClient"))), false));
        put("https://meta.fabricmc.net/v2/versions/loader/" + MC + "/" + LOADER + "/profile/json", json(obj(
                "id", "fabric-loader-" + LOADER + "-" + MC,
                "inheritsFrom", MC,
                "type", "release",
                "mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient",
                "arguments", obj("game", arr(), "jvm", arr("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                "libraries", fabricLibs)));

        // --- Modrinth: версии Fabric API, новая первой ----------------------------
        put("https://api.modrinth.com/v2/project/P7dR8mSH/version", json(arr(
                modrinthVersion(FABRIC_API, MC), modrinthVersion("0.138.3+1.21.10", "1.21.10"))));
    }

    /** Библиотека json версии: файл на libraries.minecraft.net, при os — правило allow для этой ОС. */
    private JsonObject library(String name, String os, byte[] data) throws Exception {
        String path = mavenPath(name);
        JsonObject artifact = put(LIBS + path, data);
        artifact.addProperty("path", path);
        JsonObject lib = obj("downloads", obj("artifact", artifact), "name", name);
        if (os != null) {
            lib.add("rules", arr(obj("action", "allow", "os", obj("name", os))));
        }
        return lib;
    }

    /** Библиотека профиля Fabric: как у настоящего, sha1 и size есть не у всех. */
    private JsonObject fabricLibrary(String name, byte[] data, boolean withHash) throws Exception {
        JsonObject file = put(FABRIC_MAVEN + mavenPath(name), data);
        JsonObject lib = obj("name", name, "url", FABRIC_MAVEN);
        if (withHash) {
            lib.add("sha1", file.get("sha1"));
            lib.add("size", file.get("size"));
        }
        return lib;
    }

    /** Версия Fabric API в формате Modrinth; файл — на cdn.modrinth.com. */
    private JsonObject modrinthVersion(String number, String mc) throws Exception {
        byte[] data = mod(FabricApiMod.class, "fabric-api", number);
        String id = sha1(data).substring(0, 8);
        String filename = "fabric-api-" + number + ".jar";
        JsonObject file = put("https://cdn.modrinth.com/data/P7dR8mSH/versions/" + id + "/"
                + filename.replace("+", "%2B"), data);
        // The file's hashes hold only sha1 here, whereas Modrinth's API also lists sha512 for each
        // file.
        JsonObject hashes = obj("sha1", file.remove("sha1"));
        file.add("hashes", hashes);
        file.addProperty("filename", filename);
        file.addProperty("primary", true);
        return obj("id", id, "project_id", "P7dR8mSH", "name", "Fabric API " + number,
                "version_number", number, "version_type", "release",
                "game_versions", arr(mc), "loaders", arr("fabric"), "files", arr(file));
    }

    /** Пишет файл по адресу url в дерево; возвращает {url, sha1, size}. */
    private JsonObject put(String url, byte[] data) throws Exception {
        URI uri = URI.create(url);
        Path file = tree.resolve(uri.getHost()).resolve(uri.getPath().substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return obj("url", url, "sha1", sha1(data), "size", data.length);
    }

    // ---- jar-файлы и мелочи ---------------------------------------------------

    /** Jar мода: один класс и fabric.mod.json с id и версией. */
    private static byte[] mod(Class<?> modClass, String id, String version) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(modClass.getName().replace('.', '/') + ".class", classBytes(modClass.getName()));
        entries.put("fabric.mod.json", json(obj("schemaVersion", 1, "id", id, "version", version)));
        return jar(entries);
    }

    private static byte[] jar(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            Map<String, byte[]> all = new LinkedHashMap<>();
            all.put("META-INF/MANIFEST.MF", bytes("Manifest-Version: 1.0\r\n\r\n"));
            all.putAll(files);
            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(JAR_TIME);
                jar.putNextEntry(entry);
                jar.write(e.getValue());
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Байты .class класса-заглушки с classpath. */
    private static byte[] classBytes(String className) throws Exception {
        try (InputStream in = GameFiles.class.getResourceAsStream("/" + className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IllegalStateException("Нет на classpath: " + className);
            }
            return in.readAllBytes();
        }
    }

    /** Простая библиотека: jar с текстовым файлом. */
    private static byte[] text(String content) throws Exception {
        return jar(Map.of("library.txt", bytes(content)));
    }

    private static String mavenPath(String name) {
        String[] c = name.split(":");
        return c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2]
                + (c.length > 3 ? "-" + c[3] : "") + ".jar";
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(JsonElement e) {
        return bytes(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(e));
    }

    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /** JSON-объект из пар ключ, значение (строка, число, логическое или JsonElement). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], element(kv[i + 1]));
        }
        return o;
    }

    private static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(element(v));
        }
        return a;
    }

    private static JsonElement element(Object v) {
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive((Boolean) v);
    }
}
