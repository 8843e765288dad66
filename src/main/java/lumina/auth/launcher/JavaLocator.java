package lumina.auth.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lumina.auth.Versions;

/**
 * Находит установленные Java для запуска Minecraft.
 *
 * Ищем в таком порядке:
 *
 * 1. {@code JAVA_HOME}
 * 2. {@code PATH}: каталоги {@code bin}, чей родитель считается домом Java.
 * 3. Типичные корни, где ставят JDK: {@code Program Files\Java},
 *    {@code Eclipse Adoptium}, {@code Microsoft}, {@code Amazon Corretto}, {@code Zulu},
 *    {@code BellSoft}, {@code Semeru}, {@code JetBrains}, {@code Program Files (x86)\Java},
 *    {@code %LOCALAPPDATA%\Programs\Eclipse Adoptium} и {@code %USERPROFILE%\.jdks}.
 * 4. {@code %APPDATA%\.minecraft\runtime} — Java официального лаунчера Minecraft.
 *
 * Версия берётся из {@code release}-файла JDK без запуска процесса; если его нет,
 * спрашиваем {@code java -version} (с таймаутом, вывод вычитывается).
 */
public final class JavaLocator {

    /** Версия Java, к которой ближе всего сортируются найденные установки. */
    public static final int REQUIRED_MAJOR = 21;

    /**
     * Matches the quoted value in a JDK release file, e.g. JAVA_VERSION="21.0.3" gives 21.0.3.
     */
    private static final Pattern VERSION_IN_RELEASE = Pattern.compile("JAVA_VERSION=\"([^\"]+)\"");
    private static final Pattern VERSION_IN_OUTPUT = Pattern.compile("version \"([^\"]+)\"");

    /**
     * Одна найденная Java. {@code exe} — {@code ...\bin\javaw.exe}, а если его нет — {@code java.exe}.
     */
    public record JavaInstall(String exe, int major, String version, String source) {

        /** Короткая подпись для статус-строки: «Java 21.0.3». */
        public String shortLabel() {
            return "Java " + version;
        }

        /** Подпись со строкой-источником для меню выбора: «Java 21.0.3   ·   PATH». */
        public String label() {
            return "Java " + version + "   ·   " + source;
        }
    }

    private JavaLocator() {
    }

    /**
     * Все найденные Java, дубли по пути убраны. Первыми идут ближайшие к {@link #REQUIRED_MAJOR},
     * при равенстве — более новая старшая версия, затем более новая полная версия.
     */
    public static List<JavaInstall> findAll() {
        // Keyed by normalised lower-case exe path, so the first source that finds an install
        // labels it: JAVA_HOME wins over PATH for the same JDK.
        Map<String, JavaInstall> found = new LinkedHashMap<>();

        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            Path home = pathOf(javaHome);
            if (home != null) scanHome(home, "JAVA_HOME", found);
        }

        String path = System.getenv("PATH");
        if (path != null) {
            // ';' is the Windows PATH separator, and only javaw.exe/java.exe are probed, so this
            // search is Windows-only.
            for (String entry : path.split(";")) {
                if (entry.isBlank()) continue;
                Path dir = pathOf(entry.trim());
                // Only entries whose last segment is "bin" are used; their parent is treated as
                // the Java home.
                if (dir == null || dir.getFileName() == null || !dir.getFileName().toString().equalsIgnoreCase("bin")) continue;
                Path home = dir.getParent();
                if (home != null) scanHome(home, "PATH", found);
            }
        }

        for (Path root : searchRoots()) {
            if (!Files.isDirectory(root)) continue;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
                for (Path child : stream) {
                    if (Files.isDirectory(child)) {
                        scanHome(child, String.valueOf(root.getFileName()), found);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Java лаунчера Minecraft: вложенные каталоги .minecraft\runtime, до 4 уровней
        String appData = System.getenv("APPDATA");
        if (appData != null) {
            // The runtime folder itself is level 4, so a home up to three levels below it is
            // found, e.g. runtime\a\b\c.
            scanDeep(Paths.get(appData, ".minecraft", "runtime"), 4, "лаунчер Minecraft", found);
        }

        List<JavaInstall> list = new ArrayList<>(found.values());
        // With REQUIRED_MAJOR 21, installs of 17, 21, 22 and 25 sort as 21, 22, 25, 17: distances
        // are 0, 1, 4, 4, and the 4-way tie goes to the higher major.
        list.sort(Comparator
                // сначала версия, ближайшая к REQUIRED_MAJOR, а не просто «самая новая»
                .comparingInt((JavaInstall j) -> Math.abs(j.major() - REQUIRED_MAJOR))
                .thenComparing(Comparator.comparingInt(JavaInstall::major).reversed())
                .thenComparing(JavaInstall::version, (a, b) -> Versions.compare(b, a)));
        return list;
    }

    /**
     * Из Java не младше {@code minMajor} — ближайшая к {@code minMajor}; если таких нет —
     * первая из {@link #findAll()}; если ничего не найдено — {@code null}.
     */
    public static JavaInstall findBest(int minMajor) {
        List<JavaInstall> all = findAll();
        if (all.isEmpty()) return null;
        // For minMajor 17 with 8, 21 and 25 present, 21 is chosen. If only 8 is present, the first
        // entry is returned even though it is below minMajor, so callers must check major().
        return all.stream()
                .filter(j -> j.major() >= minMajor)
                .min(Comparator.comparingInt(j -> Math.abs(j.major() - minMajor)))
                .orElse(all.get(0));
    }

    /**
     * Проверяет исполняемый файл Java, указанный игроком вручную. Возвращает {@code null},
     * если файла нет или версию определить не удалось.
     */
    public static JavaInstall probe(String exePath) {
        if (exePath == null || exePath.isBlank()) return null;
        Path exe = pathOf(exePath.trim());
        if (exe == null || !Files.isRegularFile(exe)) return null;

        String version = readVersion(exe);
        if (version == null) return null;
        // A manually chosen exe is returned only here and is never added to the findAll() results.
        return new JavaInstall(exe.toString(), majorOf(version), prettyVersion(version), "выбрано вручную");
    }

    /**
     * Версия для показа: если в ней больше трёх частей (например {@code "21.0.3+9"}),
     * оставляем первые три — {@code "21.0.3"}; иначе возвращаем как есть.
     */
    public static String prettyVersion(String version) {
        if (version == null || version.isBlank()) return "";
        // "+" is also a separator here but not in majorOf: "21.0.3+9" gives 4 parts and becomes
        // "21.0.3", "1.8.0_392" becomes "1.8.0", and "21.0.3" is returned unchanged.
        String[] parts = version.trim().split("[._+-]");
        return parts.length <= 3 ? version.trim() : parts[0] + "." + parts[1] + "." + parts[2];
    }

    private static void scanDeep(Path dir, int depth, String source, Map<String, JavaInstall> found) {
        // Depth 1 still scans the folder itself; only depth 0 or a missing folder stops the
        // recursion.
        if (depth <= 0 || !Files.isDirectory(dir)) return;
        scanHome(dir, source, found);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path child : stream) {
                if (Files.isDirectory(child)) scanDeep(child, depth - 1, source, found);
            }
        } catch (Exception ignored) {
        }
    }

    // --- вспомогательное -------------------------------------------------------------------

    private static void scanHome(Path home, String source, Map<String, JavaInstall> found) {
        Path exe = executableIn(home);
        if (exe == null) return;

        // Lower-cased because Windows paths are case-insensitive, so C:\Java and c:\java count as
        // one install.
        String key = exe.toAbsolutePath().normalize().toString().toLowerCase();
        if (found.containsKey(key)) return;

        String version = readVersion(exe);
        if (version == null) return;

        // The stored exe keeps the path as found; only the duplicate key is normalised.
        found.put(key, new JavaInstall(exe.toString(), majorOf(version), prettyVersion(version), prettySource(source, home)));
    }

    /** {@code bin\javaw.exe} если есть, иначе {@code bin\java.exe}. */
    private static Path executableIn(Path home) {
        // javaw.exe is tried first because it starts without a console window.
        for (String name : new String[]{"javaw.exe", "java.exe"}) {
            Path exe = home.resolve("bin").resolve(name);
            if (Files.isRegularFile(exe)) return exe;
        }
        return null;
    }

    /** Путь из строки; {@code null}, если в ней кавычки или другие недопустимые символы. */
    private static Path pathOf(String text) {
        try {
            return Paths.get(text);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static String prettySource(String source, Path home) {
        Path homeName = home.getFileName();
        return source + (homeName == null ? "" : " · " + homeName);
    }

    /**
     * Дешёвый путь: {@code release} в корне дистрибутива JDK хранит {@code JAVA_VERSION="21.0.3"}.
     * Запуск {@code java -version} — запасной путь, когда файла нет или версия в нём не найдена.
     */
    private static String readVersion(Path exe) {
        // exe is home\bin\java(w).exe, so two getParent() calls reach the home that holds the
        // release file.
        Path home = exe.getParent() != null ? exe.getParent().getParent() : null;
        if (home != null) {
            Path release = home.resolve("release");
            if (Files.isRegularFile(release)) {
                try {
                    String text = Files.readString(release, StandardCharsets.UTF_8);
                    Matcher matcher = VERSION_IN_RELEASE.matcher(text);
                    if (matcher.find()) return matcher.group(1);
                } catch (Exception ignored) {
                    // спросим java напрямую
                }
            }
        }
        return runVersion(exe);
    }

    private static String runVersion(Path exe) {
        Process process = null;
        try {
            process = new ProcessBuilder(exe.toString(), "-version")
                    .redirectErrorStream(true)
                    .start();

            // вывод надо вычитать, иначе процесс может встать на заполненном pipe-буфере
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Collection stops at about 4096 characters; the version line comes first in java
                // -version output.
                while ((line = reader.readLine()) != null && output.length() < 4096) {
                    output.append(line).append('\n');
                }
            }

            // The timeout result is not checked further: the output already read is parsed either
            // way.
            if (!process.waitFor(6, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }

            Matcher matcher = VERSION_IN_OUTPUT.matcher(output.toString());
            return matcher.find() ? matcher.group(1) : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
    }

    /**
     * Старшая версия из {@code "21.0.3.7-LTS"} / {@code "17.0.9"} / {@code "1.8.0_392"}; для старой
     * схемы {@code "1.x"} берётся вторая часть. Возвращает {@code 0}, если не разобрать.
     */
    public static int majorOf(String version) {
        if (version == null || version.isBlank()) return 0;
        String[] parts = version.trim().split("[._-]");
        try {
            int first = Integer.parseInt(parts[0].replaceAll("\\D", ""));
            // A bare "1" with no further part is returned as 1.
            if (first == 1 && parts.length > 1) {
                return Integer.parseInt(parts[1].replaceAll("\\D", ""));
            }
            return first;
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<Path> searchRoots() {
        List<Path> roots = new ArrayList<>();
        // These variables are usually unset off Windows, leaving no roots to scan.
        String programFiles = System.getenv("ProgramFiles");
        String programFilesX86 = System.getenv("ProgramFiles(x86)");
        String localAppData = System.getenv("LOCALAPPDATA");
        String userProfile = System.getenv("USERPROFILE");

        if (programFiles != null) {
            roots.add(Paths.get(programFiles, "Java"));
            roots.add(Paths.get(programFiles, "Eclipse Adoptium"));
            roots.add(Paths.get(programFiles, "Microsoft"));
            roots.add(Paths.get(programFiles, "Amazon Corretto"));
            roots.add(Paths.get(programFiles, "Zulu"));
            roots.add(Paths.get(programFiles, "BellSoft"));
            roots.add(Paths.get(programFiles, "Semeru"));
            roots.add(Paths.get(programFiles, "JetBrains"));
        }
        if (programFilesX86 != null) {
            roots.add(Paths.get(programFilesX86, "Java"));
        }
        if (localAppData != null) {
            roots.add(Paths.get(localAppData, "Programs", "Eclipse Adoptium"));
        }
        if (userProfile != null) {
            roots.add(Paths.get(userProfile, ".jdks"));
        }
        return roots;
    }
}
