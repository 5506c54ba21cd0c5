/*
 * Swing panel that paints one image scaled to cover the whole panel without distortion, cropping
 * any overflow evenly on both sides. paintComponent reads the image's current size, asks
 * coverBounds for the target rectangle and draws into a disposable copy of the Graphics. The
 * preferred size follows the image's natural size.
 */
package pimm.launcher.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/** Заполняет доступную область изображением без искажения пропорций. */
final class CoverImagePanel extends JPanel {
    private final ImageIcon icon;

    CoverImagePanel(URL resource) {
        // A null resource fails at construction instead of producing a panel that paints nothing.
        if (resource == null) throw new IllegalArgumentException("Фоновое изображение не найдено");
        icon = new ImageIcon(resource);
        // The black background is what shows whenever painting returns early without drawing the
        // image.
        setBackground(Color.BLACK);
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        java.awt.Image image = icon.getImage();
        int imageWidth = image.getWidth(this), imageHeight = image.getHeight(this);
        // Image.getWidth and getHeight return -1 while the size is not yet known, and painting is
        // skipped in that case.
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
        Rectangle target = coverBounds(imageWidth, imageHeight, getWidth(), getHeight());
        // Drawing happens on a copy so the rendering hints do not leak into the caller's Graphics,
        // and the finally block disposes of the copy even if drawing throws.
        Graphics2D canvas = (Graphics2D) graphics.create();
        try {
            canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            canvas.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            canvas.drawImage(image, target.x, target.y, target.width, target.height, this);
        } finally {
            canvas.dispose();
        }
    }

    static Rectangle coverBounds(int imageWidth, int imageHeight, int viewportWidth, int viewportHeight) {
        if (imageWidth <= 0 || imageHeight <= 0 || viewportWidth <= 0 || viewportHeight <= 0)
            return new Rectangle();
        // The larger ratio ensures both sides reach the viewport. For example, a 1000x500 image in
        // an 800x600 viewport gives ratios 0.8 and 1.2, so the scale is 1.2, the size is 1200x600
        // and the origin is at x -200, y 0.
        double scale = Math.max((double) viewportWidth / imageWidth,
                (double) viewportHeight / imageHeight);
        // Rounding up with ceil, and never going below the viewport size, prevents rounding from
        // leaving a one-pixel uncovered edge.
        int width = Math.max(viewportWidth, (int) Math.ceil(imageWidth * scale));
        int height = Math.max(viewportHeight, (int) Math.ceil(imageHeight * scale));
        return new Rectangle((viewportWidth - width) / 2, (viewportHeight - height) / 2, width, height);
    }

    @Override
    public Dimension getPreferredSize() {
        // Math.max keeps the preferred size at least 1x1 when the icon reports -1 because its
        // image failed to load.
        return new Dimension(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()));
    }
}
