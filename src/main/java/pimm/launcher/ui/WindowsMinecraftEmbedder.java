/*
 * Shows a game process's window as if inside a Swing canvas, or, in observe mode, hides that
 * window until it is asked to appear. A virtual thread polls for a visible, titled top-level
 * window of the given process and then hands it to the Swing event thread. There attach saves the
 * window's style, extended style and owner, rewrites them, and keeps the window over the canvas's
 * native window through a 120 ms timer and component events. Focus, present, close and the exit
 * methods all read the same volatile handles. Once close sets the closed flag, it restores the
 * saved state, and every later path returns early.
 */
package pimm.launcher.ui;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class WindowsMinecraftEmbedder implements AutoCloseable {
    private static final int GWL_STYLE = -16;
    private static final int GWL_EXSTYLE = -20;
    private static final int GWLP_HWNDPARENT = -8;
    private static final int WS_EX_TOOLWINDOW = 0x00000080;
    private static final int WS_EX_APPWINDOW = 0x00040000;
    private static final int SW_HIDE = 0;
    private static final int SW_SHOW = 5;
    private static final int SW_SHOWNA = 8;
    private static final int SC_CLOSE = 0xF060;

    private static final int COMPANION_STYLE = 0x96000000;

    private final Canvas canvas;
    private final AtomicBoolean closed = new AtomicBoolean();

    private volatile WinDef.HWND gameWindow;
    private volatile WinDef.HWND hostWindow;
    private volatile Pointer launcherOwner;
    /**
     * No-op until connectAsync replaces it. Every status message, including those sent from timers
     * after a re-attach, goes to the consumer given last.
     */
    private Consumer<String> status = ignored -> {};
    /**
     * Saved by attach and written back by close; originalOwner is null when the window had no
     * owner.
     */
    private volatile int originalStyle;
    private volatile int originalExtendedStyle;
    private volatile Pointer originalOwner;
    /**
     * Stays at -1 until a connect call sets it, and terminateMinecraft sets it back to -1; both
     * exit methods return early while it is zero or less.
     */
    private volatile long processId = -1;
    /**
     * Set only by attach; placement and hostChanged act only while it is true, and
     * separateWindowConcealed is its observe-mode counterpart.
     */
    private volatile boolean embedded;
    private volatile boolean separateWindowConcealed;
    private Timer placementTimer;
    private Timer focusRetryTimer;
    private Timer hostChangeTimer;
    /**
     * Retry ticks since the last focusGame call; reset there and capped at 8.
     */
    private int focusAttempts;

    /**
     * A resize or show event re-syncs through the debounced hostChanged. A hide event hides the
     * game window, because updatePlacement sees the canvas is no longer showing.
     */
    WindowsMinecraftEmbedder(Canvas canvas) {
        this.canvas = canvas;
        canvas.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { hostChanged(); }
            @Override public void componentShown(ComponentEvent event) { hostChanged(); }
            @Override public void componentHidden(ComponentEvent event) { updatePlacement(false); }
        });
    }

    /**
     * Embedding mode: showCanvas runs on the event thread just before the window is attached.
     */
    void attachAsync(long processId, Runnable showCanvas, Consumer<String> status) {
        connectAsync(processId, true, showCanvas, status);
    }

    /**
     * Observe mode: the found window is hidden, not embedded, and stays hidden until present is
     * called.
     */
    void observeAsync(long processId, Consumer<String> status) {
        connectAsync(processId, false, () -> {}, status);
    }

    private void connectAsync(
            long processId,
            boolean embed,
            Runnable showCanvas,
            Consumer<String> status
    ) {
        this.processId = processId;
        this.status = status;
        // On a non-matching OS name only a status message is sent; no thread starts and no window
        // is touched.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            status.accept(embed
                    ? "Встраивание Minecraft доступно только в Windows"
                    : "Minecraft открыт в отдельном окне");
            return;
        }

        // The search sleeps between tries, so it runs off the event thread; in the worst case it
        // waits 4000 × 150 ms, about ten minutes.
        Thread.ofVirtual().name("pimm-minecraft-window").start(() -> {
            WinDef.HWND found = waitForWindow(processId);
            if (found == null || closed.get()) {
                if (!closed.get()) status.accept("Minecraft открыт отдельно: окно не найдено");
                return;
            }
            // All later window changes and timer work happen on the event thread, which is why
            // closed is checked again here.
            SwingUtilities.invokeLater(() -> {
                if (closed.get()) {
                    return;
                }
                if (!embed) {
                    gameWindow = found;
                    embedded = false;
                    // The window is hidden and marked concealed, so present can show it and close
                    // will not leave it invisible.
                    User32.INSTANCE.ShowWindow(found, SW_HIDE);
                    separateWindowConcealed = true;
                    status.accept("Minecraft готовится в отдельном окне");
                    return;
                }
                showCanvas.run();
                // attach runs in a later event so the changes made by showCanvas are handled
                // first; attach throws if the canvas is not yet displayable.
                SwingUtilities.invokeLater(() -> {
                    try {
                        attach(found);
                        status.accept("Minecraft встроен в PIMM");
                    } catch (RuntimeException error) {
                        // attach reports failures by throwing IllegalStateException with a
                        // message. On failure embedded stays false and the window keeps its own
                        // style and owner.
                        status.accept("Minecraft открыт отдельно: " + error.getMessage());
                    }
                });
            });
        });
    }

    /**
     * Returns null if the process is absent or dead, the embedder is closed, the thread is
     * interrupted, or all attempts run out.
     */
    private WinDef.HWND waitForWindow(long processId) {
        for (int attempt = 0; attempt < 4_000 && !closed.get(); attempt++) {
            // An empty handle maps to false, so a process that no longer exists ends the wait at
            // once.
            if (ProcessHandle.of(processId).map(ProcessHandle::isAlive).orElse(false) == false) {
                return null;
            }
            WinDef.HWND found = findWindow(processId);
            if (found != null) return found;
            try {
                Thread.sleep(150);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Enumerates top-level windows and takes the first with a matching process id, visibility and
     * a non-blank title. Returning false from the callback stops the enumeration. The id is read
     * as unsigned because the native value is a DWORD.
     */
    private static WinDef.HWND findWindow(long processId) {
        WinDef.HWND[] result = new WinDef.HWND[1];
        User32.INSTANCE.EnumWindows((window, data) -> {
            IntByReference pid = new IntByReference();
            User32.INSTANCE.GetWindowThreadProcessId(window, pid);
            if (Integer.toUnsignedLong(pid.getValue()) != processId
                    || !User32.INSTANCE.IsWindowVisible(window)) return true;
            int length = User32.INSTANCE.GetWindowTextLength(window);
            if (length <= 0) return true;
            // One extra char leaves room for the terminator that Native.toString stops at.
            char[] title = new char[length + 1];
            User32.INSTANCE.GetWindowText(window, title, title.length);
            if (Native.toString(title).isBlank()) return true;
            result[0] = window;
            return false;
        }, null);
        return result[0];
    }

    /**
     * Runs on the event thread and throws IllegalStateException when the canvas or its window has
     * no native handle. The originals are read before any change, so a re-attach to a new window
     * saves that window's values, not the earlier one's.
     */
    private void attach(WinDef.HWND window) {
        if (closed.get()) return;
        if (!canvas.isDisplayable()) throw new IllegalStateException("панель PIMM ещё не готова");
        Pointer hostPointer = Native.getComponentPointer(canvas);
        if (hostPointer == null) throw new IllegalStateException("не найдено окно панели PIMM");
        Window owner = SwingUtilities.getWindowAncestor(canvas);
        Pointer ownerPointer = owner == null ? null : Native.getWindowPointer(owner);
        if (ownerPointer == null) throw new IllegalStateException("не найдено главное окно PIMM");
        hostWindow = new WinDef.HWND(hostPointer);
        launcherOwner = ownerPointer;
        originalStyle = User32.INSTANCE.GetWindowLong(window, GWL_STYLE);
        originalExtendedStyle = User32.INSTANCE.GetWindowLong(window, GWL_EXSTYLE);
        BaseTSD.LONG_PTR previousOwner = User32.INSTANCE.GetWindowLongPtr(window, GWLP_HWNDPARENT);
        // A zero owner value becomes null, so close later clears the owner instead of setting a
        // bogus pointer.
        originalOwner = previousOwner == null || previousOwner.longValue() == 0
                ? null : new Pointer(previousOwner.longValue());
        gameWindow = window;
        embedded = true;
        // Passing true forces a frame-change repaint on the first placement.
        updatePlacement(true);
        if (placementTimer == null) {
            placementTimer = new Timer(120, event -> updatePlacement(false));
        }
        placementTimer.start();
        focusGame();
    }

    /**
     * Called on every timer tick and on canvas events. It re-applies the companion style and the
     * owner, then either hides the game window or moves it onto the host window's screen
     * rectangle.
     */
    private void updatePlacement(boolean frameChanged) {
        if (!embedded || closed.get()) return;
        WinDef.HWND window = gameWindow;
        WinDef.HWND host = hostWindow;
        // If the handle is gone or now belongs to another process, it is cleared. The timer stops
        // if the process died; otherwise a replacement is searched for, and each tick tries again
        // until one is found.
        if (!belongsToProcess(window)) {
            gameWindow = null;
            if (!ProcessHandle.of(processId).map(ProcessHandle::isAlive).orElse(false)) {
                if (placementTimer != null) placementTimer.stop();
                return;
            }
            WinDef.HWND replacement = findWindow(processId);
            if (replacement != null) {
                try {
                    attach(replacement);
                    status.accept("Minecraft встроен в PIMM: окно восстановлено после пересоздания");
                } catch (RuntimeException error) {
                    status.accept("Не удалось восстановить окно Minecraft: " + error.getMessage());
                }
            }
            return;
        }
        int style = User32.INSTANCE.GetWindowLong(window, GWL_STYLE);
        int extendedStyle = User32.INSTANCE.GetWindowLong(window, GWL_EXSTYLE);
        // Removes WS_EX_APPWINDOW and adds WS_EX_TOOLWINDOW: for example 0x00040100 becomes
        // 0x00000100 | 0x80 = 0x00000180.
        int companionExtendedStyle = (extendedStyle & ~WS_EX_APPWINDOW) | WS_EX_TOOLWINDOW;
        // The WS_VISIBLE bit (0x10000000) is left as the game window has it
        if ((style & ~0x10000000) != (COMPANION_STYLE & ~0x10000000)) {
            User32.INSTANCE.SetWindowLong(
                    window, GWL_STYLE, (COMPANION_STYLE & ~0x10000000) | (style & 0x10000000));
            frameChanged = true;
        }
        // Each value is written only when it differs, so ticks in a steady state do not force a
        // frame change.
        if (extendedStyle != companionExtendedStyle) {
            User32.INSTANCE.SetWindowLong(window, GWL_EXSTYLE, companionExtendedStyle);
            frameChanged = true;
        }
        // If the game resets its owner, it is set back to the launcher's top-level window.
        BaseTSD.LONG_PTR ownerHandle = User32.INSTANCE.GetWindowLongPtr(window, GWLP_HWNDPARENT);
        if (ownerHandle == null
                || ownerHandle.longValue() != Pointer.nativeValue(launcherOwner)) {
            User32.INSTANCE.SetWindowLongPtr(window, GWLP_HWNDPARENT, launcherOwner);
            frameChanged = true;
        }
        Window owner = SwingUtilities.getWindowAncestor(canvas);
        // Minimized state is checked only when the owner is a JFrame.
        boolean iconified = owner instanceof JFrame frame
                && (frame.getExtendedState() & Frame.ICONIFIED) != 0;
        // The timer keeps running while the window is hidden, so it shows again once the launcher
        // is visible and the canvas is showing.
        if (host == null || owner == null || !owner.isVisible() || iconified || !canvas.isShowing()) {
            User32.INSTANCE.ShowWindow(window, SW_HIDE);
            return;
        }
        WinDef.RECT bounds = new WinDef.RECT();
        if (!User32.INSTANCE.GetWindowRect(host, bounds)) return;
        // SWP_NOACTIVATE | SWP_SHOWWINDOW | SWP_NOOWNERZORDER
        int flags = 592;
        if (frameChanged) {
            // SWP_FRAMECHANGED
            flags |= 0x20;
        }
        // Width and height are kept at 1 or more, so a zero-width canvas still gives a 1-pixel
        // window.
        User32.INSTANCE.SetWindowPos(window, null,
                bounds.left, bounds.top,
                Math.max(1, bounds.right - bounds.left),
                Math.max(1, bounds.bottom - bounds.top), flags);
        // SW_SHOWNA shows without activating, so timer ticks do not steal focus from the launcher.
        User32.INSTANCE.ShowWindow(window, SW_SHOWNA);
    }

    /**
     * Moves itself to the event thread, then makes one attempt now and up to 8 more, 120 ms apart.
     * Any earlier retry timer is stopped first so calls don't stack.
     */
    private void focusGame() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::focusGame);
            return;
        }
        if (!canFocusGame()) return;
        if (embedded) updatePlacement(false);
        focusGameNow();
        focusAttempts = 0;
        if (focusRetryTimer != null) focusRetryTimer.stop();
        focusRetryTimer = new Timer(120, event -> {
            focusGameNow();
            if (++focusAttempts >= 8 || gameWindow == null) {
                ((Timer) event.getSource()).stop();
            }
        });
        focusRetryTimer.start();
    }

    /**
     * Windows lets SetFocus act only on windows tied to the calling thread's input queue. The
     * queues are therefore joined for these calls, then separated in finally even if a call
     * throws.
     */
    private void focusGameNow() {
        WinDef.HWND window = gameWindow;
        if (!canFocusGame() || !belongsToProcess(window)) return;

        int currentThread = Kernel32.INSTANCE.GetCurrentThreadId();
        int gameThread = User32.INSTANCE.GetWindowThreadProcessId(window, new IntByReference());
        // False when both threads are the same or joining fails; in both cases no detach is done.
        boolean attached = currentThread != gameThread
                && User32.INSTANCE.AttachThreadInput(new WinDef.DWORD(Integer.toUnsignedLong(currentThread)),
                new WinDef.DWORD(Integer.toUnsignedLong(gameThread)), true);
        try {
            User32.INSTANCE.BringWindowToTop(window);
            User32.INSTANCE.SetForegroundWindow(window);
            User32.INSTANCE.SetFocus(window);
        } finally {
            if (attached) {
                User32.INSTANCE.AttachThreadInput(new WinDef.DWORD(Integer.toUnsignedLong(currentThread)),
                        new WinDef.DWORD(Integer.toUnsignedLong(gameThread)), false);
            }
        }
    }

    /**
     * IsWindow plus the process check rejects a handle that was destroyed or now belongs to
     * another process.
     */
    private boolean belongsToProcess(WinDef.HWND window) {
        if (window == null || !User32.INSTANCE.IsWindow(window)) return false;
        IntByReference ownerPid = new IntByReference();
        User32.INSTANCE.GetWindowThreadProcessId(window, ownerPid);
        return Integer.toUnsignedLong(ownerPid.getValue()) == processId;
    }

    private boolean canFocusGame() {
        if (closed.get() || gameWindow == null) return false;
        // In observe mode focus is allowed only after present has shown the window.
        if (!embedded) return !separateWindowConcealed;
        Window owner = SwingUtilities.getWindowAncestor(canvas);
        return canvas.isShowing() && owner != null && owner.isVisible()
                && (!(owner instanceof JFrame frame)
                || (frame.getExtendedState() & Frame.ICONIFIED) == 0);
    }

    /**
     * Debounced: syncs at once, then 180 ms after the last event re-syncs and refocuses. A burst
     * of resize events gives one refocus.
     */
    void hostChanged() {
        if (!embedded) return;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::hostChanged);
            return;
        }
        updatePlacement(false);
        if (hostChangeTimer != null) hostChangeTimer.stop();
        hostChangeTimer = new Timer(180, event -> {
            ((Timer) event.getSource()).stop();
            updatePlacement(false);
            focusGame();
        });
        hostChangeTimer.setRepeats(false);
        hostChangeTimer.start();
    }

    void focus() {
        focusGame();
    }

    /**
     * In observe mode this shows the hidden window and clears the concealed flag so focusing can
     * go ahead; when embedded it only focuses.
     */
    void present() {
        WinDef.HWND window = gameWindow;
        if (!embedded && belongsToProcess(window)) {
            User32.INSTANCE.ShowWindow(window, SW_SHOW);
            separateWindowConcealed = false;
        }
        focusGame();
    }

    /**
     * compareAndSet makes the cleanup run once, even when called from several threads.
     */
    @Override public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        if (placementTimer != null) placementTimer.stop();
        if (focusRetryTimer != null) focusRetryTimer.stop();
        if (hostChangeTimer != null) hostChangeTimer.stop();
        WinDef.HWND window = gameWindow;
        if (separateWindowConcealed && belongsToProcess(window)) {
            User32.INSTANCE.ShowWindow(window, SW_SHOW);
        }
        if (embedded && belongsToProcess(window)) {
            // The owner and both styles are put back, and the SetWindowPos call applies the
            // restored frame without moving or resizing the window.
            User32.INSTANCE.SetWindowLongPtr(window, GWLP_HWNDPARENT, originalOwner);
            User32.INSTANCE.SetWindowLong(window, GWL_STYLE, originalStyle);
            User32.INSTANCE.SetWindowLong(window, GWL_EXSTYLE, originalExtendedStyle);
            // SWP_NOSIZE | SWP_NOMOVE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED | SWP_SHOWWINDOW
            User32.INSTANCE.SetWindowPos(window, null, 0, 0, 0, 0, 119);
        }
        // processId is kept, so the exit methods still reach the process after close.
        gameWindow = null;
        hostWindow = null;
        launcherOwner = null;
        embedded = false;
        separateWindowConcealed = false;
    }

    /**
     * Posts a close command, then waits up to 15 s on a virtual thread. A timeout or any other
     * failure leads to a forced kill, but only if the process is alive and processId still equals
     * pid. The kill is skipped after terminateMinecraft has run or once another process was
     * connected.
     */
    void requestMinecraftExit() {
        long pid = processId;
        if (pid <= 0) return;
        WinDef.HWND window = gameWindow;
        if (belongsToProcess(window)) {
            // WM_SYSCOMMAND
            User32.INSTANCE.PostMessage(window, 274,
                    new WinDef.WPARAM(SC_CLOSE), new WinDef.LPARAM(0));
        }
        Thread.ofVirtual().name("pimm-minecraft-graceful-exit").start(() -> {
            ProcessHandle process = ProcessHandle.of(pid).orElse(null);
            if (process == null) return;
            try {
                process.onExit().get(15, TimeUnit.SECONDS);
            } catch (Exception timeout) {
                if (process.isAlive() && processId == pid) {
                    terminateMinecraft();
                }
            }
        });
    }

    /**
     * Kills live descendants in descending pid order, then the root, and resets processId so later
     * calls return early.
     */
    void terminateMinecraft() {
        long pid = processId;
        if (pid <= 0) return;
        ProcessHandle.of(pid).ifPresent(process -> {
            process.descendants()
                    .sorted((left, right) -> Long.compare(right.pid(), left.pid()))
                    .forEach(child -> {
                        if (child.isAlive()) child.destroyForcibly();
                    });
            if (process.isAlive()) process.destroyForcibly();
        });
        processId = -1;
    }
}
