/*
 * States the manager reports: a playing scene supplies its own, while IDLE or HIDDEN apply between
 * scenes.
 */
package pimm.launcher.ui.characters;

/**
 * Presentation states reported by {@link CharacterSceneManager}.
 *
 * {@code HIDDEN} is the disabled state; {@code IDLE} is used when no scene is playing.
 */
public enum CharacterState {
    HIDDEN,
    ENTERING,
    IDLE,
    ACTION,
    TALKING,
    EXITING,
    ERROR_REACTION,
    DOWNLOAD_REACTION,
    LAUNCH_REACTION
}
