package lumina.auth;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Отпечаток железа компьютера для привязки HWID.
 *
 * На Windows собираем 3 серийника через PowerShell/CIM:
 *   - ProcessorId   (Win32_Processor)
 *   - SerialNumber баз. платы (Win32_BaseBoard)
 *   - SerialNumber диска с индексом 0 (Win32_DiskDrive)
 * и хешируем SHA-256 → 64 HEX символа.
 *
 * Каждый серийник отдельно чистится от мусорных плейсхолдеров
 * (To be filled by O.E.M., Default string, System Serial Number и т.п.):
 * такой серийник считается пустым. Если непустых частей меньше двух,
 * переключаемся на запасной источник (имя компьютера + ОС + MAC).
 *
 * PowerShell-опрос выполняется один раз для всей JVM, результат кэшируется.
 *
 * PowerShell запускается фоновым процессом с таймаутом и гарантированным
 * destroyForcibly() в finally.
 */
public final class Hwid {

    /** Одноразовый кэш отпечатка на этот процесс JVM. */
    private static volatile String cached;

    /** Мусорные значения SMBIOS/плейсхолдеры, которые нельзя считать реальным серийником. */
    private static final String[] PLACEHOLDERS = {
            "", "none", "null", "0", "default string",
            "system serial number", "to be filled by o.e.m.", "to be filled by o.e.m",
            "base board serial number", "n/a", "not applicable", "unknown", "serial"
    };

    private Hwid() {
    }

    /** HWID-отпечаток ПК (64 HEX). Кэширован до конца JVM. */
    public static String get() {
        // Double-checked locking: the volatile read skips the lock once the value is set, and
        // compute() runs at most once per JVM.
        String c = cached;
        if (c != null) return c;
        synchronized (Hwid.class) {
            if (cached == null) cached = compute();
            return cached;
        }
    }

    /** Считает отпечаток заново, без кэша. */
    public static String compute() {
        List<String> parts = windowsParts();
        // Counts only parts with a value after '='. On non-Windows the list is empty, so the count
        // is 0 and the fallback is always used.
        long filled = parts.stream().filter(Hwid::hasValue).count();
        // The fallback replaces the Windows parts entirely rather than adding to them.
        if (filled < 2) parts = fallbackParts(); // WMI дал меньше 2 серийников → резерв
        // The separator, the "key=" prefixes, the part order and clean() all feed the hash;
        // changing any of them changes every fingerprint computed so far.
        return sha256Hex(String.join("#", parts));
    }

    // --- сбор серийников -------------------------------------------------------------------

    /** Три части через {@code |}: ProcessorId | SerialNumber платы | SerialNumber первого диска. */
    private static List<String> windowsParts() {
        List<String> parts = new ArrayList<>(3);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) return parts; // не-Windows → сразу уйдём в fallbackParts()
        String script =
                "$c=(Get-CimInstance Win32_Processor | Select-Object -First 1).ProcessorId;"
                + "$b=(Get-CimInstance Win32_BaseBoard | Select-Object -First 1).SerialNumber;"
                + "$d=(Get-CimInstance Win32_DiskDrive | Where-Object {$_.Index -eq 0} | "
                + "Select-Object -First 1).SerialNumber;"
                + "Write-Output ($c + '|' + $b + '|' + $d)";
        String out = runQuietly("powershell", "-NoProfile", "-NonInteractive", "-Command", script);
        if (out != null && !out.isBlank()) {
            // The -1 limit keeps trailing empty fields, so "ABC|DEF|" with no disk serial still
            // gives 3 fields instead of 2.
            String[] p = out.trim().split("\\|", -1);
            // Output with fewer than 3 fields leaves the list empty, which forces the fallback.
            if (p.length >= 3) {
                parts.add("cpu=" + clean(p[0]));
                parts.add("mb=" + clean(p[1]));
                parts.add("disk=" + clean(p[2]));
            }
        }
        return parts;
    }

    /**
     * Запасные источники для не-Windows или провала WMI: имя компьютера (или имя пользователя,
     * если его нет) + ОС + MAC физических адаптеров. PowerShell/CIM здесь не вызываются.
     */
    private static List<String> fallbackParts() {
        List<String> parts = new ArrayList<>();
        String host = System.getenv("COMPUTERNAME");
        if (host == null || host.isBlank()) host = System.getenv("HOSTNAME");
        // user.name stands in when neither host variable is set, so the host part may hold a user
        // name.
        if (host == null || host.isBlank()) host = System.getProperty("user.name", "");
        parts.add("host=" + clean(host));
        parts.add("os=" + clean(System.getProperty("os.name", "") + " " + System.getProperty("os.arch", "")));
        parts.addAll(macAddresses());
        return parts;
    }

    /** MAC-адреса физических не-loopback адаптеров, отсортированы для стабильности. */
    private static List<String> macAddresses() {
        List<String> macs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics != null && nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                if (nic.isLoopback() || nic.isVirtual() || nic.isPointToPoint()) continue;
                byte[] mac = nic.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                // %02X on a byte prints two unsigned digits: -1 becomes "FF", 10 becomes "0A".
                for (byte b : mac) sb.append(String.format("%02X", b));
                macs.add("mac=" + sb);
            }
        } catch (Exception ignored) {
            // без сетевых адаптеров отпечаток всё равно останется (host + os)
        }
        // Sorting removes the dependence on the order interfaces are enumerated, which could
        // otherwise change the hash between runs.
        Collections.sort(macs);
        return macs;
    }

    /** Часть несёт реальное значение, а не только {@code key=}. */
    private static boolean hasValue(String part) {
        int eq = part.indexOf('=');
        return eq >= 0 && !part.substring(eq + 1).isBlank();
    }

    /** Нормализация серийника; пустой/плейсхолдер SMBIOS → "" (как «не прочитался»). */
    private static String clean(String value) {
        if (value == null) return "";
        // Upper-casing before comparison makes "Default string" match. A blank value trims to "",
        // which is itself in the list, so it also maps to "".
        String v = value.trim().toUpperCase(Locale.ROOT);
        for (String placeholder : PLACEHOLDERS) {
            if (v.equalsIgnoreCase(placeholder)) return "";
        }
        return v;
    }

    /** Один фоновый запуск команды, stdout целиком. Таймаут + гарантированное убийство. */
    private static String runQuietly(String... command) {
        Process process = null;
        File output = null;
        try {
            output = File.createTempFile("lumina-hwid", ".txt");
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            // With output going to a file, no pipe can fill and block the child, so waitFor's
            // timeout is the only limit on run time.
            pb.redirectOutput(output); // вывод в файл: чтение не ждёт процесс, таймаут срабатывает
            process = pb.start();
            if (!process.waitFor(6, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // The file is read only after the process has exited within the 6 s limit.
            return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null && process.isAlive()) process.destroyForcibly();
            // The temporary file is removed on every path, including timeout and failure.
            if (output != null) output.delete();
        }
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // forDigit yields lowercase digits; the result is upper-cased at the end, giving
                // 64 characters for the 32-byte digest.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString().toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }
}
