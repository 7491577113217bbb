package ai.resourcepack.ui.framework.api;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MCGUI renderer's canvas: a picture of width × height map tiles of 128 pixels.
 * Drawing copies the image in and keeps the labels the stand-in renderer put on it, moved to where
 * the image was drawn, so the console can list what the player sees.
 */
public final class Canvas {
    private final UIFramework ui;
    private final BufferedImage pixels;
    private volatile List<String> lines = List.of();

    Canvas(UIFramework ui, int width, int height) {
        this.ui = ui;
        pixels = new BufferedImage(width * 128, height * 128, BufferedImage.TYPE_INT_ARGB);
    }

    public void draw(BufferedImage image, int x, int y) {
        synchronized (pixels) { Graphics2D g = pixels.createGraphics(); g.drawImage(image, x, y, null); g.dispose(); }
        List<String> next = new ArrayList<>();
        next.add(image.getProperty("heading") + " (" + pixels.getWidth() + "×" + pixels.getHeight() + ", scroll " + image.getProperty("scroll") + ")");
        if (image.getProperty("labels") instanceof Map<?, ?> labels) labels.forEach((box, label) -> {
            Rectangle r = (Rectangle) box;
            next.add(String.format("  %4d %4d  %s", x + (int) r.getCenterX(), y + (int) r.getCenterY(), label));
        });
        lines = List.copyOf(next);
        ui.changed();
    }

    int width() { return pixels.getWidth(); }

    int height() { return pixels.getHeight(); }

    /** The heading of the last drawn image, then each row: its centre x and y in pixels, and its label. */
    public List<String> lines() { return lines; }
}
