/*
 * Builds the launcher's settings screen as a scrollable column of cards whose fields are filled
 * from a shared LauncherSettings object and written back to it only when Save is pressed, after
 * which the settings are persisted and the onSaved callback runs. Java discovery and the API
 * health check run on daemon threads and hand their results to the JavaFX thread through
 * Platform.runLater, so foundJava, javaExpanded and the status labels change only on that thread.
 * The Java list is redrawn from foundJava by renderJavaList, showing only the first few entries
 * until the user expands it.
 */
package lumina.auth.launcher;

import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lumina.auth.ApiConfig;

/** Настройки: Java, ник, папка игры, адрес API, проверка окружения. */
public final class SettingsPane extends StackPane {

  /** Сколько строк Java показываем сразу; остальные — по «Показать все». */
  private static final int JAVA_ROWS_COLLAPSED = 5;

  /**
   * Shared settings object; this pane reads it once in the constructor and mutates it on Save, and
   * applyManualJava clears its javaPath when the field is empty.
   */
  private final LauncherSettings settings;
  /**
   * Runs after every successful Save, once settings.save() has returned.
   */
  private final Runnable onSaved;

  private final TextField javaField = field();
  private final TextField nickField = field();
  private final TextField dirField = field();
  private final TextField apiField = field();

  /**
   * Holds either a number of megabytes or the word for automatic; parseRam turns it back into an
   * int on Save.
   */
  private final TextField ramField = field();

  private final CheckBox optimizeJvmBox = new CheckBox("Флаги производительности (меньше фризов)");

  private final Label javaStatus = new Label(" ");
  private final Label apiStatus = new Label(" ");
  private final VBox javaList = new VBox(3);
  private final Button showAllJava = new Button("Показать все");

  /**
   * Starts as an empty list so renderJavaList has something to iterate before the first scan
   * finishes; replaced wholesale by each scan.
   */
  private List<JavaLocator.JavaInstall> foundJava = List.of();
  /**
   * Whether the Java list shows every install or only the first JAVA_ROWS_COLLAPSED; reset to
   * collapsed after each scan.
   */
  private boolean javaExpanded;

  public SettingsPane(LauncherSettings settings, Runnable onSaved) {
    this.settings = settings;
    this.onSaved = onSaved;

    Label title = new Label("Настройки");
    title.getStyleClass().add("h1");

    javaField.setText(settings.javaPath);
    javaField.setPromptText("Автоматически (подставляется при запуске)");
    nickField.setText(settings.nickname);
    nickField.setPromptText("Ник в игре");
    dirField.setText(settings.gameDir);
    apiField.setText(settings.apiUrl);
    // A stored value of zero or less means automatic, so it is shown as the word rather than a
    // number.
    ramField.setText(settings.ramMb > 0 ? String.valueOf(settings.ramMb) : "авто");
    ramField.setPromptText("авто — " + Memory.recommendedHeapMb() + " МБ");
    optimizeJvmBox.getStyleClass().add("check");
    optimizeJvmBox.setSelected(settings.optimizeJvm);

    javaStatus.getStyleClass().add("tiny");
    apiStatus.getStyleClass().add("tiny");

    // --- блок Java ---
    Button findJava = new Button("Найти Java");
    findJava.getStyleClass().add("btn-primary");
    findJava.setOnAction(e -> scanJava());

    Button applyJava = new Button("Применить путь");
    applyJava.getStyleClass().add("btn-ghost");
    applyJava.setOnAction(e -> applyManualJava());

    Button downloadJava = new Button("Скачать Java 21");
    downloadJava.getStyleClass().add("btn-ghost");
    downloadJava.setOnAction(e -> openJavaDownload());

    HBox javaRow = new HBox(8, javaField, findJava, applyJava, downloadJava);
    javaRow.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(javaField, Priority.ALWAYS);

    showAllJava.getStyleClass().add("btn-link");
    showAllJava.setOnAction(e -> {
      javaExpanded = !javaExpanded;
      renderJavaList();
    });
    showAllJava.setVisible(false);

    // --- папка игры ---
    Button openDir = new Button("Открыть папку");
    openDir.getStyleClass().add("btn-ghost");
    openDir.setOnAction(e -> openFolder());

    HBox dirRow = new HBox(8, dirField, openDir);
    dirRow.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(dirField, Priority.ALWAYS);

    // --- API ---
    Button checkApi = new Button("Проверить связь");
    checkApi.getStyleClass().add("btn-ghost");
    checkApi.setOnAction(e -> checkApi());

    HBox apiRow = new HBox(8, apiField, checkApi);
    apiRow.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(apiField, Priority.ALWAYS);

    // --- группировка настроек в карточки ---
    VBox launchCard = new VBox(10,
        label("Java", "h2"),
        label("Java не качаем — берём системную. Нужна Java 21, иначе игра не запустится.", "tiny"),
        javaRow, javaStatus, javaList, showAllJava,
        divider(),
        label("Ник в игре", "h2"),
        nickField,
        divider(),
        label("Память для игры", "h2"),
        label("Сколько МБ оперативной памяти выделять Minecraft. «авто» — подобрать по системе.", "tiny"),
        ramField,
        optimizeJvmBox,
        divider(),
        label("Игровая папка", "h2"),
        dirRow);
    launchCard.getStyleClass().add("card");

    VBox authCard = new VBox(10,
        label("Сервер авторизации", "h2"),
        label("Адрес backend, который выдаёт токен и привязывает HWID.", "tiny"),
        apiRow, apiStatus);
    authCard.getStyleClass().add("card");
    // Карточка сервера авторизации видна только в dev-режиме.
    authCard.setVisible(ApiConfig.dev());
    authCard.setManaged(ApiConfig.dev());

    Button save = new Button("Сохранить");
    save.getStyleClass().add("btn-play");
    save.setOnAction(e -> {
      // All fields are trimmed before storing, so a Java path of only spaces is saved as an empty
      // string.
      settings.javaPath = javaField.getText().trim();
      settings.nickname = nickField.getText().trim();
      settings.gameDir = dirField.getText().trim();
      settings.apiUrl = apiField.getText().trim();
      // The field is rewritten from the parsed value so the user sees the clamped or kept number,
      // e.g. typing 512 shows 1024 after Save.
      settings.ramMb = parseRam(ramField.getText());
      ramField.setText(settings.ramMb > 0 ? String.valueOf(settings.ramMb) : "авто");
      settings.optimizeJvm = optimizeJvmBox.isSelected();
      settings.save();
      apiStatus.setText("Сохранено.");
      apiStatus.getStyleClass().setAll("tiny", "ok");
      onSaved.run();
    });

    VBox content = new VBox(16, title, launchCard, authCard, save);
    content.setPadding(new Insets(4, 22, 20, 6));

    ScrollPane scroll = new ScrollPane(content);
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scroll.getStyleClass().add("settings-scroll");
    scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
    getChildren().add(scroll);

    // Starts a scan immediately so the list is populated when the pane first appears.
    scanJava();
  }

  private static TextField field() {
    TextField t = new TextField();
    t.getStyleClass().add("field");
    t.setPrefHeight(36);
    return t;
  }

  private static Label label(String text, String... styles) {
    Label l = new Label(text);
    l.getStyleClass().addAll(styles);
    return l;
  }

  private static Region divider() {
    Region r = new Region();
    r.getStyleClass().add("sep");
    r.setMaxWidth(Double.MAX_VALUE);
    return r;
  }

  // ----------------------------------------------------------------- Java

  private void scanJava() {
    // The old list and the expand button are cleared up front so stale results never sit beside
    // the searching message.
    javaStatus.setText("Ищу Java…");
    javaStatus.getStyleClass().setAll("tiny");
    javaList.getChildren().clear();
    showAllJava.setVisible(false);
    // JavaLocator.findAll runs off the JavaFX thread; only the result is applied on it.
    Thread t = new Thread(() -> {
      List<JavaLocator.JavaInstall> found = JavaLocator.findAll();
      Platform.runLater(() -> {
        foundJava = found;
        javaExpanded = false;
        if (found.isEmpty()) {
          javaStatus.setText("Java не найдена. Поставьте Java 21 (например Adoptium) — без неё игра не запустится.");
          javaStatus.getStyleClass().setAll("tiny", "err");
          return;
        }
        // A suitable Java needs findBest to return an install whose major version is at least
        // REQUIRED_MAJOR; a null result counts as unsuitable and yields the warning text.
        JavaLocator.JavaInstall best = JavaLocator.findBest(JavaLocator.REQUIRED_MAJOR);
        boolean suitable = best != null && best.major() >= JavaLocator.REQUIRED_MAJOR;
        javaStatus.setText("Найдено: " + found.size()
            + (suitable ? " · подходит: Java " + best.version() : " · ни одна не подходит для 1.21.11 (нужна 21)"));
        javaStatus.getStyleClass().setAll("tiny", suitable ? "ok" : "warn");
        renderJavaList();
      });
    }, "lumina-java-scan");
    // Daemon so an unfinished scan never keeps the JVM alive after the window closes.
    t.setDaemon(true);
    t.start();
  }

  private void renderJavaList() {
    javaList.getChildren().clear();
    // With 8 installs collapsed, limit is min(5, 8) = 5; expanded, all 8 rows are built.
    int limit = javaExpanded ? foundJava.size() : Math.min(JAVA_ROWS_COLLAPSED, foundJava.size());
    for (int i = 0; i < limit; i++) {
      JavaLocator.JavaInstall inst = foundJava.get(i);
      // The row marker compares by major version: equal to REQUIRED_MAJOR gets a check, newer gets
      // the approximate sign, older gets a dot, so the list check is stricter than the status
      // line's at-least test.
      boolean suitable = inst.major() == JavaLocator.REQUIRED_MAJOR;
      boolean newer = inst.major() > JavaLocator.REQUIRED_MAJOR;
      String prefix = suitable ? "✓ " : newer ? "≈ " : "·  ";
      Label row = new Label(prefix + inst.label());
      row.getStyleClass().add("nav");
      row.setMaxWidth(Double.MAX_VALUE);
      row.setOnMouseClicked(e -> {
        // Clicking a row only fills the text field; nothing reaches settings until Save.
        javaField.setText(inst.exe());
        javaStatus.setText("Выбрано: " + inst.label());
        javaStatus.getStyleClass().setAll("tiny", suitable ? "ok" : "warn");
      });
      javaList.getChildren().add(row);
    }
    // The toggle is shown only when there are more installs than fit collapsed; with 8 installs
    // its text reads with a count of 8.
    showAllJava.setVisible(foundJava.size() > JAVA_ROWS_COLLAPSED);
    showAllJava.setText(javaExpanded ? "Свернуть" : "Показать все (" + foundJava.size() + ")");
  }

  private void applyManualJava() {
    String p = javaField.getText().trim();
    if (p.isEmpty()) {
      // An empty field clears the in-memory javaPath at once, meaning automatic selection; a
      // non-empty path is only probed here and is stored when Save is pressed.
      settings.javaPath = "";
      javaStatus.setText("Пустая строка — Java определяется автоматически.");
      javaStatus.getStyleClass().setAll("tiny");
      return;
    }
    // A null result from probe means the path was not recognised as a Java executable.
    JavaLocator.JavaInstall inst = JavaLocator.probe(p);
    if (inst == null) {
      javaStatus.setText("Это не похоже на java (нужен путь к bin\\javaw.exe).");
      javaStatus.getStyleClass().setAll("tiny", "err");
    } else {
      javaStatus.setText("Ок: " + inst.label() + (inst.major() < JavaLocator.REQUIRED_MAJOR ? "  — но нужна 21!" : ""));
      javaStatus.getStyleClass().setAll("tiny", inst.major() >= JavaLocator.REQUIRED_MAJOR ? "ok" : "warn");
    }
  }

  private void openJavaDownload() {
    try {
      // Opening the browser can fail when the desktop API is unsupported; any exception falls
      // through to the error message.
      Desktop.getDesktop().browse(URI.create(
          "https://adoptium.net/temurin/releases/?version=21&os=windows&arch=x64&package=jre"));
      javaStatus.setText("Открыл страницу загрузки Java 21. Поставьте JRE 21 и нажмите «Найти Java».");
      javaStatus.getStyleClass().setAll("tiny", "ok");
    } catch (Exception e) {
      javaStatus.setText("Не удалось открыть браузер: скачайте Java 21 на adoptium.net");
      javaStatus.getStyleClass().setAll("tiny", "err");
    }
  }

  private int parseRam(String text) {
    // Null or blank input, or the automatic word in either language after lowercasing, returns 0,
    // which the rest of the pane treats as automatic.
    String t = text == null ? "" : text.trim().toLowerCase();
    if (t.isEmpty() || t.equals("авто") || t.equals("auto")) return 0;
    try {
      int n = Integer.parseInt(t);
      // Numbers are clamped to 1024..16384 MB, e.g. 32000 becomes 16384 and 900 becomes 1024.
      return Math.max(1024, Math.min(16384, n));
    } catch (Exception e) {
      // Unparseable text keeps the previously stored value instead of resetting it.
      return settings.ramMb;
    }
  }

  // ----------------------------------------------------------------- misc

  private void openFolder() {
    try {
      File dir = new File(dirField.getText().trim());
      // A missing folder is created first so the system file browser has something to open.
      if (!dir.exists()) dir.mkdirs();
      Desktop.getDesktop().open(dir);
      apiStatus.setText("Папка открыта.");
      apiStatus.getStyleClass().setAll("tiny", "ok");
    } catch (Exception e) {
      apiStatus.setText("Не удалось открыть папку: " + e.getMessage());
      apiStatus.getStyleClass().setAll("tiny", "err");
    }
  }

  private void checkApi() {
    // The address is read on the JavaFX thread before the worker starts, so later edits don't
    // affect a check already in flight.
    String base = apiField.getText().trim();
    apiStatus.setText("Проверяю…");
    apiStatus.getStyleClass().setAll("tiny");
    Thread t = new Thread(() -> {
      try {
        ApiClient client = new ApiClient(base);
        JsonObject r = client.health();
        Platform.runLater(() -> {
          // The server counts as healthy only when the reply contains an ok field that reads as
          // true; anything else is shown verbatim as an unexpected reply.
          boolean ok = r.has("ok") && r.get("ok").getAsBoolean();
          apiStatus.setText(ok ? "Сервер отвечает (ok)." : "Сервер ответил неожиданно: " + r);
          apiStatus.getStyleClass().setAll("tiny", ok ? "ok" : "err");
        });
      } catch (Exception e) {
        // Any failure while creating the client or calling health is reported with its message,
        // again via runLater since labels must be changed on the JavaFX thread.
        Platform.runLater(() -> {
          apiStatus.setText("Нет связи: " + e.getMessage());
          apiStatus.getStyleClass().setAll("tiny", "err");
        });
      }
    }, "lumina-api-check");
    t.setDaemon(true);
    t.start();
  }
}
