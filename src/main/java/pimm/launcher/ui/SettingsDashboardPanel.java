/*
 * Shows the settings cards in a vertical scroll pane. Cards follows the viewport width, so there
 * is never a horizontal scroll. It places the cards in two columns at 980 px and wider, and in one
 * column otherwise. One arrange routine computes both the preferred height and the real bounds, so
 * the scroll range matches what is laid out.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/** Full-width, viewport-tracking card dashboard for the settings window. */
final class SettingsDashboardPanel extends JPanel {
    record Section(String title, JPanel card) {}

    private final List<Section> sections;
    private final Cards cards;
    private final JScrollPane scroll;

    SettingsDashboardPanel(List<Section> sections) {
        // Cards reads this copy, so later changes to the caller's list are not seen.
        this.sections = List.copyOf(sections);
        this.cards = new Cards();
        this.scroll = new JScrollPane(cards);
        setLayout(new BorderLayout());
        setBackground(PimmTheme.BACKGROUND_SECONDARY);
        for (Section section : sections) {
            cards.add(section.card());
        }
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getViewport().setBackground(PimmTheme.BACKGROUND_SECONDARY);
        scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        add(scroll, BorderLayout.CENTER);
    }

    private final class Cards extends JPanel implements Scrollable {
        Cards() {
            setLayout(null);
            setOpaque(true);
            setBackground(PimmTheme.BACKGROUND_SECONDARY);
        }

        @Override public Dimension getPreferredSize() {
            int viewportWidth = getParent() instanceof JViewport viewport ? viewport.getWidth() : 0;
            // Before Cards sits in a viewport, its width falls back to its own width, then to
            // 1000.
            int width = viewportWidth > 0 ? viewportWidth : (getWidth() > 0 ? getWidth() : 1000);
            return new Dimension(width, arrange(width, false));
        }

        @Override public void doLayout() {
            arrange(getWidth(), true);
        }

        /**
         * With apply false, arrange only measures; doLayout calls it with true. For example, width
         * 1000 gives 2 columns, each (1000-24-12)/2 = 482 px wide. Rows start at y = 16, and each
         * row is as tall as its tallest card.
         */
        private int arrange(int width, boolean apply) {
            int columns = width >= 980 ? 2 : 1;
            int sidePadding = 12;
            int gap = 12;
            int cardWidth = Math.max(1, (width - sidePadding * 2 - (columns - 1) * gap) / columns);
            int y = 16;
            for (int index = 0; index < sections.size(); index += columns) {
                int rowHeight = 0;
                for (int col = 0; col < columns && index + col < sections.size(); col++) {
                    JPanel card = sections.get(index + col).card();
                    // Each card is sized to the column width before its preferred height is read,
                    // so content that depends on width reports its height at that width.
                    card.setSize(cardWidth, Math.max(1, card.getHeight()));
                    rowHeight = Math.max(rowHeight, card.getPreferredSize().height);
                }
                for (int col = 0; apply && col < columns && index + col < sections.size(); col++) {
                    sections.get(index + col).card()
                            .setBounds(sidePadding + col * (cardWidth + gap), y, cardWidth, rowHeight);
                }
                y += rowHeight + gap;
            }
            // Drops the gap after the last row. With no sections the result is 16-12 = 4.
            return Math.max(1, y - gap);
        }

        @Override public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(980, 640);
        }

        @Override public int getScrollableUnitIncrement(Rectangle visibleRect,
                int orientation, int direction) {
            return 24;
        }

        @Override public int getScrollableBlockIncrement(Rectangle visibleRect,
                int orientation, int direction) {
            // Scrolls one page minus 48 px, so part of the previous view stays visible; the
            // minimum is 24.
            return Math.max(24, visibleRect.height - 48);
        }

        @Override public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
