/*
 * Paints a small map thumbnail inside a frame whose top-left and bottom-right corners are cut off.
 * The constructor reads the artwork once and keeps it. On each paint, the image is scaled to cover
 * the frame, or a gradient and a diamond marker are drawn when the artwork is absent. A horizontal
 * shade then darkens the result, and the frame outline and a compass are stroked on top.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

final class PimmWorldMapPreview extends JPanel {
    /**
     * Holds null when the asset is not found or cannot be decoded. Painting and hasWorldAsset both
     * branch on this.
     */
    private final BufferedImage world;

    PimmWorldMapPreview() {
        BufferedImage loaded = null;
        try {
            URL source = PimmAssets.find("/pimm/home/map/pimm_world_map_preview.png");
            if (source != null) {
                // ImageIO.read returns null when no reader recognises the data, which also leads
                // to the drawn fallback.
                loaded = ImageIO.read(source);
            }
        } catch (Exception ignored) {
            // Missing artwork falls back to a drawn gradient and portal marker.
        }
        world = loaded;
        setOpaque(false);
        // The preferred size is 112x82 px, and the panel may shrink to 76x64 px.
        setPreferredSize(new Dimension(112, 82));
        setMinimumSize(new Dimension(76, 64));
    }

    boolean hasWorldAsset() { return world != null; }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Drawing goes to a copy of the Graphics, so hints, clip and stroke changes do not leak to
        // the caller. The copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int width = getWidth();
        int height = getHeight();
        // One 8 px cut-corner shape serves first as the clip for the artwork and later as the
        // outline that is stroked.
        Shape viewport = viewport(width, height, 8);
        g.clip(viewport);
        if (world != null) {
            // The larger of the two ratios is used, so the image covers the panel in both
            // directions. Example: a 448x256 image in a 112x82 panel gives ratios 0.25 and 0.3203.
            // Using 0.3203, the image is drawn at 144x82 (143.5 rounded up), with x = -32, so the
            // right edges line up and the left side is cropped.
            double scale = Math.max((double) width / world.getWidth(), (double) height / world.getHeight());
            int drawWidth = Math.max(1, (int) Math.ceil(world.getWidth() * scale));
            int drawHeight = Math.max(1, (int) Math.ceil(world.getHeight() * scale));
            int x = width - drawWidth;
            // Any extra height is split evenly between top and bottom, and the min keeps the image
            // from starting below the top edge.
            int y = Math.min(0, (height - drawHeight) / 2);
            g.drawImage(world, x, y, drawWidth, drawHeight, null);
        } else {
            g.setPaint(new GradientPaint(0, 0, new Color(10, 38, 49), width, height, new Color(31, 18, 43)));
            g.fillRect(0, 0, width, height);
        }
        // The shade runs from alpha 20 at the left to 96 at the right and covers both the artwork
        // and the fallback gradient.
        g.setPaint(new GradientPaint(0, 0, new Color(5, 9, 13, 20), width, 0, new Color(5, 8, 12, 96)));
        g.fillRect(0, 0, width, height);
        if (world == null) {
            // The marker sits at 68% of the width and 56% of the height. Its radius is the shorter
            // side divided by 11, with a floor of 5, so a 112x82 panel gives 7.
            drawPortalMarker(g, width * 0.68D, height * 0.56D, Math.max(5, Math.min(width, height) / 11));
        }
        // Clipping is removed so the outline stroke and the compass draw in full rather than being
        // cut by the viewport.
        g.setClip(null);
        g.setStroke(new BasicStroke(1.0F));
        g.setColor(new Color(
                PimmTheme.INDUSTRIAL_ACCENT.getRed(),
                PimmTheme.INDUSTRIAL_ACCENT.getGreen(),
                PimmTheme.INDUSTRIAL_ACCENT.getBlue(),
                150));
        g.draw(viewport);
        // The compass centre sits 16 px in from the right edge and 15 px down, with x never below
        // 13.
        drawCompass(g, Math.max(13, width - 16), 15);
        g.dispose();
        super.paintComponent(graphics);
    }

    private static void drawPortalMarker(Graphics2D g, double x, double y, int radius) {
        g.setColor(new Color(161, 77, 255, 60));
        // The halo circle has twice the marker radius. The diamond is 2r tall and 1.3r wide around
        // the same centre.
        g.fillOval((int) x - radius * 2, (int) y - radius * 2, radius * 4, radius * 4);
        g.setColor(new Color(180, 105, 255, 220));
        g.setStroke(new BasicStroke(1.5F));
        Path2D diamond = new Path2D.Double();
        diamond.moveTo(x, y - radius);
        diamond.lineTo(x + radius * 0.65D, y);
        diamond.lineTo(x, y + radius);
        diamond.lineTo(x - radius * 0.65D, y);
        diamond.closePath();
        g.draw(diamond);
    }

    private static void drawCompass(Graphics2D g, int x, int y) {
        g.setColor(new Color(238, 244, 247, 175));
        g.setStroke(new BasicStroke(1.0F));
        g.drawOval(x - 9, y - 9, 18, 18);
        g.drawLine(x, y - 12, x, y + 12);
        g.drawLine(x - 12, y, x + 12, y);
        Path2D north = new Path2D.Double();
        north.moveTo(x, y - 11);
        north.lineTo(x - 3, y - 3);
        north.lineTo(x + 3, y - 3);
        north.closePath();
        g.fill(north);
    }

    private static Shape viewport(int width, int height, int cut) {
        // The right and bottom edges sit 1 px inside the panel so the 1 px outline stays visible.
        // Both are floored at 1 for panels with zero size.
        int right = Math.max(1, width - 1);
        int bottom = Math.max(1, height - 1);
        Path2D path = new Path2D.Double();
        path.moveTo(cut, 0D);
        path.lineTo(right, 0D);
        path.lineTo(right, bottom - cut);
        path.lineTo(right - cut, bottom);
        path.lineTo(0D, bottom);
        path.lineTo(0D, cut);
        path.closePath();
        return path;
    }
}
