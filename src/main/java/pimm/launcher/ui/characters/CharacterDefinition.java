/*
 * Immutable description of one character: id, display name, skin source, body model, allowed
 * animations, personality and skin path. The compact constructor normalizes every field so
 * consumers get non-null values and one of two model names.
 */
package pimm.launcher.ui.characters;

import java.util.List;

public record CharacterDefinition(
        String id,
        String displayName,
        CharacterDefinition.SkinSource skinSource,
        String model,
        List<String> enabledAnimations,
        CharacterPersonality personality,
        String skinPath
) {

    public enum SkinSource {
        AUTOMATIC, PLAYER, FALLBACK, RESOURCE, REMOTE
    }

    /**
     * For definitions without a skin path, which then becomes an empty string.
     */
    public CharacterDefinition(
            String id,
            String displayName,
            SkinSource skinSource,
            String model,
            List<String> enabledAnimations,
            CharacterPersonality personality
    ) {
        this(
                id,
                displayName,
                skinSource,
                model,
                enabledAnimations,
                personality,
                ""
        );
    }

    public CharacterDefinition {
        // The id is the only required field; a null or blank id throws instead of being defaulted.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException(
                    "Character id is required"
            );
        }
        displayName = displayName == null
                || displayName.isBlank()
                ? id
                : displayName;
        skinSource = skinSource == null
                ? SkinSource.FALLBACK
                : skinSource;
        // Any model other than slim, case-insensitively, becomes steve, so classic maps to steve.
        model = "slim".equalsIgnoreCase(model)
                ? "slim"
                : "steve";
        // Copied into an immutable list, so later changes to the caller's list do not reach the
        // record.
        enabledAnimations = List.copyOf(
                enabledAnimations == null
                        ? List.of()
                        : enabledAnimations
        );
        personality = personality == null
                ? CharacterPersonality.BALANCED
                : personality;
        skinPath = skinPath == null
                ? ""
                : skinPath.trim();
    }
}
