/*
 * Stands in for the listed download hosts without contacting them. A loopback proxy tunnels
 * CONNECT requests for those names to one local HttpsServer whose certificate is self-signed
 * afresh at each start, so a client reaches it only through the stub's truststore, via jvmFlags or
 * routeThisJvm. Every host answers only with files from its folder under tree.
 */
package lumina.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Заглушка хостов загрузки: piston-meta.mojang.com, piston-data.mojang.com,
 * libraries.minecraft.net, resources.download.minecraft.net, meta.fabricmc.net,
 * maven.fabricmc.net, api.modrinth.com, cdn.modrinth.com.
 *
 * <p>HTTPS-прокси на 127.0.0.1: на CONNECT к одному из этих хостов соединяет клиента
 * с HttpsServer, который отвечает своим самоподписанным сертификатом (создаётся keytool
 * при старте, все имена в SAN) и отдаёт файлы из {@code <work>/tree/<хост>/<путь>}
 * (дерево строит {@link GameFiles}). Лаунчер и тесты ходят сюда только по флагам JVM
 * {@link #jvmFlags()}; адреса в коде остаются настоящими.</p>
 */
public final class DownloadHostsStub {

    public static final List<String> HOSTS = List.of(
            "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
            "resources.download.minecraft.net", "meta.fabricmc.net", "maven.fabricmc.net",
            "api.modrinth.com", "cdn.modrinth.com");

    private static final String PASSWORD = "lumina-stub";

    private final Path work;
    private final Path tree;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "download-hosts-stub");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer https;
    private ServerSocket proxy;

    private DownloadHostsStub(Path work) {
        this.work = work;
        this.tree = work.resolve("tree");
    }

    /** Создаёт сертификат и дерево файлов в workDir и запускает прокси на свободном порту. */
    public static DownloadHostsStub start(Path workDir) throws Exception {
        DownloadHostsStub stub = new DownloadHostsStub(Files.createDirectories(workDir));
        stub.makeCertificate();
        GameFiles.build(stub.tree);

        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(stub.work.resolve("keystore.p12").toFile(), PASSWORD.toCharArray()),
                PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        stub.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stub.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        stub.https.setExecutor(stub.pool);
        stub.https.createContext("/", stub::serve);
        stub.https.start();

        stub.proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        stub.pool.execute(stub::acceptLoop);
        return stub;
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** Хранилище доверия с сертификатом заглушки (PKCS12). */
    public Path truststore() {
        return work.resolve("truststore.p12");
    }

    public String truststorePassword() {
        return PASSWORD;
    }

    /** Тот же сертификат в PEM — для curl --cacert. */
    public Path certificate() {
        return work.resolve("cert.pem");
    }

    /** Флаги JVM, с которыми лаунчер или InstallCli ходят к заглушке. */
    public List<String> jvmFlags() {
        return List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + proxyPort(),
                "-Djavax.net.ssl.trustStore=" + truststore(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    public String flags() {
        return String.join(" ", jvmFlags());
    }

    /**
     * Те же настройки для текущей JVM (тесты в своём процессе). Вызывать до первого
     * HTTPS-запроса: SSLContext по умолчанию читает javax.net.ssl.trustStore один раз.
     */
    public void routeThisJvm() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort()));
        System.setProperty("javax.net.ssl.trustStore", truststore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    public void stop() throws Exception {
        proxy.close();
        https.stop(0);
        pool.shutdownNow();
    }

    /** Запуск вручную: {@code DownloadHostsStub [папка]}; печатает флаги и работает до Ctrl+C. */
    public static void main(String[] args) throws Exception {
        Path dir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("lumina-hosts");
        DownloadHostsStub stub = start(dir);
        System.out.println("Заглушка хостов загрузки: прокси 127.0.0.1:" + stub.proxyPort()
                + ", файлы " + stub.tree + ", сертификат " + stub.certificate());
        System.out.println("Флаги JVM: " + stub.flags());
        Thread.currentThread().join();
    }

    // ---- сертификат ------------------------------------------------------------

    private void makeCertificate() throws Exception {
        for (String f : List.of("keystore.p12", "truststore.p12", "cert.pem")) {
            Files.deleteIfExists(work.resolve(f));
        }
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-validity", "3650",
                "-dname", "CN=lumina-download-hosts-stub",
                "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                "-keystore", "keystore.p12", "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stub", "-file", "cert.pem",
                "-keystore", "keystore.p12", "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", "cert.pem",
                "-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + ": " + out);
        }
    }

    // ---- HTTPS: файлы из дерева -------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        // Unlike the real hosts, this ignores the request method and query string: only the Host
        // header and the path choose the file. A path outside the host folder or missing from the
        // tree gets an empty 404.
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Path root = tree.resolve(host).normalize();
        Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    // ---- прокси: CONNECT host:443 → HttpsServer ------------------------------------

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readHead(in).split(" ");
            String host = request.length > 1 ? request[1].replaceFirst(":443$", "") : "";
            if (!request[0].equals("CONNECT") || !HOSTS.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                pool.execute(() -> pipe(server, client));
                pipe(client, server);
            }
        } catch (Exception ignored) {
            // соединение оборвалось — клиент повторит сам
        }
    }

    /** Копирует байты из from в to; по концу потока закрывает оба сокета. */
    private static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (Exception ignored) {
            // другая сторона закрылась
        }
    }

    /** Первая строка запроса; остальные заголовки до пустой строки пропускаются. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) {
                return s.substring(0, s.indexOf("\r\n"));
            }
        }
        return "";
    }
}
