/*
 * Immutable snapshot of rig joint angles, offsets, scale and bob. Callers derive new poses by
 * blending two poses with interpolate or by replacing the head angle, never by mutation.
 */
package pimm.launcher.ui.characters;

/** Immutable sampled transform for the procedural character rig. */
public record CharacterRigPose(
        double headRotation,
        double leftArmRotation,
        double rightArmRotation,
        double leftLegRotation,
        double rightLegRotation,
        double translateX,
        double translateY,
        double scale,
        double bob
) {
    /** Neutral pose. */
    public static final CharacterRigPose NEUTRAL = new CharacterRigPose(0, 0, 0, 0, 0, 0, 0, 1, 0.8);

    /** Returns a copy with only the head angle changed. */
    public CharacterRigPose withHeadRotation(double headRotation) {
        return new CharacterRigPose(headRotation, leftArmRotation, rightArmRotation, leftLegRotation,
                rightLegRotation, translateX, translateY, scale, bob);
    }

    /** Linearly interpolates every numeric component. Non-finite amounts become 0. */
    public static CharacterRigPose interpolate(CharacterRigPose from, CharacterRigPose to, double amount) {
        // Only non-finite amounts are replaced. Finite amounts outside 0..1 are not clamped and
        // extrapolate past either pose, so 1.5 between head angles 0 and 10 gives 15.
        double safe = Double.isFinite(amount) ? amount : 0;
        return new CharacterRigPose(
                mix(from.headRotation, to.headRotation, safe),
                mix(from.leftArmRotation, to.leftArmRotation, safe),
                mix(from.rightArmRotation, to.rightArmRotation, safe),
                mix(from.leftLegRotation, to.leftLegRotation, safe),
                mix(from.rightLegRotation, to.rightLegRotation, safe),
                mix(from.translateX, to.translateX, safe),
                mix(from.translateY, to.translateY, safe),
                mix(from.scale, to.scale, safe),
                mix(from.bob, to.bob, safe)
        );
    }

    private static double mix(double from, double to, double amount) {
        // Amount 0 yields from and 1 yields to; for from=2, to=6 and amount 0.25 the result is 2 +
        // 4 * 0.25 = 3.
        return from + (to - from) * amount;
    }
}
