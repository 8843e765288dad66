/*
 * Paints an animated space backdrop on one canvas: aurora glows, drifting dust, three layers of
 * twinkling stars and a darkening vignette. Star and dust parameters are generated once from a
 * seeded random source and kept as fractions of the canvas size, so every frame is recomputed from
 * them plus the accumulated animation time. An animation timer advances that time in capped steps
 * and redraws; play and pause start and stop it, and size changes redraw at once even while
 * paused.
 */
package lumina.auth.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

/**
 * Living background: deep space with a slow-drifting indigo-violet aurora,
 * twinkling parallax stars and sparse dust. Pure algorithmic rendering onto a
 * single {@link Canvas} — no image assets, so it stays crisp at any resolution.
 */
public final class StarfieldBackground extends Canvas {

    /**
     * 300 stars split evenly by the modulo below, so 100 per parallax layer.
     */
    private static final int STAR_COUNT = 300;
    private static final int DUST_COUNT = 46;

    /** Minimum frame interval in milliseconds (roughly 30 fps). */
    private static final double FRAME_MS = 33.0;

    private final List<Star> stars = new ArrayList<>();
    private final List<Dust> dust = new ArrayList<>();
    private final AnimationTimer timer;

    /**
     * Only advances by real elapsed time when a frame is drawn, so motion speed does not depend on
     * how often the timer fires.
     */
    private double time;   // seconds of accumulated animation
    /**
     * Nanosecond timestamp of the last drawn frame; 0 means the next pulse only records a
     * baseline.
     */
    private long lastFrame;

    public StarfieldBackground() {
        // The canvas ignores mouse input, so it never takes clicks meant for the nodes around it.
        setMouseTransparent(true);

        // Fixed seed: the starfield is identical every launch (no re-roll).
        Random rng = new Random(20261016L);
        for (int i = 0; i < STAR_COUNT; i++) {
            Star s = new Star();
            // Three parallax layers: far (slow), mid, near (fast).
            s.layer = i % 3;
            s.x = rng.nextDouble();
            // Stars occupy only the top 92% of the height.
            s.y = rng.nextDouble() * 0.92;
            // Far-layer radius lies in [0.6, 1.5) px, the other layers in [0.6, 2.1) px.
            s.r = 0.6 + rng.nextDouble() * (s.layer == 0 ? 0.9 : 1.5);
            s.phase = rng.nextDouble() * Math.PI * 2;
            // Speed is a fraction of the width per second: far stars get 0.004–0.024, near stars
            // 0.016–0.036, so a near star crosses the canvas in roughly 28–62 s.
            s.speed = 0.004 + rng.nextDouble() * 0.020 + s.layer * 0.006;
            s.alpha = 0.18 + rng.nextDouble() * 0.55;
            stars.add(s);
        }

        for (int i = 0; i < DUST_COUNT; i++) {
            Dust d = new Dust();
            d.x = rng.nextDouble();
            d.y = rng.nextDouble();
            d.r = 0.7 + rng.nextDouble() * 1.6;
            d.speed = 0.004 + rng.nextDouble() * 0.012;
            // Vertical drift is within ±0.005 of the height per second, either up or down.
            d.drift = (rng.nextDouble() - 0.5) * 0.01;
            d.alpha = 0.05 + rng.nextDouble() * 0.12;
            dust.add(d);
        }

        timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // The first pulse after play gives ms = 0 and returns, so time never jumps by the
                // length of a pause.
                if (lastFrame == 0) { lastFrame = now; }
                // Frame cap: skip anything faster than the target interval.
                double ms = (now - lastFrame) / 1_000_000.0;
                // At a 60 Hz pulse the gap after one pulse is about 16.7 ms and is skipped; the
                // next gives about 33.4 ms, draws, and adds 0.0334 s to time.
                if (ms < FRAME_MS) { return; }
                lastFrame = now;
                time += ms / 1000.0;
                draw();
            }
        };

        // Re-render when size changes.
        widthProperty().addListener((o, a, b) -> draw());
        // Redraws synchronously on resize so the canvas is never left stale or blank while the
        // timer is stopped.
        heightProperty().addListener((o, a, b) -> draw());
    }

    public void play() {
        // Clearing the baseline makes the resumed animation continue from the same time instead of
        // skipping ahead.
        lastFrame = 0;
        timer.start();
    }

    public void pause() {
        timer.stop();
    }

    public void draw() {
        double w = getWidth();
        double h = getHeight();
        // Skips drawing before layout has given the canvas a usable size.
        if (w <= 1 || h <= 1) { return; }
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, w, h);

        // Order matters: each layer paints over the previous one, and the vignette goes last so it
        // darkens everything at the edges.
        aurora(g, w, h);
        dustLayer(g, w, h);
        starLayer(g, w, h);
        vignette(g, w, h);
    }

    /* ------------------------------------------------------------------ */
    /* Aurora: drifting multi-colour blobs.                                */
    /* ------------------------------------------------------------------ */

    private void aurora(GraphicsContext g, double w, double h) {
        // Primary indigo glow
        double cx = w * (0.24 + 0.05 * Math.sin(time * 0.16));
        double cy = h * (0.20 + 0.04 * Math.cos(time * 0.13));
        // Radii scale with the larger dimension so the glows cover a similar share of the window
        // in any aspect ratio; a sine with factor 0.16 repeats about every 39 s.
        blob(g, cx, cy, Math.max(w, h) * 0.52, Color.web("#6C5CE7", 0.44));

        // Secondary violet glow
        double cx2 = w * (0.82 + 0.04 * Math.cos(time * 0.11));
        double cy2 = h * (0.16 + 0.05 * Math.sin(time * 0.19));
        blob(g, cx2, cy2, Math.max(w, h) * 0.46, Color.web("#BA8BFF", 0.40));

        // Cool blue counter glow (bottom)
        double cx3 = w * (0.55 + 0.06 * Math.sin(time * 0.09 + 1.7));
        // This glow is centred near the bottom edge, so only its upper half is visible.
        double cy3 = h * (0.94 + 0.03 * Math.cos(time * 0.14));
        blob(g, cx3, cy3, Math.max(w, h) * 0.44, Color.web("#3E6BE8", 0.30));

        // Soft nebula ribbons (give the cloudy "aurora" feel)
        ribbon(g, w * (0.30 + 0.06 * Math.sin(time * 0.12 + 0.8)), h * 0.42,
                w * 0.62, Color.web("#7C5CFF", 0.16));
        ribbon(g, w * (0.72 + 0.05 * Math.cos(time * 0.10 + 2.1)), h * 0.66,
                w * 0.55, Color.web("#3E6BE8", 0.13));
    }

    /** A long, flattened gradient blob — reads as a nebula wisp. */
    private void ribbon(GraphicsContext g, double x, double y, double width, Color color) {
        // The transform squashes the blob to 22% of its height around (x, y); restoring it keeps
        // later layers unaffected. With width 620 the wisp spans about 1240 px across and 273 px
        // tall.
        g.save();
        g.translate(x, y);
        g.scale(1.0, 0.22);
        blob(g, 0, 0, width, color);
        g.restore();
    }

    private void blob(GraphicsContext g, double x, double y, double radius, Color color) {
        // Non-proportional gradient in current user coordinates: full colour at the centre, 35% of
        // the colour's opacity at 55% of the radius, transparent at the edge.
        RadialGradient grad = new RadialGradient(
                0, 0, x, y, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, color),
                new Stop(0.55, color.deriveColor(0, 1, 1, 0.35)),
                new Stop(1.0, Color.TRANSPARENT));
        g.setFill(grad);
        // The oval matches the gradient radius, so the fill fades out exactly at its rim.
        g.fillOval(x - radius, y - radius, radius * 2, radius * 2);
    }

    /* ------------------------------------------------------------------ */
    /* Dust: slow faint particles drifting diagonally.                     */
    /* ------------------------------------------------------------------ */

    private void dustLayer(GraphicsContext g, double w, double h) {
        // Base opacity 0.5 is multiplied by each particle's global alpha below.
        g.setFill(Color.web("#CDC7FF", 0.5));
        for (Dust d : dust) {
            double x = wrap(d.x - time * d.speed, 1.0) * w;
            double y = wrap(d.y + time * d.drift, 1.0) * h;
            // Flicker factor runs from 0.6 to 1.0; using d.x as an offset keeps particles out of
            // step.
            g.setGlobalAlpha(d.alpha * (0.6 + 0.4 * Math.sin(time * 0.8 + d.x * 20)));
            g.fillOval(x, y, d.r, d.r);
        }
        // Resets global alpha so the star and vignette layers are not faded.
        g.setGlobalAlpha(1.0);
    }

    /* ------------------------------------------------------------------ */
    /* Stars: twinkling points with a soft halo on the near layer.         */
    /* ------------------------------------------------------------------ */

    private void starLayer(GraphicsContext g, double w, double h) {
        for (Star s : stars) {
            // Drift left with parallax speed proportional to layer.
            double x = wrap(s.x - time * s.speed, 1.0) * w;
            double y = s.y * h;
            // Twinkle ranges 0.3–1.0 with a period near 3.9 s, offset per star by its phase.
            double twinkle = 0.65 + 0.35 * Math.sin(time * 1.6 + s.phase);
            double a = Math.min(1.0, s.alpha * twinkle);

            Color c = s.layer == 2 ? Color.web("#DCD8FF") : Color.web("#FFFFFF");
            g.setFill(c.deriveColor(0, 1, 1, a));
            g.fillOval(x, y, s.r, s.r);

            if (s.layer == 2) {
                // tiny halo on near stars
                g.setFill(Color.web("#9B96F6", a * 0.18));
                // The halo square is 4.2 r wide starting 1.6 r before the star, so both share the
                // centre x + 0.5 r.
                g.fillOval(x - s.r * 1.6, y - s.r * 1.6, s.r * 4.2, s.r * 4.2);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Vignette: keeps edges dark.                                         */
    /* ------------------------------------------------------------------ */

    private void vignette(GraphicsContext g, double w, double h) {
        // Transparent at the centre, reaching 55% dark at 72% of the larger dimension; on a
        // 1000×600 canvas the corners sit at about 583 of 720 px and stay below full darkness.
        RadialGradient v = new RadialGradient(
                0, 0, w / 2.0, h * 0.5, Math.max(w, h) * 0.72, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.TRANSPARENT),
                new Stop(1.0, Color.web("#05040C", 0.55)));
        g.setFill(v);
        g.fillRect(0, 0, w, h);
    }

    private static double wrap(double v, double m) {
        // Java's remainder keeps the sign of v, so negative results are shifted up: -0.1 % 1.0 =
        // -0.1 becomes 0.9.
        double r = v % m;
        return r < 0 ? r + m : r;
    }

    /**
     * Position is stored as fractions of width and height, radius in pixels, phase in radians,
     * speed in widths per second, layer in 0..2.
     */
    private static final class Star {
        double x;
        double y;
        double r;
        double phase;
        double speed;
        double alpha;
        int layer;
    }

    /**
     * Same units as a star, plus drift in heights per second.
     */
    private static final class Dust {
        double x;
        double y;
        double r;
        double speed;
        double drift;
        double alpha;
    }
}
