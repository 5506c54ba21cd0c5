/*
 * A 16×16 outline icon chosen from a fixed set of kinds. paintIcon moves the origin to the
 * requested corner, picks its ink from the host component, sets a shared round stroke and
 * dispatches to one drawing routine per kind. Each routine draws in local coordinates from 0 to
 * 15, so it never needs the icon's position.
 */
package pimm.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

final class PimmLineIcon implements Icon {
    enum Kind { HOME, NEWS, BUILD, FORGE, SETTINGS, MODS, MAP, ACCOUNT, SUPPORT, MANUAL }
    private static final int SIZE = 16;
    private final Kind kind;

    /**
     * A null kind falls back to HOME, so the switch in paintIcon never sees null.
     */
    PimmLineIcon(Kind kind) { this.kind = kind == null ? Kind.HOME : kind; }
    public int getIconWidth() { return SIZE; }
    public int getIconHeight() { return SIZE; }

    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        Graphics2D g = (Graphics2D) graphics.create();
        // After this translate, every routine draws relative to the icon's top-left corner.
        g.translate(x, y);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The ink follows the component's foreground, so the icon matches its label; a missing
        // component or foreground uses the theme's secondary text color.
        Color ink = component == null || component.getForeground() == null
                ? PimmTheme.TEXT_SECONDARY : component.getForeground();
        // A disabled component always gets a fixed gray, whatever its foreground.
        if (component != null && !component.isEnabled()) ink = new Color(145, 151, 164);
        g.setColor(ink);
        // Every routine shares this stroke; the fillRect in news ignores it.
        g.setStroke(new BasicStroke(1.45f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (kind) {
            case HOME -> home(g);
            case NEWS -> news(g);
            case BUILD -> build(g);
            case FORGE -> forge(g);
            case SETTINGS -> settings(g);
            case MODS -> mods(g);
            case MAP -> map(g);
            case ACCOUNT -> account(g);
            case SUPPORT -> support(g);
            case MANUAL -> manual(g);
        }
        // The translation and stroke stay on the copy, so the caller's Graphics is left unchanged.
        g.dispose();
    }

    private static void home(Graphics2D g) {
        Path2D roof = new Path2D.Double();
        // A roof polyline peaking at (8,2) over an 8×7 box, with an L-shaped door line.
        roof.moveTo(2, 7); roof.lineTo(8, 2); roof.lineTo(14, 7); g.draw(roof);
        g.drawRect(4, 7, 8, 7); g.drawLine(7, 14, 7, 10); g.drawLine(7, 10, 10, 10);
    }

    private static void news(Graphics2D g) {
        // A framed square with three text lines, the last one shorter, and a solid bar at x = 3.
        g.drawRect(2, 2, 12, 12); g.drawLine(5, 5, 12, 5); g.drawLine(5, 8, 12, 8);
        g.drawLine(5, 11, 10, 11); g.fillRect(3, 4, 1, 8);
    }

    private static void build(Graphics2D g) {
        // A box with a smaller tab on top and a cross through its middle.
        g.drawRect(2, 5, 12, 9); g.drawRect(5, 2, 6, 3); g.drawLine(5, 9, 11, 9); g.drawLine(8, 6, 8, 12);
    }

    private static void forge(Graphics2D g) {
        Path2D anvil = new Path2D.Double();
        // A closed outline with a wide top from x 1 to 15, narrowing to a stem at x 7–9 and
        // widening again at the base.
        anvil.moveTo(1, 3); anvil.lineTo(15, 3); anvil.lineTo(12, 6); anvil.lineTo(9, 7);
        anvil.lineTo(9, 10); anvil.lineTo(12, 13); anvil.lineTo(4, 13); anvil.lineTo(7, 10);
        anvil.lineTo(7, 7); anvil.lineTo(3, 6); anvil.closePath(); g.draw(anvil);
    }

    private static void settings(Graphics2D g) {
        // A ring of diameter 6 with eight short spokes, four straight and four diagonal.
        g.drawOval(5, 5, 6, 6); g.drawLine(8, 1, 8, 4); g.drawLine(8, 12, 8, 15);
        g.drawLine(1, 8, 4, 8); g.drawLine(12, 8, 15, 8); g.drawLine(3, 3, 5, 5);
        g.drawLine(11, 11, 13, 13); g.drawLine(3, 13, 5, 11); g.drawLine(11, 5, 13, 3);
    }

    private static void mods(Graphics2D g) {
        // Four 5×5 squares joined by short connectors between neighbors.
        g.drawRect(2, 2, 5, 5); g.drawRect(9, 2, 5, 5); g.drawRect(2, 9, 5, 5); g.drawRect(9, 9, 5, 5);
        g.drawLine(7, 4, 9, 4); g.drawLine(4, 7, 4, 9); g.drawLine(12, 7, 12, 9); g.drawLine(7, 12, 9, 12);
    }

    private static void map(Graphics2D g) {
        // A closed sheet with a zig-zag top and bottom, plus two fold lines at x 6 and 10.
        Path2D path = new Path2D.Double(); path.moveTo(2, 3); path.lineTo(6, 2); path.lineTo(10, 4);
        path.lineTo(14, 3); path.lineTo(14, 13); path.lineTo(10, 14); path.lineTo(6, 12);
        path.lineTo(2, 13); path.closePath(); g.draw(path); g.drawLine(6, 2, 6, 12); g.drawLine(10, 4, 10, 14);
    }

    private static void account(Graphics2D g) {
        // A circle of diameter 6 over a curved shoulder line spanning x 2 to 14.
        g.drawOval(5, 2, 6, 6); Path2D shoulders = new Path2D.Double();
        shoulders.moveTo(2, 14); shoulders.curveTo(3, 9, 13, 9, 14, 14); g.draw(shoulders);
    }

    private static void support(Graphics2D g) {
        // A circle with two short vertical strokes that bend outward, and a horizontal line near
        // the bottom.
        g.drawOval(2, 2, 12, 12); g.drawLine(5, 6, 5, 5); g.drawLine(11, 6, 11, 5);
        g.drawLine(5, 6, 4, 8); g.drawLine(11, 6, 12, 8); g.drawLine(6, 12, 10, 12);
    }

    private static void manual(Graphics2D g) {
        // Two mirrored page shapes with a spine line at x = 8 between them.
        Path2D left = new Path2D.Double(); left.moveTo(2, 3); left.lineTo(7, 4); left.lineTo(7, 14); left.lineTo(2, 13); left.closePath();
        Path2D right = new Path2D.Double(); right.moveTo(14, 3); right.lineTo(9, 4); right.lineTo(9, 14); right.lineTo(14, 13); right.closePath();
        g.draw(left); g.draw(right); g.drawLine(8, 4, 8, 14);
    }
}
