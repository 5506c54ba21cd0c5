/*
 * Part of the launcher's main frame. It watches status files that an update or a layout migration
 * leaves in the launcher home, and it shows errors and news cards in a modal overlay installed as
 * the glass pane. It also builds the styled settings, scroll and spinner widgets. Background
 * polling runs on a virtual-thread executor, and every visible change goes back to the Swing event
 * thread through invokeLater. showOverlay and closeOverlay share activeOverlay: while an overlay
 * is open the home animation is paused, and closing it resumes the animation or refocuses the
 * launch panel.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import pimm.launcher.api.NewsFeedService;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {

    private final LauncherConfig config;
    private final PimmLog log;
    /**
     * Each submitted task gets its own virtual thread, so the half-second sleeps in the polling
     * loops block only that task.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Starts empty and is applied to every new overlay. It is volatile, so a value written by any
     * thread is visible when showOverlay reads it on the event thread.
     */
    private volatile LauncherCopyCatalog launcherCopy = LauncherCopyCatalog.empty();
    /**
     * When non-null, closing an overlay refocuses Minecraft instead of resuming the home
     * animation.
     */
    private LaunchPanel activeLaunchPanel;
    /**
     * Null whenever no overlay is on screen; showOverlay and closeOverlay are the only writers
     * shown.
     */
    private PimmOverlay activeOverlay;

    /**
     * Returns at once when no status file exists, so a normal start polls nothing. Otherwise it
     * reads the file at most 35 times, 500 ms apart (about 17.5 seconds). If no final state
     * appears in that time, the file is left in place.
     */
    private void watchCompletedUpdate() {
        final Path status = config.home().resolve("launcher-update-status.txt");
        if (!Files.isRegularFile(status)) return;
        // Poll the status file left by the updater until it reports a final state.
        executor.submit(() -> {
            for (int i = 0; i < 35; i++) {
                try {
                    String value = Files.readString(status, StandardCharsets.UTF_8)
                            .replace("\uFEFF", "").trim();
                    if (value.equalsIgnoreCase("installed")) {
                        // Deleting before the dialog is queued means a later start will not report
                        // the same result again.
                        Files.deleteIfExists(status);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                "PIMM успешно обновлён. Все файлы установлены и настроены.",
                                "Обновление завершено", JOptionPane.INFORMATION_MESSAGE));
                        return;
                    }
                    if (value.startsWith("rolled-back:")) {
                        Files.deleteIfExists(status);
                        // The text after the prefix becomes the exception message that error
                        // shows; "rolled-back: disk full" yields "disk full".
                        IOException failure = new IOException(value.substring("rolled-back:".length()).trim());
                        SwingUtilities.invokeLater(() -> error(
                                "Обновление отменено, восстановлена предыдущая версия", failure));
                        return;
                    }
                    if (value.equalsIgnoreCase("rollback-installed")) {
                        Files.deleteIfExists(status);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                "Предыдущая версия PIMM восстановлена. Текущая версия сохранена как резервная копия.",
                                "Откат завершён", JOptionPane.INFORMATION_MESSAGE));
                        return;
                    }
                    if (value.startsWith("rollback-failed:")) {
                        Files.deleteIfExists(status);
                        IOException failure = new IOException(value.substring("rollback-failed:".length()).trim());
                        SwingUtilities.invokeLater(() -> error(
                                "Откат не выполнен, текущая версия восстановлена", failure));
                        return;
                    }
                    // Any other content, including an empty file, is treated as not finished yet
                    // and re-read after the pause.
                    Thread.sleep(500);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and ends the watch without touching the file.
                    Thread.currentThread().interrupt();
                    return;
                } catch (IOException exception) {
                    // A read failure ends the watch immediately, with no retry, and keeps the
                    // status file.
                    log.error("Не удалось прочитать состояние обновления", exception);
                    return;
                }
            }
        });
    }

    /**
     * Same polling scheme as the update watch, but on its own status file. "completed", with or
     * without a ":" suffix, produces a dialog; a failure produces only a log entry.
     */
    private void watchCompletedLayoutMigration() {
        final Path status = config.home().resolve("launcher-layout-migration-status.txt");
        if (!Files.isRegularFile(status)) return;
        executor.submit(() -> {
            for (int i = 0; i < 35; i++) {
                try {
                    String value = Files.readString(status, StandardCharsets.UTF_8)
                            .replace("\uFEFF", "").trim();
                    if (value.equalsIgnoreCase("completed")
                            || value.startsWith("completed:")) {
                        Files.deleteIfExists(status);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                "Однократная оптимизация завершена. Файлы лаунчера собраны в единой папке.\n"
                                        + "Minecraft, сохранения и пользовательские настройки не изменялись.",
                                "PIMM оптимизирован", JOptionPane.INFORMATION_MESSAGE));
                        return;
                    }
                    if (value.startsWith("failed:")) {
                        Files.deleteIfExists(status);
                        // Written to the updater log channel rather than shown, and the file is
                        // removed, so the user never sees a failed migration dialog.
                        log.channel("updater", "Однократная оптимизация будет повторена: " + value);
                        return;
                    }
                    Thread.sleep(500);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (IOException exception) {
                    log.error("Не удалось прочитать состояние оптимизации PIMM", exception);
                    return;
                }
            }
        });
    }

    /**
     * Callable from any thread: off the event thread it re-posts itself, so the panel is always
     * built on the event thread.
     */
    private void error(String heading, Throwable error) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> error(heading, error));
            return;
        }
        // An exception with no message shows its simple class name; a bare new IOException() shows
        // "IOException".
        final String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        final JPanel content = new JPanel();
        content.setBackground(PimmTheme.SURFACE_PRIMARY);
        content.setBorder(BorderFactory.createEmptyBorder(18, 18, 12, 18));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        JLabel title = label(heading, new Color(190, 59, 68), 19, Font.BOLD);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(title);
        content.add(Box.createVerticalStrut(12));
        JTextArea details = area(message, new Color(48, 60, 81), 14);
        details.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the details area at 90 px high so a long message cannot push the log path and
        // buttons out of the overlay.
        details.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        content.add(details);
        content.add(Box.createVerticalStrut(12));
        JLabel path = label("Журнал: " + log.file(), new Color(92, 101, 119), 11, Font.PLAIN);
        path.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(path);
        content.add(Box.createVerticalStrut(16));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        actions.setOpaque(false);
        JButton open = darkButton("ОТКРЫТЬ ЖУРНАЛ", 170);
        open.addActionListener(event -> {
            // A failure to open the log is only logged; the overlay stays open.
            try { Desktop.getDesktop().open(log.file().toFile()); }
            catch (Exception exception) { log.error("Не удалось открыть журнал", exception); }
        });
        JButton close = goldButton("ПОНЯТНО", 120);
        close.addActionListener(event -> closeOverlay());
        actions.add(open);
        actions.add(close);
        content.add(actions);
        // The 690x330 request is a floor that showOverlay may raise toward 88% of the frame or cut
        // to the space available.
        showOverlay("Сообщение PIMM", content, 690, 330, null);
    }

    /**
     * Clears the feed before adding, so repeated refreshes replace the cards instead of stacking
     * them. Order: the cached-feed banner, then the latest entry, then each history entry after a
     * 12 px gap.
     */
    private void renderNews(JPanel feed, NewsFeedService.Result source) {
        feed.removeAll();
        if (source.fromCache()) {
            JLabel cached = label("СОХРАНЁННАЯ ЛЕНТА • обновлена " + newsTimestamp(source.fetchedAt()),
                    PimmTheme.WARNING, 11, Font.BOLD);
            cached.setToolTipText("Связь с PIMM временно недоступна; автоматические попытки продолжаются");
            feed.add(cached);
            feed.add(Box.createVerticalStrut(12));
        }

        JsonObject news = source.news();
        JsonObject latest = news == null ? null : news.getAsJsonObject("latest");
        if (latest != null) {
            feed.add(newsCard(latest, "ПОСЛЕДНЕЕ ОБНОВЛЕНИЕ"));
        }
        JsonArray history = news == null ? null : news.getAsJsonArray("history");
        if (history != null) {
            for (JsonElement item : history) {
                feed.add(Box.createVerticalStrut(12));
                feed.add(newsCard(item.getAsJsonObject(), "ИСТОРИЯ ОБНОВЛЕНИЙ"));
            }
        }
        // The count includes the cache banner and its strut, so the placeholder appears only for a
        // fresh result with no cards.
        if (feed.getComponentCount() == 0) {
            feed.add(label("Новостей пока нет.", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD));
        }
        // Children were swapped after the panel may already have been laid out, so layout and
        // painting must be redone.
        feed.revalidate();
        feed.repaint();
    }

    /**
     * A missing version or title falls back to default text, and the date line is added only when
     * present. The change list becomes one bulleted line per entry.
     */
    private static JPanel newsCard(JsonObject news, String kicker) {
        PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ENERGY_ACCENT);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        card.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.add(label(kicker, PimmTheme.ARCANE_ACCENT, 11, Font.BOLD));
        card.add(Box.createVerticalStrut(8));
        String version = news.has("version") ? news.get("version").getAsString() : "PIMM";
        String title = news.has("title") ? news.get("title").getAsString() : "Обновление";
        JLabel heading = label(version + " — " + title, PimmTheme.TEXT_PRIMARY, 18, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(heading);
        card.add(Box.createVerticalStrut(8));
        if (news.has("date")) {
            card.add(label(news.get("date").getAsString(), PimmTheme.TEXT_MUTED, 12, Font.PLAIN));
        }
        card.add(Box.createVerticalStrut(8));
        StringBuilder changes = new StringBuilder();
        JsonArray array = news.getAsJsonArray("changes");
        if (array != null) {
            for (JsonElement change : array) {
                changes.append("•  ").append(change.getAsString()).append('\n');
            }
        }
        JTextArea text = area(changes.toString().trim(), PimmTheme.TEXT_SECONDARY, 13);
        // Rows equal the number of changes plus one, never fewer than two. For example, three
        // changes give 4 rows and a height cap of max(58, 4*24) = 96 px.
        text.setRows(Math.max(2, array == null ? 2 : array.size() + 1));
        text.setAlignmentX(Component.LEFT_ALIGNMENT);
        text.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(58, text.getRows() * 24)));
        card.add(text);
        return card;
    }

    /**
     * Any open overlay is closed first, so at most one exists at a time.
     */
    private void showOverlay(String title, Component body, int width, int height, Runnable onClose) {
        closeOverlay();
        Insets frameInsets = getInsets();
        // Before the first layout the content pane reports zero size, so the frame size minus its
        // insets is used instead.
        int contentWidth = getContentPane().getWidth() > 0
                ? getContentPane().getWidth() : getWidth() - frameInsets.left - frameInsets.right;
        int contentHeight = getContentPane().getHeight() > 0
                ? getContentPane().getHeight() : getHeight() - frameInsets.top - frameInsets.bottom;
        int availableWidth = Math.max(1, contentWidth - 64);
        int availableHeight = Math.max(1, contentHeight - 64);
        int responsiveWidth = (int) Math.round(getWidth() * 0.88D);
        int responsiveHeight = (int) Math.round(getHeight() * 0.88D);
        // For a 1000x700 frame with a 984x661 content pane and a 690x330 request: the responsive
        // size is 880x616 and the available size is 920x597. The result is
        // min(max(690,880),920)=880 wide and min(max(330,616),597)=597 high.
        int safeWidth = Math.min(Math.max(width, responsiveWidth), availableWidth);
        int safeHeight = Math.min(Math.max(height, responsiveHeight), availableHeight);
        // Animation runs only when interface animations are on, reduced motion is off and quality
        // is not OFF.
        boolean animate = config.interfaceAnimations() && !config.reduceMotion()
                && config.animationQuality() != AnimationQuality.OFF;
        activeOverlay = new PimmOverlay(title, body, safeWidth, safeHeight, this::closeOverlay, onClose, animate);
        launcherCopy.apply(activeOverlay);
        setGlassPane(activeOverlay);
        // The root pane is validated before showing so the new glass pane is laid out at frame
        // size. Scroll positions are reset only after the overlay's own layout, when scroll
        // extents are known.
        getRootPane().validate();
        activeOverlay.setVisible(true);
        activeOverlay.validate();
        resetScrollPositions(activeOverlay);
        activeOverlay.requestFocusInWindow();
        // The overlay covers the home screen, so its animation is paused until closeOverlay
        // decides otherwise.
        setHomeAnimationActivity(false);
    }

    private void closeOverlay() {
        // No-op when nothing is open. The field is cleared before close(), so a call back into
        // closeOverlay during close() finds null and returns.
        if (activeOverlay == null) return;
        PimmOverlay closing = activeOverlay;
        activeOverlay = null;
        closing.close();
        closing.setVisible(false);
        // The old overlay is not kept as the glass pane; an invisible, non-opaque panel takes its
        // place.
        JPanel inactiveGlass = new JPanel();
        inactiveGlass.setOpaque(false);
        inactiveGlass.setVisible(false);
        setGlassPane(inactiveGlass);
        // The home animation resumes only when no launch panel is active and the window is shown
        // and not minimized.
        if (activeLaunchPanel == null && isVisible()
                && (getExtendedState() & Frame.ICONIFIED) == 0) {
            setHomeAnimationActivity(true);
        }
        if (activeLaunchPanel != null) activeLaunchPanel.focusMinecraft();
    }

    /**
     * Recurses through the whole tree and resets every nested scroll pane: both bars go to their
     * minimum and the viewport goes to its origin.
     */
    private static void resetScrollPositions(Component component) {
        if (component instanceof JScrollPane scroll) {
            scroll.getVerticalScrollBar()
                    .setValue(scroll.getVerticalScrollBar().getMinimum());
            scroll.getHorizontalScrollBar()
                    .setValue(scroll.getHorizontalScrollBar().getMinimum());
            scroll.getViewport().setViewPosition(new Point(0, 0));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                resetScrollPositions(child);
            }
        }
    }

    /**
     * Uses the default field height of 40 px.
     */
    private static void addSetting(JPanel form, String title, Component field) {
        addSetting(form, title, field, 40);
    }

    private static void addSetting(JPanel form, String title,
                                   Component field, int fieldHeight) {
        JLabel heading = label(title, PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(heading);

        // Height is never below 38 px, so a requested 30 becomes 38. Width is at least 100 px and
        // unbounded above, so BoxLayout stretches the field across the form at a fixed height.
        int safeHeight = Math.max(38, fieldHeight);
        field.setMinimumSize(new Dimension(100, safeHeight));
        field.setPreferredSize(new Dimension(
                Math.max(100, field.getPreferredSize().width), safeHeight));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, safeHeight));
        // setAlignmentX exists only on JComponent, so plain AWT components keep their own
        // alignment.
        if (field instanceof JComponent component) {
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        form.add(field);
        form.add(Box.createVerticalStrut(8));
    }

    /**
     * Returns a card holding only a heading and a hint; callers add their fields below it, for
     * example with addSetting.
     */
    private static JPanel settingsSection(String title, String description) {
        PimmSurface card = new PimmSurface(
                PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT)
                .glass(0.08F);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 12, 18));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        JLabel heading = label(title, PimmTheme.TEXT_PRIMARY, 17, Font.BOLD);
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(heading);
        card.add(Box.createVerticalStrut(3));

        JTextArea hint = area(description, PimmTheme.TEXT_MUTED, 12);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the hint at 36 px so a long description cannot grow the card header.
        hint.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        card.add(hint);
        card.add(Box.createVerticalStrut(12));
        return card;
    }

    /**
     * Falls back when the object is null, the key is missing or the value is JSON null.
     */
    private static String objectText(JsonObject object, String name, String fallback) {
        return object != null && object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : fallback;
    }

    private static JScrollPane styledScroll(Component content, Color background) {
        JScrollPane scroll = new JScrollPane(content,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(background);
        scroll.getViewport().setOpaque(true);
        // Simple scroll mode repaints the whole viewport on each scroll instead of copying pixels.
        // The bar scrolls 20 px per step and is 10 px thick.
        scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        return scroll;
    }

    /**
     * SpinnerNumberModel rejects a value outside min..max with IllegalArgumentException, so
     * callers must pass a value already in range.
     */
    private static JSpinner styledSpinner(int value, int min, int max, int step) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        spinner.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        spinner.setBorder(PimmTheme.fieldBorder());
        return spinner;
    }
}
