/*
 * Stacks the home atmosphere, the companion, the character and the quote bubble on one stage, back
 * to front. Every layout pass sizes the character with CharacterLayoutSolver, moves it toward the
 * scene target while a travel scene runs, puts the companion at the right edge and lets the solver
 * place the bubble next to the head with the face kept clear. The character's pose callback runs
 * the same pass on every animation tick, so the bubble and its tail follow the head.
 */
package pimm.launcher.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JLayeredPane;

import pimm.launcher.ui.characters.BubblePlacement;
import pimm.launcher.ui.characters.CharacterLayoutSolver;

/** Сцена персонажа на главном экране: фон, компаньон, персонаж и реплика. */
final class HomeCharacterStage extends JLayeredPane {
    /**
     * Same edge gap as CharacterLayoutSolver keeps, also used for the travel limits.
     */
    private static final int MARGIN = 8;
    private final FxHomeAtmospherePanel atmosphere;
    private final SkinPreviewPanel character;
    private final SkinPreviewPanel companion;
    private final QuoteBubblePanel bubble;
    private final CharacterLayoutSolver solver = new CharacterLayoutSolver();
    private BubblePlacement placement = BubblePlacement.AUTO;
    /**
     * Scene target in stage coordinates, or null; travel is only honoured while a target is set.
     */
    private Point target;
    private boolean travel;

    HomeCharacterStage(FxHomeAtmospherePanel atmosphere, SkinPreviewPanel character,
                       SkinPreviewPanel companion, QuoteBubblePanel bubble) {
        this.atmosphere = atmosphere;
        this.character = character;
        this.companion = companion;
        this.bubble = bubble;
        setOpaque(false);
        // Higher layers paint above lower ones, so the bubble always stays on top.
        add(atmosphere, DEFAULT_LAYER);
        add(companion, PALETTE_LAYER);
        add(character, MODAL_LAYER);
        add(bubble, POPUP_LAYER);
        character.poseChanged(this::layoutStage);
    }

    /**
     * Turns the head toward the target and leans the backdrop's parallax to it; a null target only
     * stops the travel.
     */
    void target(Point value, boolean travelling) {
        target = value == null ? null : new Point(value);
        travel = travelling;
        if (target != null) {
            Rectangle bounds = character.getBounds();
            // Same normalisation as the pointer gaze: the offset from the panel centre divided by
            // the half-size.
            character.lookAtScene(
                    (target.x - bounds.getCenterX()) / Math.max(1.0, bounds.width / 2.0),
                    (target.y - bounds.getCenterY()) / Math.max(1.0, bounds.height / 2.0));
            atmosphere.pointer(target.x, target.y);
        }
        layoutStage();
    }

    void placeBubble(BubblePlacement value) {
        placement = value == null ? BubblePlacement.AUTO : value;
        layoutStage();
    }

    void companionVisible(boolean visible) {
        companion.setVisible(visible);
        layoutStage();
    }

    void clearTarget() {
        target = null;
        travel = false;
        character.lookAtScene(0, 0);
        atmosphere.pointer(getWidth() / 2, getHeight() / 2);
        layoutStage();
    }

    @Override public void doLayout() {
        layoutStage();
    }

    private void layoutStage() {
        atmosphere.setBounds(0, 0, getWidth(), getHeight());
        Rectangle base = solver.characterBounds(getSize());
        Rectangle body = new Rectangle(base);
        if (travel && target != null) {
            // Walks toward the target along the scene's travel curve, but stops at the margins.
            int furthest = Math.max(MARGIN, getWidth() - base.width - MARGIN);
            int x = Math.max(MARGIN, Math.min(furthest, target.x - base.width / 2));
            body.x += (int) Math.round((x - base.x) * character.sceneTravelProgress());
        }
        character.setBounds(body);
        int companionWidth = base.width * 4 / 5;
        int companionHeight = base.height * 4 / 5;
        companion.setBounds(Math.max(0, getWidth() - companionWidth),
                getHeight() - companionHeight, companionWidth, companionHeight);

        Point head = character.headAnchor();
        head.translate(body.x, body.y);
        // The head is about a quarter of the panel wide; the bubble must not hide the face.
        int headSize = Math.max(1, body.width / 4);
        Rectangle face = new Rectangle(head.x - headSize / 2, head.y - headSize / 2,
                headSize, headSize);
        CharacterLayoutSolver.Layout layout = solver.placeBubble(getSize(), body, head, placement,
                List.of(face), bubble.preferredContentSize(getWidth() - MARGIN * 2));
        bubble.setBounds(layout.bubble());
        bubble.tailTarget(layout.tailTarget().x, layout.tailTarget().y);
    }
}
