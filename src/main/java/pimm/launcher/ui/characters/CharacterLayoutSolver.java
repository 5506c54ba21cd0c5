/*
 * Computes where the character and its speech bubble sit on a stage of a given size.
 * characterBounds sizes the character from the stage height and keeps it inside small margins.
 * placeBubble tries five bubble positions around the head, with a requested one first, pulls each
 * inside the stage with fit, scores it, keeps the lowest score, and reports the head relative to
 * the bubble for drawing the tail. Null and degenerate inputs are replaced by defaults, and
 * rectangles are copied so callers' objects are not shared with the result.
 */
package pimm.launcher.ui.characters;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public final class CharacterLayoutSolver {

    /**
     * Gap kept between stage edges and placed rectangles, shrunk on stages too small to hold it on
     * both sides.
     */
    private static final int MARGIN = 8;

    /**
     * For a 300x400 stage: height clamp(368, 220, 400) = 368, width min(284, 251) = 251, x
     * clamp(30, 8, 41) = 30 and y 32, so the character stands on the bottom edge.
     */
    public Rectangle characterBounds(Dimension stage) {
        int width = Math.max(1, stage == null ? 1 : stage.width);
        int height = Math.max(1, stage == null ? 1 : stage.height);
        // At most half the usable width, so a 5-pixel-wide stage gets a margin of 2.
        int marginX = Math.min(MARGIN, Math.max(0, (width - 1) / 2));
        // 92% of the stage height, kept between 220 and 440 pixels but never taller than the
        // stage.
        int characterHeight = clamp(
                (int) Math.round(height * 0.92),
                Math.min(220, height),
                Math.min(440, height)
        );
        // Width follows height by a fixed ratio, capped to the stage width minus both margins.
        int characterWidth = Math.min(
                Math.max(1, width - marginX * 2),
                Math.max(1, (int) Math.round(characterHeight * 0.6829268292682927))
        );
        int x = clamp(
                (int) Math.round(width * 0.10),
                marginX,
                Math.max(marginX, width - characterWidth - marginX)
        );
        int y = Math.max(0, height - characterHeight);
        return new Rectangle(x, y, characterWidth, characterHeight);
    }

    /**
     * Same as the full form with no content size, so the bubble size derives from the stage.
     */
    public Layout placeBubble(
            Dimension stage,
            Rectangle character,
            Point head,
            BubblePlacement preferred,
            List<Rectangle> protectedAreas
    ) {
        return placeBubble(stage, character, head, preferred, protectedAreas, null);
    }

    public Layout placeBubble(
            Dimension stage,
            Rectangle character,
            Point head,
            BubblePlacement preferred,
            List<Rectangle> protectedAreas,
            Dimension contentSize
    ) {
        int stageWidth = Math.max(1, stage == null ? 1 : stage.width);
        int stageHeight = Math.max(1, stage == null ? 1 : stage.height);
        Rectangle safeCharacter = character == null
                ? new Rectangle()
                : new Rectangle(character);
        // Without a head point, the tail aims at the character's horizontal centre, a quarter of
        // its height down.
        Point safeHead = head == null
                ? new Point(
                safeCharacter.x + safeCharacter.width / 2,
                safeCharacter.y + safeCharacter.height / 4
        )
                : new Point(head);
        // Null and empty protected rectangles are dropped and the rest copied.
        List<Rectangle> protectedCopy = protectedAreas == null
                ? List.of()
                : protectedAreas.stream()
                .filter(value -> value != null && !value.isEmpty())
                .map(Rectangle::new)
                .toList();

        BubblePlacement requested = preferred == null
                ? BubblePlacement.AUTO
                : preferred;
        List<BubblePlacement> order = new ArrayList<>(List.of(
                BubblePlacement.ABOVE_RIGHT,
                BubblePlacement.ABOVE_LEFT,
                BubblePlacement.RIGHT,
                BubblePlacement.LEFT,
                BubblePlacement.BELOW
        ));
        // A requested placement moves to the front of the order, so it gets the smallest order
        // penalty.
        if (requested != BubblePlacement.AUTO) {
            order.remove(requested);
            order.addFirst(requested);
        }

        Candidate best = null;
        for (int index = 0; index < order.size(); index++) {
            BubblePlacement placement = order.get(index);
            Rectangle desired = desiredBubble(
                    stageWidth,
                    stageHeight,
                    safeCharacter,
                    safeHead,
                    placement,
                    contentSize
            );
            Rectangle fitted = fit(desired, stageWidth, stageHeight);
            // Under AUTO every candidate counts as preferred; otherwise only the requested
            // placement avoids the extra penalty.
            long score = score(
                    desired,
                    fitted,
                    safeCharacter,
                    protectedCopy,
                    index,
                    placement == requested || requested == BubblePlacement.AUTO
            );
            Candidate candidate = new Candidate(placement, fitted, score);
            // The strict comparison keeps the earlier candidate on a tie.
            if (best == null || candidate.score < best.score) {
                best = candidate;
            }
        }
        Rectangle bubble = best == null
                ? new Rectangle(MARGIN, MARGIN, 1, 1)
                : best.bounds;
        // The tail target is the head in bubble-local coordinates: head (120, 80) with the bubble
        // at (100, 20) gives (20, 60).
        Point tail = new Point(
                safeHead.x - bubble.x,
                safeHead.y - bubble.y
        );
        return new Layout(
                new Rectangle(safeCharacter),
                new Rectangle(bubble),
                tail,
                best == null ? BubblePlacement.AUTO : best.placement
        );
    }

    /**
     * Size comes from contentSize when given, at least 180x100, otherwise from the stage; side
     * placements use a narrower, shorter fallback, so a 300-wide stage gives 180 for the sides and
     * 220 for the rest.
     */
    private static Rectangle desiredBubble(
            int stageWidth,
            int stageHeight,
            Rectangle character,
            Point head,
            BubblePlacement placement,
            Dimension contentSize
    ) {
        boolean side = placement == BubblePlacement.LEFT
                || placement == BubblePlacement.RIGHT;
        int fallbackWidth = side
                ? clamp((int) Math.round(stageWidth * 0.52), 180, 228)
                : clamp((int) Math.round(stageWidth * 0.715), 220, 286);
        int fallbackHeight = side
                ? clamp((int) Math.round(stageHeight * 0.38), 136, 168)
                : clamp((int) Math.round(stageHeight * 0.42), 148, 184);
        // Capped to the stage minus both margins; on very small stages this can reach zero or
        // below, which the floor of 1 below then corrects.
        int width = Math.min(
                stageWidth - MARGIN * 2,
                contentSize == null ? fallbackWidth : Math.max(180, contentSize.width)
        );
        int height = Math.min(
                stageHeight - MARGIN * 2,
                contentSize == null ? fallbackHeight : Math.max(100, contentSize.height)
        );
        width = Math.max(1, width);
        height = Math.max(1, height);

        // Above placements end 18 pixels below the head point and start 18 pixels to its side;
        // side placements overlap the body edge by 28 and centre on the head; below starts 24
        // pixels under the head.
        return switch (placement) {
            case ABOVE_LEFT -> new Rectangle(
                    head.x - width - 18,
                    head.y - height + 18,
                    width,
                    height
            );
            case ABOVE_RIGHT, AUTO -> new Rectangle(
                    head.x + 18,
                    head.y - height + 18,
                    width,
                    height
            );
            case LEFT -> new Rectangle(
                    character.x - width + 28,
                    head.y - height / 2,
                    width,
                    height
            );
            case RIGHT -> new Rectangle(
                    character.x + character.width - 28,
                    head.y - height / 2,
                    width,
                    height
            );
            case BELOW -> new Rectangle(
                    head.x - width / 2,
                    head.y + 24,
                    width,
                    height
            );
        };
    }

    /**
     * Shrinks the rectangle to the stage minus margins, then slides it inside, so a bubble at x =
     * -30 on a 300-wide stage moves to x = 8.
     */
    private static Rectangle fit(Rectangle value, int width, int height) {
        int marginX = Math.min(MARGIN, Math.max(0, (width - 1) / 2));
        int marginY = Math.min(MARGIN, Math.max(0, (height - 1) / 2));
        int fittedWidth = Math.min(
                Math.max(1, value.width),
                Math.max(1, width - marginX * 2)
        );
        int fittedHeight = Math.min(
                Math.max(1, value.height),
                Math.max(1, height - marginY * 2)
        );
        int x = clamp(
                value.x,
                marginX,
                Math.max(marginX, width - fittedWidth - marginX)
        );
        int y = clamp(
                value.y,
                marginY,
                Math.max(marginY, height - fittedHeight - marginY)
        );
        return new Rectangle(x, y, fittedWidth, fittedHeight);
    }

    /**
     * Lower is better: distance moved by fit, 30 per place in the order, 45 if not preferred, 20
     * per pixel overlapping the body core and 10,000 per pixel overlapping a protected area, so
     * protected areas dominate. A candidate at index 1 moved 12 pixels with no overlaps scores 42.
     */
    private static long score(
            Rectangle desired,
            Rectangle fitted,
            Rectangle character,
            List<Rectangle> protectedAreas,
            int order,
            boolean preferred
    ) {
        long result = Math.abs(desired.x - fitted.x)
                + Math.abs(desired.y - fitted.y);
        result += order * 30L;
        if (!preferred) result += 45L;
        // The body core is the middle three fifths of the width and the lower two thirds of the
        // height.
        Rectangle body = new Rectangle(
                character.x + character.width / 5,
                character.y + character.height / 3,
                Math.max(1, character.width * 3 / 5),
                Math.max(1, character.height * 2 / 3)
        );
        result += intersectionArea(fitted, body) * 20L;
        for (Rectangle protectedArea : protectedAreas) {
            result += intersectionArea(fitted, protectedArea) * 10_000L;
        }
        return result;
    }

    private static long intersectionArea(
            Rectangle first,
            Rectangle second
    ) {
        Rectangle intersection = first.intersection(second);
        return intersection.isEmpty()
                ? 0L
                : (long) intersection.width * intersection.height;
    }

    /**
     * An inverted range returns the minimum, which pins rectangles to the margin on tiny stages.
     */
    private static int clamp(
            int value,
            int minimum,
            int maximum
    ) {
        if (maximum < minimum) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Layout(
            Rectangle character,
            Rectangle bubble,
            Point tailTarget,
            BubblePlacement placement
    ) {

        /**
         * Copies every rectangle and point and defaults null fields, so a Layout never shares
         * mutable AWT objects with its caller.
         */
        public Layout {
            character = character == null
                    ? new Rectangle()
                    : new Rectangle(character);
            bubble = bubble == null
                    ? new Rectangle()
                    : new Rectangle(bubble);
            tailTarget = tailTarget == null
                    ? new Point()
                    : new Point(tailTarget);
            placement = placement == null
                    ? BubblePlacement.AUTO
                    : placement;
        }
    }

    /**
     * One scored placement attempt inside placeBubble.
     */
    private record Candidate(
            BubblePlacement placement,
            Rectangle bounds,
            long score
    ) {
    }
}
