/*
 * Builds and refreshes the launcher's main frame: build-readiness text, the account button, the
 * home news preview, and settings buttons whose enabled state follows a runtime policy. Network
 * work (site copy, background image, news feed) runs on a virtual-thread executor, and each result
 * goes back to the Swing event thread through invokeLater before any component changes. Fields
 * shared between those threads (launcherCopy, runtimePolicy, profile) are volatile. A news request
 * records its channel when it starts and is dropped on arrival if the channel no longer matches.
 * Account and build updates both finish by refreshing the play button state.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import pimm.launcher.api.NewsFeedService;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmApiClient api;
    private final NewsFeedService newsFeed;
    private final PimmLog log;
    private final BackgroundPanel background;
    /**
     * Each submitted task gets its own virtual thread, so a slow copy fetch never delays a news
     * fetch, and the number of tasks in flight has no limit.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    private final JLabel buildState = label("Подготовка сборки…", MainWindow.GREEN, 13, Font.BOLD);
    private final JLabel accountName = label("АККАУНТ PIMM", Color.WHITE, 13, Font.BOLD);
    private final JLabel accountRole = label("ВОЙТИ", MainWindow.GOLD, 10, Font.BOLD);
    private final JButton accountButton = darkButton("", 122);
    /**
     * Not final and can still be null when a policy is applied, so applySettingsRuntimePolicy
     * checks each of these buttons before touching it.
     */
    private JButton settingsUpdateButton;
    private JButton settingsRepairButton;
    private JButton settingsCompareModsButton;
    private final JLabel homeNewsTitle = label("Загрузка новостей…", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD);
    private final JLabel homeNewsSummary = label("Связь с PIMM", PimmTheme.TEXT_SECONDARY, 12, Font.PLAIN);
    private final JLabel homeNewsDate = label("", PimmTheme.PURPLE_LIGHT, 11, Font.PLAIN);
    private final JPanel homeNewsFeed = transparent();
    /**
     * Written by an executor thread in refreshLauncherCopy and read on the event thread, so the
     * field is volatile to make the new catalog visible there.
     */
    private volatile LauncherCopyCatalog launcherCopy = LauncherCopyCatalog.empty();
    private final LauncherBackgroundService backgroundService;
    /**
     * Null means no policy has arrived yet; refreshHomeNewsPreview treats that as news unavailable
     * and shows the "policy updating" message.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    private volatile Profile profile;
    private final LauncherApprovalNotice approvalNotice = new LauncherApprovalNotice();

    /**
     * A null policy leaves every button as it is. The buttons are always made visible, and the
     * policy only changes their enabled state and tooltip. The updater is enabled on any channel
     * other than BETA; on BETA it follows experimentalUpdaterEnabled. Repair and compare-mods both
     * depend on fileManifestEnabled alone.
     */
    private void applySettingsRuntimePolicy(LauncherRuntimePolicy policy) {
        if (policy == null) {
            return;
        }
        boolean fileManifestEnabled = policy.fileManifestEnabled();
        boolean updaterEnabled = config.releaseChannel() != ReleaseChannel.BETA
                || policy.experimentalUpdaterEnabled();
        if (settingsUpdateButton != null) {
            settingsUpdateButton.setVisible(true);
            settingsUpdateButton.setEnabled(updaterEnabled);
            settingsUpdateButton.setToolTipText(updaterEnabled
                    ? "Проверить обновления лаунчера"
                    : "Обновление этой сборки временно отключено политикой PIMM");
        }
        if (settingsRepairButton != null) {
            settingsRepairButton.setVisible(true);
            settingsRepairButton.setEnabled(fileManifestEnabled);
            settingsRepairButton.setToolTipText(fileManifestEnabled
                    ? "Проверить и восстановить управляемые файлы"
                    : "Восстановление файлов временно отключено политикой PIMM");
        }
        if (settingsCompareModsButton != null) {
            settingsCompareModsButton.setVisible(true);
            settingsCompareModsButton.setEnabled(fileManifestEnabled);
            settingsCompareModsButton.setToolTipText(fileManifestEnabled
                    ? "Сравнить установленные моды с манифестом"
                    : "Сравнение модов временно отключено политикой PIMM");
        }
    }

    /**
     * Loads the site copy and background off the event thread. A failure while resolving the
     * background is caught on its own, so the text can still update without the image.
     */
    private void refreshLauncherCopy() {
        executor.submit(() -> {
            try {
                JsonObject response = api.launcherCopy();
                LauncherCopyCatalog loaded = LauncherCopyCatalog.from(response);
                BufferedImage remoteBackground = null;
                // Separates "resolve returned null" (still applied, passing null to world) from
                // "resolve threw" (the current background is kept).
                boolean backgroundResolved = false;
                try {
                    remoteBackground = backgroundService.resolve(response, api);
                    backgroundResolved = true;
                } catch (Exception error) {
                    log.channel("ui-background", "Фон с сайта отклонён, сохранён текущий фон: "
                            + error.getMessage());
                }
                // Effectively final copies, which the lambda below needs because the originals are
                // reassigned inside the try.
                BufferedImage selectedBackground = remoteBackground;
                boolean applyBackground = backgroundResolved;
                // Assigned before the hand-off, and the event-thread lambda reads the volatile
                // field rather than a captured value. If a later refresh assigns first, that newer
                // catalog is the one applied.
                launcherCopy = loaded;
                SwingUtilities.invokeLater(() -> {
                    if (applyBackground) {
                        background.world(selectedBackground);
                    }
                    launcherCopy.apply(getRootPane());
                    revalidate();
                    repaint();
                });
            } catch (Exception error) {
                log.channel("ui-copy", "Сайт недоступен, используется встроенный текст: " + error.getMessage());
            }
        });
    }

    private void refreshHomeNewsPreview() {
        ReleaseChannel requestedChannel = config.releaseChannel();
        // Read once into a local so that the check and the message below use the same policy
        // object even if the field changes meanwhile.
        LauncherRuntimePolicy policy = runtimePolicy;
        if (policy == null || !policy.newsEnabledFor(requestedChannel)) {
            // A policy for the requested channel that disables news gives the "disabled" text. A
            // missing policy, or one for a different channel, gives the "updating" text. These
            // strings are matched exactly in renderHomeNewsPreview.
            String message = policy != null && policy.channel() == requestedChannel
                    ? "Новости отключены политикой PIMM"
                    : "Политика канала новостей обновляется";
            SwingUtilities.invokeLater(() -> renderHomeNewsPreview(List.of(), message, null));
            return;
        }
        executor.submit(() -> {
            try {
                NewsFeedService.Result loaded = newsFeed.load(requestedChannel);
                reportNewsSource(loaded);
                JsonObject response = loaded.news();
                // The preview shows at most one item: "latest" if the response has it, otherwise
                // the first JSON object in "history".
                List<JsonObject> items = new ArrayList<>(1);
                JsonObject latest = response == null ? null : response.getAsJsonObject("latest");
                if (latest != null) {
                    items.add(latest);
                }
                JsonArray history = response == null ? null : response.getAsJsonArray("history");
                if (items.isEmpty() && history != null) {
                    for (JsonElement item : history) {
                        // Stops after the first object. Non-object and JsonNull entries are
                        // skipped, so for a history of [null, "x", {a}, {b}] only {a} is shown.
                        if (!items.isEmpty()) {
                            break;
                        }
                        if (item != null && item.isJsonObject()) {
                            items.add(item.getAsJsonObject());
                        }
                    }
                }
                SwingUtilities.invokeLater(() -> {
                    // Drop the result if the channel or its news policy changed meanwhile
                    if (config.releaseChannel() != requestedChannel
                            || !newsEnabledFor(requestedChannel)) {
                        return;
                    }
                    renderHomeNewsPreview(items, null, loaded);
                });
            } catch (Exception error) {
                log.error("Не удалось загрузить превью новостей PIMM", error);
                SwingUtilities.invokeLater(() -> {
                    if (config.releaseChannel() != requestedChannel
                            || !newsEnabledFor(requestedChannel)) {
                        return;
                    }
                    renderHomeNewsPreview(List.of(), "Новости временно недоступны", null);
                });
            }
        });
    }

    /**
     * Runs on the event thread, where every caller reaches it through invokeLater. The feed panel
     * is rebuilt from scratch each time, and a "saved" banner with the fetch time is put first
     * whenever the source came from cache, whichever branch follows.
     */
    private void renderHomeNewsPreview(List<JsonObject> items, String error,
            NewsFeedService.Result source) {
        homeNewsFeed.removeAll();
        if (source != null && source.fromCache()) {
            JLabel cached = label("СОХРАНЕНО • " + newsTimestamp(source.fetchedAt()),
                    PimmTheme.WARNING, 9, Font.BOLD);
            cached.setToolTipText("Последняя проверенная лента; подключение к PIMM временно недоступно");
            homeNewsFeed.add(cached);
            homeNewsFeed.add(Box.createVerticalStrut(4));
        }
        if (error != null) {
            homeNewsTitle.setText(error);
            // The error text also selects the state. The two policy messages are compared by exact
            // string, so changing their wording in refreshHomeNewsPreview without changing it here
            // turns them into red connection errors.
            boolean policyState = "Новости отключены политикой PIMM".equals(error)
                    || "Политика канала новостей обновляется".equals(error);
            homeNewsTitle.setForeground(policyState ? PimmTheme.TEXT_MUTED : PimmTheme.ERROR);
            homeNewsSummary.setText("Новости отключены политикой PIMM".equals(error)
                    ? "Публикации скрыты настройками сервера PIMM"
                    : policyState ? "Подождите завершения проверки настроек канала"
                    : "Проверьте соединение с launcher-site.example");
            homeNewsDate.setText("");
            homeNewsFeed.add(homeNewsTitle);
            homeNewsFeed.add(Box.createVerticalStrut(5));
            homeNewsFeed.add(homeNewsSummary);
        } else if (items.isEmpty()) {
            homeNewsTitle.setText("Новостей пока нет");
            homeNewsTitle.setForeground(PimmTheme.TEXT_PRIMARY);
            homeNewsSummary.setText("Публикации появятся после добавления в админке");
            homeNewsDate.setText("");
            homeNewsFeed.add(homeNewsTitle);
            homeNewsFeed.add(Box.createVerticalStrut(5));
            homeNewsFeed.add(homeNewsSummary);
        } else {
            // Vertical gaps go only between cards, never before the first one.
            for (int index = 0; index < items.size(); index++) {
                if (index > 0) {
                    homeNewsFeed.add(Box.createVerticalStrut(8));
                }
                homeNewsFeed.add(homeNewsPreviewCard(items.get(index)));
            }
        }
        homeNewsFeed.revalidate();
        homeNewsFeed.repaint();
    }

    private static JPanel homeNewsPreviewCard(JsonObject news) {
        JPanel card = transparent();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(93, 108, 124, 90)),
                BorderFactory.createEmptyBorder(10, 4, 9, 4)));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the card height at 104 px so BoxLayout cannot stretch one card over the free space
        // in the feed.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));
        String version = text(news, "version", "PIMM");
        String title = text(news, "title", "Обновление");
        JLabel date = label(text(news, "date", "") + "  •  " + version,
                PimmTheme.ARCANE_ACCENT, 9, Font.PLAIN);
        date.setAlignmentX(LEFT_ALIGNMENT);
        card.add(date);
        card.add(Box.createVerticalStrut(4));
        JLabel heading = label(ellipsize(title, 46), PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        heading.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        heading.setAlignmentX(LEFT_ALIGNMENT);
        card.add(heading);
        card.add(Box.createVerticalStrut(4));
        String summary = "Обновления PIMM";
        // Only the first entry of "changes" is shown. A missing or empty array keeps the default
        // summary.
        JsonArray changes = news == null ? null : news.getAsJsonArray("changes");
        if (changes != null && !changes.isEmpty()) {
            summary = changes.get(0).getAsString();
        }
        JTextArea details = area(summary, PimmTheme.TEXT_SECONDARY, 11);
        details.setRows(2);
        details.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        details.setAlignmentX(LEFT_ALIGNMENT);
        card.add(details);
        return card;
    }

    /**
     * Collapses every whitespace run to one space and trims, with null becoming an empty string. A
     * 50-character title with a limit of 46 keeps 45 characters, strips trailing spaces, and adds
     * "…", so the result is at most 46 characters. Math.max keeps at least one character when the
     * limit is 1 or less.
     */
    private static String ellipsize(String value, int maximumCharacters) {
        String clean = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (clean.length() <= maximumCharacters) {
            return clean;
        }
        return clean.substring(0, Math.max(1, maximumCharacters - 1)).stripTrailing() + "…";
    }

    private void updateBuildState() {
        // Readiness only means a regular file with this name exists in the game directory; its
        // contents are never checked.
        boolean ready = Files.isRegularFile(config.gameDirectory().resolve("PIMM Forge 1.7.10.json"));
        buildState.setText(ready ? "ГОТОВО К ЗАПУСКУ" : "ТРЕБУЕТСЯ УСТАНОВКА");
        // Replaces the 13-point font set at construction with a smaller 10-point bold one.
        buildState.setFont(new Font("Segoe UI", Font.BOLD, 10));
        refreshPlayButtonState();
    }

    private void updateAccountButton() {
        Profile current = profile;
        // The approval notice is closed when nobody is signed in or the profile is approved. For a
        // profile still awaiting approval it stays as it is.
        if (current == null || current.gameApproved()) {
            approvalNotice.dismiss();
        }
        accountName.setText(current == null ? "АККАУНТ PIMM" : current.username());
        accountName.setToolTipText(accountName.getText());
        accountButton.setToolTipText(accountName.getText());
        if (current == null) {
            accountRole.setText("ВОЙТИ");
            accountRole.setForeground(PimmTheme.INDUSTRIAL_ACCENT);
        } else {
            String access = current.gameApproved() ? "ДОСТУП ЕСТЬ" : "ЖДЁТ ОДОБРЕНИЯ";
            // A null or blank role shows as PLAYER. For example, an approved "admin" reads "ADMIN
            // •  ДОСТУП ЕСТЬ" in roleAccent("admin"); an unapproved one uses the warning colour.
            String role = current.role() == null || current.role().isBlank() ? "PLAYER" : current.role();
            accountRole.setText(role.toUpperCase(Locale.ROOT) + "  •  " + access);
            accountRole.setForeground(current.gameApproved() ? PimmTheme.roleAccent(role) : PimmTheme.WARNING);
        }
        // Account changes affect the play button, the release selector and the skin, so all three
        // are refreshed after the labels change.
        refreshPlayButtonState();
        refreshReleaseSelector();
        loadHomeSkin();
    }

    /**
     * Sets minimum, preferred and maximum height to 46 px, so the button keeps a fixed height
     * while only its width can change. Name and role stack in the centre with the account icon on
     * the left.
     */
    static void configureAccountButton(JButton button, JLabel name, JLabel role) {
        button.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setLayout(new BorderLayout(8, 0));
        button.setMinimumSize(new Dimension(260, 46));
        button.setPreferredSize(new Dimension(318, 46));
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        button.setAlignmentX(LEFT_ALIGNMENT);

        JPanel identity = transparent(new BorderLayout(0, 1));
        identity.add(name, BorderLayout.CENTER);
        identity.add(role, BorderLayout.SOUTH);
        JLabel mark = new JLabel(new PimmLineIcon(PimmLineIcon.Kind.ACCOUNT));
        mark.setForeground(PimmTheme.ENERGY_ACCENT);

        button.add(mark, BorderLayout.WEST);
        button.add(identity, BorderLayout.CENTER);
    }
}
