package lumina.auth.launcher;

import javafx.application.Application;

/** Точка входа jar: запускает {@link LauncherApp}. */
public final class Main {

    public static void main(String[] args) {
        Application.launch(LauncherApp.class, args);
    }
}
