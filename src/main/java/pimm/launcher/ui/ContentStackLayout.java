/*
 * Stacks every child from top to bottom at the parent's full inner width, giving each the height
 * it reports for that width. Scroll panes are clamped to a fixed height band instead. Preferred
 * size and layout share height(), which resizes each child before measuring it, and the minimum
 * size equals the preferred size. The add and remove hooks do nothing because the children are
 * read from the parent on every call.
 */
package pimm.launcher.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JScrollPane;

final class ContentStackLayout implements LayoutManager {

  @Override
  public void addLayoutComponent(String name, Component component) {
  }

  @Override
  public void removeLayoutComponent(Component component) {
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    // Preferred size assumes at least 100 px of inner width, while layout uses at least 1 px.
    int width = Math.max(100, parent.getWidth() - insets.left - insets.right);
    int height = insets.top + insets.bottom;
    for (Component component : parent.getComponents()) {
      height += height(component, width);
    }
    return new Dimension(width + insets.left + insets.right, height);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int width = Math.max(1, parent.getWidth() - insets.left - insets.right);
    int y = insets.top;
    for (Component component : parent.getComponents()) {
      int height = height(component, width);
      component.setBounds(insets.left, y, width, height);
      y += height;
    }
  }

  private int height(Component component, int width) {
    // Apply the width first so width-dependent preferred heights are computed correctly.
    component.setSize(width, Math.max(1, component.getHeight()));
    if (component instanceof JScrollPane) {
      // Scroll panes get a bounded height between 60 and 160 pixels.
      return Math.max(60, Math.min(160, component.getMaximumSize().height));
    }
    return component.getPreferredSize().height;
  }
}
