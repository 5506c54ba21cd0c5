/*
 * Draws time-animated effects behind a character and a static accessory in front of it, both
 * chosen by the cue's effect and accessory values. drawBehind turns the clock into a phase within
 * a two-second cycle, so repeated repaints animate. drawFront does not depend on time. Both
 * methods draw on a copy of the given graphics that configured sets up, then dispose that copy, so
 * the caller's graphics state is never changed.
 */
package pimm.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import pimm.launcher.ui.characters.CharacterVisualCue;

final class CharacterVisualCueRenderer {

  /**
   * Draws nothing when the cue is null or its effect is NONE. Otherwise each effect is centred on
   * a point halfway across and 54% down; for a height of 400 that point is at y = 216.
   */
  void drawBehind(Graphics2D graphics, int width, int height, CharacterVisualCue cue, long nowMs) {
    if (cue == null || cue.effect() == CharacterVisualCue.Effect.NONE) {
      return;
    }

    Graphics2D g = configured(graphics);
    // Animation cycle of two seconds, normalised to [0, 1).
    double phase = (nowMs % 2_000L) / 2_000.0;
    // For example, nowMs 2500 gives phase 500 / 2000 = 0.25, a quarter of the way through the
    // cycle.
    int cx = width / 2;
    int cy = (int) (height * 0.54);
    switch (cue.effect()) {
      case MAGIC -> particles(g, cx, cy, phase, new Color(160, 80, 255, 210), 9);
      case PORTAL -> {
        // The ring radius pulses by 1.5% of the smaller side around a base of 26%. For 400x300 at
        // phase 0.25, sin is 1, so the radius is (int)(300 * 0.275) = 82.
        int radius = (int) (Math.min(width, height) * (0.26 + Math.sin(phase * Math.PI * 2) * 0.015));
        g.setStroke(new BasicStroke(7f));
        g.setColor(new Color(116, 48, 235, 120));
        g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
        g.setStroke(new BasicStroke(2f));
        g.setColor(new Color(63, 221, 255, 190));
        // The arc sits 5 px inside the thick ring. Its start angle turns a full circle once per
        // cycle, and it always spans 225 degrees.
        g.drawArc(cx - radius + 5, cy - radius + 5, radius * 2 - 10, radius * 2 - 10,
            (int) (phase * 360), 225);
      }
      // Smoke rises from a fifth of the height above the centre. Sparks and steam are shifted
      // right of the centre so they do not sit on the same spot.
      case SMOKE -> puffs(g, cx, cy - height / 5, phase, new Color(92, 98, 112, 115));
      case SPARKS -> particles(g, cx + width / 10, cy, phase, new Color(255, 191, 55, 230), 6);
      case STEAM -> puffs(g, cx + width / 8, cy - height / 4, phase, new Color(220, 235, 245, 100));
      default -> {
      }
    }
    // Only the copy is disposed, so the caller can keep using its own graphics afterwards.
    g.dispose();
  }

  void drawFront(Graphics2D graphics, int width, int height, CharacterVisualCue cue) {
    if (cue == null || cue.accessory() == CharacterVisualCue.Accessory.NONE) {
      return;
    }
    Graphics2D g = configured(graphics);
    // Accessories are anchored at 56% across and 49% down, and every shape is offset from this
    // point in multiples of unit.
    int x = (int) (width * 0.56);
    int y = (int) (height * 0.49);
    // unit scales the shapes with the smaller side, with a floor of 3 px. For 300x400 it is 300 /
    // 45 = 6; for 90x90 it would be 2, which is raised to 3.
    int unit = Math.max(3, Math.min(width, height) / 45);
    switch (cue.accessory()) {
      case WRENCH -> {
        g.setStroke(new BasicStroke(unit * 1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(185, 197, 212));
        g.drawLine(x - unit * 3, y + unit * 5, x + unit * 3, y - unit * 4);
        g.drawArc(x, y - unit * 7, unit * 7, unit * 7, 35, 285);
      }
      case PICKAXE -> {
        g.setStroke(new BasicStroke(unit * 1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(121, 77, 40));
        g.drawLine(x - unit * 3, y + unit * 6, x + unit * 2, y - unit * 5);
        g.setColor(new Color(181, 196, 213));
        g.drawLine(x - unit * 4, y - unit * 4, x + unit * 6, y - unit * 6);
        g.drawLine(x - unit * 4, y - unit * 4, x - unit * 2, y - unit);
      }
      case BOOK, MAP -> {
        // BOOK and MAP share the rounded sheet and the centre fold. Only the sheet colour differs,
        // and MAP adds a two-segment green line.
        Color paper = cue.accessory() == CharacterVisualCue.Accessory.BOOK
            ? new Color(154, 72, 42)
            : new Color(222, 204, 147);
        g.setColor(paper);
        g.fillRoundRect(x - unit * 7, y - unit * 2, unit * 14, unit * 9, unit, unit);
        g.setColor(new Color(242, 221, 164));
        g.drawLine(x, y - unit, x, y + unit * 6);
        if (cue.accessory() == CharacterVisualCue.Accessory.MAP) {
          g.setColor(new Color(78, 135, 92));
          g.drawLine(x - unit * 5, y + unit, x - unit, y + unit * 4);
          g.drawLine(x - unit, y + unit * 4, x + unit * 5, y);
        }
      }
      case CRATE -> {
        g.setColor(new Color(126, 76, 38));
        g.fillRect(x - unit * 6, y, unit * 12, unit * 10);
        g.setColor(new Color(211, 150, 67));
        g.setStroke(new BasicStroke(unit));
        g.drawRect(x - unit * 6, y, unit * 12, unit * 10);
        g.drawLine(x - unit * 6, y, x + unit * 6, y + unit * 10);
        g.drawLine(x + unit * 6, y, x - unit * 6, y + unit * 10);
      }
      case CUP -> {
        g.setColor(new Color(205, 216, 230));
        g.fillRoundRect(x - unit * 4, y - unit * 2, unit * 7, unit * 7, unit, unit);
        g.setStroke(new BasicStroke(Math.max(1f, unit * 0.8f)));
        g.drawOval(x + unit * 2, y, unit * 5, unit * 4);
        g.setColor(new Color(109, 70, 43));
        g.fillRect(x - unit * 3, y - unit, unit * 5, unit);
      }
      case CRYSTAL -> {
        // Five vertices make a gem: a point 7 units up, shoulders 4 units out and 2 up, and a flat
        // base 6 units down.
        Polygon crystal = new Polygon(
            new int[]{x, x + unit * 4, x + unit * 2, x - unit * 2, x - unit * 4},
            new int[]{y - unit * 7, y - unit * 2, y + unit * 6, y + unit * 6, y - unit * 2}, 5);
        g.setColor(new Color(126, 54, 241, 220));
        g.fill(crystal);
        g.setColor(new Color(77, 226, 255, 230));
        g.draw(crystal);
      }
      default -> {
      }
    }
    g.dispose();
  }

  /**
   * Working on create()'s copy keeps the antialiasing hint, composite, colour and stroke set here
   * from leaking back to the caller.
   */
  private static Graphics2D configured(Graphics2D graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setComposite(AlphaComposite.SrcOver);
    return g;
  }

  /**
   * Dots are spaced evenly in angle and all rotate together by phase. Each dot's radius grows by 3
   * px per index from 18, and the vertical axis is scaled by 0.7 to give an ellipse. Sizes cycle
   * through 3, 4 and 5. With count 6, dot 2 sits a third of a turn ahead of dot 0, at radius 24.
   */
  private static void particles(Graphics2D g, int cx, int cy, double phase, Color color, int count) {
    g.setColor(color);
    for (int index = 0; index < count; index++) {
      double angle = phase * Math.PI * 2 + index * Math.PI * 2 / count;
      int radius = 18 + index * 3;
      int x = cx + (int) (Math.cos(angle) * radius);
      int y = cy + (int) (Math.sin(angle) * radius * 0.7);
      int size = 3 + index % 3;
      g.fillOval(x - size / 2, y - size / 2, size, size);
    }
  }

  /**
   * Each of the four puffs runs 0.23 of a cycle behind the one before, wrapping at 1, so they are
   * staggered. A puff grows from 10 to 25 px while it rises up to 36 px, then jumps back. At local
   * 0.99 a puff is 25 px wide and 35 px up. Each index also shifts the puff 6 px to the right.
   */
  private static void puffs(Graphics2D g, int cx, int cy, double phase, Color color) {
    g.setColor(color);
    for (int index = 0; index < 4; index++) {
      double local = (phase + index * 0.23) % 1.0;
      int size = 10 + (int) (local * 16);
      g.fillOval(cx + index * 6 - size / 2,
          cy - (int) (local * 36),
          size,
          size);
    }
  }
}
