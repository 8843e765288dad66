package lumina.auth.launcher;

import java.util.List;

/**
 * Установка и запуск игры из лаунчера. Реализация выполняет тяжёлую работу
 * в фоновом потоке и только отдаёт состояние наружу.
 */
public interface GameInstaller {

    /**
     * The implementation works on a background thread, so the state here is meant to be polled
     * rather than pushed.
     */
    Phase phase();

    /** Доля выполнения для прогресса. */
    double fraction();

    /** Заголовок текущего этапа. */
    String title();

    /** Дополнительный текст под заголовком. */
    String detail();

    /** Текст ошибки, когда {@link #phase()} == FAILED. */
    String error();

    /** true, пока запущенная игра работает. */
    boolean gameRunning();

    /** Забрать (и очистить) накопленный лог. */
    List<String> drainLog();

    /** Запустить установку в фоновом потоке. */
    void start(String versionId);

    /** Запросить отмену идущей установки. */
    void cancel();

    /** Погасить запущенный процесс игры. */
    void stopGame();

    /** Вернуть состояние в {@link Phase#IDLE}. */
    void reset();

    /**
     * reset() returns to IDLE; error() is meaningful only in FAILED.
     */
    enum Phase {IDLE, RUNNING, DONE, FAILED}
}
