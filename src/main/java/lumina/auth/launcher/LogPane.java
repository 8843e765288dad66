/*
 * A JavaFX panel that shows the launcher's timestamped log in a read-only text area. Header
 * buttons copy the log to the clipboard, clear it or build a diagnostics archive. append rewrites
 * the whole text and trims it to the newest MAX_CHARS characters; it touches the control directly,
 * so callers must be on the JavaFX thread. Diagnostics run LogBundle.collect on a daemon thread,
 * which reads this pane back through area(), then return to the FX thread to restore the button
 * and report the outcome.
 */
package lumina.auth.launcher;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class LogPane extends VBox {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Upper bound on the area text. Once it is exceeded, the oldest characters are cut from the
     * front.
     */
    private static final int MAX_CHARS = 120_000;

    private final TextArea area = new TextArea();

    public LogPane() {
        setSpacing(8);

        Label title = new Label("Лог");
        title.getStyleClass().add("h2");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button copy = new Button("Копировать");
        copy.getStyleClass().add("btn-ghost");
        copy.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(area.getText());
            Clipboard.getSystemClipboard().setContent(content);
        });

        Button clear = new Button("Очистить");
        clear.getStyleClass().add("btn-ghost");
        clear.setOnAction(e -> area.clear());

        Button diagnostics = new Button("Собрать логи");
        diagnostics.getStyleClass().add("btn-ghost");
        // Passes the button along so it can be disabled and relabelled while the archive is built.
        diagnostics.setOnAction(e -> collectDiagnostics(diagnostics));

        HBox header = new HBox(8, title, spacer, diagnostics, copy, clear);
        header.setAlignment(Pos.CENTER_LEFT);

        area.setEditable(false);
        area.setWrapText(false);
        area.setFocusTraversable(false);
        area.setPrefRowCount(9);
        area.getStyleClass().add("log");
        VBox.setVgrow(area, Priority.ALWAYS);

        VBox box = new VBox(area);
        box.getStyleClass().add("log-box");
        VBox.setVgrow(box, Priority.ALWAYS);
        VBox.setVgrow(area, Priority.ALWAYS);

        getChildren().addAll(header, box);
    }

    public void info(String line) { append("INFO", line); }
    public void warn(String line) { append("WARN", line); }
    /**
     * The level is padded to four characters so messages line up with those logged as INFO and
     * WARN.
     */
    public void error(String line) { append("ERR ", line); }

    public void append(String level, String line) {
        if (line == null) return;
        StringBuilder sb = new StringBuilder(area.getText());
        sb.append('[').append(LocalTime.now().format(TIME)).append("] ")
                .append(level).append("  ").append(line).append('\n');
        // Example: 119,990 existing chars plus a 30-char line gives 120,020, so the first 20 chars
        // are deleted, possibly mid-line.
        if (sb.length() > MAX_CHARS) sb.delete(0, sb.length() - MAX_CHARS);
        area.setText(sb.toString());
        // Moving the caret to the end and scrolling to the maximum keeps the newest line in view.
        area.positionCaret(area.getLength());
        area.setScrollTop(Double.MAX_VALUE);
    }

    public void clear() {
        area.clear();
    }

    private void collectDiagnostics(Button button) {
        // Disabling the button prevents a second click from starting a parallel collection.
        button.setDisable(true);
        button.setText("Собираю…");
        Thread thread = new Thread(() -> {
            try {
                Path archive = LogBundle.collect(this, LauncherSettings.get());
                // UI changes go through runLater because this code runs on the worker thread.
                Platform.runLater(() -> {
                    button.setDisable(false);
                    button.setText("Собрать логи");
                    info("Диагностика сохранена: " + archive);
                    info("Отправьте этот файл в поддержку: " + LogBundle.SUPPORT_URL);
                    LogBundle.reveal(archive);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    button.setDisable(false);
                    button.setText("Собрать логи");
                    error("Не удалось собрать диагностику: " + e);
                });
            }
        }, "lumina-diagnostics");
        // A daemon thread, so a collection still running does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    public TextArea area() {
        return area;
    }
}
