/*
 * Lays out three components side by side with fixed gaps. The left and right components get
 * proportional widths kept within fixed ranges, and the middle one gets whatever width is left
 * over.
 */
package pimm.launcher.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Home hero composition with explicitly bounded surfaces.
 *
 * <p>The side surfaces are clamped to fixed width ranges; the central reactor
 * takes the remaining width.</p>
 */
final class ResponsiveHomeHero extends JPanel {
    private final Component forge;
    private final Component reactor;
    private final Component companion;
    private final int gap;

    ResponsiveHomeHero(Component forge, Component reactor, Component companion, int gap) {
        this.forge = forge;
        this.reactor = reactor;
        this.companion = companion;
        // A negative gap is treated as 0.
        this.gap = Math.max(0, gap);
        setOpaque(false);
        setLayout(null);
        add(forge);
        add(reactor);
        add(companion);
    }

    @Override public void doLayout() {
        int width = Math.max(0, getWidth());
        int height = Math.max(0, getHeight());
        int usable = Math.max(0, width - gap * 2);
        // For example, at width 1200 with gap 16, the usable width is 1168. Forge is 384, clamped
        // to 350, companion is 300, clamped to 286, and the reactor gets 532.
        int forgeWidth = clamp((int) Math.round(width * 0.32), 286, 350);
        int companionWidth = clamp((int) Math.round(width * 0.25), 220, 286);
        // The clamps' minimums can exceed a narrow width. At width 500 with gap 10, the usable
        // width is 480, and the minimums 286+220 are too wide. Forge is cut to 480*56/100 = 268,
        // companion to 212, and the reactor to 0.
        if (forgeWidth + companionWidth > usable) {
            forgeWidth = Math.min(forgeWidth, Math.max(0, usable * 56 / 100));
            companionWidth = Math.min(companionWidth, Math.max(0, usable - forgeWidth));
        }
        int reactorWidth = Math.max(0, usable - forgeWidth - companionWidth);
        forge.setBounds(0, 0, forgeWidth, height);
        reactor.setBounds(forgeWidth + gap, 0, reactorWidth, height);
        companion.setBounds(forgeWidth + gap + reactorWidth + gap, 0, companionWidth, height);
    }

    @Override public Dimension getPreferredSize() {
        return new Dimension(900, 390);
    }

    @Override public Dimension getMinimumSize() {
        return new Dimension(700, 300);
    }

    /**
     * Returns the width from the last layout pass, not one computed from the current size.
     */
    int reactorWidth() {
        return reactor.getWidth();
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
