/*
 * Builds the launch screen of the launcher window: a panel that shows loading progress and logs
 * while Minecraft starts, then hands the view over to the game once it is ready. The launcher
 * drives LaunchPanel from any thread through progress, append, minecraftReady, attachMinecraft and
 * fail, and each of these queues its Swing work on the event thread with invokeLater. Three flags
 * (minecraftReady, minecraftAttached, serverConnected) are set by separate callbacks, and
 * showMinecraftWhenReady acts only when all three are true. The static helpers at the end style
 * form fields with the PimmTheme colours.
 */
package pimm.launcher.ui;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.util.PimmLog;

/**
 * LaunchPanel.saveReport casts its window ancestor to this class, so the panel must be placed
 * inside a MainWindow.
 */
public final class MainWindow extends JFrame {

    /**
     * Holds three cards in one CardLayout: the animated loading view with its overlay, a full log
     * view, and a black host canvas for the embedded game.
     */
    private static final class LaunchPanel extends JPanel {
        private final JLabel[] phases = {
                phase("1  ЗАГРУЗКА МОДОВ"), phase("2  ИНИЦИАЛИЗАЦИЯ"),
                phase("3  ПРОВЕРКА РЕСУРСОВ"), phase("4  ЗАПУСК MINECRAFT")
        };
        private final JLabel status = label("Подготовка запуска…", Color.WHITE, 15, Font.BOLD);
        private final JLabel percent = label("0%", new Color(232, 167, 255), 16, Font.BOLD);
        /**
         * Runs from 0 to 1000 so values are tenths of a percent; the percent label shows the value
         * divided by 10.
         */
        private final JProgressBar progress = new JProgressBar(0, 1000);
        private final JTextArea gameLog = area("", new Color(190, 198, 214), 11);
        private final PimmLog pimmLog;
        private final JButton back = darkButton("ВЕРНУТЬСЯ В PIMM", 185);
        private final CardLayout surfaceCards = new CardLayout();
        private final JPanel surface = new JPanel(surfaceCards);
        private final Canvas minecraftCanvas = new Canvas();
        private final WindowsMinecraftEmbedder embedder = new WindowsMinecraftEmbedder(minecraftCanvas);
        private final MinecraftServerConnectionMonitor connectionMonitor =
                new MinecraftServerConnectionMonitor();
        /**
         * Fixed at construction. When true, the game keeps its own window and the launcher is
         * minimized; when false, the game is embedded in minecraftCanvas.
         */
        private final boolean separateGameWindow;
        /**
         * These three readiness flags are only written inside invokeLater callbacks, so they are
         * read and written on the event thread only.
         */
        private boolean minecraftAttached;
        private boolean minecraftReady;
        private boolean serverConnected;
        /**
         * Ensures the launcher frame is iconified only the first time the game is presented in
         * separate-window mode.
         */
        private boolean windowPresented;
        /**
         * Volatile so that callers of userExited() on other threads see the latest write made by
         * userExit().
         */
        private volatile boolean userExited;
        private static final String PIMM_LOADING = "pimm-loading";
        private static final String PIMM_LOG = "pimm-log";
        private static final String MINECRAFT = "minecraft";
        /**
         * Caps the text kept in gameLog. The same limit is passed to supportBundle when a report
         * is saved.
         */
        private static final int MAX_VISIBLE_LOG_CHARACTERS = 300000;

        LaunchPanel(PimmLog pimmLog, Runnable backAction, boolean separateGameWindow,
                    boolean animationEnabled, AnimationQuality animationQuality,
                    boolean animatedParticles) {
            this.pimmLog = pimmLog;
            this.separateGameWindow = separateGameWindow;
            setLayout(new BorderLayout());
            final BrandedLoadingPanel animation;
            // A missing animation asset is rethrown as an unchecked exception, so the panel is
            // never built without its loading view.
            try {
                animation = new BrandedLoadingPanel(animationEnabled, animationQuality,
                        animatedParticles);
            } catch (IOException missingAsset) {
                throw new IllegalStateException(missingAsset);
            }
            animation.setLayout(new BorderLayout());
            JPanel overlay = new JPanel();
            overlay.setBackground(new Color(6, 7, 15, 235));
            overlay.setBorder(BorderFactory.createEmptyBorder(11, 24, 10, 24)); overlay.setLayout(new BoxLayout(overlay, BoxLayout.Y_AXIS));
            JPanel phaseBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0)); phaseBar.setOpaque(false);
            for (JLabel phase : phases) phaseBar.add(phase);
            JPanel line = new JPanel(new BorderLayout()); line.setOpaque(false); line.add(status, BorderLayout.WEST); line.add(percent, BorderLayout.EAST);
            progress.setForeground(new Color(189, 60, 255)); progress.setBackground(new Color(35, 38, 50)); progress.setBorderPainted(false);
            overlay.add(phaseBar); overlay.add(Box.createVerticalStrut(8)); overlay.add(line); overlay.add(Box.createVerticalStrut(7)); overlay.add(progress);
            gameLog.setFocusable(true); gameLog.setLineWrap(false); gameLog.setOpaque(true);
            gameLog.setBackground(new Color(6, 7, 15)); gameLog.setCaretColor(Color.WHITE);
            gameLog.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            gameLog.setToolTipText("Текст можно выделить и скопировать сочетанием Ctrl+C");
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 6));
            actions.setOpaque(false);
            JButton full = darkButton("ЖУРНАЛ FORGE", 150); JButton save = darkButton("СОХРАНИТЬ ОТЧЁТ", 175);
            full.addActionListener(e -> showFullLog());
            save.addActionListener(e -> saveReport());
            back.setVisible(false); back.addActionListener(e -> backAction.run());
            actions.add(back); actions.add(full); actions.add(save);
            overlay.add(actions); animation.add(overlay, BorderLayout.SOUTH);
            minecraftCanvas.setBackground(Color.BLACK);
            minecraftCanvas.setFocusable(true);
            JPanel gameHost = new JPanel(new BorderLayout());
            gameHost.setBackground(Color.BLACK);
            gameHost.add(minecraftCanvas, BorderLayout.CENTER);
            // The loading card is shown first, with the first phase highlighted, until
            // attachMinecraft, fail or the log buttons switch cards.
            surface.add(animation, PIMM_LOADING); surface.add(logPanel(), PIMM_LOG);
            surface.add(gameHost, MINECRAFT); add(surface, BorderLayout.CENTER);
            surfaceCards.show(surface, PIMM_LOADING); showPhase(0);
        }

        private JPanel logPanel() {
            JPanel p = new JPanel(new BorderLayout(0, 8)); p.setBackground(new Color(6, 7, 15));
            p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            JPanel header = new JPanel(new BorderLayout()); header.setOpaque(false);
            header.add(label("Журнал запуска PIMM / Forge", Color.WHITE, 16, Font.BOLD), BorderLayout.WEST);
            JButton loading = darkButton("НАЗАД К ЗАГРУЗКЕ", 190);
            loading.addActionListener(e -> surfaceCards.show(surface, PIMM_LOADING));
            header.add(loading, BorderLayout.EAST); p.add(header, BorderLayout.NORTH);
            JScrollPane logs = new JScrollPane(gameLog);
            logs.setBorder(BorderFactory.createLineBorder(new Color(62, 49, 85)));
            logs.getViewport().setBackground(new Color(6, 7, 15)); p.add(logs, BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
            actions.setOpaque(false);
            JButton copy = darkButton("КОПИРОВАТЬ", 135);
            JButton save = darkButton("СОХРАНИТЬ ОТЧЁТ", 175);
            JButton open = darkButton("ОТКРЫТЬ ФАЙЛ", 145);
            copy.addActionListener(e -> copyLog());
            save.addActionListener(e -> saveReport());
            open.addActionListener(e -> openMinecraftLog());
            actions.add(copy); actions.add(save); actions.add(open); p.add(actions, BorderLayout.SOUTH);
            return p;
        }

        /**
         * Starts the server connection monitor on port 25565 for this process, then either
         * observes a separate game window or embeds it. Each callback hops to the event thread and
         * ends with showMinecraftWhenReady.
         */
        void attachMinecraft(long processId) {
            pimmLog.channel("window", "Minecraft window tracking: PID=" + processId
                    + ", mode=" + (separateGameWindow ? "separate" : "embedded"));
            connectionMonitor.waitFor(processId, 25565,
                    () -> SwingUtilities.invokeLater(this::serverConnected),
                    message -> SwingUtilities.invokeLater(() -> windowStatus(message)));
            // In separate mode, any message from observeAsync counts as attached, whatever its
            // text.
            if (separateGameWindow) {
                embedder.observeAsync(processId, message -> SwingUtilities.invokeLater(() -> {
                    minecraftAttached = true;
                    windowStatus(message);
                    showMinecraftWhenReady();
                }));
                return;
            }
            // The first callback is left empty; only the message callback updates state here.
            embedder.attachAsync(processId, () -> {
            }, message -> SwingUtilities.invokeLater(() -> {
                // The embedder reports success with a message containing "встроен".
                minecraftAttached = message.contains("встроен");
                windowStatus(message);
                showMinecraftWhenReady();
            }));
        }

        private void windowStatus(String message) {
            status.setText(message);
            pimmLog.channel("window", message);
        }

        /**
         * Closes both the monitor and the embedder. fail calls this directly after stopMinecraft,
         * on the caller's thread.
         */
        void releaseMinecraft() {
            connectionMonitor.close();
            embedder.close();
        }

        void stopMinecraft() {
            embedder.terminateMinecraft();
        }

        void focusMinecraft() { embedder.focus(); }

        void hostChanged() {
            embedder.hostChanged();
        }

        boolean userExited() {
            return userExited;
        }

        /**
         * Runs only once: later calls return early, so requestMinecraftExit is sent a single time.
         */
        void userExit() {
            if (userExited) {
                return;
            }
            userExited = true;
            status.setText("Завершаем Minecraft и сохраняем настройки…");
            embedder.requestMinecraftExit();
        }

        /**
         * Sets the bar to 980 (98%). Later progress calls below that value are ignored, so the bar
         * cannot move back.
         */
        void minecraftReady() {
            SwingUtilities.invokeLater(() -> {
                minecraftReady = true;
                progress.setValue(980); percent.setText("98%");
                status.setText("Minecraft готов — подключение к play.server.example…");
                showMinecraftWhenReady();
            });
        }

        /**
         * Guarded so that a repeated connection callback does not log or set 100% again.
         */
        private void serverConnected() {
            if (serverConnected) {
                return;
            }
            serverConnected = true;
            progress.setValue(1000);
            percent.setText("100%");
            windowStatus("Подключено к play.server.example");
            showMinecraftWhenReady();
        }

        /**
         * Acts only when all three conditions hold. Since each of the three callbacks calls this
         * last, the one that arrives last triggers the switch. For example, if the server connects
         * before the window is attached, nothing happens until the attach callback runs.
         */
        private void showMinecraftWhenReady() {
            if (!minecraftReady || !minecraftAttached || !serverConnected) {
                return;
            }
            if (separateGameWindow) {
                if (!windowPresented) {
                    windowPresented = true;
                    // Minimize the launcher once, the game runs in its own window.
                    Window owner = SwingUtilities.getWindowAncestor(this);
                    if (owner instanceof JFrame frame) {
                        frame.setExtendedState(frame.getExtendedState() | JFrame.ICONIFIED);
                    }
                }
                // In separate mode, present is queued on every qualifying call, not just the
                // first.
                SwingUtilities.invokeLater(embedder::present);
                return;
            }
            surfaceCards.show(surface, MINECRAFT);
            surface.revalidate();
            surface.repaint();
            // Focus is queued so that it runs after the current event has finished, once the card
            // switch has taken effect.
            SwingUtilities.invokeLater(embedder::focus);
        }

        /**
         * Clamps value to [0, 1] and scales it to 0..1000, ignoring any value lower than the
         * current bar. For example, 0.734 gives 734 and a label of "73%", and 734 falls in the
         * 700–849 band, which highlights the third phase.
         */
        void progress(String text, double value) {
            SwingUtilities.invokeLater(() -> {
                int w = (int) Math.round(Math.max(0, Math.min(1, value)) * 1000);
                if (w < progress.getValue()) {
                    return;
                }
                progress.setValue(w);
                percent.setText((w / 10) + "%");
                status.setText(text);
                // Phase bands: below 480 is phase 0, 480–699 is 1, 700–849 is 2, and 850 or more
                // is 3.
                showPhase(w < 480 ? 0 : w < 700 ? 1 : w < 850 ? 2 : 3);
            });
        }
        /**
         * Appends one line, then trims from the start of the document. For example, if the length
         * reaches 300120, the first 120 characters are removed.
         */
        void append(String line) {
            SwingUtilities.invokeLater(() -> {
                gameLog.append(line + '\n');
                // Drop the oldest text so the log stays within its visible limit.
                int excess = gameLog.getDocument().getLength() -
                        MAX_VISIBLE_LOG_CHARACTERS;
                if (excess > 0) {
                    gameLog.replaceRange("", 0, excess);
                }
                // Moving the caret to the end keeps the scroll pane showing the newest line.
                gameLog.setCaretPosition(gameLog.getDocument().getLength());
            });
        }
        void finish(String text) { SwingUtilities.invokeLater(() -> status.setText(text)); }
        /**
         * Stops and releases the game on the calling thread. It then returns to the loading card
         * with the failure text and shows the back button, which stays hidden until this point.
         */
        void fail(String text) {
            stopMinecraft();
            releaseMinecraft();
            SwingUtilities.invokeLater(() -> {
                surfaceCards.show(surface, PIMM_LOADING);
                status.setText(text);
                back.setVisible(true);
            });
        }

        /**
         * RuntimeException is caught because the system clipboard may be unavailable. The failure
         * is shown in a dialog rather than propagated.
         */
        private void copyLog() {
            try {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
                        gameLog.getText()), null);
                status.setText("Журнал Forge скопирован в буфер обмена");
            } catch (RuntimeException error) {
                showLogError("Не удалось скопировать журнал", error);
            }
        }

        private void showFullLog() {
            surfaceCards.show(surface, PIMM_LOG);
            gameLog.requestFocusInWindow();
        }

        /**
         * A null destination returns without writing anything. The report holds the visible Forge
         * log, followed by the PIMM diagnostics, in UTF-8. Files.writeString creates the file or
         * truncates an existing one.
         */
        private void saveReport() {
            Path destination = ((MainWindow) SwingUtilities.getWindowAncestor(this))
                    .chooseReportDestination();
            if (destination == null) {
                return;
            }
            try {
                String report = "===== ЖУРНАЛ FORGE ИЗ ОКНА ЗАПУСКА =====\n" +
                        gameLog.getText() + "\n===== ДИАГНОСТИКА PIMM =====\n" +
                        pimmLog.supportBundle(MAX_VISIBLE_LOG_CHARACTERS);
                Files.writeString(destination, report, StandardCharsets.UTF_8);
                status.setText("Отчёт сохранён: " + destination.getFileName());
            } catch (IOException error) {
                showLogError("Не удалось сохранить отчёт", error);
            }
        }

        /**
         * Looks for minecraft.log in the same directory as the PIMM log file. A missing file and
         * an unsupported Desktop are both turned into IOException, so all failures reach the same
         * error dialog.
         */
        private void openMinecraftLog() {
            Path minecraftLog = pimmLog.file().getParent().resolve("minecraft.log");
            try {
                if (!Files.isRegularFile(minecraftLog)) {
                    throw new IOException("Файл ещё не создан: " + minecraftLog);
                }
                if (!Desktop.isDesktopSupported()) {
                    throw new IOException("Открытие файлов системой недоступно");
                }
                Desktop.getDesktop().open(minecraftLog.toFile());
            } catch (IOException | UnsupportedOperationException error) {
                showLogError("Не удалось открыть журнал", error);
            }
        }

        private void showLogError(String heading, Exception error) {
            JOptionPane.showMessageDialog(this, heading + ":\n" + error.getMessage(), "Журнал Forge", JOptionPane.ERROR_MESSAGE);
        }
        /**
         * Restyles every label on each call so that only the active index is highlighted. An index
         * outside 0..3 leaves all labels in the inactive style.
         */
        private void showPhase(int active) {
            for (int i = 0; i < phases.length; i++) {
                phases[i].setOpaque(true);
                phases[i].setForeground(i == active ? Color.WHITE : new Color(170, 178, 195));
                phases[i].setBackground(i == active ? new Color(126, 45, 182) : new Color(22, 26, 38));
                phases[i].setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            }
        }
        private static JLabel phase(String text) { return label(text, new Color(170, 178, 195), 10, Font.BOLD); }
    }

    /**
     * Builds a transparent panel that stacks its children vertically.
     */
    private static JPanel verticalForm() {
        JPanel p = new JPanel(); p.setOpaque(false); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }
    private static JTextField field(String text) { JTextField f = new JTextField(text); styleField(f); return f; }
    /**
     * Applies the shared PimmTheme colours, border and caret to any text component. field and
     * editableArea both use the same palette.
     */
    private static void styleField(JTextComponent f) {
        f.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        f.setBorder(PimmTheme.fieldBorder());
        f.setBackground(PimmTheme.SURFACE_SECONDARY);
        f.setForeground(PimmTheme.TEXT_PRIMARY);
        f.setCaretColor(PimmTheme.ENERGY_ACCENT);
    }
    /**
     * Builds a 40-column area that wraps at word boundaries, styled like the single-line fields.
     */
    private static JTextArea editableArea(int rows) {
        JTextArea a = new JTextArea(rows, 40); a.setLineWrap(true); a.setWrapStyleWord(true);
        a.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        a.setBackground(PimmTheme.SURFACE_SECONDARY);
        a.setForeground(PimmTheme.TEXT_PRIMARY);
        a.setCaretColor(PimmTheme.ENERGY_ACCENT);
        a.setBorder(PimmTheme.fieldBorder());
        return a;
    }
}
