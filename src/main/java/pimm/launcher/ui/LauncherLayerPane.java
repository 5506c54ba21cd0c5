/*
 * Stacks a backdrop under a content component and stretches both over the pane's full area.
 */
package pimm.launcher.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLayeredPane;

/** Слои лаунчера: фон и содержимое растянуты на всю площадь. */
final class LauncherLayerPane extends JLayeredPane {
    private final Component backdrop;
    private final Component content;

    LauncherLayerPane(Component backdrop, Component content) {
        this.backdrop = backdrop;
        this.content = content;
        setOpaque(false);
        // Content goes on the higher palette layer so it paints above the backdrop.
        add(backdrop, DEFAULT_LAYER);
        add(content, PALETTE_LAYER);
    }
    @Override public void doLayout() {
        // Both children always get the pane's full bounds; no layout manager is involved.
        backdrop.setBounds(0, 0, getWidth(), getHeight());
        content.setBounds(0, 0, getWidth(), getHeight());
    }
    /**
     * Takes the larger value in each dimension: for example, 800x400 and 600x500 give 800x500.
     */
    @Override public Dimension getPreferredSize() {
        Dimension backgroundSize = backdrop.getPreferredSize();
        Dimension contentSize = content.getPreferredSize();
        return new Dimension(Math.max(backgroundSize.width, contentSize.width),
                Math.max(backgroundSize.height, contentSize.height));
    }
}
