package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Заглушка Minecraft 1.21.11 (главный класс client.jar). Настоящей игры здесь нет:
 * печатает полученные аргументы, проверяет, что есть папки --gameDir, --assetsDir
 * и java.library.path, пишет {@code <gameDir>/logs/latest.log} и работает, пока
 * процесс не закроют.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        List<String> argv = List.of(args);
        System.out.println("[Minecraft-заглушка] аргументы: " + String.join(" ", argv));
        String natives = System.getProperty("java.library.path", "");
        System.out.println("[Minecraft-заглушка] java.library.path=" + natives);
        Path gameDir = folder(argv, "--gameDir");
        folder(argv, "--assetsDir");
        if (!Files.isDirectory(Path.of(natives))) {
            fail("нет папки нативов java.library.path: " + natives);
        }
        String user = value(argv, "--username");
        Path logs = Files.createDirectories(gameDir.resolve("logs"));
        Files.writeString(logs.resolve("latest.log"), "[main/INFO]: Setting user: " + user + "\n"
                + "[main/INFO]: Аргументы: " + String.join(" ", argv) + "\n");
        System.out.println("[Minecraft-заглушка] Setting user: " + user + ", игра работает до закрытия");
        Thread.currentThread().join();
    }

    /** Папка из аргумента; нет аргумента или папки — выход с ошибкой. */
    private static Path folder(List<String> argv, String name) {
        String v = value(argv, name);
        if (v == null || !Files.isDirectory(Path.of(v))) {
            fail("нет папки " + name + ": " + v);
        }
        return Path.of(v);
    }

    private static String value(List<String> argv, String name) {
        int i = argv.indexOf(name);
        return i >= 0 && i + 1 < argv.size() ? argv.get(i + 1) : null;
    }

    private static void fail(String message) {
        System.out.println("[Minecraft-заглушка] ОШИБКА: " + message);
        System.exit(2);
    }
}
