package lumina.auth.launcher;

import java.net.URL;

import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Single source of truth for the launcher's visual language: palette, gradients
 * and font helpers. The actual styling lives in the {@code /lumina.css} resource;
 * this class only exposes the handful of values that JavaFX requires in code
 * (canvas/shape fills, gradients, fonts set programmatically).
 */
public final class Theme {

    // Indigo / violet dark palette.
    public static final Color ACCENT = Color.web("#9B96F6");     // periwinkle
    public static final Color ACCENT_2 = Color.web("#BA8BFF");   // soft violet

    public static final Color TEXT = Color.web("#E7E6F5");
    public static final Color MUTED = Color.web("#8B87A8");
    public static final Color FAINT = Color.web("#5F5B7A");

    public static final Color OK = Color.web("#7CF6A0");
    public static final Color ERR = Color.web("#FF6B6B");
    public static final Color WARN = Color.web("#FFD166");

    /**
     * Font.font falls back to a default family when one of these is not installed.
     */
    public static final String UI_FONT = "Segoe UI";
    public static final String MONO_FONT = "Consolas";

    private Theme() {
    }

    public static Font font(double size) {
        return Font.font(UI_FONT, size);
    }

    public static Font bold(double size) {
        return Font.font(UI_FONT, FontWeight.BOLD, size);
    }

    public static Font mono(double size) {
        return Font.font(MONO_FONT, size);
    }

    /** Horizontal accent gradient, full proportional bounds. */
    public static LinearGradient accent() {
        // Proportional coordinates span the filled shape's own bounds from left to right.
        return new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                new Stop(0, ACCENT), new Stop(1, ACCENT_2));
    }

    /** Joins a base style with an optional extra style, separated by "; ". */
    public static String css(String classes, String extra) {
        // For example css("a", "b") gives "a; b". A null or empty extra returns classes unchanged,
        // but a blank one is still appended.
        return extra == null || extra.isEmpty() ? classes : classes + "; " + extra;
    }

    /** The stylesheet URL, or null if the resource is missing. */
    public static String stylesheet() {
        // The leading slash resolves from the classpath root, not from this package.
        URL url = Theme.class.getResource("/lumina.css");
        return url == null ? null : url.toExternalForm();
    }
}
