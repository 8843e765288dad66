/*
 * Only lists the jar names in the mods folder, then calls Minecraft's Main; Fabric's real
 * KnotClient loads mods through its own class loader.
 */
package net.fabricmc.loader.impl.launch.knot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Заглушка Fabric Loader 0.19.5 (главный класс fabric-loader-0.19.5.jar): печатает
 * jar-файлы из {@code <gameDir>/mods} и через reflection запускает Main Minecraft.
 */
public final class KnotClient {

    public static void main(String[] args) throws Exception {
        List<String> argv = List.of(args);
        int i = argv.indexOf("--gameDir");
        Path mods = Path.of(i >= 0 && i + 1 < argv.size() ? argv.get(i + 1) : ".").resolve("mods");
        try (Stream<Path> files = Files.isDirectory(mods) ? Files.list(mods) : Stream.empty()) {
            System.out.println("[Fabric-заглушка] моды: " + files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".jar")).sorted().toList());
        }
        Class.forName("net.minecraft.client.main.Main")
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
