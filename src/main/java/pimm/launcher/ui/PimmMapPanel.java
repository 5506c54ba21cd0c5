/*
 * A Swing panel that embeds a JavaFX WebView showing the first entry of MAP_BASES, with reload and
 * open-in-browser buttons and a status label. Each load first probes the URL with an async HTTP
 * GET and asks the WebView to load it only if the status is 200–399, reporting failures in the
 * label. Work crosses three threads: the event thread owns the label, the FX thread owns the
 * engine, and HttpClient callbacks run on their own threads, so each hop is marshalled and checks
 * the volatile closed flag. close() sets that flag and blanks the page.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pimm.launcher.PimmVersion;
import pimm.launcher.network.NetworkEndpoints;

final class PimmMapPanel extends JPanel implements AutoCloseable {
    private final JFXPanel webHost = new JFXPanel();
    private final JLabel status = new JLabel("Подключение к карте PIMM…");
    /**
     * Shared by every probe; the 8 s connect timeout is separate from the 12 s per-request timeout
     * set in loadMap.
     */
    private final HttpClient mapClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Written on the FX thread and read from HTTP callback threads; null until createBrowser has
     * run.
     */
    private volatile WebEngine engine;
    /**
     * Set by close() from any thread; every async step checks it so late results are dropped.
     */
    private volatile boolean closed;

    PimmMapPanel() {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        status.setFont(new Font("Segoe UI", Font.BOLD, 13));
        status.setForeground(PimmTheme.TEXT_SECONDARY);
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        toolbar.setOpaque(false);
        JButton reload = new PimmButton("ОБНОВИТЬ КАРТУ", new Color(7,28,39),
                new Color(15,58,69), Color.WHITE, PimmTheme.ENERGY_ACCENT);
        reload.setFont(new Font("Segoe UI", Font.BOLD, 12));
        reload.setPreferredSize(new Dimension(175, 42));
        // loadMap runs here on the event thread and also from createBrowser on the FX thread.
        reload.addActionListener(event -> loadMap());
        JButton external = new PimmButton("ОТКРЫТЬ В БРАУЗЕРЕ", new Color(7,28,39),
                new Color(15,58,69), Color.WHITE, PimmTheme.BORDER_SUBTLE);
        external.setFont(new Font("Segoe UI", Font.BOLD, 12));
        external.setPreferredSize(new Dimension(190, 42));
        external.addActionListener(event -> openInBrowser());
        toolbar.add(reload); toolbar.add(external); toolbar.add(status);
        add(toolbar, BorderLayout.NORTH);
        webHost.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(61, 202, 220, 170)),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        add(webHost, BorderLayout.CENTER);
        // Keeps the JavaFX runtime alive when its last window closes, so the embedded scene keeps
        // working.
        Platform.setImplicitExit(false);
        // The WebView must be built on the FX thread; creating the webHost JFXPanel in the field
        // initializer has already started the toolkit.
        Platform.runLater(this::createBrowser);
    }

    private void createBrowser() {
        WebView browser = new WebView();
        browser.setContextMenuEnabled(false);
        engine = browser.getEngine();
        // Runs on the FX thread; only SUCCEEDED and FAILED change the label, and both skip
        // setStatus, so closed is checked here before switching threads.
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                if (closed) return;
                SwingUtilities.invokeLater(() -> {
                    if (closed) return;
                    status.setText("●  map.game.example подключена");
                    status.setForeground(PimmTheme.SUCCESS);
                });
            } else if (state == Worker.State.FAILED) {
                if (closed) return;
                SwingUtilities.invokeLater(() -> {
                    if (closed) return;
                    status.setText("Не удалось отобразить map.game.example");
                    status.setForeground(PimmTheme.ERROR);
                });
            }
        });
        webHost.setScene(new Scene(browser));
        // Runs after engine is assigned, so this first probe's runLater finds a non-null engine.
        loadMap();
    }

    private void loadMap() {
        if (closed) return;
        setStatus("Подключение к map.game.example…", PimmTheme.TEXT_SECONDARY);
        HttpRequest request = HttpRequest.newBuilder(NetworkEndpoints.MAP_BASES.get(0))
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", PimmVersion.USER_AGENT)
                .GET().build();
        // The body is discarded because the probe only checks reachability and status; the WebView
        // then requests the page itself.
        mapClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, failure) -> {
            if (closed) return;
            if (failure != null) {
                setStatus("map.game.example недоступна: нет соединения", PimmTheme.ERROR);
                return;
            }
            int code = response.statusCode();
            if (code < 200 || code >= 400) {
                // 502, 503 and 504 map to a message that the game server is down; other failing
                // codes show their number.
                String message = code == 502 || code == 503 || code == 504
                        ? "Dynmap не отвечает — игровой сервер выключен" : "map.game.example вернула HTTP " + code;
                setStatus(message, PimmTheme.ERROR); return;
            }
            Platform.runLater(() -> {
                // closed is checked again because close() may run between the probe finishing and
                // this task; engine is null only if reload was clicked before createBrowser ran.
                if (!closed && engine != null) engine.load(NetworkEndpoints.MAP_BASES.get(0).toString());
            });
        });
    }

    private void setStatus(String text, Color color) {
        SwingUtilities.invokeLater(() -> {
            // Re-checked on the event thread, so a result that arrives after close() does not
            // overwrite the label.
            if (closed) return;
            status.setText(text); status.setForeground(color);
        });
    }

    private void openInBrowser() {
        try {
            // Throwing here sends an unsupported desktop into the same status message as a failed
            // browse call.
            if (!Desktop.isDesktopSupported()) throw new IllegalStateException("Desktop API unavailable");
            Desktop.getDesktop().browse(NetworkEndpoints.MAP_BASES.get(0));
        } catch (Exception failure) {
            setStatus("Не удалось открыть системный браузер", PimmTheme.ERROR);
        }
    }

    @Override public void close() {
        closed = true;
        // Probes still in flight are not cancelled; their callbacks see closed and return, while
        // loading about:blank replaces the current page.
        Platform.runLater(() -> { if (engine != null) engine.load("about:blank"); });
    }
}
