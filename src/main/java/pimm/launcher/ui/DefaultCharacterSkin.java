/*
 * Builds a new 64-by-64 ARGB image on every call. It fills unfolded box faces with cube, then
 * paints small rectangles and single pixels on top for details. Any pixel left unpainted stays
 * fully transparent, as a new ARGB image starts out. The private constructor means the class is
 * used only through create.
 */
package pimm.launcher.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class DefaultCharacterSkin {

  private DefaultCharacterSkin() {
  }

  static BufferedImage create() {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    Color purple = new Color(72, 35, 104);
    Color lightPurple = new Color(116, 58, 158);
    Color darkPurple = new Color(35, 23, 54);
    Color charcoal = new Color(27, 29, 39);
    Color gold = new Color(218, 163, 61);
    Color skin = new Color(205, 151, 112);
    Color skinShade = new Color(168, 111, 82);
    Color cyan = new Color(66, 205, 221);

    // An 8x8x8 box at (8, 8). Dark bands are then painted along its top rows and sides, followed
    // by eye pixels and a shaded mouth line.
    cube(g, 8, 8, 8, 8, 8, skin, purple, lightPurple);
    g.setColor(darkPurple);
    g.fillRect(8, 8, 8, 2);
    g.fillRect(8, 8, 2, 8);
    g.fillRect(14, 8, 2, 8);
    g.setColor(new Color(55, 35, 36));
    g.fillRect(10, 11, 1, 1);
    g.fillRect(13, 11, 1, 1);
    g.setColor(cyan);
    g.fillRect(11, 11, 1, 1);
    g.fillRect(14, 11, 1, 1);
    g.setColor(skinShade);
    g.fillRect(11, 14, 3, 1);

    // An 8x12x4 box at (20, 20), with darker edge stripes, a gold belt and strap, and a cyan
    // centre.
    cube(g, 20, 20, 8, 12, 4, purple, darkPurple, lightPurple);
    g.setColor(new Color(50, 25, 73));
    g.fillRect(20, 20, 2, 12);
    g.fillRect(26, 20, 2, 12);
    g.setColor(gold);
    g.fillRect(20, 28, 8, 2);
    g.fillRect(23, 21, 2, 7);
    g.setColor(cyan);
    g.fillRect(23, 24, 2, 2);

    // Two 4x12x4 boxes at (44, 20) and (36, 52). The bottom three rows of each front are painted
    // skin, with a one-row gold band just above them.
    cube(g, 44, 20, 4, 12, 4, purple, darkPurple, lightPurple);
    cube(g, 36, 52, 4, 12, 4, purple, darkPurple, lightPurple);
    g.setColor(skin);
    g.fillRect(44, 29, 4, 3);
    g.fillRect(36, 61, 4, 3);
    g.setColor(gold);
    g.fillRect(44, 28, 4, 1);
    g.fillRect(36, 60, 4, 1);

    // Two more boxes in charcoal, each with a light band and a near-black bottom two rows.
    cube(g, 4, 20, 4, 12, 4, charcoal, darkPurple, new Color(59, 48, 71));
    cube(g, 20, 52, 4, 12, 4, charcoal, darkPurple, new Color(59, 48, 71));
    g.setColor(lightPurple);
    g.fillRect(4, 28, 4, 2);
    g.fillRect(20, 60, 4, 2);
    g.setColor(new Color(12, 14, 20));
    g.fillRect(4, 30, 4, 2);
    g.fillRect(20, 62, 4, 2);
    g.dispose();
    return image;
  }

  // Fills the unfolded faces of a box in skin texture layout, with (u, v) at the front face.
  private static void cube(Graphics2D g, int u, int v, int width, int height, int depth,
      Color front, Color side, Color top) {
    // The back face sits at u + width + depth, past the right side face. For the head, with u = 8,
    // width 8 and depth 8, the back starts at 24. The top strips take the depth rows above v, and
    // Math.max keeps any face that would start left of or above the image clamped to 0.
    g.setColor(front);
    g.fillRect(u, v, width, height);
    g.fillRect(u + width + depth, v, width, height);
    g.setColor(side);
    g.fillRect(Math.max(0, u - depth), v, depth, height);
    g.fillRect(u + width, v, depth, height);
    g.setColor(top);
    g.fillRect(u, Math.max(0, v - depth), width, depth);
    g.fillRect(u + width, Math.max(0, v - depth), width, depth);
  }
}
