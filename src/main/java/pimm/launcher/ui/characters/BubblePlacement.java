/*
 * Six placement constants, with no behaviour attached here.
 */
package pimm.launcher.ui.characters;

public enum BubblePlacement {
  AUTO,
  ABOVE_LEFT,
  ABOVE_RIGHT,
  LEFT,
  RIGHT,
  BELOW
}
