/*
 * Signs the user in to the Lumina server from a login and password form and then hands control
 * back through the onAuthenticated callback. Pressing the button or Enter in the password field
 * calls submit, which checks the inputs and sends the request, together with the HWID, on a
 * background thread. A successful reply is written to Session and the nickname to
 * LauncherSettings. Every widget change then goes back to the JavaFX thread through
 * Platform.runLater.
 */
package lumina.auth.launcher;

import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lumina.auth.Hwid;

/** Вход: логин и пароль, токен привязывается к HWID компьютера. */
public final class LoginPane extends StackPane {

  private final LauncherSettings settings;
  private final Runnable onAuthenticated;

  private final TextField loginField = new TextField();
  private final PasswordField passwordField = new PasswordField();
  private final Button loginButton = new Button("Войти");
  private final Label status = new Label(" ");

  public LoginPane(LauncherSettings settings, Runnable onAuthenticated) {
    this.settings = settings;
    this.onAuthenticated = onAuthenticated;

    Label title = new Label("Вход");
    title.getStyleClass().add("h1");
    Label hint = new Label("Войдите в аккаунт Lumina — доступ привязывается к этому компьютеру.");
    hint.getStyleClass().add("tiny");
    hint.setWrapText(true);

    loginField.getStyleClass().add("field");
    loginField.setPromptText("Логин");
    loginField.setPrefHeight(36);
    passwordField.getStyleClass().add("field");
    passwordField.setPromptText("Пароль");
    passwordField.setPrefHeight(36);
    status.getStyleClass().add("tiny");
    status.setWrapText(true);

    loginButton.getStyleClass().add("btn-play");
    loginButton.setOnAction(e -> submit());
    passwordField.setOnAction(e -> submit());

    VBox card = new VBox(10, title, hint, loginField, passwordField, loginButton, status);
    card.getStyleClass().add("card");
    card.setMaxWidth(380);
    card.setMaxHeight(VBox.USE_PREF_SIZE);
    card.setPadding(new Insets(22));

    setAlignment(Pos.CENTER);
    getChildren().add(card);
  }

  private void submit() {
    // The login is trimmed but the password is not, so spaces around the password are sent as
    // typed.
    String login = loginField.getText().trim();
    String password = passwordField.getText();
    if (login.isEmpty() || password.isEmpty()) {
      show("Введите логин и пароль.", "err");
      return;
    }
    // The button stays disabled until one of the three runLater branches below turns it back on,
    // so a second press cannot start a parallel request.
    loginButton.setDisable(true);
    show("Вхожу…", null);
    // The network call runs off the JavaFX thread so the window keeps responding while the server
    // answers.
    Thread t = new Thread(() -> {
      try {
        JsonObject r = new ApiClient(settings.apiUrl).login(login, password, Hwid.get());
        // Success needs "ok" to be true and a "token" to be present. A reply with ok true but no
        // token goes to the error branch. A missing role is saved as "" and a missing expiresAt as
        // 0.
        if (r.has("ok") && r.get("ok").getAsBoolean() && r.has("token")) {
          String username = r.has("username") ? r.get("username").getAsString() : login;
          Session.save(r.get("token").getAsString(), username,
              r.has("role") ? r.get("role").getAsString() : "",
              r.has("expiresAt") ? r.get("expiresAt").getAsLong() : 0);
          // The username chosen by the server, or the typed login when the reply has none, becomes
          // the saved nickname.
          settings.nickname = username;
          settings.save();
          Platform.runLater(() -> {
            loginButton.setDisable(false);
            passwordField.clear();
            show(" ", null);
            onAuthenticated.run();
          });
        } else {
          String msg = r.has("message") && !r.get("message").isJsonNull()
              ? r.get("message").getAsString() : "Вход не выполнен.";
          Platform.runLater(() -> {
            loginButton.setDisable(false);
            show(msg, "err");
          });
        }
      } catch (Exception e) {
        Platform.runLater(() -> {
          loginButton.setDisable(false);
          show("Нет связи с сервером: " + e.getMessage(), "err");
        });
      }
    }, "lumina-login");
    // A daemon thread does not keep the JVM alive if the launcher closes while the request is
    // still pending.
    t.setDaemon(true);
    t.start();
  }

  private void show(String text, String style) {
    status.setText(text);
    // setAll replaces the whole class list, so an earlier "err" style is dropped when a neutral
    // message is shown.
    if (style == null) status.getStyleClass().setAll("tiny");
    else status.getStyleClass().setAll("tiny", style);
  }
}
