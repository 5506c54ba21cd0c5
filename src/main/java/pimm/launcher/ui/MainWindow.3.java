/*
 * Builds the launcher's main window from Swing panels and routes input from anywhere in the window
 * to the character animation. Labels, buttons, the event bus and the character controller are
 * created once as fields, and builder methods such as controlDeck, navigationRail and homeNewsRail
 * place them into new panels and attach their listeners. handleCharacterInput screens AWT events
 * down to this frame and then passes activity and clicks to CharacterActivityController, the
 * pointer position to the background, and a normalized look direction to the skin preview. The
 * activeOverlay and activeLaunchPanel fields decide whether a host change hands focus back to the
 * launch panel.
 */
package pimm.launcher.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import pimm.launcher.PimmVersion;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.network.NetworkEndpoints;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.ui.characters.CharacterActivityController;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.ui.sound.UiSoundManager;
import pimm.launcher.util.PimmLog;

/**
 * Главное окно лаунчера.
 */
public final class MainWindow extends JFrame {
    /**
     * The animatedCharacters and interactiveCharacters flags read in handleCharacterInput must
     * both be on before the skin preview reacts to clicks or follows the cursor.
     */
    private final LauncherConfig config;
    private final PimmLog log;
    private final BackgroundPanel background;
    /**
     * The colour and font set here are temporary, because controlDeck later changes this label to
     * a 10-point bold font in PimmTheme.SUCCESS.
     */
    private final JLabel buildState = label("Подготовка сборки…", GREEN, 13, Font.BOLD);
    private final JLabel accountName = label("АККАУНТ PIMM", Color.WHITE, 13, Font.BOLD);
    private final JLabel accountRole = label("ВОЙТИ", GOLD, 10, Font.BOLD);
    /**
     * The button starts with empty text. controlDeck passes it to configureAccountButton together
     * with accountName and accountRole, and then calls accountName.getParent(), so that call must
     * leave accountName inside a container.
     */
    private final JButton accountButton = darkButton("", 122);
    private final PimmPlayButton launchButton = playButton("ИГРАТЬ", 320);
    /**
     * These three buttons are built with the plain rail style here and are set up again by
     * configureNavigationButton in navigationRail before they are shown.
     */
    private final JButton manualButton = navigationButton("МАНУАЛЫ", PimmLineIcon.Kind.MANUAL, false);
    private final JButton newsButton = navigationButton("НОВОСТИ", PimmLineIcon.Kind.NEWS, false);
    private final JButton settingsButton = navigationButton("НАСТРОЙКИ", PimmLineIcon.Kind.SETTINGS, false);
    private final JButton stableChannelButton = channelButton("STABLE");
    private final JButton betaChannelButton = channelButton("BETA");
    /**
     * releaseSelector gives this panel its layout and places it, and refreshReleaseSelector is
     * called only after that.
     */
    private final JPanel releaseChannelButtons = transparent();
    /**
     * These placeholder texts stay visible until the news labels are updated, and homeNewsRail
     * moves all three labels into homeNewsFeed.
     */
    private final JLabel homeNewsTitle = label("Загрузка новостей…", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD);
    private final JLabel homeNewsSummary = label("Связь с PIMM", PimmTheme.TEXT_SECONDARY, 12, Font.PLAIN);
    private final JLabel homeNewsDate = label("", PimmTheme.PURPLE_LIGHT, 11, Font.PLAIN);
    private final JPanel homeNewsFeed = transparent();
    private final SkinPreviewPanel homeSkin = new SkinPreviewPanel();
    private final UiSoundManager sounds = new UiSoundManager();
    /**
     * The controller gets this same bus instance, and controlDeck publishes PlayHovered events on
     * it.
     */
    private final LauncherUiEventBus uiEvents = new LauncherUiEventBus();
    private final CharacterActivityController characterActivity = new CharacterActivityController(uiEvents);

    /**
     * A null value means there is no launch panel to refocus.
     */
    private LaunchPanel activeLaunchPanel;
    /**
     * While this is not null, host changes leave focus alone.
     */
    private PimmOverlay activeOverlay;

    /**
     * An open overlay takes priority, so nothing is done. Otherwise hostChanged is queued with
     * invokeLater, which makes it run after the current event has been fully handled.
     */
    private void refocusMinecraftAfterHostChange() {
        if (activeOverlay != null) { return; }
        if (activeLaunchPanel != null) {
            SwingUtilities.invokeLater(activeLaunchPanel::hostChanged);
        }
    }

    private void handleCharacterInput(AWTEvent event) {
        // Events whose source is not a Component cannot be checked for ancestry, so they are
        // ignored.
        if (!(event.getSource() instanceof Component source)) {
            return;
        }
        // Any component outside this frame's hierarchy is skipped, so events from other windows
        // never move the character or the background.
        if (source != this && !SwingUtilities.isDescendingFrom(source, this)) {
            return;
        }
        if (event instanceof MouseEvent mouse) {
            // A press on the skin preview, or on anything inside it, counts as a character click
            // only when both config flags are on. If either flag is off, the press goes to the
            // else branch and is recorded as plain activity instead.
            boolean characterTarget = source == homeSkin
                    || SwingUtilities.isDescendingFrom(source, homeSkin);
            if (characterTarget
                    && mouse.getID() == MouseEvent.MOUSE_PRESSED
                    && config.animatedCharacters()
                    && config.interactiveCharacters()) {
                // The second press of a double click has a click count of 2, so it is reported as
                // a double click. The first press of the same gesture is reported as a single
                // click.
                characterActivity.characterClicked(mouse.getClickCount() >= 2);
            } else if (mouse.getID() == MouseEvent.MOUSE_MOVED
                    || mouse.getID() == MouseEvent.MOUSE_DRAGGED
                    || mouse.getID() == MouseEvent.MOUSE_PRESSED) {
                // Moves, drags and presses anywhere else in the frame count as activity. Other
                // mouse events, such as release or exit, are ignored.
                characterActivity.recordActivity();
            }
            if (mouse.getID() == MouseEvent.MOUSE_MOVED
                    || mouse.getID() == MouseEvent.MOUSE_DRAGGED) {
                // Положение курсора передаётся фону в его координатах.
                Point worldPoint = SwingUtilities.convertPoint(source, mouse.getPoint(), background);
                // Pointer coordinates come from the component under the cursor, so they are
                // converted into the background's coordinate space.
                background.pointer(worldPoint.x, worldPoint.y);
            }
            if ((mouse.getID() == MouseEvent.MOUSE_MOVED
                    || mouse.getID() == MouseEvent.MOUSE_DRAGGED)
                    && config.animatedCharacters()
                    && config.interactiveCharacters()) {
                // Модель следит за курсором во всём окне, а не только
                // внутри своей панели.
                Point point = SwingUtilities.convertPoint(source, mouse.getPoint(), homeSkin);
                // The cursor offset from the panel centre is divided by the half-size. For a panel
                // 200 wide, x=150 gives (150-100)/100 = 0.5 and x=0 gives -1. Points outside the
                // panel give values beyond ±1. Math.max(1.0, …) keeps the divisor at least 1 while
                // the panel still has zero size before layout.
                double x = (point.x - homeSkin.getWidth() / 2.0) / Math.max(1.0, homeSkin.getWidth() / 2.0);
                double y = (point.y - homeSkin.getHeight() / 2.0) / Math.max(1.0, homeSkin.getHeight() / 2.0);
                homeSkin.lookAt(x, y);
            }
        } else if (event instanceof KeyEvent key && key.getID() == KeyEvent.KEY_PRESSED) {
            characterActivity.recordActivity();
        }
    }

    /**
     * Builds the header strip with the logo and title on the left and the build version on the
     * right. An IOException from reading the logo propagates to the caller.
     */
    private JPanel brand() throws IOException {
        JPanel brand = transparent(new BorderLayout(18, 0));
        brand.setAlignmentX(LEFT_ALIGNMENT);
        brand.setPreferredSize(new Dimension(900, 82));
        brand.setMinimumSize(new Dimension(300, 82));
        // The fixed height of 82 stops the parent BoxLayout from stretching the header vertically
        // while it still fills the full width.
        brand.setMaximumSize(new Dimension(Integer.MAX_VALUE, 82));

        JPanel identity = transparent(new BorderLayout(10, 0));
        BufferedImage logo = ImageIO.read(PimmAssets.required("/pimm/logo.png"));
        // The logo is scaled to 62×62 inside a 66×66 label, which leaves a small margin around the
        // icon.
        JLabel emblem = new JLabel(new ImageIcon(logo.getScaledInstance(62, 62, java.awt.Image.SCALE_SMOOTH)));
        emblem.setPreferredSize(new Dimension(66, 66));
        identity.add(emblem, BorderLayout.WEST);

        JPanel identityText = transparent();
        identityText.setLayout(new BoxLayout(identityText, BoxLayout.Y_AXIS));
        identityText.add(label("PIMM", PimmTheme.TEXT_PRIMARY, 36, Font.BOLD));
        identityText.add(label("PERFECT INDUSTRIAL MAGIC  •  LAUNCHER", PimmTheme.INDUSTRIAL_ACCENT, 10, Font.BOLD));
        identity.add(identityText, BorderLayout.CENTER);
        brand.add(identity, BorderLayout.WEST);

        JPanel version = transparent();
        version.setLayout(new BoxLayout(version, BoxLayout.Y_AXIS));
        JLabel build = label(PimmVersion.VERSION, PimmTheme.TEXT_PRIMARY, 12, Font.BOLD);
        // A version string containing "-dev." switches both the caption text and its colour. For
        // any other version the caption reads PIMM RELEASE in the success colour.
        JLabel mode = label(PimmVersion.VERSION.contains("-dev.") ? "LOCAL DEV BUILD" : "PIMM RELEASE",
                PimmVersion.VERSION.contains("-dev.") ? PimmTheme.ARCANE_ACCENT : PimmTheme.SUCCESS, 9, Font.BOLD);
        build.setAlignmentX(RIGHT_ALIGNMENT);
        mode.setAlignmentX(RIGHT_ALIGNMENT);
        version.add(build);
        version.add(mode);
        brand.add(version, BorderLayout.EAST);
        return brand;
    }

    /**
     * Builds the footer with a one-pixel top rule and a centred site button.
     */
    private JPanel siteFooter() {
        JPanel footer = transparent(new BorderLayout());
        footer.setPreferredSize(new Dimension(900, 34));
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(108, 75, 35, 135)),
                BorderFactory.createEmptyBorder(3, 0, 0, 0)));
        JButton site = navigationButton("PIMM.EXAMPLE", false);
        site.setForeground(PimmTheme.INDUSTRIAL_ACCENT);
        site.setHorizontalAlignment(SwingConstants.CENTER);
        site.setPreferredSize(new Dimension(210, 30));
        site.setMaximumSize(new Dimension(210, 30));
        // The click sound plays first. If browsing fails for any reason, including an unsupported
        // Desktop, the error is logged and the window stays open.
        site.addActionListener(event -> {
            sounds.playInterface(UiSoundManager.Cue.CLICK);
            try {
                Desktop.getDesktop().browse(NetworkEndpoints.SITE_BASE);
            } catch (Exception error) {
                log.error("Не удалось открыть pimm.example", error);
            }
        });
        JPanel center = transparent(new FlowLayout(FlowLayout.CENTER, 0, 0));
        center.add(site);
        footer.add(center, BorderLayout.CENTER);
        return footer;
    }

    /**
     * Builds the descriptive card with a heading, a wrapped text area and a hint line, each
     * left-aligned so that BoxLayout lines them up.
     */
    private JPanel centerCard() {
        PimmSurface card = new PimmSurface(PimmSurface.Level.PRIMARY, PimmTheme.ARCANE_ACCENT);
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        card.setPreferredSize(new Dimension(640, 108));
        card.setBorder(BorderFactory.createEmptyBorder(13, 18, 12, 18));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));

        JLabel heading = label("PIMM FORGE 1.7.10", PimmTheme.TEXT_PRIMARY, 21, Font.BOLD);
        heading.setAlignmentX(LEFT_ALIGNMENT);
        card.add(heading);
        card.add(javax.swing.Box.createVerticalStrut(5));
        JTextArea description = area("Идеальная Индустриальная Магическая Сборка — переработанная и расширенная версия проекта Sapient. Индустриальные и магические модификации объединены в одной сбалансированной сборке Marlow.", PimmTheme.TEXT_SECONDARY, 12);
        // A maximum height of 38 keeps the text area from growing and pushing the hint out of the
        // 108-pixel card.
        description.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        description.setAlignmentX(LEFT_ALIGNMENT);
        card.add(description);
        JLabel hint = label("ИНДУСТРИАЛЬНАЯ И МАГИЧЕСКАЯ СИСТЕМА", PimmTheme.ENERGY_ACCENT, 10, Font.BOLD);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        card.add(javax.swing.Box.createVerticalStrut(4));
        card.add(hint);
        return card;
    }

    /**
     * Builds the left navigation rail. The list in the loop sets the order of the buttons on
     * screen (home, news, settings, account, manuals), which differs from the order in which they
     * are configured.
     */
    private JPanel navigationRail() throws IOException {
        PimmSurface rail = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ARCANE_ACCENT)
                .glass(0.18f)
                .style(PimmSurface.Style.RAIL);
        rail.setLayout(new BoxLayout(rail, BoxLayout.Y_AXIS));
        rail.setBorder(BorderFactory.createEmptyBorder(14, 10, 11, 10));
        rail.setPreferredSize(new Dimension(188, 500));

        JLabel console = label("PIMM", PimmTheme.TEXT_PRIMARY, 14, Font.BOLD);
        console.setAlignmentX(LEFT_ALIGNMENT);
        rail.add(console);
        JLabel navigation = label("НАВИГАЦИЯ", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        navigation.setAlignmentX(LEFT_ALIGNMENT);
        rail.add(navigation);
        rail.add(javax.swing.Box.createVerticalStrut(12));

        // Home is built in the selected state and cannot take keyboard focus.
        JButton home = navigationButton("ГЛАВНАЯ", PimmLineIcon.Kind.HOME, true);
        home.setFocusable(false);
        // The account entry is a local button, unlike the other rail entries that are kept as
        // fields.
        JButton account = navigationButton("АККАУНТ", PimmLineIcon.Kind.ACCOUNT, false);
        configureNavigationButton(newsButton, "НОВОСТИ", PimmLineIcon.Kind.NEWS);
        configureNavigationButton(settingsButton, "НАСТРОЙКИ", PimmLineIcon.Kind.SETTINGS);
        configureNavigationButton(manualButton, "МАНУАЛЫ", PimmLineIcon.Kind.MANUAL);

        newsButton.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showNews(); });
        settingsButton.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showSettings(); });
        account.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showAccount(); });
        manualButton.addActionListener(event -> { sounds.playInterface(UiSoundManager.Cue.CLICK); showManuals(); });

        for (JButton button : java.util.List.of(home, newsButton, settingsButton, account, manualButton)) {
            rail.add(button);
            rail.add(javax.swing.Box.createVerticalStrut(4));
        }
        // The trailing glue takes up any extra height, which keeps the buttons packed at the top.
        rail.add(javax.swing.Box.createVerticalGlue());
        return rail;
    }

    /**
     * Builds the right-hand news rail around the shared homeNewsFeed panel.
     */
    private JPanel homeNewsRail() {
        PimmSurface rail = new PimmSurface(PimmSurface.Level.SECONDARY, PimmTheme.ENERGY_ACCENT);
        rail.setLayout(new BorderLayout(0, 10));
        rail.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        rail.setPreferredSize(new Dimension(292, 500));

        JPanel header = transparent(new BorderLayout());
        header.add(label("НОВОСТИ", PimmTheme.TEXT_PRIMARY, 17, Font.BOLD), BorderLayout.WEST);
        JButton all = navigationButton("ВСЕ", false);
        all.setPreferredSize(new Dimension(62, 30));
        all.setMaximumSize(new Dimension(62, 30));
        all.addActionListener(event -> showNews());
        header.add(all, BorderLayout.EAST);
        rail.add(header, BorderLayout.NORTH);

        homeNewsFeed.setLayout(new BoxLayout(homeNewsFeed, BoxLayout.Y_AXIS));
        // homeNewsFeed is a field, so removeAll clears any earlier contents. Calling this again
        // then rebuilds the feed instead of adding a second set of labels and struts.
        homeNewsFeed.removeAll();
        homeNewsFeed.add(homeNewsTitle);
        homeNewsFeed.add(javax.swing.Box.createVerticalStrut(5));
        homeNewsFeed.add(homeNewsSummary);
        homeNewsFeed.add(javax.swing.Box.createVerticalStrut(5));
        homeNewsFeed.add(homeNewsDate);
        rail.add(homeNewsFeed, BorderLayout.CENTER);
        return rail;
    }

    /**
     * Builds the control deck with, from top to bottom, the header, account selector, release
     * channel selector, play button and build status. The release selector must be added before
     * refreshReleaseSelector runs at the end of this method.
     */
    private JPanel controlDeck() {
        PimmSurface bar = new PimmSurface(PimmSurface.Level.ELEVATED, PimmTheme.ENERGY_ACCENT).glass(0.08f);
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(16, 18, 13, 18));
        bar.setPreferredSize(new Dimension(350, 390));
        bar.setMinimumSize(new Dimension(320, 330));
        bar.setMaximumSize(new Dimension(370, Integer.MAX_VALUE));

        JPanel forgeHeader = transparent(new BorderLayout(10, 0));
        JLabel forgeIcon = new JLabel(new PimmLineIcon(PimmLineIcon.Kind.FORGE));
        forgeIcon.setForeground(PimmTheme.TEXT_SECONDARY);
        JPanel forgeText = transparent();
        forgeText.setLayout(new BoxLayout(forgeText, BoxLayout.Y_AXIS));
        JLabel title = label("PIMM FORGE", PimmTheme.TEXT_PRIMARY, 24, Font.BOLD);
        JLabel subtitle = label("INDUSTRY  ×  ARCANA", PimmTheme.INDUSTRIAL_ACCENT, 9, Font.BOLD);
        subtitle.setAlignmentX(LEFT_ALIGNMENT);
        forgeText.add(title);
        forgeText.add(subtitle);
        forgeHeader.add(forgeIcon, BorderLayout.WEST);
        forgeHeader.add(forgeText, BorderLayout.CENTER);
        forgeHeader.setAlignmentX(LEFT_ALIGNMENT);
        forgeHeader.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        bar.add(forgeHeader);
        bar.add(javax.swing.Box.createVerticalStrut(12));

        JLabel accountCaption = label("АККАУНТ", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        accountCaption.setAlignmentX(LEFT_ALIGNMENT);
        bar.add(accountCaption);
        bar.add(javax.swing.Box.createVerticalStrut(4));
        configureAccountButton(accountButton, accountName, accountRole);
        accountButton.addActionListener(event -> sounds.playInterface(UiSoundManager.Cue.CLICK));
        accountButton.addActionListener(event -> showAccount());
        // Clicks on the account labels or their container call doClick, so the whole area behaves
        // like the button and runs its click sound and showAccount listeners.
        MouseAdapter accountClick = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) { accountButton.doClick(); }
        };
        accountName.getParent().addMouseListener(accountClick);
        accountName.addMouseListener(accountClick);
        accountRole.addMouseListener(accountClick);
        bar.add(accountButton);
        bar.add(javax.swing.Box.createVerticalStrut(10));

        JLabel channelCaption = label("ВЕТКА СБОРКИ", PimmTheme.TEXT_MUTED, 9, Font.BOLD);
        channelCaption.setAlignmentX(LEFT_ALIGNMENT);
        bar.add(channelCaption);
        bar.add(javax.swing.Box.createVerticalStrut(4));
        bar.add(releaseSelector());
        bar.add(javax.swing.Box.createVerticalStrut(12));

        launchButton.addActionListener(event -> sounds.playInterface(UiSoundManager.Cue.SUCCESS));
        launchButton.addActionListener(event -> launch());
        // Событие наведения на ИГРАТЬ публикуется только после удержания
        // курсора над кнопкой, а не при случайном пролёте.
        javax.swing.Timer playHoverDwell = new javax.swing.Timer(900,
                event -> uiEvents.publish(new LauncherUiEvent.PlayHovered(true)));
        playHoverDwell.setRepeats(false);
        launchButton.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent event) {
                sounds.playInterface(UiSoundManager.Cue.HOVER);
                playHoverDwell.restart();
            }
            @Override public void mouseExited(MouseEvent event) {
                playHoverDwell.stop();
                uiEvents.publish(new LauncherUiEvent.PlayHovered(false));
            }
        });
        launchButton.setPreferredSize(new Dimension(318, 76));
        launchButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        launchButton.setAlignmentX(LEFT_ALIGNMENT);
        bar.add(launchButton);
        bar.add(javax.swing.Box.createVerticalStrut(10));
        JPanel status = transparent(new BorderLayout(8, 0));
        status.setAlignmentX(LEFT_ALIGNMENT);
        status.setPreferredSize(new Dimension(300, 20));
        status.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        // This replaces the font and colour set in the field initializer.
        buildState.setFont(new Font("Segoe UI", Font.BOLD, 10));
        buildState.setForeground(PimmTheme.SUCCESS);
        status.add(buildState, BorderLayout.WEST);
        bar.add(status);
        bar.add(javax.swing.Box.createVerticalGlue());
        refreshReleaseSelector();
        return bar;
    }

    /**
     * Wraps the channel button panel and attaches the channel actions. Each call adds new
     * listeners, so it is meant to be called once, from controlDeck.
     */
    private JPanel releaseSelector() {
        JPanel wrapper = transparent(new BorderLayout(0, 4));
        wrapper.setAlignmentX(LEFT_ALIGNMENT);
        wrapper.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // With one row set, GridLayout ignores the column count and places every added button side
        // by side in that row, with a 3-pixel gap between them.
        releaseChannelButtons.setLayout(new java.awt.GridLayout(1, 1, 3, 0));
        wrapper.add(releaseChannelButtons, BorderLayout.CENTER);
        stableChannelButton.addActionListener(event -> selectReleaseChannel(ReleaseChannel.STABLE));
        betaChannelButton.addActionListener(event -> selectReleaseChannel(ReleaseChannel.BETA));
        return wrapper;
    }

}
