/*
 * Runs the packaged launcher jar once per view in a separate JVM in snapshot mode, with the Lumina
 * root in a temporary folder. Each run must exit on its own with code 0 after writing a 1020 by
 * 660 PNG of the window.
 */
package lumina.auth.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Режим снимка собранного jar: отдельный процесс пишет PNG окна и завершается сам. */
class SnapshotIT {

    @Test
    void snapshotOfEachViewIsSavedAndProcessExits(@TempDir Path dir) throws Exception {
        // The jar path comes from the lumina.jar system property, otherwise the default under
        // target, so the jar must be built before this runs.
        Path jar = Path.of(System.getProperty("lumina.jar", "target/lumina-launcher.jar"));
        assertTrue(Files.isRegularFile(jar), "нет " + jar + " — сначала mvn package");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();

        for (String view : List.of("login", "main", "settings")) {
            Path png = dir.resolve(view + ".png");
            Path out = dir.resolve(view + ".log");
            List<String> cmd = new ArrayList<>(List.of(java, "-Dlumina.root=" + dir.resolve("root"),
                    "-Dlumina.snapshot=" + png, "-Dlumina.snapshot.view=" + view));
            // Only the main view gets the extra lumina.snapshot.install flag.
            if (view.equals("main")) cmd.add("-Dlumina.snapshot.install=1");
            cmd.addAll(List.of("-jar", jar.toString()));
            // Output and errors go to one log file per view, which becomes the failure message
            // when the exit code is not 0.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();

            assertTrue(p.waitFor(90, TimeUnit.SECONDS), view + ": процесс не завершился");
            assertEquals(0, p.exitValue(), Files.readString(out));
            BufferedImage image = ImageIO.read(png.toFile());
            assertEquals(1020, image.getWidth(), view);
            assertEquals(660, image.getHeight(), view);
        }
    }
}
