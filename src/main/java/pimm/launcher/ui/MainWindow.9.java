/*
 * Builds the launcher's settings screen inside a host panel. It loads the current LauncherConfig
 * values into editable controls, groups them into four dashboard sections (game files, Java and
 * memory, animations, maintenance), and connects buttons to actions on the window. A supplier
 * reads every control into a SettingsData record when it is called, so saving, repairing, account
 * sync and export all work from the same live state. Account and file actions report back through
 * a callback that rebuilds the whole panel with a status message. The rebuild happens only while
 * the host is still on screen.
 */
package pimm.launcher.ui;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import pimm.launcher.api.Profile;
import pimm.launcher.config.AnimationQuality;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.config.LauncherRuntimePolicy;
import pimm.launcher.config.SpeechFrequency;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.ui.characters.CharacterCatalog;
import pimm.launcher.ui.characters.CharacterDefinition;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmLog log;
    /**
     * These point at the buttons of the most recently built settings panel. populateSettings
     * reassigns them on every rebuild, before it applies the runtime policy.
     */
    private JButton settingsUpdateButton;
    private JButton settingsRepairButton;
    private JButton settingsCompareModsButton;

    /**
     * Loaded once per window. It supplies the character choices and maps the stored character id
     * back to a definition.
     */
    private final CharacterCatalog characterCatalog = CharacterCatalog.loadDefault();

    /**
     * These are volatile so that a value written on one thread is visible to the next read on
     * another. populateSettings reads each one as it builds the panel.
     */
    private volatile LauncherRuntimePolicy runtimePolicy;
    private volatile Profile profile;
    private volatile String token;

    /**
     * Discards and rebuilds the entire settings panel on every call. Each rebuild re-reads config,
     * so the controls always start from the saved values and `notice` appears in the footer status
     * line.
     */
    private void populateSettings(JPanel host, String notice) {
        // Status line shown in the footer; account and file actions report into it.
        JLabel settingsStatus = label(notice, PimmTheme.SUCCESS, 12, Font.PLAIN);
        // Re-runs populateSettings with the action's message, so values restored or imported by an
        // account or file action appear in the controls. If the overlay was closed in the
        // meantime, host is no longer showing and nothing is rebuilt.
        Consumer<String> completed = message -> {
            if (host.isShowing()) populateSettings(host, message);
        };

        // Falls back to STABLE when the saved channel is not allowed for the current profile. For
        // example, if BETA is saved but the profile has no access, the path fields and combo open
        // on STABLE instead.
        ReleaseChannel settingsChannel = config.releaseChannel().allowed(profile)
            ? config.releaseChannel() : ReleaseChannel.STABLE;
        JTextField root = field(config.gameRoot(settingsChannel).toString());
        JTextField directory = field(config.gameDirectory(settingsChannel).toString());
        JTextField javaField = field(config.javaPath().toString());
        // Bounds and step sizes: memory is 1024–32768 MB in steps of 512. Width is 640–7680 and
        // height is 480–4320, both in steps of 10.
        JSpinner memory = styledSpinner(config.memoryMb(), 1024, 32768, 512);
        JSpinner width = styledSpinner(config.width(), 640, 7680, 10);
        JSpinner height = styledSpinner(config.height(), 480, 4320, 10);
        JComboBox<String> runtime = styledCombo(new JComboBox<>(new String[] {"AUTO", "MODERN", "LEGACY"}));
        runtime.setSelectedItem(config.runtimeProfile());

        // Lists only the channels available to the profile. Picking another channel overwrites
        // both path fields with that channel's configured paths, which discards any unsaved edits
        // in them.
        JComboBox<ReleaseChannel> releaseChannel = styledCombo(new JComboBox<>(ReleaseChannel.availableFor(profile)));
        releaseChannel.setSelectedItem(settingsChannel);
        releaseChannel.addActionListener(event -> {
            ReleaseChannel selected = (ReleaseChannel) releaseChannel.getSelectedItem();
            if (selected == null) return;
            root.setText(config.gameRoot(selected).toString());
            directory.setText(config.gameDirectory(selected).toString());
        });

        JComboBox<AnimationQuality> animationQuality = styledCombo(new JComboBox<>(AnimationQuality.values()));
        animationQuality.setSelectedItem(config.animationQuality());

        JComboBox<CharacterDefinition> characterChoice = styledCombo(
            new JComboBox<>(characterCatalog.characters().toArray(CharacterDefinition[]::new)));
        // Shows each definition's displayName in the list and the selected cell, instead of the
        // object's default text.
        characterChoice.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                                                                    int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof CharacterDefinition definition) setText(definition.displayName());
                return this;
            }
        });
        characterChoice.setSelectedItem(characterCatalog.resolve(config.characterId()));

        JComboBox<SpeechFrequency> speechFrequency = styledCombo(new JComboBox<>(SpeechFrequency.values()));
        speechFrequency.setSelectedItem(config.speechFrequency());

        JCheckBox reduceMotion = animationCheck("Уменьшить движение", config.reduceMotion());
        JCheckBox backgroundAnimations = animationCheck("Живой фон", config.backgroundAnimations());
        JCheckBox interfaceAnimations = animationCheck("Анимации интерфейса", config.interfaceAnimations());
        JCheckBox animatedCharacters = animationCheck("Живые персонажи", config.animatedCharacters());
        JCheckBox interactiveCharacters = animationCheck("Реакции на мышь и клики", config.interactiveCharacters());
        JCheckBox particles = animationCheck(
            "Частицы",
            config.particlesEnabled()
        );
        JCheckBox parallax = animationCheck(
            "Параллакс от мыши",
            config.parallaxEnabled()
        );
        JCheckBox rareCharacterEvents = animationCheck("Редкие события персонажей", config.rareCharacterEvents());
        JCheckBox interfaceSounds = animationCheck("Звуки интерфейса", config.interfaceSounds());
        JCheckBox ambientSounds = animationCheck("Звуки персонажей и окружения", config.ambientSounds());
        JSpinner soundVolume = styledSpinner(config.soundVolume(), 0, 100, 5);

        // The section description depends on how many channels the profile can choose from.
        JPanel storage = compactSettingsSection(
            "Файлы игры",
            releaseChannel.getItemCount() > 1
                ? "Отдельные пути для STABLE и BETA. Выберите ветку, чтобы изменить её папку."
                : "Папка основной сборки PIMM на этом компьютере."
        );
        // With a single channel, a read-only, unfocusable text field is shown in place of the
        // combo. The combo still exists and still supplies the channel to SettingsData and the
        // path buttons.
        if (releaseChannel.getItemCount() > 1) {
            addCompactRow(storage, compactSetting("Настраиваемая папка", releaseChannel));
        } else {
            JTextField currentChannel = field("STABLE — Основная сборка");
            currentChannel.setEditable(false);
            currentChannel.setFocusable(false);
            addCompactRow(storage, compactSetting("Сборка", currentChannel));
        }
        addCompactRow(storage, compactSetting("Корневая папка Minecraft", root));
        addCompactRow(storage, compactSetting("Игровая папка PIMM Forge 1.7.10", directory));
        JPanel pathActions = new JPanel(new GridLayout(1, 3, 8, 0));
        pathActions.setOpaque(false);
        compactHeight(pathActions, 32);
        JButton installLocation = darkButton("НОВАЯ ПАПКА", 140);
        JButton existingLocation = darkButton("НАЙТИ ФАЙЛЫ", 140);
        JButton openLocation = darkButton("ОТКРЫТЬ ПАПКУ", 140);
        installLocation.setToolTipText(releaseChannel.getItemCount() > 1
            ? "STABLE: PIMM\\.minecraft; BETA: PIMM Beta\\.minecraft"
            : "Выберите место для установки PIMM");
        existingLocation.setToolTipText("Можно выбрать .minecraft, папку PIMM или PIMM Forge 1.7.10");
        // The two location buttons differ only in the boolean they pass. Both use the channel
        // currently selected, which may differ from the channel the panel opened with.
        installLocation.addActionListener(event -> chooseGameLocation(
            root, directory, false, (ReleaseChannel) releaseChannel.getSelectedItem()
        ));
        existingLocation.addActionListener(event -> chooseGameLocation(
            root, directory, true, (ReleaseChannel) releaseChannel.getSelectedItem()
        ));
        openLocation.addActionListener(event -> openGameLocation(root));
        pathActions.add(installLocation);
        pathActions.add(existingLocation);
        pathActions.add(openLocation);
        storage.add(pathActions);
        // The caret is moved to 0 so the start of a long path is visible in the narrow field. The
        // tooltip mirrors the full text and is kept in sync on every document change.
        for (JTextField path : List.of(root, directory, javaField)) {
            path.setCaretPosition(0);
            path.getDocument().addDocumentListener(new DocumentListener() {
                private void changed() { path.setToolTipText(path.getText()); }
                @Override public void insertUpdate(DocumentEvent e) { changed(); }
                @Override public void removeUpdate(DocumentEvent e) { changed(); }
                @Override public void changedUpdate(DocumentEvent e) { changed(); }
            });
            path.setToolTipText(path.getText());
        }

        JPanel runtimeCard = compactSettingsSection(
            "Java и производительность",
            "AUTO автоматически подбирает безопасную Java для Forge 1.7.10."
        );
        addCompactRow(runtimeCard, compactSetting("Java", javaField));
        addCompactRow(
            runtimeCard,
            compactSetting("Runtime-профиль", runtime),
            compactSetting("Оперативная память, МБ", memory)
        );
        addCompactRow(
            runtimeCard,
            compactSetting("Ширина игры, px", width),
            compactSetting("Высота игры, px", height)
        );

        JPanel animationCard = compactSettingsSection(
            "Анимации и персонажи",
            "JavaFX-эффекты автоматически останавливаются при сворачивании окна."
        );
        addCompactRow(
            animationCard,
            compactSetting("Качество", animationQuality),
            compactSetting("Персонаж", characterChoice),
            compactSetting("Частота реплик", speechFrequency)
        );
        // Eight checkboxes fill a 4×2 grid, capped at a fixed 96 px height.
        JPanel animationOptions = new JPanel(new GridLayout(4, 2, 8, 4));
        animationOptions.setOpaque(false);
        animationOptions.add(backgroundAnimations);
        animationOptions.add(animatedCharacters);
        animationOptions.add(interfaceAnimations);
        animationOptions.add(particles);
        animationOptions.add(parallax);
        animationOptions.add(reduceMotion);
        animationOptions.add(interactiveCharacters);
        animationOptions.add(rareCharacterEvents);
        compactHeight(animationOptions, 96);
        animationCard.add(animationOptions);
        animationCard.add(Box.createVerticalStrut(8));
        JPanel soundOptions = new JPanel(new GridLayout(2, 1, 0, 3));
        soundOptions.setOpaque(false);
        // The label is shortened to fit the narrow column. The full wording moves to the tooltip.
        ambientSounds.setText("Звуки персонажей");
        ambientSounds.setToolTipText("Звуки персонажей и окружения");
        soundOptions.add(interfaceSounds);
        soundOptions.add(ambientSounds);
        addCompactRow(animationCard, soundOptions, compactSetting("Громкость звуков, %", soundVolume));

        JPanel diagnostics = compactSettingsSection("Обслуживание", "Журнал: " + log.file());
        JPanel tools = new JPanel(new GridLayout(0, 2, 8, 6));
        tools.setOpaque(false);
        JButton update = darkButton("ПРОВЕРИТЬ ОБНОВЛЕНИЯ", 210);
        JButton repair = darkButton("ВОССТАНОВИТЬ ФАЙЛЫ", 190);
        JButton rollback = darkButton("ПРЕДЫДУЩАЯ ВЕРСИЯ", 190);
        JButton compareMods = darkButton("СРАВНИТЬ МОДЫ", 165);
        JButton instances = darkButton("СБОРКИ", 105);
        // The new buttons must be stored before applySettingsRuntimePolicy runs. Otherwise the
        // policy would be applied to the buttons of the previous panel.
        settingsUpdateButton = update;
        settingsRepairButton = repair;
        settingsCompareModsButton = compareMods;
        applySettingsRuntimePolicy(runtimePolicy);
        update.addActionListener(event -> checkLauncherUpdate(true));

        // The controls are read when the supplier is called, not when it is built, so each caller
        // gets the user's latest edits. Path text is trimmed before Path.of, which throws
        // InvalidPathException for text that is not a valid path. The separate-game-window flag is
        // always false.
        Supplier<SettingsData> currentValues = () -> new SettingsData(
            Path.of(root.getText().trim()), Path.of(directory.getText().trim()), Path.of(javaField.getText().trim()),
            (Integer) memory.getValue(), (Integer) width.getValue(), (Integer) height.getValue(),
            String.valueOf(runtime.getSelectedItem()), (ReleaseChannel) releaseChannel.getSelectedItem(),
            (AnimationQuality) animationQuality.getSelectedItem(), reduceMotion.isSelected(),
            backgroundAnimations.isSelected(), interfaceAnimations.isSelected(), animatedCharacters.isSelected(),
            interactiveCharacters.isSelected(), particles.isSelected(), parallax.isSelected(), false,
            ((CharacterDefinition) characterChoice.getSelectedItem()).id(),
            (SpeechFrequency) speechFrequency.getSelectedItem(), rareCharacterEvents.isSelected(),
            interfaceSounds.isSelected(), ambientSounds.isSelected(), (Integer) soundVolume.getValue()
        );
        // Before repairing, the selected channel is checked against the current profile. The
        // profile can change after the panel was built.
        repair.addActionListener(event -> {
            ReleaseChannel selected = (ReleaseChannel) releaseChannel.getSelectedItem();
            if (selected != null && !selected.allowed(profile)) {
                JOptionPane.showMessageDialog(
                    this,
                    "Для восстановления BETA войдите в аккаунт с доступом к тестированию.",
                    "Восстановление BETA",
                    JOptionPane.INFORMATION_MESSAGE
                );
                return;
            }
            // Settings are saved first, so the repair uses the edited paths and channel. If saving
            // fails, the overlay stays open and no repair runs. The overlay is closed before
            // repairNow starts.
            if (saveSettings(currentValues.get(), false)) {
                closeOverlay(); repairNow();
            }
        });
        rollback.addActionListener(event -> rollbackLauncher());
        compareMods.addActionListener(event -> showModComparison());
        instances.addActionListener(event -> showInstances());
        tools.add(update); tools.add(repair); tools.add(rollback); tools.add(compareMods); tools.add(instances);
        JButton report = darkButton("СООБЩИТЬ ОБ ОШИБКЕ", 210);
        report.setName("SETTINGS_REPORT_BUG");
        report.addActionListener(event -> showBugReport());
        tools.add(report);
        // The update-source admin button is added only for a signed-in profile that has the
        // "updates.manage" permission.
        if (profile != null && profile.can("updates.manage")) {
            JButton source = darkButton("ИСТОЧНИК ОБНОВЛЕНИЙ", 205);
            source.addActionListener(event -> showUpdateSourceAdmin());
            tools.add(source);
        }
        // The grid has two columns, so rows = ceil(count / 2), computed as (count + 1) / 2. Each
        // row takes 38 px, minus one trailing 6 px gap. With six buttons: 3 × 38 − 6 = 108. With
        // the admin button (seven): 4 × 38 − 6 = 146.
        int toolsHeight = ((tools.getComponentCount() + 1) / 2) * 38 - 6;
        compactHeight(tools, toolsHeight);
        diagnostics.add(tools);
        diagnostics.add(Box.createVerticalStrut(8));
        JLabel copies = label(
            "КОПИИ НАСТРОЕК",
            PimmTheme.ARCANE_ACCENT, 12, Font.BOLD
        );
        copies.setAlignmentX(Component.LEFT_ALIGNMENT);
        copies.setToolTipText("Сохранение в аккаунте или перенос через файл. Пути установки остаются на этом компьютере.");
        diagnostics.add(copies);
        diagnostics.add(Box.createVerticalStrut(6));
        // The first argument is true only when there is a profile and a non-blank token. SAVE and
        // EXPORT first save the current controls and stop if that fails, so they always send what
        // is on screen. RESTORE and IMPORT skip that step because they replace settings rather
        // than send them.
        diagnostics.add(new SettingsAccountActionsPanel(
            profile != null && token != null && !token.isBlank(),
            (action, button) -> {
                if ((action == SettingsAccountActionsPanel.Action.SAVE
                    || action == SettingsAccountActionsPanel.Action.EXPORT) && !saveSettings(currentValues.get(), false)) {
                    return;
                }
                switch (action) {
                    case SAVE -> synchronizeSettings(button, false, settingsStatus, completed);
                    case RESTORE -> synchronizeSettings(button, true, settingsStatus, completed);
                    case IMPORT -> importSettingsFile(button, settingsStatus, completed);
                    case EXPORT -> exportSettingsFile(button, settingsStatus, completed);
                }
            }
        ));

        // Section order here sets the order in which the dashboard presents them.
        SettingsDashboardPanel dashboard = new SettingsDashboardPanel(List.of(
            new SettingsDashboardPanel.Section("ФАЙЛЫ ИГРЫ", storage),
            new SettingsDashboardPanel.Section("JAVA И ПАМЯТЬ", runtimeCard),
            new SettingsDashboardPanel.Section("АНИМАЦИИ", animationCard),
            new SettingsDashboardPanel.Section("ОБСЛУЖИВАНИЕ", diagnostics)
        ));

        JButton save = goldButton("ПРИМЕНИТЬ НАСТРОЙКИ", 235);
        // Apply passes true to saveSettings, while repair and account actions pass false. Cancel
        // only closes the overlay, so unsaved edits are lost.
        save.addActionListener(event -> saveSettings(currentValues.get(), true));
        JButton cancel = darkButton("ОТМЕНИТЬ ИЗМЕНЕНИЯ", 220);
        cancel.addActionListener(event -> closeOverlay());
        JPanel footer = new SettingsFooterPanel(settingsStatus, cancel, save);
        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(PimmTheme.BACKGROUND_SECONDARY);
        shell.add(dashboard, BorderLayout.CENTER);
        shell.add(footer, BorderLayout.SOUTH);
        // The host's children are replaced while the window is live, so revalidate and repaint are
        // needed for the new layout to appear.
        host.removeAll(); host.add(shell, BorderLayout.CENTER);
        host.revalidate(); host.repaint();
    }

    /**
     * A flat snapshot of every setting control. Many components share a type (fifteen booleans,
     * three ints), so the compiler cannot catch a mismatch. The supplier's arguments must stay in
     * exactly this order, or two settings would silently swap.
     */
    private record SettingsData(Path gameRoot, Path gameDirectory, Path javaPath, int memory, int width, int height,
                                String runtimeProfile, ReleaseChannel releaseChannel,
                                AnimationQuality animationQuality, boolean reduceMotion, boolean backgroundAnimations,
                                boolean interfaceAnimations, boolean animatedCharacters, boolean interactiveCharacters,
                                boolean particlesEnabled, boolean parallaxEnabled, boolean separateGameWindow,
                                String characterId, SpeechFrequency speechFrequency, boolean rareCharacterEvents,
                                boolean interfaceSounds, boolean ambientSounds, int soundVolume) {}

}
