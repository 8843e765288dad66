package lumina.stubs;

import java.nio.file.Path;

/**
 * Все заглушки одной командой (для человека, см. README): сервер Lumina на 127.0.0.1
 * ({@link LuminaServerStub}) с Lumina-&lt;версия&gt;.jar в папке данных и хосты загрузки
 * Mojang/Fabric/Modrinth ({@link DownloadHostsStub}). Печатает флаги запуска лаунчера и
 * InstallCli и работает до Ctrl+C. Запускать из корня проекта (оттуда берутся аккаунты).
 *
 * <p>{@code Stubs <папка> [версия клиента, по умолчанию 1.0.0] [порт сервера, по умолчанию 8081]}</p>
 */
public final class Stubs {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "target/stubs").toAbsolutePath();
        String version = args.length > 1 ? args[1] : "1.0.0";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8081;

        LuminaServerStub server = new LuminaServerStub(dir.resolve("server"), port);
        Path jar = GameFiles.writeLuminaJar(dir.resolve("server"), version);
        DownloadHostsStub hosts = DownloadHostsStub.start(dir.resolve("hosts"));

        System.out.println("Сервер Lumina: http://127.0.0.1:" + server.port() + ", клиент " + jar);
        System.out.println("Хосты загрузки: прокси 127.0.0.1:" + hosts.proxyPort()
                + ", сертификат " + hosts.certificate());
        System.out.println("Флаги JVM для лаунчера и InstallCli:");
        // lumina.properties указывает на порт 8081; другой порт — через режим разработки
        System.out.println(hosts.flags() + (port == 8081 ? ""
                : " -Dlumina.dev=true -Dlumina.api=http://127.0.0.1:" + server.port()));
        Thread.currentThread().join();
    }
}
