/*
 * Shows the selected version's id and loader subtitle in a clickable chip that opens a popup list
 * of every version below itself. The popup is built once in the constructor, one button per
 * version. Choosing an enabled entry updates the labels, hides the popup, then notifies the one
 * registered listener. Calling select from code changes the labels without notifying anyone.
 */
package lumina.auth.launcher;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * Выбор версии (Minecraft + лоадер) — компактный «чип».
 *
 * <p>Клик по чипу раскрывает popup со списком версий под чипом;
 * недоступные версии в списке отключены.
 */
public final class VersionSelector extends HBox {

    /** Версия и её лоадер; недоступные помечаются «скоро». */
    public record Version(String id, String loader, boolean available) {
        /**
         * Unavailable versions get a suffix; for example, loader "Fabric" with available false
         * gives "Fabric · скоро".
         */
        public String sub() { return loader + (available ? "" : " · скоро"); }
    }

    private final List<Version> versions;
    private final Label nameLabel = new Label();
    private final Label subLabel = new Label();
    private final Popup popup = new Popup();
    private Version selected;
    /**
     * A no-op default lets popup buttons call it before any listener is registered.
     */
    private Consumer<Version> onChange = v -> {};

    public VersionSelector(List<Version> versions, String selectedId) {
        this.versions = versions;
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(10);
        getStyleClass().add("ver-chip");
        nameLabel.getStyleClass().add("ver-name");
        subLabel.getStyleClass().add("ver-sub");
        VBox texts = new VBox(nameLabel, subLabel);
        texts.setSpacing(-1);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label arrow = new Label("▾");
        arrow.setStyle("-fx-text-fill: #8B87A8; -fx-font-size: 12px;");
        getChildren().addAll(texts, spacer, arrow);
        setOnMouseClicked(e -> togglePopup());

        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        popup.getContent().add(buildPopupContent());

        // Falls back to the first version when no id matches; an empty list makes get(0) throw.
        Version initial = versions.stream()
                .filter(v -> v.id().equals(selectedId))
                .findFirst()
                .orElse(versions.get(0));
        select(initial);
    }

    private VBox buildPopupContent() {
        VBox box = new VBox(2);
        box.setStyle("-fx-background-color: #17142B;"
                + " -fx-background-radius: 12;"
                + "-fx-border-color: rgba(155,150,246,0.28); -fx-border-radius: 12; -fx-border-width: 1;"
                + "-fx-padding: 7; -fx-min-width: 232;");
        for (Version v : versions) {
            Button b = new Button(v.id() + "   " + v.sub());
            b.getStyleClass().add("nav");
            b.setMaxWidth(Double.MAX_VALUE);
            // Disabled buttons never fire their action, so unavailable versions cannot be picked
            // from the popup.
            b.setDisable(!v.available());
            // Selects before notifying, so a listener reading selected() already sees the new
            // version.
            b.setOnAction(e -> {
                select(v);
                popup.hide();
                onChange.accept(v);
            });
            box.getChildren().add(b);
        }
        return box;
    }

    private void togglePopup() {
        if (popup.isShowing()) {
            popup.hide();
        } else {
            // Anchors the popup 6 px below the chip's bottom-left corner, converted to screen
            // coordinates.
            popup.show(this, localToScreen(0, getHeight() + 6).getX(),
                    localToScreen(0, getHeight() + 6).getY());
        }
    }

    /**
     * Does not check availability and does not fire onChange.
     */
    public void select(Version v) {
        selected = v;
        nameLabel.setText(v.id());
        subLabel.setText(v.sub());
    }

    public Version selected() {
        return selected;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void onChange(Consumer<Version> listener) {
        this.onChange = listener;
    }
}
