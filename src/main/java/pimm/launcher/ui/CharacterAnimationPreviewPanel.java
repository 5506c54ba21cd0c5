/*
 * Builds a character animation preview, with a skin preview in the centre and controls on the
 * right to choose a clip, scale its speed, play, pause, restart, toggle the rig overlay and load a
 * skin PNG. When a DebugBridge is supplied, extra controls list characters and launcher events,
 * let one event be triggered and show the bridge's snapshot. That snapshot refreshes every 250 ms
 * while the panel is displayed. Package-level accessors and the ForTest methods expose the
 * controls and actions so they can be driven without clicks.
 */
package pimm.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.Timer;

import pimm.launcher.ui.characters.CharacterDefinition;

final class CharacterAnimationPreviewPanel extends JPanel {
    /**
     * Supplies data to the developer controls; when it is null those controls are never built and
     * every debug field stays null.
     */
    interface DebugBridge {
        List<CharacterDefinition> characters();
        Set<String> events();
        void trigger(String eventName);
        String snapshot();
    }

    /**
     * Clip length at speed 1.00×; playSelected divides it by the slider factor.
     */
    private static final int BASE_DURATION_MS = 3000;
    private final SkinPreviewPanel preview = new SkinPreviewPanel();
    private final JComboBox<String> animations;
    /**
     * Percent of normal speed, from 25 to 200, starting at 100.
     */
    private final JSlider speed = new JSlider(25, 200, 100);
    private final JLabel state = new JLabel("Готово");
    private final DebugBridge debugBridge;
    private JComboBox<String> debugEvents;
    private JButton debugTrigger;
    private JTextArea debugState;
    private Timer debugTimer;
    /**
     * Callback for the most recent play; the preview receives a lambda that reads this field only
     * when the clip finishes.
     */
    private Runnable completion = () -> {};

    CharacterAnimationPreviewPanel() { this(null); }

    CharacterAnimationPreviewPanel(DebugBridge debugBridge) {
        super(new BorderLayout(12, 12));
        this.debugBridge = debugBridge;
        setBackground(new Color(7, 16, 31));
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        preview.setPreferredSize(new Dimension(360, 430));
        // Size is set along with preferred size so the preview has real dimensions before the
        // first layout pass.
        preview.setSize(360, 430);
        preview.skin(DefaultCharacterSkin.create());
        preview.frame(true);
        preview.staticPose(0, -0.05);
        add(preview, BorderLayout.CENTER);

        String[] ids = preview.availableAnimations().stream().sorted().toArray(String[]::new);
        animations = new JComboBox<>(ids);
        // The combo is not editable, so this selection has no effect if the preview offers no
        // "wave" clip.
        animations.setSelectedItem("wave");

        JPanel controls = new JPanel();
        controls.setOpaque(false);
        controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
        controls.setPreferredSize(new Dimension(260, 430));
        controls.add(title("PIMM Animation Preview"));
        controls.add(Box.createVerticalStrut(12));
        controls.add(label("Клип"));
        controls.add(animations);
        controls.add(Box.createVerticalStrut(12));
        JLabel speedLabel = label("Скорость: 1.00×");
        controls.add(speedLabel);
        speed.setOpaque(false);
        speed.setMajorTickSpacing(25);
        speed.setPaintTicks(true);
        // Shows the slider value as a factor, e.g. 150 becomes "1.50×"; Locale.ROOT keeps a dot as
        // the decimal separator.
        speed.addChangeListener(event -> speedLabel.setText(String.format(
                Locale.ROOT, "Скорость: %.2f×", speed.getValue() / 100D)));
        controls.add(speed);

        JPanel playback = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
        playback.setOpaque(false);
        JButton play = button("Play");
        JButton pause = button("Pause");
        JButton restart = button("Restart");
        play.addActionListener(event -> {
            playSelected();
            pause.setText("Pause");
        });
        // Toggles pause on the preview and then reads the state back from it for the button text
        // and status, so the UI follows the preview.
        pause.addActionListener(event -> {
            preview.previewPaused(!preview.previewPaused());
            pause.setText(preview.previewPaused() ? "Resume" : "Pause");
            state.setText(preview.previewPaused() ? "Пауза" : "Воспроизведение");
        });
        // Restart shares playSelected with Play, which also unpauses the preview.
        restart.addActionListener(event -> {
            playSelected();
            pause.setText("Pause");
        });
        playback.add(play);
        playback.add(pause);
        playback.add(restart);
        controls.add(playback);

        JCheckBox rig = new JCheckBox("Показать rig и pivots");
        rig.setOpaque(false);
        rig.setForeground(Color.WHITE);
        rig.addActionListener(event -> preview.rigDebug(rig.isSelected()));
        controls.add(rig);
        JButton skin = button("Выбрать skin.png");
        skin.addActionListener(event -> chooseSkin());
        controls.add(Box.createVerticalStrut(8));
        controls.add(skin);

        state.setForeground(new Color(143, 227, 176));
        state.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        controls.add(Box.createVerticalStrut(12));
        controls.add(state);
        // Developer controls go below the status label and are added only when a bridge was given.
        if (debugBridge != null) addDeveloperControls(controls);
        add(controls, BorderLayout.EAST);
    }

    private void addDeveloperControls(JPanel controls) {
        controls.add(Box.createVerticalStrut(14));
        controls.add(title("Scene Coordinator"));
        controls.add(Box.createVerticalStrut(7));
        controls.add(label("Доступные персонажи"));
        JComboBox<String> characters = new JComboBox<>(debugBridge.characters().stream()
                .map(CharacterDefinition::displayName).toArray(String[]::new));
        controls.add(characters);
        controls.add(Box.createVerticalStrut(7));
        controls.add(label("Событие лаунчера"));
        // Event names come from the bridge as a set, so their order in the combo follows that
        // set's iteration order.
        debugEvents = new JComboBox<>(debugBridge.events().toArray(String[]::new));
        controls.add(debugEvents);
        debugTrigger = button("Trigger event");
        debugTrigger.addActionListener(event -> triggerSelectedEvent());
        controls.add(Box.createVerticalStrut(5));
        controls.add(debugTrigger);
        debugState = new JTextArea(5, 24);
        debugState.setEditable(false);
        debugState.setFocusable(false);
        debugState.setOpaque(false);
        debugState.setForeground(new Color(143, 227, 176));
        debugState.setFont(new Font("Consolas", Font.PLAIN, 11));
        controls.add(Box.createVerticalStrut(7));
        controls.add(debugState);
        // Fills the snapshot once here; the timer is only created here and is started by
        // addNotify, so refreshing happens only while the panel is displayed.
        refreshDebugState();
        debugTimer = new Timer(250, event -> refreshDebugState());
    }

    /**
     * Returns quietly when there is no bridge or nothing is selected; after a trigger it refreshes
     * the snapshot at once instead of waiting for the next tick.
     */
    private void triggerSelectedEvent() {
        if (debugBridge == null || debugEvents == null || debugEvents.getSelectedItem() == null) return;
        debugBridge.trigger(String.valueOf(debugEvents.getSelectedItem()));
        refreshDebugState();
    }

    private void refreshDebugState() {
        if (debugState != null && debugBridge != null) debugState.setText(debugBridge.snapshot());
    }

    private void playSelected() {
        // Unpauses first so that a clip started while paused actually runs.
        preview.previewPaused(false);
        String clip = String.valueOf(animations.getSelectedItem());
        // Duration is BASE_DURATION_MS divided by the speed factor, with a 250 ms floor; e.g.
        // slider 50 gives 3000 / 0.5 = 6000 ms, and slider 200 gives 1500 ms.
        int duration = Math.max(250, (int) Math.round(BASE_DURATION_MS / (speed.getValue() / 100D)));
        // clip is captured here so the finish message names the clip that was started.
        completion = () -> state.setText("Завершено: " + clip);
        // The callback reads the completion field when it runs, so a clip that finishes after a
        // newer play runs the newer completion.
        preview.playScene(clip, 0, 0, duration, () -> completion.run());
        state.setText("Воспроизведение: " + clip + " • " + duration + " мс");
    }

    /**
     * Accepts only images 64 wide and either 64 or 32 high; any other size, or a file ImageIO
     * cannot decode (null), keeps the current skin and reports the problem in the status label.
     */
    private void chooseSkin() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Выберите Minecraft skin PNG");
        // Cancelling or closing the dialog changes nothing.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null || image.getWidth() != 64
                    || (image.getHeight() != 64 && image.getHeight() != 32)) {
                state.setText("Нужен Minecraft skin 64×64 или 64×32");
                return;
            }
            preview.skin(image);
            state.setText("Скин: " + file.getName());
        } catch (Exception error) {
            state.setText("Не удалось открыть PNG: " + error.getMessage());
        }
    }

    /**
     * Accessors for inspecting and driving the panel directly; debugEvents returns null when no
     * bridge was given.
     */
    SkinPreviewPanel preview() { return preview; }
    JComboBox<String> animations() { return animations; }
    JSlider speed() { return speed; }
    JComboBox<String> debugEvents() { return debugEvents; }
    void playForTest() { playSelected(); }
    void triggerForTest() { triggerSelectedEvent(); }

    /**
     * Starts the refresh timer only when developer controls exist.
     */
    @Override public void addNotify() {
        super.addNotify();
        if (debugTimer != null) debugTimer.start();
    }

    @Override public void removeNotify() {
        // Stops the timer before the peer is removed so it does not keep updating a panel that is
        // no longer displayed.
        if (debugTimer != null) debugTimer.stop();
        super.removeNotify();
    }

    private static JLabel title(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(Color.WHITE);
        label.setFont(new Font("Segoe UI", Font.BOLD, 18));
        return label;
    }

    private static JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(new Color(190, 205, 225));
        return label;
    }

    /**
     * Buttons do not take focus, so clicking one leaves keyboard focus where it was.
     */
    private static JButton button(String text) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        return button;
    }
}
