package lumina.auth.launcher.game;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lumina.auth.launcher.AppVersion;
import lumina.auth.launcher.JavaLocator;
import lumina.auth.launcher.LauncherSettings;
import lumina.auth.launcher.Session;
import lumina.auth.launcher.Updater;

/**
 * Консольная установка кэша без интерфейса, с выводом в консоль, чтобы можно
 * было в фоне заполнить кэш.
 * <p>
 * Запуск:  InstallCli [версия] [--check] [--update] [--vanilla] [--launch]
 *               [--nick NAME] [--wait SECONDS]
 * <p>
 * Итоговый порядок и короткий смысл флагов:
 * <pre>
 *   версия        целевая версия; по умолчанию 1.21.11
 *   --check       проверка обновления клиента без установки
 *   --update      проверка обновления и скачивание нового jar-файла Lumina
 *   --vanilla     установить только ванильный Minecraft, без Fabric и mods
 *   --launch      после установки запустить игру сразу из консольного процесса
 *   --nick NAME   ник для offline-запуска; по умолчанию берется из settings/Session
 *   --wait S      сколько секунд ждать закрытия запущенной игры, затем закрыть ее
 * </pre>
 * Обычная установка идет этапами: vanilla, Fabric, папка mods с Fabric API и
 * jar-файлом клиента Lumina.
 */
public final class InstallCli {

    /**
     * Flags match exactly anywhere in args. Only the first argument can be the version, and only
     * when it does not start with "--".
     */
    public static void main(String[] args) throws Exception {
        List<String> argv = new ArrayList<>(List.of(args));
        String mc = !argv.isEmpty() && !argv.get(0).startsWith("--") ? argv.get(0)
                : AppVersion.GAME_VERSION;
        boolean launch = argv.contains("--launch");
        // A missing --wait, one given as the last argument, or one with a non-numeric value yields
        // 0, which leaves a launched game running.
        int waitSeconds = intArg(argv, "--wait", 0);
        String nick = stringArg(argv, "--nick",
                LauncherSettings.get().nickname);
        // Nickname fallback order is --nick, then saved settings, then the stored session's
        // username, then "Player".
        if (nick == null || nick.isBlank()) {
            JsonObject info = Session.loadInfo();
            nick = info != null && info.has("username") ? info.get("username").getAsString() : "Player";
        }

        System.out.println(AppVersion.NAME + "  ·  консольная установка Minecraft " + mc);
        System.out.println("Кэш: " + LuminaPaths.CACHE);
        System.out.println("Игра: " + LuminaPaths.gameDir());

        // --check / --update работают без скачивания игры
        if (argv.contains("--check") || argv.contains("--update")) {
            String api = LauncherSettings.get().apiUrl;
            System.out.println("Backend: " + api);
            Updater.Update upd = Updater.check(api);
            // A null update means no version came from the server, so the command ends without
            // comparing or downloading.
            if (upd == null) {
                System.out.println("Сервер версию не отдал (недоступен?).");
                return;
            }
            System.out.println("На сервере: " + upd.version()
                    + (upd.notes().isBlank() ? "" : " — " + upd.notes())
                    + (upd.size() > 0 ? ", файл " + Downloader.human(upd.size()) : "")
                    + (upd.sha1().isBlank() ? "" : ", sha1 " + upd.sha1()));
            System.out.println("Установлено: " + AppVersion.VERSION);
            // Only a newer server version goes further: --check stops after printing, and --update
            // also downloads the jar.
            if (!Updater.isNewer(upd, AppVersion.VERSION)) {
                System.out.println("Обновление не нужно.");
                return;
            }
            System.out.println("Доступно обновление: " + upd.title()
                    + (upd.mandatory() ? " (обязательное)" : ""));
            if (argv.contains("--update")) {
                var jar = Updater.download(upd, api, System.out::println);
                System.out.println("Скачано: " + jar + " (" + Downloader.human(Files.size(jar)) + ")");
            }
            return;
        }

        VanillaInstaller inst = new VanillaInstaller(12);
        AtomicBoolean alive = new AtomicBoolean(true);
        // Живой прогресс каждые две секунды в отдельном потоке — иначе длинный
        // файл кажется зависшим
        Thread live = new Thread(() -> {
            while (alive.get()) {
                // An interrupt ends the reporter thread quietly.
                try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                String detail = inst.liveDetail();
                // A null detail means nothing is in flight, so this tick prints nothing.
                if (detail != null) System.out.println("   [" + Math.round(inst.fraction() * 100.0) + "%] " + detail);
            }
        }, "lumina-cli-progress");
        // As a daemon, the reporter never keeps the JVM alive after main returns or throws.
        live.setDaemon(true);
        live.start();

        long t0 = System.currentTimeMillis();
        VanillaInstaller.Listener cliListener = new VanillaInstaller.Listener() {
            @Override public void stage(String t)   { System.out.println("== " + t); }
            @Override public void log(String m)     { System.out.println("   " + m); }
            @Override public void logError(String m){ System.out.println("   ОШИБКА: " + m); }
        };
        // Blocks until the vanilla install finishes. An exception here leaves main before alive is
        // cleared, and the daemon flag lets the JVM exit anyway.
        VanillaInstaller.Install install = inst.install(mc, cliListener);
        long took = (System.currentTimeMillis() - t0) / 1000;
        System.out.println("Готово за " + took + " с. Библиотек на класспасе: " + install.libraries().size());

        if (!argv.contains("--vanilla")) {
            // Fabric Loader 0.19.5
            List<Path> fabricLibs = new ArrayList<>();
            FabricInstaller.Loader loader = FabricInstaller.install(
                    mc, AppVersion.FABRIC_LOADER, inst.downloader(), fabricLibs, cliListener);
            System.out.println("Fabric 0.19.5"
                    + ": " + fabricLibs.size() + " библиотек, главный класс " + loader.mainClass());

            // mods/ — Fabric API с Modrinth и собственный jar клиента
            var modsDir = LuminaPaths.mods();
            // The directory must exist before the Fabric API download writes into it and before
            // the client jar is copied.
            Files.createDirectories(modsDir);
            var api = ModSource.fabricApi(inst.downloader());
            var apiLocal = modsDir.resolve(api.filename());
            inst.downloader().run(List.of(
                    Downloader.Task.of(api.url(), apiLocal, api.sha1(), api.size())), "mods", null);
            Path ownJar = ModSource.ownMod();
            String ownName = ownJar.getFileName().toString();
            // REPLACE_EXISTING lets repeated runs overwrite a client jar of the same name instead
            // of failing.
            Files.copy(ownJar, modsDir.resolve(ownName),
                    StandardCopyOption.REPLACE_EXISTING);
            System.out.println("mods/: " + api.filename() + ", " + ownName);

            // The Fabric main class and libraries are used only when this stage ran. With
            // --vanilla the plain install is launched.
            install = install.withFabric(loader.mainClass(), loader.jvmArgs(), fabricLibs);
        }
        // Stops the reporter only after every download, so progress keeps printing through the
        // mods stage.
        alive.set(false);

        if (!launch) {
            System.out.println("Запуск не запрошен (--launch).");
            return;
        }

        // Запуск: нужна Java 21
        var javaInstall = JavaLocator.findBest(JavaLocator.REQUIRED_MAJOR);
        if (javaInstall == null) {
            System.out.println("Java 21 не найдена — запуск невозможен.");
            return;
        }
        System.out.println("Java: " + javaInstall.version() + " (" + javaInstall.exe() + ")");

        GameLauncher.Session gameSession =
                GameLauncher.Session.offline(nick);
        System.out.println("Игрок: " + gameSession.username() + "  UUID " + gameSession.uuid());

        Process proc = GameLauncher.launch(
                install, javaInstall, gameSession, line -> System.out.println("   | " + line));
        System.out.println("Процесс запущен, pid=" + proc.pid());

        // A --wait of 0 or a negative value leaves the game running after this process exits.
        if (waitSeconds <= 0) {
            System.out.println("Игра оставлена работать (--wait 0).");
            return;
        }
        // По истечении ожидания закрываем игру: сначала мягко, через 10 с —
        // принудительно.
        boolean gone = proc.waitFor(waitSeconds, TimeUnit.SECONDS);
        if (gone) System.out.println("Игра закрылась сама, код " + proc.exitValue() + ".");
        else {
            System.out.println("Игра работает уже " + waitSeconds + " с — закрываю.");
            proc.destroy();
            // destroy asks for normal termination. If the game is still alive 10 seconds later, it
            // is killed.
            if (!proc.waitFor(10, TimeUnit.SECONDS)) proc.destroyForcibly();
        }
    }

    /**
     * Returns def when the flag is absent, is the last argument, or its value does not parse. Only
     * the first occurrence counts.
     */
    private static int intArg(List<String> args, String name, int def) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) return def;
        try { return Integer.parseInt(args.get(i + 1)); } catch (Exception e) { return def; }
    }

    /**
     * The value is the next argument taken verbatim, even when it starts with "--".
     */
    private static String stringArg(List<String> args, String name, String def) {
        int i = args.indexOf(name);
        if (i < 0 || i + 1 >= args.size()) return def;
        return args.get(i + 1);
    }
}
