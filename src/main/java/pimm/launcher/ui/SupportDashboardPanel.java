/*
 * Builds a support screen from four panels: a caller-supplied overview strip across the top, a
 * compose panel, an inbox with a toolbar over the ticket list, and a conversation area. The layout
 * is absolute. Both doLayout and getPreferredSize go through arrange, which puts compose and the
 * inbox side by side when the width is at least 980 and stacks them otherwise. Selecting a ticket
 * moves that ticket's own conversation panel into the conversation area and revalidates, so the
 * next layout pass sizes the conversation for its column.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

final class SupportDashboardPanel extends JPanel
{
    /**
     * Each ticket carries its own prebuilt conversation panel, which is placed in the shared
     * conversation area while that ticket is selected.
     */
    record Ticket(String title, String state, String updated, JPanel conversation) {}

    private final JPanel overview;
    private final JPanel compose;
    private final JPanel inbox;
    /**
     * Holds at most one child, at CENTER: the selected ticket's conversation. When it is empty,
     * arrange gives it zero height.
     */
    private final JPanel conversation = new JPanel(new BorderLayout());
    private final JList<Ticket> ticketList;

    SupportDashboardPanel(JPanel overview, JPanel compose, JPanel toolbar,
                          List<Ticket> tickets)
    {
        this.overview = overview; this.compose = compose;
        // With no layout manager, children get their bounds only from arrange, called through
        // doLayout.
        setLayout(null); setOpaque(true); setBackground(PimmTheme.BACKGROUND_SECONDARY);

        inbox = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT).glass(0.08f);
        inbox.setLayout(new BorderLayout(0, 10));
        inbox.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        inbox.add(toolbar, BorderLayout.NORTH);

        // The list model is a copied array, so later changes to the tickets list do not show up
        // here.
        ticketList = new JList<>(tickets.toArray(Ticket[]::new));
        ticketList.setBackground(PimmTheme.BACKGROUND_PRIMARY);
        ticketList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // The fixed height of 64 fits the painted rows: the state and title baselines at 24 and
        // 25, and the updated line at 48 inside a clip that ends at 62.
        ticketList.setFixedCellHeight(64);
        // The renderer builds a fresh row for each call and paints its text directly instead of
        // using child labels.
        ticketList.setCellRenderer((list, value, index, selected, focus) -> {
            JPanel row = new JPanel()
            {
                @Override
                protected void paintComponent(Graphics graphics)
                {
                    super.paintComponent(graphics);
                    var g = (java.awt.Graphics2D) graphics.create();
                    g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g.setFont(PimmTheme.BADGE);
                    g.setColor(PimmTheme.ENERGY_ACCENT);
                    int stateWidth = g.getFontMetrics().stringWidth(value.state());
                    // Right-aligns the state 12 px from the edge, but never starts it left of x =
                    // 12.
                    g.drawString(value.state(), Math.max(12, getWidth() - stateWidth - 12), 24);
                    var titleGraphics = (java.awt.Graphics2D) g.create();
                    // Clips the title so it stops 18 px before the state. For example, with width
                    // 400 and state width 60, the state starts at 328 and the title clip runs from
                    // 12 to 310. Math.max keeps the clip width positive on very narrow rows.
                    titleGraphics.clipRect(12, 0, Math.max(1, getWidth() - stateWidth - 42), getHeight());
                    titleGraphics.setFont(PimmTheme.BODY_MEDIUM);
                    titleGraphics.setColor(PimmTheme.TEXT_PRIMARY);
                    titleGraphics.drawString(value.title(), 12, 25);
                    titleGraphics.dispose();
                    g.clipRect(12, 30, Math.max(1, getWidth() - 24), 32);
                    g.setFont(PimmTheme.CAPTION);
                    g.setColor(PimmTheme.TEXT_MUTED);
                    g.drawString(value.updated(), 12, 48);
                    g.dispose();
                }
            };
            row.setBackground(selected ? new Color(38, 26, 57) : new Color(10, 20, 31));
            row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(selected
                    ? PimmTheme.ARCANE_ACCENT : PimmTheme.BORDER_SUBTLE), BorderFactory.createEmptyBorder(8, 12, 8, 12)));
            // The text is painted rather than held in components, so screen readers get it from
            // this accessible name.
            row.getAccessibleContext().setAccessibleName(
                    value.title() + ", " + value.state() + ", " + value.updated());
            return row;
        });
        JScrollPane listScroll = new JScrollPane(ticketList);
        listScroll.setBorder(BorderFactory.createEmptyBorder());
        listScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        listScroll.getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);
        // With no tickets, a wrapped message replaces the scroll pane in the inbox.
        if (tickets.isEmpty())
        {
            JTextArea empty = new JTextArea("Здесь пока нет обращений по выбранному фильтру.");
            empty.setLineWrap(true); empty.setWrapStyleWord(true); empty.setEditable(false);
            empty.setBackground(PimmTheme.BACKGROUND_SECONDARY);
            empty.setForeground(PimmTheme.TEXT_MUTED);
            inbox.add(empty, BorderLayout.CENTER);
        }
        else inbox.add(listScroll, BorderLayout.CENTER);

        conversation.setOpaque(false);
        ticketList.addListSelectionListener(event -> {
            // Intermediate adjustment events are skipped so the conversation is swapped once per
            // settled selection.
            if (event.getValueIsAdjusting()) return;
            conversation.removeAll();
            Ticket selected = ticketList.getSelectedValue();
            if (selected != null) conversation.add(selected.conversation(), BorderLayout.CENTER);
            // The whole dashboard is revalidated because the conversation's height changes this
            // panel's preferred height.
            revalidate(); repaint();
        });
        add(overview); add(compose); add(inbox); add(conversation);
        // This runs after the listener is registered, so selecting the first ticket also shows its
        // conversation at startup.
        if (!tickets.isEmpty()) ticketList.setSelectedIndex(0);
    }

    JList<Ticket> ticketList() { return ticketList; }

    @Override public Dimension getPreferredSize()
    {
        // Before the first layout the width is 0, so measurement assumes a width of 1160.
        int width = getWidth() > 0 ? getWidth() : 1160;
        return new Dimension(width, arrange(width, false));
    }

    @Override public void doLayout() { arrange(getWidth(), true); }

    /**
     * Returns the total height needed at this width, and sets bounds only when apply is true.
     * Measuring still resizes compose and the conversation through height.
     */
    private int arrange(int width, boolean apply)
    {
        int gap = 12;
        int y = 108;
        if (apply) overview.setBounds(0, 0, width, 96);
        boolean columns = width >= 980;
        // The left column is 38% of the width but at least 360 px. At 1160 this gives left 440 and
        // right 1160 − 440 − 12 = 708.
        int left = columns ? Math.max(360, width * 38 / 100) : width;
        int right = columns ? width - left - gap : width;
        int composeHeight = Math.max(500, height(compose, left));
        int detailsHeight = conversation.getComponentCount() == 0 ? 0 : height(conversation, right);
        int inboxHeight = 322;
        if (apply)
        {
            compose.setBounds(0, y, left, composeHeight);
            // In columns the inbox sits beside compose at y = 108; otherwise it goes below compose
            // after a gap.
            int inboxY = columns ? y : y + composeHeight + gap;
            int rightX = columns ? left + gap : 0;
            inbox.setBounds(rightX, inboxY, right, inboxHeight);
            // The conversation always sits under the inbox in the right column, or under it in the
            // stacked layout.
            conversation.setBounds(rightX, inboxY + inboxHeight + gap, right, detailsHeight);
        }
        int rightHeight = inboxHeight + (detailsHeight > 0 ? gap + detailsHeight : 0);
        // In columns the taller side decides the height. When stacked, the heights are summed, for
        // example 108 + 500 + 12 + 322 with no conversation.
        return y + (columns ? Math.max(composeHeight, rightHeight)
                : composeHeight + gap + rightHeight);
    }

    private static int height(JPanel panel, int width)
    {
        // The panel, and a JPanel child at CENTER, get the target width before the preferred
        // height is read, so width-dependent content reports its height for that width. The height
        // is kept at least 1.
        panel.setSize(width, Math.max(1, panel.getHeight()));
        if (panel.getLayout() instanceof BorderLayout layout
                && layout.getLayoutComponent(BorderLayout.CENTER) instanceof JPanel child)
            child.setSize(width, Math.max(1, child.getHeight()));
        return panel.getPreferredSize().height;
    }
}
