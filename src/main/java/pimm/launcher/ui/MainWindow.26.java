/*
 * Builds the launcher's main frame from a set of nested Swing helpers and immutable records that
 * carry admin, session and settings data. The shared state here is the `config` and `log` fields,
 * which `createLaunchPanel` reads when it builds the launch view. `PimmOverlay` stretches over its
 * parent and centres a card containing the caller's body. Its close button and Escape both run the
 * caller's `closeAction`, and `close()` runs `afterClose` once. `UpdateProgressDialog.progress`
 * can be called from any thread because it moves its UI updates onto the event dispatch thread.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import pimm.launcher.api.Profile;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.SpeechFrequency;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.util.PimmLog;

/**
 * Главное окно лаунчера.
 */
public final class MainWindow extends JFrame {

    /**
     * Read on each `createLaunchPanel` call, so later config changes affect only panels built
     * after them.
     */
    private final LauncherConfig config;
    private final PimmLog log;

    private static final Color INK = PimmTheme.TEXT_PRIMARY;

    private final class AccountPanel extends VerticalScrollPanel {

        /**
         * Returns the member only when it is a JSON number that converts exactly to a non-negative
         * long. For example, 42 gives 42, while -3, 12.5 and the string "7" all give `fallback`.
         */
        private long jsonLong(JsonObject object, String name, long fallback) {
            try {
                if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()
                        || !object.getAsJsonPrimitive(name).isNumber()) {
                    return fallback;
                }
                // `longValueExact` throws on a fractional part or a value outside the long range
                // instead of truncating it. The catch below turns that into the fallback.
                long value = object.getAsJsonPrimitive(name).getAsBigDecimal().longValueExact();
                return value >= 0 ? value : fallback;
            } catch (RuntimeException invalid) {
                return fallback;
            }
        }

        /**
         * Accepts only a real JSON boolean, so the string "true" or the number 1 yields
         * `fallback`.
         */
        private boolean jsonBoolean(JsonObject object, String name, boolean fallback) {
            try {
                if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()
                        || !object.getAsJsonPrimitive(name).isBoolean()) {
                    return fallback;
                }
                return object.get(name).getAsBoolean();
            } catch (RuntimeException invalid) {
                return fallback;
            }
        }

        /**
         * Lets the wardrobe action for one item id throw checked exceptions, which `Runnable` or
         * `Consumer` could not.
         */
        @FunctionalInterface private interface WardrobeOperation { void run(String itemId) throws Exception; }
    }

    private record AdminActor(String token, Profile profile, long generation) {}

    private record SessionSnapshot(String token, String channel, long generation) {}

    private record AdminBootstrapData(String actorRole, long actorPriority, Set<String> availableActions) {}

    private record AdminUsersData(JsonArray accounts, JsonArray roles) {}

    private enum AdminAccessDecision {
        APPROVE,
        REJECT,
        REVOKE
    }

    /**
     * Extends `IOException`, so callers that handle I/O failures also receive contract violations
     * without an extra catch clause.
     */
    private static final class AdminContractException extends IOException {
        private AdminContractException(String message) { super(message); }
    }

    private record SettingsData(Path gameRoot, Path gameDirectory, Path javaPath, int memory, int width, int height,
            String runtimeProfile, ReleaseChannel releaseChannel, AnimationQuality animationQuality,
            boolean reduceMotion, boolean backgroundAnimations, boolean interfaceAnimations, boolean animatedCharacters,
            boolean interactiveCharacters, boolean particlesEnabled, boolean parallaxEnabled,
            boolean separateGameWindow, String characterId, SpeechFrequency speechFrequency,
            boolean rareCharacterEvents, boolean interfaceSounds, boolean ambientSounds, int soundVolume) {}

    /**
     * Translucent full-size layer that dims whatever lies underneath and centres a modal card
     * inside it.
     */
    private static final class PimmOverlay extends JPanel {
        private final PimmSurface card = new PimmSurface(PimmSurface.Level.MODAL, PimmTheme.BORDER_ACTIVE);
        private final Dimension requestedSize;
        private final int sideInset;
        private final Runnable afterClose;
        private final javax.swing.Timer entrance;
        private float alpha;
        private boolean closed;

        PimmOverlay(String title, Component body, int width, int height, Runnable closeAction,
                    Runnable afterClose, boolean animate) {
            this.afterClose = afterClose;
            // Starting at 0 makes the entrance timer fade the overlay in. Without animation it is
            // fully visible at once.
            this.alpha = animate ? 0f : 1f;
            requestedSize = new Dimension(width, height);
            // The body may set the side margin through a client property, clamped to 32–96. A
            // value of 120 becomes 96, 10 becomes 32, and a missing or non-Integer value gives 32.
            Object configuredInset = body instanceof JComponent component
                    ? component.getClientProperty("pimm.overlay.sideInset") : null;
            sideInset = configuredInset instanceof Integer value
                    ? Math.max(32, Math.min(96, value)) : 32;
            // The null layout works together with the `doLayout` override, which places the card
            // by hand.
            setOpaque(false); setFocusable(true); setLayout(null);
            card.setPreferredSize(new Dimension(width, height));
            // A zero minimum lets `doLayout` shrink the card below its preferred size in a small
            // window.
            card.setMinimumSize(new Dimension(0, 0));
            card.setLayout(new BorderLayout(0, 10));
            card.setBorder(BorderFactory.createEmptyBorder(14, 18, 17, 18));
            JPanel header = new JPanel(new BorderLayout());
            header.setOpaque(false);
            header.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(77, 207, 225, 100)),
                    BorderFactory.createEmptyBorder(0, 3, 10, 0)));
            JPanel heading = new JPanel();
            heading.setOpaque(false);
            heading.setLayout(new BoxLayout(heading, BoxLayout.Y_AXIS));
            JLabel pageTitle = label(title, PimmTheme.TEXT_PRIMARY, 23, Font.BOLD);
            pageTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
            heading.add(pageTitle);
            header.add(heading, BorderLayout.WEST);
            JButton close = lightButton("×", 42);
            close.setPreferredSize(new Dimension(42, 34));
            // The close button runs the caller's `closeAction` rather than `close()`, so the owner
            // decides how the overlay is removed.
            close.addActionListener(event -> closeAction.run());
            header.add(close, BorderLayout.EAST);
            card.add(header, BorderLayout.NORTH);
            card.add(body, BorderLayout.CENTER);
            add(card);
            // Swallows mouse events so they do not reach the content underneath.
            addMouseListener(new MouseAdapter() {});
            // `WHEN_IN_FOCUSED_WINDOW` makes Escape work even while focus sits in a field inside
            // the body.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close");
            getActionMap().put("close", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) { closeAction.run(); }
            });
            // Each 16 ms tick adds 0.065 to the opacity. That gives 0.975 after 15 ticks, and the
            // 16th tick clamps to 1 and stops the timer, so the fade lasts about a quarter second.
            entrance = new javax.swing.Timer(16, event -> {
                alpha = Math.min(1f, alpha + 0.065f); repaint();
                if (alpha >= 1f) ((javax.swing.Timer) event.getSource()).stop();
            });
            if (animate) entrance.start();
        }

        @Override public void doLayout() {
            // The card is capped by the requested size and by the space left after the margins.
            // With 900 requested, a width of 800 and an inset of 32, the width is min(900, 736) =
            // 736. The `max(1, ...)` keeps the size positive in a tiny window.
            int width = Math.max(1, Math.min(requestedSize.width, getWidth() - sideInset * 2));
            int height = Math.max(1, Math.min(requestedSize.height, getHeight() - 64));
            card.setBounds((getWidth() - width) / 2, (getHeight() - height) / 2, width, height);
        }

        @Override public void paint(Graphics graphics) {
            Graphics2D copy = (Graphics2D) graphics.create();
            // Applying the alpha in `paint` fades the whole subtree, children included, not just
            // the backdrop.
            copy.setComposite(AlphaComposite.SrcOver.derive(alpha));
            super.paint(copy); copy.dispose();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            // The semi-opaque gradient dims the content underneath while leaving it faintly
            // visible.
            g.setPaint(new GradientPaint(0, 0, new Color(1, 5, 11, 205), getWidth(), getHeight(), new Color(13, 3, 24, 218)));
            g.fillRect(0, 0, getWidth(), getHeight()); g.dispose(); super.paintComponent(graphics);
        }

        /**
         * The `closed` flag makes repeated calls harmless, so `afterClose` runs at most once.
         * Stopping the entrance timer ends any further repaints.
         */
        void close() {
            if (closed) return; closed = true; entrance.stop();
            if (afterClose != null) afterClose.run();
        }
    }

    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * Scrolls 20 px per wheel or arrow step.
         */
        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) { return 20; }
        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step is the visible height minus 40, so some content stays in view, with a
            // floor of 80. A height of 300 gives 260, and a height of 100 gives 80.
            return Math.max(80, visible.height - 40);
        }
        /**
         * Matching the viewport width wraps the content and leaves only vertical scrolling.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * Returning false lets content taller than the viewport scroll instead of being squeezed.
         */
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    private static final class UpdateProgressDialog extends JDialog {
        private final JLabel stage = label("Загрузка обновления PIMM…", INK, 14, Font.BOLD);
        /**
         * The 0–1000 range stores tenths of a percent, which `progress` maps values onto.
         */
        private final JProgressBar bar = new PimmEnergyProgress(0, 1000);

        UpdateProgressDialog(Window owner) {
            // Modeless, so the owner window stays usable while the update runs.
            super(owner, "Обновление PIMM", ModalityType.MODELESS);
            PimmSurface root = new PimmSurface(PimmSurface.Level.MODAL, PimmTheme.ENERGY_ACCENT);
            root.setLayout(new BorderLayout(0, 10));
            root.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
            root.add(stage, BorderLayout.NORTH);
            bar.setPreferredSize(new Dimension(400, 18));
            root.add(bar);
            setContentPane(root); setSize(460, 125); setLocationRelativeTo(owner);
        }

        /**
         * Clamps `value` into 0–1 before scaling. 0.4567 becomes 456, shown as "45%", and 1.3
         * becomes 1000, shown as "100%".
         */
        void progress(String text, double value) {
            SwingUtilities.invokeLater(() -> {
                int amount = (int) (Math.max(0, Math.min(1, value)) * 1000);
                stage.setText(text + "  •  " + (amount / 10) + "%"); bar.setValue(amount);
            });
        }
    }

    /**
     * Background animation is enabled only when the config turns it on and reduce-motion is off.
     * `restoreLauncherContent` is passed in as a callback.
     */
    private LaunchPanel createLaunchPanel() {
                LaunchPanel panel = new LaunchPanel(log, this::restoreLauncherContent, false,
            config.backgroundAnimations() && !config.reduceMotion(), config.animationQuality(),
            config.particlesEnabled());
        return panel;
    }

}
