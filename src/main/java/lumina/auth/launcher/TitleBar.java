/*
 * Builds the window's own title bar: a logo badge and wordmark on the left, a spacer, then an
 * account chip and minimize and close buttons. Pressing records the pointer's offset from the
 * stage corner and dragging moves the stage by that offset, so the window follows the pointer.
 * Minimize iconifies the stage directly, while close and the account chip only run the callbacks
 * the caller passes in.
 */
package lumina.auth.launcher;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

/**
 * Custom title bar for the undecorated stage: drag-to-move, a compact account
 * chip that runs a click callback, and our own minimize/close buttons.
 */
public final class TitleBar extends HBox {

    /**
     * Pointer offset from the stage's top-left, captured on press and reused for every drag event.
     */
    private double dragX;
    private double dragY;

    public TitleBar(Stage stage, String nickname, String role, Runnable onAccountClick, Runnable onClose) {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(10);
        getStyleClass().add("titlebar");

        // Brand badge with the logo mask, then "LUMINA" with a soft "launcher" suffix.
        StackPane badge = new StackPane();
        badge.getStyleClass().add("badge");
        // Equal min, pref and max sizes pin the badge at 26 px regardless of layout.
        badge.setMinSize(26, 26);
        badge.setPrefSize(26, 26);
        badge.setMaxSize(26, 26);

        Image logo = LauncherApp.logoMask();
        // When no logo image is returned, a text letter fills the badge instead.
        if (logo != null) {
            ImageView mark = new ImageView(logo);
            mark.setFitWidth(17);
            mark.setFitHeight(17);
            mark.setPreserveRatio(true);
            badge.getChildren().add(mark);
        } else {
            Label badgeText = new Label("L"); // fallback if the logo is missing
            badgeText.getStyleClass().add("badge-text");
            badge.getChildren().add(badgeText);
        }

        Label wordmark = new Label("LUMINA");
        wordmark.getStyleClass().add("wordmark");

        Label soft = new Label("launcher");
        soft.getStyleClass().add("wordmark-soft");

        Region spacer = new Region();
        // The spacer takes all free width, pushing the account chip and window buttons to the
        // right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox account = buildAccount(nickname, role, onAccountClick);

        Button minimize = new Button("—");
        minimize.getStyleClass().add("win-btn");
        minimize.setOnAction(e -> stage.setIconified(true));

        Button close = new Button("✕");
        close.getStyleClass().addAll("win-btn", "win-close");
        // Closing is delegated to the callback; the stage itself is not closed here.
        close.setOnAction(e -> onClose.run());

        getChildren().addAll(badge, wordmark, soft, spacer, account, minimize, close);

        // Window dragging.
        setOnMousePressed(e -> {
            // Example: stage x 100, press at screen x 250 gives dragX 150; dragging to 400 moves
            // the stage to 250.
            dragX = e.getScreenX() - stage.getX();
            dragY = e.getScreenY() - stage.getY();
        });
        setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - dragX);
            stage.setY(e.getScreenY() - dragY);
        });
    }

    private HBox buildAccount(String nickname, String role, Runnable onClick) {
        // Null or blank values fall back to default text, so name is never empty when its first
        // letter is taken below.
        String name = nickname == null || nickname.isBlank() ? "гость" : nickname;
        String roleText = role == null || role.isBlank() ? "не авторизован" : role;

        StackPane avatar = new StackPane();
        Label letter = new Label(name.substring(0, 1).toUpperCase());
        letter.setStyle("-fx-text-fill: #0C0B18; -fx-font-weight: bold; -fx-font-size: 11px;");
        avatar.getChildren().add(letter);
        avatar.setMinSize(24, 24);
        avatar.setPrefSize(24, 24);
        avatar.setMaxSize(24, 24);
        avatar.setStyle("-fx-background-color: linear-gradient(to bottom right, #9B96F6, #BA8BFF);"
                + "-fx-background-radius: 12;");
        // A radius-12 circle centred at (12, 12) matches the 24 px avatar, giving it a round
        // shape.
        Circle clip = new Circle(12, 12, 12);
        avatar.setClip(clip);

        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("account-name");
        Label roleLabel = new Label(roleText);
        roleLabel.getStyleClass().add("account-role");

        VBox texts = new VBox(nameLabel, roleLabel);
        // Negative spacing pulls the name and role lines slightly closer together.
        texts.setSpacing(-1);

        HBox chip = new HBox(8, avatar, texts);
        chip.getStyleClass().add("account");
        chip.setAlignment(Pos.CENTER_LEFT);
        // Insets are top, right, bottom, left: less padding beside the avatar and more after the
        // text.
        chip.setPadding(new Insets(4, 12, 4, 4));
        // The whole chip is clickable, not just the name.
        chip.setOnMouseClicked(e -> onClick.run());
        return chip;
    }
}
