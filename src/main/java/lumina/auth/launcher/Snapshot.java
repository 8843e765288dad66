/*
 * Writes a JavaFX scene to a PNG file: the scene is rendered to an image, copied pixel by pixel
 * into an AWT ARGB image that ImageIO can encode, and written after the target's parent folders
 * are created.
 */
package lumina.auth.launcher;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.scene.Scene;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

/** Снимок окна в PNG (режим -Dlumina.snapshot=FILE). */
public final class Snapshot {

    private Snapshot() {
    }

    public static void save(Scene scene, Path target) throws Exception {
        WritableImage image = scene.snapshot(null);
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        PixelReader reader = image.getPixelReader();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The FX reader's getArgb and TYPE_INT_ARGB use the same packed int layout, so
                // each pixel is copied without conversion.
                out.setRGB(x, y, reader.getArgb(x, y));
            }
        }
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(out, "png", target.toFile());
    }
}
