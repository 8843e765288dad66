/*
 * Builds and runs the launcher's single borderless window: a rounded, shadowed shell over an
 * animated starfield, with a title bar, a navigation sidebar and a content area that shows the
 * login or main view. Authentication state lives in the `authenticated` field, which is seeded
 * from the stored session at startup and flipped by login and logout callbacks; every such change
 * goes through `refreshViews`. The main, login and settings panes are created lazily on first use
 * and then reused. With the `lumina.snapshot` property set, a stub installer is used, the chosen
 * view is rendered and saved as an image, and the application exits.
 */
package lumina.auth.launcher;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import lumina.auth.launcher.game.LuminaPaths;
import lumina.auth.launcher.game.RealInstaller;

public final class LauncherApp extends Application {

    private static final double WINDOW_WIDTH = 1020;
    private static final double WINDOW_HEIGHT = 660;

    private LauncherSettings settings;
    private GameInstaller installer;
    private Stage stage;

    private StarfieldBackground background;
    private StackPane titleSlot;
    private StackPane contentHost;
    private HBox body;
    private VBox sidebar;

    private LoginPane loginPane;
    private MainPane mainPane;
    private SettingsPane settingsPane;
    private final List<Label> navItems = new ArrayList<>();
    private VersionSelector versionSelector;

    private boolean authenticated;
    private String nickname = "";
    private String role = "";

    @Override
    public void start(Stage primaryStage) {
        this.stage = primaryStage;
        this.settings = LauncherSettings.get();
        // The real installer is used unless snapshot mode is requested; any value of the property,
        // even blank, selects the stub.
        this.installer = System.getProperty("lumina.snapshot") == null
                ? new RealInstaller() : new StubInstaller();
        authenticated = hasStoredSession();

        background = new StarfieldBackground();
        titleSlot = new StackPane();
        contentHost = new StackPane();
        HBox.setHgrow(contentHost, Priority.ALWAYS);

        sidebar = buildSidebar();
        body = new HBox(sidebar, contentHost);
        VBox.setVgrow(body, Priority.ALWAYS);
        VBox inner = new VBox(titleSlot, body);
        VBox.setVgrow(body, Priority.ALWAYS);

        // The background is stacked under the content and sized to its host, so the starfield
        // always fills the rounded area that the clip cuts out.
        StackPane clipHost = new StackPane(background, inner);
        background.widthProperty().bind(clipHost.widthProperty());
        background.heightProperty().bind(clipHost.heightProperty());
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(clipHost.widthProperty());
        clip.heightProperty().bind(clipHost.heightProperty());
        clip.setArcWidth(34);
        clip.setArcHeight(34);
        clipHost.setClip(clip);

        VBox shell = new VBox(clipHost);
        shell.getStyleClass().add("shell");
        VBox.setVgrow(clipHost, Priority.ALWAYS);
        shell.setEffect(new DropShadow(28, 0, 14, Color.web("#000000", 0.55)));

        // The transparent stage, scene fill and root leave only the rounded shell visible; the
        // 24px padding leaves room for the drop shadow, which has radius 28 and a 14px downward
        // offset.
        StackPane root = new StackPane(shell);
        root.setPadding(new Insets(24));
        root.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(root, WINDOW_WIDTH, WINDOW_HEIGHT, Color.TRANSPARENT);
        String stylesheet = Theme.stylesheet();
        if (stylesheet != null) scene.getStylesheets().add(stylesheet);

        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setTitle("Lumina Launcher");
        stage.setScene(scene);
        stage.setResizable(false);
        stage.getIcons().add(appIcon());
        stage.centerOnScreen();
        stage.show();
        // Views are filled only after the stage is shown, and snapshot handling runs last so it
        // can override the authentication state set above.
        background.play();

        refreshViews();
        logStartupInfo();
        handleSnapshotMode(scene);
    }

    /**
     * Rebuilds the title bar, then swaps between two layouts: when authenticated, the sidebar is
     * restored at index 0 if it was removed and the main pane is shown; otherwise the sidebar is
     * removed and only the login pane fills the content area.
     */
    private void refreshViews() {
        refreshTitleBar();
        MainPane main = mainPane();
        main.setAccount(nickname);
        if (authenticated) {
            // The `contains` check keeps repeated refreshes from adding the sidebar twice.
            if (!body.getChildren().contains(sidebar)) body.getChildren().add(0, sidebar);
            showMain();
        } else {
            body.getChildren().remove(sidebar);
            contentHost.getChildren().setAll(loginView());
        }
    }

    /**
     * The nickname comes from the session info's `username` and falls back to the saved setting,
     * with null mapped to an empty string. The role is read the same way but is shown only when
     * authenticated, otherwise a fixed label takes its place.
     */
    private void refreshTitleBar() {
        JsonObject info = Session.loadInfo();
        nickname = info != null && info.has("username")
                ? info.get("username").getAsString()
                : settings.nickname == null ? "" : settings.nickname;
        role = info != null && info.has("role") ? info.get("role").getAsString() : "";
        titleSlot.getChildren().setAll(new TitleBar(stage, nickname,
                authenticated ? role : "не авторизован",
                this::onAccountClick, Platform::exit));
    }

    private VBox buildSidebar() {
        VBox box = new VBox();
        box.getStyleClass().add("sidebar");
        box.setPrefWidth(198);
        box.setMinWidth(198);
        box.setMaxWidth(198);

        // Clearing first makes nav indices start at 0, so Play is index 0 and Settings is index 1,
        // matching the indices passed to `setActiveNav` in `showMain` and `showSettings`.
        navItems.clear();
        Label play = navItem("Играть", this::showMain);
        Label settingsNav = navItem("Настройки", this::showSettings);

        Label verTitle = new Label("ВЕРСИЯ");
        verTitle.getStyleClass().add("side-title");
        versionSelector = new VersionSelector(List.of(
                new VersionSelector.Version("1.21.11", "Fabric 0.19.5", true),
                new VersionSelector.Version("1.16.5", "Fabric (легаси)", false)),
                settings.version);
        // Picking a version saves it to disk immediately and updates the main pane, even if that
        // pane is not currently shown.
        versionSelector.onChange(v -> {
            settings.version = v.id();
            settings.save();
            mainPane().setVersion(v.id());
        });

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        Label footer = new Label(AppVersion.NAME);
        footer.getStyleClass().add("tiny");

        box.getChildren().addAll(play, settingsNav, verTitle, versionSelector, spacer, footer);
        return box;
    }

    private Label navItem(String text, Runnable action) {
        Label label = new Label(text);
        label.getStyleClass().add("nav");
        label.setMaxWidth(Double.MAX_VALUE);
        // The index is captured before the add, so it equals this label's position in `navItems`
        // and is used by the click handler to highlight it.
        int index = navItems.size();
        navItems.add(label);
        label.setOnMouseClicked(e -> {
            action.run();
            setActiveNav(index);
        });
        return label;
    }

    private void setActiveNav(int index) {
        for (int i = 0; i < navItems.size(); i++) {
            // `removeAll` strips every copy of the style class, so repeated clicks never leave
            // duplicates behind.
            navItems.get(i).getStyleClass().removeAll("nav-active");
            if (i == index) navItems.get(i).getStyleClass().add("nav-active");
        }
    }

    private void showMain() {
        mainPane().setVersion(settings.version);
        mainPane().setAccount(nickname);
        contentHost.getChildren().setAll(mainPane());
        setActiveNav(0);
    }

    /**
     * The settings pane is built once; its callback re-reads the title bar and pushes the possibly
     * changed version to the main pane.
     */
    private void showSettings() {
        if (settingsPane == null) {
            settingsPane = new SettingsPane(settings, () -> {
                refreshTitleBar();
                mainPane().setVersion(settings.version);
            });
        }
        contentHost.getChildren().setAll(settingsPane);
        setActiveNav(1);
    }

    /**
     * A single shared main pane; the refresh, startup logging and version changes may all create
     * it before it is ever displayed.
     */
    private MainPane mainPane() {
        if (mainPane == null) {
            mainPane = new MainPane(settings, installer);
            mainPane.setVisible(true);
        }
        return mainPane;
    }

    private LoginPane loginView() {
        if (loginPane == null) loginPane = new LoginPane(settings, this::onAuthenticated);
        return loginPane;
    }

    private void onAuthenticated() {
        authenticated = true;
        refreshViews();
        // Runs after `refreshViews`, so the update check sees the session that was just stored.
        mainPane().checkUpdates(); // подписка и роль нового аккаунта
    }

    private void onAccountClick() {
        // Clicking the account while logged out does nothing; when logged in, the click logs out:
        // it clears the session and the saved nickname, then returns to the login view.
        if (!authenticated) return;
        Session.clear();
        authenticated = false;
        settings.nickname = "";
        settings.save();
        mainPane().log().info("Выход из аккаунта. Файл сессии удалён.");
        refreshViews();
    }

    /**
     * Needs a stored token. If the info has `expiresAt`, the session counts only while that time
     * is in the future; with no `expiresAt` it is accepted. Example: expiresAt 1000 and a clock of
     * 999500 ms gives 999 s, so the session is valid.
     */
    private boolean hasStoredSession() {
        if (Session.loadToken() == null) return false;
        JsonObject info = Session.loadInfo();
        // expiresAt is stored in epoch seconds
        if (info != null && info.has("expiresAt")) {
            return info.get("expiresAt").getAsLong() > System.currentTimeMillis() / 1000L;
        }
        return true;
    }

    /**
     * Both branches paint the same 120px gradient rounded square inset 4px in a 128px canvas, then
     * overlay either the logo mask or a drawn letter. The transparent snapshot fill keeps the
     * corners outside the rounded square see-through.
     */
    private WritableImage appIcon() {
        Image mask = logoMask();
        if (mask != null) {
            Canvas canvas = new Canvas(128, 128);
            GraphicsContext g = canvas.getGraphicsContext2D();
            g.setFill(new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Theme.ACCENT), new Stop(1, Theme.ACCENT_2)));
            g.fillRoundRect(4, 4, 120, 120, 32, 32);
            g.drawImage(mask, 0, 0, 128, 128);
            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.TRANSPARENT);
            return canvas.snapshot(params, null);
        }
        Canvas canvas = new Canvas(128, 128);
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setFill(new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Theme.ACCENT), new Stop(1, Theme.ACCENT_2)));
        g.fillRoundRect(4, 4, 120, 120, 32, 32);
        g.setFill(Color.web("#0C0B18"));
        g.setFont(Theme.bold(78));
        g.setTextAlign(TextAlignment.CENTER);
        g.setTextBaseline(VPos.CENTER);
        g.fillText("L", 64, 68);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return canvas.snapshot(params, null);
    }

    /**
     * Returns null when the resource is missing, fails to decode or throws, and the caller then
     * falls back to the drawn letter.
     */
    static Image logoMask() {
        try (InputStream in = LauncherApp.class.getResourceAsStream("/lumina.png")) {
            if (in == null) return null;
            Image source = new Image(in);
            if (source.isError()) return null;
            int w = (int) source.getWidth();
            int h = (int) source.getHeight();
            WritableImage mask = new WritableImage(w, h);
            PixelReader reader = source.getPixelReader();
            PixelWriter writer = mask.getPixelWriter();
            // Brightness of each pixel becomes the alpha of a white mask
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    Color c = reader.getColor(x, y);
                    // Example: a pixel of (0.9, 0.6, 0.3) averages to 0.6, so the mask pixel is
                    // white at 60% opacity; black source pixels become fully transparent.
                    double lum = (c.getRed() + c.getGreen() + c.getBlue()) / 3.0;
                    writer.setColor(x, y, Color.color(1, 1, 1, lum));
                }
            }
            return mask;
        } catch (Exception e) {
            return null;
        }
    }

    private void logStartupInfo() {
        MainPane main = mainPane();
        main.log().info("Lumina Launcher " + AppVersion.VERSION + "  ·  Minecraft 1.21.11");
        main.log().info("Файлы игры: " + LuminaPaths.CACHE);
        main.log().info("Игровая папка: " + settings.gameDir);
    }

    /**
     * Does nothing without a non-blank target path. The view property defaults to "main"; "login"
     * forces the logged-out layout, and any other value forces the logged-in one, with "settings"
     * also opening the settings pane.
     */
    private void handleSnapshotMode(Scene scene) {
        String target = System.getProperty("lumina.snapshot");
        if (target == null || target.isBlank()) return;

        String view = System.getProperty("lumina.snapshot.view", "main");
        if ("login".equalsIgnoreCase(view)) authenticated = false;
        else authenticated = true;
        refreshViews();
        if ("settings".equalsIgnoreCase(view)) showSettings();

        if (System.getProperty("lumina.snapshot.install") != null) {
            mainPane().setVisible(true);
            installer.start(settings.version);
        }

        // The 2.6 s pause lets the layout and animations settle before capture. The application
        // exits afterwards even if saving failed, with the error printed.
        PauseTransition wait = new PauseTransition(Duration.millis(2600));
        wait.setOnFinished(e -> {
            try {
                Snapshot.save(scene, Path.of(target));
                System.out.println("snapshot saved: " + target);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Platform.exit();
        });
        wait.play();
    }
}
