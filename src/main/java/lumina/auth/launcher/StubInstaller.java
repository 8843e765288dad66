/*
 * Simulates an install by walking a fixed list of stages on a background thread, sleeping between
 * progress ticks instead of downloading. Progress, phase and text live in volatile fields that the
 * UI polls through the getters, while log lines queue in a list that drainLog hands out once each.
 * start launches the worker, cancel stops it by setting the phase to idle and interrupting, and
 * reset restores the initial text once no run is active.
 */
package lumina.auth.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local stand-in {@link GameInstaller} that downloads nothing.
 *
 * <p>It steps through the labelled stages a real install would go through,
 * emits Russian log lines and updates progress smoothly; the UI layer observes
 * the state through the {@link GameInstaller} methods.
 */
public final class StubInstaller implements GameInstaller {

    /**
     * Stage ranges run contiguously from 0 to 1; the 66 ticks at 110 ms each make a full run take
     * about 7.6 s including the opening pause.
     */
    private static final List<Step> STEPS = List.of(
            new Step("Проверка файлов", "подготовка каталогов", 0.00, 0.05, 4,
                    "Проверка файлов: C:/Lumina/client1_21_11"),
            new Step("Java", "поиск системной Java 21", 0.05, 0.09, 4,
                    "Поиск Java на компьютере…"),
            new Step("Клиент 1.21.11", "client.jar · 31 МБ", 0.09, 0.20, 8,
                    "Скачивание client.jar (31 МБ)…"),
            new Step("Библиотеки", "107 файлов · ~70 МБ", 0.20, 0.45, 14,
                    "Скачивание библиотек: LWJGL, Netty, Brigadier и др."),
            new Step("Ассеты", "звуки и языки · 452 МБ", 0.45, 0.80, 20,
                    "Скачивание ассетов (индекс 29): звуки, языки, шейдеры"),
            new Step("Fabric", "loader 0.19.5", 0.80, 0.87, 6,
                    "Установка Fabric loader 0.19.5"),
            new Step("Моды", "Fabric API + Lumina", 0.87, 0.95, 6,
                    "Загрузка модов: fabric-api-0.141.3+1.21.11.jar, " + AppVersion.MOD_JAR),
            new Step("Финальная проверка", "хеши и нативы", 0.95, 1.00, 4,
                    "Проверка контрольных сумм, распаковка нативов"));

    /**
     * The lock makes drainLog's copy-and-clear atomic against emit, so a line added between the
     * two steps cannot be lost.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();

    /**
     * Fields are volatile individually, so a poller may briefly see one stage's title with another
     * stage's fraction.
     */
    private volatile Phase phase = Phase.IDLE;
    private volatile double fraction = 0.0;
    private volatile String title = "Готово к запуску";
    private volatile String detail = "";
    private volatile String error = "";

    private Thread worker;

    @Override
    public Phase phase() {
        return phase;
    }

    @Override
    public double fraction() {
        return fraction;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String detail() {
        return detail;
    }

    @Override
    public String error() {
        return error;
    }

    @Override
    public List<String> drainLog() {
        synchronized (lock) {
            // Returns an immutable empty list when nothing is queued.
            if (log.isEmpty()) { return List.of(); }
            List<String> copy = new ArrayList<>(log);
            log.clear();
            return copy;
        }
    }

    @Override
    public void start(String version) {
        // A second start while running is ignored; after DONE, FAILED or IDLE a fresh run begins.
        if (phase == Phase.RUNNING) { return; }
        synchronized (lock) { log.clear(); }
        error = "";
        fraction = 0.0;
        // Phase is set before the thread starts so the guard above and pollers see RUNNING
        // immediately.
        phase = Phase.RUNNING;
        title = "Подготовка";

        worker = new Thread(() -> run(version), "lumina-install-stub");
        // Daemon, so an unfinished run never keeps the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    private void run(String version) {
        try {
            emit("Установка Lumina " + version + " (демонстрация интерфейса — реальная загрузка ещё не подключена)");
            emit("Игровая папка: " + LauncherSettings.get().gameDir);
            Thread.sleep(320);

            for (Step step : STEPS) {
                // Cancel both sets IDLE and interrupts; either signal ends the run, and an
                // interrupt during sleep exits through the catch below.
                if (Thread.currentThread().isInterrupted() || phase == Phase.IDLE) { return; }

                title = step.title();
                detail = step.detail();
                emit(step.log());

                for (int i = 1; i <= step.ticks(); i++) {
                    if (Thread.currentThread().isInterrupted() || phase == Phase.IDLE) { return; }
                    // Example: the libraries stage spans 0.20–0.45 over 14 ticks, so tick 7 gives
                    // 0.325 and tick 14 lands exactly on 0.45.
                    fraction = step.from() + (step.to() - step.from()) * ((double) i / step.ticks());
                    Thread.sleep(110);
                }
            }

            fraction = 1.0;
            title = "Всё готово";
            detail = "файлы на месте";
            emit("Проверка завершена. Здесь будет запуск игры (следующий этап).");
            // Phase is written last, so a reader that sees DONE also sees the final fraction and
            // text.
            phase = Phase.DONE;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and leaves the state that cancel already set.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            error = String.valueOf(e.getMessage());
            title = "Ошибка";
            emit("Ошибка: " + error);
            phase = Phase.FAILED;
        }
    }

    private void emit(String line) {
        synchronized (lock) { log.add(line); }
    }

    @Override
    public boolean gameRunning() {
        return false; // stub has no game
    }

    @Override
    public void stopGame() {
        // nothing runs in the stub
    }

    @Override
    public void cancel() {
        // State changes only while running; the worker is interrupted and dropped in any phase.
        if (phase == Phase.RUNNING) {
            phase = Phase.IDLE;
            title = "Отменено";
            detail = "";
            emit("Установка отменена");
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public void reset() {
        // Ignored mid-run; the queued log is not cleared here.
        if (phase != Phase.RUNNING) {
            phase = Phase.IDLE;
            fraction = 0.0;
            title = "Готово к запуску";
            detail = "";
            error = "";
        }
    }

    private record Step(String title, String detail, double from, double to, int ticks, String log) {
    }
}
