/*
 * Builds several views of the launcher's Swing main window and the actions behind them. These are
 * a comparison of the local mod set against the server's, a list of isolated game instances with
 * select, rename, remove and create actions, and choosing or opening the game folder. It also
 * writes a settings snapshot into the shared LauncherConfig. Every action reads or writes the same
 * config object, checks channel access against the current profile, and reports failures through
 * error(...) instead of throwing. After a successful change, views that sit in an overlay rebuild
 * themselves by calling showInstances again, so what is shown always comes from a fresh load.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import pimm.launcher.api.Profile;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.GameLocationResolver;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.config.SpeechFrequency;
import pimm.launcher.instance.InstanceManager;
import pimm.launcher.instance.MinecraftInstance;
import pimm.launcher.modpack.FileRepairService;
import pimm.launcher.release.ReleaseChannel;

/**
 * The main launcher frame; the members here build overlay content and react to button clicks.
 */
public final class MainWindow extends JFrame {
    private static final Color INK = PimmTheme.TEXT_PRIMARY;
    private static final Color GREEN = PimmTheme.SUCCESS;
    /**
     * The single settings object every action writes through; nothing reaches disk until its
     * save() is called.
     */
    private final LauncherConfig config;
    /**
     * Starts with a preparation message; saveSettings replaces it with a saved confirmation such
     * as "СОХРАНЕНО  •  1280×720".
     */
    private final JLabel buildState = label("Подготовка сборки…", MainWindow.GREEN, 13, Font.BOLD);
    /**
     * Declared volatile so a replacement is visible to other threads; saveSettings swaps in
     * channel defaults only when the release channel actually changes.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    /**
     * Declared volatile for cross-thread visibility; every channel access check passes this value
     * to ReleaseChannel.allowed.
     */
    private volatile Profile profile;

    /**
     * Immutable snapshot of the settings form, handed to saveSettings in one piece so the values
     * are applied together.
     */
    private record SettingsData(
            Path gameRoot,
            Path gameDirectory,
            Path javaPath,
            int memory,
            int width,
            int height,
            String runtimeProfile,
            ReleaseChannel releaseChannel,
            AnimationQuality animationQuality,
            boolean reduceMotion,
            boolean backgroundAnimations,
            boolean interfaceAnimations,
            boolean animatedCharacters,
            boolean interactiveCharacters,
            boolean particlesEnabled,
            boolean parallaxEnabled,
            boolean separateGameWindow,
            String characterId,
            SpeechFrequency speechFrequency,
            boolean rareCharacterEvents,
            boolean interfaceSounds,
            boolean ambientSounds,
            int soundVolume
    ) {}

    // Follows the viewport width so that content only scrolls vertically.
    private static class VerticalScrollPanel extends JPanel implements Scrollable {
        VerticalScrollPanel() {}

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for exactly the panel's preferred size, so the scroll pane adds no
            // extra room of its own.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One wheel notch or arrow press moves 20 pixels whatever the orientation.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(
                Rectangle visibleRect,
                int orientation,
                int direction
        ) {
            // A page scroll keeps 40 pixels of the previous view visible, with a floor of 80: a
            // 500-pixel viewport moves 460, a 100-pixel one moves 80.
            return Math.max(80, visibleRect.height - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The panel keeps its own height instead of being squeezed to the viewport, which is
            // what lets tall content scroll.
            return false;
        }
    }

    /**
     * Lays out a summary header, three columns of file names (added, changed, removed) and an
     * apply button that hands off to repairNow.
     */
    private JPanel modComparisonPanel(FileRepairService.Comparison comparison) {
        JPanel panel = new JPanel(new BorderLayout(0, 14));
        panel.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        PimmSurface summary = new PimmSurface(PimmSurface.Level.ELEVATED, PimmTheme.ENERGY_ACCENT);
        summary.setLayout(new BorderLayout(0, 5));
        summary.setBorder(BorderFactory.createEmptyBorder(15, 18, 15, 18));
        // Only the three lists count as differences, while unchanged is just a number; for example
        // 2 added, 1 changed and 3 removed give "НАЙДЕНЫ ИЗМЕНЕНИЯ: 6".
        int changed = comparison.added().size()
                + comparison.changed().size()
                + comparison.removed().size();
        summary.add(label(
                changed == 0
                        ? "СБОРКА СОВПАДАЕТ С СЕРВЕРОМ"
                        : "НАЙДЕНЫ ИЗМЕНЕНИЯ: " + changed,
                Color.WHITE,
                18,
                Font.BOLD
        ), BorderLayout.NORTH);
        summary.add(label(
                "Без изменений: " + comparison.unchanged()
                        + "  •  Новые: " + comparison.added().size()
                        + "  •  Изменённые: " + comparison.changed().size()
                        + "  •  Удалённые сервером: " + comparison.removed().size(),
                GREEN,
                12,
                Font.BOLD
        ), BorderLayout.CENTER);
        panel.add(summary, BorderLayout.NORTH);

        // A one-row GridLayout gives the three cards equal widths with a 10-pixel gap.
        JPanel columns = new JPanel(new GridLayout(1, 3, 10, 0));
        columns.setOpaque(false);
        columns.add(modDiffCard("ДОБАВЯТСЯ", comparison.added(), new Color(46, 139, 101)));
        columns.add(modDiffCard("ОБНОВЯТСЯ", comparison.changed(), new Color(176, 112, 36)));
        columns.add(modDiffCard("УДАЛЯТСЯ", comparison.removed(), new Color(183, 62, 72)));
        panel.add(columns, BorderLayout.CENTER);

        JButton repair = goldButton("ПРИМЕНИТЬ ИЗМЕНЕНИЯ", 220);
        // Nothing to apply when all three lists are empty, so the button stays disabled.
        repair.setEnabled(changed > 0);
        repair.addActionListener(event -> {
            // The overlay is closed before repairNow starts; repairNow takes no arguments, so it
            // does not receive this comparison.
            closeOverlay();
            repairNow();
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(false);
        footer.add(repair);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The title carries the list size, and names are joined one per line into a scrollable text
     * area; an empty list shows a placeholder text instead of a blank area.
     */
    private static JPanel modDiffCard(String title, List<String> files, Color color) {
        PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, color);
        card.setLayout(new BorderLayout(0, 8));
        card.setBorder(BorderFactory.createEmptyBorder(13, 13, 13, 13));
        card.add(label(title + "  " + files.size(), color, 13, Font.BOLD), BorderLayout.NORTH);
        JTextArea names = area(
                files.isEmpty() ? "Нет изменений" : String.join("\n", files),
                PimmTheme.TEXT_SECONDARY,
                11
        );
        JScrollPane scroll = new JScrollPane(names);
        scroll.setBorder(BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE));
        card.add(scroll, BorderLayout.CENTER);
        return card;
    }

    /**
     * Applies a settings snapshot to the config, persists it and refreshes the dependent UI. It
     * returns true on success; any exception is reported through error(...) and yields false.
     */
    private boolean saveSettings(SettingsData data, boolean closeAfterSave) {
        try {
            // A missing channel is treated as STABLE rather than failing.
            ReleaseChannel selected = data.releaseChannel == null
                    ? ReleaseChannel.STABLE
                    : data.releaseChannel;
            // The access check runs before anything is created or written, so a forbidden channel
            // leaves the config exactly as it was.
            if (!selected.allowed(profile)) {
                throw new IOException("Настройки BETA недоступны этому аккаунту. Откройте "
                        + "настройки заново и выберите STABLE.");
            }
            // Must be compared before releaseChannel is overwritten below; afterwards the two
            // values would always be equal.
            boolean channelChanged = config.releaseChannel() != selected;
            // The game directory is created first, so a path that cannot be created aborts the
            // save before any location is recorded.
            Files.createDirectories(data.gameDirectory);
            // The location is stored together with its channel, keeping roots and directories tied
            // to the channel they belong to.
            config.gameLocation(selected, data.gameRoot, data.gameDirectory);
            config.releaseChannel(selected);
            if (channelChanged) {
                runtimePolicy = LauncherRuntimePolicy.defaults(selected);
            }
            config.javaPath(data.javaPath);
            config.memoryMb(data.memory);
            config.width(data.width);
            config.height(data.height);
            config.runtimeProfile(data.runtimeProfile);
            config.animationQuality(data.animationQuality);
            config.reduceMotion(data.reduceMotion);
            config.backgroundAnimations(data.backgroundAnimations);
            config.interfaceAnimations(data.interfaceAnimations);
            config.animatedCharacters(data.animatedCharacters);
            config.interactiveCharacters(data.interactiveCharacters);
            config.particlesEnabled(data.particlesEnabled);
            config.parallaxEnabled(data.parallaxEnabled);
            // The window flag is written as false regardless of data.separateGameWindow.
            config.separateGameWindow(false);
            config.characterId(data.characterId);
            config.speechFrequency(data.speechFrequency);
            config.rareCharacterEvents(data.rareCharacterEvents);
            config.interfaceSounds(data.interfaceSounds);
            config.ambientSounds(data.ambientSounds);
            config.soundVolume(data.soundVolume);
            // Persisted before the instance manager and the refresh calls below run, so they work
            // from the saved state.
            config.save();
            new InstanceManager(config.home()).ensureDefault(config);
            applyAnimationPreferences();
            loadHomeSkin();
            updateBuildState();
            // Release selector, runtime policy and news preview depend on the channel, so they are
            // refreshed only when it changed.
            if (channelChanged) {
                refreshReleaseSelector();
                refreshRuntimePolicy();
                refreshHomeNewsPreview();
            }
            pushAccountSettingsAsync();
            if (closeAfterSave) {
                closeOverlay();
            }
            // Written after all the refresh calls, so the confirmation is the last text this
            // method puts on the label.
            buildState.setText("СОХРАНЕНО  •  " + data.width + "×" + data.height);
            return true;
        } catch (Exception e) {
            error("Не удалось сохранить настройки", e);
            return false;
        }
    }

    /**
     * The typed path is trimmed, made absolute and normalized, then created if missing, so even a
     * fresh location can be opened.
     */
    private void openGameLocation(JTextField gameRoot) {
        try {
            Path directory = Path.of(gameRoot.getText().trim()).toAbsolutePath().normalize();
            Files.createDirectories(directory);
            // Desktop.getDesktop throws when desktop integration is unsupported, so support for
            // OPEN is checked first and turned into a readable IOException.
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                throw new IOException("Открытие папок не поддерживается системой");
            }
            Desktop.getDesktop().open(directory.toFile());
        } catch (Exception e) {
            error("Не удалось открыть папку игры", e);
        }
    }

    /**
     * A null channel falls back to STABLE; the result is "СБОРКА " plus the channel's display
     * name, followed by the fixed loader label.
     */
    static String gameBuildDetail(ReleaseChannel channel) {
        ReleaseChannel selected = channel == null ? ReleaseChannel.STABLE : channel;
        return "СБОРКА " + selected.displayName() + "  •  FORGE 1.7.10";
    }

    private void chooseGameLocation(
            JTextField gameRoot,
            JTextField gameDirectory,
            boolean existing,
            ReleaseChannel releaseChannel
    ) {
        Path current;
        // Text that cannot be parsed as a path makes the chooser start from the configured game
        // root instead.
        try {
            current = Path.of(gameRoot.getText().trim());
        } catch (RuntimeException ignored) {
            current = config.gameRoot();
        }
        JFileChooser chooser = new JFileChooser(current.toFile());
        chooser.setDialogTitle(existing
                ? "Укажите папку с файлами PIMM"
                : "Выберите место установки PIMM");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText(existing ? "ВЫБРАТЬ ПАПКУ" : "УСТАНОВИТЬ СЮДА");
        int result = chooser.showOpenDialog(this);
        // Cancelling or closing the dialog leaves both fields untouched.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The resolver turns the chosen folder into a root and a game directory, differently for
        // an existing install and a new one. Only the form fields change here; nothing is saved
        // until saveSettings runs.
        GameLocationResolver.Location location = existing
                ? GameLocationResolver.existingInstallation(
                        chooser.getSelectedFile().toPath(),
                        releaseChannel)
                : GameLocationResolver.newInstallation(
                        chooser.getSelectedFile().toPath(),
                        releaseChannel);
        gameRoot.setText(location.gameRoot().toString());
        gameDirectory.setText(location.gameDirectory().toString());
    }

    /**
     * Rebuilds the whole instance overlay from manager.load() on every call. Each action that
     * changes instances calls this again to redraw with fresh data.
     */
    private void showInstances() {
        InstanceManager manager = new InstanceManager(config.home());
        try {
            VerticalScrollPanel cards = new VerticalScrollPanel();
            cards.setBackground(PimmTheme.BACKGROUND_SECONDARY);
            cards.setBorder(BorderFactory.createEmptyBorder(10, 12, 14, 12));
            cards.setLayout(new BoxLayout(cards, BoxLayout.Y_AXIS));
            JTextArea intro = area(
                    "Каждая сборка хранится отдельно. Удаление из списка никогда не удаляет миры и игровые файлы.",
                    new Color(77, 91, 114),
                    13
            );
            // A vertical BoxLayout stretches children up to their maximum size, so the intro is
            // capped at 48 pixels high.
            intro.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
            intro.setAlignmentX(Component.LEFT_ALIGNMENT);
            cards.add(intro);
            cards.add(Box.createVerticalStrut(10));
            for (MinecraftInstance instance : manager.load()) {
                cards.add(instanceCard(manager, instance));
                cards.add(Box.createVerticalStrut(10));
            }
            cards.add(newInstanceCard(manager));
            // The overlay is shown at 930×590 with the scroll pane as content; any load failure
            // ends in the catch below instead.
            showOverlay(
                    "Сборки PIMM",
                    styledScroll(cards, PimmTheme.BACKGROUND_SECONDARY),
                    930,
                    590,
                    null
            );
        } catch (Exception e) {
            error("Не удалось открыть список сборок", e);
        }
    }

    private JPanel instanceCard(InstanceManager manager, MinecraftInstance instance) {
        // An instance is active when its game directory equals the configured one; Path.equals
        // compares the paths as written, without resolving them.
        boolean active = config.gameDirectory().equals(instance.gameDirectory());
        PimmSurface card = new PimmSurface(
                active ? PimmSurface.Level.ELEVATED : PimmSurface.Level.PRIMARY,
                active ? PimmTheme.SUCCESS : PimmTheme.BORDER_SUBTLE
        );
        card.setLayout(new BorderLayout(14, 0));
        card.setBorder(BorderFactory.createEmptyBorder(13, 15, 13, 15));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height keeps the BoxLayout from stretching cards vertically, while the
        // unlimited width lets them fill the row.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(label(instance.name() + (active ? "  •  ИСПОЛЬЗУЕТСЯ" : ""),
                active ? PimmTheme.SUCCESS : INK,
                15,
                Font.BOLD));
        text.add(Box.createVerticalStrut(4));
        text.add(label(instance.id() + "  •  " + instance.versionId(),
                PimmTheme.TEXT_SECONDARY,
                11,
                Font.BOLD));
        text.add(Box.createVerticalStrut(3));
        text.add(label(instance.gameDirectory().toString(),
                PimmTheme.TEXT_MUTED,
                10,
                Font.PLAIN));
        card.add(text, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        JButton select = darkButton(active ? "ВЫБРАНО" : "ИСПОЛЬЗОВАТЬ", 125);
        // The card that is already active cannot be selected again.
        select.setEnabled(!active);
        select.addActionListener(event -> {
            try {
                // The instance's stored channel string is parsed and checked against the profile
                // before any config change.
                ReleaseChannel channel = ReleaseChannel.parse(instance.channel());
                if (!channel.allowed(profile)) {
                    throw new IOException("Нет доступа к каналу этой сборки");
                }
                // Location and channel are saved together, then the list is rebuilt so the active
                // highlight moves to this card.
                config.gameLocation(channel, instance.gameRoot(), instance.gameDirectory());
                config.releaseChannel(channel);
                config.save();
                updateBuildState();
                showInstances();
            } catch (IOException e) {
                error("Не удалось выбрать сборку", e);
            }
        });
        JButton rename = darkButton("ПЕРЕИМЕНОВАТЬ", 145);
        rename.addActionListener(event -> showRenameInstance(manager, instance));
        buttons.add(select);
        buttons.add(rename);
        // Lowercasing with Locale.ROOT makes the check locale-independent, so an id such as
        // "PIMM-Beta" is also guarded and gets no remove button.
        boolean guarded = Set.of("pimm", "pimm-stable", "pimm-beta")
                .contains(instance.id().toLowerCase(Locale.ROOT));
        if (!guarded) {
            JButton forget = darkButton("УБРАТЬ", 100);
            forget.addActionListener(event -> {
                // Two clicks are needed: the first marks the button through a client property and
                // relabels it, and the second removes the instance. The mark lives on this button,
                // so rebuilding the list resets it.
                if (!Boolean.TRUE.equals(forget.getClientProperty("confirmed"))) {
                    forget.putClientProperty("confirmed", true);
                    forget.setText("ПОДТВЕРДИТЬ");
                    return;
                }
                try {
                    // Only the instance id is passed on; the list is then rebuilt so the removed
                    // card disappears.
                    manager.forget(instance.id());
                    showInstances();
                } catch (IOException e) {
                    error("Не удалось убрать сборку", e);
                }
            });
            buttons.add(forget);
        }
        card.add(buttons, BorderLayout.EAST);
        return card;
    }

    private JPanel newInstanceCard(InstanceManager manager) {
        PimmSurface card = new PimmSurface(
                PimmSurface.Level.PRIMARY,
                PimmTheme.ARCANE_ACCENT
        );
        card.setLayout(new BorderLayout(10, 10));
        card.setBorder(BorderFactory.createEmptyBorder(14, 15, 14, 15));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 165));
        card.add(label("НОВАЯ ИЗОЛИРОВАННАЯ СБОРКА",
                PimmTheme.ARCANE_ACCENT,
                14,
                Font.BOLD), BorderLayout.NORTH);
        // The hint texts are client properties, shown only by a look-and-feel that reads them.
        JTextField id = field("");
        id.putClientProperty("JTextField.placeholderText", "ID: например, pimm-test");
        JTextField name = field("");
        name.putClientProperty("JTextField.placeholderText", "Название сборки");
        JPanel inputs = new JPanel(new GridLayout(1, 2, 8, 0));
        inputs.setOpaque(false);
        inputs.add(compactLabeledField("ID СБОРКИ", id));
        inputs.add(compactLabeledField("НАЗВАНИЕ", name));
        card.add(inputs, BorderLayout.CENTER);
        JButton create = goldButton("СОЗДАТЬ", 130);
        create.addActionListener(event -> {
            try {
                // The trimmed id becomes a folder name under the game root, e.g. "pimm-test" gives
                // <root>/pimm-instances/pimm-test. Any exception thrown by create is reported
                // through error(...).
                String instanceId = id.getText().trim();
                Path root = config.gameRoot();
                Path game = root.resolve("pimm-instances").resolve(instanceId);
                manager.create(new MinecraftInstance(
                        instanceId,
                        name.getText().trim(),
                        root,
                        game,
                        "PIMM Forge 1.7.10",
                        selectedChannel()));
                showInstances();
            } catch (Exception e) {
                error("Не удалось создать сборку", e);
            }
        });
        JPanel action = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        action.setOpaque(false);
        action.add(create);
        card.add(action, BorderLayout.SOUTH);
        return card;
    }

    /**
     * Puts a small muted caption above the given field, with a 4-pixel gap, on a transparent
     * panel.
     */
    private static JPanel compactLabeledField(String title, JComponent field) {
        JPanel panel = transparent(new BorderLayout(0, 4));
        panel.add(label(title, PimmTheme.TEXT_MUTED, 9, Font.BOLD), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        return panel;
    }

}
