/*
 * Shows small undecorated always-on-top notice windows, one at a time, from a short queue. show
 * moves to the event dispatch thread, drops duplicates, trims the queue and calls showNext;
 * showNext displays a request only while nothing is on screen. display builds and animates the
 * window and starts a timer that disposes it, clears showing and pulls the next request. QUEUE and
 * showing are static and touched only on the event dispatch thread, which keeps them consistent
 * without locks.
 */
package pimm.launcher.ui;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Сдержанный заказной toast лаунчера без Windows chrome и с короткой очередью сообщений. */
public final class LauncherToast {
    /**
     * Waiting requests beyond this count push out the oldest ones.
     */
    private static final int MAX_QUEUED = 3;
    private static final int DISPLAY_MILLIS = 4_500;
    private static final int GWL_EXSTYLE = -20;
    private static final int WS_EX_TRANSPARENT = 0x20;
    private static final int WS_EX_TOOLWINDOW = 0x80;
    /**
     * Win32 extended-style bits that makeClickThrough adds to the window.
     */
    private static final int WS_EX_NOACTIVATE = 0x08000000;
    private static final Deque<Request> QUEUE = new ArrayDeque<>();
    /**
     * True from the moment a request is taken off the queue until its close timer fires.
     */
    private static boolean showing;
    private LauncherToast() {}

    public static void show(Window owner, String title, String message, String accent,
                            String position, String animation) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> show(owner, title, message, accent, position, animation));
            return;
        }
        Request request = new Request(owner, title, message, accent, position, animation);
        // A duplicate is a request with equal title and message that is still waiting; the one
        // already on screen has left the queue and is not compared.
        if (QUEUE.stream().anyMatch(queued -> Objects.equals(queued.title(), request.title())
                && Objects.equals(queued.message(), request.message()))) {
            return;
        }
        // Drops the oldest waiting requests so that the new one always fits.
        while (QUEUE.size() >= MAX_QUEUED) {
            QUEUE.removeFirst();
        }
        QUEUE.addLast(request);
        showNext();
    }

    private static void showNext() {
        if (showing || QUEUE.isEmpty()) {
            return;
        }
        showing = true;
        display(QUEUE.removeFirst());
    }

    private static void display(Request request) {
        Color color = parseColor(request.accent());
        // Not focusable, so showing a notice does not take focus from the owner.
        JWindow toast = new JWindow(request.owner());
        toast.setAlwaysOnTop(true);
        toast.setFocusableWindowState(false);
        ToastPanel body = new ToastPanel(color);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(15, 18, 15, 18));
        // A null or blank title falls back to a fixed heading.
        JLabel heading = new JLabel(request.title() == null || request.title().isBlank() ? "PIMM" : request.title());
        heading.setForeground(PimmTheme.TEXT_PRIMARY);
        heading.setFont(PimmTheme.BODY_MEDIUM);
        heading.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        // The message is escaped and put in a fixed-width div so the label wraps long text to
        // about 280 pixels; Swing's HTML draws a CSS pt as one pixel and a px as 1.3.
        JLabel text = new JLabel("<html><div style='width:280pt'>" + html(request.message()) + "</div></html>");
        text.setForeground(PimmTheme.TEXT_SECONDARY);
        text.setFont(PimmTheme.CAPTION.deriveFont(12f));
        text.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        body.add(heading);
        body.add(Box.createVerticalStrut(6));
        body.add(text);
        toast.setContentPane(body);
        // Width is fixed at 332 pixels; height follows the content, with a minimum of 90.
        toast.setSize(new Dimension(332, Math.max(90, body.getPreferredSize().height)));
        Rectangle screen = screenBounds(request.owner());
        int margin = 18;
        // Position strings are matched loosely: "BOTTOM_LEFT" gives bottom-left, while null or
        // anything else gives the top-right corner.
        boolean left = request.position() != null && request.position().toUpperCase().endsWith("LEFT");
        boolean bottom = request.position() != null && request.position().toUpperCase().startsWith("BOTTOM");
        // Both targets use the full screen bounds with an 18-pixel margin, not the area that
        // excludes taskbars.
        int targetX = left ? screen.x + margin : screen.x + screen.width - toast.getWidth() - margin;
        int targetY = bottom ? screen.y + screen.height - toast.getHeight() - margin : screen.y + margin;
        // A null animation means SLIDE; SLIDE starts 50 pixels further from the near edge, BOUNCE
        // starts 28 pixels higher, and any other value starts at the target.
        String effect = request.animation() == null ? "SLIDE" : request.animation().toUpperCase();
        int startX = "SLIDE".equals(effect) ? (left ? targetX - 50 : targetX + 50) : targetX;
        int startY = "BOUNCE".equals(effect) ? targetY - 28 : targetY;
        toast.setLocation(startX, startY);
        if ("FADE".equals(effect)) {
            safeOpacity(toast, .08f);
        }
        toast.setVisible(true);
        // Runs after setVisible because the native window handle exists only once the window is
        // shown.
        makeClickThrough(toast);
        int[] frame = {0};
        Timer enter = new Timer(16, null);
        enter.addActionListener(event -> {
            frame[0]++;
            // About 60 frames per second for 18 frames, with cubic ease-out: at frame 9, progress
            // 0.5 gives eased 0.875, so a right-side slide moves from targetX+50 to targetX+50-43,
            // i.e. targetX+7.
            double progress = Math.min(1, frame[0] / 18.0);
            double eased = 1 - Math.pow(1 - progress, 3);
            toast.setLocation(startX + (int) ((targetX - startX) * eased),
                    startY + (int) ((targetY - startY) * eased));
            if ("FADE".equals(effect)) safeOpacity(toast, (float) Math.max(.08, eased));
            if (progress >= 1) enter.stop();
        });
        enter.start();
        // Also stops the entry animation in case it is still running, then frees the slot and
        // chains to the next request.
        Timer close = new Timer(DISPLAY_MILLIS, event -> {
            enter.stop();
            toast.dispose();
            showing = false;
            showNext();
        });
        close.setRepeats(false);
        close.start();
    }

    private static void makeClickThrough(Window window) {
        // Only on Windows: extended styles let clicks pass through, keep the window from
        // activating and keep it off the taskbar.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return;
        }
        try {
            Pointer pointer = Native.getWindowPointer(window);
            if (pointer == null) {
                return;
            }
            WinDef.HWND handle = new WinDef.HWND(pointer);
            int styles = User32.INSTANCE.GetWindowLong(handle, GWL_EXSTYLE);
            User32.INSTANCE.SetWindowLong(handle, GWL_EXSTYLE,
                    styles | WS_EX_TRANSPARENT | WS_EX_NOACTIVATE | WS_EX_TOOLWINDOW);
        } catch (LinkageError | RuntimeException ignored) {
            // Прозрачность ввода best-effort: отсутствие User32 не должно ломать запуск.
        }
    }

    /**
     * Uses the owner's screen, or the default screen when there is no owner or it has no
     * configuration.
     */
    private static Rectangle screenBounds(Window owner) {
        GraphicsConfiguration configuration = owner == null ? null : owner.getGraphicsConfiguration();
        if (configuration != null) {
            return configuration.getBounds();
        }
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        return device.getDefaultConfiguration().getBounds();
    }

    /**
     * A null value uses a default accent string; a string Color.decode rejects gets a fixed RGB
     * color.
     */
    private static Color parseColor(String value) {
        try {
            return Color.decode(value == null ? "#8B5CF6" : value);
        } catch (RuntimeException ignored) {
            return new Color(139, 92, 246);
        }
    }

    /**
     * Clamps opacity to the range 0.05 to 1 before applying it.
     */
    private static void safeOpacity(Window window, float opacity) {
        try {
            window.setOpacity(Math.max(.05f, Math.min(1f, opacity)));
        } catch (RuntimeException ignored) {
            // Часть GraphicsDevice не поддерживает прозрачность. Fallback всё равно покажет toast.
        }
    }

    /**
     * Ampersands are escaped first so the entities added for angle brackets are not escaped again;
     * newlines become line breaks.
     */
    private static String html(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }

    private record Request(Window owner, String title, String message, String accent, String position, String animation) {}

    /**
     * Paints a dark, nearly opaque panel with two cut corners, a 4-pixel accent stripe on the left
     * and an accent outline.
     */
    private static final class ToastPanel extends JPanel {
        private final Color accent;

        private ToastPanel(Color accent) {
            this.accent = accent;
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics graphics) {
            // Draws on a copy of the graphics context so hints and colors do not leak into the
            // children's painting.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Path2D shape = shape(getWidth(), getHeight());
            g.setColor(new Color(7, 17, 31, 248));
            g.fill(shape);
            g.setColor(accent);
            g.fillRect(0, 8, 4, Math.max(1, getHeight() - 16));
            g.draw(shape);
            g.dispose();
            super.paintComponent(graphics);
        }

        private static Path2D shape(int width, int height) {
            int right = Math.max(1, width - 1);
            int bottom = Math.max(1, height - 1);
            // Corners are cut by at most 10 pixels and by no more than a third of the shorter
            // side: at 332x90 the sides give 331 and 89, and 89/3 is 29, so the cut is 10.
            int cut = Math.min(10, Math.min(right, bottom) / 3);
            Path2D path = new Path2D.Double();
            path.moveTo(0, 0);
            path.lineTo(right - cut, 0);
            path.lineTo(right, cut);
            path.lineTo(right, bottom);
            path.lineTo(cut, bottom);
            path.lineTo(0, bottom - cut);
            path.closePath();
            return path;
        }
    }
}
